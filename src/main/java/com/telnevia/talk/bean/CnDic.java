/*
 * Keeps a local list of downloadable dictionary packages in the store section DicSec. Each
 * DictBean is saved as JSON under its id, DicOrder holds a JSON array of the ids in server order,
 * and DicUrl holds one extra string. updateFromSvr merges a new server list with the locally kept
 * download fields and rewrites the section only when something differs, while updateDownloadInfo
 * and saveDictBean change single entries. loadDic reads entries back in stored order, and loadDict
 * runs fixDownloadStatus to undo download flags that no longer match the download state or the
 * files on disk.
 */
package com.telnevia.talk.bean;

import android.text.TextUtils;

import app.database.LocalDb.LocalMapStore;
import app.database.LocalDb.LocalValues;
import app.download.DownloadController;
import app.frame.JsonUtils;
import com.telnevia.talk.core.AppCore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CnDic {

    public static final String BaseID = "1";
    public static final String UKID = "2";
    public static final String BaseDic = "dict.db";
    public static final String UKMp3 = "mp3_uk.db";
    public static final String USMp3 = "mp3_us.db";
    /**
     * DicOrder and DicUrl share the section with the bean entries, so no bean id may equal either
     * key.
     */
    public static final String DicSec = "cndic";
    public static final String DicUrl = "url";
    public static final String DicOrder = "order";

    /**
     * Returns early on a null or empty list. The server beans are changed in place, since they
     * take on the local download fields.
     */
    public static void updateFromSvr(List<DictBean> svrBeans, String hash) {
        if (svrBeans == null || svrBeans.size() == 0)
            return;

        DictBean beforeDictBean;
        boolean change = false;
        DictBean svrBean;
        LocalMapStore localMapStore = new LocalMapStore(DicSec);

        // Runs once; break only leaves the block early. Without a stored order the merge is
        // skipped, so the beans keep whatever download fields they arrived with.
        do {
            if (TextUtils.isEmpty(localMapStore.getString(DicOrder))) {
                change = true;
                break;
            }
            try {
                for (int i = 0; i < svrBeans.size(); ++i) {
                    svrBean = svrBeans.get(i);
                    String string = localMapStore.getString(svrBean.id);
                    // A missing or unreadable entry forces a rewrite, but the loop continues so
                    // the remaining beans still get their local fields.
                    if (string == null) {
                        change = true;
                        continue;
                    }
                    beforeDictBean = JsonUtils.fromJson(string, DictBean.class);
                    if (beforeDictBean == null) {
                        change = true;
                        continue;
                    }
                    // Each bean takes the local isDowning and localTime before the rewrite. When
                    // update_time differs, localTime still holds the older time, so the entry still
                    // reads as out of date.
                    svrBean.isDowning = beforeDictBean.isDowning;
                    svrBean.localTime = beforeDictBean.localTime;
                    if (svrBean.update_time != beforeDictBean.update_time) {
                        change = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                change = true;
            }
            break;
        } while (true);

        // an empty or unchanged url is not stored again
        String oldHash = localMapStore.getString(DicUrl);
        if (TextUtils.isEmpty(hash) || oldHash != null && oldHash.equals(hash)) {
            hash = null;
        }

        // The section is cleared before rewriting, so ids missing from the server list are
        // dropped. The stored url is kept when the new hash was empty or unchanged.
        if (change) {
            localMapStore.clear();
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < svrBeans.size(); ++i) {
                svrBean = svrBeans.get(i);
                localMapStore.putString(svrBean.id, JsonUtils.toJson(svrBean));
                jsonArray.put(svrBean.id);
            }
            localMapStore.putString(DicOrder, jsonArray.toString());
            localMapStore.putString(DicUrl, hash != null ? hash : oldHash);
            localMapStore.commit(true);
            return;
        }

        if (hash != null) {
            LocalValues.putString(DicSec, DicUrl, hash);
        }

    }

    /**
     * Does nothing when the id has no stored entry or it fails to parse. Success sets localTime to
     * update_time so the two match; otherwise only isDowning changes.
     */
    public static void updateDownloadInfo(String id, boolean downing,
            boolean success) {
        String string = LocalValues.getString(DicSec, id);
        if (string == null)
            return;
        DictBean fromJson = JsonUtils.fromJson(string, DictBean.class);
        if (fromJson == null)
            return;

        fromJson.isDowning = downing;
        if (success) {
            fromJson.localTime = fromJson.update_time;
        }
        saveDictBean(fromJson);

    }

    /**
     * Returns an empty list when no order is stored, and a failure part way returns the beans read
     * so far. Results of fromJson are added without a null check, and no download flags are
     * corrected here.
     */
    public static ArrayList<DictBean> loadDic() {
        LocalMapStore mapStore = new LocalMapStore(DicSec);
        String orderString = mapStore.getString(DicOrder);
        ArrayList<DictBean> list = new ArrayList<DictBean>();
        if (orderString != null) {
            try {
                JSONArray jsonArray = new JSONArray(orderString);
                for (int i = 0; i < jsonArray.length(); ++i) {
                    list.add(JsonUtils.fromJson(
                            mapStore.getString(jsonArray.getString(i)),
                            DictBean.class));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return list;
    }

    public static DictBean loadDict(String id) {
        String string = LocalValues.getString(DicSec, id);
        DictBean fromJson = string == null ? null : JsonUtils.fromJson(string,
                DictBean.class);
        fixDownloadStatus(fromJson);
        return fromJson;
    }

    public static String loadUrl() {
        return LocalValues.getString(DicSec, DicUrl);
    }

    public static void fixDownloadStatus(DictBean dictBean) {
        if (dictBean == null)
            return;
        boolean save = false;
        if (dictBean.isDowning) {
            final String localPath = AppCore.getLocalPath(dictBean.id);
            // isDowning is kept only while DownloadController reports a state of 0 or above for
            // the bean's path.
            if (DownloadController.getState(localPath) < 0) {
                dictBean.isDowning = false;
                save = true;
            }
        }

        // A package whose files are gone is reset to localTime 0. The base id needs both dict.db
        // and the US audio file, the UK id needs the UK audio file, and other ids are never reset;
        // id must be non-null here.
        if (dictBean.localTime != 0) {
            if (dictBean.id.equals(BaseID)) {
                if (!AppCore.getFile(BaseDic).exists()
                        || !AppCore.getFile(USMp3).exists()) {
                    dictBean.localTime = 0;
                    save = true;
                }
            } else if (dictBean.id.equals(UKID)) {
                if (!AppCore.getFile(UKMp3).exists()) {
                    dictBean.localTime = 0;
                    save = true;
                }
            }
        }

        if (save) {
            saveDictBean(dictBean);
        }
    }

    /**
     * Does not touch DicOrder, so a bean whose id is not listed there is stored but not returned
     * by loadDic.
     */
    public static void saveDictBean(DictBean dictBean) {
        LocalValues.putString(DicSec, dictBean.id, JsonUtils.toJson(dictBean));
    }

    public static void fixDownloadStatus(ArrayList<DictBean> list) {
        if (list == null)
            return;
        for (int i = 0; i < list.size(); ++i) {
            fixDownloadStatus(list.get(i));
        }
    }

    /**
     * localTime and isDowning are local. updateFromSvr carries them over from the stored entry,
     * updateDownloadInfo copies update_time into localTime on success, and fixDownloadStatus
     * resets it to 0.
     */
    public static class DictBean {
        public String name;
        public long update_time;
        public String url;
        public float filesize;
        public String id;
        public long localTime = 0;
        public boolean isDowning = false;
    }

    public static class WordBase {
        public String id;
        public int ts;
        public String wd;
        public String ex;
    }

    public static class Example {
        public String en;
        public String cn;
    }

    public static class Word {
        public String id;
        public String wd;
        public String us;
        public String uk;
        public String ex;
        public ArrayList<Example> se;

        /**
         * A null argument clears every field; otherwise the fields are assigned, so se is the same
         * list object as in the source.
         */
        public void copy(Word word) {
            if (word == null) {
                id = null;
                wd = null;
                us = null;
                uk = null;
                ex = null;
                se = null;
            } else {
                this.id = word.id;
                this.wd = word.wd;
                this.us = word.us;
                this.uk = word.uk;
                this.ex = word.ex;
                this.se = word.se;
            }
        }
    }
}
