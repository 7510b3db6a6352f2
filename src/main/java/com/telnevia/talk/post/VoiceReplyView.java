/*
 * Builds a reply panel in which the user types text, attaches a picked or captured photo, and
 * records a voice clip of up to 120 seconds. Recording goes through AudioFocusManager with a
 * RecordListener that updates the timer and waves and ends in onRecordStop. A ReplyTextWatcher and
 * a ReplyGestureListener on the background report back into this view. The shared flags recording,
 * hasVoice and hasPicture drive updateSendState and the send check. Only the ActivityHost
 * constructor inflates the layout and sets host and player; the other two constructors leave them
 * unset.
 */
package com.telnevia.talk.post;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.bean.topic.PostCommentList;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.listen.ListenReceiver;
import com.telnevia.talk.profile.PhotoPicker;
import com.telnevia.talk.view.WaveDrawable;
import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.AudioFocusManager;
import app.frame.Closeables.ViewHelper;
import z.load.ImageRequest;

import java.io.File;

public class VoiceReplyView extends LinearLayout implements View.OnClickListener, View.OnTouchListener,
        Animation.AnimationListener {

    /**
     * Analytics event id used for every tracked action in this class.
     */
    public static final String EVENT_ID = "tj_topic_resp";
    private Context context;
    ActivityHost host;
    /**
     * Plays the recorded clip with voiceAnimation. It is cancelled whenever recording starts or is
     * reset.
     */
    private ImageRequest player;

    public PostCommentList.PostCommet currentComment;
    /**
     * Whole seconds of the current clip. RecordListener sets it while recording and onRecordStop
     * sets it at the end.
     */
    public int recordSeconds = 0;
    /**
     * True from toggleRecord(true) until a stop. It is package-private so RecordListener can read
     * and clear it.
     */
    boolean recording = false;
    /**
     * Either flag lets a comment with empty text pass the send check.
     */
    public boolean hasVoice = false;
    public boolean hasPicture = false;

    public View contentView;
    private TextView sendText;
    public EditText editText;
    TextView timeText;
    private View leftVolume;
    private View rightVolume;
    private View bgView;
    private View bgView2;
    private View lineView;
    private RelativeLayout recLayout;// record_layout
    private RelativeLayout picLayout;// pic_layout
    private RelativeLayout finishLayout;// 录音完成
    private RelativeLayout unfinishLayout;// 第一次录音
    private RelativeLayout imageLayout;
    private ImageView voiceImage;
    private ImageView picImage;
    private ImageView sendImage;
    private ImageView showPicImage;
    private ImageView showRecImage;
    private TextView endTimeText;
    private TextView picHint;
    private TextView cameraHint;
    private Button commentButton;
    private Button reRecordButton;

    public PhotoPicker imagePicker;

    public View reRecordDialog;

    /**
     * Single path used both as the recording target and for playback.
     */
    public File audioFile;

    private ImageRequest.Options voiceAnimation = new ImageRequest.Options().setResIds(R.drawable.animation_list_voice,
            R.drawable.anim_voice03);

    /**
     * Stays -1 until setReCommentType is called, and while -1 the comment button sends nothing.
     * Any other value becomes the message id sent to the host.
     */
    private int reCommentType = -1;// 评论或者回复评论

    public VoiceReplyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public VoiceReplyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VoiceReplyView(ActivityHost host, ImageRequest player) {
        super(host.getActivity());
        this.context = host.getActivity();
        this.host = host;
        this.player = player;

        initView();
    }

    private void initView() {
        // Inflated without a parent, then added as this layout's child once the wiring is done.
        contentView = View.inflate(context, R.layout.custom_ansview, null);
        editText = (EditText) contentView.findViewById(R.id.mEtText);
        recLayout = (RelativeLayout) contentView.findViewById(R.id.mRlRec);
        picLayout = (RelativeLayout) contentView.findViewById(R.id.mRlPic);
        finishLayout = (RelativeLayout) contentView.findViewById(R.id.mRlFinsh);
        unfinishLayout = (RelativeLayout) contentView.findViewById(R.id.mRlUnFinsh);
        imageLayout = (RelativeLayout) contentView.findViewById(R.id.mRlImage);
        timeText = (TextView) contentView.findViewById(R.id.mTvTime);
        endTimeText = (TextView) contentView.findViewById(R.id.mTvTimeEnd);
        picHint = (TextView) contentView.findViewById(R.id.mTvPic);
        cameraHint = (TextView) contentView.findViewById(R.id.mTvCamera);
        sendText = (TextView) contentView.findViewById(R.id.mTvSend);
        leftVolume = contentView.findViewById(R.id.mTvLVolue);
        rightVolume = contentView.findViewById(R.id.mTvRVolue);
        voiceImage = (ImageView) contentView.findViewById(R.id.mIvVoice);
        picImage = (ImageView) contentView.findViewById(R.id.mIvPic);
        showPicImage = (ImageView) contentView.findViewById(R.id.mIvShowPic);
        showRecImage = (ImageView) contentView.findViewById(R.id.mIvShowRec);
        sendImage = (ImageView) contentView.findViewById(R.id.mIvSend);
        bgView = contentView.findViewById(R.id.mVBg);
        bgView2 = contentView.findViewById(R.id.mVBg2);
        lineView = contentView.findViewById(R.id.mLine);
        commentButton = (Button) contentView.findViewById(R.id.mBtnCom);
        reRecordButton = (Button) contentView.findViewById(R.id.mBtnReRecord);

        leftWave = new WaveDrawable();
        rightWave = new WaveDrawable();
        
        // Both volume bars take their width from leftWave, so they match.
        LayoutParams p = (LayoutParams) leftVolume.getLayoutParams();
        p.width = leftWave.totalWidth;
        leftVolume.setLayoutParams(p);
        p = (LayoutParams) rightVolume.getLayoutParams();
        p.width = leftWave.totalWidth;
        rightVolume.setLayoutParams(p);
        
        leftVolume.setBackgroundDrawable(leftWave);
        rightVolume.setBackgroundDrawable(rightWave);

        this.addView(contentView);

        audioFile = AppCore.getFile("PostAnswer.aac");

        voiceAnimation.setViews(null, voiceImage);

        // Built here because it needs host, which the constructor sets before calling initView.
        imagePicker = new PhotoPicker(host);
        imagePicker.setOutputSize(480, 560);
        imagePicker.setPhotoFile(new File(AppCore.getTempDir(), "photo.jpg"));
        showInput();

        // textWatcher and gestureDetector are field initializers, so they already exist here even
        // though they are declared further down.
        editText.addTextChangedListener(textWatcher);
        bgView.setOnTouchListener(this);
    }

    /**
     * Hides both panels and marks each toolbar icon selected only when it already has content. It
     * then focuses the text box and asks the host, with a delay argument of 100, to show the
     * keyboard.
     */
    public void showInput() {
        recLayout.setVisibility(View.GONE);
        picLayout.setVisibility(View.GONE);
        showPicImage.setSelected(hasPicture);
        showRecImage.setSelected(hasVoice);
        editText.requestFocus();
        editText.setFocusable(true);
        // 6806: show the soft keyboard, handled in handleMessage
        host.sendMessage(6806, 0, null, 100);
    }

    /**
     * A null comment gets the generic hint; otherwise the hint is "@" plus the comment's
     * reviewNick.
     */
    public void setCommentInfo(PostCommentList.PostCommet e) {
        this.currentComment = e;

        if (e == null) {
            editText.setHint("输入回复内容");
        } else {
            editText.setHint("@" + e.reviewNick + ":");
        }
    }

    public void setReCommentType(int type) {
        this.reCommentType = type;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.mBtnCom:
            host.log("发表评论 >>> ");
            // Does nothing until a comment type is set.
            if (reCommentType != -1) {
                Analytics.onEvent(EVENT_ID, "发表评论");
                // Blocked only when the trimmed text is empty and there is no picture or voice.
                // For example, a voice-only reply with spaces typed passes.
                if (TextUtils.isEmpty(editText.getText().toString().trim()) && !hasPicture && !hasVoice) {
                    host.showToast("评论内容不能为空");
                    return;
                }
                // Only the untrimmed Editable travels in the message, and close() then hides the
                // panel.
                host.sendMessage(reCommentType, 0, editText.getText(), 0);
                close();
            }
            break;
        case R.id.mTvPic:
            imagePicker.pickAlbum();
            break;
        case R.id.mTvCamera:
            imagePicker.takeCamera();
            break;
        case R.id.mEtText:
            showInput();
            break;
        case R.id.mIvPicDel:
            Analytics.onEvent(EVENT_ID, "删除图片");
            removePicture();
            break;
        case R.id.mIvShowRec:
            // Shows the finished layout when a clip exists, otherwise the first-record layout. The
            // record icon is deselected while its panel is open, and message 6805 hides the
            // keyboard.
            recLayout.setVisibility(View.VISIBLE);
            picLayout.setVisibility(View.GONE);
            if (hasVoice) {
                finishLayout.setVisibility(View.VISIBLE);
                unfinishLayout.setVisibility(View.GONE);
            } else {
                finishLayout.setVisibility(View.GONE);
                unfinishLayout.setVisibility(View.VISIBLE);
            }
            showPicImage.setSelected(hasPicture);
            showRecImage.setSelected(false);
            host.sendMessage(6805, 0, null, 100);
            break;
        case R.id.mIvShowPic:
            recLayout.setVisibility(View.GONE);
            picLayout.setVisibility(View.VISIBLE);
            showPicImage.setSelected(false);
            showRecImage.setSelected(hasVoice);
            host.sendMessage(6805, 0, null, 100);
            break;
        // Confirm button inside the re-record dialog. It clears the clip, then dismisses dialog
        // 6819 if that dialog was ever inflated.
        case R.id.mBtnReRec:
            Analytics.onEvent(EVENT_ID, "重新录音");
            resetRecord();
            if (reRecordDialog != null) {
                if (host != null) {
                    host.dismissDialog(6819);
                }
            }
            break;
        case R.id.mBtnReRecord:
            showReRecordDialog();
            break;
        case R.id.mRlVoice:
            Analytics.onEvent(EVENT_ID, "点击播放");
            ListenReceiver.sendCommand(context, 0);
            player.loadAs(audioFile.getAbsolutePath(), -100, voiceAnimation,
                    0);
            break;
        case R.id.mRlSendBg:
            Analytics.onEvent(EVENT_ID, "点击录音话");
            toggleRecord(!recording);
            break;
        }
    }

    /**
     * Restores the pick hints, clears hasPicture and points the picker back at the same temp
     * photo.jpg. updateSendState(false) deselects the button only if no text or voice remains.
     */
    public void removePicture() {
        imageLayout.setVisibility(View.GONE);
        picHint.setVisibility(View.VISIBLE);
        cameraHint.setVisibility(View.VISIBLE);
        hasPicture = false;
        updateSendState(false);
        imagePicker.setPhotoFile(new File(AppCore.getTempDir(), "photo.jpg"));
    }

    /**
     * Hides the keyboard, releases audio focus and hides this view. onRecordStop(-100) then resets
     * the record UI without keeping a clip.
     */
    public void close() {
        host.showSoftInput(false, (View) null);
        AudioFocusManager.release();
        setVisibility(View.GONE);
        onRecordStop(-100);
    }

    /**
     * Both branches zero the counter and label first. Starting passes audioFile, 120 and 1000 with
     * recordListener, cancels playback and shows the volume bars. Stopping only stops the recorder
     * and clears the flag; the rest of the UI is left to onRecordStop.
     */
    final void toggleRecord(boolean go) {
        recordSeconds = 0;
        timeText.setText(recordSeconds + "\"");
        if (go) {
            host.log("开始录音  " + recording);
            AudioFocusManager.startRecord(audioFile.getAbsolutePath(), 120, 1000, recordListener);
            recording = true;
            player.cancel();
            leftVolume.setVisibility(View.VISIBLE);
            rightVolume.setVisibility(View.VISIBLE);
            bgView2.setVisibility(View.VISIBLE);
            lineView.setVisibility(View.GONE);
            startRecordAnimation();
        } else {
            host.log("结束录音  " + recording);
            AudioFocusManager.stopRecord();
            recording = false;
        }
    }

    /**
     * Shrinks the label to 65% over 200 ms and the send image to 80% over 300 ms, both about their
     * centres. fillAfter holds the shrunken size. Only the label's animation has a listener, so
     * only the label is hidden when its animation ends.
     */
    private void startRecordAnimation() {
        sendText.setText("");
        ScaleAnimation animation = new ScaleAnimation(1.0f, 0.65f, 1.0f, 0.65f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setAnimationListener(this);
        sendText.startAnimation(animation);

        animation = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(300);
        animation.setFillAfter(true);
        sendImage.startAnimation(animation);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Only the sendText animation registers this listener, so this always hides the label once it
     * has shrunk.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        sendText.clearAnimation();
        sendText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * Returns to the first-record state. It stops playback, clears the counter, hasVoice and both
     * waves, and re-evaluates the send button.
     */
    private void resetRecord() {
        player.cancel();
        recordSeconds = 0;
        finishLayout.setVisibility(View.GONE);
        unfinishLayout.setVisibility(View.VISIBLE);
        timeText.setText("点击录音");
        hasVoice = false;
        updateSendState(false);
        leftWave.reset();
        rightWave.reset();
    }

    private void cancelRecord(boolean k) {

    }

    /**
     * errorCode serves as the recording status. -100 resets without a result, any other negative
     * value skips the UI update, and non-negative values are read as milliseconds. Seconds round
     * down and then add one: 2500 gives 2+1 = 3 and is kept as 3", while 800 gives 0+1 = 1 and is
     * rejected as too short. So only lengths from 1000 ms are kept.
     */
    public void onRecordStop(int errorCode) {
        // The whole reset is skipped when the host has no root view.
        if (host.rootView != null) {
            recording = false;
            sendText.clearAnimation();
            sendText.setVisibility(View.INVISIBLE);
            leftVolume.setVisibility(View.INVISIBLE);
            rightVolume.setVisibility(View.INVISIBLE);
            bgView2.setVisibility(View.GONE);

            // Leaves hasVoice untouched, so an earlier clip still counts.
            if (errorCode == -100) {
                sendText.setVisibility(View.VISIBLE);
                timeText.setText("点击录音");
            } else {
                recordSeconds = errorCode / 1000;
                recordSeconds += 1;
                if (errorCode < 0) {
                    cancelRecord(false);
                } else if (recordSeconds <= 1) {
                    host.showToast("时长太短，请重新录音");
                } else {
                    unfinishLayout.setVisibility(View.GONE);
                    sendText.setVisibility(View.VISIBLE);
                    finishLayout.setVisibility(View.VISIBLE);
                    lineView.setVisibility(View.VISIBLE);
                    endTimeText.setText(recordSeconds + "\"");
                    hasVoice = true;
                    updateSendState(true);
                }
            }
        }
    }

    /**
     * Handles the keyboard messages this view posts. 6806 shows the keyboard for editText and 6805
     * hides it; other ids are ignored.
     */
    public void onEvent(int msgId, int msgArg1, Object msgObj) {
        switch (msgId) {
        case 6806:
            host.showSoftInput(true, editText);
            break;
        case 6805:
            host.log("隐藏系统键盘 >>> ");
            host.showSoftInput(false, (View) null);
            break;
        }
    }

    public void onPhotoResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK. The photo is shown only when the picker then reports event 0
        // with cropType 0.
        if (resultCode == -1 && this.imagePicker != null) {
            int event = this.imagePicker.onActivityResult(requestCode, resultCode, data);
            switch (event) {
            case 0:
                if (this.imagePicker.cropType == 0) {
                    this.showPicture();
                }
                break;
            }
        }
    }

    /**
     * A null bitmap leaves all state unchanged. An exception resets the picture UI through
     * removePicture.
     */
    private void showPicture() {
        Bitmap popBitmap;
        try {
            popBitmap = BitmapFactory.decodeFile(this.imagePicker.photoFile.getAbsolutePath());
            if (null != popBitmap) {
                picImage.setImageBitmap(popBitmap);
                imageLayout.setVisibility(View.VISIBLE);
                picHint.setVisibility(View.GONE);
                cameraHint.setVisibility(View.GONE);
                hasPicture = true;
                updateSendState(true);
            }
        } catch (Exception e) {
            removePicture();
            e.printStackTrace();
        }

    }

    /**
     * true always selects the button. false deselects it only when the text is empty and neither
     * picture nor voice remains, so removing a picture while text exists keeps it selected.
     */
    public void updateSendState(boolean s) {
        // only deselect when there is no text, picture or voice left
        if (s || editText.getText().toString().length() <= 0 && !hasPicture && !hasVoice) {
            commentButton.setSelected(s);
        }
    }

    /**
     * Inflates the dialog view once and reuses it for each showing. Its mBtnReRec button is
     * handled in onClick.
     */
    private void showReRecordDialog() {
        if (host != null) {
            if (reRecordDialog == null) {
                reRecordDialog = View.inflate(host.getContext(), R.layout.dlg_del_audio, null);
            }
            ViewHelper.setParent(reRecordDialog, null, null);
            ViewHelper.setText(reRecordDialog, R.id.mTvTitle, "重录将删除之前的录音");
            ViewHelper.setText(reRecordDialog, R.id.mBtnReRec, "重录");
            host.showDialog(6819, reRecordDialog, false, R.style.SpecialDialog);
        }
    }

    /**
     * These run after the super constructor but before initView, so the listeners hold this from
     * the start. leftWave and rightWave are assigned in initView.
     */
    TextWatcher textWatcher = new ReplyTextWatcher(this);
    AudioFocusManager.RecordCallback recordListener = new RecordListener(this);
    WaveDrawable leftWave;
    WaveDrawable rightWave;

    /**
     * Attached only to bgView, so only background touches reach the gesture listener.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private GestureDetector gestureDetector = new GestureDetector(new ReplyGestureListener(this));

    /**
     * Releases audio focus if recording, then clears both flags and the text before close().
     * Clearing the text fires ReplyTextWatcher, whose updateSendState(false) sees empty text and
     * both flags false, so the comment button is deselected.
     */
    public void resetState() {
        if (recording) {
            AudioFocusManager.release();
        }
        hasPicture = false;
        hasVoice = false;
        editText.setText("");
        close();
    }
}
