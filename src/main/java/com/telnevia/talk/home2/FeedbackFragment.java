/*
 * Works in two modes, chosen by whether the arguments carry a non-empty feedId. In writing mode,
 * the submit button posts the trimmed text and closes the page on success. In reading mode, the
 * page shows one earlier feedback with its reply, taken from the cached message when it holds one
 * and otherwise fetched from the server, then stored back into that message. Both requests report
 * to this fragment and are told apart by request id.
 */
package com.telnevia.talk.home2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.bean.MsgBean;
import com.telnevia.talk.cache.store.MsgCache;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.util.DateFormatter;

import app.frame.Closeables.ViewHelper;

/**
 * The feedback page. Without arguments (FID 6000, "给我们提建议") it sends what the user writes;
 * with "feedId" and "msgId" (FID 3500, a feedback message) it shows that feedback and the reply,
 * from the message cache or else from the server, which is then cached with the message.
 */
public class FeedbackFragment extends BaseTitleFragment implements RequestBuilder.RequestListener2 {
	/**
	 * The two ids let onResponse tell the send reply from the info reply, since the fragment
	 * listens to both.
	 */
	private static final int REQ_SEND = 3501;
	private static final int REQ_INFO = 3502;
	private String feedId, msgId;
	private EditText contentEdit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_feedback, null);
			Bundle args = getArguments();
			if (args != null) {
				feedId = args.getString("feedId");
				msgId = args.getString("msgId");
			}
			contentEdit = (EditText) rootView.findViewById(R.id.mEtContent);
			// Reading needs only feedId; a missing msgId just skips the cache lookup and the cache
			// update.
			boolean reading = !TextUtils.isEmpty(feedId);
			setTitles("返回", reading ? "反馈" : "给我们提建议", reading ? null : "提交");
			setPageName(reading ? "反馈详情" : "意见反馈");
			ViewHelper.setVisibility(rootView, R.id.mLlWrite, reading ? View.GONE : View.VISIBLE);
			ViewHelper.setVisibility(rootView, R.id.mLlRead, reading ? View.VISIBLE : View.GONE);
			if (reading) {
				MsgBean msg = msgId == null ? null : MsgCache.getMsgById(msgId);
				if (msg != null && msg.mFeed != null)
					showFeed(msg.mFeed);
				else
					new RequestBuilder().setUrl(ApiUrls.getFeedBackInfoUrl).addParam("feedBackId", feedId)
							.setRequestId(REQ_INFO).setListener(this).send(this);
			}
		}
		return rootView;
	}

	private void showFeed(MsgBean.FeedInfoRep feed) {
		DateFormatter dates = new DateFormatter();
		ViewHelper.setText(rootView, R.id.mTvFeed, feed.feedContent);
		ViewHelper.setText(rootView, R.id.mTvFeedTime, dates.relativeTime(feed.feedTime, System.currentTimeMillis()));
		boolean replied = !TextUtils.isEmpty(feed.revContent);
		// With no reply text yet, a placeholder promising a quick reply is shown and the reply
		// time stays blank.
		ViewHelper.setText(rootView, R.id.mTvReply, replied ? feed.revContent : "我们会尽快回复你");
		ViewHelper.setText(rootView, R.id.mTvReplyTime,
				replied ? dates.relativeTime(feed.revTime, System.currentTimeMillis()) : "");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.right) {
			String content = contentEdit.getText().toString().trim();
			if (content.isEmpty()) {
				showToast("请写下你的建议");
				return;
			}
			// The loading indicator is shown only for sending, but onRequestError hides it after
			// either request.
			showLoading(true);
			new RequestBuilder().setUrl(ApiUrls.feedBackUrl).addParam("content", content).setRequestId(REQ_SEND)
					.setListener(this).send(this);
		} else {
			super.onClick(v);
		}
	}

	@Override
	public boolean onResponse(String msg, ResponseData data) {
		if (data.requestId == REQ_SEND) {
			hideLoading();
			showToast("感谢你的建议");
			// Hides the keyboard before closing so it does not stay up over the previous page.
			showSoftInput(false, contentEdit);
			close(true);
		} else {
			// Any reply other than the send reply is the info reply. Its feedback is read from
			// "res"; when that is missing, nothing is shown or cached.
			MsgBean.FeedInfoRep feed = data.getObject(MsgBean.FeedInfoRep.class, "res");
			if (feed != null) {
				showFeed(feed);
				if (msgId != null)
					MsgCache.updateFeed(msgId, feed);
			}
		}
		// The result only reaches onRequestFinished for HttpListener listeners, which this
		// fragment is not.
		return true;
	}

	@Override
	public void onRequestError(int requestId, int code, String msg, Throwable t) {
		hideLoading();
		// The toast text comes from ResponseData.errorMessage, given the code and server message,
		// with a network-trouble fallback.
		showToast(ResponseData.errorMessage(code, msg, "网络不给力啊，请稍后再试"));
	}
}
