/*
 * Screen for writing a comment on a topic answer, or a reply to another comment, with an optional
 * voice recording. onCreateView reads the target from the arguments once and builds the views.
 * Holding the record button starts a take into one fixed file, releasing it stops the take, and
 * RecordProgressCallback reports back through the package-visible fields. submitReply posts the
 * text and, when hasRecording is set, the audio file; onResponse passes the returned comment list
 * on under LIST_UPDATE_CODE and closes the page.
 */
package com.telnevia.talk.post;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.bean.topic.AnswerMain;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.listen.ListenReceiver;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.net.TimeUtil;
import com.telnevia.talk.util.DialogHelper;
import com.talk51.afast.utils.NetUtil;

import app.frame.Analytics;
import app.frame.AudioFocusManager;
import app.frame.Closeables.ViewHelper;
import z.load.ImageRequest;

import java.io.File;
import java.util.ArrayList;

/**
 * 话题回复页面
 */
public class TopicReplyFragment extends BaseTitleFragment implements RequestBuilder.RequestListener2, ApiCallback {

	/**
	 * Argument keys; the answer id is read under the literal key "answerId".
	 */
	public static final String ARG_REVIEWED_ID = "reviewedId";
	public static final String ARG_NAME = "name";
	public static final String ARG_IS_MAIN = "is_main";

	private final static int DIALOG_CONFIRM_CODE = 301;
	private final static int DIALOG_CANCEL_CODE = 302;

	public static final int LIST_REQUEST_CODE = 5000;
	/**
	 * Sent with the returned comment list as the event payload.
	 */
	public static final int LIST_UPDATE_CODE = 5002; // 更新评论列表

	private static final int SUBMIT_REPLY_CODE = 1011; // 回复

	EditText commentInput;
	TextView sendText, timesText, hideText;
	private TextView leftText, titleText;
	RelativeLayout recordLayout;
	private LinearLayout leftLayout;
	Button recordButton;
	ImageView voiceIcon, deleteIcon;
	private ImageView micIcon;

	private String reviewedId;
	private String replyName; // 回复/评论 用户名
	private String answerId;
	private boolean isMain = true;

	/**
	 * Shared with RecordProgressCallback: recording is true only while a take runs, and
	 * hasRecording marks a kept take longer than one second.
	 */
	boolean blinkState = true;
	boolean recording = false;
	boolean hasRecording = false;
	/**
	 * Length of the last take in seconds, sent as revTimeLength.
	 */
	int recordSeconds = 0;

	private ImageRequest.Options voiceAnimation = new ImageRequest.Options()
			.setResIds(R.drawable.animation_list_voice, R.drawable.anim_voice03);

	/**
	 * Every take writes to this one file, so a new recording replaces the previous one.
	 */
	private File recordFile;
	/**
	 * Captured once when the view is first built and sent unchanged with the submit.
	 */
	private String timestamp = "";

	private TextWatcher textWatcher = new ReplyTextWatcher2(TopicReplyFragment.this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built only once; later calls return the cached rootView without rereading
		// the arguments.
		if (rootView == null) {
			Analytics.onEvent("tj_topic_resp", "进入");
			rootView = inflater.inflate(R.layout.frag_topic_reply, null);
			Bundle arguments = getArguments();
			if(arguments != null) {
				replyName = getArguments().getString(ARG_NAME);
				reviewedId = getArguments().getString(ARG_REVIEWED_ID);
				answerId = getArguments().getString("answerId");
				// getBoolean falls back to false when the key is absent, so any arguments bundle
				// without it makes this a follow-up reply despite the field's default of true.
				isMain = getArguments().getBoolean(ARG_IS_MAIN);
				setTitles("取消", isMain ? "评论" + replyName : "回复" + replyName, "发布");
			} else {
				// Without arguments the right-hand title is empty.
				setTitles("取消", "评论", "");
			}
			timestamp = TimeUtil.format(System.currentTimeMillis());
			initViews();
			showSoftInput(true, commentInput);
			setPageName("话题回复页");
		}
		return rootView;
	}

	private void initViews() {
		initSubscription();

		commentInput = (EditText) findView(R.id.mEtCom);
		sendText = (TextView) findView(R.id.tv_right);
		leftText = (TextView) findView(R.id.tv_left);
		titleText = (TextView) findView(R.id.tv_title);
		timesText = (TextView) findView(R.id.mTvTimes);
		hideText = (TextView) findView(R.id.mTvHide);

		leftLayout = (LinearLayout) findView(R.id.left);
		recordLayout = (RelativeLayout) findView(R.id.mRlRecord);
		recordButton = (Button) findView(R.id.mBtnRecord);
		voiceIcon = (ImageView) findView(R.id.mIvVoice);
		deleteIcon = (ImageView) findView(R.id.mIvDelete);
		micIcon = (ImageView) findView(R.id.mIvMic);

		commentInput.setHint(isMain ? "输入评论内容..." : " ＠" + replyName + "：输入回复内容...");
		commentInput.addTextChangedListener(textWatcher);

		leftText.setCompoundDrawables(null, null, null, null);
		// Stays disabled until the text watcher sees text or a take is kept.
		sendText.setEnabled(false);

		recordButton.setOnTouchListener(new RecordTouchListener());
		recordFile = AppCore.getFile("TopicAnswer.aac");
		voiceAnimation.setViews(null, voiceIcon);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left:
				close(true);
				break;
			case R.id.right:
				if (sendText.isEnabled()) {
					Analytics.onEvent("tj_topic_resp", "发布");
					showSoftInput(false, null);
					submitReply();
					log("发布内容 >>> ");
				}
				break;
			case R.id.mRlRecord: // 播放录音
				ListenReceiver.sendCommand(getActivity(), 0);
				subscription.loadAs(recordFile.getAbsolutePath(), 1, voiceAnimation, 0);
				break;
			case R.id.mBtnDlgLeft: //dlg确认取消
				dismissDialog(DIALOG_CONFIRM_CODE);
				break;
			// Confirming the delete drops the take and re-enables sending only if the trimmed text
			// is non-empty.
			case R.id.mBtnDlgRight: //dlg确认删除
				hasRecording = false;
				dismissDialog(DIALOG_CONFIRM_CODE);
				recordLayout.setVisibility(View.INVISIBLE);
				sendText.setEnabled(!TextUtils.isEmpty(commentInput.getText().toString().trim()));
				deleteIcon.setVisibility(View.GONE);
				break;
			case R.id.mIvDelete: //删除提示
				Analytics.onEvent("tj_topic_resp", "删除录音");
				showDeleteDialog();
				break;
			default:
				super.onClick(v);
				break;
		}
	}

	/**
	 * 提交回复
	 */
	private void submitReply() {
		// With no network the method returns at once, so no loading indicator is shown and no
		// request is sent.
		if (!NetUtil.checkNet(getActivity())) {
			Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.net_exception2), Toast.LENGTH_SHORT).show();
			return;
		}
		// Cancels any pending subscription work, such as playback, before sending.
		subscription.cancel();
		showLoading(false);

		RequestBuilder requestBuilder = new RequestBuilder().setListener(this);
		requestBuilder.setRequestId(SUBMIT_REPLY_CODE);
		requestBuilder.setUrl(ApiUrls.commentUrl);
		requestBuilder.addParam("answerId", answerId);
		requestBuilder.addParam("reviewedId", reviewedId);
		requestBuilder.addParam("revContent", commentInput.getText().toString().trim());
		requestBuilder.addParam("revType", isMain ? 1 : 2); //主回复(1),追加回复(2)

		// Without a kept take, the length is sent as 0 and the file as an empty string.
		if (hasRecording) {
			requestBuilder.addParam("revTimeLength", recordSeconds);
			requestBuilder.addParam("file", recordFile);
		} else {
			requestBuilder.addParam("revTimeLength", 0);
			requestBuilder.addParam("file", "");
		}
		requestBuilder.addParam("_timestamp", timestamp);

		requestBuilder.send(this);
	}

	@Override
	public boolean onResponse(String tag, ResponseData response) {
		hideLoading();
		// The list is read from the res.commentList path of the response.
		ArrayList<AnswerMain.CommentList> commentLists = response.getList(AnswerMain.CommentList.class, "res", "commentList");
		if (commentLists != null && commentLists.size() > 0) {
			if (isMain) {
				// Main comments show the tag passed to onResponse as their toast.
				showToast(tag);
			} else {
				showToast("回复成功");
			}
		}
		// The refresh and the close happen even when the list is null or empty.
		refreshComments(commentLists);
		close(true);
		return true;
	}

	@Override
	public void onRequestError(int requestCode, int code, String message, Throwable t) {
		// On failure the page stays open with its content, and the fallback text "评论失败" is used
		// when there is no server message.
		hideLoading();
		showToast(ResponseData.errorMessage(code, message, "评论失败"));
	}

	/** 刷新列表 */
	private void refreshComments(ArrayList<AnswerMain.CommentList> commentLists) {
		sendEvent(LIST_UPDATE_CODE, 0, commentLists);
	}

	private void showDeleteDialog() {
		// Stops playback before the confirm dialog appears.
		subscription.cancel();
		showDialog(DIALOG_CONFIRM_CODE, DialogHelper.createHighlightDialog(getActivity(), "确定", "取消", "确定要删除录音吗？", DIALOG_CONFIRM_CODE),
				false, R.style.SpecialDialog);
	}

	/**
	 * Press-and-hold recording: a press starts a take and a release or cancel stops it.
	 */
	class RecordTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Skips only events that both come from another view and are not from the first
			// pointer.
			if (v.getId() != R.id.mBtnRecord && event.getActionIndex() != 0)
				return false;
			// Every handled touch cancels playback first.
			subscription.cancel();
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Analytics.onEvent("tj_topic_resp", "按住说话");
					log("按下录音按钮 >>> ");
					// A kept take is not overwritten directly; the user is asked to confirm a
					// re-record instead, and no recording starts.
					if (hasRecording) {
						showDialog(DIALOG_CONFIRM_CODE,
								DialogHelper.createHighlightDialog(getActivity(), "重录", "取消", "重录将删除刚才的录音", DIALOG_CONFIRM_CODE),
								false, R.style.SpecialDialog);
						return false;
					}
					recording = true;
					recordSeconds = 0;
					timesText.setText(recordSeconds + "\"");
					recordButton.setText("          松开 结束");
					recordButton.setBackgroundResource(R.drawable.btn_rectangle_oval_yellow_deep2);
					recordLayout.setVisibility(View.VISIBLE);
					int color = ViewHelper.getColor(leftText, R.color.gray_21);
					leftText.setTextColor(color);
					titleText.setTextColor(color);
					// The back area is unclickable during a take and is restored on release.
					leftLayout.setOnClickListener(null);
					AudioFocusManager.startRecord(recordFile.getAbsolutePath(), 120, 1000, recordListener);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Stopping here leads to the callback's onResult, which decides whether the
					// take is kept.
					recording = false;
					log("松开录音按钮 >>> ");
					recordButton.setText("          按住 说话");
					recordButton.setBackgroundResource(R.drawable.btn_rectangle_oval_yellow_deep);
					leftLayout.setOnClickListener(TopicReplyFragment.this);
					color = ViewHelper.getColor(leftText, R.color.black);
					leftText.setTextColor(color);
					titleText.setTextColor(color);
					AudioFocusManager.stopRecord();
					break;
				default:
					break;
			}
			// Always returns false, so the button's own touch handling still runs.
			return false;
		}
	}

	/**
	 * Created at construction, so initViews can pass it to every take.
	 */
	AudioFocusManager.RecordCallback recordListener = new RecordProgressCallback(this);

	/** The take has ended (RecordProgressCallback.onResult): its timer stops and stops blinking. */
	void updateRecordTimer() {
		recording = false;
		blinkState = true;
	}

	@Override
	public void onDestroy() {
		// Releases the audio manager before the fragment is torn down.
		AudioFocusManager.release();
		super.onDestroy();
	}

}
