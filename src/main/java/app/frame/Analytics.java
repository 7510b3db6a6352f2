package app.frame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * The statistics and sharing SDK as the app calls it. Statistics: a stand-in (no such service
 * here), events are written to the log. An instance is a page's share (ActivityHost.shareBuilder):
 * it shares through the UMeng SDK and reports message 103 to the page, arg 1 when shared, 0 not.
 */
public class Analytics implements UMShareListener {
	private final ActivityHost host;
	private String title, text, url, imageUrl, musicUrl;
	private Bitmap image;
	/** Toasts on success, cancel and failure; none when not set. */
	private String[] callbackTexts;

	Analytics(ActivityHost host) {
		this.host = host;
	}

	/** A user action (event) on a page (tag). */
	public static void onEvent(String tag, String event) {
		Log.i("Analytics", tag + ": " + event);
	}

	public static void reportError(String error) {
		Log.w("Analytics", error);
	}

	public static boolean isWechatInstalled(Context context) {
		try {
			return context.getPackageManager().getPackageInfo("com.tencent.mm", 0) != null;
		} catch (Exception e) {
			return false;
		}
	}

	public Analytics setTitle(String title) {
		this.title = title;
		return this;
	}

	public Analytics setText(String text) {
		this.text = text;
		return this;
	}

	public Analytics setUrl(String url) {
		this.url = url;
		return this;
	}

	public Analytics setImage(Bitmap image) {
		this.image = image;
		return this;
	}

	public Analytics setImage(String imageUrl) {
		this.imageUrl = imageUrl;
		return this;
	}

	public Analytics setMusicUrl(String musicUrl) {
		this.musicUrl = musicUrl;
		return this;
	}

	public Analytics setCallbackTexts(String shared, String cancelled, String failed) {
		callbackTexts = new String[] { shared, cancelled, failed };
		return this;
	}

	public UMShareAPI getShareApi() {
		return UMShareAPI.get(host.getActivity());
	}

	/** The share panel: the platforms to pick from. */
	public void show() {
		if (!host.canShare())
			return;
		final SHARE_MEDIA[] platforms = SHARE_MEDIA.values();
		String[] names = new String[platforms.length];
		for (int i = 0; i < names.length; i++)
			names[i] = platforms[i].name();
		new AlertDialog.Builder(host.getActivity()).setTitle(title != null ? title : text)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						share(platforms[which]);
					}
				}).show();
	}

	public void share(SHARE_MEDIA platform) {
		onEvent("share", platform + " " + text + " " + url + " " + (image != null ? "image" : imageUrl) + " " + musicUrl);
		Activity a = host.getActivity();
		if (a != null)
			getShareApi().share(a, platform, this);
	}

	private void report(int ok, int toast) {
		if (callbackTexts != null && host.getActivity() != null)
			Toast.makeText(host.getActivity(), callbackTexts[toast], Toast.LENGTH_SHORT).show();
		host.sendMessage(103, ok, null, 0);
	}

	@Override
	public void onResult(SHARE_MEDIA platform) {
		report(1, 0);
	}

	@Override
	public void onError(SHARE_MEDIA platform, Throwable t) {
		report(0, 2);
	}

	@Override
	public void onCancel(SHARE_MEDIA platform) {
		report(0, 1);
	}
}
