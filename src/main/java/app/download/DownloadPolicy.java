/*
 * Post-download callbacks for DownloadTask. RenameDownloadListener moves a successfully downloaded
 * file onto the task's file2. UnzipDownloadListener does that move first, then extracts file2 into
 * unzipDir, optionally writes a verification file, and can delete the archive.
 */
package app.download;

import android.text.TextUtils;

import com.talk51.afast.utils.ZipUtil;

import java.io.File;

import org.solnedex.FileUtil;

public interface DownloadPolicy {
	String EMPTY_PATH = "";
	String EMPTY_NAME = "";
	
	int STATE_0 = 0;
	int STATE_1 = 1;
	int STATE_2 = 2;
	int STATE_3 = 3;
	int STATE_4 = 4;
	int STATE_5 = 5;

	interface PostDownloadListener {
		boolean onPostDownload(DownloadTask task, boolean success);
	}

	public interface PostUiListener extends PostDownloadListener {
		boolean onPostUI(DownloadTask task, boolean success);
	}

	public static class RenameDownloadListener implements PostDownloadListener {
		// 根据成功的下载执行的动作：仅将 任务文件 重命名为目标文件
		@Override
		public boolean onPostDownload(DownloadTask task, boolean success) {
			// Returns true even when the download failed; only the move depends on success.
			if (success) moveToTarget(task);
			return true;
		}
		
		/**
		 * An existing file2 is deleted first so the rename can take its place. If the downloaded
		 * file is absent, nothing changes.
		 */
		public static void moveToTarget(DownloadTask task) {
			File f = task.getFile();
			if (f.exists()) {
				File f2 = task.file2;
				if (f2.exists()) f2.delete();
				f.renameTo(f2);
			}
		}
	}


	public static class UnzipDownloadListener extends RenameDownloadListener {
		
		public String unzipDir;
		public String verifyKey;
		public String verifyValue;
		public boolean deleteAfter = false;
		
		public UnzipDownloadListener(String unzipDir, boolean deleteAfter) {
			this.unzipDir = unzipDir;
			this.deleteAfter = deleteAfter;
		}
		public UnzipDownloadListener(String unzipDir, String verifyKey, String verifyValue) {
			this(unzipDir, true);
			this.verifyKey = verifyKey;
			this.verifyValue = verifyValue;
		}
		@Override
		public boolean onPostDownload(DownloadTask task, boolean success) {
			// Runs the move first so the archive is at file2 before extraction reads it.
			super.onPostDownload(task, success);
			
			if (success && !TextUtils.isEmpty(unzipDir)) {
				// 解压&delete原zip包
				try {
					ZipUtil.unzip(task.file2.getAbsolutePath(), unzipDir);
					if (!TextUtils.isEmpty(verifyKey) && !TextUtils.isEmpty(verifyValue)) {
						// When both verify strings are set, the result is whatever
						// FileUtil.writeFile reports.
						return FileUtil.writeFile(verifyKey, verifyValue);
					}
					return true; 
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				} finally {
					// This also runs after an extraction that threw. It does not run when unzipDir
					// is empty, because this finally belongs only to the extraction branch.
					if (deleteAfter) {
						try {
							task.file2.delete();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			else {
				return false;
			}
		}
		
	}
	
}
