/*
 * Stand-in: part of the backend stand-in (see BackendServer). The lessons: the catalogue and its
 * albums, the learner's own lessons with their progress, a lesson's missions merged with the
 * learner's scores (each mission's package is a zip under /static/lesson/, its quiz is made from
 * the sentences' "[word#meaning]" marks), the coins of practised sentences, the home page's
 * recommendations and flash sale, and the lesson and topic search. Tables: lessons, lessonAlbums,
 * missions, userLessons, recFocus, recSections, flashSales (of a goods or an open course); maps
 * sentenceGold, lessonShares. Topics, goods and open courses are shown as CommunityApi and
 * OpenClassApi show them. Seeded times of less than 10^9 s are taken as offsets from the first
 * start. Also the helpers the other Api classes share.
 */
package backend;

import static backend.TaskApi.gold;

import backend.BackendServer.ApiError;
import backend.BackendServer.Call;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LessonApi {
    static final int NOT_FOUND = 10004, DONE = 10002, NO_GOLD = 10005;
    private static final Pattern MARK = Pattern.compile("\\[([^#\\]]*)(?:#([^\\]]*))?\\]");
    private static final String[] TIMES = {"time", "upTime", "addTime", "revTime", "saleStartTime", "saleEndTime"};
    private static final String[] OWN_TABLES = {"userLessons", "missionRecords", "pks", "specialAnswers", "audios", "flashSales"};

    static void register(BackendServer s) {
        Store st = s.store;
        long now = now();
        for (String t : OWN_TABLES) {
            for (Map<String, Object> r : st.table(t)) {
                for (String k : TIMES) {
                    long at = r.get(k) instanceof Number ? ((Number) r.get(k)).longValue() : Long.MAX_VALUE;
                    if (Math.abs(at) < 1000000000L) r.put(k, now + at);
                }
            }
        }
        st.map("examPasses").replaceAll((k, v) -> v instanceof Number && ((Number) v).longValue() < 0 ? now + ((Number) v).longValue() : v);
        Map<String, BackendServer.Handler> h = s.handlers;
        h.put("CourseService/getUserLesson", LessonApi::userLessons);
        h.put("CourseService/getAllLesson", LessonApi::allLessons);
        h.put("CourseService/getLessonDetail", LessonApi::detail);
        h.put("CourseService/addLesson", c -> {
            addLesson(c.store(), id(c.user()), need(c, "lessons", "courseId", c.param("lessonId")));
            return null;
        });
        h.put("CourseService/delLesson", c -> {
            String uid = id(c.user());
            c.store().table("userLessons").removeIf(r -> uid.equals(r.get("uid")) && c.param("lessonId").equals(r.get("lessonId")));
            return null;
        });
        h.put("CourseService/setHobby", c -> {
            Map<String, Object> u = c.user();
            u.put("hobby", c.param("hobby"));
            u.put("checkHobby", 1);
            return null;
        });
        h.put("CourseService/addUserGold", c -> sentenceGold(c, "curGold"));
        h.put("CourseService/addHardGold", c -> sentenceGold(c, "hardGold"));
        h.put("CourseService/shareFinishMission", LessonApi::shareFinished);
        h.put("Recommend/getRecIndex", LessonApi::recommend);
        h.put("Recommend/recByTag", LessonApi::moreLessons);
        h.put("Recommend/getFlashSale", LessonApi::flashSale);
        h.put("Recommend/getRecDetail", c -> obj("lessonList", lessons(c, "albumId", c.param("albumId"))));
        h.put("Search/lessonSearch", LessonApi::search);
        h.put("Search/topicSearch", LessonApi::topicSearch);
    }

    /** The learner's lessons, the last added first, with the share of their missions passed. */
    private static Object userLessons(Call c) throws ApiError {
        String uid = id(c.user());
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> r : where(c.store(), "userLessons", "uid", uid)) {
            Map<String, Object> l = c.store().find("lessons", "courseId", r.get("lessonId"));
            if (l != null) list.add(0, lessonView(c, l, uid));
        }
        return obj("lessonList", list);
    }

    /** The lessons changed since lastUpdateTime (all for "-1"), the ids the learner has done, the albums. */
    private static Object allLessons(Call c) {
        long since = longOf(c.param("lastUpdateTime"));
        long last = since;
        String uid = viewerId(c);
        List<Object> list = new ArrayList<>(), done = new ArrayList<>();
        for (Map<String, Object> l : c.store().table("lessons")) {
            long version = longOf(l.get("version"));
            last = Math.max(last, version);
            if (version > since) list.add(lessonView(c, l, uid));
            if (rate(c.store(), uid, str(l.get("courseId"))) >= 1) done.add(l.get("courseId"));
        }
        return obj("lessonList", list, "doneLessonIds", done, "lessonAlbums", albums(c), "lastUpdateTime", String.valueOf(last));
    }

    private static Object detail(Call c) throws ApiError {
        Map<String, Object> l = need(c, "lessons", "courseId", c.param("lessonId"));
        String uid = viewerId(c);
        Map<String, Object> info = lessonView(c, l, uid);
        List<Object> missions = new ArrayList<>();
        int gold = 0, stars = 0;
        for (Map<String, Object> m : where(c.store(), "missions", "lessonId", l.get("courseId"))) {
            Map<String, Object> v = MissionApi.missionView(c, m, uid);
            stars += intOf(v.get("curStar"));
            for (Object o : (List<?>) v.get("sentenceList")) {
                Map<String, Object> s = cast(o);
                gold += intOf(s.get("curGold")) + intOf(s.get("hardGold"));
            }
            missions.add(v);
        }
        info.put("curGold", gold);
        info.put("curStar", stars);
        return obj("lessonInfo", info, "missionList", missions);
    }

    /**
     * A practised sentence's score is worth a coin for every 10 points over 50, at most 5 at each
     * level (practice and hard); the learner gets what that adds to the sentence's coins so far.
     */
    private static Object sentenceGold(Call c, String level) throws ApiError {
        Map<String, Object> u = c.user();
        String sid = c.param("sentenceId");
        Map<String, Object> sentence = null;
        for (Map<String, Object> m : c.store().table("missions")) {
            for (Object s : (List<?>) m.get("sentenceList")) if (sid.equals(((Map<?, ?>) s).get("sentenceId"))) sentence = cast(s);
        }
        if (sentence == null) throw new ApiError(NOT_FOUND, "没有这个句子");
        int score = intOf(c.param("score"));
        int worth = score < 60 ? 0 : Math.min(5, (score - 50) / 10);
        String key = id(u) + ":" + sid;
        Map<String, Object> had = cast(c.store().map("sentenceGold").computeIfAbsent(key, k -> obj("curGold", 0, "hardGold", 0)));
        int gained = Math.max(0, worth - intOf(had.get(level)));
        had.put(level, intOf(had.get(level)) + gained);
        if (gained > 0) gold(c, u, gained, "练习句子", String.valueOf(sentence.get("sentenceCn")));
        return obj("gold", gained);
    }

    /** 20 coins, once, for sharing a lesson the learner has finished. */
    private static Object shareFinished(Call c) throws ApiError {
        Map<String, Object> u = c.user();
        Map<String, Object> l = need(c, "lessons", "courseId", c.param("lessonId"));
        if (rate(c.store(), id(u), str(l.get("courseId"))) < 1) throw new ApiError(AccountApi.BAD_INPUT, "还没有完成这个课程");
        if (c.store().map("lessonShares").putIfAbsent(id(u) + ":" + l.get("courseId"), now()) != null) {
            throw new ApiError(DONE, "已经领取过分享奖励");
        }
        gold(c, u, 20, "分享通关课程", String.valueOf(l.get("courseName")));
        return null;
    }

    /** The banners, the albums and, for each section's category, its lessons. */
    private static Object recommend(Call c) {
        List<Object> sections = new ArrayList<>();
        for (Map<String, Object> s : c.store().table("recSections")) {
            Map<String, Object> v = copy(s);
            v.put("lessons", lessons(c, "courseType", s.get("category")));
            sections.add(v);
        }
        return obj("albums", albums(c), "focus", focus(c, "recFocus"), "sections", sections);
    }

    /** "换一批": the times-th batch of four lessons, the most learnt first, round the catalogue. */
    private static Object moreLessons(Call c) {
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> l : c.store().table("lessons")) all.add(lessonView(c, l, null));
        all.sort(Comparator.comparingInt(l -> -intOf(l.get("lessonHeat"))));
        List<Object> batch = new ArrayList<>();
        int start = Math.max(0, intOf(c.param("times")) - 1) * 4;
        for (int i = 0; i < Math.min(4, all.size()); i++) batch.add(all.get((start + i) % all.size()));
        return obj("list", batch);
    }

    /** The goods and open courses whose flash sale is on now, at the sale price, with the sale's window (seconds). */
    private static Object flashSale(Call c) {
        List<Object> goods = new ArrayList<>(), courses = new ArrayList<>();
        String uid = viewerId(c);
        for (Map<String, Object> f : c.store().table("flashSales")) {
            Map<String, Object> g = c.store().find("goods", "goodsId", f.get("goodsId")), k = c.store().find("courses", "courseId", f.get("courseId"));
            if (g == null && k == null || longOf(f.get("saleStartTime")) > now() || longOf(f.get("saleEndTime")) <= now()) continue;
            Map<String, Object> v = g != null ? OpenClassApi.goodsView(c, g, uid) : OpenClassApi.courseView(c, k, uid);
            v.putAll(f);
            if (g != null) v.put("courseName", g.get("goodsName"));
            (g != null ? goods : courses).add(v);
        }
        return obj("goodsList", goods, "openCourseList", courses);
    }

    /** Lessons whose name or description holds the word, ten a page. */
    private static Object search(Call c) {
        String word = c.param("word").toLowerCase(Locale.ROOT);
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> l : c.store().table("lessons")) {
            String text = (l.get("courseName") + " " + l.get("courseNameEn") + " " + l.get("courseDesc")).toLowerCase(Locale.ROOT);
            if (!word.isEmpty() && text.contains(word)) found.add(lessonView(c, l, viewerId(c)));
        }
        return obj("lessonList", page(c, found, 10), "maxPage", Math.max(1, (found.size() + 9) / 10),
                "page", Math.max(1, intOf(c.param("page"))), "word", c.param("word"));
    }

    private static Object topicSearch(Call c) {
        String word = c.param("word").toLowerCase(Locale.ROOT);
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> t : c.store().table("topics")) {
            String text = (t.get("title") + " " + t.get("descriptionCn") + " " + t.get("descriptionEn")).toLowerCase(Locale.ROOT);
            if (!word.isEmpty() && text.contains(word)) found.add(CommunityApi.topicView(c, t));
        }
        return obj("topicList", found);
    }

    private static List<Object> lessons(Call c, String field, Object value) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> l : where(c.store(), "lessons", field, value)) list.add(lessonView(c, l, null));
        return list;
    }

    private static List<Object> albums(Call c) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> a : c.store().table("lessonAlbums")) {
            list.add(obj("id", a.get("id"), "name", a.get("name"), "icon", abs(c, a.get("icon"))));
        }
        return list;
    }

    /** Banners as the app reads them: ext as JSON text, the picture's address absolute. */
    static List<Object> focus(Call c, String table) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> f : c.store().table(table)) {
            list.add(obj("type", f.get("type"), "title", f.get("title"), "ext", Json.write(f.get("ext")), "url", abs(c, f.get("url"))));
        }
        return list;
    }

    /** A lesson as LessonBean reads it; with a learner, the progress and when it became theirs. */
    static Map<String, Object> lessonView(Call c, Map<String, Object> l, String uid) {
        Map<String, Object> v = copy(l);
        v.remove("version");
        v.put("coursePic", abs(c, l.get("coursePic")));
        java.util.Set<Object> learners = new java.util.HashSet<>();
        for (Map<String, Object> r : where(c.store(), "missionRecords", "lessonId", l.get("courseId"))) learners.add(r.get("uid"));
        v.put("lessonHeat", learners.size());
        Map<String, Object> mine = null;
        for (Map<String, Object> r : where(c.store(), "userLessons", "lessonId", l.get("courseId"))) if (r.get("uid").equals(uid)) mine = r;
        v.put("updateTime", mine == null ? 0 : mine.get("addTime"));
        v.put("rate", uid == null ? 0 : rate(c.store(), uid, str(l.get("courseId"))));
        return v;
    }

    /** The share of the lesson's missions whose best score is a pass (60). */
    static double rate(Store st, String uid, String lessonId) {
        List<Map<String, Object>> missions = where(st, "missions", "lessonId", lessonId);
        int passed = 0;
        for (Map<String, Object> m : missions) {
            Map<String, Object> best = MissionApi.best(st, uid, str(m.get("missionId")), 0);
            if (best != null && intOf(best.get("score")) >= 60) passed++;
        }
        return missions.isEmpty() ? 0 : (double) passed / missions.size();
    }

    static void addLesson(Store st, String uid, Map<String, Object> lesson) {
        for (Map<String, Object> r : where(st, "userLessons", "uid", uid)) if (r.get("lessonId").equals(lesson.get("courseId"))) return;
        st.table("userLessons").add(obj("uid", uid, "lessonId", lesson.get("courseId"), "addTime", now()));
    }

    /** The mission's quiz (RedOffFragment): match the marked words, fill one in, read the last sentence. */
    static String exam(Map<String, Object> mission) {
        List<String[]> words = new ArrayList<>();
        List<Map<String, Object>> sentences = new ArrayList<>();
        for (Object s : (List<?>) mission.get("sentenceList")) {
            sentences.add(cast(s));
            Matcher m = MARK.matcher(str(((Map<?, ?>) s).get("sentenceEn")));
            while (m.find()) if (m.group(2) != null) words.add(new String[] {m.group(1), m.group(2)});
        }
        List<Object> exams = new ArrayList<>();
        if (words.size() < 2 || sentences.isEmpty()) return Json.write(exams);
        List<Object> pairs = new ArrayList<>(), options = new ArrayList<>();
        for (String[] w : words.subList(0, Math.min(4, words.size()))) {
            pairs.add(obj("en", w[0], "cn", w[1]));
            options.add(w[0]);
        }
        exams.add(Json.write(obj("t", 1, "content", pairs)));
        Map<String, Object> first = sentences.get(0), last = sentences.get(sentences.size() - 1);
        exams.add(Json.write(obj("t", 2, "sentenceEn", str(first.get("sentenceEn")).replaceAll(MARK.pattern(), "[$1]"),
                "sentenceCn", first.get("sentenceCn"), "options", Json.write(options))));
        exams.add(Json.write(obj("t", 3, "sentenceEn", str(last.get("sentenceEn")).replaceAll(MARK.pattern(), "[$1]"),
                "decode", plain(last.get("sentenceEn")), "sentenceCn", last.get("sentenceCn"), "mp3Url", last.get("mp3Url"))));
        return Json.write(exams);
    }

    /** The sentence without its marks. */
    static String plain(Object sentenceEn) {
        return str(sentenceEn).replaceAll(MARK.pattern(), "$1");
    }

    static Map<String, Object> need(Call c, String table, String field, String value) throws ApiError {
        Map<String, Object> r = c.store().find(table, field, value);
        if (r == null) throw new ApiError(NOT_FOUND, "内容不存在或已下线");
        return r;
    }

    /** The "page" (from 1) of the list, size a page. */
    static <T> List<T> page(Call c, List<T> all, int size) {
        int from = Math.min(all.size(), (Math.max(1, intOf(c.param("page"))) - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    static List<Map<String, Object>> where(Store st, String table, String field, Object value) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> r : st.table(table)) {
            if (value != null && value.toString().equals(String.valueOf(r.get(field)))) list.add(r);
        }
        return list;
    }

    /** The signed-in user, or null for a guest (a call that carries no session). */
    static Map<String, Object> viewer(Call c) {
        return c.sid == null && c.params.get("token") == null ? null : c.user();
    }

    /** The signed-in user's id, or "" for a guest. */
    static String viewerId(Call c) {
        Map<String, Object> u = viewer(c);
        return u == null ? "" : id(u);
    }

    static Map<String, Object> user(Store st, Object uid) {
        Map<String, Object> u = st.find("users", "id", uid);
        return u != null ? u : obj("id", uid, "nickName", "", "avatar", "");
    }

    /** The ids of the users who like the record. */
    @SuppressWarnings("unchecked")
    static List<Object> likes(Map<String, Object> r) {
        return (List<Object>) r.computeIfAbsent("likes", k -> new ArrayList<>());
    }

    /** Whether the user follows the other (the user centre's table "follows"). */
    static boolean follows(Store st, String from, Object to) {
        for (Map<String, Object> f : st.table("follows")) if (str(f.get("from")).equals(from) && str(f.get("to")).equals(str(to))) return true;
        return false;
    }

    /** A path of this server ("/static/...", "/upload/...") as an address the app can load. */
    static String abs(Call c, Object path) {
        return path instanceof String && ((String) path).startsWith("/") ? c.url((String) path) : (String) path;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }

    static Map<String, Object> copy(Map<String, Object> m) {
        return cast(Json.parse(Json.write(m)));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object m) {
        return (Map<String, Object>) m;
    }

    static Map<String, Object> map(Map<String, Object> m, String key) {
        return cast(m.get(key));
    }

    static String id(Map<String, Object> u) {
        return String.valueOf(u.get("id"));
    }

    static String str(Object v) {
        return v == null ? "" : v.toString();
    }

    static int intOf(Object v) {
        return (int) longOf(v);
    }

    static long longOf(Object v) {
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return v == null ? 0 : (long) Double.parseDouble(v.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static int today() {
        return (int) ((now() + 28800) / 86400);
    }
}
