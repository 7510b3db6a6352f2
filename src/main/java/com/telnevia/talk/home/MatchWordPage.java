/*
 * Runs a word-matching exercise: English words in one column, their Chinese meanings in the other.
 * loadQuestions parses a JSON list of QuesContent items and builds one tile per item in each
 * column, with the Chinese column shuffled. The CustomDragLayout reports drag events through the
 * DragListener methods, which restyle tiles. When the layout reports completion, checkAnswers
 * colors each linked Chinese tile green or red, and the host gets message 9001 with arg 1 only if
 * no link was wrong. The constructor registers the listener, and loadQuestions must run before
 * completion is reported, because checkAnswers reads the tags it sets.
 */
package com.telnevia.talk.home;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.bean.lesson.QuesContent;
import com.telnevia.talk.view.CustomDragLayout;

import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.Closeables;
import app.frame.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;

/** 单词连线习题 */
public class MatchWordPage implements CustomDragLayout.DragListener, Closeables {
	private View rootView;
	private LinearLayout cnContainer, enContainer;
	/**
	 * Replaced by the parsed list when parsing succeeds; otherwise it stays cleared, so bad JSON
	 * gives an empty exercise.
	 */
	private ArrayList<QuesContent> contents = new ArrayList<QuesContent>();
	/**
	 * Holds only the Chinese tiles, so they can be shuffled before they are added to their column.
	 */
	private ArrayList<TextView> optionViews = new ArrayList<TextView>();
	private CustomDragLayout dragLayout;
	private TextView dragHintView;
	private ActivityHost callback;

	public MatchWordPage(CustomDragLayout dragLayout2, ActivityHost callback2) {
		dragLayout = dragLayout2;
		callback = callback2;
		rootView = View.inflate(dragLayout.getContext(), R.layout.page_red_off_match_word, null);
		dragHintView = (TextView) dragLayout.findViewById(R.id.mTvDragView);
		cnContainer = (LinearLayout) rootView.findViewById(R.id.mLlCn);
		enContainer = (LinearLayout) rootView.findViewById(R.id.mLlEn);
		dragLayout.setDragListener(this);
	}

	public View getView() {
		return rootView;
	}
	
	/**加载题目*/
	public void loadQuestions(String json) {
		cnContainer.removeAllViews();
		enContainer.removeAllViews();
		optionViews.clear();
		contents.clear();
		
		// Passes the English container first and the Chinese container second, then the hint view;
		// both are emptied just above, before any tiles are built.
		dragLayout.setViews(enContainer, cnContainer, dragHintView);
		
		ArrayList<QuesContent> list = JsonUtils.parseList(json, QuesContent.class);
		if (list != null) {
			contents = list;
		}
		QuesContent content;
		TextView textView;
		CustomDragLayout.DragTag dragTag;

		LayoutInflater inflater = LayoutInflater.from(callback.getContext());
		for (int i = 0; i < contents.size(); i++) {
			content = contents.get(i);
			// Stamps each item with its list position so the pair can be recognised later: with
			// three items, t becomes 0, 1 and 2, and a Chinese tile linked to the English tile of
			// item 1 compares 1 == 1.
			content.t = i;

			textView = (TextView) inflater.inflate(R.layout.item_red_off_match_word2, enContainer, false);
			// English tiles are attached in JSON order right away; Chinese tiles wait in
			// optionViews until after the shuffle.
			Closeables.ViewHelper.setParent(textView, enContainer, null);
			dragTag = new CustomDragLayout.DragTag();
			textView.setText(content.en);
			dragTag.data = content;
			textView.setTag(dragTag);

			// Each tile gets its own DragTag so state and linkedView are kept per tile, while data
			// points to the shared QuesContent.
			dragTag = new CustomDragLayout.DragTag();
			dragTag.data = content;

			textView = (TextView) inflater.inflate(R.layout.item_red_off_match_word1, cnContainer, false);
			textView.setText(content.cn);
			textView.setTag(dragTag);
			optionViews.add(textView);
		}

		// Only the Chinese column is randomised; the English column keeps JSON order.
		Collections.shuffle(optionViews);
		for (int i = 0; i < optionViews.size(); i++) {
			Closeables.ViewHelper.setParent(optionViews.get(i), cnContainer, null);
		}
	}
	
	/**检查答案*/
	private boolean checkAnswers() {
		View view;
		QuesContent content, targetContent;
		CustomDragLayout.DragTag tag;
		boolean result = true;
		// Walks the Chinese column in its shuffled order; a tile with no linkedView is neither
		// colored nor counted, so unlinked tiles leave the result true.
		for (int i = 0; i < cnContainer.getChildCount(); i++) {
			view = cnContainer.getChildAt(i);
			tag = (CustomDragLayout.DragTag) view.getTag();
			content = (QuesContent) tag.data;
			if (tag.linkedView != null) {
				targetContent = (QuesContent) ((CustomDragLayout.DragTag) tag.linkedView.getTag()).data;
				view.setBackgroundResource(
						content.t == targetContent.t ? R.drawable.btn_rectangle_oval_green : R.drawable.btn_rectangle_oval_red2);
				if (result && content.t != targetContent.t) {
					result = false;
				}
			}
		}
		dragHintView.setVisibility(View.INVISIBLE);
		return result;
	}

	@Override
	public void onDragStart(View target) {
	}

	@Override
	public void onDragEnd(View targetCopy, View lastTarget) {
		CustomDragLayout.DragTag dragTag;
		// Tiles whose tag state is 1 keep their linked styling; only the others are reset here.
		if (lastTarget != null) {
			dragTag = (CustomDragLayout.DragTag) lastTarget.getTag();
			if (dragTag.state != 1) { // 不是成功连接上的项
				lastTarget.setBackgroundResource(R.drawable.btn_rectangle_oval_yellow4);
			}
		}
		if (targetCopy != null) {
			dragTag = (CustomDragLayout.DragTag) targetCopy.getTag();
			if (dragTag.state != 1) { // 不是成功连接上的项
				targetCopy.setBackgroundResource(R.drawable.selector_btn_red_off2);
				targetCopy.setSelected(false);
			}
		}
	}

	@Override
	public void onDragDrop(View targetCopy, View lastTarget, View dropTarget) {
		// The dragged copy takes the text of the tile it was dropped on and stays selected; with
		// no copy, the previous target is only deselected.
		if (targetCopy != null) {
			targetCopy.setBackgroundResource(R.drawable.selector_btn_red_off2);
			targetCopy.setSelected(true);
			((TextView)targetCopy).setText(((TextView)dropTarget).getText());
		} else if (lastTarget != null) {
			lastTarget.setSelected(false);
		}
	}

	@Override
	public void onDragMove(View target, View targetCopy, boolean showCn) {
		if(targetCopy!=null){
			targetCopy.setSelected(true);
			// The target receives the copy's text before the copy may switch to the Chinese
			// meaning below.
			if(target!=null){
				((TextView) target).setText(((TextView) targetCopy).getText());
			}
			if(!showCn){
				CustomDragLayout.DragTag tag = (CustomDragLayout.DragTag) targetCopy.getTag();
				if (tag != null&&tag.data!=null) {
					QuesContent ques = (QuesContent) tag.data;
					((TextView) targetCopy).setText(ques.cn);
				}
			}
		}
	}

	@Override
	public void onDragExit(View target, View targetCopy) {
		if (target != null) {
			target.setSelected(false);
		}
		// Logged on every exit, even when target is null.
		Analytics.onEvent("tj_redoff1_drag_word","单词拖动到目标区域");
	}
	
	@Override
	public void onDragComplete() {
		// checkAnswers runs before the message is sent, so tiles are already colored when the host
		// reacts.
		callback.sendMessage(9001, checkAnswers() ? 1 : 0, null, 0);
	}

}
