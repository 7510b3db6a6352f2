/*
 * Screen for unlocking a teacher review of a special lesson with coins. On the first view creation
 * it reads a SpecialInfoBean from the arguments, binds the views and requests a sample review.
 * Every request reports back through onResponse or onRequestError, keyed by request id. The sample
 * fills the star bar, score and comment texts. Tapping the exchange text opens a confirm dialog;
 * confirming sends the exchange request. On success the coins are deducted locally, the lesson is
 * marked with status 3, the caches are updated and event 2603 is sent. Statuses 3 and 4 both show
 * the button as already exchanged.
 */
package com.telnevia.talk.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.lesson.ReviewDemoBean;
import com.telnevia.talk.bean.lesson.SpecialInfoBean;
import com.telnevia.talk.cache.store.MyLessonCache;
import com.telnevia.talk.cache.store.SpecialCache;
import com.telnevia.talk.cache.store.UserKeys.UserSession;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import z.load.ImageRequest;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.view.RecycleImageView;

/***
 * 外教点评解锁界面
 *
 */
public class SpecialReviewFragment extends BaseTitleFragment implements ParamKeys,
	RequestBuilder.RequestListener2, ApiCallback {
	/**
	 * The ids 6901–6903 tell request callbacks and the confirm dialog apart.
	 */
	public static final int REQUEST_BASE = 6900;
	private final static int REQUEST_LOAD_REVIEW = REQUEST_BASE+1; // 加载点评录音
	private final static int REQUEST_EXCHANGE = REQUEST_BASE+2; // 解锁外教点评
	private final static int REQUEST_EXCHANGE_DIALOG = REQUEST_BASE+3; // 兑换确认弹窗
	private ProgressBar progressBar; // 进度条
	private TextView timesText;// 时长
	private TextView answerPointText; // 回答分数
	private TextView correctText; // 语法/句型结构
	private TextView vocabularyText;// 词汇/表达
	private TextView pronText;// 发音
	private ImageView   voiceImage , loadingImage; // 点评音频
	private RecycleImageView myRecordImage; // 点评老师头像
	private TextView  exchangeText; // 解锁按钮
	private ReviewDemoBean reviewDemo;//外教点评音频样本
	private SpecialInfoBean specialInfo; //点评数据
	/**
	 * Shared load options for the review audio, given two drawable resources. initViews binds them
	 * to the loading and voice images.
	 */
	private ImageRequest.Options voiceAnimator = new ImageRequest.Options().setResIds(R.drawable.animation_list_voice,R.drawable.anim_voice03);
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated root is kept, so recreating the view neither re-inflates the layout nor
		// repeats the request.
		if( rootView == null ){
			rootView = inflater.inflate(R.layout.frag_apply_comment, null);
			setPageName("外教解锁页面");
			setTitles("返回", "邀请外教点评", null);
			// Precondition: the arguments must hold a SpecialInfoBean under "data". initViews
			// reads its cost right away.
			specialInfo = (SpecialInfoBean) getArguments().getSerializable("data");
			initViews();
			loadReview();
		}
		return rootView;
	}
	/**id化view 初始化页面*/
	private void initViews() {
		// Must run before any click on the record area, which loads audio through subscription.
		initSubscription();
		progressBar = findView(R.id.mProStars);
		timesText = findView(R.id.mTvTimes);
		correctText = findView(R.id.mTvCorrect);
		answerPointText = findView(R.id.mTvAswerPoint);
		exchangeText = findView(R.id.mTvExchange);
		vocabularyText = findView(R.id.mTvVocabulary);
		pronText = findView(R.id.mTvPron);
		voiceImage = findView(R.id.mIvVoice);
		loadingImage = findView(R.id.mIvLoading);
		myRecordImage = findView(R.id.mIvMyRec);
		exchangeText.setText(specialInfo.cost + "金币兑换");
		voiceAnimator.setViews(loadingImage,voiceImage);
	}
	/**加载外教点评*/
	public void loadReview(){
		showLoading(true);
		new RequestBuilder().setListener(this).setRequestId(REQUEST_LOAD_REVIEW).setUrl(ApiUrls.teacherReviewDemoUrl).send(this);
	}

	@Override
	public void onRequestError(int requestCode, int httpStatusCode, String failedMsg,
			Throwable error) {
		// Loading is hidden for every failure. Only a failed exchange shows a toast, so a failed
		// sample load leaves the fields empty.
		hideLoading();
		switch(requestCode){
		case REQUEST_EXCHANGE:
			showToast(ResponseData.errorMessage(httpStatusCode, failedMsg, "解锁外教关卡失败,请检查您的网络状况"));
		break;
		}
	}

	@Override
	public boolean onResponse(String url, ResponseData data) {
		hideLoading();
		switch(data.requestId){
		case REQUEST_LOAD_REVIEW:
			// The sample is parsed from the "res" key. If parsing gives null, nothing is shown.
			reviewDemo = data.getObject(ReviewDemoBean.class,"res");
			if( reviewDemo != null ){
				showReview();
			}
			break;
		case REQUEST_EXCHANGE:
			// 更新金币数据及页面状态
			int coins = UserSession.getCurGold() - specialInfo.cost;
			UserSession.setCurGold( coins < 0 ? 0: coins);
			// Status 3 is one of the values showReview treats as already exchanged.
			specialInfo.specialMissionStatus = 3;
			SpecialCache.updateSpecial(specialInfo);
			// Stamps the lesson cache's update time with the current time.
			MyLessonCache.updateTime=System.currentTimeMillis();
			showToast("兑换成功");
			exchangeText.setSelected(true);
			exchangeText.setEnabled(false);
			exchangeText.setText("已兑换");
			sendEvent(2603,0,specialInfo);
			break;
		}
		// Returns false for every request id.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left: {
			close(true);
		} break;

		// Audio plays only after the sample has loaded.
		case R.id.mRlMyRecord:
			if(reviewDemo!=null)
				subscription.load(reviewDemo.teacherVoiceUrl,1,voiceAnimator);
			break;

		// There is no break, so the dialog is dismissed right after the request is sent, just as
		// with cancel.
		case R.id.mBtnExchange:
			exchangeSpecial();
			// 兑换后继续执行，关闭弹窗
		case R.id.mBtnExCancel:
			dismissDialog(REQUEST_EXCHANGE_DIALOG);
			break;
		case R.id.mTvExchange:
			showExchangeDialog();
			break;
		}

	}
	/**显示兑换外教点评弹窗*/
	private void showExchangeDialog() {
		// Coins are checked before the dialog opens, and exchangeSpecial checks again when the
		// user confirms.
		if( UserSession.getCurGold() >= specialInfo.cost ){
			View view = View.inflate(getActivity(), R.layout.dialog_exchange_special, null);
			((TextView)view.findViewById(R.id.mTvContent)).setText(specialInfo.cost + " 金币兑换外教点评");
			showDialog(REQUEST_EXCHANGE_DIALOG, view, false, R.style.SpecialDialog);
		}else{
			showToast(R.string.hide_coin);
		}
	}
	/**开始兑换外教点评*/
	private void exchangeSpecial() {
		if( UserSession.getCurGold() < specialInfo.cost ){
			showToast("金币不足，多多练习获取金币！");
		}else if( NetUtil.checkNet(getActivity())){
			showLoading(true);
			setPageName("开始兑换特殊关卡");
			RequestBuilder builder = new RequestBuilder().setListener(this).setRequestId(REQUEST_EXCHANGE);
			builder.setUrl(ApiUrls.getSpecialMissionInfoUrl);
			builder.addParam("lessonId", specialInfo.courseId);
			builder.send(this);
		}else{
			showToast(R.string.net_exception);
		}
	}
	/**显示外教点评*/
	private void showReview() {
		DisplayImageOptions options = ImageLoaderHelper.buildOptions(R.drawable.bg_nologin_person, R.drawable.bg_nologin_person, R.drawable.bg_nologin_person,300);
		// Score bands: above 99 gives 5 stars, 90–99 gives 4, 80–89 gives 3, 70–79 gives 2, 50–69
		// gives 1, and below 50 gives 0. A score of 85 gives 3.
		int stars = 0;
		if( reviewDemo.score > 99 ) stars = 5;
		else if( reviewDemo.score > 89 ) stars = 4;
		else if( reviewDemo.score > 79 ) stars = 3;
		else if( reviewDemo.score > 69 ) stars = 2;
		else if( reviewDemo.score > 49 ) stars = 1;
		// 显示星级
		progressBar.setProgress(stars);
		// 显示点评时间
		timesText.setText(reviewDemo.revTimeLength + "''");
		// 显示回答分数
		answerPointText.setText(reviewDemo.score + "");
		// 显示语法/句型结构
		correctText.setText("语法/句型结构：" + reviewDemo.revCorrect);
		// 显示词汇/表达
		vocabularyText.setText("词汇/表达：" + reviewDemo.revVocabulary);
		// 显示发音
		pronText.setText("发音：" + reviewDemo.revPronunciation);
		// 显示外教头像
		myRecordImage.init(reviewDemo.teacherAvatar, options);
		// The button is locked only when the status is 3 or 4. Any other status leaves it
		// clickable.
		if( specialInfo.specialMissionStatus == 3 || specialInfo.specialMissionStatus == 4 ){
			exchangeText.setSelected(true);
			exchangeText.setEnabled(false);
			exchangeText.setText("已兑换");
		}
	}
}
