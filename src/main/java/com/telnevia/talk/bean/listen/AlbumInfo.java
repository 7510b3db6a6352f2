package com.telnevia.talk.bean.listen;

import java.util.ArrayList;

/**
 * A listening album with its audios.
 */
public class AlbumInfo {
    public Album album;
    public ArrayList<HotItem> audio;

    public static class Album {
        public String id, nameCn, coverImage, detailImage, description;
        public int audioNumber;
    }

    public static class Audio {
        public String id, albumId, nameCn, nameEn, mp3Url, lrcUrl, coverImage, addTime, yesterdayPlayTimes;
        public int playSeconds, totalPlayTimes;
        public DownInfo dinfo;

        /** The download state, made when there is none yet. */
        public DownInfo makeDownInfo() {
            if (dinfo == null) {
                dinfo = new DownInfo();
            }
            return dinfo;
        }
    }

    /** A home-page item: an audio, or an album when type is 2. */
    public static class HotItem extends Audio {
        public int type, audioNumber;
    }

    /**
     * mState: 0 queued, 1 and up failures, -1 paused, -2 running, -3 done; mMobile 1 allows
     * downloading over mobile data.
     */
    public static class DownInfo {
        public int mState, mMobile;
        public long mCur, mTotal, lastFail;
    }
}
