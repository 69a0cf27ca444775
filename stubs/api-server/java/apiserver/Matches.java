/*
 * Stand-in for the app's backend API server, part of stubs/: the competition (matches, events,
 * line-ups, table, calendar, results), the score-prediction game (bets) and the polls. Scores come
 * from each match's events; bet points from the scores.
 */
package apiserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Matches {

    private static final String PENDING = "1", PLAYED = "3", PLAYING = "6";

    private final Store s;
    private final JSONObject competition;

    Matches(Store s) {
        this.s = s;
        this.competition = s.seed.optJSONObject("competition");
    }

    private static ApiServer.ApiError error(int code, String message) {
        return new ApiServer.ApiError(code, message);
    }

    void register(Map<String, ApiServer.Handler> h) {
        h.put("match/getCompetitionsFanscup", r -> new JSONArray().put(new JSONObject()
                .put("competition_id", competition.getString("id")).put("competition_name", competition.getString("name"))));
        h.put("match/getCalendarFanscup", r -> {
            Map<Integer, JSONArray> days = new LinkedHashMap<>();
            for (JSONObject m : byDate())
                if (!board(m))
                    days.computeIfAbsent(m.getInt("day"), d -> new JSONArray()).put(match(m, null));
            JSONArray list = new JSONArray();
            for (Map.Entry<Integer, JSONArray> day : days.entrySet())
                list.put(new JSONObject().put("match_day_value", day.getKey())
                        .put("match_day_current", day.getKey() == competition.getInt("current_day")).put("matches", day.getValue()));
            return list;
        });
        h.put("match/getClassificationFanscup", r -> {
            if (!competition.getString("id").equals(r.need("competition_id")))
                throw error(1404, "No such competition");
            return table();
        });
        h.put("match/getResultsMatchesFanscup", r -> {
            List<JSONObject> played = new ArrayList<>();
            for (JSONObject m : byDate())
                if (PLAYED.equals(m.getString("status")) && plays(m, team(r.page())) && !board(m))
                    played.add(0, m);
            JSONArray list = new JSONArray();
            for (JSONObject m : played)
                list.put(match(m, r.page()));
            return new JSONObject().put("collection", list);
        });
        h.put("match/getMatchFanscup", r -> {
            JSONObject m = current(team(r.page()));
            return m == null ? new JSONObject().put("match_id", JSONObject.NULL) : match(m, r.page());
        });
        h.put("match/getDataMatchFanscup", r -> match(find(r.need("match_id")), r.page()));
        h.put("match/getEvents", r -> {
            List<JSONObject> events = events(find(r.need("match_id")));
            events.sort(Comparator.comparingInt((JSONObject e) -> Integer.parseInt(e.optString("min"))).reversed());
            JSONArray list = new JSONArray();
            for (JSONObject e : events) {
                JSONObject player = s.pages.get(e.optString("player"));
                list.put(new JSONObject().put("event_action_id", e.getInt("action")).put("event_min", e.getString("min"))
                        .put("event_player_name", player == null ? "" : player.getString("name")));
            }
            return new JSONObject().put("collection", list);
        });
        h.put("match/getExtraInfoMatch", r -> {
            JSONObject m = find(r.need("match_id"));
            JSONArray tvs = new JSONArray();
            for (String tv : Store.strings(m.optJSONArray("tvs"))) {
                JSONObject t = s.seed.getJSONObject("tvs").getJSONObject(tv);
                tvs.put(new JSONObject().put("name", t.getString("name")).put("logo", s.img(t.getString("logo"))));
            }
            return new JSONObject().put("competition", competition.getString("name")).put("stadium", s.pages.get(m.getString("home")).optString("stadium"))
                    .put("match_date", date(m)).put("tvs", tvs);
        });
        h.put("match/getLineup", r -> {
            JSONObject m = find(r.need("match_id"));
            return new JSONObject().put("players_home", lineup(m.getString("home"))).put("players_away", lineup(m.getString("away")));
        });
        h.put("profile/getMatchesFollows", r -> {
            List<String> teams = r.page() != null ? List.of(r.page()) : Store.strings(Store.follows(r.user(), "TEAM"));
            Map<String, JSONObject> shown = new LinkedHashMap<>();
            for (JSONObject m : byDate())
                for (String team : teams)
                    if (!shown.containsKey(m.getString("id")) && plays(m, team) && (m == current(team) || m == last(team, PLAYED) || m == next(team) || board(m)))
                        shown.put(m.getString("id"), match(m, team));
            return new JSONObject().put("partidos", Store.array(shown.values()));
        });

        h.put("bets/getCurrentBetFanscup", r -> {
            String page = team(r.need("page_fanscup_id"));
            JSONObject m = next(page);
            if (m == null)
                throw error(1404, "No bet open");
            return bet(m, page, r.viewer());
        });
        h.put("bets/setMyBetFanscupGlobal", r -> {
            String[] id = r.need("bet_id").split("-");
            JSONObject m = id.length == 2 ? s.matches.get(id[0]) : null;
            if (m == null || !plays(m, id[1]))
                throw error(1404, "No such bet");
            if (!PENDING.equals(m.getString("status")))
                throw error(1803, "Bets on this match are closed");
            int home = r.num("my_bet_home", -1), away = r.num("my_bet_away", -1);
            if (home < 0 || away < 0)
                throw error(1705, "Scores must be whole numbers");
            s.betsOf(r.get("bet_id")).put(r.user().getString("id"), new int[] {home, away});
            return bet(m, id[1], r.viewer());
        });
        h.put("bets/getClassificationFanscupNew", r -> ranking(team(r.need("page_fanscup_id")), r.num("pag", 1), r.viewer()));
        h.put("bets/getBetMyStatsFanscup", r -> {
            String page = team(r.need("page_fanscup_id"));
            String user = r.user().getString("id");
            JSONArray rows = new JSONArray();
            List<JSONObject> matches = byDate();
            for (int i = matches.size() - 1; i >= 0; i--) {
                JSONObject m = matches.get(i);
                int[] mine = s.betsOf(m.getString("id") + "-" + page).get(user);
                if (mine == null)
                    continue;
                JSONObject bet = bet(m, page, r.viewer());
                int[] score = score(m);
                rows.put(new JSONObject().put("bet_id", bet.getString("bet_id")).put("competition", competition.getString("name"))
                        .put("fecha", date(m)).put("partido_id", m.getString("id"))
                        .put("ruta_escudo_casa", bet.getString("shield_home")).put("ruta_escudo_fuera", bet.getString("shield_away"))
                        .put("equipo_nombre_casa", bet.getString("team_name_home")).put("equipo_nombre_fuera", bet.getString("team_name_away"))
                        .put("result", bet.getJSONObject("result"))
                        .put("resultado_casa", score == null ? "" : Integer.toString(score[0]))
                        .put("resultado_fuera", score == null ? "" : Integer.toString(score[1]))
                        .put("mipronostico_casa", Integer.toString(mine[0])).put("mipronostico_fuera", Integer.toString(mine[1]))
                        .put("puntos", Integer.toString(points(m, mine))));
            }
            return rows;
        });

        h.put("poll/getFanscupCurrentPollNew", r -> {
            JSONObject poll = null;
            for (JSONObject p : s.polls.values())
                if (p.getString("page").equals(r.need("page_fanscup_id")))
                    poll = p;
            if (poll == null)
                throw error(1404, "No poll");
            return poll(poll, r.viewer());
        });
        h.put("poll/runFanscupPollNew", r -> {
            JSONObject poll = s.polls.get(r.need("poll_id"));
            if (poll == null)
                throw error(1404, "No such poll");
            String choice = r.need("choice");
            boolean known = false;
            for (int i = 0; i < poll.getJSONArray("options").length(); i++)
                known |= choice.equals(poll.getJSONArray("options").getJSONObject(i).getString("id"));
            if (!known)
                throw error(1404, "No such answer");
            JSONObject voters = poll.getJSONObject("voters");
            String user = r.user().getString("id");
            if (voters.has(user))
                throw error(1801, "Already voted");
            voters.put(user, choice);
            return poll(poll, r.viewer());
        });
    }

    private JSONObject find(String matchId) throws ApiServer.ApiError {
        JSONObject m = s.matches.get(matchId);
        if (m == null)
            throw error(1404, "No such match");
        return m;
    }

    private List<JSONObject> byDate() {
        List<JSONObject> list = new ArrayList<>(s.matches.values());
        list.sort(Comparator.comparingLong(m -> m.optLong("ts")));
        return list;
    }

    /** The team of a page: the team itself, or a player's team. */
    private String team(String page) {
        JSONObject p = s.pages.get(page);
        return p != null && "player".equals(p.optString("kind")) ? p.optString("team") : page;
    }

    /** A team's pre-season chat board: a "match" of the team against itself, shown as against "Pretemporada". */
    private static boolean board(JSONObject m) {
        return m.optBoolean("offseason");
    }

    private static boolean plays(JSONObject m, String team) {
        return team == null || team.equals(m.optString("home")) || team.equals(m.optString("away"));
    }

    private JSONObject last(String team, String status) {
        JSONObject found = null;
        for (JSONObject m : byDate())
            if (plays(m, team) && status.equals(m.optString("status")))
                found = m;
        return found;
    }

    /** The next pending match of a team, the one its current bet is on. */
    private JSONObject next(String team) {
        for (JSONObject m : byDate())
            if (plays(m, team) && PENDING.equals(m.optString("status")))
                return m;
        return null;
    }

    /** The match being played, else the next one, else the last one played. */
    private JSONObject current(String team) {
        JSONObject m = last(team, PLAYING);
        if (m == null)
            m = next(team);
        return m != null ? m : last(team, PLAYED);
    }

    private List<JSONObject> events(JSONObject m) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray events = m.optJSONArray("events");
        for (int i = 0; events != null && i < events.length(); i++)
            list.add(events.optJSONObject(i));
        return list;
    }

    /** Goals (1), penalty goals (3) and own goals (2, for the other side) of the events; null before kick-off. */
    private int[] score(JSONObject m) {
        if (PENDING.equals(m.optString("status")))
            return null;
        int[] score = new int[2];
        for (JSONObject e : events(m)) {
            int action = e.optInt("action");
            JSONObject player = s.pages.get(e.optString("player"));
            if (player == null || (action != 1 && action != 2 && action != 3))
                continue;
            boolean home = player.optString("team").equals(m.optString("home"));
            score[home == (action != 2) ? 0 : 1]++;
        }
        return score;
    }

    private static String date(JSONObject m) {
        return Store.date(m.optLong("ts"), "dd/MM/yyyy HH:mm");
    }

    private JSONObject match(JSONObject m, String page) throws JSONException {
        String id = m.getString("id");
        JSONObject home = s.pages.get(m.getString("home")), away = s.pages.get(m.getString("away"));
        int[] score = score(m);
        Object rh = score == null ? JSONObject.NULL : Integer.toString(score[0]);
        Object ra = score == null ? JSONObject.NULL : Integer.toString(score[1]);
        boolean played = PLAYED.equals(m.getString("status"));
        return new JSONObject().put("match_id", id).put("match_status_id", m.getString("status"))
                .put("match_date", date(m)).put("match_day", Integer.toString(m.getInt("day")))
                .put("result_home", rh).put("result_away", ra)
                .put("result_final_home", played ? rh : "").put("result_final_away", played ? ra : "")
                .put("result_penaltis_home", "").put("result_penaltis_away", "")
                .put("team_home", home.getString("name")).put("team_away", board(m) ? "Pretemporada" : away.getString("name"))
                .put("team_alias_home", home.optString("alias")).put("team_alias_away", away.optString("alias"))
                .put("team_home_id", home.getString("id")).put("team_away_id", away.getString("id"))
                .put("shield_home", s.img(home.optString("img"))).put("shield_away", s.img(away.optString("img")))
                .put("album_id_photos", m.has("album_photos") ? m.getString("album_photos") : JSONObject.NULL)
                .put("album_id_videos", m.has("album_videos") ? m.getString("album_videos") : JSONObject.NULL)
                .put("competition", competition.getString("name")).put("minut", m.optInt("minute"))
                .put("stadium", home.optString("stadium"))
                .put("page_fanscup_id", page != null ? page : home.getString("id"))
                .put("page_fanscup_id_local", home.getString("id")).put("page_fanscup_id_visitante", away.getString("id"))
                .put("num_tvs", m.optJSONArray("tvs") == null ? 0 : m.getJSONArray("tvs").length())
                .put("total_home_comments", s.allComments("match:" + id + ":" + home.getString("id")))
                .put("total_away_comments", s.allComments("match:" + id + ":" + away.getString("id")));
    }

    private JSONArray lineup(String team) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject p : s.pages.values())
            if ("player".equals(p.optString("kind")) && team.equals(p.optString("team")))
                list.put(new JSONObject().put("dorsal_player", p.optString("dorsal")).put("player_name", p.getString("name")));
        return list;
    }

    /** The league table of the played matches: 3 points a win, 1 a draw. */
    private JSONArray table() throws JSONException {
        Map<String, int[]> rows = new LinkedHashMap<>(); // played, win, drawn, lost, scored, against, points
        for (JSONObject t : s.pages.values())
            if ("team".equals(t.optString("kind")))
                rows.put(t.getString("id"), new int[7]);
        for (JSONObject m : s.matches.values()) {
            int[] score = score(m);
            if (!PLAYED.equals(m.getString("status")) || score == null || board(m))
                continue;
            for (int side = 0; side < 2; side++) {
                int[] row = rows.get(m.getString(side == 0 ? "home" : "away"));
                int mine = score[side], theirs = score[1 - side];
                row[0]++;
                row[mine > theirs ? 1 : mine == theirs ? 2 : 3]++;
                row[4] += mine;
                row[5] += theirs;
                row[6] += mine > theirs ? 3 : mine == theirs ? 1 : 0;
            }
        }
        List<Map.Entry<String, int[]>> sorted = new ArrayList<>(rows.entrySet());
        sorted.sort((a, b) -> a.getValue()[6] != b.getValue()[6] ? b.getValue()[6] - a.getValue()[6]
                : (b.getValue()[4] - b.getValue()[5]) - (a.getValue()[4] - a.getValue()[5]));
        JSONArray table = new JSONArray();
        String[] keys = {"played", "win", "drawn", "lost", "goals_scored", "goals_against", "points"};
        for (int i = 0; i < sorted.size(); i++) {
            JSONObject row = new JSONObject().put("position", i + 1).put("team_name", s.pages.get(sorted.get(i).getKey()).getString("name"));
            for (int k = 0; k < keys.length; k++)
                row.put(keys[k], sorted.get(i).getValue()[k]);
            table.put(row);
        }
        return table;
    }

    /** 3 points for the exact score, 1 for the right winner or draw, 0 otherwise or before the end. */
    private int points(JSONObject m, int[] bet) {
        int[] score = score(m);
        if (score == null || !PLAYED.equals(m.optString("status")))
            return 0;
        if (score[0] == bet[0] && score[1] == bet[1])
            return 3;
        return Integer.signum(score[0] - score[1]) == Integer.signum(bet[0] - bet[1]) ? 1 : 0;
    }

    private JSONObject bet(JSONObject m, String page, JSONObject viewer) throws JSONException {
        JSONObject match = match(m, page);
        int[] mine = viewer == null ? null : s.betsOf(m.getString("id") + "-" + page).get(viewer.getString("id"));
        String myHome = mine == null ? "" : Integer.toString(mine[0]), myAway = mine == null ? "" : Integer.toString(mine[1]);
        return new JSONObject().put("bet_id", m.getString("id") + "-" + page).put("competition", competition.getString("name"))
                .put("match_date", date(m)).put("match_id", m.getString("id"))
                .put("shield_home", match.getString("shield_home")).put("shield_away", match.getString("shield_away"))
                .put("team_name_home", match.getString("team_home")).put("team_name_away", match.getString("team_away"))
                .put("result", new JSONObject().put("result_status", mine == null ? 0 : 1)
                        .put("result_data", new JSONObject().put("my_bet_home", myHome).put("my_bet_away", myAway)))
                .put("result_home", match.opt("result_home")).put("result_away", match.opt("result_away"))
                .put("my_bet_home", myHome).put("my_bet_away", myAway).put("points_win", "3");
    }

    /** The users who bet on a team's matches, by points; my_position/my_points are the viewer's. */
    private JSONObject ranking(String page, int pag, JSONObject viewer) throws JSONException {
        Map<String, Integer> points = new LinkedHashMap<>();
        for (JSONObject m : s.matches.values())
            for (Map.Entry<String, int[]> e : s.betsOf(m.getString("id") + "-" + page).entrySet())
                points.merge(e.getKey(), points(m, e.getValue()), Integer::sum);
        List<String> users = new ArrayList<>(points.keySet());
        users.sort((a, b) -> points.get(a).equals(points.get(b)) ? s.users.get(a).optString("username").compareTo(s.users.get(b).optString("username"))
                : points.get(b) - points.get(a));
        JSONArray rows = new JSONArray();
        int from = (pag - 1) * s.pageSize;
        for (String id : s.page(users, pag)) {
            JSONObject u = s.users.get(id);
            rows.put(new JSONObject().put("position", ++from).put("user_id", id).put("user_name", u.getString("username"))
                    .put("avatar_url", s.avatar(u)).put("user_status", Boolean.toString(s.tokens.containsValue(id)))
                    .put("puntuacion", Integer.toString(points.get(id))));
        }
        JSONObject data = new JSONObject().put("items_per_page", s.pageSize).put("collection", rows).put("my_position", "");
        String me = viewer == null ? null : viewer.getString("id");
        if (points.containsKey(me))
            data.put("my_position", users.indexOf(me) + 1).put("my_points", Integer.toString(points.get(me)));
        return data;
    }

    private JSONObject poll(JSONObject poll, JSONObject viewer) throws JSONException {
        JSONObject voters = poll.getJSONObject("voters");
        JSONArray options = new JSONArray();
        int total = 0;
        for (int i = 0; i < poll.getJSONArray("options").length(); i++) {
            JSONObject o = poll.getJSONArray("options").getJSONObject(i);
            int votes = o.optInt("votes");
            for (String voter : Store.strings(voters.names()))
                if (o.getString("id").equals(voters.getString(voter)))
                    votes++;
            total += votes;
            options.put(new JSONObject().put("answer_id", o.getString("id")).put("answer", o.getString("text")).put("num_votes", votes));
        }
        return new JSONObject().put("poll_id", poll.getString("id")).put("question", poll.getString("question")).put("options", options)
                .put("num_votes", total).put("already_vote", viewer != null && voters.has(viewer.getString("id")) ? 1 : 0);
    }
}
