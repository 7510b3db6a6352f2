/*
 * On any failed load, or a successful load 12000, hides the HomeAct loading view and clears its
 * mUL; only the 12000 success opens the home fragment.
 */
package com.telnevia.talk.activity;

import com.telnevia.talk.core.ErrorCodes;

class HomeLoadHandler extends ErrorCodes {

	final HomeAct act;

	HomeLoadHandler(HomeAct act, boolean b) {
		super(b);
		this.act = act;
	}

	@Override
	public void onResult(int loadCode, boolean result) {
		if (result == false) 
		{
			act.hideLoading();
			act.mUL = null;
			return;
		}
		switch (loadCode) {
		case 12000:
			act.hideLoading();
			act.mUL = null ;
			act.gotoHomeFrag();
			break;
		}
	}
}
