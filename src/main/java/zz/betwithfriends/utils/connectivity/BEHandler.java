/*
 * Builds the Volley requests for each backend call from a single shared instance that is created
 * lazily. Each method puts its arguments into a JSON object and sends it as the body of a POST to
 * the base URL plus an endpoint name. It also turns caching off and sets a 15-second timeout. The
 * request is only returned, so the caller must add it to a request queue, and the listener
 * receives the response body as the String that BERequest produces.
 */
package zz.betwithfriends.utils.connectivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BEHandler {
    /**
     * Passed to every BERequest as its minutesUntilExpire value.
     */
    private final int EXPIRATION_TIME = 60;

    /**
     * Private, so getInstance is the only way to obtain a handler.
     */
    private BEHandler() {
    }

    private static BEHandler instance;
    /**
     * Public and mutable: each request built later uses whatever value this field holds when the
     * method runs. The endpoint name is appended directly, so the value must end with a slash.
     */
    public String baseUrl = "https://api.example/api/betwithfriends_v2/o/";

    /**
     * Creates the handler on the first call and returns the same one on every later call.
     */
    public static BEHandler getInstance() {
        if (instance == null) {
            instance = new BEHandler();
        }
        return instance;
    }

    public BERequest getLeaguesRequest(Response.Listener listener, Response.ErrorListener errorListener) {
        // Left empty, so the body is just an empty JSON object.
        JSONObject headerJSON = new JSONObject();

        BERequest request = new BERequest(Request.Method.POST, baseUrl + "getLeagues", headerJSON.toString(), listener, errorListener, EXPIRATION_TIME);

        // All requests here are POST, and BERequest already keeps no cache entry for POST
        // responses; turning caching off also stops Volley from looking for a cached response.
        request.setShouldCache(false);
        // Sets a timeout of 15000 ms. With a maximum retry count of -1, Volley's
        // DefaultRetryPolicy has no attempt left after the first failure, so a timed-out call goes
        // straight to the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    /**
     * The caller builds the whole body, and nothing is added to it here.
     */
    public BERequest addPredictionsRequest(JSONObject headerJSON, Response.Listener listener, Response.ErrorListener errorListener) {
        BERequest request = new BERequest(Request.Method.POST, baseUrl + "addPredictions", headerJSON.toString(), listener, errorListener, EXPIRATION_TIME);

        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    /**
     * Builds the body from lobbyID and roundID, for example {"lobbyID":"ab","roundID":3}.
     */
    public BERequest getPlayersRequest(String lobbyID, int roundID, Response.Listener listener, Response.ErrorListener errorListener) {
        JSONObject headerJSON = new JSONObject();

        // put throws JSONException only for a null key or a non-finite number, and neither can
        // occur with these constant keys and String or int values.
        try {
            // A null lobbyID removes the key rather than storing null, so the body is then sent
            // without lobbyID.
            headerJSON.put("lobbyID", lobbyID);
            headerJSON.put("roundID", roundID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BERequest request = new BERequest(Request.Method.POST, baseUrl + "getPlayers", headerJSON.toString(), listener, errorListener, EXPIRATION_TIME);

        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    public BERequest getMatchesRequest(int roundID, String userID, String lobbyID, Response.Listener listener, Response.ErrorListener errorListener) {
        JSONObject headerJSON = new JSONObject();

        // userID and lobbyID follow the same rule: a null argument leaves that key out of the
        // body.
        try {
            headerJSON.put("roundID", roundID);
            headerJSON.put("userID", userID);
            headerJSON.put("lobbyID", lobbyID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BERequest request = new BERequest(Request.Method.POST, baseUrl + "getMatches", headerJSON.toString(), listener, errorListener, EXPIRATION_TIME);

        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    public BERequest getRoundsRequest(int leagueID, Response.Listener listener, Response.ErrorListener errorListener) {
        JSONObject headerJSON = new JSONObject();

        try {
            // For league 7 the body is {"leagueID":7}.
            headerJSON.put("leagueID", leagueID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BERequest request = new BERequest(Request.Method.POST, baseUrl + "getRounds", headerJSON.toString(), listener, errorListener, EXPIRATION_TIME);

        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    public BERequest createLobbyRequest(int leagueID, String name, String userID, Response.Listener listener, Response.ErrorListener errorListener) {
        JSONObject headerJSON = new JSONObject();

        try {
            headerJSON.put("name", name);
            headerJSON.put("userID", userID);
            headerJSON.put("leagueID", leagueID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BERequest request = new BERequest(Request.Method.POST, baseUrl + "createLobby", headerJSON.toString(), listener, errorListener, EXPIRATION_TIME);

        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    public BERequest joinLobbyRequest(String lobbyCode, String userID, Response.Listener listener, Response.ErrorListener errorListener) {
        JSONObject headerJSON = new JSONObject();

        try {
            headerJSON.put("userID", userID);
            headerJSON.put("code", lobbyCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Joining uses the lobby's code rather than its ID, posted to addLobbyWithCode.
        BERequest request = new BERequest(Request.Method.POST, baseUrl + "addLobbyWithCode", headerJSON.toString(), listener, errorListener, EXPIRATION_TIME);

        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    /**
     * Uses the same endpoint as getLobbyRequest but adds leagueID to the body, so the two requests
     * differ only by that key.
     */
    public BERequest getLobbyRequestbyID(int leagueID, String userID, Response.Listener listener, Response.ErrorListener errorListener) {
        JSONObject headerJSON = new JSONObject();

        try {
            headerJSON.put("userID", userID);
            headerJSON.put("leagueID", leagueID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BERequest request = new BERequest(Request.Method.POST, baseUrl + "getUserLobbies", headerJSON.toString(), listener, errorListener, EXPIRATION_TIME);

        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    /**
     * The body carries only userID, for example {"userID":"42"}.
     */
    public BERequest getLobbyRequest(String userID, Response.Listener listener, Response.ErrorListener errorListener) {
        JSONObject headerJSON = new JSONObject();

        try {
            headerJSON.put("userID", userID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BERequest request = new BERequest(Request.Method.POST, baseUrl + "getUserLobbies", headerJSON.toString(), listener, errorListener, EXPIRATION_TIME);

        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    public BERequest deleteRequest(String userID, String lobbyID, Response.Listener listener, Response.ErrorListener errorListener) {
        JSONObject headerJSON = new JSONObject();

        try {
            headerJSON.put("userID", userID);
            headerJSON.put("lobbyID", lobbyID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BERequest request = new BERequest(Request.Method.POST, baseUrl + "deleteLobby", headerJSON.toString(), listener, errorListener, EXPIRATION_TIME);

        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }

    public BERequest loginRequest(String loginID, String loginKey, Response.Listener listener, Response.ErrorListener errorListener) {
        JSONObject headerJSON = new JSONObject();

        try {
            headerJSON.put("loginID", loginID);
            headerJSON.put("loginKey", loginKey);
        } catch (JSONException e) {

            e.printStackTrace();
        }

        // The credentials travel in the POST body rather than in headers, since BERequest's
        // getHeaders adds only Accept.
        BERequest request = new BERequest(Request.Method.POST, baseUrl + "loginOrSignup", headerJSON.toString(), listener, errorListener, EXPIRATION_TIME);

        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return request;
    }
}
