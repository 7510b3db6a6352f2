/*
 * Stand-in: part of the backend stand-in (see BackendServer). The foreign-teacher specials: a
 * learner records a 30-60 s answer ("specialAnswers"), exchanges coins for the teacher's review,
 * then rates the teacher; the reviewed answers are the high-score voices. An answer's status is
 * the page's panel: 2 nothing yet, 6 exchanged but not recorded, 7 recorded, 3 recorded and
 * exchanged (waiting for the teacher), 4 reviewed. There is no teacher here, so reviews are only
 * those seeded. The teacher is a user ("users").
 */
package backend;

import static backend.LessonApi.*;
import static backend.TaskApi.gold;

import backend.BackendServer.ApiError;
import backend.BackendServer.Call;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class SpecialApi {
    static void register(BackendServer s) {
        s.handlers.putAll(Map.<String, BackendServer.Handler>of("CourseService/getSpecialInfo", SpecialApi::info,
                "CourseService/uploadSpecialRes", SpecialApi::upload, "CourseService/getSpecialMissionInfoApi", SpecialApi::exchange,
                "CourseService/teacherReviewDemo", SpecialApi::reviewDemo, "CourseService/getTeacherInfo", SpecialApi::teacher,
                "CourseService/markForeignTeacher", SpecialApi::rate, "CourseService/getHighScoreVoices", SpecialApi::highVoices,
                "CourseService/getUserSpecialMission", SpecialApi::userAnswers));
    }

    private static Object info(Call c) throws ApiError {
        Map<String, Object> sp = need(c, "specials", "specialId", c.param("specialId"));
        Map<String, Object> mine = mine(c, viewerId(c), sp);
        Map<String, Object> v = copy(sp);
        List<Object> high = new ArrayList<>();
        for (Map<String, Object> a : reviewed(c, sp)) high.add(voice(c, a));
        Map<String, Object> teacher = c.store().find("users", "id", sp.get("teacherId"));
        String share = abs(c, mine != null && mine.get("voiceUrl") != null ? mine.get("voiceUrl") : sp.get("demoVoiceUrl"));
        v.put("demoVoiceUrl", abs(c, sp.get("demoVoiceUrl")));
        v.put("highScores", high);
        v.put("reviews", where(c.store(), "specialAnswers", "specialId", sp.get("specialId")).size());
        v.put("defaultTeacherAvatar", teacher == null ? null : abs(c, teacher.get("avatar")));
        v.put("hasRemarkedTeacher", mine != null && mine.get("remark") != null);
        v.put("score", mine == null ? 0 : mine.get("score"));
        v.put("shareUrl", share);
        Map<String, Object> user = null;
        if (mine != null) {
            user = obj("courseId", sp.get("courseId"), "userId", mine.get("uid"), "teacherId", sp.get("teacherId"),
                    "userVoiceUrl", abs(c, mine.get("voiceUrl")), "teacherVoiceUrl", abs(c, mine.get("teacherVoiceUrl")),
                    "timeLength", mine.get("timeLength"), "upTime", mine.get("upTime"), "score", mine.get("score"), "shareUrl", share,
                    "demoVoiceUrl", v.get("demoVoiceUrl"), "demoVoiceLength", sp.get("demoVoiceLength"),
                    "hasRemarkedTeacher", v.get("hasRemarkedTeacher"), "teacherAvatar", v.get("defaultTeacherAvatar"),
                    "revTime", str(mine.get("revTime")), "revTimeLength", str(mine.get("revTimeLength")),
                    "revPronunciation", mine.get("revPronunciation"), "revCorrect", mine.get("revCorrect"),
                    "revVocabulary", mine.get("revVocabulary"));
        }
        return obj("specialInfo", v, "unlockStatus", mine == null ? 2 : mine.get("status"), "userSpecialInfo", user, "shareUrl", share);
    }

    /** Keeps the learner's answer (again until the teacher has reviewed it). */
    private static Object upload(Call c) throws ApiError {
        Map<String, Object> u = c.user();
        Map<String, Object> sp = need(c, "specials", "specialId", c.param("specialId"));
        if (c.param("file").isEmpty()) throw new ApiError(AccountApi.BAD_INPUT, "请先录音");
        Map<String, Object> a = answer(c, u, sp);
        if (intOf(a.get("status")) == 4) throw new ApiError(DONE, "外教已经点评过你的回答了");
        a.put("status", Boolean.TRUE.equals(a.get("exchanged")) ? 3 : 7);
        a.put("voiceUrl", c.param("file"));
        a.put("timeLength", c.param("length"));
        a.put("upTime", now());
        return null;
    }

    /** The teacher's review is bought with the special's cost in coins (lessonId is its courseId). */
    private static Object exchange(Call c) throws ApiError {
        Map<String, Object> u = c.user();
        Map<String, Object> sp = need(c, "specials", "courseId", c.param("lessonId"));
        Map<String, Object> a = answer(c, u, sp);
        if (Boolean.TRUE.equals(a.get("exchanged")) || intOf(a.get("status")) == 4) throw new ApiError(DONE, "已经兑换过外教点评了");
        if (intOf(u.get("curGold")) < intOf(sp.get("cost"))) throw new ApiError(NO_GOLD, "金币不足，多多练习获取金币！");
        gold(c, u, -intOf(sp.get("cost")), "兑换外教点评", str(sp.get("cnDesc")));
        a.put("exchanged", true);
        a.put("status", a.get("voiceUrl") == null ? 6 : 3);
        return null;
    }

    /** A sample of a review: the best-scored reviewed answer's. */
    private static Object reviewDemo(Call c) throws ApiError {
        Map<String, Object> best = null;
        for (Map<String, Object> a : c.store().table("specialAnswers")) {
            if (intOf(a.get("status")) == 4 && (best == null || intOf(a.get("score")) > intOf(best.get("score")))) best = a;
        }
        if (best == null) throw new ApiError(NOT_FOUND, "还没有外教点评");
        Map<String, Object> sp = c.store().find("specials", "specialId", best.get("specialId"));
        Map<String, Object> teacher = c.store().find("users", "id", sp == null ? null : sp.get("teacherId"));
        return obj("score", best.get("score"), "revTimeLength", best.get("revTimeLength"), "revPronunciation", best.get("revPronunciation"),
                "revCorrect", best.get("revCorrect"), "revVocabulary", best.get("revVocabulary"),
                "teacherAvatar", teacher == null ? null : abs(c, teacher.get("avatar")),
                "teacherVoiceUrl", abs(c, best.get("teacherVoiceUrl")));
    }

    private static Object teacher(Call c) throws ApiError {
        Map<String, Object> t = need(c, "users", "id", c.param("tid"));
        return obj("teacherInfo", obj("avatar", abs(c, t.get("avatar")), "teaName", t.get("nickName"), "college", t.get("profile")));
    }

    /** The learner rates the teacher who reviewed their answer, once. */
    private static Object rate(Call c) throws ApiError {
        Map<String, Object> sp = need(c, "specials", "specialId", c.param("specialId"));
        Map<String, Object> a = mine(c, id(c.user()), sp);
        if (a == null || intOf(a.get("status")) != 4) throw new ApiError(AccountApi.BAD_INPUT, "外教点评后才能评分");
        if (a.get("remark") != null) throw new ApiError(DONE, "你已经评价过这位外教了");
        a.put("remark", obj("teacherId", c.param("teacherId"), "stars", Double.parseDouble("0" + c.param("stars")),
                "content", c.param("content"), "time", now()));
        c.msg = "感谢你的评价！";
        return null;
    }

    /** The reviewed answers, the best first, 20 a page, and the sample answer. */
    private static Object highVoices(Call c) throws ApiError {
        Map<String, Object> sp = need(c, "specials", "specialId", c.param("specialId"));
        List<Map<String, Object>> all = reviewed(c, sp);
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> a : page(c, all, 20)) list.add(voice(c, a));
        Map<String, Object> teacher = c.store().find("users", "id", sp.get("teacherId"));
        return obj("highVoices", list, "demoVoice", obj("avatar", teacher == null ? null : abs(c, teacher.get("avatar")),
                "nickname", teacher == null ? "外教示范" : teacher.get("nickName"), "voiceUrl", abs(c, sp.get("demoVoiceUrl"))));
    }

    /** The user's (or the signed-in learner's) recorded answers as the records page lists them. */
    private static Object userAnswers(Call c) throws ApiError {
        String uid = c.param("userId").isEmpty() ? id(c.user()) : c.param("userId");
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> a : where(c.store(), "specialAnswers", "uid", uid)) if (a.get("voiceUrl") != null) mine.add(0, a);
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> a : page(c, mine, 20)) {
            Map<String, Object> sp = c.store().find("specials", "specialId", a.get("specialId"));
            list.add(MissionApi.recordBean(c, a, sp.get("courseId"), sp.get("specialId"), sp.get("cnDesc"), sp.get("enDesc"), a.get("id"),
                    Boolean.TRUE.equals(a.get("exchanged")) || intOf(a.get("status")) == 4 ? 1 : 0));
        }
        return obj("list", list);
    }

    private static Map<String, Object> voice(Call c, Map<String, Object> a) {
        Map<String, Object> who = user(c.store(), a.get("uid"));
        int score = intOf(a.get("score"));
        return obj("userId", a.get("uid"), "nickname", who.get("nickName"), "avatar", abs(c, who.get("avatar")),
                "stars", score > 99 ? 5 : score > 89 ? 4 : score > 79 ? 3 : score > 69 ? 2 : score > 49 ? 1 : 0,
                "voiceUrl", abs(c, a.get("voiceUrl")), "voiceKey", a.get("voiceKey"), "likeNumber", likes(a).size(),
                "likeStatus", likes(a).contains(viewerId(c)));
    }

    private static List<Map<String, Object>> reviewed(Call c, Map<String, Object> sp) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> a : where(c.store(), "specialAnswers", "specialId", sp.get("specialId"))) {
            if (intOf(a.get("status")) == 4) list.add(a);
        }
        list.sort(Comparator.comparingInt(a -> -intOf(a.get("score"))));
        return list;
    }

    private static Map<String, Object> mine(Call c, String uid, Map<String, Object> sp) {
        for (Map<String, Object> a : where(c.store(), "specialAnswers", "specialId", sp.get("specialId"))) {
            if (a.get("uid").equals(uid)) return a;
        }
        return null;
    }

    /** The learner's answer to the special, made when there is none yet. */
    private static Map<String, Object> answer(Call c, Map<String, Object> u, Map<String, Object> sp) {
        Map<String, Object> a = mine(c, id(u), sp);
        if (a == null) {
            String id = "sa" + c.store().nextId();
            a = obj("id", id, "uid", id(u), "specialId", sp.get("specialId"), "voiceKey", id, "status", 2, "score", 0,
                    "likes", new ArrayList<>());
            c.store().table("specialAnswers").add(a);
        }
        return a;
    }
}
