/*
 * Shows an animated result panel after a PK round. show() inflates the layout, attaches it to the
 * given parent, fills in both players' names, avatars, scores and ranks, and fades the rank
 * container in. onResponse stores the RankResult and, when the player's rank and the opponent's
 * data are both present, posts four delayed messages through the ActivityHost so that later
 * animation steps can be triggered in sequence. animateRankPanels, showButtons and animateEntrance
 * run those steps using the static builders at the bottom of the class; a builder given a null
 * view only builds its animation. The methods share rankResult, appState and the view fields, so
 * show() must run before any method that touches views or appState.
 */
package com.telnevia.talk.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.bean.acc.UserBean;
import com.telnevia.talk.bean.lesson.RankResult;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.core.LessonManager;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.util.EaseInterpolator;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.util.MediaPlayerHelper;
import com.talk51.afast.log.Logger;
import com.talk51.afast.view.RecycleImageView;
import app.frame.ActivityHost;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Lesson PK competition success panel.
 *
 * Displays the player's rank compared to opponent,
 * with animated rank bars, light effects, and coin rewards.
 */
public class PkSuccessView implements RequestBuilder.RequestListener2, ApiCallback {

    private static final String TAG = PkSuccessView.class.getSimpleName();

    /**
     * Message codes posted through the page controller; onResponse schedules the four rank-related
     * ones with fixed delays.
     */
    public static final int EVENT_PK_START = 2010;
    public static final int EVENT_MY_RANK_SHOW = 2016;
    public static final int EVENT_RANK_BAR = 2017;
    public static final int EVENT_RANK_TEXT = 2018;
    public static final int EVENT_RANK_ADD_COIN = 2019;

    /** Player's avatar image. */
    private RecycleImageView myPhoto;
    /** Opponent's avatar image. */
    private RecycleImageView pkPhoto;

    /** Rank result data from server. */
    private RankResult rankResult;
    /** Current PK state snapshot. */
    private LessonManager.PkInfo appState;
    /** Display options for avatars. */
    private DisplayImageOptions avatarOptions;
    /** Current user. */
    private UserBean user;

    /** Animated decoration image. */
    public ImageView descImage;
    /** Rank progress bar image. */
    public ImageView barImage;

    /** Player's name display. */
    public TextView myNameText;
    /** Player's score display. */
    public TextView myScoreText;
    /** Opponent's name display. */
    public TextView pkNameText;
    /** Opponent's score display. */
    public TextView pkScoreText;
    /** Left arrow rank indicator. */
    public TextView leftArrowText;
    /** Right arrow rank indicator. */
    public TextView rightArrowText;

    /** Left rank panel (opponent side). */
    public RelativeLayout leftLayout;
    /** Right rank panel (player side). */
    public RelativeLayout rightLayout;
    /** Main rank container. */
    public RelativeLayout rankLayout;
    /** Add coin reward layout. */
    public LinearLayout addCoinLayout;
    /** Button row. */
    public LinearLayout buttonLayout;

    /** Light image, rotated continuously. */
    public ImageView lightImage;

    /**
     * Parent passed to show(); dismiss removes the rank container from it.
     */
    private ViewGroup container;
    private Context context;
    private View rootView;
    private View placeholderView;
    /**
     * Score from the constructor, compared with the stored PK score to decide whether the coin
     * reward row appears and shakes.
     */
    private int myScore;
    private int density;

    private Button cancelButton;
    private ActivityHost pageController;

    public PkSuccessView(Context context, ActivityHost controller, int score) {
        this.context = context;
        pageController = controller;
        myScore = score;
        // The same placeholder drawable is passed for all three drawable slots of the avatar
        // options.
        avatarOptions = ImageLoaderHelper.buildOptions(
                R.drawable.bg_nologin_person,
                R.drawable.bg_nologin_person,
                R.drawable.bg_nologin_person, 300);
        // The cast truncates the density, e.g. 2.75 becomes 2; animateEntrance reads the
        // unrounded density for the arrow shift.
        density = (int) context.getResources().getDisplayMetrics().density;
    }

    /**
     * Create the view hierarchy.
     */
    public void inflateViews() {
        // Inflated without a parent; each findViewById below fills a field that later methods use
        // without null checks.
        rootView = View.inflate(context, R.layout.frag_lesson_pk_success, null);
        myPhoto = (RecycleImageView) rootView.findViewById(R.id.mIvMyRankPhoto);
        pkPhoto = (RecycleImageView) rootView.findViewById(R.id.mIvPkRankPhoto);
        lightImage = (ImageView) rootView.findViewById(R.id.mIvRankLight);
        descImage = (ImageView) rootView.findViewById(R.id.mIvRankDesc);
        barImage = (ImageView) rootView.findViewById(R.id.mIvRankBar);
        myNameText = (TextView) rootView.findViewById(R.id.mTvMyRankName);
        pkNameText = (TextView) rootView.findViewById(R.id.mTvPKRankName);
        pkScoreText = (TextView) rootView.findViewById(R.id.mTvPKRankScore);
        myScoreText = (TextView) rootView.findViewById(R.id.mTvMyRankScore);
        leftArrowText = (TextView) rootView.findViewById(R.id.mTvArrowLeft);
        rightArrowText = (TextView) rootView.findViewById(R.id.mTvArrowRight);
        leftLayout = (RelativeLayout) rootView.findViewById(R.id.mRlRankLeft);
        rightLayout = (RelativeLayout) rootView.findViewById(R.id.mRlRankRight);
        rankLayout = (RelativeLayout) rootView.findViewById(R.id.mRlRank);
        buttonLayout = (LinearLayout) rootView.findViewById(R.id.mLlBtn);
        addCoinLayout = (LinearLayout) rootView.findViewById(R.id.mLlRankAddCoin);
        cancelButton = (Button) rootView.findViewById(R.id.mBtnRankCancel);
    }

    /**
     * Bind data to the view.
     */
    public void bindData() {
        // Reads the session user and a fresh PkInfo on each call; appState keeps this snapshot
        // until onResponse replaces it, and user must be non-null for the lines below.
        user = UserKeys.UserSession.getUser();
        appState = LessonManager.getInstance().createPkInfo();

        // The reward row shows only when this score beats the stored PK score: 85 against 80 shows
        // it, while 80 against 80 hides it. animateEntrance uses the same test to start the shake.
        if (myScore > appState.score) {
            addCoinLayout.setVisibility(View.VISIBLE);
        } else {
            addCoinLayout.setVisibility(View.GONE);
        }

        myPhoto.init(user.avatar, avatarOptions);
        myNameText.setText(user.nickName);
        myScoreText.setText(myScore + "");

        // Ranks and opponent details are filled in only when a RankResult has already arrived; if
        // it hasn't, these views keep their layout defaults.
        if (rankResult != null && rankResult.myRank != null) {
            rightArrowText.setText(rankResult.myRank.after + "");
        }

        if (rankResult != null && rankResult.loserInfo != null) {
            RankResult.LoserInfo loser = rankResult.loserInfo;
            pkPhoto.init(loser.avatar, avatarOptions);
            pkNameText.setText(loser.nickName);
            pkScoreText.setText(loser.score + "");
            leftArrowText.setText(loser.rank + "");
        }
    }

    /**
     * bindData needs the fields that inflateViews finds; the closing fade makes rankLayout visible
     * and takes its alpha from 0 to 1 over 400 ms.
     */
    public void show(ViewGroup parent) {
        inflateViews();
        container = parent;
        parent.addView(rootView);
        bindData();
        fadeAnimation(rankLayout);
    }

    /**
     * Animate the two rank panels sliding in.
     */
    public void animateRankPanels() {
        if (rankResult != null) {
            // Zero duration with fillAfter true makes each panel jump at once to its offset and
            // stay there: the opponent panel moves up by the dimension and the player panel moves
            // down by it. showButtons later slides them back.
            float offset = context.getResources().getDimension(R.dimen.pk_passed_tranAnim);
            if (rankResult.loserInfo != null) {
                leftLayout.setVisibility(View.VISIBLE);
                slideAnimation(leftLayout, -offset, -offset, 0L, true, 0);
            }
            if (rankResult.myRank != null) {
                slideAnimation(rightLayout, offset, offset, 0L, true, 0);
            }
        }
    }

    /**
     * Show the button row and light effect.
     */
    public void showButtons() {
        // The button row shows even without a RankResult, but the return slides and the light
        // effect run only when one exists.
        buttonLayout.setVisibility(View.VISIBLE);
        float offset = context.getResources().getDimension(R.dimen.pk_passed_tranAnim);
        if (rankResult != null) {
            if (rankResult.loserInfo != null) {
                // Slides each panel from its animateRankPanels offset back to its layout position
                // over 200 ms; without fillAfter the view ends where its layout places it.
                slideAnimation(leftLayout, -offset, 0.0f);
            }
            if (rankResult.myRank != null) {
                slideAnimation(rightLayout, offset, 0.0f);
            }
            fadeAnimation(lightImage);
            // The light image keeps turning until clearAnimations clears it.
            startRotation(lightImage);
        }
    }

    /**
     * Animate decorative elements on entrance.
     */
    public void animateEntrance() {
        descImage.setVisibility(View.VISIBLE);

        // Built without a target so it can run inside the sets below; this one instance is added
        // to the description set and to both arrow sets.
        AlphaAnimation showAnim = fadeAnimation(null);
        ScaleAnimation scaleDown = scaleAnimation(null, 5.0f, 1.0f);
        // The set's 400 ms is pushed down to its children, so the 5x-to-1x scale runs for 400 ms
        // instead of its own 500 ms, shrinking the image toward its centre while it fades in.
        playFadeScale(descImage, showAnim, scaleDown);

        // The bar grows from nothing to full size around its centre over 500 ms.
        scaleAnimation(barImage, 0.0f, 1.0f);

        if (myScore > appState.score) {
            // A repeat count of -1 loops forever; with reverse mode the row bobs between 10 px
            // below its place and its place every 300 ms, until resetAddCoinLayout or
            // clearAnimations clears it. The second startAnimation restarts it with reverse mode
            // in effect.
            TranslateAnimation shake = slideAnimation(addCoinLayout, 10.0f, 0.0f, 300L, false, -1);
            shake.setRepeatMode(TranslateAnimation.REVERSE);
            addCoinLayout.startAnimation(shake);
        }

        // Uses the unrounded density, so 2.75 gives a 137.5 px start offset. The three-argument
        // slideAnimation moves along Y, so the left arrow comes down from above and the right
        // arrow comes up from below.
        float shiftX = context.getResources().getDisplayMetrics().density * 50;
        TranslateAnimation shiftLeft = slideAnimation(null, -shiftX, 0.0f);
        TranslateAnimation shiftRight = slideAnimation(null, shiftX, 0.0f);

        leftArrowText.setVisibility(View.VISIBLE);
        rightArrowText.setVisibility(View.VISIBLE);
        // Both arrow sets run for 400 ms with the ease interpolator.
        playFadeSlideSlow(leftArrowText, showAnim, shiftLeft);
        playFadeSlideSlow(rightArrowText, showAnim, shiftRight);
    }

    /**
     * Hides and detaches the rank container and drops the root reference; the view fields stay
     * set, so a later dismissIfShown sees rankLayout as gone and returns false.
     */
    public void dismiss() {
        if (rankLayout != null) {
            rankLayout.setVisibility(View.GONE);
        }
        if (container != null) {
            container.removeView(rankLayout);
        }
        if (rootView != null) {
            rootView = null;
        }
    }

    /**
     * Stops the coin shake, hides the row with INVISIBLE (4), which keeps its space in the layout,
     * and relabels the cancel button.
     */
    public void resetAddCoinLayout() {
        if (addCoinLayout != null) {
            addCoinLayout.clearAnimation();
            addCoinLayout.setVisibility(4);
            cancelButton.setText("关闭");
        }
    }

    /**
     * Returns true only when the rank container was visible and has now been dismissed, so the
     * caller can tell whether anything was closed.
     */
    public boolean dismissIfShown() {
        boolean shown = false;
        if (rankLayout != null && rankLayout.getVisibility() == View.VISIBLE) {
            shown = true;
            dismiss();
        }
        return shown;
    }

    /**
     * Stops both looping animations this view starts and stops media playback through the helper.
     */
    public void clearAnimations() {
        if (addCoinLayout != null) {
            addCoinLayout.clearAnimation();
        }
        if (lightImage != null) {
            lightImage.clearAnimation();
        }
        MediaPlayerHelper.stopPlayback(true);
    }

    // ---- Animation builders ----

    public static ScaleAnimation scaleAnimation(View target, float from, float to) {
        // A null target only builds the animation so it can be combined in a set; a non-null
        // target is made visible and started at once, pivoting on its centre.
        if (target != null) {
            target.setVisibility(View.VISIBLE);
        }
        ScaleAnimation anim = new ScaleAnimation(from, to, from, to,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(500L);
        anim.setRepeatCount(0);
        anim.setInterpolator(new EaseInterpolator());
        if (target != null) {
            target.startAnimation(anim);
        }
        return anim;
    }

    /**
     * Defaults to 200 ms, no fill after and no repeat.
     */
    public static TranslateAnimation slideAnimation(View target, float fromY, float toY) {
        return slideAnimation(target, fromY, toY, 200L, false, 0);
    }

    public static TranslateAnimation slideAnimation(View target, float fromY, float toY,
                                                      long duration, boolean fillAfter, int repeat) {
        if (target != null) {
            target.setVisibility(View.VISIBLE);
        }
        // X stays at 0, so only vertical movement happens.
        return slideAnimation(target, 0.0f, 0.0f, fromY, toY, duration, fillAfter, repeat);
    }

    public static TranslateAnimation slideAnimation(View target,
                                                      float fromX, float toX,
                                                      float fromY, float toY,
                                                      long duration, boolean fillAfter, int repeat) {
        // Unlike the shorter overloads, this one leaves visibility untouched; a repeat of -1 loops
        // forever.
        TranslateAnimation anim = new TranslateAnimation(fromX, toX, fromY, toY);
        anim.setDuration(duration);
        anim.setFillAfter(fillAfter);
        anim.setRepeatCount(repeat);
        if (target != null) {
            target.startAnimation(anim);
        }
        return anim;
    }

    public static AlphaAnimation fadeAnimation(View target) {
        // Fades from fully transparent to opaque over 400 ms.
        return fadeAnimation(target, false, 0.0f, 1.0f);
    }

    public static AlphaAnimation fadeAnimation(View target, float from, float to) {
        return fadeAnimation(target, false, from, to);
    }

    public static AlphaAnimation fadeAnimation(View target, boolean fillAfter, float from, float to) {
        if (target != null) {
            target.setVisibility(View.VISIBLE);
        }
        AlphaAnimation anim = new AlphaAnimation(from, to);
        anim.setDuration(400L);
        anim.setRepeatCount(0);
        anim.setFillAfter(fillAfter);
        if (target != null) {
            target.startAnimation(anim);
        }
        return anim;
    }

    public static void startRotation(View target) {
        // One full turn every 15 s at constant speed, repeated without end; target must not be
        // null.
        RotateAnimation rot = new RotateAnimation(0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rot.setDuration(15000L);
        rot.setRepeatCount(-1);
        rot.setInterpolator(new LinearInterpolator());
        target.startAnimation(rot);
    }

    public static void playFadeScale(View target, AlphaAnimation fade, ScaleAnimation scale) {
        // AnimationSet(true) makes the children use the set's interpolator, and the set's duration
        // replaces their own.
        AnimationSet set = new AnimationSet(true);
        set.setDuration(400L);
        set.setInterpolator(new EaseInterpolator());
        set.addAnimation(fade);
        set.addAnimation(scale);
        target.startAnimation(set);
    }

    public static void playFadeSlide(View target, AlphaAnimation fade, TranslateAnimation slide) {
        AnimationSet set = new AnimationSet(true);
        set.setDuration(200L);
        // Unlike the other set helpers, this one runs for 200 ms, keeps its end state through
        // fillAfter and uses the default interpolator.
        set.setFillAfter(true);
        set.addAnimation(fade);
        set.addAnimation(slide);
        target.startAnimation(set);
    }

    public static void playFadeSlideSlow(View target, AlphaAnimation fade, TranslateAnimation slide) {
        AnimationSet set = new AnimationSet(true);
        set.setDuration(400L);
        set.setInterpolator(new EaseInterpolator());
        set.addAnimation(fade);
        set.addAnimation(slide);
        target.startAnimation(set);
    }

    public static void playScaleSlide(View target, ScaleAnimation scale, TranslateAnimation slide) {
        AnimationSet set = new AnimationSet(true);
        set.setDuration(400L);
        set.setInterpolator(new EaseInterpolator());
        set.addAnimation(scale);
        set.addAnimation(slide);
        target.startAnimation(set);
    }

    public static void playCombined(View target, AlphaAnimation fade, ScaleAnimation scale,
                                      TranslateAnimation slide, int duration) {
        AnimationSet set = new AnimationSet(true);
        // The caller picks the duration, so 600 makes all three parts run for 600 ms; fillAfter
        // keeps the final frame.
        set.setDuration(duration);
        set.setFillAfter(true);
        set.addAnimation(fade);
        set.addAnimation(scale);
        set.addAnimation(slide);
        target.startAnimation(set);
    }

    @Override
    public boolean onResponse(String tag, ResponseData response) {
        // Only request id 3 is handled; for any other id the method only hides loading.
        switch (response.requestId) {
            case 3:
                Logger.i(TAG, "开启上升排行榜页面  >>>");
                // Read from the res/rankResult path; a null result skips the scheduled messages,
                // but the state below is still saved.
                rankResult = response.getObject(RankResult.class, new String[]{"res", "rankResult"});
                if (rankResult != null && rankResult.myRank != null && rankResult.loserInfo != null) {
                    // Delays count from now: 2000, 2150, 2650 and 2850 ms, so the steps run 150,
                    // 500 and 200 ms apart.
                    pageController.sendMessage(EVENT_MY_RANK_SHOW, 0, null, 2000);
                    pageController.sendMessage(EVENT_RANK_ADD_COIN, 0, null, 2150);
                    pageController.sendMessage(EVENT_RANK_BAR, 0, null, 2650);
                    pageController.sendMessage(EVENT_RANK_TEXT, 0, null, 2850);
                }
                // A fresh PkInfo is flagged as refreshed and saved whatever the parse gave,
                // replacing the snapshot bindData took.
                appState = LessonManager.getInstance().createPkInfo();
                appState.isRefresh = true;
                appState.save();
                break;
            default:
                break;
        }
        pageController.hideLoading();
        return true;
    }

    @Override
    public void onRequestError(int requestId, int errorCode, String description, Throwable throwable) {
        // On failure only loading is hidden; rankResult keeps any earlier value and no messages
        // are sent.
        pageController.hideLoading();
    }
}
