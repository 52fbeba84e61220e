/*
 * Unit-checks the rules behind the screens, with no server involved. It covers choosing the
 * nearest round, reading server dates as GMT+3, which match rows accept predictions and a joker,
 * how another player's matches are shown, and ordering players by total. Models are built from
 * hand-made JSON objects, and MatchAdapter rows come straight from getView on a bare activity.
 * MainActivity keeps isBlocked and showSave as static flags, so the @After method resets both to
 * stop one test leaking into the next.
 */
package zz.betwithfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zz.betwithfriends.activities.MainActivity;
import zz.betwithfriends.activities.adapters.MatchAdapter;
import zz.betwithfriends.data.Match;
import zz.betwithfriends.data.Player;
import zz.betwithfriends.data.Round;

/** The rules that the league screen and the ranking rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @After
    public void unblock() {
        MainActivity.isBlocked = false;
        MainActivity.showSave = false;
    }

    static Round round(String date) throws Exception {
        // The date doubles as the round name. A string that is not a date makes the constructor
        // throw ParseException, which the date test relies on.
        return new Round(new JSONObject().put("roundID", 1).put("name", date).put("roundDate", date));
    }

    static Match match(int id, int status, int joker, int points) throws Exception {
        // Every match shares a fixed date, a 1-0 result and a predicted home score of 2 and away
        // score of -1. Only the id, status, joker flag and points vary.
        return new Match(new JSONObject().put("matchID", id).put("status", status).put("isJoker", joker).put("points", points)
                .put("matchDate", "2026-06-01 12:00:00").put("homeResult", "1").put("awayResult", "0")
                .put("userHomeResult", "2").put("userAwayResult", "-1"));
    }

    /**
     * Formats today plus a number of days as a date in GMT+3, the zone the models read dates in,
     * so the day does not shift when parsed back.
     */
    static String day(long fromNow) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(TimeZone.getTimeZone("GMT+3:00"));
        return format.format(new Date(System.currentTimeMillis() + fromNow * 24 * 3600000L));
    }

    @Test
    public void theNearestRoundIsTheClosestPastOrFutureAndTheEarlierOnATie() throws Exception {
        MainActivity main = new MainActivity();
        // An empty list gives null.
        assertNull(main.getNearestDate(new ArrayList<Round>()));
        Round past = round(day(-3)), soon = round(day(2)), later = round(day(9));
        // Three days back is farther than two days ahead, and nine days ahead is farther still. So
        // the round two days ahead wins whatever the list order.
        assertSame(soon, main.getNearestDate(Arrays.asList(past, later, soon)));
        Round first = round(day(1)), second = round(day(1));
        // When two dates are equal, the one first in the list is kept.
        assertSame(first, main.getNearestDate(Arrays.asList(first, second)));
    }

    @Test
    public void serverDatesAreReadInGmtPlus3() throws Exception {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Noon in GMT+3 is 09:00 UTC.
        assertEquals("2026-06-01 09:00", utc.format(match(1, 0, 0, 0).matchDate));
        // A date without a time is read as midnight in GMT+3, which is 21:00 UTC on the day
        // before.
        assertEquals("2026-05-31 21:00", utc.format(round("2026-06-01").roundDate));
        try {
            // A name that is not a date throws ParseException, and reaching the next line fails
            // the test.
            round("next week");
            assertTrue("no date", false);
        } catch (ParseException expected) {
        }
    }

    @Test
    public void onlyOpenMatchesTakePredictionsAndTheJokerStaysOnAStartedMatch() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The statuses by index are 0, 3, 1, 2 and 0, and the expected flags below show that
        // statuses 0 and 3 are editable while 1 and 2 are not. Index 2 holds the joker.
        List<Match> matches = Arrays.asList(match(1, 0, 0, 0), match(2, 3, 0, 0), match(3, 1, 1, 0), match(4, 2, 0, 0), match(5, 0, 0, 0));
        MatchAdapter adapter = new MatchAdapter(activity, matches);
        boolean[] editable = {true, true, false, false, true};
        for (int i = 0; i < 5; i++) {
            View row = adapter.getView(i, null, null);
            assertEquals(editable[i], row.findViewById(R.id.userHomeResult).isEnabled());
            assertEquals(editable[i], row.findViewById(R.id.joker).isEnabled());
        }

        // While a started match (index 2, status 1) holds the joker, tapping the joker on index 0
        // changes nothing, and no save is offered.
        adapter.getView(0, null, null).findViewById(R.id.joker).performClick();
        assertEquals(1, matches.get(2).joker);
        assertEquals(0, matches.get(0).joker);
        assertFalse(MainActivity.showSave);

        matches.get(2).joker = 0;
        // With the joker freed, tapping index 0 and then index 4 leaves only index 4 holding it. A
        // second tap on index 4 clears it, and these changes turn on the save flag.
        adapter.getView(0, null, null).findViewById(R.id.joker).performClick();
        adapter.getView(4, null, null).findViewById(R.id.joker).performClick();
        assertEquals(0, matches.get(0).joker);
        assertEquals(1, matches.get(4).joker);
        adapter.getView(4, null, null).findViewById(R.id.joker).performClick();
        assertEquals(0, matches.get(4).joker);
        assertTrue(MainActivity.showSave);

        ((EditText) adapter.getView(0, null, null).findViewById(R.id.userAwayResult)).setText("4");
        assertEquals("4", matches.get(0).userAwayResult);
    }

    @Test
    public void anotherPlayersMatchesAreReadOnlyWithUnplayedPredictionsHiddenAndATotal() throws Exception {
        // Setting the static block makes the adapter show the matches as another player's.
        MainActivity.isBlocked = true;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MatchAdapter adapter = new MatchAdapter(activity, Arrays.asList(match(1, 2, 1, 6), match(2, 1, 0, 1), match(3, 0, 0, 0)));
        // Three matches give four rows, and the extra last row holds the total.
        assertEquals(4, adapter.getCount());
        View played = adapter.getView(0, null, null);
        // A played match (status 2) shows the prediction but disables the field.
        assertEquals("2", ((TextView) played.findViewById(R.id.userHomeResult)).getText().toString());
        assertFalse(played.findViewById(R.id.userHomeResult).isEnabled());
        View open = adapter.getView(2, null, null);
        // An open match (status 0) hides both the prediction and the joker.
        assertEquals("", ((TextView) open.findViewById(R.id.userHomeResult)).getText().toString());
        assertFalse(open.findViewById(R.id.userHomeResult).isEnabled());
        assertEquals(View.GONE, open.findViewById(R.id.joker).getVisibility());
        // The total of 7 is the points 6 + 1 + 0 summed over the three matches.
        assertEquals("7", ((TextView) adapter.getView(3, null, null).findViewById(R.id.total_points)).getText().toString());
    }

    @Test
    public void playersRankByTotalHighestFirst() throws Exception {
        List<Player> players = new ArrayList<>();
        for (int total : new int[]{1, 5, 3}) players.add(new Player(new JSONObject().put("Total", total)));
        // Player sorts by total, highest first, so totals 1, 5, 3 become 5, 3, 1.
        Collections.sort(players);
        assertEquals(5, players.get(0).total);
        assertEquals(1, players.get(2).total);
    }
}
