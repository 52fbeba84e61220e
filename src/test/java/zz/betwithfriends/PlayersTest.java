/*
 * Checks the players ranking on the main screen and the read-only view of another player's
 * predictions. A shared setup creates two accounts with predictions, plays one match, enters the
 * lobby and waits until the title reports the user's rank. Tapping a ranking row blocks editing on
 * the main screen through a static flag. The other player's screen clears that flag when it
 * finishes.
 */
package zz.betwithfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import zz.betwithfriends.activities.MainActivity;
import zz.betwithfriends.activities.ViewPlayerActivity;

public class PlayersTest extends AppTest {

    static TextView field(View row, int id) {
        return (TextView) row.findViewById(id);
    }

    /** Bob predicted today's played match exactly (3 points), alice only its winner (1 point). */
    ListView playersOfTwo(final MainActivity[] main) throws Exception {
        String bob = signUp("bob");
        String alice = signUp("alice");
        predict(bob, 1022, 2, 1, 0);
        predict(bob, 1023, 3, 3, 1);
        predict(alice, 1022, 1, 0, 0);
        server.play(1022, 2, "2", "1");
        // The one-element array lets the caller keep the activity while the method returns the
        // list.
        main[0] = enterLobby("alice");
        final ListView players = (ListView) main[0].findViewById(R.id.listView_player);
        // Waits for both the adapter and the title, since the rank appears only after the ranking
        // has loaded. The user is second of two.
        waitFor(() -> players.getAdapter() != null && main[0].getTitle().toString().equals("You are #2/2"));
        return players;
    }

    @Test
    public void theRankingListsPlayersByTotalWithTheUserInBold() throws Exception {
        ListView players = playersOfTwo(new MainActivity[1]);
        View first = row(players, 0), second = row(players, 1);
        assertEquals("1", field(first, R.id.number).getText().toString());
        assertEquals("bob", field(first, R.id.name_player).getText().toString());
        assertEquals("3", field(first, R.id.total).getText().toString());
        // The total and the round total both read 3, since only one match has been played.
        assertEquals("3", field(first, R.id.rount_total).getText().toString());
        assertEquals("alice", field(second, R.id.name_player).getText().toString());
        assertEquals("1", field(second, R.id.total).getText().toString());
        // The user's own row is bold. The other row's typeface may be null or a style other than
        // bold.
        assertEquals(Typeface.BOLD, field(second, R.id.name_player).getTypeface().getStyle());
        Typeface other = field(first, R.id.name_player).getTypeface();
        assertFalse(other != null && other.getStyle() == Typeface.BOLD);
    }

    @Test
    public void anotherPlayersPredictionsAreReadOnlyUntilTheScreenCloses() throws Exception {
        MainActivity[] main = new MainActivity[1];
        // Tapping the other player's row sets the static block before the player view opens.
        row(playersOfTwo(main), 0).performClick();
        assertTrue(MainActivity.isBlocked);
        ViewPlayerActivity bob = open(ViewPlayerActivity.class);
        assertEquals("bob", bob.getTitle().toString());
        final ListView matches = (ListView) bob.findViewById(R.id.listView_player_matches);
        waitFor(() -> matches.getAdapter() != null);
        // Four rows, the last holding that player's total of 3 points.
        assertEquals(4, matches.getAdapter().getCount());
        View played = row(matches, 1), open = row(matches, 2);
        assertEquals("2", field(played, R.id.userHomeResult).getText().toString());
        assertFalse(played.findViewById(R.id.userHomeResult).isEnabled());
        // An unplayed match shows an empty, disabled prediction and hides the joker.
        assertEquals("", field(open, R.id.userHomeResult).getText().toString());
        assertFalse(open.findViewById(R.id.userHomeResult).isEnabled());
        assertEquals(View.GONE, open.findViewById(R.id.joker).getVisibility());
        assertEquals("3", field(row(matches, 3), R.id.total_points).getText().toString());

        // Finishing the player view clears the block, and the main screen's open match row becomes
        // editable again.
        bob.finish();
        assertFalse(MainActivity.isBlocked);
        assertTrue(row(matchList(main[0]), 2).findViewById(R.id.userHomeResult).isEnabled());
    }
}
