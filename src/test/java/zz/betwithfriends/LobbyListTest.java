/*
 * Drives the lobby list screen under Robolectric. Each test sets up accounts and lobbies, logs in,
 * and then checks the rows of the lobby ListView, the dialogs its buttons and long presses open,
 * and the intents and stored preferences that follow. The list mixes header rows with lobby rows,
 * so positions count the headers too: private lobbies come first under their header, then the
 * public ones under theirs. Results that arrive asynchronously are awaited by polling a condition,
 * not asserted at once.
 */
package zz.betwithfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zz.betwithfriends.activities.LobbyListActivity;
import zz.betwithfriends.activities.LoginActivity;
import zz.betwithfriends.activities.MainActivity;
import zz.betwithfriends.data.PreferenceManager;

public class LobbyListTest extends AppTest {

    /**
     * Reads the text of a list row. An id of 0 means the row itself is the TextView, as with
     * header rows; any other id names a child view inside a lobby row.
     */
    static String text(View row, int id) {
        return ((TextView) (id == 0 ? row : row.findViewById(id))).getText().toString();
    }

    @Test
    public void lobbiesShowUnderTheirHeadersAndOpenShareOrReenter() throws Exception {
        String alice = signUp("alice");
        String code = createLobby(alice, "Friends", 2);
        createLobby(alice, "Office", 1);
        LobbyListActivity lobbies = logIn("alice");
        ListView list = lobbyList(lobbies);
        // Six rows: the private header, the two created lobbies, the public header and two public
        // lobbies.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Private lobbies", text(row(list, 0), 0));
        assertEquals("Friends", text(row(list, 1), R.id.name));
        assertEquals("Office", text(row(list, 2), R.id.name));
        assertEquals("Public lobbies", text(row(list, 3), 0));
        assertEquals("Premier League public", text(row(list, 4), R.id.name));
        assertEquals("La Liga public", text(row(list, 5), R.id.name));
        // A public row shows an empty code, so only private lobbies have a code to share.
        assertEquals("", text(row(list, 4), R.id.code));

        // Tapping the code view of a private row starts a chooser. Its wrapped intent carries
        // share text that begins with the lobby code and then the lobby name between # marks.
        row(list, 1).findViewById(R.id.code).performClick();
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(code + " - your code for #Friends#"));

        // Tapping the row itself opens the main screen and stores two things: the lobby's league,
        // 2 as passed at creation, and a flag saying the user has entered a lobby.
        row(list, 1).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        PreferenceManager manager = PreferenceManager.getInstance();
        assertEquals(2, manager.getLeagueId());
        assertTrue(manager.hasJumped());

        // the app starts again while the user is inside the lobby: it goes back in
        Robolectric.buildActivity(LobbyListActivity.class).setup();
        // This relies on the state stored by the row tap above, since nothing else changed between
        // the two launches.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void createALobbyInTheChosenLeague() throws Exception {
        LobbyListActivity lobbies = logIn("alice");
        final ListView list = lobbyList(lobbies);
        // With no private lobby there is no private header, so the list holds only the public
        // header and its two rows.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Public lobbies", text(row(list, 0), 0));
        assertEquals("Premier League public", text(row(list, 1), R.id.name));

        lobbies.findViewById(R.id.create_lobby).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        final Spinner leagues = (Spinner) dialog.findViewById(R.id.leagues);
        // The league spinner's adapter is filled later, so the test polls before reading it. Item
        // 1 is the second league, shown with its country in brackets.
        waitFor(() -> leagues.getAdapter() != null);
        assertEquals("La Liga (Country 2)", leagues.getAdapter().getItem(1));
        // Confirming with an empty name only shows a toast and leaves the dialog open.
        dialog.findViewById(R.id.ok).performClick();
        waitFor(() -> "Please enter a name for the lobby".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.lobby_name)).setText("Office");
        // Position 1 picks the second league, which is why tapping the new lobby later stores
        // league id 2.
        leagues.setSelection(1);
        dialog.findViewById(R.id.ok).performClick();
        // Five rows once the new lobby arrives: the private header, the new lobby, the public
        // header and two public rows. The dialog closes on success.
        waitFor(() -> list.getAdapter().getCount() == 5);
        assertFalse(dialog.isShowing());
        assertEquals("Office", text(row(list, 1), R.id.name));
        row(list, 1).performClick();
        assertEquals(2, PreferenceManager.getInstance().getLeagueId());
    }

    @Test
    public void joinALobbyByItsCode() throws Exception {
        // A second account creates the lobby, so the logged-in user sees it only after joining by
        // code.
        String code = createLobby(signUp("bob"), "Bob's lobby", 1);
        LobbyListActivity lobbies = logIn("alice");
        final ListView list = lobbyList(lobbies);

        lobbies.findViewById(R.id.join_lobby).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText codeField = (EditText) dialog.findViewById(R.id.lobby_code);
        // An unknown code gives a toast that names the code, and the same field is reused for the
        // second attempt.
        codeField.setText("NOPE");
        dialog.findViewById(R.id.ok).performClick();
        waitFor(() -> "No lobby has the code NOPE".equals(ShadowToast.getTextOfLatestToast()));

        codeField.setText(code);
        dialog.findViewById(R.id.ok).performClick();
        // A valid code grows the list from three rows to five, adding the private header and the
        // joined lobby.
        waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals("Bob's lobby", text(row(list, 1), R.id.name));
    }

    @Test
    public void leaveLobbiesByLongPressUntilNoPrivateOneIsLeft() throws Exception {
        String alice = signUp("alice");
        createLobby(alice, "First", 1);
        createLobby(alice, "Second", 1);
        LobbyListActivity lobbies = logIn("alice");
        final ListView list = lobbyList(lobbies);
        // Two private lobbies give six rows, and row 2 is the second lobby.
        assertEquals(6, list.getAdapter().getCount());

        // Cancelling the long-press dialog leaves the row count unchanged.
        row(list, 2).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertEquals(6, list.getAdapter().getCount());

        row(list, 2).performLongClick();
        // Confirming removes that lobby: five rows, with the public header moving up to row 2.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals("First", text(row(list, 1), R.id.name));
        assertEquals("Public lobbies", text(row(list, 2), 0));

        row(list, 1).performLongClick();
        // Leaving the last private lobby also drops the private header, which brings the list back
        // to three rows.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Public lobbies", text(row(list, 0), 0));
        assertEquals("Premier League public", text(row(list, 1), R.id.name));
        // After both private lobbies are left, the server's list of this user's lobbies still
        // holds two entries.
        assertEquals(2, call("getUserLobbies", "userID", alice).getJSONArray("data").length());
    }

    @Test
    public void logOutGoesBackToTheLoginFormAndKeepsTheLoginName() throws Exception {
        LobbyListActivity lobbies = logIn("alice");
        // Logging out finishes the list and opens the login form. The logged flag is cleared, but
        // the login name stays stored.
        shadowOf(lobbies).clickMenuItem(R.id.log_out);
        assertTrue(lobbies.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PreferenceManager.getInstance().isLogged());
        assertEquals("alice", PreferenceManager.getInstance().getLoginID());
    }
}
