/*
 * Stand-in: part of the backend stand-in (see BackendServer). Listening: albums ("listenAlbums")
 * of audios ("audios": an mp3 and a lyric file of "[mm:ss.xx]English#**#Chinese" lines under
 * /static/lesson/), the listening home (albums, the most played audios, banners "listenFocus"),
 * the play counts the app reports (by day, for yesterday's count) and the page a shared audio
 * links to.
 */
package backend;

import static backend.LessonApi.*;

import backend.BackendServer.ApiError;
import backend.BackendServer.Call;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class ListenApi {
    static void register(BackendServer s) {
        Map<String, BackendServer.Handler> h = s.handlers;
        h.put("FunListen/getFunListen", ListenApi::home);
        h.put("FunListen/getAlbums", c -> obj("albumList", albums(c)));
        h.put("FunListen/getAudios", ListenApi::audios);
        h.put("FunListen/uploadPlayTimes", ListenApi::playTimes);
        h.put("FunListen/showAudioShare", ListenApi::sharePage);
    }

    private static Object home(Call c) {
        List<Map<String, Object>> all = new ArrayList<>(c.store().table("audios"));
        all.sort(Comparator.comparingInt(a -> -intOf(a.get("totalPlayTimes"))));
        List<Object> hot = new ArrayList<>();
        for (Map<String, Object> a : all.subList(0, Math.min(4, all.size()))) {
            Map<String, Object> v = audio(c, a);
            v.put("type", 1);
            hot.add(v);
        }
        return obj("albums", albums(c), "hotAudios", hot, "focs", focus(c, "listenFocus"));
    }

    private static Object audios(Call c) throws ApiError {
        Map<String, Object> album = need(c, "listenAlbums", "id", c.param("albumId"));
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> a : where(c.store(), "audios", "albumId", album.get("id"))) list.add(audio(c, a));
        return obj("album", album(c, album), "audio", list);
    }

    /** data: the app's JSON list of {audioId, kind (1 play, 2 replay, 3 seconds listened), value}. */
    private static Object playTimes(Call c) throws ApiError {
        Object data;
        try {
            data = Json.parse(c.param("data"));
        } catch (RuntimeException e) {
            throw new ApiError(AccountApi.BAD_INPUT, "data 不是 JSON");
        }
        if (!(data instanceof List)) throw new ApiError(AccountApi.BAD_INPUT, "data 不是列表");
        for (Object o : (List<?>) data) {
            Map<String, Object> r = cast(o), a = c.store().find("audios", "id", r.get("audioId"));
            if (a == null) continue;
            if (intOf(r.get("kind")) == 3) {
                a.put("listenSeconds", intOf(a.get("listenSeconds")) + intOf(r.get("value")));
            } else {
                a.put("totalPlayTimes", intOf(a.get("totalPlayTimes")) + 1);
                Map<String, Object> days = cast(a.computeIfAbsent("plays", k -> obj()));
                days.put(String.valueOf(today()), intOf(days.get(String.valueOf(today()))) + 1);
            }
        }
        return null;
    }

    private static Object sharePage(Call c) throws ApiError {
        Map<String, Object> a = need(c, "audios", "id", c.param("audioId"));
        c.html = "<html><meta charset=\"utf-8\"><body><h3>" + a.get("nameCn") + "</h3><p>" + a.get("nameEn") + "</p><audio controls src=\""
                + abs(c, a.get("mp3Url")) + "\"></audio></body></html>";
        return null;
    }

    private static List<Object> albums(Call c) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> a : c.store().table("listenAlbums")) list.add(album(c, a));
        return list;
    }

    private static Map<String, Object> album(Call c, Map<String, Object> a) {
        Map<String, Object> v = copy(a);
        v.put("coverImage", abs(c, a.get("coverImage")));
        v.put("detailImage", abs(c, a.get("detailImage")));
        v.put("audioNumber", where(c.store(), "audios", "albumId", a.get("id")).size());
        return v;
    }

    private static Map<String, Object> audio(Call c, Map<String, Object> a) {
        Map<String, Object> v = copy(a);
        v.remove("plays");
        for (String k : new String[] {"mp3Url", "lrcUrl", "coverImage"}) v.put(k, abs(c, a.get(k)));
        Object days = a.get("plays");
        v.put("yesterdayPlayTimes", String.valueOf(days instanceof Map ? intOf(((Map<?, ?>) days).get(String.valueOf(today() - 1))) : 0));
        v.put("addTime", String.valueOf(longOf(a.get("addTime")) * 1000));
        return v;
    }
}
