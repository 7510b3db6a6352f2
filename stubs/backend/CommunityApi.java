/*
 * Stand-in: part of the backend stand-in (see BackendServer). The community: speaking topics with
 * users' voice answers and the comments on them (Topic/*, Answer/*), and the forum's tags, posts,
 * comments and likes (Forum/*). Tables: topics, answers, answerComments, postTags, posts,
 * postComments, tipOffs; teachers are users ("isTeacher", their profile the introduction). A like is
 * the user's id in a record's "likes"; follows are read from the user centre's table "follows"
 * ({from, to}). Seeded times relative to the first start are fixed then (see fixTimes). A topic is
 * the challenge of the mission of its id: a recording uploaded for that mission is the learner's
 * answer (MissionApi.upload); a comment on an answer is a message (type 3) to its author.
 */
package backend;

import static backend.LessonApi.*;

import backend.BackendServer.ApiError;
import backend.BackendServer.Call;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class CommunityApi {
    static final int NOT_ALLOWED = 10403;
    /** POST_PAGE: the posts of a page of a post list, few enough that the seeded posts fill two. */
    static final int PAGE = 20, POST_PAGE = 2, ID_WINDOW = 100;
    static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    static void register(BackendServer s) {
        fixTimes(s.store(), "topics", "answers", "answerComments", "posts", "postComments");
        Map<String, BackendServer.Handler> h = s.handlers;
        h.put("Topic/getTopics", CommunityApi::topics);
        h.put("Topic/tipOff", CommunityApi::tipOff);
        h.put("Answer/getAnswerNew", c -> answers(c, false));
        h.put("Answer/getAnswerHot", c -> answers(c, true));
        h.put("Answer/getAnswerComments", CommunityApi::answerComments);
        h.put("Answer/comment", CommunityApi::comment);
        h.put("Answer/delComment", c -> delete(c, "answerComments"));
        h.put("Forum/getIndex", CommunityApi::forumIndex);
        h.put("Forum/getAllPostList", c -> postList(c, null));
        h.put("Forum/getTagPostList", c -> postList(c, c.param("tagId")));
        h.put("Forum/getPostDetail", CommunityApi::postDetail);
        h.put("Forum/getPostCommentList", CommunityApi::postComments);
        h.put("Forum/postComment", CommunityApi::postComment);
        h.put("Forum/delPostComment", c -> delete(c, "postComments"));
        h.put("Forum/setPostLike", c -> like(c, "posts", "id", c.param("postId")));
        h.put("Forum/setCommentLike", c -> like(c, "postComments", "commentId", c.param("commentId")));
    }

    /**
     * With needMoreIds 1, the next window of topic ids past those sent (newest first) and the
     * first page of them; else the topics of the ids sent.
     */
    private static Object topics(Call c) {
        List<String> ids = Arrays.stream(c.param("ids").split(",")).map(String::trim).filter(x -> !x.isEmpty()).collect(Collectors.toList());
        List<String> window = new ArrayList<>();
        if ("1".equals(c.param("needMoreIds"))) {
            for (Map<String, Object> t : sorted(c.store().table("topics"), "addTime")) {
                if (!ids.contains(str(t.get("topicId"))) && window.size() < ID_WINDOW) window.add(str(t.get("topicId")));
            }
            ids = window.subList(0, Math.min(PAGE, window.size()));
        }
        List<Object> topics = new ArrayList<>();
        for (String id : ids) {
            Map<String, Object> t = c.store().find("topics", "topicId", id);
            if (t != null) topics.add(topicView(c, t));
        }
        return obj("ids", String.join(",", window), "topics", topics);
    }

    static Map<String, Object> topicView(Call c, Map<String, Object> t) {
        Map<String, Object> v = new LinkedHashMap<>(t);
        v.put("lessonPic", abs(c, t.get("lessonPic")));
        v.put("defaultTeacherAvatar", person(c, t.get("teacherId")).get("avatar"));
        v.put("reviews", where(c.store(), "answers", "topicId", t.get("topicId")).size());
        return v;
    }

    /** Hot: by likes, in pages numbered from 1 (0 reads as 1); new: newest first, before lastTime. */
    private static Object answers(Call c, boolean hot) throws ApiError {
        Map<String, Object> topic = need(c, "topics", "topicId", c.param("topicId"));
        List<Map<String, Object>> all = sorted(where(c.store(), "answers", "topicId", topic.get("topicId")), "upTime");
        String uid = viewerId(c);
        Map<String, Object> res = obj("total", all.size());
        List<Map<String, Object>> page;
        if (hot) {
            all.sort(Comparator.comparingInt(a -> -likes(a).size()));
            page = page(c, all, PAGE);
            res.put("topicInfo", topicView(c, topic));
        } else {
            long last = longOf(c.param("lastTime"));
            page = all.stream().filter(a -> last <= 0 || longOf(a.get("upTime")) < last).limit(PAGE).collect(Collectors.toList());
            res.put("lastTime", page.isEmpty() ? last : longOf(page.get(page.size() - 1).get("upTime")));
        }
        List<Object> views = new ArrayList<>();
        for (Map<String, Object> a : page) {
            Map<String, Object> author = person(c, a.get("uid"));
            views.add(obj("answerId", a.get("answerId"), "authorUid", a.get("uid"), "authorNick", author.get("name"),
                    "authorAvatar", author.get("avatar"), "voiceUrl", abs(c, a.get("voiceUrl")), "voiceKey", a.get("voiceKey"),
                    "timeLength", a.get("timeLength"), "upTime", a.get("upTime"), "likeNum", likes(a).size(),
                    "likeStatus", flag(likes(a).contains(uid)), "commentNum", where(c.store(), "answerComments", "answerId", a.get("answerId")).size()));
        }
        res.put(hot ? "hotList" : "answerList", views);
        return res;
    }

    /** The answer with its teacher's review and a page of comments, newest first, after commentId. */
    private static Object answerComments(Call c) throws ApiError {
        Map<String, Object> a = need(c, "answers", "answerId", c.param("answerId"));
        String uid = viewerId(c);
        List<Map<String, Object>> all = sorted(where(c.store(), "answerComments", "answerId", a.get("answerId")), "revTime");
        int from = 0;
        for (int i = 0; i < all.size(); i++) if (str(all.get(i).get("commentId")).equals(c.param("commentId"))) from = i + 1;
        Map<String, Object> author = person(c, a.get("uid")), teacher = person(c, a.get("teacherId"));
        Map<String, Object> info = obj("answerUid", a.get("uid"), "answerNick", author.get("name"), "answerAvatar", author.get("avatar"),
                "voiceUrl", abs(c, a.get("voiceUrl")), "voiceKey", a.get("voiceKey"), "timeLength", a.get("timeLength"),
                "upTime", a.get("upTime"), "likeNum", likes(a).size(), "likeStatus", flag(likes(a).contains(uid)),
                "commentNums", all.size(), "teacherNick", teacher.get("name"), "teacherAvatar", teacher.get("avatar"),
                "teacherVoiceUrl", abs(c, a.get("teacherVoiceUrl")), "revTime", a.get("revTime"), "revTimeLength", a.get("revTimeLength"));
        List<Object> page = new ArrayList<>();
        for (Map<String, Object> m : all.subList(from, Math.min(all.size(), from + PAGE))) page.add(commentView(c, m, uid));
        return obj("answerInfo", info, "followStatus", flag(follows(c.store(), uid, a.get("uid"))),
                "hasNextPage", flag(from + PAGE < all.size()), "commentList", page);
    }

    /** A comment on an answer (revType 1) or a reply to one of its comments (2); gives it back. */
    private static Object comment(Call c) throws ApiError {
        Map<String, Object> u = c.user();
        Map<String, Object> a = need(c, "answers", "answerId", c.param("answerId"));
        String text = c.param("revContent"), voice = upload(c, "file");
        if (text.isEmpty() && voice.isEmpty()) throw new ApiError(AccountApi.BAD_INPUT, "请输入评论内容");
        boolean reply = longOf(c.param("revType")) == 2 && !c.param("reviewedId").isEmpty();
        Map<String, Object> m = obj("commentId", String.valueOf(c.store().nextId()), "answerId", a.get("answerId"),
                "uid", u.get("id"), "reviewedUid", reply ? c.param("reviewedId") : a.get("uid"), "revType", reply ? 2 : 1,
                "revContent", text, "revVoice", voice, "revTimeLength", voice.isEmpty() ? 0 : longOf(c.param("revTimeLength")), "revTime", now());
        c.store().table("answerComments").add(m);
        // the answer's author hears of it (message type 3 opens the answer)
        if (!str(a.get("uid")).equals(str(u.get("id"))))
            c.store().table("messages").add(obj("msgId", "c" + m.get("commentId"), "uid", a.get("uid"), "msgType", 3, "msgTitle", "话题回答",
                    "msgContent", u.get("nickName") + "评论了你的回答", "subId", a.get("answerId"), "msgExt", obj("commentId", m.get("commentId"),
                    "answerId", a.get("answerId"), "reviewUid", u.get("id"), "title", c.store().find("topics", "topicId", a.get("topicId")).get("title")),
                    "msgTime", now(), "avatar", u.get("avatar")));
        c.msg = "评论成功";
        return obj("commentList", List.of(commentView(c, m, str(u.get("id")))));
    }

    private static Map<String, Object> commentView(Call c, Map<String, Object> m, String uid) {
        Map<String, Object> by = person(c, m.get("uid"));
        return obj("commentId", m.get("commentId"), "answerId", m.get("answerId"), "postId", m.get("postId"), "reviewUid", m.get("uid"),
                "reviewNick", by.get("name"), "reviewAvatar", by.get("avatar"), "reviewedNick", person(c, m.get("reviewedUid")).get("name"),
                "revContent", m.get("revContent"), "revVoice", abs(c, m.get("revVoice")), "revImg", abs(c, m.get("revImg")),
                "revType", m.get("revType"), "revTimeLength", m.get("revTimeLength"), "revTime", m.get("revTime"),
                "likeNum", likes(m).size(), "likeStatus", flag(likes(m).contains(uid)), "isOfficial", Boolean.TRUE.equals(by.get("teacher")) ? 2 : 1);
    }

    /** The user's own comment only. */
    private static Object delete(Call c, String table) throws ApiError {
        Map<String, Object> u = c.user();
        Map<String, Object> m = need(c, table, "commentId", c.param("commentId"));
        if (!str(u.get("id")).equals(str(m.get("uid")))) throw new ApiError(NOT_ALLOWED, "只能删除自己的评论");
        c.store().table(table).remove(m);
        return null;
    }

    /** A report of a comment: tipoffertype 1 on an answer, 2 on a post. */
    private static Object tipOff(Call c) throws ApiError {
        Map<String, Object> u = c.user();
        String table = "2".equals(c.param("tipoffertype")) ? "postComments" : "answerComments";
        need(c, table, "commentId", c.param("commentId"));
        c.store().table("tipOffs").add(obj("uid", u.get("id"), "table", table, "commentId", c.param("commentId"),
                "reason", c.param("reason"), "time", now()));
        return null;
    }

    /** The hottest posts and the tags with how many posts each has. */
    private static Object forumIndex(Call c) {
        List<Map<String, Object>> posts = postViews(c, null);
        posts.sort(Comparator.comparingLong(p -> -longOf(p.get("replyNum"))));
        List<Object> tags = new ArrayList<>();
        for (Map<String, Object> t : c.store().table("postTags")) {
            Map<String, Object> v = new LinkedHashMap<>(t);
            v.put("coverImage", abs(c, t.get("coverImage")));
            v.put("count", postViews(c, str(t.get("id"))).size());
            tags.add(v);
        }
        return obj("postList", posts.subList(0, Math.min(5, posts.size())), "tagList", tags);
    }

    /** Pinned posts first, then by replies or last reply; lastData is how many were sent before. */
    private static Object postList(Call c, String tagId) {
        List<Map<String, Object>> posts = postViews(c, tagId);
        String key = "replyNum".equals(c.param("sort")) ? "replyNum" : "lastReplyTime";
        posts.sort(Comparator.comparingLong((Map<String, Object> p) -> -longOf(p.get("isTop"))).thenComparingLong(p -> -longOf(p.get(key))));
        int from = (int) Math.min(longOf(c.param("lastData")), posts.size()), to = Math.min(posts.size(), from + POST_PAGE);
        return obj("postList", posts.subList(from, to), "lastData", String.valueOf(to), "isLast", to >= posts.size());
    }

    private static List<Map<String, Object>> postViews(Call c, String tagId) {
        String uid = viewerId(c);
        List<Map<String, Object>> views = new ArrayList<>();
        for (Map<String, Object> p : c.store().table("posts")) {
            if (tagId == null || list(p, "tagIds").contains(tagId)) views.add(postView(c, p, uid, false));
        }
        return views;
    }

    /** A post as the app reads it (PostInfo); with detail, its content blocks and share page. */
    public static Map<String, Object> postView(Call c, Map<String, Object> p, String uid, boolean detail) {
        List<Map<String, Object>> comments = where(c.store(), "postComments", "postId", p.get("id"));
        List<Object> tags = new ArrayList<>();
        for (Object id : list(p, "tagIds")) {
            Map<String, Object> t = c.store().find("postTags", "id", id);
            if (t != null) tags.add(obj("id", t.get("id"), "name", t.get("name")));
        }
        Map<String, Object> t = person(c, p.get("teacherId"));
        Map<String, Object> v = obj("id", p.get("id"), "title", p.get("title"), "intro", p.get("intro"), "cover", abs(c, p.get("cover")),
                "tags", tags, "isTop", p.get("isTop"), "views", p.get("views"), "updateTime", p.get("updateTime"),
                "replyNum", comments.size(), "lastReplyTime", comments.stream().mapToLong(m -> longOf(m.get("revTime"))).max().orElse(longOf(p.get("updateTime"))),
                "praiseNum", likes(p).size(), "likeStatus", flag(likes(p).contains(uid)),
                "teacherInfo", obj("teacherId", p.get("teacherId"), "teacherName", t.get("name"), "teacherAvatar", t.get("avatar"),
                        "teacherProfile", t.get("desc"), "followStatus", flag(follows(c.store(), uid, p.get("teacherId")))));
        if (detail) {
            List<Object> content = new ArrayList<>();
            for (Object o : list(p, "content")) {
                @SuppressWarnings("unchecked")
                Map<String, Object> block = new LinkedHashMap<>((Map<String, Object>) o);
                String type = str(block.get("type"));
                Map<String, Object> course = "open_course".equals(type) ? c.store().find("courses", "courseId", block.get("value"))
                        : "class_lesson".equals(type) ? c.store().find("goods", "goodsId", block.get("value")) : null;
                if (course != null) block.putAll("open_course".equals(type) ? OpenClassApi.courseView(c, course, uid) : OpenClassApi.goodsView(c, course, uid));
                if (type.equals("image") || type.equals("audio")) block.put("value", abs(c, block.get("value")));
                if (block.containsKey("lessonPic")) block.put("lessonPic", abs(c, block.get("lessonPic")));
                content.add(block);
            }
            v.put("content", content);
            v.put("shareUrl", c.url("/static/community/post.html?postId=" + p.get("id")));
        }
        return v;
    }

    private static Object postDetail(Call c) throws ApiError {
        Map<String, Object> p = need(c, "posts", "id", c.param("postId"));
        p.put("views", longOf(p.get("views")) + 1);
        return postView(c, p, viewerId(c), true);
    }

    /**
     * A page of comments, newest first, before lastTime (only replyUserId's, when given); the
     * most liked come with the first page.
     */
    private static Object postComments(Call c) throws ApiError {
        Map<String, Object> p = need(c, "posts", "id", c.param("postId"));
        String uid = viewerId(c), by = c.param("replyUserId");
        long last = longOf(c.param("lastTime"));
        List<Map<String, Object>> all = sorted(where(c.store(), "postComments", "postId", p.get("id")), "revTime");
        all.removeIf(m -> !by.isEmpty() && !by.equals(str(m.get("uid"))));
        List<Object> page = new ArrayList<>(), hot = new ArrayList<>();
        for (Map<String, Object> m : all) {
            if ((last <= 0 || longOf(m.get("revTime")) < last) && page.size() < PAGE) page.add(commentView(c, m, uid));
        }
        if (last <= 0) {
            all.stream().filter(m -> !likes(m).isEmpty()).sorted(Comparator.comparingInt(m -> -likes(m).size()))
                    .limit(10).forEach(m -> hot.add(commentView(c, m, uid)));
        }
        Object end = page.isEmpty() ? last : ((Map<?, ?>) page.get(page.size() - 1)).get("revTime");
        return obj("commentList", page, "hotCommentList", hot, "lastTime", end);
    }

    /** A reply to the post, or to a comment's author (reviewedUid): text, a voice clip, a picture. */
    private static Object postComment(Call c) throws ApiError {
        Map<String, Object> u = c.user();
        Map<String, Object> p = need(c, "posts", "id", c.param("postId"));
        String text = c.param("revDetail"), voice = upload(c, "voice"), img = upload(c, "img");
        if (text.isEmpty() && voice.isEmpty() && img.isEmpty()) throw new ApiError(AccountApi.BAD_INPUT, "请输入回复内容");
        if (text.length() > 150) throw new ApiError(AccountApi.BAD_INPUT, "回复不能超过150字");
        String to = c.param("reviewedUid");
        c.store().table("postComments").add(obj("commentId", String.valueOf(c.store().nextId()), "postId", p.get("id"),
                "uid", u.get("id"), "reviewedUid", to.isEmpty() ? p.get("teacherId") : to, "revType", to.isEmpty() ? 1 : 2,
                "revContent", text, "revImg", img, "revVoice", voice, "revTimeLength", voice.isEmpty() ? 0 : longOf(c.param("revTimeLength")),
                "revTime", now(), "likes", new ArrayList<>()));
        c.msg = "发布成功";
        return null;
    }

    /** like 1 adds the user's like, 0 takes it back; gives the count. */
    private static Object like(Call c, String table, String field, String id) throws ApiError {
        Object uid = c.user().get("id");
        List<Object> likes = likes(need(c, table, field, id));
        likes.remove(uid);
        if ("1".equals(c.param("like"))) likes.add(uid);
        return obj("likeNumber", likes.size());
    }

    // Helpers shared with OpenClassApi.

    static int flag(boolean b) {
        return b ? 1 : 0;
    }

    static String date(long ms) {
        return DATE.format(ms);
    }

    static long ms(Object date) {
        try {
            return DATE.parse(str(date)).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** A seeded path under this server (or an uploaded file's) as a URL; other values as they are. */
    static String abs(Call c, Object path) {
        String p = str(path);
        return p.startsWith("/") ? c.url(p) : p;
    }

    /** An uploaded file's path on this server, or "" when the value is none. */
    static String upload(Call c, String name) {
        String v = c.param(name), base = c.url("");
        return v.startsWith(base + "/upload/") ? v.substring(base.length()) : "";
    }

    /** A copy, the latest (largest key) first. */
    static List<Map<String, Object>> sorted(List<Map<String, Object>> rows, String key) {
        List<Map<String, Object>> l = new ArrayList<>(rows);
        l.sort(Comparator.comparingLong(r -> -longOf(r.get(key))));
        return l;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> r, String key) {
        Object l = r.get(key);
        if (!(l instanceof List)) r.put(key, l = new ArrayList<>());
        return (List<Object>) l;
    }

    /** Name, avatar and profile of a user, and whether they are a teacher. */
    static Map<String, Object> person(Call c, Object uid) {
        Map<String, Object> u = c.store().find("users", "id", uid);
        if (u == null) u = obj();
        return obj("name", str(u.get("nickName")), "avatar", abs(c, u.get("avatar")), "desc", str(u.get("profile")),
                "teacher", Boolean.TRUE.equals(u.get("isTeacher")));
    }

    /**
     * Seeded times "+N"/"-N" (minutes from now) or "+Nd HH:mm" (N days from today at that time)
     * become dates (startTime, endTime, time) or seconds (other *Time keys).
     */
    static void fixTimes(Store s, String... tables) {
        long now = System.currentTimeMillis() / 60000 * 60000;
        for (String t : tables) {
            for (Map<String, Object> r : s.table(t)) {
                for (Map.Entry<String, Object> e : r.entrySet()) {
                    Matcher m = Pattern.compile("([+-]\\d+)(?:d (\\d+):(\\d+))?").matcher(str(e.getValue()));
                    if (!e.getKey().endsWith("ime") || !m.matches()) continue;
                    Calendar at = Calendar.getInstance();
                    at.setTimeInMillis(now);
                    if (m.group(2) == null) {
                        at.add(Calendar.MINUTE, Integer.parseInt(m.group(1)));
                    } else {
                        at.add(Calendar.DATE, Integer.parseInt(m.group(1)));
                        at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(2)));
                        at.set(Calendar.MINUTE, Integer.parseInt(m.group(3)));
                    }
                    e.setValue(e.getKey().matches("startTime|endTime|time") ? date(at.getTimeInMillis()) : (Object) (at.getTimeInMillis() / 1000));
                }
            }
        }
    }
}
