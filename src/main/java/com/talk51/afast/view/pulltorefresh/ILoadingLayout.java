package com.talk51.afast.view.pulltorefresh;

/**
 * The texts a pull-to-refresh header or footer shows while pulled, past the release point and
 * while refreshing.
 */
public interface ILoadingLayout {
	void setPullLabel(CharSequence label);

	void setReleaseLabel(CharSequence label);

	void setRefreshingLabel(CharSequence label);
}
