/*
 * Stand-in for the app's backend API server, part of stubs/: the in-memory state, seeded from
 * data.json at each start, and the helpers and JSON shapes the handlers share.
 */
package apiserver;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {

    final File imgDir;
    final String imgBase;
    final JSONObject seed;
    final JSONObject settings;
    final int pageSize;
    final long now = clock();

    final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** Teams and players by page id. */
    final Map<String, JSONObject> pages = new LinkedHashMap<>();
    final Map<String, JSONObject> matches = new LinkedHashMap<>();
    final Map<String, JSONObject> albums = new LinkedHashMap<>();
    final Map<String, JSONObject> photos = new LinkedHashMap<>();
    final Map<String, JSONObject> videos = new LinkedHashMap<>();
    final Map<String, JSONObject> news = new LinkedHashMap<>();
    final Map<String, JSONObject> comments = new LinkedHashMap<>();
    final Map<String, JSONObject> messages = new LinkedHashMap<>();
    final Map<String, JSONObject> polls = new LinkedHashMap<>();
    final Map<String, JSONObject> shouts = new LinkedHashMap<>();
    /** token -> user id */
    final Map<String, String> tokens = new HashMap<>();
    /** "news:601", "photos:401", "videos:451", "message:801" -> ids of the users who like it */
    final Map<String, Set<String>> likes = new HashMap<>();
    /** bet id ("<match>-<page>") -> user id -> {home, away} */
    final Map<String, Map<String, int[]>> bets = new HashMap<>();
    /** udid (or device token) -> device record with its per-team notification settings */
    final Map<String, JSONObject> devices = new HashMap<>();
    /** user id -> prize of the one scratch-card try */
    final Map<String, Integer> rasca = new HashMap<>();
    /** uploaded images by file name, served under /img/ */
    final Map<String, byte[]> uploads = new HashMap<>();
    private int nextId = 5000;

    Store(File dataFile, String imgBase) {
        this.imgDir = new File(dataFile.getAbsoluteFile().getParentFile(), "img");
        this.imgBase = imgBase;
        try {
            seed = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
            settings = seed.getJSONObject("settings");
            pageSize = settings.getInt("page_size");
            index("users", users, null);
            index("teams", pages, "team");
            index("players", pages, "player");
            index("matches", matches, null);
            index("albums", albums, null);
            index("photos", photos, "photos");
            index("videos", videos, "videos");
            index("news", news, "news");
            index("comments", comments, null);
            index("messages", messages, "message");
            index("polls", polls, null);
            index("shouts", shouts, null);
            for (JSONObject m : matches.values()) {
                LocalDate day = LocalDate.now().plusDays(m.getInt("days"));
                m.put("ts", day.atTime(LocalTime.parse(m.getString("time"))).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
            }
            JSONArray entries = seed.getJSONArray("bet_entries");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject e = entries.getJSONObject(i);
                betsOf(e.getString("match") + "-" + e.getString("page")).put(e.getString("user"), new int[] {e.getInt("home"), e.getInt("away")});
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("Bad data file " + dataFile, e);
        }
    }

    /** Copies a seed array into a map by id; "ago" (hours) becomes "ts", "likes" goes to the likes map. */
    private void index(String key, Map<String, JSONObject> map, String kind) throws JSONException {
        JSONArray array = seed.getJSONArray(key);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            if (kind != null && (kind.equals("team") || kind.equals("player")))
                o.put("kind", kind);
            if (o.has("ago"))
                o.put("ts", now - (long) (o.getDouble("ago") * 3600000));
            JSONArray liked = o.optJSONArray("likes");
            for (int j = 0; liked != null && j < liked.length(); j++)
                likesOf(kind + ":" + o.getString("id")).add(liked.getString(j));
            map.put(o.getString("id"), o);
        }
    }

    /** Wall-clock time, read through java.time so that a test host's clock hooks leave it alone. */
    static long clock() {
        return java.time.Instant.now().toEpochMilli();
    }

    String newId() {
        return Integer.toString(nextId++);
    }

    String newToken(JSONObject user) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.getString("id"));
        return token;
    }

    Set<String> likesOf(String key) {
        return likes.computeIfAbsent(key, k -> new HashSet<>());
    }

    Map<String, int[]> betsOf(String betId) {
        return bets.computeIfAbsent(betId, k -> new HashMap<>());
    }

    /** The absolute URL of an image file, or "" for none. */
    String img(String file) {
        return file == null || file.isEmpty() ? "" : imgBase + file;
    }

    String avatar(JSONObject user) {
        String file = user.optString("avatar");
        return img(file.isEmpty() ? settings.optString("default_avatar") : file);
    }

    static String date(long ts, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(ts));
    }

    /** User by user name or e-mail, ignoring case. */
    JSONObject userByLogin(String login) {
        for (JSONObject u : users.values())
            if (login != null && (login.equalsIgnoreCase(u.optString("username")) || login.equalsIgnoreCase(u.optString("email"))))
                return u;
        return null;
    }

    /** The items that pass the filter, newest first (then highest id). */
    static List<JSONObject> newest(Collection<JSONObject> items, Predicate<JSONObject> filter) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : items)
            if (filter.test(o))
                list.add(o);
        list.sort((a, b) -> {
            int c = Long.compare(b.optLong("ts"), a.optLong("ts"));
            return c != 0 ? c : Long.compare(b.optLong("id"), a.optLong("id"));
        });
        return list;
    }

    /** Page pag (1, 2, ...) of a list. */
    <T> List<T> page(List<T> list, int pag) {
        int from = Math.max(0, (pag - 1) * pageSize);
        return list.subList(Math.min(from, list.size()), Math.min(from + pageSize, list.size()));
    }

    static JSONArray array(Collection<?> items) {
        JSONArray a = new JSONArray();
        for (Object o : items)
            a.put(o);
        return a;
    }

    static List<String> strings(JSONArray a) {
        List<String> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++)
            list.add(a.optString(i));
        return list;
    }

    /** The ids a user follows of a type (TEAM, PLAYER, USER), live. */
    static JSONArray follows(JSONObject user, String type) throws JSONException {
        JSONObject f = user.optJSONObject("follows");
        if (f == null)
            user.put("follows", f = new JSONObject());
        if (!f.has(type))
            f.put(type, new JSONArray());
        return f.getJSONArray(type);
    }

    static boolean contains(JSONArray a, String value) {
        return strings(a).contains(value);
    }

    /** A photo or video album and its sub-albums, all levels. */
    boolean inAlbum(String albumId, String rootId) {
        for (String id = albumId; id != null; id = albums.containsKey(id) ? albums.get(id).optString("parent", null) : null)
            if (id.equals(rootId))
                return true;
        return false;
    }

    /** The page (team or player) an item of an album belongs to. */
    String pageOfAlbum(String albumId) {
        JSONObject a = albums.get(albumId);
        return a == null ? "" : a.optString("page");
    }

    // ---- comments ----

    List<JSONObject> topComments(String on) {
        return newest(comments.values(), c -> on.equals(c.optString("on")) && !c.has("parent"));
    }

    List<JSONObject> replies(String commentId) {
        return newest(comments.values(), c -> commentId.equals(c.optString("parent")));
    }

    /** Comments on an item, replies included. */
    int allComments(String on) {
        int n = 0;
        for (JSONObject c : topComments(on))
            n += 1 + replies(c.optString("id")).size();
        return n;
    }

    JSONObject comment(JSONObject c) throws JSONException {
        JSONObject author = users.get(c.getString("user"));
        return new JSONObject()
                .put("comment_id", c.getString("id"))
                .put("comment_body", c.getString("body"))
                .put("comment_date", date(c.getLong("ts"), "dd/MM/yyyy HH:mm"))
                .put("comment_id_author", author.getString("id"))
                .put("user_id", author.getString("id"))
                .put("comment_name_author", author.getString("username"))
                .put("comment_photo_author", avatar(author))
                .put("num_subcomments", replies(c.getString("id")).size());
    }

    // ---- JSON shapes ----

    /** A team or player as search rows and follow lists read it. */
    JSONObject pageItem(JSONObject page) throws JSONException {
        return new JSONObject().put("page_fanscup_id", page.getString("id")).put("nombre", page.getString("name"))
                .put("img", img(page.optString("img"))).put("enabled", 1);
    }

    JSONObject profile(JSONObject u, JSONObject viewer) throws JSONException {
        JSONObject follows = new JSONObject();
        for (String type : new String[] {"TEAM", "PLAYER"}) {
            JSONArray list = new JSONArray();
            for (String id : strings(follows(u, type)))
                if (pages.containsKey(id))
                    list.put(pageItem(pages.get(id)));
            follows.put(type, list);
        }
        JSONObject favorite = pages.get(u.optString("favorite"));
        boolean self = viewer != null && viewer == u;
        return new JSONObject()
                .put("user_id", u.getString("id"))
                .put("user_name", u.optString("username"))
                .put("user_real_name", u.optString("name"))
                .put("user_surname", u.optString("surname"))
                .put("user_path_photo", avatar(u))
                .put("user_rank", u.optString("rank"))
                .put("user_rank_img", img(settings.optString("rank_img")))
                .put("age", age(u.optString("birth")))
                .put("myprofile", Boolean.toString(self))
                .put("myfriend", Boolean.toString(viewer != null && !self && contains(follows(viewer, "USER"), u.getString("id"))))
                .put("favorite_team_id", favorite == null ? "" : favorite.getString("id"))
                .put("favorite_team_name", favorite == null ? "" : favorite.getString("name"))
                .put("is_gold", Boolean.toString(u.optBoolean("gold")))
                .put("follows", follows);
    }

    private static String age(String birth) {
        try {
            return Integer.toString(java.time.Period.between(LocalDate.parse(birth), LocalDate.now()).getYears());
        } catch (RuntimeException e) {
            return "";
        }
    }

    JSONObject news(JSONObject n, JSONObject viewer) throws JSONException {
        String id = n.getString("id");
        JSONObject author = users.get(n.optString("user"));
        String img = img(n.optString("img"));
        return new JSONObject()
                .put("news_id", id)
                .put("news_title", n.getString("title"))
                .put("news_body", n.getString("body"))
                .put("news_date", date(n.getLong("ts"), "dd/MM/yyyy HH:mm"))
                .put("news_votes", likesOf("news:" + id).size())
                .put("news_num_comments", allComments("news:" + id))
                .put("thumbnail", img).put("full_photo", img).put("news_photo", img)
                .put("news_user_name", author == null ? "" : author.getString("username"))
                .put("news_user_id", author == null ? "" : author.getString("id"))
                .put("news_src", n.optString("src"))
                .put("likeit", likeit("news:" + id, viewer) ? 1 : 0)
                .put("news_url", imgBase.replace("/img/", "/news/") + id)
                .put("page_fanscup_id", n.getString("page"));
    }

    /** A photo ("photos") or video ("videos") as grids, the viewer and the detail read it. */
    JSONObject media(String kind, JSONObject m, JSONObject viewer) throws JSONException {
        String id = m.getString("id");
        String key = kind + ":" + id;
        String p = kind.equals("photos") ? "photo_" : "video_";
        JSONObject author = users.get(m.optString("user"));
        String img = img(m.optString("img"));
        JSONObject o = new JSONObject()
                .put(p + "id", id)
                .put(p + "title", m.optString("title"))
                .put(p + "num_votes", likesOf(key).size())
                .put(p + "author_name", author == null ? "" : author.getString("username"))
                .put(p + "author_id", author == null ? "" : author.getString("id"))
                .put(p + "url_gallery", img)
                .put(p + "date", date(m.getLong("ts"), "dd/MM/yyyy HH:mm"))
                .put("thumbnail", img)
                .put("likeit", likeit(key, viewer) ? 1 : 0)
                .put("album_id", m.getString("album"))
                .put("page_fanscup_id", pageOfAlbum(m.getString("album")));
        if (kind.equals("photos")) {
            int top = topComments(key).size();
            o.put("photo_original", img).put("photo_num_comments", top).put("photo_num_subcomments", allComments(key) - top);
        } else {
            String link = m.optString("link");
            o.put("video_url", link.isEmpty() ? img : link).put("video_num_comments", allComments(key));
        }
        return o;
    }

    JSONObject album(JSONObject a) throws JSONException {
        String id = a.getString("id");
        Map<String, JSONObject> items = a.getString("kind").equals("photo") ? photos : videos;
        List<JSONObject> inside = newest(items.values(), m -> inAlbum(m.optString("album"), id));
        return new JSONObject().put("album_id", id).put("album_name", a.getString("name"))
                .put("album_count_pic", inside.size()).put("page_fanscup_id", a.getString("page"))
                .put("thumbnail", inside.isEmpty() ? "" : img(inside.get(0).optString("img")));
    }

    boolean likeit(String key, JSONObject viewer) {
        return viewer != null && likesOf(key).contains(viewer.optString("id"));
    }
}
