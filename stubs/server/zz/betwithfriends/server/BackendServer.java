// Stand-in for the app's backend server, which can't be had here: a small HTTP server on
// 127.0.0.1 that answers BEHandler's requests from memory. Leagues, each with its public lobby,
// rounds and matches, come from a JSON data file that the caller names; users, private lobbies and
// predictions are kept as they are made, and points are worked out from them (see points()).
package zz.betwithfriends.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer implements HttpHandler {

    private final HttpServer server;
    /**
     * Linked maps keep the data file's order, so leagues, rounds and matches are answered in it; a
     * repeated ID replaces the earlier entry in its first place.
     */
    private final Map<Integer, JSONObject> leagues = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> rounds = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> matches = new LinkedHashMap<>();
    /**
     * Public lobbies from the file and private ones made later share this map; only private ones
     * get an entry in members.
     */
    private final Map<String, JSONObject> lobbies = new LinkedHashMap<>();
    /** Members of each private lobby; every user is in every public lobby. */
    private final Map<String, Set<String>> members = new HashMap<>();
    /** loginID to {userID, loginKey, userKey}. */
    private final Map<String, String[]> users = new LinkedHashMap<>();
    /** "lobbyID/userID/matchID" to {userHomeResult, userAwayResult, isJoker}. */
    private final Map<String, JSONObject> predictions = new HashMap<>();
    private final Random random = new Random();
    /**
     * Private lobby IDs are handed out in order: 1000, 1001, and so on.
     */
    private int nextLobbyID = 1000;

    public BackendServer(String dataFile) throws IOException, JSONException {
        // The file must hold leagues with leagueID, publicLobby, rounds, roundID, matches and
        // matchID, or the constructor throws JSONException.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        JSONArray leagueArray = data.getJSONArray("leagues");
        for (int i = 0; i < leagueArray.length(); i++) {
            JSONObject league = leagueArray.getJSONObject(i);
            int leagueID = league.getInt("leagueID");
            leagues.put(leagueID, league);
            JSONObject lobby = league.getJSONObject("publicLobby");
            // The public lobby gets public=1; its code is never matched, as lobbyWithCode looks
            // only at private lobbies.
            lobbies.put(lobby.getString("lobbyID"), new JSONObject().put("lobbyID", lobby.getString("lobbyID"))
                    .put("code", lobby.optString("code")).put("name", lobby.getString("name"))
                    .put("public", 1).put("leagueID", leagueID));
            JSONArray roundArray = league.getJSONArray("rounds");
            for (int j = 0; j < roundArray.length(); j++) {
                // Tags the round in place with its league, which getRounds and players filter on;
                // each match gets its roundID the same way.
                JSONObject round = roundArray.getJSONObject(j).put("leagueID", leagueID);
                rounds.put(round.getInt("roundID"), round);
                JSONArray matchArray = round.getJSONArray("matches");
                for (int k = 0; k < matchArray.length(); k++) {
                    JSONObject match = matchArray.getJSONObject(k).put("roundID", round.getInt("roundID"));
                    matches.put(match.getInt("matchID"), match);
                }
            }
        }
        // Port 0 lets the system pick a free port on loopback; url() reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The address for BEHandler's baseUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** For tests: the match is played, as time would have it on the real server. */
    public synchronized void play(int matchID, int status, String homeResult, String awayResult) throws JSONException {
        // An unknown matchID throws NullPointerException. Status 0 scores nothing; any other
        // status scores.
        matches.get(matchID).put("status", status).put("homeResult", homeResult).put("awayResult", awayResult);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        // The path minus its slash names the request, e.g. "/getLeagues" gives getLeagues.
        String name = exchange.getRequestURI().getPath().substring(1);
        // The delimiter \A reads the whole body as one token; an empty body counts as {}.
        Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        JSONObject reply;
        try {
            // A body that isn't a JSON object, or a malformed field, comes back as an error reply
            // with status 200.
            reply = answer(name, new JSONObject(scanner.hasNext() ? scanner.next() : "{}"));
        } catch (JSONException e) {
            reply = new JSONObject(Collections.singletonMap("error", "Bad request: " + e.getMessage()));
        }
        // Only an unknown request name gives null: a 404 with no body (-1).
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The length counts UTF-8 bytes, not characters; "é" adds two.
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Answers one request, as the HTTP server does; tests call it to act as another device. */
    public JSONObject answer(String name, JSONObject request) throws JSONException {
        switch (name) {
            case "loginOrSignup":
                // Logging in with a new loginID signs up.
                return login(request.optString("loginID"), request.optString("loginKey"));
            case "getUserLobbies":
                // A missing or 0 leagueID lists lobbies of every league.
                return userLobbies(request.optString("userID"), request.optInt("leagueID", 0));
            case "getLeagues":
                JSONArray leagueArray = new JSONArray();
                for (JSONObject league : leagues.values()) {
                    leagueArray.put(new JSONObject().put("leagueID", league.getInt("leagueID")).put("name", league.optString("name"))
                            .put("country", league.optString("country")).put("seasonID", league.optInt("seasonID"))
                            .put("logo", league.optString("logo")));
                }
                return data(leagueArray);
            case "createLobby":
                // Trimmed, so a name of spaces only is refused as empty.
                return createLobby(request.optString("name").trim(), request.optString("userID"), request.optInt("leagueID"));
            case "addLobbyWithCode":
                return joinLobby(request.optString("userID"), request.optString("code").trim());
            case "deleteLobby":
                return leaveLobby(request.optString("userID"), request.optString("lobbyID"));
            case "getRounds":
                // An absent leagueID reads as 0.
                if (!leagues.containsKey(request.optInt("leagueID"))) return error("Unknown league");
                JSONArray roundArray = new JSONArray();
                for (JSONObject round : rounds.values()) {
                    if (round.getInt("leagueID") == request.optInt("leagueID")) {
                        roundArray.put(new JSONObject().put("roundID", round.getInt("roundID"))
                                .put("name", round.getString("name")).put("roundDate", round.getString("roundDate")));
                    }
                }
                return data(roundArray);
            case "getMatches":
                return matches(request.optInt("roundID"), request.optString("userID"), request.optString("lobbyID"));
            case "addPredictions":
                return addPredictions(request.optJSONArray("data"));
            case "getPlayers":
                return players(request.optString("lobbyID"), request.optInt("roundID"));
            default:
                return null;
        }
    }

    /**
     * User IDs count up from "1" in signup order and are never reused, as users are never removed.
     * The loginKey is kept as given and must match exactly; the userKey is made once and repeated
     * on every later login.
     */
    JSONObject login(String loginID, String loginKey) throws JSONException {
        if (loginID.isEmpty() || loginKey.isEmpty()) return error("Please enter a username and a password");
        String[] user = users.get(loginID);
        if (user == null) {
            user = new String[]{String.valueOf(users.size() + 1), loginKey, UUID.randomUUID().toString()};
            users.put(loginID, user);
        } else if (!user[1].equals(loginKey)) {
            return error("Wrong password for " + loginID);
        }
        return data(new JSONArray().put(new JSONObject().put("userID", user[0]).put("userKey", user[2])));
    }

    JSONObject userLobbies(String userID, int leagueID) throws JSONException {
        if (loginOf(userID) == null) return error("Unknown user");
        JSONArray lobbyArray = new JSONArray();
        for (JSONObject lobby : lobbies.values()) {
            // Public lobbies show for every known user.
            if ((leagueID == 0 || lobby.getInt("leagueID") == leagueID) && isIn(userID, lobby)) lobbyArray.put(lobby);
        }
        return data(lobbyArray);
    }

    JSONObject createLobby(String name, String userID, int leagueID) throws JSONException {
        if (loginOf(userID) == null) return error("Unknown user");
        if (name.isEmpty()) return error("Please enter a name for the lobby");
        if (!leagues.containsKey(leagueID)) return error("Unknown league");
        String code;
        do {
            // 100000 to 999999 in base 36 is always four characters, from "255S" to "LFLR";
            // retried until no private lobby has it, ignoring case.
            code = Integer.toString(100000 + random.nextInt(900000), 36).toUpperCase();
        } while (lobbyWithCode(code) != null);
        String lobbyID = String.valueOf(nextLobbyID++);
        lobbies.put(lobbyID, new JSONObject().put("lobbyID", lobbyID).put("code", code).put("name", name)
                .put("public", 0).put("leagueID", leagueID));
        // The creator is the first member; a mutable copy, as later joins add to it.
        members.put(lobbyID, new HashSet<>(Collections.singleton(userID)));
        return success();
    }

    JSONObject joinLobby(String userID, String code) throws JSONException {
        if (loginOf(userID) == null) return error("Unknown user");
        JSONObject lobby = lobbyWithCode(code);
        if (lobby == null) return error("No lobby has the code " + code);
        // Joining twice leaves one entry and still answers success.
        members.get(lobby.getString("lobbyID")).add(userID);
        return success();
    }

    /**
     * Membership is checked before the public flag. Leaving keeps the lobby, even with no members,
     * and the user's predictions, which show again after rejoining with the code.
     */
    JSONObject leaveLobby(String userID, String lobbyID) throws JSONException {
        JSONObject lobby = lobbies.get(lobbyID);
        if (lobby == null || !isIn(userID, lobby)) return error("You are not in this lobby");
        if (lobby.getInt("public") == 1) return error("A public lobby can't be left");
        members.get(lobbyID).remove(userID);
        return success();
    }

    JSONObject matches(int roundID, String userID, String lobbyID) throws JSONException {
        if (!rounds.containsKey(roundID)) return error("Unknown round");
        JSONArray matchArray = new JSONArray();
        for (JSONObject match : matches.values()) {
            if (match.getInt("roundID") != roundID) continue;
            JSONObject prediction = predictions.get(lobbyID + "/" + userID + "/" + match.getInt("matchID"));
            // A copy, so the added fields never reach the stored match.
            JSONObject row = new JSONObject(match.toString());
            // "-1" stands for no prediction; an unknown user or lobby simply has none.
            row.put("userHomeResult", prediction == null ? "-1" : prediction.getString("userHomeResult"));
            row.put("userAwayResult", prediction == null ? "-1" : prediction.getString("userAwayResult"));
            row.put("isJoker", prediction == null ? 0 : prediction.getInt("isJoker"));
            row.put("points", points(match, prediction));
            matchArray.put(row);
        }
        return data(matchArray);
    }

    JSONObject addPredictions(JSONArray predictionArray) throws JSONException {
        // The first pass checks every entry's user and lobby, so one bad entry stores none of the
        // batch.
        if (predictionArray == null) return predictionError("No predictions");
        for (int i = 0; i < predictionArray.length(); i++) {
            JSONObject prediction = predictionArray.getJSONObject(i);
            JSONObject lobby = lobbies.get(prediction.optString("lobbyID"));
            if (lobby == null || loginOf(prediction.optString("userID")) == null || !isIn(prediction.optString("userID"), lobby)) {
                return predictionError("Unknown user or lobby");
            }
        }
        for (int i = 0; i < predictionArray.length(); i++) {
            JSONObject prediction = predictionArray.getJSONObject(i);
            JSONObject match = matches.get(prediction.optInt("matchID"));
            // Unknown matches and those with a status other than 0 or 3 are skipped silently; the
            // reply is still success.
            if (match == null || (match.getInt("status") != 0 && match.getInt("status") != 3)) continue;
            String home = prediction.optString("userHomeResult");
            String away = prediction.optString("userAwayResult");
            // A later prediction for the same lobby, user and match replaces the earlier one; an
            // empty score is kept as "-1". Scores aren't checked as numbers here; points() counts
            // a non-number as 0.
            predictions.put(prediction.optString("lobbyID") + "/" + prediction.optString("userID") + "/" + match.getInt("matchID"),
                    new JSONObject().put("userHomeResult", home.isEmpty() ? "-1" : home)
                            .put("userAwayResult", away.isEmpty() ? "-1" : away).put("isJoker", prediction.optInt("isJoker")));
        }
        return success();
    }

    JSONObject players(String lobbyID, final int roundID) throws JSONException {
        JSONObject lobby = lobbies.get(lobbyID);
        if (lobby == null) return error("Unknown lobby");
        List<JSONObject> playerList = new ArrayList<>();
        for (Map.Entry<String, String[]> user : users.entrySet()) {
            String userID = user.getValue()[0];
            if (!isIn(userID, lobby)) continue;
            // Total spans every match of the lobby's league; an unknown roundID leaves RoundTotal
            // 0.
            int roundTotal = 0, total = 0;
            for (JSONObject match : matches.values()) {
                // Every match was stored under one of the rounds, so this lookup always finds it.
                if (rounds.get(match.getInt("roundID")).getInt("leagueID") != lobby.getInt("leagueID")) continue;
                int points = points(match, predictions.get(lobbyID + "/" + userID + "/" + match.getInt("matchID")));
                total += points;
                if (match.getInt("roundID") == roundID) roundTotal += points;
            }
            playerList.add(new JSONObject().put("userID", userID).put("loginID", user.getKey())
                    .put("RoundTotal", roundTotal).put("Total", total));
        }
        // Highest Total first; the sort is stable, so ties keep signup order.
        Collections.sort(playerList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return b.optInt("Total") - a.optInt("Total");
            }
        });
        return data(new JSONArray(playerList));
    }

    /**
     * The stand-in's own plain rule, for a match under way or played (status not 0) with a
     * prediction: 3 for the exact score, 1 for the right winner or draw, else 0; doubled with the
     * joker.
     */
    static int points(JSONObject match, JSONObject prediction) throws JSONException {
        if (prediction == null || match.getInt("status") == 0) return 0;
        int home, away, userHome, userAway;
        try {
            // A result missing from the match reads as "" and fails to parse, giving 0.
            home = Integer.parseInt(match.optString("homeResult"));
            away = Integer.parseInt(match.optString("awayResult"));
            userHome = Integer.parseInt(prediction.getString("userHomeResult"));
            userAway = Integer.parseInt(prediction.getString("userAwayResult"));
        } catch (NumberFormatException e) {
            return 0;
        }
        // Negative guesses, as "-1" for none, score 0.
        if (userHome < 0 || userAway < 0) return 0;
        // E.g. 2-1 against a guess of 1-0: same winner, 1; 2-1 guessed exactly with the joker, 6.
        int points = home == userHome && away == userAway ? 3 : Integer.signum(home - away) == Integer.signum(userHome - userAway) ? 1 : 0;
        return prediction.getInt("isJoker") == 1 ? points * 2 : points;
    }

    /**
     * Linear scan by userID; null for any ID no user has.
     */
    String loginOf(String userID) {
        for (Map.Entry<String, String[]> user : users.entrySet()) {
            if (user.getValue()[0].equals(userID)) return user.getKey();
        }
        return null;
    }

    boolean isIn(String userID, JSONObject lobby) throws JSONException {
        // Public lobbies hold every known user; every private lobby has a members set from
        // createLobby.
        return lobby.getInt("public") == 1 ? loginOf(userID) != null : members.get(lobby.getString("lobbyID")).contains(userID);
    }

    JSONObject lobbyWithCode(String code) throws JSONException {
        for (JSONObject lobby : lobbies.values()) {
            if (lobby.getInt("public") == 0 && lobby.getString("code").equalsIgnoreCase(code)) return lobby;
        }
        return null;
    }

    static JSONObject data(JSONArray array) throws JSONException {
        return new JSONObject().put("data", array);
    }

    static JSONObject success() throws JSONException {
        return new JSONObject().put("success", 1);
    }

    static JSONObject error(String text) throws JSONException {
        return new JSONObject().put("error", text);
    }

    static JSONObject predictionError(String text) throws JSONException {
        // The text appears both at top level and under data.
        return error(text).put("data", new JSONObject().put("error", text));
    }
}
