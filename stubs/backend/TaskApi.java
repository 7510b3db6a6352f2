/*
 * Stand-in: part of the backend stand-in (see BackendServer). Coins and growth: the daily tasks
 * (sign-in, practice, a passed mission, an invite; each pays its coins once a day), the coin
 * ledger ("coinLog"), rewards for shared achievements and the lesson guide, study time by day
 * with the study goal, the level from the user's exp and the badges from the user's counters,
 * and the coin shop page. Days are counted in UTC+8, as the app counts them. UserApi registers
 * these endpoints with its own.
 */
package backend;

import static backend.LessonApi.*;
import static backend.UserApi.num;

import backend.BackendServer.ApiError;
import backend.BackendServer.Call;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TaskApi {
    /** Rows of a page of the coin record: Lily's seeded ledger fills two. */
    static final int COIN_PAGE = 5;

    static Object taskList(Call c) throws ApiError {
        Map<String, Object> u = c.user();
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> t : c.store().table("taskDefs")) {
            Map<String, Object> v = new LinkedHashMap<>(t);
            v.put("taskStatus", intOf(c.store().map("taskDays").get(id(u) + ":" + t.get("taskId"))) == today() ? 1 : 0);
            list.add(v);
        }
        return obj("taskList", list);
    }

    /** Marks the task done today and pays its coins; DONE when it was done today already. */
    static Object finish(Call c, int taskId) throws ApiError {
        Map<String, Object> u = c.user();
        Map<String, Object> t = c.store().find("taskDefs", "taskId", taskId);
        Map<String, Object> days = c.store().map("taskDays");
        if (intOf(days.get(id(u) + ":" + taskId)) == today()) throw new ApiError(DONE, "今天的这个任务已经完成了");
        days.put(id(u) + ":" + taskId, today());
        int coins = intOf(t.get("coinNum"));
        gold(c, u, coins, String.valueOf(t.get("taskName")), "每日任务");
        if (taskId == 1) u.put("signDays", intOf(u.get("signDays")) + 1);
        return obj("taskInfo", obj("taskId", taskId, "coinNum", coins, "finishDesc", t.get("finishDesc"), "taskStatus", 1));
    }

    /** Adds (or with a negative n takes) coins and writes the ledger. */
    static void gold(Call c, Map<String, Object> u, int n, String description, String descExt) {
        u.put("curGold", intOf(u.get("curGold")) + n);
        if (n > 0) u.put("totalGold", intOf(u.get("totalGold")) + n);
        c.store().table("coinLog").add(obj("uid", id(u), "gold", n, "description", description, "descExt", descExt, "addTime", now()));
    }

    static Object coinExpense(Call c) throws ApiError {
        Map<String, Object> u = c.user();
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> r : c.store().table("coinLog")) if (id(u).equals(r.get("uid"))) mine.add(0, r);
        return obj("coinExpense", page(c, mine, COIN_PAGE), "totp", (mine.size() + COIN_PAGE - 1) / COIN_PAGE,
                "totalGold", intOf(u.get("totalGold")), "curGold", intOf(u.get("curGold")));
    }

    /** 20 coins once for each shared achievement type and level. */
    static Object shareAchievement(Call c) throws ApiError {
        Map<String, Object> u = c.user();
        String type = c.param("achType"), level = c.param("achLevel");
        if (type.isEmpty()) throw new ApiError(AccountApi.BAD_INPUT, "没有要分享的成就");
        if (c.store().map("achShared").putIfAbsent(id(u) + ":" + type + ":" + level, now()) != null) {
            throw new ApiError(DONE, "这个成就的奖励已经领过了");
        }
        gold(c, u, 20, "分享成就", type + " Lv." + level);
        return null;
    }

    static Object guideGold(Call c) throws ApiError {
        Map<String, Object> u = c.user();
        int n = num(c, "num", -1);
        if (n < 0) throw new ApiError(AccountApi.BAD_INPUT, "金币数不正确");
        if (n > 0) gold(c, u, n, "新手引导", "完成引导练习");
        return null;
    }

    /** Study seconds on a day; the user's totals (minutes, days) and the study goal's counters follow. */
    static Object addRecord(Call c) throws ApiError {
        Map<String, Object> u = c.user();
        int day = num(c, "day", today()), seconds = num(c, "duration", 0);
        if (seconds <= 0 || day > today()) throw new ApiError(AccountApi.BAD_INPUT, "学习时长不正确");
        Map<String, Object> days = studyDays(c, u);
        int before = total(days);
        if (seconds(days, day) == 0) u.put("totalDays", intOf(u.get("totalDays")) + 1);
        days.put(String.valueOf(day), seconds(days, day) + seconds);
        u.put("times", intOf(u.get("times")) + total(days) / 60 - before / 60);
        u.put("days", streak(days));
        Map<String, Object> goal = UserApi.studyGoal(u);
        goal.put("dayTimestamp", now());
        goal.put("times", seconds(days, today()));
        goal.put("yesTimes", seconds(days, today() - 1));
        goal.put("total", u.get("totalDays"));
        goal.put("days", streak(days));
        return null;
    }

    /** Minutes in all, days in a row, today's seconds against the goal, and each day from the first (7 at least, 30 at most). */
    static Object learningRecord(Call c) throws ApiError {
        Map<String, Object> u = c.user();
        Map<String, Object> days = studyDays(c, u);
        int today = today(), first = today - 6;
        for (String d : days.keySet()) first = Math.max(today - 29, Math.min(first, Integer.parseInt(d)));
        List<Object> perDay = new ArrayList<>();
        for (int d = first; d <= today && !days.isEmpty(); d++) {
            perDay.add(obj("seconds", seconds(days, d), "date", LocalDate.ofEpochDay(d).toString()));
        }
        int goal = intOf(UserApi.studyGoal(u).get("goal"));
        return obj("times", intOf(u.get("times")), "days", streak(days), "cur", seconds(days, today), "total", (goal > 0 ? goal : 5) * 60, "perDay", perDay);
    }

    static Object setGoal(Call c) throws ApiError {
        Map<String, Object> u = c.user();
        int minutes = num(c, "target", 0);
        if (minutes <= 0) throw new ApiError(AccountApi.BAD_INPUT, "请选择每天的学习时长");
        Map<String, Object> goal = UserApi.studyGoal(u);
        goal.put("goal", minutes);
        goal.put("eduLevel", num(c, "level", 3));
        goal.put("gender", num(c, "sex", 0));
        goal.put("setGoalTime", num(c, "lastModifyTime", (int) now()));
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> studyDays(Call c, Map<String, Object> u) {
        return (Map<String, Object>) c.store().map("studyTime").computeIfAbsent(id(u), k -> new LinkedHashMap<String, Object>());
    }

    private static int seconds(Map<String, Object> days, int day) {
        return intOf(days.get(String.valueOf(day)));
    }

    private static int total(Map<String, Object> days) {
        int sum = 0;
        for (Object v : days.values()) sum += intOf(v);
        return sum;
    }

    /** Days in a row with study time, up to today (or yesterday while today has none yet). */
    private static int streak(Map<String, Object> days) {
        int d = seconds(days, today()) > 0 ? today() : today() - 1, n = 0;
        while (seconds(days, d--) > 0) n++;
        return n;
    }

    /** The level from the user's exp; the nine badges from the user's counters. */
    static Object achievements(Call c) throws ApiError {
        Map<String, Object> u = c.user();
        int[] level = level(c.store(), u);
        Map<String, Object> res = new LinkedHashMap<>();
        for (Map<String, Object> b : c.store().table("badges")) {
            int value = intOf(u.get(b.get("field"))), lv = 0, low = 0;
            List<?> steps = (List<?>) b.get("steps");
            while (lv < steps.size() && value >= intOf(steps.get(lv))) low = intOf(steps.get(lv++));
            double rate = lv == steps.size() ? 1 : (double) (value - low) / (intOf(steps.get(lv)) - low);
            res.put(String.valueOf(b.get("key")), obj("name", b.get("name"), "level", String.valueOf(lv), "rate", rate, "msg", b.get("msg")));
        }
        res.put("empiricList", c.store().table("levels"));
        res.put("userEmpiricLevel", obj("currLevel", String.valueOf(level[0]), "currEmpiricValue", level[1], "nextEmpiricValue", level[2]));
        res.put("matchRate", "击败了" + level[3] + "%的用户");
        return res;
    }

    /** The user's level by exp and the level table (kept as empiricLevel): level, exp, the next level's exp, % of the others with less exp. */
    static int[] level(Store st, Map<String, Object> u) {
        int exp = intOf(u.get("exp")), next = exp, level = 1, others = 0, below = 0;
        for (Map<String, Object> l : st.table("levels")) {
            if (exp < intOf(l.get("exp"))) {
                next = intOf(l.get("exp"));
                break;
            }
            level = intOf(l.get("level"));
        }
        u.put("empiricLevel", String.valueOf(level));
        for (Map<String, Object> o : st.table("users")) {
            if (o == u || !UserApi.active(o)) continue;
            others++;
            if (intOf(o.get("exp")) < exp) below++;
        }
        return new int[] {level, exp, next, others == 0 ? 100 : below * 100 / others};
    }

    /** The shop page; a posted itemId exchanges the signed-in user's coins for it. */
    static Object shop(Call c) {
        Map<String, Object> u = viewer(c);
        String note = "";
        if (u != null && !c.param("itemId").isEmpty()) {
            Map<String, Object> item = c.store().find("shopItems", "id", c.param("itemId"));
            if (item == null) {
                note = "没有这件商品";
            } else if (intOf(u.get("curGold")) < intOf(item.get("price"))) {
                note = "金币不足，再去赚一些吧";
            } else {
                gold(c, u, -intOf(item.get("price")), "兑换" + item.get("name"), "金币兑换");
                c.store().table("exchanges").add(obj("uid", id(u), "itemId", item.get("id"), "time", now()));
                note = "兑换成功：" + item.get("name");
            }
        }
        StringBuilder b = UserApi.page("金币兑换");
        b.append(u == null ? "<p>请先登录再兑换。</p>" : "<p>当前金币：" + intOf(u.get("curGold")) + "</p>");
        if (!note.isEmpty()) b.append("<p><b>").append(UserApi.esc(note)).append("</b></p>");
        for (Map<String, Object> item : c.store().table("shopItems")) {
            b.append("<form method=\"post\"><p>").append(UserApi.esc(item.get("name"))).append(" — ").append(intOf(item.get("price"))).append(" 金币 ");
            if (u != null) b.append("<input type=\"hidden\" name=\"itemId\" value=\"").append(UserApi.esc(item.get("id"))).append("\"><button>兑换</button>");
            b.append("</p></form>");
        }
        c.html = b.append("</body></html>").toString();
        return null;
    }
}
