/*
 * Stand-in: part of the backend stand-in (see BackendServer). The account endpoints: register
 * with an SMS code, password reset, phone and third-party login, user info and extras, logout.
 * SMS codes go to the "outbox" table, which is printed and kept (there is no SMS gateway here).
 * Passwords arrive and are kept as the MD5 hex the app sends. Also the client log (addLog).
 */
package backend;

import backend.BackendServer.ApiError;
import backend.BackendServer.Call;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class AccountApi {
    static final int BAD_INPUT = 10003, NO_USER = 10004, PHONE_TAKEN = 10271;
    private static final Random random = new Random();

    static void register(BackendServer s) {
        Map<String, BackendServer.Handler> h = s.handlers;
        h.put("User/phoneReg", AccountApi::phoneReg);
        h.put("User/sendRegCode", c -> sendCode(c, pending(c).get("phoneNo"), "reg"));
        h.put("User/verifyRegCode", AccountApi::verifyRegCode);
        h.put("User/sendCode", c -> sendCode(c, active(c).get("phoneNo"), "reset"));
        h.put("User/verifyCode", AccountApi::verifyCode);
        h.put("User/resetPwd", AccountApi::resetPwd);
        h.put("User/phoneLogin", AccountApi::phoneLogin);
        h.put("User/weiboLogin", c -> oauthLogin(c, "weibo"));
        h.put("User/qqLogin", c -> oauthLogin(c, "qq"));
        h.put("User/weixinLogin", c -> oauthLogin(c, "weixin"));
        h.put("UserCenter/getUserInfo", c -> view(c, c.user(), null));
        h.put("UserCenter/getUserExt", AccountApi::userExt);
        h.put("UserCenter/logOut", c -> {
            c.logout();
            return null;
        });
        h.put("ClientLog/addLog", c -> {
            c.store().table("logs").add(new LinkedHashMap<String, Object>(c.params));
            return null;
        });
    }

    /** The token the social sign-in stand-in hands out for this platform and uid. */
    public static String oauthToken(String platform, String uid) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((platform + ":" + uid).getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object phoneReg(Call c) throws ApiError {
        String phone = c.param("phoneNo");
        if (phone.isEmpty() || c.param("pwd").isEmpty() || c.param("nick").isEmpty()) {
            throw new ApiError(BAD_INPUT, "请填写昵称、手机号和密码");
        }
        Map<String, Object> u = c.store().find("users", "phoneNo", phone);
        if (u != null && Boolean.TRUE.equals(u.get("active"))) throw new ApiError(PHONE_TAKEN, "该手机号已注册，请直接登录");
        if (u == null) {
            u = newUser(c);
            u.put("phoneNo", phone);
            u.put("mobile", phone);
            u.put("active", false);
        }
        u.put("pwd", c.param("pwd"));
        u.put("nickName", c.param("nick"));
        if (!c.param("file").isEmpty()) u.put("avatar", c.param("file"));
        return sendCode(c, phone, "reg");
    }

    private static Object verifyRegCode(Call c) throws ApiError {
        Map<String, Object> u = pending(c);
        checkCode(c, "reg");
        u.put("active", true);
        c.msg = "注册成功";
        return view(c, u, c.login(u));
    }

    private static Object verifyCode(Call c) throws ApiError {
        active(c);
        checkCode(c, "reset");
        c.store().map("verified").put(c.param("phoneNo"), true);
        return null;
    }

    private static Object resetPwd(Call c) throws ApiError {
        Map<String, Object> u = active(c);
        if (c.store().map("verified").remove(c.param("phoneNo")) == null) throw new ApiError(BAD_INPUT, "请先验证手机号");
        if (c.param("newPwd").isEmpty()) throw new ApiError(BAD_INPUT, "密码不能为空");
        u.put("pwd", c.param("newPwd"));
        return null;
    }

    private static Object phoneLogin(Call c) throws ApiError {
        Map<String, Object> u = c.store().find("users", "phoneNo", c.param("phoneNo"));
        if (u == null || !Boolean.TRUE.equals(u.get("active")) || !c.param("pwd").equals(u.get("pwd"))) {
            throw new ApiError(BAD_INPUT, "手机号或密码错误");
        }
        return view(c, u, c.login(u));
    }

    /** Finds or creates the user of this platform's uid once the token proves the sign-in. */
    private static Object oauthLogin(Call c, String platform) throws ApiError {
        String uid = c.param("id");
        if (uid.isEmpty() || !oauthToken(platform, uid).equals(c.param("token"))) throw new ApiError(BAD_INPUT, "授权无效，请重新登录");
        Map<String, Object> u = null;
        for (Map<String, Object> r : c.store().table("users")) {
            if (platform.equals(r.get("platform")) && uid.equals(r.get("openId"))) u = r;
        }
        if (u == null) {
            u = newUser(c);
            u.put("platform", platform);
            u.put("openId", uid);
            u.put("active", true);
            u.put("nickName", platform + "_" + u.get("id"));
        }
        return view(c, u, c.login(u));
    }

    /** The user's extras; a user without a chat token is given one, as the chat service would. */
    private static Object userExt(Call c) throws ApiError {
        Map<String, Object> u = c.user();
        @SuppressWarnings("unchecked")
        Map<String, Object> stored = (Map<String, Object>) u.get("ext");
        if (String.valueOf(stored.get("ryToken")).isEmpty()) stored.put("ryToken", java.util.UUID.randomUUID().toString().replace("-", ""));
        Map<String, Object> ext = new LinkedHashMap<>(stored);
        Map<String, Object> info = new LinkedHashMap<>();
        for (String k : new String[] {"birthday", "profile", "mobile", "voiceStatus", "ssoId", "learnTagStatus"}) info.put(k, u.get(k));
        info.put("englishName", u.get("nickNameEn"));
        ext.put("extInfo", info);
        ext.put("empiricLevel", u.get("empiricLevel"));
        return ext;
    }

    private static Map<String, Object> newUser(Call c) {
        Map<String, Object> u = LessonApi.copy(c.store().map("newUser"));
        u.put("id", String.valueOf(c.store().nextId()));
        u.put("ssoId", u.get("id"));
        c.store().table("users").add(u);
        return u;
    }

    /** The user as the app reads it: the record less what only the server keeps, the avatar a URL, voiceNum the missions recorded. */
    private static Map<String, Object> view(Call c, Map<String, Object> u, String token) {
        Map<String, Object> v = new LinkedHashMap<>(u);
        for (String k : new String[] {"pwd", "active", "platform", "openId", "phoneNo", "ext"}) v.remove(k);
        v.put("avatar", UserApi.absolute(c, u.get("avatar")));
        Set<Object> recorded = new HashSet<>();
        for (Map<String, Object> r : c.store().table("missionRecords")) if (u.get("id").equals(r.get("uid"))) recorded.add(r.get("missionId"));
        v.put("voiceNum", recorded.size());
        if (token != null) v.put("token", token);
        return v;
    }

    private static Map<String, Object> pending(Call c) throws ApiError {
        Map<String, Object> u = c.store().find("users", "phoneNo", c.param("phoneNo"));
        if (u == null) throw new ApiError(NO_USER, "请先注册");
        if (Boolean.TRUE.equals(u.get("active"))) throw new ApiError(PHONE_TAKEN, "该手机号已注册，请直接登录");
        return u;
    }

    private static Map<String, Object> active(Call c) throws ApiError {
        Map<String, Object> u = c.store().find("users", "phoneNo", c.param("phoneNo"));
        if (u == null || !Boolean.TRUE.equals(u.get("active"))) throw new ApiError(NO_USER, "该手机号未注册");
        return u;
    }

    /** A new 6-digit code for this phone and purpose, put in the outbox and printed. */
    static Object sendCode(Call c, Object phoneNo, String kind) {
        String phone = String.valueOf(phoneNo);
        String code = String.format("%06d", random.nextInt(1000000));
        c.store().map("codes").put(kind + ":" + phone, code);
        Map<String, Object> sms = new LinkedHashMap<>();
        sms.put("phone", phone);
        sms.put("text", "【口语】您的验证码是" + code + "，请勿告诉他人。");
        sms.put("time", System.currentTimeMillis() / 1000);
        c.store().table("outbox").add(sms);
        System.out.println("SMS to " + phone + ": " + sms.get("text"));
        c.msg = "验证码已发送到" + phone;
        return null;
    }

    static void checkCode(Call c, String kind) throws ApiError {
        String key = kind + ":" + c.param("phoneNo");
        Object code = c.store().map("codes").get(key);
        if (code == null || !code.equals(c.param("vcode"))) throw new ApiError(BAD_INPUT, "验证码错误");
        c.store().map("codes").remove(key);
    }
}
