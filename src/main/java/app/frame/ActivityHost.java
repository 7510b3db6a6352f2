package app.frame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;

import com.talk51.afast.view.pulltorefresh.PullToRefreshBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A page: a fragment shown on its BaseAct's stack. It gets its own messages (sendMessage) and the
 * app-wide events it subscribed to (registerEvent) in onEvent, on the UI thread, until it is
 * destroyed (see handleMessage).
 */
public class ActivityHost extends Fragment implements Closeables, View.OnClickListener, HandlerCallback,
		Handler.Callback, AbsListView.OnScrollListener {
	public static final int MSG_RUN = 101, MSG_REFRESH_COMPLETE = 102;

	private static final HashMap<Integer, ArrayList<ActivityHost>> subscribers =
			new HashMap<Integer, ArrayList<ActivityHost>>();

	/** The page's view, set by onCreateView. */
	public View rootView;
	private boolean closed, loading;
	/** Delivers this page's messages to handleMessage on the UI thread. */
	protected final Handler handler = new Handler(Looper.getMainLooper(), this);

	/** Pages keep rootView across view recreation (a pager's detach): it leaves its old parent here. */
	@Override
	public void onDestroyView() {
		if (rootView != null && rootView.getParent() instanceof ViewGroup)
			((ViewGroup) rootView.getParent()).removeView(rootView);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		closed = true;
		handler.removeCallbacksAndMessages(null);
		synchronized (subscribers) {
			for (ArrayList<ActivityHost> list : subscribers.values())
				list.remove(this);
		}
		super.onDestroy();
	}

	/** Runs message 101's Runnable, completes message 102's pull-to-refresh view, else onEvent. */
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == MSG_RUN && msg.obj instanceof Runnable)
			((Runnable) msg.obj).run();
		else if (msg.what == MSG_REFRESH_COMPLETE && msg.obj instanceof PullToRefreshBase)
			((PullToRefreshBase<?>) msg.obj).onRefreshComplete();
		else
			onEvent(msg.what, msg.arg1, msg.obj);
		return true;
	}

	public Context getContext() {
		return getActivity();
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T findView(int id) {
		return rootView == null ? null : (T) rootView.findViewById(id);
	}

	public View bindClick(int id, View.OnClickListener l) {
		return ViewHelper.setClickListener(rootView, id, l);
	}

	@Override
	public void onClick(View v) {
	}

	/** Back was pressed while this page was on top; true when it is handled here. */
	public boolean onBackPressed() {
		return false;
	}

	/** A dialog page lays over the page below, which stays visible. */
	public boolean isDialog() {
		return false;
	}

	/** Whether the share panel may open on this page. */
	public boolean canShare() {
		return true;
	}

	/** A message this page sent itself, or an event it subscribed to. */
	@Override
	public void onEvent(int what, int arg, Object obj) {
	}

	/**
	 * From a list set up with setupRefreshList: 0 pulled down, 1 pulled up, 2 scrolled to the
	 * last row.
	 */
	public void onLoadMore(int state) {
	}

	/** Scrolling of a list set up with setupRefreshList. */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int first, int visible, int total) {
	}

	public boolean isPageClosed() {
		return closed;
	}

	private BaseAct act() {
		Activity a = getActivity();
		return a instanceof BaseAct ? (BaseAct) a : null;
	}

	/** Closes this page; the activity finishes when it was the last one. */
	public void close(boolean animate) {
		BaseAct a = act();
		if (a != null)
			a.remove(this, animate);
	}

	/** Mode 2 shows the page over this one, mode 3 lays it over as a dialog. */
	public void pushFragment(ActivityHost page, int mode) {
		BaseAct a = act();
		if (a != null)
			a.pushFragment(page, mode);
	}

	/** Posts to this page after delayMs; 1 when queued. */
	public int sendMessage(int what, int arg, Object obj, int delayMs) {
		return handler.sendMessageDelayed(handler.obtainMessage(what, arg, 0, obj), delayMs) ? 1 : 0;
	}

	public void removeMessage(int what) {
		handler.removeMessages(what);
	}

	public void removeMessage(int what, Object obj) {
		handler.removeMessages(what, obj);
	}

	/** Tells the activity (onActMsg, with this page as sender); it passes on what it leaves to subscribers. */
	public void sendEvent(int what, int arg, Object obj) {
		BaseAct a = act();
		if (a != null)
			a.onActMsg(what, this, arg, obj);
		else
			broadcastEvent(what, arg, obj);
	}

	/** Subscribes this page to the app-wide event. */
	public void registerEvent(int what) {
		synchronized (subscribers) {
			ArrayList<ActivityHost> list = subscribers.get(what);
			if (list == null)
				subscribers.put(what, list = new ArrayList<ActivityHost>());
			if (!list.contains(this))
				list.add(this);
		}
	}

	/** Posts the event to every live page subscribed to it. */
	public static void broadcastEvent(int what, int arg, Object obj) {
		ArrayList<ActivityHost> list;
		synchronized (subscribers) {
			list = subscribers.get(what);
			list = list == null ? null : new ArrayList<ActivityHost>(list);
		}
		if (list != null)
			for (ActivityHost page : list)
				page.sendMessage(what, arg, obj, 0);
	}

	/** Text is a CharSequence or a string resource id. */
	public void showToast(Object text) {
		BaseAct a = act();
		if (a != null)
			a.showToast(text);
	}

	public void showLoading(boolean cancelable) {
		BaseAct a = act();
		if (a != null)
			a.showLoading(cancelable);
	}

	public void hideLoading() {
		BaseAct a = act();
		if (a != null)
			a.hideLoading();
	}

	/**
	 * Marks a request as running (isLoading); ending it hides the spinner and completes the
	 * pull-to-refresh view, when one is given.
	 */
	public void setRefreshState(boolean running, View refreshView) {
		loading = running;
		if (!running) {
			hideLoading();
			if (refreshView instanceof PullToRefreshBase)
				((PullToRefreshBase<?>) refreshView).onRefreshComplete();
		}
	}

	public boolean isLoading() {
		return loading;
	}

	public void showDialog(int id, View content, boolean cancelable, int style) {
		BaseAct a = act();
		if (a != null)
			a.showDlg(id, content, cancelable, style);
	}

	public void dismissDialog(int id) {
		BaseAct a = act();
		if (a != null)
			a.hideDlg(id);
	}

	/** Shows the keyboard for input, or hides it (input may then be null). */
	public void showSoftInput(boolean show, View input) {
		Activity a = getActivity();
		if (a == null)
			return;
		InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show && input != null) {
			input.requestFocus();
			imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
		} else if (!show) {
			View focus = input != null ? input : a.getCurrentFocus() != null ? a.getCurrentFocus() : rootView;
			if (focus != null)
				imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/** A share of this page's content (kind: 1 text, 2 image, 3 link, 4 music); see Analytics. */
	public Analytics shareBuilder(int kind) {
		return new Analytics(this);
	}

	/** A message dialog in the given theme. */
	public AlertDialog.Builder createDialog(int theme) {
		return new AlertDialog.Builder(getActivity(), theme);
	}

	public void log(String msg) {
		android.util.Log.d(getClass().getSimpleName(), msg);
	}

	/** The page's name in the statistics. */
	public void setPageName(String name) {
		Analytics.onEvent(name, "page");
	}

	/**
	 * Reports a PullToRefresh view's pulls and a list's scroll to its last row to onLoadMore; the
	 * list's scrolling also reaches onScroll and onScrollStateChanged.
	 */
	public void setupRefreshList(View list) {
		if (list instanceof PullToRefreshBase) {
			PullToRefreshBase<?> p = (PullToRefreshBase<?>) list;
			p.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase refreshView) {
					onLoadMore(0);
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase refreshView) {
					onLoadMore(1);
				}
			});
			list = p.getRefreshableView();
		}
		if (list instanceof AbsListView) {
			((AbsListView) list).setOnScrollListener(new AbsListView.OnScrollListener() {
				private boolean atEnd;

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					ActivityHost.this.onScrollStateChanged(view, scrollState);
					if (scrollState == SCROLL_STATE_IDLE && atEnd)
						onLoadMore(2);
				}

				@Override
				public void onScroll(AbsListView view, int first, int visible, int total) {
					atEnd = total > 0 && first + visible >= total;
					ActivityHost.this.onScroll(view, first, visible, total);
				}
			});
		}
	}

	/**
	 * Opens a page: pushed over a host page with the extras as its arguments, or an activity (such
	 * as SentenceAct) started with "kFID" and the extras.
	 */
	public static class ActivityLauncher {
		private final Bundle extras = new Bundle();
		private ActivityHost host, page;
		private Context context;
		private Class<? extends Activity> activity;

		public ActivityLauncher(ActivityHost host, ActivityHost page) {
			this.host = host;
			this.page = page;
		}

		public ActivityLauncher(Context context, Class<? extends Activity> activity, int fid) {
			this.context = context;
			this.activity = activity;
			extras.putInt("kFID", fid);
		}

		/** Values: String, int, long, boolean, double, float, Bundle, Parcelable or Serializable. */
		public ActivityLauncher put(String key, Object value) {
			if (value instanceof String)
				extras.putString(key, (String) value);
			else if (value instanceof Integer)
				extras.putInt(key, (Integer) value);
			else if (value instanceof Long)
				extras.putLong(key, (Long) value);
			else if (value instanceof Boolean)
				extras.putBoolean(key, (Boolean) value);
			else if (value instanceof Double)
				extras.putDouble(key, (Double) value);
			else if (value instanceof Float)
				extras.putFloat(key, (Float) value);
			else if (value instanceof Bundle)
				extras.putBundle(key, (Bundle) value);
			else if (value instanceof Parcelable)
				extras.putParcelable(key, (Parcelable) value);
			else if (value instanceof Serializable)
				extras.putSerializable(key, (Serializable) value);
			return this;
		}

		public void start() {
			if (page != null) {
				Bundle args = page.getArguments();
				if (args != null)
					args.putAll(extras);
				else
					page.setArguments(extras);
				host.pushFragment(page, 2);
			} else {
				Intent i = new Intent(context, activity).putExtras(extras);
				if (!(context instanceof Activity))
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		}
	}
}
