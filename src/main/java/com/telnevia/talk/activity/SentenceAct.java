/*
 * Hosts one screen at a time, picked by an int id in the "kFID" extra. The static gotoFrag helpers
 * start this activity with that id plus optional extras, and intoModule maps the id to a new
 * fragment, gives it the whole extras bundle as arguments and pushes it. The first launch pushes
 * with call type 0, and an intent delivered later to the running instance pushes with type 2.
 * Message 2701 runs a record-permission check through RecordChecker, which shows a failure dialog
 * through action 1001 when recording is unavailable. A wake lock is held only between onResume and
 * onPause.
 */
package com.telnevia.talk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.dashe.tallkk.R;
import com.telnevia.talk.core.LessonManager;
import com.telnevia.talk.listen.AlbumDetailFragment;
import com.telnevia.talk.listen.AudioListenFragment;
import com.telnevia.talk.listen.DownloadFragment;
import com.telnevia.talk.listen.AlbumListFragment;
import com.telnevia.talk.post.TopicDetailFragment;
import com.telnevia.talk.post.TopicAnswerFragment;
import com.telnevia.talk.post.PostDetailFragment;
import com.telnevia.talk.post.PostListFragment;
import com.telnevia.talk.post.TopicListFragment;
import com.telnevia.talk.home.LessonDetailFragment;
import com.telnevia.talk.home.PassingFragment;
import com.telnevia.talk.home.SpecialLessonFragment;
import com.telnevia.talk.home.LessonSelectFragment;
import com.telnevia.talk.home.SearchFragment;
import com.telnevia.talk.home.LessonGuideFragment;
import com.telnevia.talk.home.LessonListFragment;
import com.telnevia.talk.home.RedOffFragment;
import com.telnevia.talk.home.RecordPermFragment;
import com.telnevia.talk.profile.MyTaskFragment;
import com.telnevia.talk.profile.LevelHonorFragment;
import com.telnevia.talk.profile.CoinExpenseFragment;
import com.telnevia.talk.profile.MyRecordFragment;
import com.telnevia.talk.profile.LearnRecordFragment;
import com.telnevia.talk.profile.FansListFragment;
import com.telnevia.talk.profile.AddFriendFragment;
import com.telnevia.talk.home.HomeTopicFragment;
import com.telnevia.talk.profile.TeacherInfoFragment;
import com.telnevia.talk.target.LearnTargetFragment;
import com.telnevia.talk.target.TargetShareFragment;
import com.telnevia.talk.home2.RankingFragment;
import com.telnevia.talk.home2.MsgCenterFragment;
import com.telnevia.talk.home2.FeedbackFragment;
import com.telnevia.talk.home2.SettingFragment;
import com.telnevia.talk.home2.BaseWebFragment;
import com.telnevia.talk.home2.HomeDialogFragment;
import com.telnevia.talk.openclass.BuyRecordFragment;
import com.telnevia.talk.openclass.GoodsListFragment;
import com.telnevia.talk.openclass.PayWebFragment;
import com.telnevia.talk.openclass.SetEnglishNameFragment;
import com.telnevia.talk.openclass.MyCourseListFragment;
import com.telnevia.talk.openclass.TalkIntroFragment;
import com.telnevia.talk.openclass.PayClassSuccessFragment;
import com.telnevia.talk.openclass.TutorLessonFragment;
import com.telnevia.talk.word.WordListFragment;

import app.frame.ActivityHost;
import app.frame.AudioFocusManager;
import app.frame.BaseAct;
import app.frame.Closeables.ViewHelper;

public class SentenceAct extends BaseAct {
	
	/**
	 * Opens SentenceAct showing the fragment selected by fragId (extra "kFID").
	 */
	public static boolean gotoFrag(Context context, int fragId) {
		// Passing null keys makes the full overload add no extras beyond "kFID".
		return gotoFrag(context, fragId, null, null, null, null);
	}
	
	public static boolean gotoFrag(Context context, int fragId, String k, String kv) {
		return gotoFrag(context, fragId, k, kv, null, null);
	}
	
	/**
	 * Stores kv as an int extra; the target fragment reads it from its arguments, because
	 * intoModule passes the entire extras bundle on.
	 */
	public static boolean gotoFrag(Context context, int fragId, String k, int kv) {
		if (context == null)
			return false;
		
		Intent i = new Intent(context, SentenceAct.class);
		i.putExtra("kFID", fragId);

		i.putExtra(k, kv);
		context.startActivity(i);
		return true;
	}
	
	public static boolean gotoFrag(Context context, int fragId, String k, String kv, String k2, String kv2) {	
		if (context == null)
			return false;

		Intent i = new Intent(context, SentenceAct.class);
		i.putExtra("kFID", fragId);
		if (k != null)
			i.putExtra(k, kv);
		if (k2 != null)
			i.putExtra(k2, kv2);
		context.startActivity(i);
		return true;
	}

	/**
	 * A null key skips its value, so callers can supply any subset of the three pairs.
	 */
	public static boolean gotoFrag(Context context, int fragId, String k, String kv, String k2, String kv2, String k3, int kv3) {
		if (context == null)
			return false;

		Intent i = new Intent(context, SentenceAct.class);
		i.putExtra("kFID", fragId);
		if (k != null)
			i.putExtra(k, kv);
		if (k2 != null)
			i.putExtra(k2, kv2);
		if (k3 != null)
			i.putExtra(k3, kv3);
		context.startActivity(i);
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_cnt);
		mCntId = R.id.scr_cnt;
		// After recreation the FragmentManager restores the pushed fragments, so pushing again
		// here would stack a duplicate.
		if (savedInstanceState == null)
			intoModule(this.getIntent().getExtras(), 0);
		
		LessonManager.settlePk(-1, 0);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newest intent rather than the one that
		// first created the activity.
		setIntent(intent);
		intoModule(intent.getExtras(), 2);
	}
	
	/**
	 * callType 0 means the first launch from onCreate and 2 means a later intent. A null bundle
	 * finishes the activity, because there is no id to show.
	 */
	private void intoModule(Bundle kBundle, int callType) {
		if (kBundle == null) {
			finish();
			return;
		}
		
		ActivityHost fragment = null;
		FragmentManager kSupportFM = this.getSupportFragmentManager();
		// A missing "kFID" falls back to 2000, so an intent without it opens LessonDetailFragment.
		int fragId = kBundle.getInt("kFID", 2000);
		switch (fragId) {
		case 2000:
			fragment = new LessonDetailFragment();
			break;
		case 2300:
			fragment = new PassingFragment();
			break;
		case 2600:
			fragment = new SpecialLessonFragment();
			break;
		case 2800:
			fragment = new LessonSelectFragment();
			break;
		case 3000:
			fragment = new RankingFragment();
			break;
		case 3100:
			fragment = new MsgCenterFragment();
			break;
		case 3400:
			fragment = new MyTaskFragment();
			break;
		case 3500:
			fragment = new FeedbackFragment();
			break;
		case 3600:
			fragment = new LevelHonorFragment();
			break;
		case 3700:
			fragment = new CoinExpenseFragment();
			break;
		case 4000:
			fragment = new SettingFragment();
			break;
		case 4400:
			fragment = new BaseWebFragment();
			break;
		case 4600:
			fragment = new MyRecordFragment();
			break;
		case 4700:
			fragment = new LearnRecordFragment();
			break;
		case 4800:
			fragment = new TopicDetailFragment();
			break;
		case 4900:
			fragment = new TopicAnswerFragment();
			break;
		case 5100:
			fragment = new HomeDialogFragment();
			break;
		case 5300:
			fragment = new AlbumDetailFragment();
			break;
		case 5400:
			// on a repeated call, keep the instance that is already shown
			if (callType != 0 && kSupportFM.findFragmentByTag(AudioListenFragment.class.getName()) != null)
				return;
			fragment = new AudioListenFragment();
			break;
		case 5500:
			fragment = new DownloadFragment();
			break;
		case 5600:
			fragment = new LearnTargetFragment();
			break;
		case 5700:
			fragment = new TargetShareFragment();
			break;
		// Ids 3500 and 6000 both open FeedbackFragment.
		case 6000:
			fragment = new FeedbackFragment();
			break;
		case 6100:
			fragment = new FansListFragment();
			break;
		case 6400:
			fragment = new WordListFragment();
			break;
		case 6500:
			fragment = new SearchFragment();
			break;
		case 6800:
			fragment = new PostDetailFragment();
			break;
		case 7000:
			fragment = new PostListFragment();
			break;
		case 7100:
			fragment = new TopicListFragment();
			break;
		case 7200:
			fragment = new AddFriendFragment();
			break;
		case 7400:
			fragment = new LessonGuideFragment();
			break;
		case 7600:
			fragment = new BuyRecordFragment();
			break;
		case 7700:
			fragment = new GoodsListFragment();
			break;
		case 7900:
			fragment = new AlbumListFragment();
			break;
		case 8000:
			fragment = new PayWebFragment();
			break;
		case 8100:
			fragment = new LessonListFragment();
			break;
		case 8200:
			fragment = new HomeTopicFragment();
			break;
		case 8300:
			fragment = new SetEnglishNameFragment();
			break;
		case 8400:
			fragment = new MyCourseListFragment();
			break;
		case 8500:
			fragment = new TeacherInfoFragment();
			break;
		case 8600:
			fragment = new TalkIntroFragment();
			break;
		case 8800:
			fragment = new PayClassSuccessFragment();
			break;
		case 8900:
			fragment = new TutorLessonFragment();
			break;
		case 9000:
			fragment = new RedOffFragment();
			break;
		
		default:
			// An unknown id finishes the activity instead of leaving the container empty.
			finish();
			return;
		}
		// The arguments include "kFID" itself along with every caller-supplied extra.
		fragment.setArguments(kBundle);
		pushFragment(fragment, callType);
		// Running the pending transactions now attaches the pushed fragment before intoModule
		// returns.
		kSupportFM.executePendingTransactions();
	}

	@Override
	public int onActMsg(int what, Object kRef, int arg, Object kExt) {
		// Both cases still fall through to super.onActMsg, so the base class also sees these
		// messages.
		switch (what) {
		case 2701:
			if (mRecordOK == null) {
				// One checker is created lazily and kept for the activity's life, so a true
				// checked result carries over to later 2701 requests.
				mRecordOK = new RecordChecker();
			}
			// prepare replaces the target, flags and extra of any earlier request before the check
			// starts.
			mRecordOK.prepare(kRef, arg, kExt, this);
			mRecordOK.handleMessage(what, kRef, arg, kExt);
			break;

		case 2702:
			log("ShowRecordFail");
			// Action 1001 reaches handleAction, which shows the record-failure dialog.
			commitAction(1001, 0, null, 0);
			break;
		}

		return super.onActMsg(what, kRef, arg, kExt);
	}

	/**
	 * Dialog id shared by showDlg and hideDlg for the record-failure dialog.
	 */
	public static final int ID_RECORD_FAIL = 1300;
	private RecordChecker mRecordOK;

	/**
	 * Caches whether recording works in checked. Once it is true, requests are answered at once
	 * without another check. flags carries option bits in its high bits and the reply message id
	 * in its low 16 bits.
	 */
	public static class RecordChecker implements Runnable {
		public boolean checked = false;
		private Object target;
		private int flags;
		private Object extra;
		private BaseAct activity;

		public static void showRecordFailDialog(BaseAct activity) {
			View rec = View.inflate(activity, R.layout.dialog_record_permission_hide,
					null);
			String deviceTag = Build.MANUFACTURER;
			// The cancel row is shown only when the manufacturer string equals "xiaomi", ignoring
			// case; a null manufacturer hides it.
			boolean isMI = deviceTag != null && "xiaomi".equalsIgnoreCase(deviceTag);
			ViewHelper.setVisibility(rec, R.id.mLlRecCancle, isMI ? View.VISIBLE : View.GONE);
			// The dialog's buttons are handled in SentenceAct.onClick, which closes it by this
			// same id.
			activity.showDlg(SentenceAct.ID_RECORD_FAIL, rec, false, R.style.SpecialDialog);
		}

		public void prepare(Object target, int flags, Object extra, BaseAct activity) {
			this.target = target;
			this.flags = flags;
			this.extra = extra;
			this.activity = activity;
		}

		@Override
		public void run() {
			// With no target nothing is sent, not even the failure dialog.
			if (target != null) {
				if (checked == true) {
					dispatch();
					return;
				}

				checked = AudioFocusManager.canRecord();
				if (checked == true) {
					dispatch();
					return;
				}

				// 0x80000000: check once more before reporting
				if ((flags & 0x80000000) == 0x80000000) {
					checked = AudioFocusManager.canRecord();
				}

				// The result is always sent to the target, even on failure, so the caller learns
				// of it through arg1 0.
				dispatch();
				// 0x40000000: don't show the failure dialog
				if (!checked && (flags & 0x40000000) != 0x40000000) {
					activity.commitAction(1001, 0, null, 0);
				}
			}
		}

		/**
		 * Example: flags 0xC0000005 gives what 5, with arg1 1 when checked is true and 0
		 * otherwise. A ctx that isn't an ActivityHost gets no reply.
		 */
		public void invokeCallback(Object ctx, int flags, Object extra) {
			if (ctx != null && ctx instanceof ActivityHost) {
				int what = flags & 0x0000FFFF;
				int arg1 = checked ? 1 : 0;
				((ActivityHost) ctx).sendMessage(what, arg1, extra, 0);
			}
		}

		/**
		 * When unchecked, this Runnable goes to AudioFocusManager.checkRecord. When already
		 * checked, the reply uses kRef, arg and kExt straight away, and onActMsg passes prepare
		 * those same values.
		 */
		public void handleMessage(int what, Object kRef, int arg, Object kExt) {
			switch (what) {
			case 2701:
				if (checked == false) {
					activity.log("CheckRecord:start checking");
					AudioFocusManager.checkRecord(this);
				} else {
					activity.log("CheckRecord:quick skip");
					invokeCallback(kRef, arg, kExt);
				}
				break;
			}
		}

		/**
		 * Replies with the values stored by the last prepare call.
		 */
		private void dispatch() {
			invokeCallback(target, flags, extra);
		}
	}

	@Override
	public void handleAction(int what, int arg, Object kObj) {
		// Action 1001 is the only one handled, and it comes from both message 2702 and a failed
		// RecordChecker run.
		switch (what) {
		case 1001:
			RecordChecker.showRecordFailDialog(this);
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mBtnRecHide:
			// Opens the permission help screen with call type 2, the same value onNewIntent uses,
			// and then closes the dialog.
			pushFragment(new RecordPermFragment(), 2);
			hideDlg(ID_RECORD_FAIL);
			break;
			
		case R.id.mBtnRecCancle:
			hideDlg(ID_RECORD_FAIL);
			break;
		
		default:
			super.onClick(v);
			break;
		}
	}
	
	@Override
	public void finish() {
		// HomeAct.fixOpen runs before the activity finishes, on every path: the null-bundle and
		// unknown-id exits in intoModule included.
		HomeAct.fixOpen(this);
		super.finish();
	}

	/**
	 * Non-null only while the activity is resumed; it is set to null on pause so the next resume
	 * creates and acquires a new one.
	 */
	private PowerManager.WakeLock wakeLock = null;

	@Override
	protected void onResume() {
		super.onResume();
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			// FULL_WAKE_LOCK keeps the screen on at full brightness while this activity is in
			// front.
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "SentenceAct");
			wakeLock.acquire();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (wakeLock != null) {
			// The isHeld check means release never runs on a lock that is no longer held.
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
			wakeLock = null;
		}
	}
}
