package com.telnevia.talk.core;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import app.ext.frame.AppContextHolder;

/**
 * The application's context, its settings and where its files live. The settings come from
 * assets/config.properties, which ships with the app: "url" (the API base), "ac" and "acport"
 * (the classroom server) and "debug". Every folder is under the app's files folder and is made on
 * first use.
 */
public final class AppCore {

    private static Properties config;

    private AppCore() {
    }

    public static Context getContext() {
        return AppContextHolder.get();
    }

    public static synchronized Properties getConfig() {
        if (config == null) {
            config = new Properties();
            try {
                InputStream in = getContext().getAssets().open("config.properties");
                config.load(in);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return config;
    }

    public static String getString(Properties cfg, String key, String def) {
        return cfg.getProperty(key, def);
    }

    public static int getInt(Properties cfg, String key, int def) {
        String v = cfg.getProperty(key);
        return v == null ? def : Integer.parseInt(v.trim());
    }

    public static boolean getBoolean(Properties cfg, String key, boolean def) {
        String v = cfg.getProperty(key);
        return v == null ? def : Boolean.parseBoolean(v.trim());
    }

    private static File dir(String path) {
        File f = new File(getContext().getFilesDir(), path);
        f.mkdirs();
        return f;
    }

    public static File getDataDir() {
        return dir("data");
    }

    public static File getCacheDir() {
        return dir("cache");
    }

    public static File getTempDir() {
        return dir("temp");
    }

    public static File getAudioDir() {
        return dir("audio");
    }

    public static File getAudioCacheDir() {
        return dir("cache/audio");
    }

    public static File getDictDir() {
        return dir("dict");
    }

    public static File getPhotoDir() {
        return dir("photo");
    }

    public static File getPkRecordDir() {
        return dir("pk");
    }

    public static File getZipDir() {
        return dir("zip");
    }

    public static File getLessonDir(String lessonId) {
        return dir("lesson/" + lessonId);
    }

    public static File getLessonCacheDir(String lessonId) {
        return dir("cache/lesson/" + lessonId);
    }

    /** Where a mission's package (dict.json, sentence audio) and class audio (eclass.*) are unpacked. */
    public static File getMissionDir(String lessonId, String missionId) {
        return dir("lesson/" + lessonId + "/" + missionId);
    }

    /** A file in the folder the offline dictionaries are unpacked into (CnDic, WordDictManager). */
    public static File getFile(String name) {
        return new File(getDictDir(), name);
    }

    public static String getFilePath(String name) {
        return getFile(name).getPath();
    }

    public static File getPhotoFile(String name) {
        return new File(getPhotoDir(), name);
    }

    public static File getAudioFile(String name) {
        return new File(getAudioDir(), name);
    }

    public static File getCacheFile(String name) {
        return new File(getCacheDir(), name);
    }

    /** The user's own recording for a mission. */
    public static File getRecordFile(String lessonId, String missionId, String name) {
        return new File(dir("audio/" + lessonId + "/" + missionId), name);
    }

    public static String getMissionFile(String lessonId, String missionId, String name) {
        return new File(getMissionDir(lessonId, missionId), name).getPath();
    }

    /** Where a dictionary package is downloaded. */
    public static String getLocalPath(String dictId) {
        return new File(getDictDir(), dictId + ".zip").getPath();
    }

    /**
     * Whether the mission's package (dict.json), or with classAudio its class audio (eclass.mp3),
     * is unpacked and no older than lastUpdateTime (seconds).
     */
    public static boolean isDownloaded(String lessonId, String missionId, String lastUpdateTime, boolean classAudio) {
        File f = new File(getMissionDir(lessonId, missionId), classAudio ? "eclass/eclass.mp3" : "dict.json");
        return f.exists() && f.lastModified() >= Long.parseLong(lastUpdateTime) * 1000L;
    }
}
