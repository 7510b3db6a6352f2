/*
 * Builds the about page once, filling the title bar and a version line made of the app name, " V"
 * and the installed version name.
 */
package com.telnevia.talk.home2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dashe.tallkk.R;

import app.frame.Closeables.AppHolder;
import app.frame.Closeables.ViewHelper;

/** About the app: its name and version. */
public class AboutUsFragment extends BaseTitleFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reusing rootView keeps the inflated view and its filled text when the fragment's view is
		// created again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_about, null);
			setTitles("返回", "关于我们", null);
			setPageName("关于我们");
			ViewHelper.setText(rootView, R.id.mTvVersion, getString(R.string.app_name) + " V" + AppHolder.versionName);
		}
		return rootView;
	}
}
