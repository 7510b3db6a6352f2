package com.telnevia.talk.home2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dashe.tallkk.R;

import app.frame.Closeables.ViewHelper;
import app.http.CookieHelper;
import app.http.HttpCenter;

/**
 * The in-app web page (FID 4400) with the arguments "title", "url" and "flags": flag 1 hands the
 * login cookies to the page, flag 4 shows a close button beside back. Back steps back through the
 * page's history before it closes the page. Subclasses decide on links in shouldOverrideUrl.
 */
public class BaseWebFragment extends BaseTitleFragment {
	public static final int FLAG_COOKIES = 1;
	public static final int FLAG_CLOSE = 4;

	protected WebView webView;
	protected View titleBar;
	protected View loadingView;
	protected String webUrl;
	protected int flags;

	public static BaseWebFragment newInstance(String title, String url, int flags) {
		BaseWebFragment page = new BaseWebFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("url", url);
		args.putInt("flags", flags);
		page.setArguments(args);
		return page;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_webview, null);
			initViews();
			Bundle args = getArguments();
			if (args == null) {
				close(true);
				return rootView;
			}
			webUrl = args.getString("url");
			flags = args.getInt("flags");
			setTitles("返回", args.getString("title"), null);
			setPageName("网页");
			if ((flags & FLAG_CLOSE) != 0)
				ViewHelper.setVisibility(titleBar, R.id.tv_close, View.VISIBLE);
			if ((flags & FLAG_COOKIES) != 0)
				CookieHelper.syncCookies(webUrl, HttpCenter.getCookies());
			if (webUrl != null)
				webView.loadUrl(webUrl);
		}
		return rootView;
	}

	/** Finds the title bar, web view and loading icon in rootView and wires them. */
	protected void initViews() {
		titleBar = getTitleBarView();
		webView = (WebView) rootView.findViewById(R.id.webView);
		loadingView = rootView.findViewById(R.id.mIvLoading);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		webView.setWebViewClient(new WebPageClient(this));
		ViewHelper.setClickListener(titleBar, R.id.tv_close, this);
	}

	boolean handleUrl(WebView view, String url) {
		return shouldOverrideUrl(view, url);
	}

	/** True when the page handles the link itself instead of loading it. */
	protected boolean shouldOverrideUrl(WebView view, String url) {
		return false;
	}

	@Override
	public boolean onBackPressed() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			if (!onBackPressed())
				close(true);
			break;
		case R.id.tv_close:
			close(true);
			break;
		default:
			super.onClick(v);
		}
	}

	@Override
	public void onDestroy() {
		if (webView != null)
			webView.destroy();
		super.onDestroy();
	}
}
