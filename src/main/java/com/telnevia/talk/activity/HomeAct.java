/*
 * Runs the app's entry screen and decides which fragment the user sees from the "kFID" extra and
 * the login state in ErrorCodes.isLogin. A missing extra gives 1000, which shows the splash.
 * Fragments send numeric messages up through onActMsg to reach guidance or home, to log in, or to
 * check recording permission. Later intents carrying 1100 (logout) or 1900 (home) are routed again
 * in onNewIntent. When the activity is not resumed, gotoHomeFrag relaunches HomeAct with 1900
 * instead of touching fragments.
 */
package com.telnevia.talk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.core.ErrorCodes;
import com.telnevia.talk.home.RecordPermFragment;
import com.telnevia.talk.home2.HomeFragment;
import com.telnevia.talk.home2.SplashFragment;
import com.telnevia.talk.login.GuidanceFragment;
import com.telnevia.talk.login.LoginFragment;
import com.igexin.sdk.PushManager;

import app.frame.ActivityHost;
import app.frame.AudioFocusManager;
import app.frame.BaseAct;
import app.frame.FrameKeys;

public class HomeAct extends BaseAct implements ParamKeys, FrameKeys {

	ErrorCodes mUL = null;

	private SentenceAct.RecordChecker mRecordOK;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AudioFocusManager.init();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_cnt);
		PushManager.getInstance().initialize(this.getApplicationContext());
		// Set before onEnterCreate, because that method may push a fragment straight away.
		mCntId = R.id.scr_cnt;
		onEnterCreate(savedInstanceState);
	}

	protected void onEnterCreate(Bundle savedInstanceState) {
		// goto the home frag.
		if (null == savedInstanceState) {
			// Runs only on a fresh start. A restored instance keeps its fragments and pushes
			// nothing here. Both 1001 and 1100 go through onActMsg(1001), which picks home or
			// guidance. Unknown ids push no fragment.
			switch (getIntent().getIntExtra("kFID", 1000)) {
			case 1000: // login as need fragment.
				pushFragment(new SplashFragment(), 0);
				break;
			case 1001: // goto guidance.
			case 1100:
				onActMsg(1001, null, 0, null);
				break;
			case 1900: // goto home.
				if (ErrorCodes.isLogin())
					gotoHomeFrag();
				else
					pushFragment(new SplashFragment(), 0);
				break;
			default:
				break;
			}
		}

		// Runs on restored creates too, whenever the user is logged in.
		if (ErrorCodes.isLogin()) { // 已经登录过了
			new HomeErrorHandler(this, true).check();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Either button hides dialog 1300, and only this one also opens the record-permission
		// fragment.
		case R.id.mBtnRecHide:
			pushFragment(new RecordPermFragment(), 3);
			hideDlg(1300);
			break;
		case R.id.mBtnRecCancle:
			hideDlg(1300);
			break;

		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	public int onActMsg(int nMsgId, Object pFrom, int nExtra, Object pExtra) {
		switch (nMsgId) {
		case 1001:
			if (ErrorCodes.isLogin())
				gotoHomeFrag();
			else
				pushFragment(new GuidanceFragment(), 0);
			break;
		case 120:
			// pExtra must be a String[] with at least two entries, and pFrom must be an
			// ActivityHost, or the casts and indexing fail.
			doLogin(nExtra, (String[]) pExtra, (ActivityHost) pFrom);
			break;

		case 2701: {
			if (null == mRecordOK) {
				// One checker is created lazily and reused, and it is prepared with each message
				// before it handles it.
				mRecordOK = new SentenceAct.RecordChecker();
			}
			mRecordOK.prepare(pFrom, nExtra, pExtra, this);
			mRecordOK.handleMessage(nMsgId, pFrom, nExtra, pExtra);
		}
			break;
		case 2702:
			log("ShowRecordFail");
			// Queues action 1001 with no delay, and handleAction then shows the record-fail
			// dialog. Handled messages return 1, and the rest go to the base class.
			commitAction(1001, 0, null, 0);
			break;
		default:
			return super.onActMsg(nMsgId, pFrom, nExtra, pExtra);
		}
		return 1;
	}

	@Override
	public void handleAction(int aid, int elapse, Object param) {
		switch (aid) {
		case 1001: {
			SentenceAct.RecordChecker.showRecordFailDialog(this);
			break;
		}
		}
		// The base handler still runs for every action id, including 1001.
		super.handleAction(aid, elapse, param);
	}

	public void doLogin(int arg1, String[] info, ActivityHost pFrom) {
		// Only the first call starts a login. Nothing in this class resets mUL, so later calls are
		// ignored.
		if (null == mUL) {
			final String p1 = info[0];
			final String p2 = info[1];
			mUL = new HomeLoadHandler(this, true);
			mUL.setHost(pFrom);
			mUL.login(arg1, p1, p2);
		}
	}

	public void gotoHomeFrag() {
		if (mIsResume) {
			popAll();
			HomeFragment hf = new HomeFragment();
			hf.setArguments(getIntent().getExtras());
			pushFragment(hf, 0);
		} else {
			// If an existing instance receives this, onNewIntent handles 1900; otherwise
			// onEnterCreate does.
			Intent pa = new Intent(this, HomeAct.class);
			pa.putExtra("kFID", 1900);
			startActivity(pa);
		}
	}

	final void onLogout() {
		popAll();
		pushFragment(new GuidanceFragment(), 0);
	}

	@Override
	protected void onNewIntent(android.content.Intent intent) {
		super.onNewIntent(intent);
		final int lid = intent.getIntExtra("kFID", 0);
		// For 1100 the stack is cleared back to guidance. Type 1 adds a login fragment on top,
		// built from the same extras.
		if (lid == 1100) {
			onLogout();
			if (intent.getIntExtra("type", 0) == 1) {
				// 强制登录
				LoginFragment lf = new LoginFragment();
				lf.setArguments(intent.getExtras());
				pushFragment(lf, 2);
			}
		} else if (lid == 1900) {
			// Reuses a live HomeFragment found by its class-name tag and only switches its tab;
			// otherwise the stack is rebuilt.
			HomeFragment home = (HomeFragment) getSupportFragmentManager()
					.findFragmentByTag(HomeFragment.class.getName());
			if (null != home) {
				home.selectTabFromArgs(intent.getExtras());
			} else {
				popAll();
				HomeFragment hf = new HomeFragment();
				hf.setArguments(intent.getExtras());
				pushFragment(hf, 0);
			}
		}
	}

	/**
	 * Returns true only when no HomeAct was found in the stack and a new one was started.
	 */
	public static boolean fixOpen(Context ctx) {
		AppHolder holder = AppHolder.activityStack;
		boolean b = (null == holder.findActivity(HomeAct.class));
		if (b) {
			Intent pa = new Intent(ctx, HomeAct.class);
			pa.putExtra("kFID", 1900);
			ctx.startActivity(pa);
		}
		return b;
	}
}
