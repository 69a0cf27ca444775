/*
 * Stand-in for the app's backend API server, part of stubs/: accounts (auth/*), profiles, follows,
 * devices and notification settings, messages, shouts and the main/* settings endpoints.
 */
package apiserver;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Accounts {

    private final Store s;

    Accounts(Store s) {
        this.s = s;
    }

    private static ApiServer.ApiError error(int code, String message) {
        return new ApiServer.ApiError(code, message);
    }

    void register(Map<String, ApiServer.Handler> h) {
        h.put("auth/signUp", this::signUp);
        h.put("auth/login", r -> {
            JSONObject u = s.userByLogin(r.need("username"));
            if (u == null || u.optBoolean("phantom") || !r.need("password").equals(u.optString("password")))
                throw error(1101, "Wrong user name or password");
            return session(u);
        });
        h.put("auth/FBLogin", this::fbLogin);
        h.put("auth/FBCheckUsername", r -> new JSONObject().put("username_ok", free(r.need("username")) ? 1 : 0));
        h.put("auth/FBChangeUsername", r -> {
            JSONObject u = r.user();
            String name = r.need("username");
            if (!free(name))
                return new JSONObject().put("name_change", 0);
            u.put("username", name);
            s.tokens.remove(r.get("token"));
            return new JSONObject().put("name_change", 1).put("token", s.newToken(u));
        });
        h.put("auth/createPhantom", r -> {
            JSONObject u = newUser("guest");
            u.put("phantom", true);
            for (String type : new String[] {"TEAM", "PLAYER"})
                follow(u, type, r.get(type.equals("TEAM") ? "teams" : "players"), true);
            List<String> teams = Store.strings(Store.follows(u, "TEAM"));
            u.put("favorite", teams.isEmpty() ? "" : teams.get(0));
            return session(u);
        });
        h.put("auth/recoveryPassword", r -> {
            JSONObject u = s.userByLogin(r.need("email"));
            if (u == null || !r.need("email").equalsIgnoreCase(u.optString("email")))
                throw error(1102, "No account with this e-mail");
            return new JSONObject().put("email", u.getString("email"));
        });
        h.put("auth/logout", r -> {
            s.tokens.remove(r.get("token"));
            return null;
        });

        h.put("profile/getDataProfile", r -> {
            JSONObject u = r.get("user_name") == null ? r.user() : s.userByLogin(r.get("user_name"));
            if (u == null)
                u = r.user();
            return s.profile(u, r.viewer());
        });
        h.put("profile/insertFollow", r -> {
            JSONObject u = r.user();
            follow(u, r.need("type"), r.need("object_id"), true);
            // A user without favourite takes the first team followed, as a guest does at creation.
            if (r.need("type").equals("TEAM") && !s.pages.containsKey(u.optString("favorite")))
                u.put("favorite", r.need("object_id").split(",")[0].trim());
            return null;
        });
        h.put("profile/removeFollow", r -> follow(r.user(), r.need("type"), r.need("object_id"), false));
        h.put("profile/getAbout", r -> {
            JSONObject u = r.userParam();
            JSONArray why = new JSONArray();
            JSONObject reasons = u.optJSONObject("why");
            for (String id : Store.strings(reasons == null ? null : reasons.names()))
                if (s.pages.containsKey(id))
                    why.put(new JSONObject().put("name", s.pages.get(id).getString("name")).put("why", reasons.getString(id)));
            return new JSONObject().put("about", new JSONObject().put("user_born_date", u.optString("birth")).put("why", why));
        });
        h.put("profile/changePhotoUser", r -> {
            JSONObject u = r.user();
            if (r.image == null)
                throw error(1001, "Missing image");
            String file = "avatar-" + s.newId() + ".jpg";
            s.uploads.put(file, r.image);
            u.put("avatar", file);
            return new JSONObject().put("user_path_photo", s.avatar(u));
        });
        h.put("profile/registerTokenAppDeviceFanscupNew", r -> {
            JSONObject d = device(r);
            for (String key : new String[] {"device_token", "app_name", "os", "lang"})
                d.put(key, r.get(key));
            if (r.viewer() != null)
                d.put("user", r.viewer().getString("id"));
            return null;
        });
        h.put("profile/setTeamNotificacionFanscup", r -> {
            String page = r.need("page_fanscup_id");
            JSONObject d = device(r);
            if (!d.has("teams"))
                d.put("teams", new JSONObject());
            JSONObject team = d.getJSONObject("teams").optJSONObject(page);
            if (team == null)
                d.getJSONObject("teams").put(page, team = new JSONObject().put("noticia", "0").put("partido", "0"));
            team.put("noticia".equals(r.get("tipo")) ? "noticia" : "partido", r.num("status", 0) == 1 ? "1" : "0");
            return null;
        });
        h.put("match/getTeamListFanscupFollow", r -> {
            JSONObject d = device(r);
            JSONObject settings = d.optJSONObject("teams");
            JSONArray list = new JSONArray();
            for (String id : Store.strings(Store.follows(r.user(), "TEAM"))) {
                JSONObject page = s.pages.get(id);
                JSONObject set = settings == null ? null : settings.optJSONObject(id);
                if (page != null)
                    list.put(s.pageItem(page).put("noticia", set == null ? "0" : set.getString("noticia"))
                            .put("partido", set == null ? "0" : set.getString("partido")));
            }
            return list;
        });
        h.put("profile/setMessageForUserFanscup", r -> {
            JSONObject from = r.user();
            JSONObject to = s.users.get(r.need("user_recive"));
            if (to == null)
                throw error(1404, "No such user");
            JSONObject m = new JSONObject().put("id", s.newId()).put("from", from.getString("id")).put("to", to.getString("id"))
                    .put("body", r.need("message")).put("ts", Store.clock()).put("read", false)
                    .put("parent", r.get("message_parent_id"));
            s.messages.put(m.getString("id"), m);
            return new JSONObject().put("message_id", m.getString("id"));
        });
        h.put("profile/getNumMessageForUserFanscup", r -> {
            String id = ownId(r);
            int n = 0;
            for (JSONObject m : s.messages.values())
                if (id.equals(m.optString("to")) && !m.optBoolean("read"))
                    n++;
            return new JSONObject().put("num_messages", n);
        });
        h.put("profile/setMessageReadFanscup", r -> {
            String id = ownId(r);
            for (JSONObject m : s.messages.values())
                if (id.equals(m.optString("to")))
                    m.put("read", true);
            return null;
        });
        h.put("profile/insertShoutInMap", r -> {
            JSONObject shout = new JSONObject().put("id", s.newId()).put("user", r.user().getString("id"))
                    .put("page", r.need("page_fanscup_id")).put("body", r.need("shout_body"))
                    .put("lat", Double.parseDouble(r.need("lat"))).put("lon", Double.parseDouble(r.need("lon"))).put("ts", Store.clock());
            s.shouts.put(shout.getString("id"), shout);
            return new JSONObject().put("shout_id", shout.getString("id"));
        });
        h.put("main/getShoutsInMap", r -> {
            JSONArray list = new JSONArray();
            for (JSONObject shout : Store.newest(s.shouts.values(), x -> true)) {
                JSONObject u = s.users.get(shout.getString("user"));
                JSONObject page = s.pages.get(shout.optString("page"));
                list.put(new JSONObject().put("lat", shout.getDouble("lat")).put("lon", shout.getDouble("lon"))
                        .put("shout_body", shout.getString("body")).put("user_id", u.getString("id"))
                        .put("user_name", u.getString("username")).put("user_photo", s.avatar(u))
                        .put("user_status", Boolean.toString(s.tokens.containsValue(u.getString("id"))))
                        .put("site_id", page == null ? "" : page.getString("id")).put("site_name", page == null ? "" : page.getString("name"))
                        .put("site_shield", page == null ? "" : s.img(page.optString("img"))).put("site_url", ""));
            }
            return list;
        });

        h.put("main/wizardSearchTeams", r -> search(r, "team"));
        h.put("main/wizardSearchPlayer", r -> search(r, "player"));
        h.put("main/getConstants", r -> {
            JSONObject all = s.seed.getJSONObject("constants");
            JSONObject c = all.optJSONObject(String.valueOf(r.get("app_name")));
            return new JSONObject().put("type", c != null ? c : all.getJSONObject("default"));
        });
        h.put("main/getCountryCode", r -> new JSONObject().put("type", s.seed.getString("country_code")));
        h.put("main/getInteractionPhrase", r -> s.seed.getJSONObject("interaction_phrase"));
        h.put("main/checkRascaGana", r -> new JSONObject().put("ha_rascado", s.rasca.containsKey(r.user().getString("id")) ? 1 : 0));
        // The app hints this month's code, MMYY + "FANS" (e.g. "0125FANS"): that code wins, any
        // other loses; each user plays once.
        h.put("main/getRascaGana", r -> {
            String id = r.user().getString("id");
            if (s.rasca.containsKey(id))
                throw error(1802, "Already played");
            String code = String.format("%1$tm%1$ty", new java.util.Date()) + "FANS";
            s.rasca.put(id, code.equalsIgnoreCase(r.need("code").trim()) ? 1 : 0);
            return new JSONObject().put("premio", s.rasca.get(id));
        });
    }

    private Object signUp(Req r) throws Exception {
        String email = r.need("email");
        String username = r.need("username");
        r.need("name");
        if (s.userByLogin(email) != null)
            throw error(1702, "An account with this e-mail already exists");
        if (s.userByLogin(username) != null)
            throw error(1701, "User name taken");
        if (!r.need("password").equals(r.get("password2")))
            throw error(1703, "Passwords differ");
        if (!"1".equals(r.get("terms")))
            throw error(1704, "Terms not accepted");
        JSONObject u = newUser(username);
        u.put("email", email).put("password", r.get("password")).put("name", r.get("name")).put("surname", r.get("surnames"))
                .put("sex", r.get("sex")).put("birth", String.format("%04d-%02d-%02d",
                        r.num("birth_date_year", 0), r.num("birth_date_month", 0), r.num("birth_date_day", 0)));
        favorite(u, r.get("favorite"));
        return session(u);
    }

    private Object fbLogin(Req r) throws Exception {
        String fbId = r.need("fb_id");
        JSONObject u = null;
        for (JSONObject x : s.users.values())
            if (fbId.equals(x.optString("fb_id")))
                u = x;
        if (u == null && r.get("fb_email") != null)
            u = s.userByLogin(r.get("fb_email"));
        boolean created = u == null;
        if (created) {
            String base = String.valueOf(r.get("fb_nombre")).replaceAll("[^A-Za-z0-9]", "").toLowerCase();
            u = newUser(base.isEmpty() || base.equals("null") ? "fan" : base);
            u.put("email", r.get("fb_email")).put("name", r.get("fb_nombre")).put("surname", r.get("fb_apellido")).put("sex", r.get("fb_sex"))
                    .put("birth", String.format("%04d-%02d-%02d", r.num("fb_ano", 0), r.num("fb_mes", 0), r.num("fb_dia", 0)));
            favorite(u, r.get("favorite"));
        }
        u.put("fb_id", fbId);
        return session(u).put("username", u.getString("username")).put("new_user", created ? 1 : 0);
    }

    /** A new user with a free name made from the given one. */
    private JSONObject newUser(String name) throws JSONException {
        String id = s.newId();
        String username = name;
        if (!free(username))
            username = name + id;
        JSONObject u = new JSONObject().put("id", id).put("username", username).put("rank", "Fan")
                .put("follows", new JSONObject()).put("why", new JSONObject());
        s.users.put(id, u);
        return u;
    }

    private boolean free(String name) {
        return name.length() >= 3 && name.length() <= 14 && s.userByLogin(name) == null;
    }

    private void favorite(JSONObject u, String pageId) throws Exception {
        if (pageId != null && s.pages.containsKey(pageId)) {
            u.put("favorite", pageId);
            follow(u, "TEAM", pageId, true);
        }
    }

    private JSONObject session(JSONObject u) throws JSONException {
        return new JSONObject().put("token", s.newToken(u)).put("uid", u.getString("id")).put("user_name", u.getString("username"));
    }

    /** Adds or removes the comma-separated ids; teams and players must exist, users too. */
    private Object follow(JSONObject u, String type, String ids, boolean add) throws Exception {
        if (ids == null)
            return null;
        JSONArray list = Store.follows(u, type);
        List<String> current = Store.strings(list);
        for (String id : ids.split(",")) {
            id = id.trim();
            if (id.isEmpty())
                continue;
            if (type.equals("USER") ? !s.users.containsKey(id) : !s.pages.containsKey(id))
                throw error(1404, "No such " + type + " " + id);
            if (add && !current.contains(id))
                current.add(id);
            if (!add)
                current.remove(id);
        }
        u.getJSONObject("follows").put(type, Store.array(current));
        return null;
    }

    private Object search(Req r, String kind) throws JSONException {
        String text = r.get("string") == null ? "" : r.get("string").trim().toLowerCase();
        JSONArray records = new JSONArray();
        for (JSONObject page : s.pages.values())
            if (kind.equals(page.optString("kind")) && page.getString("name").toLowerCase().contains(text))
                records.put(s.pageItem(page));
        return new JSONObject().put("records", records);
    }

    /** The device a request names by udid_token, else by device_token. */
    private JSONObject device(Req r) throws ApiServer.ApiError {
        String key = r.get("udid_token") != null ? r.get("udid_token") : r.need("device_token");
        return s.devices.computeIfAbsent(key, k -> new JSONObject());
    }

    /** The user_id param, which must be the token's own user. */
    private String ownId(Req r) throws Exception {
        String id = r.user().getString("id");
        if (r.get("user_id") != null && !id.equals(r.get("user_id")))
            throw error(1403, "Not your account");
        return id;
    }
}
