/*
 * Provides a comment input bar. It inflates a layout holding a text field, a send button and a
 * divider, and adds that layout as its only child. Send clicks pass a chain of checks before the
 * trimmed text goes to the ActivityHost with REQUEST_CODE. Callers set state through
 * setPermissions, which the send checks read, and through setCommentInfo, which switches the hint
 * between a general prompt and an "@nick:" reply prompt.
 */
package com.telnevia.talk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dashe.tallkk.R;
import com.telnevia.talk.bean.topic.PostCommentList;

import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.NetLis;

/**
 * 评论输入框
 */
public class CommentInputView  extends LinearLayout implements View.OnClickListener {
	
	public static final String TOPIC_RESP_EVENT = "tj_topic_resp";
	/**
	 * Passed as the first argument of host.sendMessage for every comment that passes the send
	 * checks.
	 */
	public static final int REQUEST_CODE = 1000;
	private Context context;
	private ActivityHost host;
	public PostCommentList.PostCommet replyTarget; //回复目标
	
	private int reCommentType = -1; // 回复类型
	/**
	 * Built during field initialisation, before any constructor body runs, and attached to
	 * editText in initViews; it is given this view.
	 */
	TextWatcher textWatcher = new TextChangeWatcher(this);
	
	public View rootView;
	public EditText editText;
	private Button sendButton;
	private View dividerLine;
	
	/**
	 * The three flags start false and only setPermissions changes them, so with the defaults a
	 * send click stops at the class-not-started check.
	 */
	boolean canSpeak;
	private boolean classStarted;
	private boolean allMuted;

	public CommentInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public CommentInputView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CommentInputView(ActivityHost host) {
		super(host.getActivity());
		this.context = host.getActivity();
		this.host = host;
		this.initViews();
	}
	
	public void setPermissions(boolean canSpeak, boolean classStarted, boolean allMuted) {
		this.canSpeak = canSpeak;
		this.classStarted = classStarted;
		this.allMuted = allMuted;
	}
	
	/**
	 * 初始化控件
	 */
	private void initViews() {
		// Inflated with no parent and then added with addView, so the layout's root becomes this
		// LinearLayout's single child.
		this.rootView = View.inflate(context, R.layout.custom_ans_easy_view, null);
		
		this.editText = (EditText) rootView.findViewById(R.id.mEtText);
		this.sendButton = (Button) rootView.findViewById(R.id.mBtnCom);
		this.dividerLine = rootView.findViewById(R.id.mLine);
		
		addView(rootView);;
		editText.addTextChangedListener(textWatcher);
	}
	
	public void setCommentInfo(PostCommentList.PostCommet replyTarget) {
		this.replyTarget = replyTarget;
		if(replyTarget == null) {
			editText.setHint("我要发言");
		}else {
			editText.setHint("@" +replyTarget.reviewNick +":");
		}
	}
	
	/**
	 * @param reCommentType 回复类型
	 */
	public void setReCommentType(int reCommentType) {
		this.reCommentType = reCommentType;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mBtnCom:
			Analytics.onEvent("tj_openclass_half", "发表");
			host.log("发表评论 >>> ");
			Analytics.onEvent(TOPIC_RESP_EVENT, "发表评论");
			// Checks run in a fixed order and stop at the first failure: no network (type 0),
			// class not started, speaking disabled, then empty or over-long text; nothing is sent
			// unless all of them pass.
			if(NetLis.getNetworkType(host.getActivity()) == 0){
				host.showToast("请检查您的网络");
			}else {
				// When the class has not started, allMuted only decides which toast appears;
				// either way nothing is sent.
				if(!classStarted) {
					if(!allMuted) {
						host.showToast("课程还没开始，暂时不能聊天哦~");
					}else {
						host.showToast("管理员设置全员禁言，安心上课吧~");
					}
				}else if(!canSpeak) {
					host.showToast("该节课您已经被禁言");
				}else {
					// Trimming happens before both checks, so whitespace-only input counts as
					// empty and edge spaces don't count toward the limit; the limit is on
					// String.length, so 150 chars pass and 151 are rejected.
					String text = editText.getText().toString().trim();
					if (TextUtils.isEmpty(text)) {
						host.showToast("发言内容不能为空");
					} else if (text.length() > 150){
						host.showToast("不能超过150个字");
					}else {
						// The field keeps its content after this call; clearInput or reset empties
						// it.
						host.sendMessage(REQUEST_CODE, 0, text, 0);
					}
				}
			}
			break;

		case R.id.mEtText:
			focusInput();
			break;
		}
	}

	/**
	 * 设置自定义评论框的焦点和弹出输入法
	 */
	public void focusInput(){
		
		// Making the field focusable first matters because requestFocus has no effect on a view
		// that is not focusable.
		editText.setFocusable(true);
		editText.requestFocus();
		// 弹出输入法
		host.showSoftInput(true,editText);
	}
	
	/**
	 * 设置编辑框的值
	 * @param text
	 */
	public void setEdText(String text){
		// Null or empty text is ignored, so this cannot clear the field; clearInput does that.
		if (!TextUtils.isEmpty(text)) {
			editText.setText(text);
		}
	}
	
	/**
	 * 发送按钮背景的改变
	 * @param selected true 已有内容输入,false 无输入内容
	 */
	public void setSendSelected(boolean selected){
		// Selecting always applies, but deselecting only happens while the field is empty:
		// setSendSelected(false) with "abc" typed leaves the button selected.
		if (selected || editText.getText().toString().length() <= 0) {
			sendButton.setSelected(selected);
		}
	}
	
	public void reset() {
		clearInput();
	}
	
	public void clearInput() {
		editText.setText("");
	}
	
}
