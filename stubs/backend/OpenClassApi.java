/*
 * Stand-in: part of the backend stand-in (see BackendServer). Open classes and what is sold beside
 * them (OpenCourse/*): class types (courseCates), banners (courseFocus), open courses (courses)
 * with their bookings (appointments) and entries to the classroom (classJoins), series classes on
 * sale (goods; a class's id is its goods id, its lessons are in classLessons, make-up slots in
 * tutorSlots and booked make-ups in tutorBookings), one-to-one packages (products), and payment.
 * An order (orders) is made when the app asks for a payment's signature; it becomes paid only
 * through goodsPaySuccess, which the app calls once its payment stand-in reports the payment
 * made, and only paid orders count as bought (nothing is bought at the start). There is no key:
 * the signatures are fakes for the pay stand-ins. The pages of the pay flow are static:
 * /static/openclass/buy-<ref>.html (ref: g goods, c course, p product, then its id) links to the
 * /wappay/prepayOrder paths the app intercepts, with the ref as the order id.
 */
package backend;

import static backend.CommunityApi.*;
import static backend.CommunityApi.abs;
import static backend.LessonApi.*;

import backend.BackendServer.ApiError;
import backend.BackendServer.Call;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public final class OpenClassApi {
    static final int NOT_BOUGHT = 10601, CLOSED = 10602, NOT_PAID = 10603;

    static void register(BackendServer s) {
        fixTimes(s.store(), "courses", "classLessons", "tutorSlots");
        Map<String, BackendServer.Handler> h = s.handlers;
        h.put("OpenCourse/getCourseTypeList", c -> obj("cateList", c.store().table("courseCates")));
        h.put("OpenCourse/getCourseByCate", OpenClassApi::courseByCate);
        h.put("OpenCourse/getOpenCourseInfo", OpenClassApi::courseInfo);
        h.put("OpenCourse/getTeacherLesson", OpenClassApi::teacherLesson);
        h.put("OpenCourse/getLessonByCate", OpenClassApi::recommend);
        h.put("OpenCourse/getClassLessonList", c -> obj("lessonList", lessons(c, need(c, "goods", "goodsId", c.param("classId")), null)));
        h.put("OpenCourse/orderOpenCourse", OpenClassApi::order);
        h.put("OpenCourse/cancleOrder", OpenClassApi::cancel);
        h.put("OpenCourse/joinClass", OpenClassApi::join);
        h.put("OpenCourse/getGoodsList", c -> obj("goodsList", goodsViews(c, null)));
        h.put("OpenCourse/getProductList", OpenClassApi::products);
        h.put("OpenCourse/getBuyRecord", OpenClassApi::buyRecord);
        h.put("OpenCourse/getClassInfo", c -> obj("classInfo", classView(c, bought(c, c.param("classId")))));
        h.put("OpenCourse/getClassTimeTable", c -> obj("classTimeTable", lessons(c, bought(c, c.param("classId")), "1".equals(c.param("isEnd")))));
        h.put("OpenCourse/getTutorLessonList", OpenClassApi::tutorSlots);
        h.put("OpenCourse/tutorLesson", OpenClassApi::tutorLesson);
        h.put("OpenCourse/getAliPaySign", c -> sign(c, false));
        h.put("OpenCourse/getUnifiedOrder", c -> sign(c, true));
        h.put("OpenCourse/goodsPaySuccess", OpenClassApi::paySuccess);
        h.put("Video/mobile", OpenClassApi::replayVideo);
    }

    /** A class type's page: its banners, goods and open courses not yet ended, and the user's lessons today. */
    private static Object courseByCate(Call c) {
        String cate = c.param("cateId"), uid = viewerId(c);
        List<Map<String, Object>> open = courses(c, cate, null);
        List<Object> focus = new ArrayList<>(), list = new ArrayList<>();
        for (Map<String, Object> k : page(c, open, 10)) list.add(courseView(c, k, uid));
        for (Map<String, Object> f : c.store().table("courseFocus")) {
            if (!list(f, "cateIds").contains(cate)) continue;
            Map<String, Object> k = c.store().find("courses", "courseId", f.get("ref")), g = c.store().find("goods", "goodsId", f.get("ref"));
            Object ext = "open_course".equals(f.get("type")) && k != null ? courseView(c, k, uid)
                    : "class_lesson".equals(f.get("type")) && g != null ? goodsView(c, g, uid)
                    : "forum_post".equals(f.get("type")) ? obj("postId", f.get("ref")) : obj();
            focus.add(obj("type", f.get("type"), "title", f.get("title"), "url", abs(c, f.get("url")), "ext", Json.write(ext)));
        }
        String today = date(System.currentTimeMillis()).substring(0, 10);
        long lessonNum = c.store().table("courses").stream().filter(k -> appointment(c, uid, k.get("courseId")) != null
                && str(k.get("startTime")).startsWith(today)).count()
                + c.store().table("classLessons").stream().filter(l -> paid(c, uid, "g" + l.get("classId"))
                && str(l.get("startTime")).startsWith(today)).count();
        return obj("focus", focus, "goodsList", goodsViews(c, cate), "lessonNum", lessonNum,
                "courseList", obj("totalNum", open.size(), "list", list));
    }

    /** Open courses of a type (any type for null) not yet ended, less one, soonest first. */
    private static List<Map<String, Object>> courses(Call c, String cate, Object except) {
        long now = System.currentTimeMillis();
        return c.store().table("courses").stream().filter(k -> (cate == null || list(k, "cateIds").contains(cate))
                && ms(k.get("endTime")) > now && !str(k.get("courseId")).equals(str(except)))
                .sorted(Comparator.comparingLong(k -> ms(k.get("startTime")))).collect(Collectors.toList());
    }

    /** An open course as the app reads it (ClassInfoBean), with the user's booking and purchase. */
    public static Map<String, Object> courseView(Call c, Map<String, Object> k, String uid) {
        Map<String, Object> v = new LinkedHashMap<>(k), t = person(c, k.get("teacherId")), ap = appointment(c, uid, k.get("courseId"));
        v.put("cover", abs(c, k.get("cover")));
        v.put("bookUrl", abs(c, k.get("bookUrl")));
        v.put("teaIds", k.get("teacherId"));
        v.put("teacherName", t.get("name"));
        v.put("teacherInfo", obj("name", t.get("name"), "avatar", t.get("avatar"), "desc", t.get("desc")));
        v.put("isFree", free(k) ? "免费" : "付费");
        v.put("appointNum", where(c.store(), "appointments", "courseId", k.get("courseId")).size());
        v.put("onlineNum", where(c.store(), "classJoins", "courseId", k.get("courseId")).size());
        v.put("appointId", ap == null ? -1 : ap.get("appointId"));
        v.put("appointStatus", flag(ap != null));
        v.put("buyStatus", flag(paid(c, uid, "c" + k.get("courseId"))));
        v.put("buyUrl", c.url("/static/openclass/buy-c" + k.get("courseId") + ".html"));
        return v;
    }

    private static boolean free(Map<String, Object> course) {
        return str(course.get("price")).matches("0?");
    }

    private static List<Object> goodsViews(Call c, String cate) {
        String uid = viewerId(c);
        return c.store().table("goods").stream().filter(g -> cate == null || list(g, "cateIds").contains(cate))
                .map(g -> goodsView(c, g, uid)).sorted(Comparator.comparingLong(g -> (Long) g.get("startTimeL"))).collect(Collectors.<Object>toList());
    }

    /** A series class on sale (GoodsListBean): its lessons' span and count, sales, the user's purchase. */
    public static Map<String, Object> goodsView(Call c, Map<String, Object> g, String uid) {
        Map<String, Object> v = new LinkedHashMap<>(g), t = person(c, g.get("teacherId"));
        List<Map<String, Object>> ls = lessonsOf(c, g);
        String ref = "g" + g.get("goodsId");
        v.put("cover", abs(c, g.get("cover")));
        v.put("teacherInfo", obj("name", t.get("name"), "avatar", t.get("avatar"), "desc", t.get("desc")));
        v.put("lessonNum", ls.size());
        v.put("sales", c.store().table("orders").stream().filter(o -> ref.equals(o.get("ref")) && "paid".equals(o.get("status"))).count());
        v.put("buyStatus", flag(paid(c, uid, ref)));
        v.put("buyUrl", c.url("/static/openclass/buy-" + ref + ".html"));
        v.put("startTime", ls.isEmpty() ? "" : ls.get(0).get("startTime"));
        v.put("endTime", ls.isEmpty() ? "" : ls.get(ls.size() - 1).get("endTime"));
        v.put("startTimeL", ms(v.get("startTime")));
        v.put("endTimeL", ms(v.get("endTime")));
        return v;
    }

    private static List<Map<String, Object>> lessonsOf(Call c, Map<String, Object> g) {
        List<Map<String, Object>> ls = where(c.store(), "classLessons", "classId", g.get("goodsId"));
        ls.sort(Comparator.comparingLong(l -> ms(l.get("startTime"))));
        return ls;
    }

    /** A bought class (LessonListClassBean): its span and how many of its lessons are over. */
    private static Map<String, Object> classView(Call c, Map<String, Object> g) {
        Map<String, Object> v = goodsView(c, g, "");
        long now = System.currentTimeMillis();
        List<Map<String, Object>> ls = lessonsOf(c, g);
        String span = str(v.get("startTime")).replaceAll("^\\d+-", "") + " 至 " + str(v.get("endTime")).replaceAll("^\\d+-| .*", "");
        return obj("classId", g.get("goodsId"), "name", g.get("goodsName"), "cover", v.get("cover"), "teacherInfo", v.get("teacherInfo"),
                "classTime", span + "，共" + ls.size() + "节", "progressTotal", ls.size(),
                "progressComplete", ls.stream().filter(l -> ms(l.get("endTime")) < now).count());
    }

    /**
     * A class's lessons (TimeTableBean), all or only those ended or not; status 1 to come, 2 on,
     * then 3 attended, 4 missed, 5 missed with a make-up booked.
     */
    private static List<Object> lessons(Call c, Map<String, Object> g, Boolean ended) {
        String uid = viewerId(c);
        long now = System.currentTimeMillis();
        Map<String, Object> t = person(c, g.get("teacherId"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> l : lessonsOf(c, g)) {
            boolean over = ms(l.get("endTime")) < now;
            if (ended != null && ended != over) continue;
            Map<String, Object> v = new LinkedHashMap<>(l), make = makeUp(c, uid, l.get("lessonId"));
            v.put("courseId", g.get("goodsId"));
            v.put("teacherName", t.get("name"));
            v.put("teacherId", g.get("teacherId"));
            v.put("cover", abs(c, g.get("cover")));
            v.put("bookUrl", abs(c, l.get("bookUrl")));
            v.put("classTypeId", 2);
            v.put("status", status(c, uid, l));
            v.put("lookBack", over && !str(l.get("ccVideoId")).isEmpty());
            v.put("tutorLessonStartTime", make == null ? "" : make.get("start") + ":00");
            v.put("tutorLessonEndTime", make == null ? "" : make.get("end") + ":00");
            out.add(v);
        }
        return out;
    }

    private static int status(Call c, String uid, Map<String, Object> l) {
        long now = System.currentTimeMillis();
        if (now < ms(l.get("startTime"))) return 1;
        if (now < ms(l.get("endTime"))) return 2;
        if (c.store().table("classJoins").stream().anyMatch(j -> uid.equals(j.get("uid")) && str(l.get("lessonId")).equals(j.get("courseId")))) return 3;
        return makeUp(c, uid, l.get("lessonId")) == null ? 4 : 5;
    }

    private static Map<String, Object> makeUp(Call c, String uid, Object lessonId) {
        return c.store().table("tutorBookings").stream().filter(b -> uid.equals(b.get("uid")) && str(lessonId).equals(b.get("lessonId")))
                .findFirst().orElse(null);
    }

    /** The description of an open course (courseType 1) or of a lesson of a class (2). */
    private static Object courseInfo(Call c) throws ApiError {
        if ("2".equals(c.param("courseType"))) {
            Map<String, Object> g = need(c, "goods", "goodsId", c.param("courseId")), l = need(c, "classLessons", "lessonId", c.param("lessonId"));
            return obj("courseName", l.get("nameCn"), "intro", g.get("intro"), "occup", g.get("occup"),
                    "schedule", classView(c, g).get("classTime"), "buyUrl", goodsView(c, g, "").get("buyUrl"));
        }
        Map<String, Object> k = need(c, "courses", "courseId", c.param("courseId"));
        return obj("courseName", k.get("courseName"), "intro", k.get("intro"), "occup", k.get("occup"),
                "schedule", k.get("startTime") + "-" + str(k.get("endTime")).replaceAll(".* ", ""), "buyUrl", courseView(c, k, "").get("buyUrl"));
    }

    /** The teacher (the first of teacherId's list) and their other open courses. */
    private static Object teacherLesson(Call c) throws ApiError {
        String id = c.param("teacherId").split(",")[0], uid = viewerId(c);
        if (c.store().find("users", "id", id) == null) throw new ApiError(NOT_FOUND, "老师不存在");
        Map<String, Object> t = person(c, id);
        List<Object> list = courses(c, null, c.param("courseId")).stream().filter(k -> id.equals(str(k.get("teacherId"))))
                .map(k -> courseView(c, k, uid)).collect(Collectors.<Object>toList());
        return obj("teacherInfo", obj("name", t.get("name"), "avatar", t.get("avatar"), "desc", t.get("desc")), "courseList", list);
    }

    /** Open courses and goods not yet started that share a type with the course. */
    private static Object recommend(Call c) throws ApiError {
        Map<String, Object> k = need(c, "courses", "courseId", c.param("courseId"));
        String uid = viewerId(c);
        List<Object> cates = list(k, "cateIds"), courses = new ArrayList<>(), goods = new ArrayList<>();
        for (Map<String, Object> o : courses(c, null, k.get("courseId"))) {
            if (list(o, "cateIds").stream().anyMatch(cates::contains)) courses.add(courseView(c, o, uid));
        }
        for (Map<String, Object> g : c.store().table("goods")) {
            Map<String, Object> v = goodsView(c, g, uid);
            if (list(g, "cateIds").stream().anyMatch(cates::contains) && (Long) v.get("startTimeL") > System.currentTimeMillis()) goods.add(v);
        }
        return obj("courseList", courses, "goodList", goods);
    }

    static Map<String, Object> appointment(Call c, String uid, Object courseId) {
        return c.store().table("appointments").stream().filter(a -> uid.equals(a.get("uid")) && str(courseId).equals(a.get("courseId")))
                .findFirst().orElse(null);
    }

    static boolean paid(Call c, String uid, String ref) {
        return c.store().table("orders").stream().anyMatch(o -> uid.equals(o.get("uid")) && ref.equals(o.get("ref")) && "paid".equals(o.get("status")));
    }

    /** Books an open course: a free one for anyone, a paid one only once bought. */
    private static Object order(Call c) throws ApiError {
        String uid = str(c.user().get("id"));
        Map<String, Object> k = need(c, "courses", "courseId", c.param("courseId")), ap = appointment(c, uid, k.get("courseId"));
        if (ms(k.get("endTime")) < System.currentTimeMillis()) throw new ApiError(CLOSED, "课程已结束");
        if (ap != null) return obj("appointId", ap.get("appointId"));
        if (!free(k) && !paid(c, uid, "c" + k.get("courseId"))) throw new ApiError(NOT_BOUGHT, "请先购买该课程");
        int cap = (int) longOf(k.get("totalCapacity"));
        if (cap > 0 && where(c.store(), "appointments", "courseId", k.get("courseId")).size() >= cap) throw new ApiError(CLOSED, "预约人数已满");
        return obj("appointId", book(c, uid, k).get("appointId"));
    }

    private static Map<String, Object> book(Call c, String uid, Map<String, Object> k) {
        Map<String, Object> ap = obj("appointId", c.store().nextId(), "uid", uid, "courseId", str(k.get("courseId")), "time", now());
        c.store().table("appointments").add(ap);
        return ap;
    }

    /** Cancels the user's booking of a free course that has not started. */
    private static Object cancel(Call c) throws ApiError {
        String uid = str(c.user().get("id"));
        Map<String, Object> k = need(c, "courses", "courseId", c.param("courseId")), ap = appointment(c, uid, k.get("courseId"));
        if (ap == null) throw new ApiError(NOT_FOUND, "未预约该课程");
        if (!free(k)) throw new ApiError(NOT_BOUGHT, "已购买的课程不能取消");
        if (ms(k.get("startTime")) <= System.currentTimeMillis()) throw new ApiError(CLOSED, "课程已开始，不能取消预约");
        c.store().table("appointments").remove(ap);
        return null;
    }

    /**
     * Entry to a course's page and classroom (status 1): an open course not ended (the app lets
     * only its buyers into the room), or a lesson of a class the user bought.
     */
    private static Object join(Call c) throws ApiError {
        String uid = str(c.user().get("id")), id = c.param("courseId");
        Map<String, Object> k = c.store().find("courses", "courseId", id);
        if (k == null) {
            k = need(c, "classLessons", "lessonId", id);
            if (!paid(c, uid, "g" + k.get("classId"))) throw new ApiError(NOT_BOUGHT, "请先购买该课程");
        }
        if (ms(k.get("endTime")) < System.currentTimeMillis()) throw new ApiError(CLOSED, "本节课已结束");
        if (c.store().table("classJoins").stream().noneMatch(j -> uid.equals(j.get("uid")) && id.equals(j.get("courseId")))) {
            c.store().table("classJoins").add(obj("uid", uid, "courseId", id, "time", now()));
        }
        return obj("status", 1);
    }

    private static Object products(Call c) {
        Map<String, Object> u = c.store().find("users", "id", viewerId(c));
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> p : c.store().table("products")) {
            Map<String, Object> v = new LinkedHashMap<>(p);
            v.put("buyUrl", c.url("/static/openclass/buy-p" + p.get("productId") + ".html"));
            list.add(v);
        }
        return obj("isBinding", u != null && !str(u.get("mobile")).isEmpty(), "productList", list);
    }

    /** The classes the user bought and the open courses booked or bought. */
    private static Object buyRecord(Call c) throws ApiError {
        String uid = str(c.user().get("id"));
        List<Object> classes = new ArrayList<>(), courses = new ArrayList<>();
        for (Map<String, Object> g : c.store().table("goods")) if (paid(c, uid, "g" + g.get("goodsId"))) classes.add(classView(c, g));
        for (Map<String, Object> k : c.store().table("courses")) if (appointment(c, uid, k.get("courseId")) != null) courses.add(courseView(c, k, uid));
        return obj("buyRecordList", obj("classList", classes, "courseList", courses));
    }

    private static Map<String, Object> bought(Call c, String classId) throws ApiError {
        String uid = str(c.user().get("id"));
        Map<String, Object> g = need(c, "goods", "goodsId", classId);
        if (!paid(c, uid, "g" + classId)) throw new ApiError(NOT_BOUGHT, "请先购买该课程");
        return g;
    }

    /** Make-up slots to come for a missed lesson of a bought class; none: the message says so. */
    private static Object tutorSlots(Call c) throws ApiError {
        Map<String, Object> l = missed(c);
        long now = System.currentTimeMillis();
        List<Object> slots = where(c.store(), "tutorSlots", "classId", l.get("classId")).stream()
                .filter(s -> ms(s.get("time")) > now).map(s -> obj("time", s.get("time"))).collect(Collectors.<Object>toList());
        if (slots.isEmpty()) c.msg = "暂时没有可预约的补课时间，请稍后再试";
        return obj("lessonList", slots);
    }

    /** Books the make-up slot at "time" for a missed lesson. */
    private static Object tutorLesson(Call c) throws ApiError {
        Map<String, Object> l = missed(c);
        Map<String, Object> s = where(c.store(), "tutorSlots", "classId", l.get("classId")).stream()
                .filter(x -> c.param("time").equals(x.get("time")) && ms(x.get("time")) > System.currentTimeMillis()).findFirst()
                .orElseThrow(() -> new ApiError(NOT_FOUND, "该补课时间不可预约"));
        long start = ms(s.get("time"));
        c.store().table("tutorBookings").add(obj("uid", viewerId(c), "lessonId", str(l.get("lessonId")), "start", s.get("time"),
                "end", date(start + ms(l.get("endTime")) - ms(l.get("startTime")))));
        c.msg = "补课预约成功";
        return null;
    }

    private static Map<String, Object> missed(Call c) throws ApiError {
        Map<String, Object> l = need(c, "classLessons", "lessonId", c.param("lessonId"));
        bought(c, str(l.get("classId")));
        if (status(c, viewerId(c), l) != 4) throw new ApiError(CLOSED, "该课程不能申请补课");
        return l;
    }

    /**
     * Makes the order of the item named by the query's orderid and gives what the pay stand-in
     * needs: Alipay's order string or WeChat's prepay fields.
     */
    private static Object sign(Call c, boolean weixin) throws ApiError {
        String uid = str(c.user().get("id")), ref = "";
        for (String kv : c.param("query").split("&")) if (kv.startsWith("orderid=")) ref = kv.substring(8);
        Map<String, Object> item = ref.isEmpty() ? null : c.store().find(ref.startsWith("g") ? "goods" : ref.startsWith("c") ? "courses" : "products",
                ref.startsWith("g") ? "goodsId" : ref.startsWith("c") ? "courseId" : "productId", ref.substring(1));
        if (item == null) throw new ApiError(NOT_FOUND, "商品不存在");
        if (!ref.startsWith("p") && paid(c, uid, ref)) throw new ApiError(CLOSED, "您已购买过该课程");
        long until = ref.startsWith("g") ? (Long) goodsView(c, item, uid).get("endTimeL") : ms(item.get("endTime"));
        if (!ref.startsWith("p") && until < System.currentTimeMillis()) throw new ApiError(CLOSED, "课程已结束，无法购买");
        String name = str(item.getOrDefault("goodsName", item.getOrDefault("courseName", item.get("name"))));
        Map<String, Object> o = obj("orderId", String.valueOf(c.store().nextId()), "uid", uid, "ref", ref, "subject", name,
                "price", item.get("price"), "payMethod", weixin ? "weixin" : "alipay", "status", "signed", "time", now());
        c.store().table("orders").add(o);
        String sign = String.format("%08x", (o.get("orderId") + ref + o.get("price")).hashCode());
        if (!weixin) {
            return obj("orderStr", "partner=\"stand-in\"&out_trade_no=\"" + o.get("orderId") + "\"&subject=\"" + name
                    + "\"&total_fee=\"" + o.get("price") + "\"&sign=\"" + sign + "\"&sign_type=\"RSA\"");
        }
        return obj("partnerId", "stand-in", "prepayId", "wx" + o.get("orderId"), "package", "Sign=WXPay",
                "nonceStr", UUID.randomUUID().toString().replace("-", ""), "timeStamp", String.valueOf(now()), "sign", sign);
    }

    /**
     * The replay video service's mobile API (a stand-in here, as the service can't be had): the
     * play address of a lesson's recording (static/openclass/{videoid}.wav), as its XML.
     */
    private static Object replayVideo(Call c) throws ApiError {
        Map<String, Object> l = need(c, "classLessons", "ccVideoId", c.param("videoid"));
        c.html = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><video><copy>"
                + c.url("/static/openclass/" + l.get("ccVideoId") + ".wav") + "</copy></video>";
        return null;
    }

    /** Marks the user's signed order of that ref paid (an open course is booked with it). */
    private static Object paySuccess(Call c) throws ApiError {
        String uid = str(c.user().get("id")), ref = c.param("orderId");
        Map<String, Object> o = c.store().table("orders").stream().filter(x -> uid.equals(x.get("uid")) && ref.equals(x.get("ref"))
                && "signed".equals(x.get("status"))).reduce((a, b) -> b).orElseThrow(() -> new ApiError(NOT_PAID, "未找到待支付的订单"));
        o.put("status", "paid");
        o.put("paidTime", now());
        Map<String, Object> k = ref.startsWith("c") ? c.store().find("courses", "courseId", ref.substring(1)) : null;
        if (k != null && appointment(c, uid, k.get("courseId")) == null) book(c, uid, k);
        return obj("successUrl", c.url("/static/openclass/paid.html"));
    }
}
