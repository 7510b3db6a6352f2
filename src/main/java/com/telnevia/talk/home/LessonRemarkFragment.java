/*
 * Collects a star rating and a written comment on a special lesson's teacher and posts them with
 * the specialID and teacherID arguments. Submitting needs a nonzero rating and non-blank text. Any
 * response sends event 2604, and when the request finishes with modifyed, the cached special is
 * marked as remarked and the page closes.
 */
package com.telnevia.talk.home;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.bean.lesson.SpecialInfoBean;
import com.telnevia.talk.cache.store.SpecialCache;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;

/**
 *课程评分评论
 */
public class LessonRemarkFragment extends BaseTitleFragment implements RatingBar.OnRatingBarChangeListener, RequestBuilder.HttpListener, ApiCallback {

	public static final int REQUEST_SUBMIT = 3700;
	
	private RatingBar ratingBar;
	private EditText commentInput;
	private TextView descView;
	private String specialId, teacherId, content;
	/**
	 * One label per star count, indexed by stars minus one.
	 */
	private String[] ratingLabels = new String[] { "太差了", "较差", "一般", "还不错", "非常好" };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(com.dashe.tallkk.R.layout.activity_lesson_special_mark, null);
			setPageName("给外教评分页面");
			setTitles("返回", "给外教评分", null);
			ratingBar = (RatingBar) findView(com.dashe.tallkk.R.id.mRbMark);
			commentInput = (EditText) findView(com.dashe.tallkk.R.id.mEdtMark);
			descView = (TextView) findView(com.dashe.tallkk.R.id.mTvMarkDesc);
			ratingBar.setOnRatingBarChangeListener(this);

			Bundle arg = getArguments();
			// Both ids come from the arguments under these keys and are sent unchanged by
			// postComment.
			specialId = arg.getString("specialID");
			teacherId = arg.getString("teacherID");
		}
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case com.dashe.tallkk.R.id.btn_submit:
			submit();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	private void submit() {
		// A rating of 0 means no star has been chosen.
		if (ratingBar.getRating() == 0) {
			showToast("请选择星级分数");
			return;
		}
		// The text is trimmed before the empty check, so a comment of only spaces is refused; the
		// trimmed text is kept for postComment.
		content = commentInput.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			showToast("你还没有写评论呢");
		} else {
			postComment();
		}
	}

	private void postComment() {
		RequestBuilder request = new RequestBuilder();
		request.addParam("stars", ratingBar.getRating());
		request.addParam("content", content);
		request.addParam("specialId", specialId);
		request.addParam("teacherId", teacherId);
		request.setUrl(ApiUrls.markForeignTeacherUrl).setListener(this).send((Object) this);
	}

	@Override
	public boolean onResponse(String tip, ResponseData rd) {
		showToast(tip);
		sendEvent(2604, 0, 0);
		return true;
	}

	@Override
	public void onRequestError(int what, int code, String tip, Throwable tr) {
		showToast(ResponseData.errorMessage(code, tip, "提交失败,网络不给力啊"));
	}

	@Override
	public void onRequestFinished(int reqId, boolean modifyed) {
		// The loading indicator is hidden whether or not the request changed anything.
		hideLoading();
		if (modifyed) {
			SpecialInfoBean sb = SpecialCache.getSpecial(specialId, false);
			if (sb != null) {
				sb.hasRemarkedTeacher = true;
				SpecialCache.updateSpecial(sb);
			}
			close(false);
		}
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		// E.g. 3.5 stars truncates to 3, giving index 2 ("一般"); 0 clamps to index 0 and anything
		// above 5 clamps to index 4.
		int position = (int) rating - 1;
		if (position < 0) {
			position = 0;
		} else if (position >= ratingLabels.length) {
			position = ratingLabels.length - 1;
		}
		descView.setText(ratingLabels[position]);
	}

}
