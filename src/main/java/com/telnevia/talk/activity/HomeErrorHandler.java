/*
 * Handles request errors and results for a HomeAct. An error code of 10000 or more resets
 * ErrorCodes and logs the user out, unless the content container is empty or already shows the
 * LoginFragment. A successful result 12000 tells the HomeFragment found under its class-name tag
 * that the login changed.
 */
package com.telnevia.talk.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.telnevia.talk.core.ErrorCodes;
import com.telnevia.talk.home2.HomeFragment;
import com.telnevia.talk.login.LoginFragment;

class HomeErrorHandler extends ErrorCodes {
	final HomeAct act;
	HomeErrorHandler(HomeAct act, boolean b) {
		super(b);
		this.act = act;
	}
	
	@Override
	public void onRequestError(int fragId, int errorCode,
			String message, Throwable kThr) {
		super.onRequestError(fragId, errorCode, message, kThr);
		
		if (errorCode >= 10000) {
			int subCode = errorCode - 10000;
			ErrorCodes.reset();
			FragmentManager kFM = act.getSupportFragmentManager();
			Fragment frag = kFM.findFragmentById(act.mCntId);
			// A null fragment means the container holds nothing yet, so no logout runs; skipping
			// LoginFragment stops logout from firing while login is already on screen.
			if (frag != null && !(frag instanceof LoginFragment))
				act.onLogout();
		}
	}
	
	@Override
	public void onResult(int what, boolean success) {
		switch (what) {
		case 12000:
			if (success) {
				FragmentManager kFM = act.getSupportFragmentManager();
				if (kFM != null) {
					HomeFragment frag = (HomeFragment) kFM
							.findFragmentByTag(HomeFragment.class
									.getName());
					if (frag != null) {
						frag.onLoginChanged(success);
					}
				}
			}
			break;
		}
	}
}
