package com.telnevia.talk.core;

import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.TimeUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usage statistics sent to the client log (addLog), as the login screen reports sign-ins (type 1):
 * lesson operations are type 2, invitations type 3. Nobody waits for the answer.
 */
public final class StatsReporter {

    private StatsReporter() {
    }

    /** op: "speak" or "pass". */
    public static void reportLessonOp(String lessonId, String missionId, String op) {
        try {
            report(2, new JSONObject().put("lessonId", lessonId).put("missionId", missionId).put("op", op));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** result: the share's result, above 0 when an invitation went out. */
    public static void reportInvite(int result) {
        try {
            report(3, new JSONObject().put("result", result));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void report(int type, JSONObject data) {
        new RequestBuilder().setUrl(ApiUrls.addLogUrl)
                .addParam("_timestamp", TimeUtil.format(System.currentTimeMillis()))
                .addParam("type", type).addParam("data", data.toString()).send(null);
    }
}
