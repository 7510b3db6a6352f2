package com.telnevia.talk.download;

import com.telnevia.talk.core.AppCore;

import java.io.File;

import app.download.DownloadController;
import app.download.DownloadPolicy;
import app.util.HashUtils;

/**
 * Starts the app's downloads and names them; the name is what DownloadController's progress is
 * polled by.
 */
public class DownloadTaskFactory {

    /**
     * Downloads a mission's package (classAudio: its audio class) and unpacks it into the
     * mission's folder, where AppCore.isDownloaded looks.
     */
    public static String create(String lessonId, String missionId, String zipPath, String lastUpdateTime,
            boolean classAudio) {
        String key = HashUtils.md5(zipPath + "#" + lastUpdateTime);
        File zip = new File(AppCore.getZipDir(), key + ".zip");
        DownloadController.create(key, zipPath, zip,
                new DownloadPolicy.UnzipDownloadListener(AppCore.getMissionDir(lessonId, missionId).getPath(), true));
        return key;
    }

    /** Downloads a dictionary package to its local path; the listener puts it in place. */
    public static String addTask(String dictId, String url, DownloadPolicy.PostDownloadListener listener) {
        DownloadController.create(dictId, url, new File(AppCore.getLocalPath(dictId)), listener);
        return dictId;
    }
}
