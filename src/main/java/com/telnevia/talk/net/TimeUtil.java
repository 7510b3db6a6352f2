package com.telnevia.talk.net;

import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.bean.CnDic;
import com.telnevia.talk.bean.acc.IDailyRequest;
import com.telnevia.talk.bean.lesson.MissionBean;
import com.telnevia.talk.cache.store.MissionCache;
import com.telnevia.talk.home2.HomeFragment;
import com.telnevia.talk.target.StudyTarget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import app.database.LocalDb;
import app.frame.ActivityHost;
import app.frame.JsonUtils;

/**
 * The clock (seconds, and days counted in the server's zone, UTC+8) and the reports that go out
 * in the background: mission results, study time, listening counts, the study goal and the daily
 * request. The reply to a mission upload goes to the receiver last set with setCallback.
 */
public class TimeUtil implements RequestBuilder.RequestListener2 {

    private static final int REQ_DAILY = 1;
    private static final int REQ_PASS_EXAM = 10;

    private static final TimeUtil INSTANCE = new TimeUtil();
    private static final HashSet<String> freshLessons = new HashSet<>();
    private static final JSONArray playRecords = new JSONArray();

    private RequestBuilder.RequestListener2 callback;

    public static TimeUtil getInstance() {
        return INSTANCE;
    }

    public static int currentTime() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static int currentDay() {
        return (currentTime() + 28800) / 86400;
    }

    /** The "_timestamp" the client log takes. */
    public static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /** Whether the lesson's detail was refreshed from the server since the app started. */
    public static boolean isLessonFresh(String lessonId) {
        return freshLessons.contains(lessonId);
    }

    public static void markLessonFresh(String lessonId, boolean fresh) {
        if (fresh) {
            freshLessons.add(lessonId);
        } else {
            freshLessons.remove(lessonId);
        }
    }

    /**
     * state 1 marks the mission passed in the local cache, 0 not passed; a pass goes to the server
     * too (passExam, request id 10), its reply to the receiver set with setCallback.
     */
    public static void markMission(String lessonId, String missionId, int state) {
        MissionBean mission = MissionCache.getMissionById(missionId);
        if (mission != null) {
            mission.isPass = state == 1;
            MissionCache.saveMission(mission);
        }
        if (state == 1) {
            new RequestBuilder().setUrl(ApiUrls.passExamUrl).setRequestId(REQ_PASS_EXAM).setListener(INSTANCE)
                    .addParam("lessonId", lessonId).addParam("missionId", missionId).send(INSTANCE);
        }
    }

    /** Who hears the reply to the next mission upload; null stops it reaching anyone. */
    public void setCallback(RequestBuilder.RequestListener2 callback) {
        this.callback = callback;
    }

    /**
     * Uploads a mission's result: the score, each sentence's score and the zipped recordings. type
     * is 3 for the lesson's last mission, 2 for any other, and is the request id the reply carries.
     */
    public static void submitRecord(String missionId, int score, String zipPath, int type, String scores, String lessonId) {
        RequestBuilder request = new RequestBuilder().setUrl(ApiUrls.uploadMissionResUrl).setRequestId(type)
                .setListener(INSTANCE).addParam("lessonId", lessonId).addParam("missionId", missionId)
                .addParam("score", score).addParam("sentenceScores", scores).addParam("type", type);
        if (zipPath != null && new File(zipPath).isFile()) {
            request.addParam("file", new File(zipPath));
        }
        request.send(INSTANCE);
    }

    /** Study time (seconds) on the given day: counted toward today's goal and reported. */
    public static void addDuration(String day, int seconds, int type) {
        StudyTarget.addStudyTime(seconds);
        new RequestBuilder().setUrl(ApiUrls.addRecordUrl).addParam("day", day)
                .addParam("duration", seconds).addParam("type", type).send(null);
    }

    /** Counts a listening event (kind 1 play, 2 replay, 3 seconds listened); flush sends them. */
    public static void record(String audioId, int value, int kind) {
        try {
            synchronized (playRecords) {
                playRecords.put(new JSONObject().put("audioId", audioId).put("kind", kind).put("value", value));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void flush() {
        String data;
        synchronized (playRecords) {
            if (playRecords.length() == 0) {
                return;
            }
            data = playRecords.toString();
            while (playRecords.length() > 0) {
                playRecords.remove(0);
            }
        }
        new RequestBuilder().setUrl(ApiUrls.uploadPlayTimesUrl).addParam("data", data).send(null);
    }

    /** The study goal: level, minutes a day, sex and when it was set (seconds). */
    public static void reportTarget(int level, int minutes, int sex, int modifyTime) {
        new RequestBuilder().setUrl(ApiUrls.setGoalUrl).addParam("level", level).addParam("target", minutes)
                .addParam("sex", sex).addParam("lastModifyTime", modifyTime).send(null);
    }

    /**
     * The newest version as the last daily request gave it, or null. The request goes out once a
     * day; its answer also leaves the home page's float layer where HomeDialogFragment reads it.
     */
    public static IDailyRequest.Ver getVersionInfo() {
        LocalDb.LocalMapStore daily = new LocalDb.LocalMapStore("daily");
        if (daily.getInt("day") != currentDay()) {
            new RequestBuilder().setUrl(ApiUrls.dailyRequestUrl).setRequestId(REQ_DAILY).setListener(INSTANCE).send(INSTANCE);
        }
        return JsonUtils.fromJson(daily.getString("ver"), IDailyRequest.Ver.class);
    }

    @Override
    public boolean onResponse(String msg, ResponseData data) {
        if (data.requestId == REQ_DAILY) {
            LocalDb.LocalMapStore daily = new LocalDb.LocalMapStore("daily");
            daily.putInt("day", currentDay());
            daily.putString("ver", data.getString("res", "ver"));
            daily.commit(false);
            LocalDb.LocalMapStore layer = new LocalDb.LocalMapStore("homeFloatLayer");
            layer.putString("homeFloatLayer", data.getString("res", "floatLayer"));
            layer.commit(false);
            // The home page shows the layer now that it is stored.
            ActivityHost.broadcastEvent(HomeFragment.EVENT_LOAD_TASKS, 0, null);
            // The dictionaries the offline dictionary page offers, and where single words' audio is.
            CnDic.updateFromSvr(data.getList(CnDic.DictBean.class, "res", "dictList"), data.getString("res", "dictUrl"));
            return true;
        }
        return callback == null || callback.onResponse(msg, data);
    }

    @Override
    public void onRequestError(int requestId, int code, String msg, Throwable error) {
        if (requestId != REQ_DAILY && callback != null) {
            callback.onRequestError(requestId, code, msg, error);
        }
    }

    /** Hands the upload's reply to the target only when it is the reply for this mission. */
    public static class MissionCallback implements RequestBuilder.RequestListener2 {
        private final RequestBuilder.RequestListener2 target;
        private final String missionId;

        public MissionCallback(RequestBuilder.RequestListener2 target, String missionId) {
            this.target = target;
            this.missionId = missionId;
        }

        @Override
        public boolean onResponse(String msg, ResponseData data) {
            return !missionId.equals(data.params.get("missionId")) || target.onResponse(msg, data);
        }

        @Override
        public void onRequestError(int requestId, int code, String msg, Throwable error) {
            target.onRequestError(requestId, code, msg, error);
        }
    }
}
