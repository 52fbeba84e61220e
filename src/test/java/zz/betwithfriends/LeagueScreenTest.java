/*
 * Runs MainActivity in the Premier League public lobby on AppTest's data. The tests check round
 * navigation, how each match row renders, saving predictions and the joker, bad replies, the
 * unsaved-changes dialog on back, and the kickoff reminder with its notification. Predictions and
 * results are set on the server before entering the lobby, so the screen's first load already
 * shows them.
 */
package zz.betwithfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zz.betwithfriends.activities.LoginActivity;
import zz.betwithfriends.activities.MainActivity;
import zz.betwithfriends.activities.fragment.MatchesFragment;
import zz.betwithfriends.data.PreferenceManager;

public class LeagueScreenTest extends AppTest {

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Round changes load asynchronously, so tests click an arrow and then wait here for the new
     * label and both arrows.
     */
    void waitForRound(final String name) throws Exception {
        waitFor(() -> MainActivity.roundButton.getText().toString().equals(name) && MainActivity.previousButton.isEnabled() && MainActivity.nextButton.isEnabled());
    }

    /** Today's round, as the server keeps alice's predictions in the public lobby. */
    JSONArray savedMatches(String userID) throws Exception {
        // The elements come in the order 1021, 1022, 1023, and the tests index them that way.
        return call("getMatches", "roundID", 102, "userID", userID, "lobbyID", "1").getJSONArray("data");
    }

    /**
     * Round 102 is picked first because its date is today. An extra click past the first or last
     * round leaves currentRound at 0 or 2, and a click on the round label opens a hint dialog.
     */
    @Test
    public void theNearestRoundShowsAndTheArrowsStopAtTheFirstAndLastRound() throws Exception {
        final MainActivity main = enterLobby("alice");
        assertEquals("Round 102", MainActivity.roundButton.getText().toString());
        // Alice is the only member of the lobby, hence #1 of 1.
        waitFor(() -> main.getTitle().toString().equals("You are #1/1"));

        MainActivity.previousButton.performClick();
        waitForRound("Round 101");
        MainActivity.previousButton.performClick();
        assertEquals(0, MainActivity.currentRound);
        MainActivity.nextButton.performClick();
        waitForRound("Round 102");
        MainActivity.nextButton.performClick();
        waitForRound("Round 103");
        MainActivity.nextButton.performClick();
        assertEquals(2, MainActivity.currentRound);
        assertEquals("Home 1031", text(row(matchList(main), 0), R.id.homeTeam));

        // No dialog has been shown before the round label is clicked.
        assertNull(ShadowDialog.getLatestDialog());
        main.findViewById(R.id.round_container).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        TextView hint = (TextView) ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(hint.getText().toString().contains("move between rounds"));
    }

    /**
     * 1022 was predicted 2-1 with the joker and finished 2-1 with status 2. 1023 was predicted 0-0
     * and stands 1-0 with status 1. 1021 has no prediction.
     */
    @Test
    public void matchesShowTheirResultsPointsAndPredictions() throws Exception {
        String alice = signUp("alice");
        predict(alice, 1022, 2, 1, 1);
        predict(alice, 1023, 0, 0, 0);
        server.play(1022, 2, "2", "1");
        server.play(1023, 1, "1", "0");
        MainActivity main = enterLobby("alice");
        ListView list = matchList(main);

        View played = row(list, 1);
        // The kickoff, written in GMT+3 in the data, must come back in the device's default zone.
        assertEquals(new SimpleDateFormat("dd MMM").format(new Date(now + 3 * HOUR)), text(played, R.id.date));
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(now + 3 * HOUR)), text(played, R.id.time));
        assertEquals("Home 1022", text(played, R.id.homeTeam));
        assertEquals("Away 1022", text(played, R.id.away_team));
        assertEquals("2", text(played, R.id.homeResult));
        assertEquals("1", text(played, R.id.awayResult));
        assertEquals("2", text(played, R.id.userHomeResult));
        assertEquals("1", text(played, R.id.userAwayResult));
        // An exact score with the joker on shows "+6" in green.
        assertEquals("+6", text(played, R.id.points));
        TextView points = (TextView) played.findViewById(R.id.points);
        assertEquals(ContextCompat.getColor(main, R.color.green), points.getCurrentTextColor());

        View live = row(list, 2);
        assertEquals("0", text(live, R.id.points));
        assertEquals(ContextCompat.getColor(main, R.color.red), ((TextView) live.findViewById(R.id.homeResult)).getCurrentTextColor());
        // A match with no prediction leaves the user's score fields empty.
        assertEquals("", text(row(list, 0), R.id.userHomeResult));
    }

    /**
     * Only the home score of 1022 is typed. The joker is clicked on 1023 and then on 1022, and the
     * saved isJoker values of 1 and 0 show that it moved rather than doubled. The empty away score
     * is saved as "-1" and comes back empty.
     */
    @Test
    public void predictionsAndTheJokerAreSavedFromTheMenuAndComeBack() throws Exception {
        MainActivity main = enterLobby("alice");
        ListView list = matchList(main);
        // The save item stays hidden until something changes.
        assertFalse(MainActivity.menu.findItem(R.id.save).isVisible());

        View soon = row(list, 1);
        ((EditText) soon.findViewById(R.id.userHomeResult)).setText("2");
        row(list, 2).findViewById(R.id.joker).performClick();
        row(list, 1).findViewById(R.id.joker).performClick();
        waitFor(() -> MainActivity.menu.findItem(R.id.save).isVisible());

        shadowOf(main).clickMenuItem(R.id.save);
        // showSave turning false marks that the save reply has arrived.
        waitFor(() -> !MainActivity.showSave);
        JSONObject saved = savedMatches(PreferenceManager.getInstance().getUserID()).getJSONObject(1);
        assertEquals("2", saved.getString("userHomeResult"));
        assertEquals("-1", saved.getString("userAwayResult"));
        assertEquals(1, saved.getInt("isJoker"));
        assertEquals(0, savedMatches(PreferenceManager.getInstance().getUserID()).getJSONObject(2).getInt("isJoker"));

        // Moving away and back reloads round 102 from the server, not from the edited rows.
        MainActivity.nextButton.performClick();
        waitForRound("Round 103");
        MainActivity.previousButton.performClick();
        waitForRound("Round 102");
        View reloaded = row(matchList(main), 1);
        assertEquals("2", text(reloaded, R.id.userHomeResult));
        assertEquals("", text(reloaded, R.id.userAwayResult));
        assertEquals(ContextCompat.getDrawable(main, R.drawable.joker_on).getConstantState(),
                reloaded.findViewById(R.id.joker).getBackground().getConstantState());
    }

    /**
     * The second server answers status 200 with text that is not JSON. Clicking next gives two
     * toasts, the last of them "Database error: null".
     */
    @Test
    public void repliesThatAreNotJsonOrHoldNoRoundsLeaveTheScreenUsable() throws Exception {
        final MainActivity main = enterLobby("alice");
        answerAllWith("Service Unavailable");
        final int toasts = ShadowToast.shownToastCount();
        MainActivity.nextButton.performClick();
        waitFor(() -> ShadowToast.shownToastCount() == toasts + 2);
        assertEquals("Database error: null", ShadowToast.getTextOfLatestToast());

        ((EditText) row(matchList(main), 1).findViewById(R.id.userHomeResult)).setText("2");
        shadowOf(main).clickMenuItem(R.id.save);
        // Three requests in all: the two from the next click and the save.
        waitFor(() -> otherServed == 3);
        main.getRounds(1);
        waitFor(() -> ShadowToast.shownToastCount() == toasts + 3);
        // The failed save leaves the unsaved flag set.
        assertTrue(MainActivity.showSave);

        // A data array with no rounds sets currentRound to -1.
        answerAllWith("{\"data\":[]}");
        main.getRounds(1);
        waitFor(() -> MainActivity.currentRound == -1);
    }

    /**
     * Back with an unsaved change opens a dialog. Cancel only closes it, save stores the change
     * and stays, and discard finishes the screen without saving, so 1023's home score stays "-1".
     */
    @Test
    public void leavingWithUnsavedChangesAsksToSaveCancelOrDiscard() throws Exception {
        MainActivity main = enterLobby("alice");
        ((EditText) row(matchList(main), 1).findViewById(R.id.userHomeResult)).setText("3");
        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
        waitFor(() -> !MainActivity.showSave);
        assertEquals("3", savedMatches(PreferenceManager.getInstance().getUserID()).getJSONObject(1).getString("userHomeResult"));
        assertFalse(main.isFinishing());

        ((EditText) row(matchList(main), 2).findViewById(R.id.userHomeResult)).setText("1");
        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.discard).performClick();
        assertTrue(main.isFinishing());
        assertEquals("-1", savedMatches(PreferenceManager.getInstance().getUserID()).getJSONObject(2).getString("userHomeResult"));
    }

    @Test
    public void aReminderIsSetForOpenMatchesWithoutPredictionAndPostsANotification() throws Exception {
        MainActivity main = enterLobby("alice");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(0);
        // Kickoff is cut to whole seconds, as the data file stores times, then moved 40 minutes
        // earlier; e.g. now + 3h = 10,800,123 gives 10,800,000 - 2,400,000 = 8,400,000. 1023,
        // twenty minutes away, gets no alarm.
        assertEquals((now + 3 * HOUR) / 1000 * 1000 - 40 * 60000L, alarm.triggerAtTime);
        assertEquals(1022, MatchesFragment.matchID);

        // Sending the alarm's PendingIntent delivers the broadcast to MyReceiver, and idling the
        // looper runs it.
        alarm.operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(LoginActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());

        ((EditText) row(matchList(main), 1).findViewById(R.id.userHomeResult)).setText("1");
        ((EditText) row(matchList(main), 1).findViewById(R.id.userAwayResult)).setText("1");
        // Saving a full prediction for 1022 cancels its pending alarm.
        shadowOf(main).clickMenuItem(R.id.save);
        assertTrue(shadowOf(alarm.operation).isCanceled());
    }
}
