/*
 * Looks up dictionary words and plays their pronunciation. Word entries sit in an in-memory map
 * keyed by word text, filled from a JSON file or JSON text, with SQL queries on the word table as
 * the fallback. Audio comes first from one of two downloadable SQLite dictionaries (US and UK),
 * extracted into a single file per dictionary. Failing that, it comes from a URL built from the
 * numeric word id and cached under an MD5 file name, or else is downloaded and played when the UI
 * callback arrives. One shared instance is reference-counted: getInstance adds a holder, and
 * release closes both dictionaries when the last holder leaves.
 */
package com.telnevia.talk.coin;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.text.TextUtils;

import app.database.CursorReader;
import app.database.DbManager;
import app.database.SqlStore;
import app.download.DownloadController;
import app.download.DownloadPolicy;
import app.download.DownloadTask;
import app.frame.JsonUtils;
import app.frame.NetLis;
import app.util.HashUtils;

import com.telnevia.talk.bean.CnDic;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.util.MediaPlayerHelper;
import com.talk51.afast.utils.ToastUtils;
import app.ext.frame.AppContextHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class WordDictManager implements MediaPlayerHelper.PlayCallback, DownloadPolicy.PostUiListener {
    // 查词相关字段
    public static final String TABLE_WORD = "word"; // 单词表
    public static final String TABLE_MP3 = "mp3"; // 单词音频表

    public static final String COL_ID = "id";
    public static final String COL_WD = "wd";
    public static final String COL_US = "us";
    public static final String COL_UK = "uk";
    public static final String COL_EX = "ex";
    public static final String COL_FLAG = "flag";
    public static final String COL_RES = "res";
    public static final String COL_SE = "se";
    public static final String COL_TS = "ts";

    /**
     * Matches either of two word texts; queryWord passes the given text and its lower-cased form.
     */
    public static final String WHERE_WD = COL_WD + "=? or " + COL_WD + "=?";
    public static final String WHERE_ID = COL_ID + "=?";

    /**
     * Shared instance; release sets it back to null so the next getInstance builds a new manager
     * with new DictDb objects.
     */
    private static WordDictManager sInstance = null;

    /**
     * Keyed by word text (w.wd), not id; lookupWord and hasWord check it before any database
     * query.
     */
    private HashMap<String, CnDic.Word> mWordCache = new HashMap<String, CnDic.Word>(20);
    /**
     * Starts at 1 because the constructor only runs from the first getInstance call; each later
     * call adds one.
     */
    private int mRefCount = 1;
    /**
     * Path of the last file loaded successfully, which lets loadWords skip re-reading the same
     * file.
     */
    private String mCurrentSource = null;

    /**
     * Static argument arrays are refilled on each query by queryWord and DictDb.extractAudio
     * instead of being allocated per call.
     */
    private static String[] sWdArgs = new String[2];
    private static String[] sIdArgs = new String[1];

    private DictDb mUsDb = null;
    private DictDb mUkDb = null;
    /**
     * Animation to start when the pending download finishes; playWord and onPostUI clear it.
     */
    private AnimationDrawable mPlayingDrawable;
    /**
     * Only the latest download started by playWord; onPostUI plays audio only for this task.
     */
    private DownloadTask mPendingTask = null;

    /**
     * 查词相关
     */
    public void release(boolean ignoreCount) {
        // With ignoreCount false, the count drops by one and teardown happens only on reaching
        // zero; a call at zero does nothing, so extra releases never make it negative. With
        // ignoreCount true, teardown happens at once whatever the count.
        if (!ignoreCount) {
            if (mRefCount == 0) {
                return;
            }
            if (--mRefCount != 0) {
                return;
            }
        }

        clearCache();
        mUsDb.close();
        mUkDb.close();
        sInstance = null;
    }

    /**
     * Each call counts as one holder and should be paired with release(false); the first call
     * creates the instance with the count already at 1.
     */
    public static WordDictManager getInstance() {
        if (sInstance == null) {
            sInstance = new WordDictManager();
        } else {
            sInstance.mRefCount += 1;
        }

        return sInstance;
    }

    private WordDictManager() {
        // Ids "1" and "2" are what CnDic.loadDict and findDbByPath match on; each dictionary
        // writes every extracted word to its one audio file, us.mp3 or uk.mp3.
        mUsDb = new DictDb("1", "us.mp3", "mp3_us.db");
        mUkDb = new DictDb("2", "uk.mp3", "mp3_uk.db");
    }

    public boolean openDb(boolean isUs) {
        // Returns false while the chosen dictionary is not downloaded or is still downloading, as
        // decided by DictDb.open.
        DictDb d = isUs ? mUsDb : mUkDb;
        return d.open(false);
    }

    /**
     * 从文件或json文本加载单词
     */
    public boolean loadWords(String src, boolean isFile) {
        // In file mode the JSON file replaces the whole cache and nothing is written to the
        // database. In text mode, entries are added to the existing cache and also upserted into
        // the word table inside one transaction.
        boolean ret = false;
        if (isFile) {
            // A repeat load of the same path keeps the cache and reads nothing; identical
            // references, including both null, count as the same source.
            if (mWordCache != null && (src == mCurrentSource || (src != null && mCurrentSource != null && src.equals(mCurrentSource)))) {
                return true;
            }
            // The source is forgotten before reading, so a failed load leaves an empty cache with
            // no source recorded and the next call tries again.
            mCurrentSource = null;
            clearCache();
        }

        String jsonText = null;
        // Empty input fails; in file mode the cache is already cleared by this point.
        if (TextUtils.isEmpty(src)) {
            return ret;
        }
        if (isFile) {
            File f = new File(src);
            if (f.exists()) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(f);
                    // The whole file is read in one call sized from its length, and the string is
                    // built from the bytes actually read, using the platform default charset.
                    byte[] b = new byte[(int) f.length()];
                    int r = fis.read(b);
                    fis.close();
                    jsonText = new String(b, 0, r);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                    return ret;
                }
            } else {
                return ret;
            }
        } else {
            jsonText = src;
        }
        SQLiteDatabase db = null;
        try {
            ArrayList<CnDic.Word> words = JsonUtils.parseList(jsonText, CnDic.Word.class);
            if (words == null) {
                return ret;
            }

            for (CnDic.Word w : words) {
                // Entries missing an id or word text are skipped entirely.
                if (TextUtils.isEmpty(w.id) || TextUtils.isEmpty(w.wd)) {
                    continue;
                }

                // The transaction opens lazily at the first usable entry, so text with no usable
                // entries touches no database.
                if (!isFile && db == null) {
                    db = DbManager.getLocalDatabase();
                    db.beginTransaction();
                }

                // Explanations are normalised before caching, so a cached ex is never null.
                w.ex = normalizeLineBreaks(w.ex);
                // A later entry with the same word text replaces an earlier one in the cache.
                mWordCache.put(w.wd, w);
                if (!isFile) {
                    saveWordTo(w, false);
                }
            }

            if (!isFile && db != null) {
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        } catch (Exception e) {
            // The transaction ends without being marked successful, which rolls it back; entries
            // already put into the cache stay there.
            if (!isFile && db != null) {
                db.endTransaction();
            }

            e.printStackTrace();
            return ret;
        }
        // The source is recorded only after success, and this is what enables the early return
        // above.
        if (isFile) {
            mCurrentSource = src;
        }
        ret = true;
        return ret;
    }

    public void clearCache() {
        mWordCache.clear();
    }

    public boolean lookupWord(String id, CnDic.Word w) {
        // Tries the cache with the key as given, then lower-cased, then the word table. E.g.
        // "Apple" misses, "apple" hits and is copied into w.
        CnDic.Word word = mWordCache.get(id);
        if (word == null) {
            id = id.toLowerCase(); // lowercase
            word = mWordCache.get(id);
        }
        if (word != null) {
            w.copy(word);
            return true;
        }

        // By this point id has been lower-cased, so both WHERE_WD arguments are the same
        // lower-case text.
        return queryWord(id, w, false);
    }

    public boolean hasWord(String wd) {
        if (TextUtils.isEmpty(wd)) {
            return false;
        }
        String lower = wd.toLowerCase(); // lowercase
        // toLowerCase 未改变时返回同一实例
        if (mWordCache.get(lower) == null && (lower == wd || mWordCache.get(wd) == null)) {
            // Reached only when neither form is cached. For "Dog" the table is checked for "dog"
            // then "Dog"; for "dog" the second check is skipped because both names refer to the
            // same string.
            if (existsWhere(lower, true, COL_WD)) {
                return true;
            }
            if (lower != wd && existsWhere(wd, true, COL_WD)) {
                return true;
            }
            return false;
        }

        return true;
    }

    public boolean hasCachedAudio(String wd, boolean isUs) {
        // Not a pure check: it extracts the word's blob into the dictionary's audio file, and true
        // means that file now holds the audio.
        DictDb db = isUs ? mUsDb : mUkDb;
        return db.extractAudio(wd);
    }

    /**
     * 播放单词音频
     *
     * @param wd
     * @param isUs
     * @param ad
     * @return
     */
    public boolean playWord(String wd, boolean isUs, AnimationDrawable ad) {
        if (TextUtils.isEmpty(wd)) {
            return false;
        }

        // Reset first, so a download still running from an earlier call is no longer pending and
        // its onPostUI does nothing.
        mPlayingDrawable = null;
        mPendingTask = null;
        // Sources are tried in order: dictionary blob, then a previously downloaded file, then a
        // new download.
        if (hasCachedAudio(wd, isUs)) {
            DictDb db = isUs ? mUsDb : mUkDb;
            MediaPlayerHelper.playUriNoResume(null, db.mAudioPath, this, ad);
            return true;
        }

        String urlPattern = CnDic.loadUrl();
        if (TextUtils.isEmpty(urlPattern)) { // 可能未加载,则退出
            return false;
        }

        String audioUrl;
        try {
            // The pattern receives the numeric id modulo 100, the id itself, and "us" or "uk".
            // E.g. wd "12345" with isUs gives 45, 12345, us. A non-numeric wd throws, and the
            // method returns false.
            audioUrl = String.format(urlPattern, String.valueOf(Integer.parseInt(wd) % 100), wd, (isUs ? COL_US : COL_UK));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // The file name is the MD5 of the full URL plus .mp3, so each URL maps to one cached file.
        File cacheFile = new File(AppCore.getAudioCacheDir(), HashUtils.md5(audioUrl) + ".mp3");
        if (cacheFile.exists()) {
            MediaPlayerHelper.playUriNoResume(null, cacheFile.getAbsolutePath(), this, ad);
            return true;
        }

        // When NetLis reports type 0, a toast is shown and the method fails without starting a
        // download.
        if (NetLis.getNetworkType(AppContextHolder.get()) == 0) {
            ToastUtils.showShortToast("\u5355\u8bcd\u64ad\u653e\u5931\u8d25,\u8bf7\u68c0\u67e5\u4f60\u7684\u7f51\u7edc");
            return false;
        }

        // Returns true although playback only happens later, in onPostUI, which plays the task's
        // file2 with the drawable stored here.
        mPlayingDrawable = ad;
        mPendingTask = DownloadController.create(wd, audioUrl, cacheFile, this);
        return true;
    }

    /**
     * 词典下载, 完成后重新打开对应的词典库
     */
    public static class DictDownloadTask extends DownloadPolicy.UnzipDownloadListener {
        /**
         * Dictionary id this download belongs to, matched against the ids of the two DictDb
         * objects.
         */
        public String dictId;

        public DictDownloadTask(String flag) {
            super(AppCore.getDictDir().getPath(), true);
            dictId = flag;
        }

        @Override
        public boolean onPostDownload(DownloadTask p, boolean roughOk) {
            // If the matching dictionary belongs to the live instance, it is closed while the
            // parent unzips and is then reopened. Holding its lock keeps the synchronized open,
            // close and extractAudio from running in between. Without a live instance, the parent
            // runs alone.
            DictDb db = findDbByPath(dictId);
            boolean ok = roughOk;
            if (roughOk && db != null) {
                synchronized (db) {
                    db.close(); // 关闭再打开
                    ok = super.onPostDownload(p, roughOk);
                    db.open(false);
                }
            } else {
                ok = super.onPostDownload(p, roughOk);
            }

            if (ok) {
                // Only a successful download updates CnDic's record for this id.
                CnDic.updateDownloadInfo(dictId, false, ok);
            }

            return ok;
        }
    }

    /**
     * 后台完成后
     *
     * @param task
     * @param success
     * @return
     */
    @Override
    public boolean onPostDownload(DownloadTask task, boolean success) {
        // Background completion: a successful file is moved to its target, and the task is removed
        // from the controller either way.
        if (success) {
            DownloadPolicy.RenameDownloadListener.moveToTarget(task);
        }
        DownloadController.remove(task.name);
        // A superseded task drops its post listener; the current pending task keeps it so onPostUI
        // can play the audio.
        if (mPendingTask != task) {
            task.postListener = null; // 清除已处理完的回调
        }
        return success;
    }

    /**
     * 前台完成后
     *
     * @param task
     * @param success
     * @return
     */
    @Override
    public boolean onPostUI(DownloadTask task, boolean success) {
        // Only the latest task from playWord plays audio or shows a toast; results of superseded
        // downloads are ignored, and true is returned in every case.
        if (mPendingTask == task) {
            mPendingTask = null;
            if (success) {
                MediaPlayerHelper.playUriNoResume(null, task.file2.getAbsolutePath(), this, mPlayingDrawable);
            } else {
                // A task whose priority2 is 404 gets a different toast from other failures.
                if (task.priority2 == 404) {
                    ToastUtils.showShortToast("\u6682\u65e0\u5355\u8bcd\u97f3\u9891");
                } else {
                    ToastUtils.showShortToast("\u97f3\u9891\u52a0\u8f7d\u5931\u8d25\uff0c\u70b9\u51fb\u91cd\u8bd5");
                }
            }

            mPlayingDrawable = null;
        }

        return true;
    }

    @Override
    public void onPrepared2(MediaPlayer mp, Object userdata) {
        // The drawable handed to playUriNoResume comes back as user data; it is stopped if running
        // and started again when playback is prepared.
        if (userdata != null && userdata instanceof AnimationDrawable) {
            AnimationDrawable ad = (AnimationDrawable) userdata;
            if (ad.isRunning()) {
                ad.stop();
            }
            ad.start();
        }

    }

    @Override
    public void onFinished(Object userdata, int state) {
        // Stops the animation when playback ends; any state other than 0 also shows a failure
        // toast.
        if (userdata != null && userdata instanceof AnimationDrawable) {
            AnimationDrawable ad = (AnimationDrawable) userdata;
            if (ad.isRunning()) {
                ad.stop();
            }

            if (state != 0) {
                ToastUtils.showShortToast("\u97f3\u9891\u52a0\u8f7d\u5931\u8d25\uff0c\u70b9\u51fb\u91cd\u8bd5");
            }
        }
    }

    /**
     * Version 1, with create and upgrade doing nothing, so this helper adds no tables to the
     * dictionary file it opens.
     */
    private static class DictDbHelper extends SQLiteOpenHelper {
        public DictDbHelper(Context context, String dbPath) {
            super(context, dbPath, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase paramSQLiteDatabase) {

        }

        @Override
        public void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int paramInt1, int paramInt2) {

        }
    }

    /**
     * 单个词典音频库
     */
    private static class DictDb {
        private DictDbHelper mHelper;
        private SQLiteDatabase mDb = null;
        private String mDbPath;
        /**
         * One output file that extractAudio rewrites for each word; playWord plays from this path.
         */
        private String mAudioPath;
        private String mDictId;

        private String mLastId;

        public DictDb(String dictId, String audio, String db) {
            mDictId = dictId;
            mDbPath = AppCore.getFilePath(db);
            mAudioPath = AppCore.getFilePath(audio);
        }

        /**
         * Opens lazily, and reopen forces a close first. When the CnDic record is missing, has
         * localTime 0 or is still downloading, it returns false without touching the file.
         * Exceptions while opening are logged and yield false.
         */
        public synchronized boolean open(boolean reopen) {
            if (reopen) {
                close();
            }
            if (mDb == null) {
                CnDic.DictBean bean = CnDic.loadDict(mDictId);
                if (bean == null || bean.localTime == 0 || bean.isDowning) {  // 没有查词表
                    return false;
                }
                try {
                    // The helper is created once and reused until close nulls it.
                    if (mHelper == null) {
                        mHelper = new DictDbHelper(AppContextHolder.get(), mDbPath);
                    }
                    if (mDb == null) {
                        mDb = mHelper.getReadableDatabase();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return mDb != null;
            }

            return true;
        }

        public boolean ok() {
            return mDb != null;
        }

        /**
         * Nulls both the database and the helper, so the next open builds them again.
         */
        public synchronized void close() {
            if (mDb != null) {
                mDb.close();
                mDb = null;
            }

            if (mHelper != null) {
                mHelper.close();
                mHelper = null;
            }
        }

        /**
         * Creates missing parent directories, then overwrites dstPath with res. Returns true only
         * if the write and the close both succeeded, and closes the stream when they fail.
         */
        private static boolean writeFile(byte[] res, String dstPath) {
            File f = new File(dstPath);
            File dir = f.getParentFile();
            boolean ok = false;
            FileOutputStream fos = null;

            try {
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        return false;
                    }
                }

                fos = new FileOutputStream(f);
                fos.write(res);
                fos.close();
                // Nulling fos after a successful close keeps the cleanup below from closing it
                // twice.
                fos = null;
                ok = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return ok;
        }

        /**
         * Opens the dictionary if needed, takes the mp3 row whose id equals wd and writes its res
         * blob to mAudioPath. It gives false when the dictionary is unavailable, no row matches,
         * the blob is null or the write fails.
         */
        public synchronized boolean extractAudio(String wd) {
            if (!open(false)) {
                return false;
            }
            if (mLastId != null && mLastId.equals(wd)) {
                return true;
            }
            Cursor c = null;
            try {
                sIdArgs[0] = wd;

                c = mDb.query(TABLE_MP3, null, WHERE_ID, sIdArgs, null, null, null);
                if (c != null) {
                    boolean ok = false;
                    if (c.moveToNext()) {
                        byte[] res = c.getBlob(c.getColumnIndex(COL_RES));
                        ok = res != null && writeFile(res, mAudioPath);
                    }
                    c.close();
                    return ok;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (c != null) {
                    c.close();
                }
            }
            return false;
        }
    }

    /**
     * Word table definition, used in both of DictionaryPage's schema sets: in legacy mode in the
     * silent set, in normal mode in the full set.
     */
    public static class WordTableSchema implements DbManager.Schema {
        private boolean mLegacy = false;

        public WordTableSchema setLegacy(boolean isLegacy) {
            mLegacy = isLegacy;
            return this;
        }

        @Override
        public void create(SQLiteDatabase db) {
            // Columns: integer primary key id, text wd, us, uk, ex and se, and int ts, which
            // saveWordTo fills with seconds since the epoch.
            StringBuilder sql = new StringBuilder(2048);
            sql.append("create table ");
            sql.append(TABLE_WORD);
            sql.append(" (");
            sql.append(COL_ID);
            sql.append(" integer primary key, ");
            sql.append(COL_WD).append(" text, "); // 单词词面
            sql.append(COL_US).append(" text, "); // 美音
            sql.append(COL_UK).append(" text, "); // 英音
            sql.append(COL_EX).append(" text, "); // 部分解释
            sql.append(COL_TS).append(" int, "); // 创建修改时间

            sql.append(COL_SE).append(" text "); // 例句

            sql.append(")");

            db.execSQL(sql.toString());
        }

        @Override
        public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Creates the table only when coming from an older version. E.g. oldVersion 5 creates
            // it in normal mode but not in legacy mode, where only versions below 2 qualify.
            if ((oldVersion < 9 && !mLegacy)
                    || (oldVersion < 2 && mLegacy)) {
                create(db);
            }
        }
    }

    /**
     * 转换单词业务, 加换行符
     *
     * @param ex
     * @return
     */
    private static String normalizeLineBreaks(String ex) {
        // E.g. "a|#|b" becomes "a\r\nb"; null or empty becomes "", so callers never get null back.
        if (!TextUtils.isEmpty(ex)) {
            ex = ex.replace("|#|", "\r\n");
        } else {
            ex = ""; // 不为空
        }

        return ex;
    }

    private static String wrapBracket(String s) {
        // Null or empty gives ""; otherwise e.g. "x" becomes "[x]".
        return TextUtils.isEmpty(s) ? "" : "[" + s + "]";
    }

    /**
     * Scans from startIndex to the end and returns false at the first ASCII capital A to Z (codes
     * 65 to 90); other characters, including non-ASCII capitals, do not count. A startIndex at or
     * past the length returns true.
     */
    public static boolean hasNoUpperCase(String txt, int startIndex) {
        boolean ret = true;
        int count = txt.length();
        int idx = startIndex;
        while (idx < count) {
            char c = txt.charAt(idx++);
            if ((c >= 65) && (c <= 90)) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    /**
     * Matches by dictionary id, not path. Returns null when no instance is live, so a download
     * that finishes after release skips the close and reopen.
     */
    private static DictDb findDbByPath(String dictId) {
        if (sInstance == null || TextUtils.isEmpty(dictId)) {
            return null;
        }

        DictDb db = sInstance.mUsDb;
        if (db.mDictId.equals(dictId)) {
            return db;
        }
        db = sInstance.mUkDb;
        if (db.mDictId.equals(dictId)) {
            return db;
        }

        return null;
    }

    /**
     * Upserts by id, storing the example list as JSON and ts as the current time in whole seconds
     * cast to int; a word without an id is not saved.
     */
    public static void saveWordTo(CnDic.Word w, boolean isMain) {
        if (!TextUtils.isEmpty(w.id)) {
            new SqlStore.UpdateBuilder(isMain).setWhere(TABLE_WORD, COL_ID, w.id)
                    .setString(COL_WD, w.wd).setString(COL_US, w.us).setString(COL_UK, w.uk)
                    .setString(COL_EX, w.ex)
                    .setString(COL_SE, JsonUtils.toJson(w.se))
                    .setInt(COL_TS, (int) (System.currentTimeMillis() / 1000)).upsert();
        }
    }

    public static void saveWord(CnDic.Word w) {
        saveWordTo(w, true);
    }

    public static void deleteWord(String id) {
        if (!TextUtils.isEmpty(id)) {
            SqlStore.SqlUtil.deleteRows(true, TABLE_WORD, COL_ID, id);
        }
    }

    /**
     * With silently true the query goes to getRemoteDatabase, otherwise to getLocalDatabase; cond
     * is compared for equality against the given column.
     */
    public static boolean existsWhere(String cond, boolean silently, String column) {
        if (TextUtils.isEmpty(cond)) {
            return false;
        }

        return CursorReader.exists(silently ? DbManager.getRemoteDatabase() : DbManager.getLocalDatabase(), TABLE_WORD, column, cond);
    }

    /**
     * Always checks through getRemoteDatabase.
     */
    public static boolean existsById(String id) {
        return existsWhere(id, true, COL_ID);
    }

    /**
     * Reads id, wd, ex and ts of every row, ordered newest first by ts or alphabetically by wd.
     * The do-while reads before moving, so it relies on a successful query leaving the cursor on
     * the first row.
     */
    public static ArrayList<CnDic.WordBase> listWordBases(boolean sortByTimestamp) {
        ArrayList<CnDic.WordBase> list = new ArrayList<CnDic.WordBase>();
        CursorReader cr = new CursorReader();
        String order = sortByTimestamp ? COL_TS + " desc" : COL_WD;

        CnDic.WordBase wb;
        if (cr.query(TABLE_WORD, null, null, null, null, null, order, null)) {
            cr.initColumns(4).addColumn(COL_ID).addColumn(COL_WD).addColumn(COL_EX).addColumn(COL_TS);
            do {
                wb = new CnDic.WordBase();
                wb.id = cr.getString(0);
                wb.wd = cr.getString(1);
                wb.ex = cr.getString(2);
                wb.ts = cr.getInt(3);
                list.add(wb);
            } while (cr.moveToNext());
        }
        cr.close();

        return list;
    }

    /**
     * Same ordering and cursor rule as listWordBases, but collects only the word texts.
     */
    public static ArrayList<String> listWordTexts(boolean sortByTimestamp) {
        ArrayList<String> list = new ArrayList<String>();
        CursorReader cr = new CursorReader();
        String order = sortByTimestamp ? COL_TS + " desc" : COL_WD;
        if (cr.query(TABLE_WORD, null, null, null, null, null, order, null)) {
            cr.initColumns(1).addColumn(COL_WD);
            do {
                list.add(cr.getString(0));
            } while (cr.moveToNext());
        }
        cr.close();
        return list;
    }

    /**
     * Fills w from the first matching row only, leaving w unchanged when nothing matches; se is
     * parsed from JSON or set to null. inDb selects which database CursorReader reads.
     */
    public static boolean queryWord(String wd, CnDic.Word w, boolean inDb) {
        if (TextUtils.isEmpty(wd)) {
            return false;
        }

        CursorReader cr = new CursorReader(inDb);
        boolean ret = false;
        sWdArgs[0] = wd;
        // The second argument lets "Apple" match a row stored as "apple".
        sWdArgs[1] = wd.toLowerCase();
        if (cr.query(TABLE_WORD, null, WHERE_WD, sWdArgs, null, null, null, null)) {
            w.id = cr.getString(COL_ID);
            w.wd = cr.getString(COL_WD);
            w.us = cr.getString(COL_US);
            w.uk = cr.getString(COL_UK);
            w.ex = cr.getString(COL_EX);

            if (!TextUtils.isEmpty(cr.getString(COL_SE))) {
                w.se = JsonUtils.parseList(cr.getString(COL_SE), CnDic.Example.class);
            } else {
                w.se = null;
            }
            ret = true;
        }
        cr.close();
        return ret;
    }

    public static boolean queryWordInDb(String wd, CnDic.Word w) {
        return queryWord(wd, w, true);
    }
}
