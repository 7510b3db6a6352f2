/*
 * Stand-in: part of the backend stand-in (see BackendServer). The user-centre endpoints: the
 * profile (avatar, names, extra info, learning tags, phone binding), a person's home page,
 * follows and fans, messages and feedback, push switches, the daily config, the photo album,
 * finding people by nickname, contacts and location, the dictionary and the help page; it also
 * registers TaskApi's endpoints. The seeded users (teachers among them, "isTeacher") get what they
 * lack of "newUser". Binding codes go to the outbox like AccountApi's codes; feedback is
 * acknowledged at once in a message (there is no support staff here). A person's posts, courses
 * and recordings are shown as CommunityApi, OpenClassApi and MissionApi show them.
 */
package backend;

import static backend.LessonApi.*;

import backend.BackendServer.ApiError;
import backend.BackendServer.Call;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class UserApi {
    static final int PAGE = 20, PHONE_BOUND = 10277;
    /** pushType 1..4 in this order. */
    private static final String[] PUSH = {"commentPushStatus", "reviewPushStatus", "pkPushStatus", "followPushStatus"};
    /** What anyone may see of a person. */
    private static final String[] PUBLIC = {"id", "nickName", "nickNameEn", "avatar", "gender", "birthday", "profile",
        "profileVoice", "curGold", "totalGold", "days", "totalDays", "times", "stars", "finishMissionCount",
        "empiricLevel", "voiceStatus", "userType", "isTeacher", "photoList"};

    @SuppressWarnings("unchecked")
    static void register(BackendServer s) {
        Store st = s.store;
        for (Map<String, Object> u : st.table("users")) {
            // seeded learners have picked their learning tags; a new one picks hers on reaching home
            u.putIfAbsent("learnTagStatus", "302,");
            copy(st.map("newUser")).forEach((k, v) -> {
                Object had = u.putIfAbsent(k, v);
                if (had instanceof Map && v instanceof Map) ((Map<String, Object>) v).forEach(((Map<String, Object>) had)::putIfAbsent);
            });
            // a seeded learner has her account-centre id as a new account gets it (AccountApi.newUser)
            if (String.valueOf(u.get("ssoId")).isEmpty()) u.put("ssoId", u.get("id"));
            // a seeded study day given relative to the first start (negative seconds) is fixed then
            Map<String, Object> goal = studyGoal(u);
            if (longOf(goal.get("dayTimestamp")) < 0) goal.put("dayTimestamp", now() + longOf(goal.get("dayTimestamp")));
            followData(st, u);
        }
        Map<String, BackendServer.Handler> h = s.handlers;
        h.put("User/setLearnTag", UserApi::setLearnTag);
        h.put("User/sendBindingCode", UserApi::sendBindingCode);
        h.put("User/bindingPhone", UserApi::bindingPhone);
        h.put("UserCenter/resetHead", UserApi::resetHead);
        h.put("UserCenter/resetNick", c -> rename(c, "newNick", "[\\p{IsHan}A-Za-z0-9_]{1,12}", "nickName", "昵称只支持12个以内的中英文、数字和下划线"));
        h.put("UserCenter/resetEnlishName", c -> rename(c, "englishName", "[a-zA-Z]{2,20}", "nickNameEn", "英文名只能由2-20位字母组成"));
        h.put("UserCenter/alterUserExtInfo", UserApi::alterUserExtInfo);
        h.put("UserCenter/getPersonHome", UserApi::personHome);
        h.put("UserCenter/follow", UserApi::follow);
        h.put("UserCenter/getFanList", c -> people(c, "fanList", "to", "from"));
        h.put("UserCenter/getFollowList", c -> people(c, "followList", "from", "to"));
        h.put("UserCenter/getFollowStatus", UserApi::followStatus);
        h.put("UserCenter/getMsgList", UserApi::messages);
        h.put("UserCenter/feedBack", UserApi::feedBack);
        h.put("UserCenter/getFeedBackInfo", UserApi::feedBackInfo);
        h.put("UserCenter/getLastestVersion", c -> absolute(c, st.map("appConfig").get("ver")));
        h.put("UserCenter/dailyRequest", c -> absolute(c, st.map("appConfig")));
        h.put("UserCenter/pushSwitch", UserApi::pushSwitch);
        h.put("UserCenter/getPushStatus", c -> pushStatus(c.user()));
        h.put("UserCenter/getReplyPostList", UserApi::replyPosts);
        h.put("UserCenter/getTeacherForumList", UserApi::teacherPosts);
        h.put("UserCenter/getTeacherCourse", c -> obj("goodsList", classes(c, "goods", c.param("teaUid")), "courseList", classes(c, "courses", c.param("teaUid"))));
        h.put("UserCenter/refreshRyToken", UserApi::refreshRyToken);
        h.put("UserCenter/help", UserApi::help);
        h.put("UserPhoto/addUserPhoto", c -> addPhoto(c, s.dataDir));
        h.put("UserPhoto/delUserPhoto", UserApi::delPhoto);
        h.put("Search/searchUserByNickname", UserApi::searchByNickname);
        h.put("Search/contactsSearch", UserApi::contacts);
        h.put("Location/nearbySearch", UserApi::nearby);
        h.put("Location/updateLocation", c -> {
            locate(c, c.user());
            return null;
        });
        h.put("Dictionary/getWordDetail", UserApi::word);
        h.put("Task/getTaskList", TaskApi::taskList);
        h.put("Task/signInTask", c -> TaskApi.finish(c, 1));
        h.put("Task/practiceTask", c -> TaskApi.finish(c, 2));
        h.put("Task/finishMissionTask", c -> TaskApi.finish(c, 3));
        h.put("Task/inviteTask", c -> TaskApi.finish(c, 4));
        h.put("UserCenter/coinExpense", TaskApi::coinExpense);
        h.put("UserCenter/shareAchievement", TaskApi::shareAchievement);
        h.put("UserCenter/addGuideGold", TaskApi::guideGold);
        h.put("UserCenter/addRecord", TaskApi::addRecord);
        h.put("UserCenter/getLearningRecord", TaskApi::learningRecord);
        h.put("UserCenter/setGoal", TaskApi::setGoal);
        h.put("UserCenter/getAchievementList", TaskApi::achievements);
        h.put("Exchange/goShop", TaskApi::shop);
    }

    private static Object setLearnTag(Call c) throws ApiError {
        Map<String, Object> u = c.user();
        int level = num(c, "eduLevel", 0);
        if (level < 1 || level > 5 || c.param("learnTags").isEmpty()) throw new ApiError(AccountApi.BAD_INPUT, "请选择学习阶段和兴趣标签");
        u.put("learnTagStatus", c.param("learnTags"));
        studyGoal(u).put("eduLevel", level);
        return null;
    }

    private static Object sendBindingCode(Call c) throws ApiError {
        c.user();
        String phone = c.param("phoneNo");
        if (!phone.matches("1\\d{10}")) throw new ApiError(AccountApi.BAD_INPUT, "输入的手机号不正确");
        return AccountApi.sendCode(c, phone, "bind");
    }

    /** Gives the signed-in user this phone and password, unless another account has the phone. */
    private static Object bindingPhone(Call c) throws ApiError {
        Map<String, Object> u = c.user();
        String phone = c.param("phoneNo");
        Map<String, Object> other = c.store().find("users", "phoneNo", phone);
        if (other != null && other != u && active(other)) throw new ApiError(PHONE_BOUND, "该手机号已注册");
        if (c.param("pwd").isEmpty()) throw new ApiError(AccountApi.BAD_INPUT, "密码不能为空");
        AccountApi.checkCode(c, "bind");
        if (other != null && other != u) c.store().table("users").remove(other);
        u.put("phoneNo", phone);
        u.put("mobile", phone);
        u.put("pwd", c.param("pwd"));
        c.msg = "绑定手机号成功";
        return null;
    }

    private static Object resetHead(Call c) throws ApiError {
        Map<String, Object> u = c.user();
        if (c.param("file").isEmpty()) throw new ApiError(AccountApi.BAD_INPUT, "请选择头像");
        u.put("avatar", c.param("file"));
        return obj("avatar", u.get("avatar"));
    }

    /** Sets the user's field to the parameter when it matches the pattern. */
    private static Object rename(Call c, String param, String pattern, String field, String rule) throws ApiError {
        Map<String, Object> u = c.user();
        if (!c.param(param).matches(pattern)) throw new ApiError(AccountApi.BAD_INPUT, rule);
        u.put(field, c.param(param));
        return null;
    }

    private static Object alterUserExtInfo(Call c) throws ApiError {
        Map<String, Object> u = c.user();
        boolean changed = false;
        for (String k : new String[] {"gender", "voiceStatus", "birthday", "profile"}) {
            if (c.params.containsKey(k)) {
                u.put(k, k.equals("gender") || k.equals("voiceStatus") ? (Object) num(c, k, 0) : c.param(k));
                changed = true;
            }
        }
        if (!changed) throw new ApiError(AccountApi.BAD_INPUT, "没有要修改的资料");
        return null;
    }

    /** Someone's home page: the profile, counts, album, and a teacher's posts and courses or a learner's replied posts. */
    private static Object personHome(Call c) throws ApiError {
        Map<String, Object> me = viewer(c);
        Map<String, Object> u = person(c, c.param("userId").isEmpty() && me != null ? id(me) : c.param("userId"));
        Map<String, Object> v = new LinkedHashMap<>();
        for (String k : PUBLIC) if (u.containsKey(k)) v.put(k, u.get(k));
        v.putIfAbsent("photoList", new ArrayList<>());
        v.put("followData", followData(c.store(), u));
        v.put("followStatus", me != null && follows(c.store(), id(me), id(u)));
        boolean show = u == me || intOf(u.get("voiceStatus")) == 0;
        v.put("isShow", show);
        v.put("voiceList", show ? MissionApi.records(c, id(u)) : new ArrayList<>());
        boolean teacher = Boolean.TRUE.equals(u.get("isTeacher"));
        List<Map<String, Object>> posts = teacher ? postsBy(c, id(u)) : postsRepliedBy(c, id(u));
        sortPosts(posts, "replyTime");
        v.put(teacher ? "forumList" : "replyPostList", obj("list", posts.subList(0, Math.min(2, posts.size())), "count", posts.size()));
        List<Object> courses = classes(c, "courses", id(u)), goods = classes(c, "goods", id(u));
        v.put("courseList", courses.subList(0, Math.min(2, courses.size())));
        v.put("goodsList", goods.subList(0, Math.min(2, goods.size())));
        v.put("moreCourse", courses.size() + goods.size() > 2);
        return absolute(c, v);
    }

    private static Object follow(Call c) throws ApiError {
        Map<String, Object> me = c.user();
        Map<String, Object> u = person(c, c.param("userId"));
        if (u == me) throw new ApiError(AccountApi.BAD_INPUT, "不能关注自己");
        boolean follow = num(c, "followStatus", 1) == 1;
        List<Map<String, Object>> edges = c.store().table("follows");
        edges.removeIf(f -> id(me).equals(f.get("from")) && id(u).equals(f.get("to")));
        if (follow) edges.add(obj("from", id(me), "to", id(u), "time", now()));
        followData(c.store(), u);
        return obj("followStatus", follow, "followData", followData(c.store(), me));
    }

    /** A page of the people on the other side of the user's follow edges, newest first. */
    private static Object people(Call c, String key, String side, String other) throws ApiError {
        Map<String, Object> me = viewer(c);
        String uid = c.param("userId").isEmpty() ? id(c.user()) : c.param("userId");
        List<Map<String, Object>> edges = new ArrayList<>();
        for (Map<String, Object> f : c.store().table("follows")) if (uid.equals(f.get(side))) edges.add(f);
        edges.sort(Comparator.comparingLong(f -> -longOf(f.get("time"))));
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> f : LessonApi.page(c, edges, PAGE)) {
            Map<String, Object> u = c.store().find("users", "id", f.get(other));
            if (u != null) list.add(fan(c, me, u));
        }
        return obj(key, list);
    }

    private static Object followStatus(Call c) {
        Map<String, Object> me = viewer(c);
        Map<String, Object> res = new LinkedHashMap<>();
        for (String id : c.param("queryIds").split(",")) {
            if (!id.trim().isEmpty()) res.put(id.trim(), obj("follow", me != null && follows(c.store(), id(me), id.trim())));
        }
        return res;
    }

    /** The user's own messages and everyone's (no uid) newer than lastTime, newest first. */
    private static Object messages(Call c) {
        Map<String, Object> me = viewer(c);
        long after;
        try {
            after = Long.parseLong(c.param("lastTime"));
        } catch (NumberFormatException e) {
            after = -1;
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> m : c.store().table("messages")) {
            Object to = m.get("uid");
            if ((to == null || me != null && to.equals(id(me))) && longOf(m.get("msgTime")) > after) {
                Map<String, Object> v = new LinkedHashMap<>(m);
                v.remove("uid");
                v.put("msgTime", String.valueOf(m.get("msgTime")));
                v.put("msgExt", Json.write(absolute(c, m.get("msgExt"))));
                v.put("avatar", absolute(c, m.get("avatar")));
                list.add(v);
            }
        }
        list.sort(Comparator.comparingLong(m -> -Long.parseLong((String) m.get("msgTime"))));
        return obj("msgList", list);
    }

    private static Object feedBack(Call c) throws ApiError {
        Map<String, Object> u = c.user();
        if (c.param("content").isEmpty()) throw new ApiError(AccountApi.BAD_INPUT, "请填写反馈内容");
        String id = String.valueOf(c.store().nextId()), reply = "感谢你的反馈！我们已经收到，会尽快处理。";
        long t = now();
        c.store().table("feedbacks").add(obj("id", id, "uid", id(u), "feedContent", c.param("content"), "feedTime", t, "revContent", reply, "revTime", t));
        c.store().table("messages").add(obj("msgId", "f" + id, "uid", id(u), "msgType", 2, "msgTitle", "意见反馈", "msgContent", reply,
                "msgExt", obj("feedBackId", id), "msgTime", t, "avatar", ""));
        c.msg = "反馈已提交";
        return obj("feedBackId", id);
    }

    private static Object feedBackInfo(Call c) throws ApiError {
        Map<String, Object> u = c.user();
        Map<String, Object> f = c.store().find("feedbacks", "id", c.param("feedBackId"));
        if (f == null || !id(u).equals(f.get("uid"))) throw new ApiError(AccountApi.BAD_INPUT, "没有这条反馈");
        return obj("feedContent", f.get("feedContent"), "revContent", f.get("revContent"), "feedTime", f.get("feedTime"), "revTime", f.get("revTime"));
    }

    private static Object pushSwitch(Call c) throws ApiError {
        Map<String, Object> u = c.user();
        int type = num(c, "pushType", 0);
        if (type < 1 || type > PUSH.length) throw new ApiError(AccountApi.BAD_INPUT, "没有这个推送开关");
        pushStatus(u).put(PUSH[type - 1], num(c, "status", 1) == 1 ? 1 : 0);
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> pushStatus(Map<String, Object> u) {
        Map<String, Object> p = (Map<String, Object>) u.computeIfAbsent("pushStatus", k -> new LinkedHashMap<String, Object>());
        for (String k : PUSH) p.putIfAbsent(k, 1);
        return p;
    }

    /** Posts the user commented on, lastData being how many were given before. */
    private static Object replyPosts(Call c) throws ApiError {
        List<Map<String, Object>> posts = postsRepliedBy(c, c.param("userId").isEmpty() ? id(c.user()) : c.param("userId"));
        sortPosts(posts, c.param("sort"));
        int from = Math.min(Math.max(num(c, "lastData", 0), 0), posts.size());
        List<Map<String, Object>> list = posts.subList(from, Math.min(from + PAGE, posts.size()));
        return obj("list", list, "lastData", String.valueOf(from + list.size()), "count", posts.size());
    }

    private static Object teacherPosts(Call c) {
        List<Map<String, Object>> posts = postsBy(c, c.param("teaUid"));
        sortPosts(posts, c.param("sort"));
        return obj("list", LessonApi.page(c, posts, PAGE), "maxPage", Math.max(1, (posts.size() + PAGE - 1) / PAGE));
    }

    private static List<Map<String, Object>> postsBy(Call c, String uid) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> p : c.store().table("posts")) {
            if (uid.equals(String.valueOf(p.get("teacherId")))) list.add(CommunityApi.postView(c, p, viewerId(c), false));
        }
        return list;
    }

    private static List<Map<String, Object>> postsRepliedBy(Call c, String uid) {
        Set<String> ids = new HashSet<>();
        for (Map<String, Object> m : c.store().table("postComments")) {
            if (uid.equals(String.valueOf(m.get("uid")))) ids.add(String.valueOf(m.get("postId")));
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> p : c.store().table("posts")) {
            if (ids.contains(String.valueOf(p.get("id")))) list.add(CommunityApi.postView(c, p, viewerId(c), false));
        }
        return list;
    }

    /** By reply count ("replyNum") or else by the last reply, most first. */
    private static void sortPosts(List<Map<String, Object>> posts, String sort) {
        String key = sort.equals("replyNum") ? "replyNum" : "lastReplyTime";
        posts.sort(Comparator.comparingLong(p -> -longOf(p.get(key))));
    }

    /** The teacher's open courses ("courses") or series classes ("goods"), as OpenClassApi shows them. */
    private static List<Object> classes(Call c, String table, String uid) {
        List<Object> list = new ArrayList<>();
        String me = viewerId(c);
        for (Map<String, Object> r : c.store().table(table)) {
            if (!uid.equals(String.valueOf(r.get("teacherId")))) continue;
            list.add(table.equals("goods") ? OpenClassApi.goodsView(c, r, me) : OpenClassApi.courseView(c, r, me));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private static Object refreshRyToken(Call c) throws ApiError {
        String token = UUID.randomUUID().toString().replace("-", "");
        ((Map<String, Object>) c.user().get("ext")).put("ryToken", token);
        return obj("ryToken", token);
    }

    private static Object help(Call c) {
        StringBuilder b = page("帮助");
        for (Map<String, Object> item : c.store().table("help")) {
            b.append("<h4>").append(esc(item.get("title"))).append("</h4><p>").append(esc(item.get("content"))).append("</p>");
        }
        c.html = b.append("</body></html>").toString();
        return null;
    }

    /** Takes photo.jpg and thumbnails.jpg out of the uploaded zip; with an id it replaces that photo. */
    private static Object addPhoto(Call c, File dataDir) throws ApiError {
        Map<String, Object> u = c.user();
        String zip = c.param("photoes");
        int at = zip.indexOf("/upload/");
        if (at < 0) throw new ApiError(AccountApi.BAD_INPUT, "请选择照片");
        File file = new File(dataDir, zip.substring(at + 1));
        Map<String, Object> photo = obj("id", String.valueOf(c.store().nextId()));
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(file))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String name = new File(e.getName()).getName();
                if (name.equals("photo.jpg") || name.equals("thumbnails.jpg")) {
                    String stored = photo.get("id") + "_" + name;
                    Files.copy(in, new File(file.getParentFile(), stored).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    photo.put(name.substring(0, name.length() - 4), c.url("/upload/" + stored));
                }
            }
        } catch (IOException e) {
            throw new ApiError(AccountApi.BAD_INPUT, "照片无法读取");
        }
        if (!photo.containsKey("photo")) throw new ApiError(AccountApi.BAD_INPUT, "照片无法读取");
        photo.putIfAbsent("thumbnails", photo.get("photo"));
        List<Map<String, Object>> photos = photos(u);
        int i = 0;
        while (i < photos.size() && !c.param("id").equals(photos.get(i).get("id"))) i++;
        if (i < photos.size()) photos.set(i, photo);
        else photos.add(photo);
        return photo;
    }

    private static Object delPhoto(Call c) throws ApiError {
        if (!photos(c.user()).removeIf(p -> c.param("id").equals(p.get("id")))) throw new ApiError(AccountApi.BAD_INPUT, "照片不存在");
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> photos(Map<String, Object> u) {
        return (List<Map<String, Object>>) u.computeIfAbsent("photoList", k -> new ArrayList<Map<String, Object>>());
    }

    private static Object searchByNickname(Call c) throws ApiError {
        String key = c.param("nickname").toLowerCase();
        if (key.isEmpty()) throw new ApiError(AccountApi.BAD_INPUT, "请输入关键词查找");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> u : c.store().table("users")) {
            if (active(u) && String.valueOf(u.get("nickName")).toLowerCase().contains(key)) found.add(u);
        }
        int page = Math.max(1, num(c, "page", 1));
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> u : LessonApi.page(c, found, PAGE)) list.add(fan(c, viewer(c), u));
        return obj("page", page, "list", list);
    }

    /** The people whose mobile number is among the contacts ([{"name","phone"}]). */
    private static Object contacts(Call c) throws ApiError {
        Map<String, Object> me = c.user();
        Set<String> phones = new HashSet<>();
        try {
            for (Object o : (List<?>) Json.parse(c.param("contacts"))) {
                String d = String.valueOf(((Map<?, ?>) o).get("phone")).replaceAll("\\D", "");
                if (d.length() >= 11) phones.add(d.substring(d.length() - 11));
            }
        } catch (RuntimeException e) {
            throw new ApiError(AccountApi.BAD_INPUT, "通讯录无法读取");
        }
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> u : c.store().table("users")) {
            String m = String.valueOf(u.get("mobile"));
            if (u != me && active(u) && m.length() >= 11 && phones.contains(m.substring(m.length() - 11))) list.add(fan(c, me, u));
        }
        return obj("list", list);
    }

    /** The nearest people within 50 km of the given place, which becomes the user's location. */
    private static Object nearby(Call c) throws ApiError {
        Map<String, Object> me = c.user();
        double[] here = locate(c, me);
        List<Object[]> near = new ArrayList<>();
        for (Map<String, Object> u : c.store().table("users")) {
            Object loc = u.get("location");
            if (u == me || !active(u) || !(loc instanceof Map)) continue;
            double lat = ((Number) ((Map<?, ?>) loc).get("lat")).doubleValue(), lon = ((Number) ((Map<?, ?>) loc).get("lon")).doubleValue();
            double a = Math.pow(Math.sin(Math.toRadians(lat - here[0]) / 2), 2)
                    + Math.cos(Math.toRadians(here[0])) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(Math.toRadians(lon - here[1]) / 2), 2);
            double km = 12742 * Math.asin(Math.sqrt(a));
            if (km <= 50) near.add(new Object[] {km, u});
        }
        near.sort(Comparator.comparingDouble(o -> (Double) o[0]));
        List<Object> list = new ArrayList<>();
        for (Object[] o : near.subList(0, Math.min(PAGE, near.size()))) {
            @SuppressWarnings("unchecked")
            Map<String, Object> f = fan(c, me, (Map<String, Object>) o[1]);
            double km = (Double) o[0];
            f.put("distance", km < 1 ? Math.round(km * 1000) + "m" : String.format("%.1fkm", km));
            list.add(f);
        }
        return obj("list", list);
    }

    private static double[] locate(Call c, Map<String, Object> u) throws ApiError {
        try {
            double lat = Double.parseDouble(c.param("lat")), lon = Double.parseDouble(c.param("lon"));
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new NumberFormatException();
            u.put("location", obj("lat", lat, "lon", lon, "time", now()));
            return new double[] {lat, lon};
        } catch (NumberFormatException e) {
            throw new ApiError(AccountApi.BAD_INPUT, "位置不正确");
        }
    }

    /** res.list is the JSON text of the matching entries, as the app reads it. */
    private static Object word(Call c) {
        List<Object> list = new ArrayList<>();
        Map<String, Object> w = c.store().find("words", "wd", c.param("word").toLowerCase());
        if (w != null) list.add(w);
        return obj("list", Json.write(list));
    }

    // Shared with TaskApi.

    /** A copy in which the paths ("/...") are made URLs of this server. */
    @SuppressWarnings("unchecked")
    static Object absolute(Call c, Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>((Map<String, Object>) v);
            m.replaceAll((k, x) -> absolute(c, x));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object x : (List<?>) v) l.add(absolute(c, x));
            return l;
        }
        return v instanceof String && ((String) v).startsWith("/") ? c.url((String) v) : v;
    }

    static int num(Call c, String name, int def) {
        try {
            return Integer.parseInt(c.param(name));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static boolean active(Map<String, Object> u) {
        return Boolean.TRUE.equals(u.get("active"));
    }

    private static Map<String, Object> person(Call c, String id) throws ApiError {
        Map<String, Object> u = c.store().find("users", "id", id);
        if (u == null || !active(u)) throw new ApiError(AccountApi.NO_USER, "用户不存在");
        return u;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> studyGoal(Map<String, Object> u) {
        return (Map<String, Object>) ((Map<String, Object>) u.get("ext")).get("studyGoal");
    }

    static StringBuilder page(String title) {
        return new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>")
                .append(title).append("</title></head><body><h3>").append(title).append("</h3>");
    }

    static String esc(Object s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Counts the user's follows and fans into the record (getUserInfo shows them) and gives them. */
    private static Map<String, Object> followData(Store st, Map<String, Object> u) {
        int following = 0, fans = 0;
        for (Map<String, Object> f : st.table("follows")) {
            if (id(u).equals(f.get("from"))) following++;
            if (id(u).equals(f.get("to"))) fans++;
        }
        Map<String, Object> d = obj("follerNumber", following, "fanNumber", fans);
        u.put("followData", d);
        return d;
    }

    private static Map<String, Object> fan(Call c, Map<String, Object> me, Map<String, Object> u) {
        return obj("userId", id(u), "nickName", u.get("nickName"), "avatar", absolute(c, u.get("avatar")),
                "isOfficial", intOf(u.get("isOfficial")), "followStatus", me != null && follows(c.store(), id(me), id(u)));
    }
}
