/*
 * Base class for the screen tests. startBackend writes league data with dates relative to now into
 * a JSON file, starts a BackendServer on it and points BEHandler at its URL. Static state in
 * PreferenceManager and MainActivity is reset first, because static fields outlive a single test
 * in the same JVM. The helpers walk the login and lobby screens through Robolectric and poll the
 * main looper until asynchronous Volley replies arrive. Other helpers call the backend directly,
 * as a second device would.
 */
package zz.betwithfriends;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import billing.BillingService;
import zz.betwithfriends.activities.LobbyListActivity;
import zz.betwithfriends.activities.LoginActivity;
import zz.betwithfriends.activities.MainActivity;
import zz.betwithfriends.data.PreferenceManager;
import zz.betwithfriends.server.BackendServer;
import zz.betwithfriends.utils.connectivity.BEHandler;

/**
 * Runs the app in Robolectric against the backend stand-in, on data with dates near now: league 1
 * (public lobby "1") has a played round a week ago, today's round and next week's round; league 2
 * has one round.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Milliseconds; every round and match offset below is built from these.
     */
    static final long HOUR = 3600000L, DAY = 24 * HOUR;
    BackendServer server;
    /**
     * Created on the first answerAllWith call. otherReply is its fixed body and otherServed counts
     * the requests it has answered; both are volatile because the server thread touches them while
     * the test thread polls.
     */
    HttpServer other;
    volatile String otherReply;
    volatile int otherServed;
    Application app;
    /**
     * Taken once per test, so the dates in the data and the times in the assertions agree.
     */
    long now;

    @Before
    public void startBackend() throws Exception {
        PreferenceManager.instance = null;
        MainActivity.queue = null;
        MainActivity.showSave = false;
        MainActivity.isBlocked = false;
        // Purchases report as unpaid unless a test calls answerPaid(true).
        BillingService.answerPaid(false);
        app = RuntimeEnvironment.getApplication();
        now = System.currentTimeMillis();
        // the own ad banner's icon, as if downloaded before: the tests fetch nothing
        try (FileOutputStream icon = new FileOutputStream(new File(app.getCacheDir(), "Bet with Friends"))) {
            // An 8 by 8 blank PNG. Only the file's existence matters, since DownloadImageTask
            // decodes a cached file instead of opening the address.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, icon);
        }
        File file = File.createTempFile("backend", ".json");
        file.deleteOnExit();
        // League 1, round 102: match 1021 started an hour ago with status 1 and a 1-0 result, 1022
        // starts in three hours and 1023 in twenty minutes, both with status 0 and empty results.
        JSONObject data = new JSONObject().put("leagues", new JSONArray()
                .put(league(1, "Premier League", round(101, -7 * DAY, match(1011, -7 * DAY, 2, "2", "1"), match(1012, -7 * DAY, 2, "0", "0")),
                        round(102, 0, match(1021, -HOUR, 1, "1", "0"), match(1022, 3 * HOUR, 0, "", ""), match(1023, 20 * 60000L, 0, "", "")),
                        round(103, 7 * DAY, match(1031, 7 * DAY, 0, "", ""))))
                .put(league(2, "La Liga", round(201, 0, match(2011, 5 * HOUR, 0, "", "")))));
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        server = new BackendServer(file.getPath());
        // From here on, every app request goes to this server until answerAllWith moves it.
        BEHandler.getInstance().baseUrl = server.url();
    }

    @After
    public void stopBackend() {
        server.stop();
        // A delay of 0 stops the second server at once, without waiting for open exchanges.
        if (other != null) other.stop(0);
    }

    /** Points the app at a server that answers every request with this body instead. */
    void answerAllWith(String body) throws Exception {
        otherReply = body;
        // Only the first call starts a server; later calls change the body that the same server
        // sends.
        if (other == null) {
            // Port 0 lets the system pick a free port on the loopback address.
            other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            other.createContext("/", exchange -> {
                byte[] bytes = otherReply.getBytes(StandardCharsets.UTF_8);
                // Status 200 with the exact length, so Volley hands every body to the success
                // listener, even one that is not JSON.
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
                // Counted after the reply is closed, so a test that waits on this count knows the
                // app's request was answered.
                otherServed++;
            });
            other.start();
        }
        BEHandler.getInstance().baseUrl = "http://127.0.0.1:" + other.getAddress().getPort() + "/";
    }

    /**
     * Formats now plus the offset in GMT+3, the zone the data file's dates are written in. For
     * example, at 12:00 UTC with fromNow = -HOUR this gives 14:00:00.
     */
    String gmt3(long fromNow, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("GMT+3:00"));
        return format.format(new Date(now + fromNow));
    }

    /**
     * The public lobby's ID is the league ID as text, so league 1's public lobby is "1", the lobby
     * that predict and savedMatches use.
     */
    JSONObject league(int id, String name, JSONObject... rounds) throws Exception {
        return new JSONObject().put("leagueID", id).put("name", name).put("country", "Country " + id)
                .put("publicLobby", new JSONObject().put("lobbyID", String.valueOf(id)).put("name", name + " public"))
                .put("rounds", new JSONArray(rounds));
    }

    /**
     * roundDate holds only the day, so a round at offset 0 falls on today in GMT+3.
     */
    JSONObject round(int id, long fromNow, JSONObject... matches) throws Exception {
        return new JSONObject().put("roundID", id).put("name", "Round " + id)
                .put("roundDate", gmt3(fromNow, "yyyy-MM-dd")).put("matches", new JSONArray(matches));
    }

    /**
     * Results are strings; the unplayed matches in startBackend pass empty ones.
     */
    JSONObject match(int id, long fromNow, int status, String home, String away) throws Exception {
        return new JSONObject().put("matchID", id).put("homeTeam", "Home " + id).put("awayTeam", "Away " + id)
                .put("matchDate", gmt3(fromNow, "yyyy-MM-dd HH:mm:ss")).put("status", status)
                .put("homeResult", home).put("awayResult", away);
    }

    /** Lets the main looper run until the condition holds, for at most ten seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(10000, condition);
    }

    /**
     * Each pass runs 10 ms of the main looper's virtual time so posted Volley callbacks run, then
     * sleeps 5 ms of real time so the network threads make progress. It fails with "timed out"
     * once the real deadline passes.
     */
    static void waitFor(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    /** The next activity that the app asked to start of the given class, started as the host does. */
    <T extends Activity> T open(final Class<T> type) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            // Started intents for other classes are taken off the queue and dropped while
            // searching.
            for (Intent next; found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) found[0] = next;
            }
            return found[0] != null;
        });
        // setup takes the activity through create, start and resume, as the system would.
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }

    LoginActivity submitLogin(String loginID, String loginKey) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginID)).setText(loginID);
        ((EditText) login.findViewById(R.id.loginKey)).setText(loginKey);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    LobbyListActivity logIn(String loginID) throws Exception {
        submitLogin(loginID, "secret");
        LobbyListActivity lobbies = open(LobbyListActivity.class);
        // An adapter appears only after getLobbies' first reply is shown.
        waitFor(() -> lobbyList(lobbies).getAdapter() != null);
        return lobbies;
    }

    /** A request to the backend from another device. */
    JSONObject call(String name, Object... keysAndValues) throws Exception {
        JSONObject request = new JSONObject();
        // Arguments must alternate String key and value; "userID", "u1" puts userID = u1.
        for (int i = 0; i < keysAndValues.length; i += 2) request.put((String) keysAndValues[i], keysAndValues[i + 1]);
        // Asks the server object directly, without HTTP.
        return server.answer(name, request);
    }

    /** Signs the user up from another device, with the password that logIn uses. */
    String signUp(String loginID) throws Exception {
        // The user ID is read from the first data element.
        return call("loginOrSignup", "loginID", loginID, "loginKey", "secret").getJSONArray("data").getJSONObject(0).getString("userID");
    }

    /** Creates a private lobby from another device and gives its code. */
    String createLobby(String userID, String name, int leagueID) throws Exception {
        // Finds the code by the lobby's name, so names must be unique for that user; gives null
        // when no lobby has it.
        call("createLobby", "userID", userID, "name", name, "leagueID", leagueID);
        JSONArray lobbies = call("getUserLobbies", "userID", userID).getJSONArray("data");
        for (int i = 0; i < lobbies.length(); i++) {
            if (lobbies.getJSONObject(i).getString("name").equals(name)) return lobbies.getJSONObject(i).getString("code");
        }
        return null;
    }

    /** Logs in and enters the Premier League's public lobby, on the round nearest today. */
    MainActivity enterLobby(String loginID) throws Exception {
        ListView lobbies = lobbyList(logIn(loginID));
        // Relies on the Premier League public lobby being the row second from the end of the list.
        row(lobbies, lobbies.getAdapter().getCount() - 2).performClick();
        final MainActivity main = open(MainActivity.class);
        // The match list's adapter and an enabled next arrow show that the rounds and the first
        // round's matches have loaded.
        waitFor(() -> matchList(main).getAdapter() != null && MainActivity.nextButton.isEnabled());
        return main;
    }

    /** Stores a prediction from another device. */
    void predict(String userID, int matchID, int home, int away, int joker) throws Exception {
        // Always lobby "1". Scores go as strings and the joker as 0 or 1.
        call("addPredictions", "data", new JSONArray().put(new JSONObject().put("userID", userID).put("lobbyID", "1")
                .put("matchID", matchID).put("userHomeResult", String.valueOf(home)).put("userAwayResult", String.valueOf(away))
                .put("isJoker", joker)));
    }

    static ListView matchList(Activity activity) {
        return (ListView) activity.findViewById(R.id.listView_matches);
    }

    static ListView lobbyList(LobbyListActivity lobbies) {
        return (ListView) lobbies.findViewById(R.id.listView_lobbies);
    }

    /**
     * A null convertView makes the adapter build a fresh row from its current data, independent of
     * what the ListView has laid out.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }
}
