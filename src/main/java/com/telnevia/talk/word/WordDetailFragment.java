/*
 * Shows a dictionary entry for one word, or pages through a word list, using the Bundle's data
 * word and type mode. Each lookup fills the single shared word object, which showWordDetail
 * renders into the title, US and UK phonetics, explanation and up to two example sentences with
 * the word highlighted. After new phonetics are set, an MSG_UPDATE_TEXT_SIZE event reaches
 * onEvent, which runs TextAutoSizer to shrink both phonetic texts when they overflow the row.
 * Pronunciation audio plays through WordDictManager and is released in onDestroy.
 */
package com.telnevia.talk.word;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.FontHelper;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.CnDic;
import com.telnevia.talk.coin.WordDictManager;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.view.DictFloatView;

import app.frame.Analytics;
import app.frame.Closeables.AppHolder;
import app.frame.Closeables.ViewHelper;

import java.util.ArrayList;

public class WordDetailFragment extends BaseTitleFragment implements ParamKeys {

    public static final int MSG_DETAIL_LOAD = 6700;
    public static final int MSG_UPDATE_TEXT_SIZE = 6701; // 更新标题显示所占空间大小

    /**
     * Reused for every lookup: lookupWord and queryWordInDb fill it in place before showWordDetail
     * renders it.
     */
    private CnDic.Word word = new CnDic.Word();

    private WordDictManager wordRepository = WordDictManager.getInstance();

    /**
     * The word texts being paged and the position in them; in single-word mode the list stays null
     * and the index -1.
     */
    private ArrayList<String> wordList;
    private int currentIndex = -1;

    private TextView wordTitle;
    private TextView usPronView;
    private TextView ukPronView;
    private TextView wordExplain;

    private TextView prevWordButton;
    private TextView nextWordButton;

    private TextView sentenceFirst;
    private TextView sentenceFirstCn;
    private TextView sentenceSecond;
    private TextView sentenceSecondCn;

    /**
     * Built by the first showWordDetail and kept, so its available width is measured only once.
     */
    private TextAutoSizer textSizer;

    private ImageView usAudioButton;
    private ImageView ukAudioButton;

    // 为了获取尺寸和长度
    private LinearLayout pronLayout;

    private WordDictManager audioRepository = WordDictManager.getInstance();

    public WordDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once; later calls return the cached rootView without reloading.
        if(rootView == null) {
            Analytics.onEvent("tj_word_detail","进入");
            // 检查参数
            final Bundle b = getArguments();
            if(b == null) {
                close(true);
                return null;
            }

            rootView = inflater.inflate(R.layout.frag_word_explain, null);
            bindViews();

            String word = b.getString("data");

            // type 0 looks up the word alone, 1 places it in listWordTexts(false) and 2 in
            // listWordTexts(true); other values load nothing. The title counter is 1-based, e.g.
            // index 2 of 10 words shows 词典(3/10).
            final int ty = b.getInt("type", 0);
            switch(ty) {
                case 0:
                    loadWord(word);
                    setTitles("返回", "详情",null);
                    break;
                case 1:
                    loadWordList(word, false);
                    setTitles("返回", "词典(" + (currentIndex + 1) + "/" + wordList.size() + ")",null);
                    break;
                case 2:
                    loadWordList(word, true);
                    setTitles("返回", "词典(" + (currentIndex + 1) + "/" + wordList.size() + ")",null);
                    break;
            }
            setLeftText("生词详情页");
        }

        return rootView;
    }

    /**
     * Single-word mode hides the previous/next bar; a failed lookup shows the not-found text in
     * place of the explanation area.
     */
    private void loadWord(String word) {
        boolean success = wordRepository.lookupWord(word, this.word);
        ViewHelper.setVisibility(rootView,R.id.mRlChangeWord,View.GONE);
        if (!success) {
            ViewHelper.setVisibility(rootView,R.id.mTvWordNull,View.VISIBLE);
            ViewHelper.setVisibility(rootView,R.id.mRlWordExp,View.GONE);
            ViewHelper.setVisibility(rootView,R.id.line2,View.GONE);
            ViewHelper.setVisibility(rootView,R.id.mRlChangeWord,View.GONE);
        } else {
            showWordDetail();
        }
    }

    /**
     * Searches lower-cased copies so matching ignores case, and applies the offsets found to a
     * builder over the original text. A word with an apostrophe is searched again with a space
     * before it, e.g. don't also as don 't.
     */
    private SpannableStringBuilder highlightExample(String example) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(example);
        String origin = example.toLowerCase();
        String wd = this.word.wd.toLowerCase();
        highlightMatches(ssb, origin, wd);
        // 处理带'的问题, don't -> do n't
        if(wd.indexOf("'") > -1) {
            String replacement = wd.replace("'", " '");
            highlightMatches(ssb, origin, replacement);
        }
        return ssb;
    }

    /**
     * Scans with indexOf from pos, whose starting -1 String.indexOf treats as 0. A hit is coloured
     * only if the characters just before and after are not a-z or 0-9, which is enough because
     * origin is lower-case; e.g. cat inside concatenate at 3 is skipped because n precedes it,
     * while in cat's it is coloured since an apostrophe follows.
     */
    private void highlightMatches(SpannableStringBuilder ssb, String origin, String wd) {
        final int color = Color.rgb(255,130,00);
        final int wl = wd.length();
        int pos = -1;

        int endIndex;
        while((pos = origin.indexOf(wd, pos)) > -1) {
            if(pos > 0) {
                char c = origin.charAt(pos - 1);
                if((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                    // Jumping past the match, here or at its end below, keeps the loop moving
                    // forward.
                    pos += wl;
                    continue;
                }
            }
            endIndex = pos + wl;
            if(endIndex < origin.length()) {
                char c = origin.charAt(endIndex);
                if((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                    pos = endIndex;
                    continue;
                }
            }
            // Orange foreground (255,130,0) over exactly the matched range.
            ssb.setSpan(new ForegroundColorSpan(color), pos, pos + wl, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            pos = pos + wl;
        }
    }

    /**
     * Nothing plays until a word with an id is loaded; the tapped accent's icon drawable is passed
     * as an AnimationDrawable for playback to animate.
     */
    private void playAudio(boolean us) {
        Analytics.onEvent("tj_word_detail","音频播放");
        if (TextUtils.isEmpty(word.id)) {
            return;
        }
        ImageView iv = us ? usAudioButton : ukAudioButton;
        // 播放并更新图标
        audioRepository.playWord(word.id, us, (AnimationDrawable)iv.getDrawable());
    }

    @Override
    public void onDestroy() {
        // Releases the shared player when the fragment is destroyed.
        audioRepository.release(false);
        super.onDestroy();
    }

    private void showWordDetail() {
        if (word == null) {
            return;
        }
        wordTitle.setText(word.wd);
        DictFloatView.setPhoneticText(usPronView, "美 ", word.us);
        DictFloatView.setPhoneticText(ukPronView, "英 ", word.uk);

        // 美式标签宽度如果放不下
        if(textSizer == null) {
            // 53 is a dp width reserved, together with both audio buttons, out of the phonetic
            // row.
            textSizer = new TextAutoSizer(usPronView, ukPronView, 53, pronLayout, usAudioButton);
        }
        // Resizing goes through MSG_UPDATE_TEXT_SIZE, which onEvent turns into textSizer.run() for
        // the new phonetic text.
        sendMessage(MSG_UPDATE_TEXT_SIZE, 0, null, 0);

        wordExplain.setText(word.ex);

        // List mode only: previous is marked selected on the first word and next on the last, e.g.
        // index 9 of 10 selects next.
        if(wordList != null && wordList.size() > 0) {
            prevWordButton.setSelected(currentIndex <= 0);
            nextWordButton.setSelected(currentIndex == wordList.size() - 1);
        }

        ArrayList<CnDic.Example> examples = word.se;
        if(examples != null && examples.size() > 0) {
            // 高亮：与当前单词匹配的例句
            if (examples.size() >= 1) {
                CnDic.Example example1 = examples.get(0);
                if (TextUtils.isEmpty(example1.en)) {
                    sentenceFirst.setVisibility(View.GONE);
                    sentenceFirstCn.setVisibility(View.GONE);
                    ViewHelper.setVisibility(rootView,R.id.mTextIdxF,View.GONE);
                } else {
                    sentenceFirst.setText(highlightExample(example1.en));
                    sentenceFirstCn.setText(example1.cn);
                    sentenceFirst.setVisibility(View.VISIBLE);
                    sentenceFirstCn.setVisibility(View.VISIBLE);
                    ViewHelper.setVisibility(rootView,R.id.mTextIdxF,View.VISIBLE);
                }
            }

            if (examples.size() >= 2) {
                if (TextUtils.isEmpty(examples.get(1).en)) {
                    sentenceSecond.setVisibility(View.GONE);
                    sentenceSecondCn.setVisibility(View.GONE);
                    ViewHelper.setVisibility(rootView,R.id.mTextIdxS,View.GONE);
                } else {
                    sentenceSecond.setText(highlightExample(examples.get(1).en));
                    sentenceSecondCn.setText(examples.get(1).cn);
                    sentenceSecond.setVisibility(View.VISIBLE);
                    sentenceSecondCn.setVisibility(View.VISIBLE);
                    ViewHelper.setVisibility(rootView,R.id.mTextIdxS,View.VISIBLE);
                }
            } else if(examples.size() == 1) {
                // With one example the second row is emptied and its index made INVISIBLE, keeping
                // its space, rather than GONE.
                ViewHelper.setVisibility(rootView, R.id.mTextIdxS, View.INVISIBLE);
                sentenceSecond.setText("");
                sentenceSecondCn.setText("");
            }
        } else {
            // No examples: both rows are emptied and both indices made INVISIBLE.
            ViewHelper.setVisibility(rootView, R.id.mTextIdxF, View.INVISIBLE);
            ViewHelper.setVisibility(rootView, R.id.mTextIdxS, View.INVISIBLE);
            sentenceFirst.setText("");
            sentenceFirstCn.setText("");
            sentenceSecond.setText("");
            sentenceSecondCn.setText("");
        }

    }

    private void loadWordList(String word, boolean fromNewList) {
        // The word must be in the chosen list; when indexOf gives -1 the fragment closes without
        // showing anything.
        wordList = WordDictManager.listWordTexts(fromNewList);
        currentIndex = wordList.indexOf(word);
        if (currentIndex == -1) {
            close(true);
            return;
        }
        showCurrentWord();
    }

    private void showCurrentWord() {
        // Out-of-range indices are ignored, and a failed database query leaves the previous word
        // on screen.
        if (currentIndex >= wordList.size() || currentIndex < 0) {
            return;
        }
        String word = wordList.get(currentIndex);
        if(WordDictManager.queryWordInDb(word, this.word)) {
            showWordDetail();
        }
    }

    @Override
    public void onEvent(int w, int code, Object calObj) {
        switch(w) {
            case MSG_UPDATE_TEXT_SIZE:
                if(textSizer != null) {
                    textSizer.run();
                }
                break;
        }
        // Every event, handled here or not, is also passed to the base class.
        super.onEvent(w, code, calObj);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.left:
                Analytics.onEvent("tj_word_detail","返回");
                close(true);
                break;
            case R.id.mLlPronUs:
                playAudio(true);
                break;
            case R.id.mLlPronUk:
                playAudio(false);
                break;
            case R.id.mTvPerWord: //上一个
                Analytics.onEvent("tj_word_detail","上一个");
                // At either end a toast is shown and the index stays. Otherwise the index moves
                // first, then the counter is updated, e.g. going back from index 3 of 10 shows
                // 词典(3/10), and the new word is loaded.
                if(currentIndex <= 0) {
                    showToast("已经是第一个单词了哦~");
                } else {
                    currentIndex--;
                    setTitleText("词典(" + (currentIndex + 1) + "/" + wordList.size() + ")");
                    showCurrentWord();
                }

                break;
            case R.id.mTvNextWord: //下一个
                Analytics.onEvent("tj_word_detail","下一个");
                if(currentIndex >= wordList.size() - 1) {
                    showToast("已经是最后一个单词了哦~");
                } else {
                    currentIndex++;
                    if((currentIndex+1) <= wordList.size()){
                        setTitleText("词典(" + (currentIndex + 1) + "/" + wordList.size() + ")");
                    }
                    showCurrentWord();
                }
                break;
        }
    }

    private void bindViews() {
        wordTitle = (TextView) findView(R.id.mTvWord);
        usPronView = (TextView) findView(R.id.mTvProUs);
        ukPronView = (TextView) findView(R.id.mTvProUn);
        pronLayout = (LinearLayout) findView(R.id.mLlPron);
        // Both phonetic views get FontHelper's font before any text is set on them.
        FontHelper.applyFont(usPronView);
        FontHelper.applyFont(ukPronView);
        wordExplain = (TextView) findView(R.id.mTvWordExp);
        sentenceFirst = (TextView) findView(R.id.mTvSentenceF);
        sentenceFirstCn = (TextView) findView(R.id.mTvSentenceFCn);
        sentenceSecond = (TextView) findView(R.id.mTvSentenceS);
        sentenceSecondCn = (TextView) findView(R.id.mTvSentenceSCn);
        prevWordButton = (TextView) findView(R.id.mTvPerWord);
        nextWordButton = (TextView) findView(R.id.mTvNextWord);
        usAudioButton = (ImageView) findView(R.id.mIvReadUs);
        ukAudioButton = (ImageView) findView(R.id.mIvReadUn);
    }

    /**
     * 两个音标文本放不下时按可用宽度缩小字号
     */
    public static class TextAutoSizer implements Runnable {
        private static final int TEXT_START = 0;
        /**
         * Simply the two texts sized together; WordDetailFragment passes the US and UK phonetic
         * views.
         */
        private TextView titleView;
        private TextView explainView;
        /**
         * Copies titleView's paint on the first run and afterwards keeps that size, so it holds
         * the baseline size every later run starts from.
         */
        private TextPaint paint = new TextPaint();
        // 可用宽度
        private int availableWidth = 0;
        // 音频按钮的宽度
        private int audioButtonWidth = 0;

        // 需要减掉的宽度
        private int extraWidth = 0;

        private View container;
        private ImageView audioButton;
        /**
         * A dp width subtracted from the available width, not a text width.
         */
        private int maxWidth;

        public TextAutoSizer(TextView titleView, TextView explainView, int maxWidth,final View container, ImageView audioView) {
            this.titleView = titleView;
            this.explainView = explainView;
            this.container = container;
            this.audioButton = audioView;
            this.maxWidth = maxWidth;
        }

        public int getAvailableWidth() {
            return availableWidth;
        }

        @Override
        public void run() {
            // Measured only while availableWidth is 0; e.g. a 1000px visible container, 60px
            // buttons and 53dp converting to 106px give 1000 - 120 - 106 = 774px.
            if(availableWidth == 0) {
                paint.set(titleView.getPaint());

                Rect r = new Rect();
                container.getLocalVisibleRect(r);
                availableWidth = r.width();
                // 从布局中获取
                audioButton.measure(0, 0);
                audioButtonWidth = audioButton.getMeasuredWidth();
                availableWidth -= audioButtonWidth * 2 + AppHolder.dpToPx(maxWidth);
            }
            autoSize();
        }

        /**
         * Sums both texts' widths at the baseline size, counting a GONE view as zero.
         */
        public void autoSize() {
            float textSize = paint.getTextSize();
            int totalWidth = getAvailableWidth();
            CharSequence s;
            if(titleView.getVisibility() != View.GONE) {
                s = titleView.getText();
            } else {
                s = null;
            }
            CharSequence s2;
            if(explainView.getVisibility() != View.GONE) {
                s2 = explainView.getText();
            } else {
                s2 = null;
            }
            float tw;
            if(s != null) {
                tw = paint.measureText(s, TEXT_START, s.length());
            } else {
                tw = 0;
            }
            tw += s2 != null ? paint.measureText(s2, TEXT_START, s2.length()) : 0;
            // On overflow the size is scaled by the width ratio and truncated, e.g. 40px with
            // 900px of text in 774px gives 34px; one more pixel comes off if a remeasure still
            // overflows. Both views get that size and the paint returns to the baseline.
            if(tw > totalWidth) {
                float newSize = (int) (textSize * totalWidth / tw);
                paint.setTextSize(newSize);
                float w;
                w = s != null ? paint.measureText(s, TEXT_START, s.length()) : 0;
                w += s2 != null ? paint.measureText(s2, TEXT_START, s2.length()) : 0;
                if(w > totalWidth) {
                    newSize -= 1;
                }

                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                explainView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                paint.setTextSize(textSize);
            } else if(titleView.getTextSize() != textSize) {
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                explainView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        }
    }
}
