/*
 * Stand-in for the app's backend API server, part of stubs/: news, photo and video albums and
 * uploads, player pages, likes, comments and replies, and the activity feeds.
 */
package apiserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Content {

    /** Builds the JSON of one item. */
    private interface Shape {
        JSONObject of(JSONObject item) throws JSONException;
    }

    private final Store s;

    Content(Store s) {
        this.s = s;
    }

    private static ApiServer.ApiError error(int code, String message) {
        return new ApiServer.ApiError(code, message);
    }

    void register(Map<String, ApiServer.Handler> h) {
        h.put("news/getListFanscup", r -> list(Store.newest(s.news.values(), n -> r.page() == null || r.page().equals(n.optString("page"))),
                r.num("pag", 1), n -> s.news(n, r.viewer())).put("step_news_api", s.settings.optInt("step_news_api")));
        h.put("news/getDetailFanscup", r -> s.news(find(s.news, r.need("news_id")), r.viewer()));

        like(h, "news/likeItFanscup", "news/disLikeItFanscup", "news", s.news, "news_id");
        like(h, "photos/likePhotoFanscup", "photos/disLikePhotoFanscup", "photos", s.photos, "photo_id");
        like(h, "videos/likeVideoFanscup", "videos/disLikeVideoFanscup", "videos", s.videos, "video_id");
        like(h, "main/likeItFanscup", "main/disLikeItFanscup", "message", s.messages, "message_id");

        for (String kind : new String[] {"photos", "videos"}) {
            Map<String, JSONObject> items = kind.equals("photos") ? s.photos : s.videos;
            String album = kind.equals("photos") ? "photo" : "video";
            String one = kind.equals("photos") ? "Photo" : "Video";
            String key = album + "_id";
            h.put(kind + "/getAlbums" + one + "sFanscup", r -> albums(album, r.page(), null, false));
            h.put(kind + "/getSubAlbums" + one + "sFanscup", r -> albums(album, null, r.need("album_id"), "1".equals(r.get("include_parent"))));
            h.put(kind + "/get" + one + "sAlbumFanscup", r -> {
                JSONObject a = find(s.albums, r.need("album_id"));
                return list(Store.newest(items.values(), m -> s.inAlbum(m.optString("album"), a.optString("id"))), r.num("pag", 1),
                        m -> s.media(kind, m, r.viewer())).put("album_name", a.getString("name")).put("album_id", a.getString("id"));
            });
            h.put(kind + "/getLast" + one + "sUploadedFanscup", r -> {
                List<JSONObject> all = Store.newest(items.values(), m -> r.page() == null || r.page().equals(s.pageOfAlbum(m.optString("album"))));
                List<JSONObject> last = all.subList(0, Math.min(all.size(), r.num("num_" + kind, 100)));
                return new JSONObject().put("records", last.size()).put("collection", shapes(last, m -> s.media(kind, m, r.viewer())));
            });
            h.put(kind + "/get" + one + "Fanscup", r -> s.media(kind, find(items, r.need(key)), r.viewer()));
            h.put(kind + "/delete" + one, r -> {
                JSONObject m = find(items, r.need(key));
                if (!r.user().getString("id").equals(m.optString("user")))
                    throw error(1403, "Only the author may delete it");
                items.remove(m.getString("id"));
                return null;
            });
            h.put(kind + "/upload" + one + "Fanscup", r -> {
                JSONObject a = find(s.albums, r.need("album_id"));
                if (!album.equals(a.optString("kind")))
                    throw error(1404, "Not a " + album + " album");
                JSONObject m = new JSONObject().put("id", s.newId()).put("album", a.getString("id")).put("title", r.need("title"))
                        .put("user", r.user().getString("id")).put("ts", Store.clock());
                if (kind.equals("photos")) {
                    if (r.image == null)
                        throw error(1001, "Missing image");
                    m.put("img", "photo-" + m.getString("id") + ".jpg");
                    s.uploads.put(m.getString("img"), r.image);
                } else {
                    m.put("link", r.need("link")).put("img", s.settings.optString("video_thumb"));
                }
                items.put(m.getString("id"), m);
                return s.media(kind, m, r.viewer());
            });
            h.put("player/getPlayer" + one + "sAlbums", r -> albums(album, r.need("page_fanscup_id"), null, false));
            h.put("player/getPlayer" + one + "s", r -> {
                String page = r.need("page_fanscup_id");
                List<JSONObject> all = Store.newest(items.values(), m -> page.equals(s.pageOfAlbum(m.optString("album"))));
                return new JSONObject().put("records", all.size()).put("collection", shapes(all, m -> s.media(kind, m, r.viewer())));
            });
            h.put("profile/get" + one + "sUserFanscup", r -> {
                String user = r.userParam().getString("id");
                return cursor(Store.newest(items.values(), m -> user.equals(m.optString("user"))), r.get("last"), m -> s.media(kind, m, r.viewer()));
            });
        }
        h.put("profile/getNewsUserFanscup", r -> {
            String user = r.userParam().getString("id");
            return cursor(Store.newest(s.news.values(), n -> user.equals(n.optString("user"))), r.get("last"), n -> s.news(n, r.viewer()));
        });

        for (String method : new String[] {"match", "news", "photos", "profile", "videos"})
            comments(h, method);

        h.put("main/getSiteFeed", r -> feed(r, r.get("last"), pageContent(r.page())));
        h.put("player/getPlayerFeed", r -> feed(r, r.get("last_date"), pageContent(r.need("page_fanscup_id"))));
        h.put("profile/getUserFeed", r -> {
            JSONObject u = s.users.get(r.need("user_feed_id"));
            if (u == null)
                throw error(1404, "No such user");
            String id = u.getString("id");
            List<String> followed = Store.strings(Store.follows(u, "TEAM"));
            followed.addAll(Store.strings(Store.follows(u, "PLAYER")));
            boolean own = "1".equals(r.get("own"));
            List<JSONObject> items = content(w -> own ? id.equals(w.optJSONObject("item").optString("user")) : followed.contains(page(w)));
            for (JSONObject m : s.messages.values())
                if (id.equals(m.optString("to")) || own && id.equals(m.optString("from")))
                    items.add(wrap("message", m));
            return feed(r, r.get("last_date"), items);
        });
    }

    private void like(Map<String, ApiServer.Handler> h, String on, String off, String kind, Map<String, JSONObject> items, String param) {
        for (String path : new String[] {on, off})
            h.put(path, r -> {
                String id = find(items, r.need(param)).getString("id");
                String user = r.user().getString("id");
                if (path.equals(on))
                    s.likesOf(kind + ":" + id).add(user);
                else
                    s.likesOf(kind + ":" + id).remove(user);
                return new JSONObject().put("likes", s.likesOf(kind + ":" + id).size()).put("likeit", path.equals(on) ? 1 : 0);
            });
    }

    /** Comments are kept per "<method>:<item>", and per side ("match:<id>:<page>") for matches. */
    private void comments(Map<String, ApiServer.Handler> h, String method) {
        Map<String, JSONObject> items = method.equals("match") ? s.matches : method.equals("news") ? s.news
                : method.equals("photos") ? s.photos : method.equals("videos") ? s.videos : s.messages;
        h.put(method + "/getCommentsFanscup", r -> {
            String on = on(method, r.need("item_id"), r.page());
            return list(s.topComments(on), r.num("pag", 1), s::comment).put("total_records", s.allComments(on));
        });
        h.put(method + "/getSubCommentsFanscup", r ->
                list(s.replies(find(s.comments, r.need("comment_id")).getString("id")), r.num("pag", 1), s::comment));
        h.put(method + "/insertCommentFanscup", r -> {
            String item = find(items, r.need("item_id")).getString("id");
            return add(r, on(method, item, r.page()), null);
        });
        h.put(method + "/insertSubCommentFanscup", r -> {
            JSONObject parent = find(s.comments, r.need("comment_id"));
            if (parent.has("parent"))
                throw error(1404, "Replies take no replies");
            return add(r, parent.getString("on"), parent.getString("id"));
        });
    }

    private static String on(String method, String item, String page) {
        return method + ":" + item + (method.equals("match") ? ":" + page : "");
    }

    private JSONObject add(Req r, String on, String parent) throws Exception {
        JSONObject c = new JSONObject().put("id", s.newId()).put("on", on).put("user", r.user().getString("id"))
                .put("body", r.need("comment")).put("ts", Store.clock());
        if (parent != null)
            c.put("parent", parent);
        s.comments.put(c.getString("id"), c);
        return s.comment(c);
    }

    private static JSONObject find(Map<String, JSONObject> map, String id) throws ApiServer.ApiError {
        JSONObject o = map.get(id);
        if (o == null)
            throw error(1404, "Not found: " + id);
        return o;
    }

    /** The top-level albums of a page, or the sub-albums of parent (itself first when withParent). */
    private JSONObject albums(String kind, String page, String parent, boolean withParent) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        if (parent != null) {
            JSONObject p = find(s.albums, parent);
            if (withParent)
                list.add(p);
        }
        for (JSONObject a : s.albums.values())
            if (kind.equals(a.optString("kind")) && (parent != null ? parent.equals(a.optString("parent", null))
                    : !a.has("parent") && (page == null || page.equals(a.optString("page")))))
                list.add(a);
        return new JSONObject().put("records", list.size()).put("collection", shapes(list, s::album));
    }

    private static JSONArray shapes(List<JSONObject> items, Shape shape) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject o : items)
            a.put(shape.of(o));
        return a;
    }

    /** Page pag of the items with the exact total in "records". */
    private JSONObject list(List<JSONObject> all, int pag, Shape shape) throws JSONException {
        return new JSONObject().put("records", all.size()).put("collection", shapes(s.page(all, pag), shape));
    }

    /** Cursor paging: "last" is the offset of the next page; an empty page ends with last "". */
    private JSONObject cursor(List<JSONObject> all, String last, Shape shape) throws JSONException {
        int from = parseOffset(last);
        List<JSONObject> page = slice(all, from);
        return new JSONObject().put("collection", shapes(page, shape)).put("last", page.isEmpty() ? "" : Integer.toString(from + page.size()));
    }

    /** The page of the list that starts at an offset. */
    private List<JSONObject> slice(List<JSONObject> all, int from) {
        return all.subList(Math.min(from, all.size()), Math.min(from + s.pageSize, all.size()));
    }

    private static int parseOffset(String last) {
        try {
            return Math.max(0, Integer.parseInt(last));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    // ---- feeds ----

    private JSONObject wrap(String kind, JSONObject item) throws JSONException {
        return new JSONObject().put("kind", kind).put("id", item.getString("id")).put("ts", item.getLong("ts")).put("item", item);
    }

    private String page(JSONObject wrapped) {
        JSONObject item = wrapped.optJSONObject("item");
        return wrapped.optString("kind").equals("news") ? item.optString("page") : s.pageOfAlbum(item.optString("album"));
    }

    /** News, photos and videos that pass the filter, wrapped for the feed. */
    private List<JSONObject> content(Predicate<JSONObject> filter) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (String kind : new String[] {"news", "photos", "videos"})
            for (JSONObject item : (kind.equals("news") ? s.news : kind.equals("photos") ? s.photos : s.videos).values()) {
                JSONObject w = wrap(kind, item);
                if (filter.test(w))
                    out.add(w);
            }
        return out;
    }

    private List<JSONObject> pageContent(String page) throws JSONException {
        return content(w -> page == null || page.equals(page(w)));
    }

    /** data.feed: {last, step_feed_api, feed: {key: [item]}}; past the end an empty feed with last "false". */
    private JSONObject feed(Req r, String last, List<JSONObject> wrapped) throws JSONException {
        List<JSONObject> all = Store.newest(wrapped, w -> true);
        int from = parseOffset(last);
        List<JSONObject> page = slice(all, from);
        JSONObject items = new JSONObject();
        for (JSONObject w : page)
            items.put(w.getString("kind") + "_" + w.getString("id"), new JSONArray().put(feedItem(w, r.viewer())));
        return new JSONObject().put("feed", new JSONObject().put("feed", items)
                .put("last", page.isEmpty() ? "false" : Integer.toString(from + page.size()))
                .put("step_feed_api", s.settings.optInt("step_feed_api")));
    }

    private JSONObject feedItem(JSONObject w, JSONObject viewer) throws JSONException {
        String kind = w.getString("kind");
        JSONObject item = w.getJSONObject("item");
        String id = item.getString("id");
        String key = kind + ":" + id;
        JSONObject author = s.users.get(item.optString(kind.equals("message") ? "from" : "user"));
        String img = s.img(item.optString("img"));
        int comments = s.allComments(kind.equals("message") ? "profile:" + id : key);
        String page = kind.equals("message") ? (author == null ? "" : author.optString("favorite")) : page(w);
        JSONObject o = new JSONObject().put("o_id", id).put("page_id", page)
                .put("user_id", author == null ? "" : author.getString("id"))
                .put("user_name", author == null ? "" : author.getString("username"))
                .put("user_pic", author == null ? "" : s.avatar(author)).put("user_url", "")
                .put("date", Store.date(item.getLong("ts"), "dd-MM-yyyy HH:mm")).put("puntuacion", 0)
                .put("likeit", Boolean.toString(s.likeit(key, viewer)))
                .put("numlikes", Integer.toString(s.likesOf(key).size())).put("totalComments", Integer.toString(comments))
                .put("internal_ad_position", "0").put("image", img);
        switch (kind) {
            case "news":
                return o.put("type", "new").put("action", "NOTICIA").put("title", item.getString("title"))
                        .put("description", item.getString("body")).put("photo_url", img).put("is_foto", "1")
                        .put("url_noticia", s.news(item, viewer).getString("news_url"));
            case "photos":
                return o.put("type", "photo").put("action", "UPLOAD").put("title_activity", item.optString("title"))
                        .put("image_big", img).put("url_photo", img);
            case "videos":
                return o.put("type", "video").put("action", "UPLOAD").put("title_activity", item.optString("title"))
                        .put("thumb", img).put("urlVideo", s.media("videos", item, viewer).getString("video_url"));
            default:
                return o.put("type", "message").put("action", "UPLOAD").put("title", "").put("body", item.getString("body")).put("url_photo", "");
        }
    }
}
