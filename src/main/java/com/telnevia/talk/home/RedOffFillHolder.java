/*
 * Shows one fill-in-the-blank question. bind parses the JSON into a RedOffBean and shuffles its
 * options. render then shows the Chinese sentence, one tappable chip per option and, through
 * LinkTextBuilder, the English sentence. A tap on a chip hands the chosen text and a
 * right-or-wrong colour to the LinkTextBuilder and reports the result to the host with message
 * 9002. It then disables every chip, so only the first answer counts. bind must run before any
 * tap, since render creates the LinkTextBuilder that onClick reads.
 */
package com.telnevia.talk.home;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.bean.lesson.RedOffBean;
import com.telnevia.talk.util.LinkTextBuilder;
import com.telnevia.talk.view.FlowLayout;
import com.telnevia.talk.view.TagSpan;
import app.frame.ActivityHost;
import app.frame.Closeables;
import app.frame.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;

public class RedOffFillHolder implements TagSpan.TagTapListener, Closeables {
    private LinkTextBuilder linkBuilder;

    private TextView sentenceCnText;
    private TextView sentenceEnText;
    private FlowLayout answerLayout;

    private ArrayList<String> options = new ArrayList<>();
    private ActivityHost host;

    private RedOffBean redOffBean;
    private View rootView;

    public RedOffFillHolder(ActivityHost host) {
        this.host = host;
        rootView = View.inflate(host.getContext(), R.layout.page_red_off_fill_black, null);
        findViews();
    }

    public View getView() {
        return rootView;
    }

    public void bind(String redOffJson) {
        redOffBean = JsonUtils.fromJson(redOffJson, RedOffBean.class);
        // The bean's options field is parsed into a list of strings. Shuffling gives a new chip
        // order on each bind.
        options = JsonUtils.parseList(redOffBean.options, String.class);
        Collections.shuffle(options);
        render();
    }

    private void render() {
        sentenceCnText.setText(redOffBean.sentenceCn);
        linkBuilder = new LinkTextBuilder();
        // Clears the chips of a previous bind. All chips share one layout params object with a 10
        // dp right margin.
        answerLayout.removeAllViews();
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                ViewGroup.MarginLayoutParams.WRAP_CONTENT,
                ViewGroup.MarginLayoutParams.WRAP_CONTENT);
        lp.rightMargin = AppHolder.dpToPx(10.0F);
        String maxLength1 = null;
        int max1 = 0;
        // Tracks the longest option, keeping the first one on ties, and passes it to buildLinks
        // with the English sentence. With no options it passes null.
        for (int i = 0; i < options.size(); ++i) {
            String currentItem = options.get(i);
            if (max1 < currentItem.length()) {
                max1 = currentItem.length();
                maxLength1 = currentItem;
            }
            addAnswer(answerLayout, lp, options.get(i));
        }
        linkBuilder.buildLinks(this, sentenceEnText, redOffBean.sentenceEn, maxLength1);
    }

    private void addAnswer(FlowLayout layout, ViewGroup.MarginLayoutParams lp, String text) {
        TextView v = (TextView) View.inflate(rootView.getContext(), R.layout.item_red_off_answer, null);
        v.setText(text);
        // The tag carries the option text that onClick compares with the answer.
        v.setTag(text);
        layout.addView(v, lp);
    }

    private void findViews() {
        sentenceCnText = (TextView) rootView.findViewById(R.id.mTvQue2SenCn);
        sentenceEnText = (TextView) rootView.findViewById(R.id.mTvQue2SenEn);
        answerLayout = (FlowLayout) rootView.findViewById(R.id.mFlowAnswer);
    }

    @Override
    public void onTagClick(TextView view, int tag, TagSpan span) {
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mTvKey: {
                String text = (String) v.getTag();
                if (!TextUtils.isEmpty(text)) {
                    v.setBackgroundResource(R.drawable.btn_rectangle_oval_white_storke_gray);
                    // The chip text is compared with linkBuilder.linkText to choose both the
                    // colour and the 1 or 0 result. The message also carries the correct text.
                    int color = text.equals(linkBuilder.linkText) ? 0xFF48CB6A : 0xFFFF5555;
                    linkBuilder.assignLinkData(text, v, color);
                    host.sendMessage(9002, text.equals(linkBuilder.linkText) ? 1 : 0, linkBuilder.linkText, 0);

                    // Disabling every chip ends the question after one choice.
                    int count = answerLayout.getChildCount();
                    for (int i = 0; i < count; ++i) {
                        answerLayout.getChildAt(i).setEnabled(false);
                    }
                }
            }
            break;
        }
    }
}
