package app.frame;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Activity with a stack of pages in the container mCntId. Layout clicks (android:onClick="onClick")
 * and Back go to the top page first.
 */
public class BaseAct extends FragmentActivity implements Closeables, View.OnClickListener, Handler.Callback {
	private static final int DLG_LOADING = Integer.MIN_VALUE;

	/** Id of the view that holds the pages; set before the first push. */
	public int mCntId;
	public boolean mIsResume;
	public DialogManager mDlgs;
	private final ArrayList<ActivityHost> pages = new ArrayList<ActivityHost>();
	private final Handler handler = new Handler(Looper.getMainLooper(), this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDlgs = new DialogManager(this);
		AppHolder.activityStack.add(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsResume = true;
	}

	@Override
	protected void onPause() {
		mIsResume = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		mDlgs.release();
		AppHolder.activityStack.remove(this);
		super.onDestroy();
	}

	/**
	 * Shows the page on top, tagged with its class name. Mode 3 (or a dialog page) lays it over the
	 * page below, which stays visible; other modes (0 first page, 2 normal) take the page below off
	 * the screen (its view goes and it pauses; it keeps its rootView and resumes when it is on top
	 * again).
	 */
	public void pushFragment(ActivityHost page, int mode) {
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		ActivityHost below = top();
		if (below != null && mode != 3 && !page.isDialog())
			t.detach(below);
		t.add(mCntId, page, page.getClass().getName());
		t.commitAllowingStateLoss();
		pages.add(page);
	}

	/** Closes the top page; the activity finishes when none is left. */
	public void pop(boolean animate) {
		remove(top(), animate);
	}

	public void popAll() {
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		for (ActivityHost page : pages)
			t.remove(page);
		t.commitAllowingStateLoss();
		pages.clear();
	}

	void remove(ActivityHost page, boolean animate) {
		if (page == null || !pages.remove(page)) {
			if (pages.isEmpty())
				finish();
			return;
		}
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		if (animate)
			t.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		t.remove(page);
		ActivityHost top = top();
		if (top != null)
			t.attach(top);
		t.commitAllowingStateLoss();
		if (top == null)
			finish();
	}

	private ActivityHost top() {
		return pages.isEmpty() ? null : pages.get(pages.size() - 1);
	}

	public void showDlg(int id, View content, boolean cancelable, int style) {
		mDlgs.show(id, content, cancelable, style);
	}

	public void hideDlg(int id) {
		mDlgs.dismiss(id);
	}

	/** A spinner over the activity; cancelable lets Back close it. */
	public void showLoading(boolean cancelable) {
		if (mDlgs.get(DLG_LOADING) == null)
			mDlgs.show(DLG_LOADING, new ProgressBar(this), cancelable, android.R.style.Theme_Panel);
	}

	public void hideLoading() {
		mDlgs.dismiss(DLG_LOADING);
	}

	/** Text is a CharSequence or a string resource id. */
	public void showToast(Object text) {
		if (text instanceof Integer)
			Toast.makeText(this, (Integer) text, Toast.LENGTH_SHORT).show();
		else if (text != null)
			Toast.makeText(this, text.toString(), Toast.LENGTH_SHORT).show();
	}

	public void log(String msg) {
		Log.d(getClass().getSimpleName(), msg);
	}

	/** Queues an action; handleAction gets it on the UI thread after delayMs. */
	public void commitAction(int what, int arg, Object obj, int delayMs) {
		handler.sendMessageDelayed(handler.obtainMessage(what, arg, 0, obj), delayMs);
	}

	public void removeActionById(int what) {
		handler.removeMessages(what);
	}

	@Override
	public boolean handleMessage(Message msg) {
		handleAction(msg.what, msg.arg1, msg.obj);
		return true;
	}

	/** Hook for actions queued with commitAction. */
	public void handleAction(int what, int arg, Object obj) {
	}

	/**
	 * A message from a page (sendEvent). Subclasses handle their own ids; the rest go to the pages
	 * subscribed to them.
	 */
	public int onActMsg(int what, Object from, int arg, Object obj) {
		ActivityHost.broadcastEvent(what, arg, obj);
		return 0;
	}

	@Override
	public void onClick(View v) {
		ActivityHost top = top();
		if (top != null)
			top.onClick(v);
	}

	@Override
	public void onBackPressed() {
		ActivityHost top = top();
		if (top == null || !top.onBackPressed())
			pop(true);
	}
}
