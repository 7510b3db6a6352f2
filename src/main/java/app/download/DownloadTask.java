/*
 * A download job: an HTTP request for a url whose body goes to a .tmp file beside the target
 * file2, with an optional listener run afterwards. Progress comes from the inherited range pair,
 * and lastTouched lets callers find stale tasks through isExpired.
 */
package app.download;

import app.http.HttpConstants;
import app.http.HttpItem;

import java.io.File;

public class DownloadTask extends HttpItem implements HttpConstants, DownloadPolicy {
	
	public String name;
	public File file2;
	public int priority2;
	
	public long lastTouched;
	public PostDownloadListener postListener = null;
	public int errorCount = 0;
	
	public DownloadTask(String name, String url, File f) {
		this.name = name;
		this.file2 = f;
		super.setUrl(url);
		super.setRequestType(256);
		
		String absPath = f.getAbsolutePath();
		// For example, "/sdcard/a.zip" becomes "/sdcard/a.zip.tmp", and a path without a dot just
		// gets ".tmp" appended.
		int dotIndex = absPath.lastIndexOf('.');
		// The download is written beside its target and renamed onto it when done.
		String extName = (dotIndex < 0 ? absPath : absPath.substring(0, dotIndex) + "" + absPath.substring(dotIndex)) + ".tmp";
		
		super.setTargetFile(extName, -1L);
		
		this.touch();
	}
	
	public DownloadTask setPostListener(PostDownloadListener postListener) {
		this.postListener = postListener;
		return this;
	}
	
	public int scaleProgress(int progress) {
		if (range == null || range[0] == 0 || range[1] == 0) { 
			return 0;
		}
		
		int postFix = 0;
		if (this.postListener == null) {
			postFix = 0;
		} else {
			postFix = 1;
		}
		// Scales progress by downloaded/total. A listener adds one to total so a finished download
		// stays below progress: with progress 100 and range {100,100}, the result is 100 without a
		// listener and 99 with one.
		return (int) (progress * range[0] / (range[1] + postFix));
	}

	public boolean isExpired(int expireSeconds) {
		// expireSeconds*1000 is computed in int, so it holds only up to 2147483 seconds.
		long validTime = System.currentTimeMillis() - expireSeconds*1000;
		return this.lastTouched < validTime;
	}
	
	public void touch() {
		this.lastTouched = System.currentTimeMillis();
	}
	
	public long getDownloaded() {
		return range != null ? range[0] : 0L;
	}
	
	public long getTotal() {
		// Defaults to 1 rather than 0 when there is no range, so dividing by it never divides by
		// zero.
		return range != null ? range[1] : 1L;
	}
	
}
