/*
 * Stand-in: part of the backend stand-in (see BackendServer). The learners' mission results: each
 * upload is a row of "missionRecords" (score, the sentences' scores, the zip of the recordings the
 * app sends, "pass_<sentenceId>.aac" a sentence, and those recordings joined into one voice file
 * under <data dir>/upload/); a learner's best row counts for the mission's boards, the PK
 * opponents and the records page. PKs ("pks") are settled by the challenger's next upload, which
 * tells the opponent in the user centre's "messages"; the quiz pass ("examPasses") gives
 * experience, and the level by TaskApi's; a passed mission counts towards the badges (the user
 * centre's "badges" of a lesson's courseType); shares ("missionShares") earn 10 coins once a mission.
 * The recording of a mission that is a topic's challenge is also the learner's answer on it. Also the week and month boards and the likes of recordings (a like is the user's id in a
 * record's "likes", as in the community's answers).
 */
package backend;

import static backend.LessonApi.*;
import static backend.TaskApi.gold;

import backend.BackendServer.ApiError;
import backend.BackendServer.Call;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class MissionApi {
    private static final long WEEK = 7 * 86400, MONTH = 30 * 86400;
    private static final String[] EDU_LEVELS = {"小学", "初中", "高中", "大学", "上班族"};
    static File dataDir, seedDir;

    static void register(BackendServer s) {
        dataDir = s.dataDir;
        seedDir = s.seedDir;
        for (Map<String, Object> r : s.store.table("missionRecords")) {
            if (r.get("voiceUrl") == null && r.get("voiceZip") != null) r.put("voiceUrl", joinVoices(str(r.get("voiceZip"))));
        }
        Map<String, BackendServer.Handler> h = s.handlers;
        h.put("CourseService/uploadMissionRes", MissionApi::upload);
        h.put("CourseService/addPkNum", MissionApi::startPk);
        h.put("CourseService/shareMission", MissionApi::share);
        h.put("CourseService/userShareSuccess", MissionApi::shared);
        h.put("CourseService/showRecord", MissionApi::recordPage);
        h.put("CourseService/getUserMission", MissionApi::userRecords);
        h.put("Mission/getUserMission", MissionApi::opponent);
        h.put("Mission/getPkUsers", MissionApi::pkUsers);
        h.put("Mission/getPKResult", MissionApi::pkResult);
        h.put("Mission/passExam", MissionApi::passExam);
        h.put("Rank/getWeeklyMissionRankList", c -> missionBoard(c, now() - WEEK));
        h.put("Rank/getMissionRankList", c -> missionBoard(c, 0));
        h.put("Rank/getMissionTopList", MissionApi::topLists);
        h.put("Rank/weekMissionRank", c -> totals(c, WEEK, false));
        h.put("Rank/monthMissionRank", c -> totals(c, MONTH, false));
        h.put("Rank/weekGoldRank", c -> totals(c, WEEK, true));
        h.put("Like/setMissionLikeData", MissionApi::like);
        h.put("Like/setMissionLikeDataV2", MissionApi::like);
    }

    /** A mission as MissionBean reads it, with the learner's best score, quiz pass, share and coins. */
    static Map<String, Object> missionView(Call c, Map<String, Object> m, String uid) {
        Store st = c.store();
        Map<String, Object> v = copy(m);
        v.remove("eClass");
        v.put("zipPath", abs(c, m.get("zipPath")));
        Map<String, Object> best = best(st, uid, str(m.get("missionId")), 0);
        int score = best == null ? 0 : intOf(best.get("score"));
        v.put("curScore", score);
        v.put("curStar", stars(score));
        v.put("isPass", st.map("examPasses").containsKey(uid + ":" + m.get("missionId")));
        boolean shared = false;
        for (Map<String, Object> r : where(st, "missionShares", "missionId", m.get("missionId"))) {
            shared |= r.get("uid").equals(uid) && Boolean.TRUE.equals(r.get("rewarded"));
        }
        v.put("isShare", shared ? 1 : 0);
        v.put("examInfo", exam(m));
        if (m.get("eClass") != null) {
            Map<String, Object> e = copy(map(m, "eClass"));
            e.put("zipPath", abs(c, e.get("zipPath")));
            Map<String, Object> t = st.find("users", "id", e.get("teacherId"));
            if (t != null) e.put("teacherName", t.get("nickName"));
            e.put("teacherAvatar", t == null ? null : abs(c, t.get("avatar")));
            v.put("eClassInfo", Json.write(e));
        }
        for (Object o : (List<?>) v.get("sentenceList")) {
            Map<String, Object> s = cast(o), gold = cast(st.map("sentenceGold").get(uid + ":" + s.get("sentenceId")));
            s.put("curGold", gold == null ? 0 : gold.get("curGold"));
            s.put("hardGold", gold == null ? 0 : gold.get("hardGold"));
        }
        return v;
    }

    /**
     * Keeps the result (and the voice), makes the lesson the learner's, settles a PK under way on
     * this mission, and tells how the learner's place on the mission's board changed and whom they
     * passed.
     */
    private static Object upload(Call c) throws ApiError {
        Map<String, Object> u = c.user();
        String uid = id(u);
        Map<String, Object> m = need(c, "missions", "missionId", c.param("missionId"));
        Store st = c.store();
        List<Map<String, Object>> before = board(st, str(m.get("missionId")), 0);
        int score = intOf(c.param("score")), was = place(before, uid);
        Map<String, Object> prev = best(st, uid, str(m.get("missionId")), 0);
        int s0 = prev == null ? 0 : intOf(prev.get("score")), s1 = Math.max(s0, score);
        String rid = "r" + st.nextId();
        Map<String, Object> row = obj("id", rid, "uid", uid, "lessonId", m.get("lessonId"), "missionId", m.get("missionId"), "score", score,
                "sentenceScores", c.param("sentenceScores"), "voiceZip", null, "voiceUrl", null, "voiceKey", "mr" + rid.substring(1),
                "time", now(), "likes", new ArrayList<>(), "pkNum", 0);
        if (!c.param("file").isEmpty()) {
            row.put("voiceZip", c.param("file"));
            row.put("voiceUrl", joinVoices(c.param("file")));
        }
        st.table("missionRecords").add(row);
        Map<String, Object> topic = st.find("topics", "topicId", m.get("missionId"));
        if (topic != null && row.get("voiceUrl") != null) answer(st, uid, topic, str(row.get("voiceUrl")));
        addLesson(st, uid, st.find("lessons", "courseId", m.get("lessonId")));
        // The counters grow by what this upload adds to the mission's best, so the counts a user already has stay.
        u.put("stars", intOf(u.get("stars")) + stars(s1) - stars(s0));
        Map<String, Object> lesson = st.find("lessons", "courseId", m.get("lessonId"));
        if (s0 < 60 && s1 >= 60) {
            u.put("finishMissionCount", intOf(u.get("finishMissionCount")) + 1);
            for (Map<String, Object> b : st.table("badges")) {
                if (lesson != null && b.get("courseType") != null && str(b.get("courseType")).equals(str(lesson.get("courseType")))) {
                    u.put(str(b.get("field")), intOf(u.get(str(b.get("field")))) + 1);
                }
            }
        }
        settlePk(c, u, m, score);
        List<Map<String, Object>> after = board(st, str(m.get("missionId")), 0);
        int now = place(after, uid);
        Map<String, Object> result = obj("myRank", obj("before", was, "after", now));
        if (now < after.size() && (was == 0 || now < was)) {
            Map<String, Object> loser = after.get(now), who = user(st, loser.get("uid"));
            int lost = place(before, str(loser.get("uid")));
            if (was == 0 || lost > 0 && lost < was) {
                result.put("loserInfo", obj("avatar", abs(c, who.get("avatar")), "nickName", who.get("nickName"),
                        "score", loser.get("score"), "rank", now + 1));
            }
        }
        return obj("rankResult", result);
    }

    private static int stars(int score) {
        return score < 60 ? 0 : score < 75 ? 1 : score < 85 ? 2 : 3;
    }

    private static void settlePk(Call c, Map<String, Object> u, Map<String, Object> m, int score) {
        for (Map<String, Object> pk : where(c.store(), "pks", "uid", id(u))) {
            boolean open = pk.get("myScore") == null && longOf(pk.get("time")) >= now() - 3600;
            if (!open || !m.get("missionId").equals(pk.get("missionId"))) continue;
            int rival = intOf(pk.get("pkScore")), result = score < rival ? 2 : score > rival ? 1 : 3;
            pk.put("myScore", score);
            gold(c, u, result == 1 ? 15 : result == 2 ? -10 : 0,
                    "PK" + (result == 1 ? "胜利" : result == 2 ? "失败" : "平局"), String.valueOf(m.get("missionName")));
            Map<String, Object> rivalUser = user(c.store(), pk.get("pkUid"));
            pkRate(u, result, score);
            pkRate(rivalUser, result == 3 ? 3 : 3 - result, 0);
            String text = u.get("nickName") + "在【" + m.get("missionName") + "】中向你发起了PK";
            c.store().table("messages").add(obj("msgId", "pk" + pk.get("pkId"), "uid", pk.get("pkUid"), "msgType", 4,
                    "msgTitle", "PK结果", "msgContent", text, "msgExt", obj("pkId", pk.get("pkId")), "msgTime", now(),
                    "avatar", u.get("avatar")));
        }
    }

    /** Counts a PK for the user (1 won, 2 lost, 3 drawn); the challenger's score moves the PK score. */
    private static void pkRate(Map<String, Object> u, int result, int score) {
        if (!(u.get("ext") instanceof Map)) return;
        Map<String, Object> pk = cast(map(u, "ext").computeIfAbsent("pkRate", k -> obj("win", 0, "lose", 0, "draw", 0, "score", 0)));
        String key = result == 1 ? "win" : result == 2 ? "lose" : "draw";
        pk.put(key, intOf(pk.get(key)) + 1);
        if (score > 0) pk.put("score", (4 * intOf(pk.get("score")) + score) / 5);
    }

    /** A PK starts against the opponent's best record of the mission. */
    private static Object startPk(Call c) throws ApiError {
        Map<String, Object> u = c.user();
        Map<String, Object> rival = best(c.store(), c.param("pkUid"), c.param("missionId"), 0);
        if (rival == null) throw new ApiError(NOT_FOUND, "对方还没有这一关的录音");
        rival.put("pkNum", intOf(rival.get("pkNum")) + 1);
        String pkId = "p" + c.store().nextId();
        c.store().table("pks").add(obj("pkId", pkId, "uid", id(u), "pkUid", c.param("pkUid"), "lessonId", rival.get("lessonId"),
                "missionId", rival.get("missionId"), "pkScore", rival.get("score"), "myScore", null, "time", now()));
        return obj("pkId", pkId);
    }

    /** A PK as one of its two players sees it: 2 won, 3 drawn, 1 lost, and the coins of each side. */
    private static Object pkResult(Call c) throws ApiError {
        String me = id(c.user());
        Map<String, Object> pk = need(c, "pks", "pkId", c.param("pkId"));
        boolean challenger = me.equals(pk.get("uid"));
        if (!challenger && !me.equals(pk.get("pkUid"))) throw new ApiError(NOT_FOUND, "这不是你的PK");
        if (pk.get("myScore") == null) throw new ApiError(NOT_FOUND, "PK还没有结束");
        int mine = intOf(pk.get(challenger ? "myScore" : "pkScore")), other = intOf(pk.get(challenger ? "pkScore" : "myScore"));
        int result = mine > other ? 2 : mine == other ? 3 : 1;
        Map<String, Object> rival = user(c.store(), pk.get(challenger ? "pkUid" : "uid"));
        int coins = result == 2 ? 15 : result == 1 ? -10 : 0;
        // the page puts the sign of the learner's own coins before them ("失败-10")
        return obj("pkId", pk.get("pkId"), "lessonId", pk.get("lessonId"), "missionId", pk.get("missionId"), "myScore", mine,
                "myCoins", Math.abs(coins), "pkUid", rival.get("id"), "pkNickName", rival.get("nickName"), "pkAvatar", abs(c, rival.get("avatar")),
                "pkScore", other, "pkCoins", result == 2 ? -10 : result == 1 ? 15 : 0, "pkCoinPerfect", 0, "pkRate", pkRateOf(rival),
                "pkResult", result);
    }

    /** The opponent's best record of the mission, for the PK: score, sentences' scores, voices. */
    private static Object opponent(Call c) throws ApiError {
        Map<String, Object> r = best(c.store(), c.param("uid"), c.param("missionId"), 0);
        if (r == null) throw new ApiError(NOT_FOUND, "对方还没有这一关的录音");
        Map<String, Object> who = user(c.store(), r.get("uid"));
        return obj("lessonId", r.get("lessonId"), "lastPoint", r.get("score"), "sentenceScore", r.get("sentenceScores"),
                "voiceZipPath", abs(c, r.get("voiceZip")), "followStatus", follows(c.store(), viewerId(c), id(who)),
                "pkRate", pkRateOf(who), "nick", who.get("nickName"), "avatar", abs(c, who.get("avatar")));
    }

    /** Learners with a recorded best on the mission, the closest to the score first. */
    private static Object pkUsers(Call c) {
        String me = viewerId(c);
        int score = intOf(c.param("score"));
        List<Object> list = new ArrayList<>();
        List<Map<String, Object>> rows = board(c.store(), c.param("missionId"), 0);
        rows.sort(Comparator.comparingInt(r -> Math.abs(intOf(r.get("score")) - score)));
        for (Map<String, Object> r : rows) {
            if (r.get("uid").equals(me) || r.get("voiceZip") == null || list.size() == 9) continue;
            Map<String, Object> who = user(c.store(), r.get("uid"));
            Object goal = who.get("ext") instanceof Map ? map(who, "ext").get("studyGoal") : null;
            int edu = goal instanceof Map ? intOf(((Map<?, ?>) goal).get("eduLevel")) : 3;
            list.add(obj("userId", who.get("id"), "nick", who.get("nickName"), "avatar", abs(c, who.get("avatar")),
                    "eduLevel", EDU_LEVELS[edu >= 1 && edu <= 5 ? edu - 1 : 2], "isFocus", follows(c.store(), me, id(who)),
                    "pkRate", pkRateOf(who)));
        }
        return obj("pkUsers", list);
    }

    /** The first pass of a mission's quiz gives 20 experience, and maybe a level. */
    private static Object passExam(Call c) throws ApiError {
        Map<String, Object> u = c.user();
        need(c, "missions", "missionId", c.param("missionId"));
        int gained = c.store().map("examPasses").putIfAbsent(id(u) + ":" + c.param("missionId"), now()) == null ? 20 : 0;
        int was = intOf(u.get("empiricLevel"));
        u.put("exp", intOf(u.get("exp")) + gained);
        int[] level = TaskApi.level(c.store(), u);
        return obj("levelUp", level[0] > was, "currLevel", level[0], "currEmpiricValue", level[1], "nextEmpiricValue", level[2], "exp", gained,
                "matchRate", level[3] + "%");
    }

    /** Keeps the shared recording and gives the share's text and page. */
    private static Object share(Call c) throws ApiError {
        Map<String, Object> u = c.user();
        Map<String, Object> m = need(c, "missions", "missionId", c.param("missionId"));
        String id = "s" + c.store().nextId();
        Map<String, Object> row = obj("id", id, "uid", id(u), "missionId", m.get("missionId"), "score", intOf(c.param("score")),
                "voiceZip", c.param("file").isEmpty() ? null : c.param("file"), "shareType", intOf(c.param("shareType")),
                "pkUid", c.param("pkUid"), "pkScore", intOf(c.param("pkScore")), "pkResult", intOf(c.param("pkResult")), "time", now(),
                "rewarded", false);
        c.store().table("missionShares").add(row);
        String con = intOf(c.param("shareType")) == 2
                ? "我在【" + m.get("missionName") + "】PK中拿到" + row.get("score") + "分，"
                        + (intOf(c.param("pkResult")) == 1 ? "赢了！" : "快来帮我报仇！")
                : "我在【" + m.get("missionName") + "】闯关中拿到" + row.get("score") + "分，快来挑战我吧！";
        return obj("recordId", id, "con", con, "url", c.url("/api/CourseService/showRecord?recordId=" + id));
    }

    /** 10 coins for the first share of a mission. */
    private static Object shared(Call c) throws ApiError {
        Map<String, Object> u = c.user();
        Map<String, Object> row = need(c, "missionShares", "id", c.param("recordId"));
        if (!id(u).equals(row.get("uid"))) throw new ApiError(NOT_FOUND, "没有这次分享");
        for (Map<String, Object> r : where(c.store(), "missionShares", "missionId", row.get("missionId"))) {
            if (r.get("uid").equals(id(u)) && Boolean.TRUE.equals(r.get("rewarded"))) {
                throw new ApiError(DONE, "这一关已经领过分享奖励了");
            }
        }
        row.put("rewarded", true);
        gold(c, u, 10, "分享闯关", str(c.store().find("missions", "missionId", row.get("missionId")).get("missionName")));
        return null;
    }

    /** The page a shared result links to. */
    private static Object recordPage(Call c) throws ApiError {
        Map<String, Object> row = need(c, "missionShares", "id", c.param("recordId"));
        Map<String, Object> m = need(c, "missions", "missionId", str(row.get("missionId"))), who = user(c.store(), row.get("uid"));
        String voice = row.get("voiceZip") == null ? "" : "<a href=\"" + abs(c, row.get("voiceZip")) + "\">录音</a>";
        c.html = "<html><meta charset=\"utf-8\"><body><h3>" + who.get("nickName") + " · " + m.get("missionName") + "</h3><p>"
                + row.get("score") + "分</p>" + voice + "</body></html>";
        return null;
    }

    private static Object userRecords(Call c) throws ApiError {
        return obj("list", records(c, c.param("userId").isEmpty() ? id(c.user()) : c.param("userId")));
    }

    /** The user's best of each mission, the newest first, 20 a page (also their home page's voiceList). */
    static List<Object> records(Call c, String uid) {
        List<Map<String, Object>> bests = new ArrayList<>();
        for (Map<String, Object> m : c.store().table("missions")) {
            Map<String, Object> b = best(c.store(), uid, str(m.get("missionId")), 0);
            if (b != null) bests.add(b);
        }
        bests.sort(Comparator.comparingLong(r -> -longOf(r.get("time"))));
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> r : page(c, bests, 20)) {
            Map<String, Object> m = c.store().find("missions", "missionId", r.get("missionId"));
            list.add(recordBean(c, r, r.get("lessonId"), m.get("missionId"), m.get("missionName"), m.get("missionNameEn"),
                    "", unlocked(c.store(), viewerId(c), m)));
        }
        return list;
    }

    /** 1 when the viewer may play the mission: the lesson's first, or the one after a mission they passed (60 or more). */
    private static int unlocked(Store st, String viewer, Map<String, Object> m) {
        Map<String, Object> before = null;
        for (Map<String, Object> o : where(st, "missions", "lessonId", m.get("lessonId"))) {
            if (o == m) break;
            before = o;
        }
        Map<String, Object> b = before == null ? null : best(st, viewer, str(before.get("missionId")), 0);
        return before == null || intOf(before.get("dialogType")) == 3 || b != null && intOf(b.get("score")) >= 60 ? 1 : 0;
    }

    /** A recording as the records page (RecordBean) lists it. */
    static Map<String, Object> recordBean(Call c, Map<String, Object> r, Object lessonId, Object missionId, Object cn, Object en,
            Object answerId, int unlock) {
        String me = viewerId(c);
        return obj("lessonId", lessonId, "missionId", missionId, "missionUserId", r.get("uid"), "cnName", cn, "enName", en,
                "missionScore", r.get("score"), "missionVoice", abs(c, r.get("voiceUrl")), "voiceKey", r.get("voiceKey"),
                "likeNum", likes(r).size(), "likeStatus", likes(r).contains(me), "commentNums", 0, "answerId", answerId, "unlock", unlock);
    }

    /** The mission's board since the time: each learner's best, and the viewer's own place. */
    private static Object missionBoard(Call c, long since) {
        String me = viewerId(c), mission = c.param("missionId");
        List<Map<String, Object>> rows = board(c.store(), mission, since);
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> r : rows.subList(0, Math.min(100, rows.size()))) list.add(rankRow(c, r, me));
        Map<String, Object> mine = best(c.store(), me, mission, since);
        Map<String, Object> myRank = obj("rank", -1, "highestScore", "0", "likeNumber", 0, "likeStatus", false);
        if (mine != null) {
            myRank = obj("rank", place(rows, me), "highestScore", String.valueOf(mine.get("score")), "voiceUrl", abs(c, mine.get("voiceUrl")),
                    "voiceKey", mine.get("voiceKey"), "voiceTime", mine.get("time"), "likeNumber", likes(mine).size(),
                    "likeStatus", likes(mine).contains(me));
        }
        return obj("myRank", myRank, "rankList", list);
    }

    /** For each mission id in order: how many learners it has and its top five. */
    private static Object topLists(Call c) {
        List<Object> tops = new ArrayList<>();
        for (String id : c.param("ids").split(",")) {
            Map<String, Object> m = c.store().find("missions", "missionId", id.trim());
            List<Map<String, Object>> rows = board(c.store(), id.trim(), 0);
            List<Object> five = new ArrayList<>();
            for (Map<String, Object> r : rows.subList(0, Math.min(5, rows.size()))) five.add(rankRow(c, r, null));
            tops.add(obj("userNumber", rows.size(), "rankData", five, "missionName", m == null ? "" : m.get("missionName"),
                    "missionNameEn", m == null ? "" : m.get("missionNameEn"), "dialogType", m == null ? 1 : m.get("dialogType")));
        }
        return obj("top5Data", tops);
    }

    /** Learners by missions passed (or coins earned) in the period, and where the viewer stands. */
    private static Object totals(Call c, long period, boolean coins) {
        long since = now() - period;
        Map<String, Integer> count = new HashMap<>();
        if (coins) {
            for (Map<String, Object> r : c.store().table("coinLog")) {
                if (longOf(r.get("addTime")) >= since && intOf(r.get("gold")) > 0) {
                    count.merge(str(r.get("uid")), intOf(r.get("gold")), Integer::sum);
                }
            }
        } else {
            Map<String, java.util.Set<Object>> passed = new HashMap<>();
            for (Map<String, Object> r : c.store().table("missionRecords")) {
                if (longOf(r.get("time")) >= since && intOf(r.get("score")) >= 60) {
                    passed.computeIfAbsent(str(r.get("uid")), k -> new java.util.HashSet<>()).add(r.get("missionId"));
                }
            }
            passed.forEach((k, v) -> count.put(k, v.size()));
        }
        List<Map<String, Object>> users = new ArrayList<>(c.store().table("users"));
        users.sort(Comparator.comparingInt(u -> -count.getOrDefault(id(u), 0)));
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> u : users) {
            if (count.getOrDefault(id(u), 0) > 0 && list.size() < 50) {
                list.add(obj("uid", id(u), "nickName", u.get("nickName"), "avatar", abs(c, u.get("avatar")), "count", count.get(id(u))));
            }
        }
        Map<String, Object> me = viewer(c), userRank = null;
        if (me != null) {
            int mine = count.getOrDefault(id(me), 0), below = 0;
            for (Map<String, Object> u : users) if (u != me && count.getOrDefault(id(u), 0) < mine) below++;
            String zero = coins ? "这段时间还没有获得金币，快去练习吧" : "这段时间还没有闯关，快去练习吧";
            userRank = obj("rank", mine == 0 ? 0 : users.indexOf(me) + 1, "count", mine,
                    "beat", users.size() < 2 ? 1.0 : (double) below / (users.size() - 1),
                    "avatar", abs(c, me.get("avatar")), "nickName", me.get("nickName"), "zeroDesc", zero);
        }
        SimpleDateFormat day = new SimpleDateFormat("MM.dd");
        String week = day.format(new Date((now() - WEEK + 86400) * 1000)) + "-" + day.format(new Date(now() * 1000));
        return obj("rankList", list, "userRank", userRank, "showTime", obj("weekMission", week, "weekGold", week,
                "monthMission", day.format(new Date((now() - MONTH + 86400) * 1000)) + "-" + day.format(new Date(now() * 1000))));
    }

    /** number 1 likes the recording (by its voiceKey, or the user's best of the mission), -1 takes it back. */
    private static Object like(Call c) throws ApiError {
        String me = id(c.user()), key = c.param("url");
        Map<String, Object> r = null;
        for (String t : new String[] {"missionRecords", "specialAnswers", "answers"}) {
            if (r == null && !key.isEmpty()) r = c.store().find(t, "voiceKey", key);
        }
        if (r == null) r = best(c.store(), c.param("userId"), c.param("missionId"), 0);
        if (r == null) throw new ApiError(NOT_FOUND, "录音不存在");
        List<Object> likes = likes(r);
        likes.remove(me);
        if (intOf(c.param("number")) > 0) likes.add(me);
        return obj("likeNumber", likes.size());
    }

    private static Map<String, Object> rankRow(Call c, Map<String, Object> r, String me) {
        Map<String, Object> who = user(c.store(), r.get("uid"));
        return obj("userId", who.get("id"), "missionId", r.get("missionId"), "nickName", who.get("nickName"), "avatar", abs(c, who.get("avatar")),
                "score", String.valueOf(r.get("score")), "voiceUrl", abs(c, r.get("voiceUrl")), "voiceKey", r.get("voiceKey"),
                "voiceTime", r.get("time"), "likeNumber", likes(r).size(), "likeStatus", likes(r).contains(me), "pkNum", intOf(r.get("pkNum")));
    }

    /** The learner's best row of the mission since the time (the earlier of equal scores), or null. */
    static Map<String, Object> best(Store st, String uid, String missionId, long since) {
        Map<String, Object> best = null;
        for (Map<String, Object> r : st.table("missionRecords")) {
            if (!str(r.get("uid")).equals(uid) || !str(r.get("missionId")).equals(missionId) || longOf(r.get("time")) < since) continue;
            if (best == null || intOf(r.get("score")) > intOf(best.get("score"))) best = r;
        }
        return best;
    }

    /** Each learner's best row of the mission since the time, the highest first (the earlier first on ties). */
    private static List<Map<String, Object>> board(Store st, String missionId, long since) {
        Map<Object, Map<String, Object>> bests = new java.util.LinkedHashMap<>();
        for (Map<String, Object> r : where(st, "missionRecords", "missionId", missionId)) {
            bests.putIfAbsent(r.get("uid"), best(st, str(r.get("uid")), missionId, since));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> r : bests.values()) if (r != null) rows.add(r);
        rows.sort(Comparator.comparingInt((Map<String, Object> r) -> -intOf(r.get("score"))).thenComparingLong(r -> longOf(r.get("time"))));
        return rows;
    }

    /** The learner's place (from 1) on the board, 0 when not on it. */
    private static int place(List<Map<String, Object>> rows, String uid) {
        for (int i = 0; i < rows.size(); i++) if (str(rows.get(i).get("uid")).equals(uid)) return i + 1;
        return 0;
    }

    private static Object pkRateOf(Map<String, Object> u) {
        Object ext = u.get("ext");
        Object pk = ext instanceof Map ? ((Map<?, ?>) ext).get("pkRate") : null;
        return pk != null ? pk : obj("win", 0, "lose", 0, "draw", 0, "score", 0);
    }

    /**
     * Joins a recordings zip's entries, in order, into one voice file under <data dir>/upload/
     * named after the zip, and gives its path: WAV recordings (the app's) under the first one's
     * header, whose lengths the recorder leaves open, other audio (MP3 frames) end to end. Null
     * when the zip can't be read.
     */
    static String joinVoices(String zipUrl) {
        File zip = local(zipUrl);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] b = in.readAllBytes();
                boolean wav = b.length > 44 && new String(b, 0, 4, "ISO-8859-1").equals("RIFF");
                out.write(b, out.size() > 0 && wav ? 44 : 0, b.length - (out.size() > 0 && wav ? 44 : 0));
            }
            byte[] all = out.toByteArray();
            String name = zip.getName().replace(".zip", "") + "_voice" + (all.length > 4 && new String(all, 0, 4,
                    "ISO-8859-1").equals("RIFF") ? ".wav" : ".mp3");
            File dir = new File(dataDir, "upload");
            dir.mkdirs();
            Files.write(new File(dir, name).toPath(), all);
            return "/upload/" + name;
        } catch (IOException e) {
            return null;
        }
    }

    /** The learner's recording of a topic's mission is her answer on the topic: the last one she sent. */
    private static void answer(Store st, String uid, Map<String, Object> topic, String voice) {
        Map<String, Object> a = null;
        for (Map<String, Object> x : where(st, "answers", "topicId", topic.get("topicId"))) if (uid.equals(x.get("uid"))) a = x;
        if (a == null) st.table("answers").add(a = obj("answerId", String.valueOf(st.nextId()), "topicId", topic.get("topicId"), "uid", uid,
                "likes", new ArrayList<>()));
        File f = local(voice);
        long seconds = 1;
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] head = in.readNBytes(44);
            int byteRate = java.nio.ByteBuffer.wrap(head).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt(28);
            if (head.length == 44 && head[0] == 'R' && byteRate > 0) seconds = Math.max(1, Math.round((f.length() - 44) / (double) byteRate));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        a.put("voiceUrl", voice);
        a.put("voiceKey", "answer-" + a.get("answerId"));
        a.put("timeLength", seconds);
        a.put("upTime", now());
    }

    /** The file behind an address of this server (an upload or a seeded static file). */
    private static File local(String url) {
        int at = url.indexOf("/upload/");
        if (at >= 0) return new File(dataDir, url.substring(at + 1));
        at = url.indexOf("/static/");
        return new File(seedDir, at < 0 ? url : url.substring(at + 1));
    }
}
