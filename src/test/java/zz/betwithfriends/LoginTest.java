/*
 * Exercises the login screen and the screens it hands off to. The tests cover signing up and
 * logging back in, the error toasts and the form's recovery after bad input or a bad or silent
 * server, and submitting with the Enter key. They also cover the redirect for an already logged-in
 * user, the lost-account email and the first-run subscription offer. Most tests check the stored
 * login state in PreferenceManager alongside the UI, so each failed attempt must leave the user
 * logged out.
 */
package zz.betwithfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import billing.BillingService;
import zz.betwithfriends.activities.LobbyListActivity;
import zz.betwithfriends.activities.LoginActivity;
import zz.betwithfriends.activities.SubscribeActivity;
import zz.betwithfriends.data.PreferenceManager;
import zz.betwithfriends.utils.connectivity.BEHandler;

public class LoginTest extends AppTest {

    @Test
    public void signUpThenLogInAgainWithTheSamePair() throws Exception {
        logIn("alice");
        PreferenceManager manager = PreferenceManager.getInstance();
        String userID = manager.getUserID();
        assertEquals("alice", manager.getLoginID());
        assertTrue(manager.isLogged());
        assertNotEquals(null, userID);
        // The stored login key is the userKey the server returns for the same login pair, not the
        // typed password.
        assertEquals(call("loginOrSignup", "loginID", "alice", "loginKey", "secret").getJSONArray("data").getJSONObject(0).getString("userKey"),
                manager.getLoginKey());

        // The user id stays the same after logging out and back in with the same pair, so the
        // second call logs in instead of creating a new account.
        manager.logOut();
        logIn("alice");
        assertEquals(userID, manager.getUserID());
    }

    @Test
    public void wrongPasswordOrEmptyFieldShowsTheErrorAndKeepsTheFormUsable() throws Exception {
        logIn("alice");
        PreferenceManager.getInstance().logOut();

        // A wrong password shows a toast that names the login, and it re-enables both the button
        // and the password field for another try.
        final LoginActivity login = submitLogin("alice", "wrong");
        waitFor(() -> "Wrong password for alice".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(login.findViewById(R.id.login).isEnabled());
        assertTrue(login.findViewById(R.id.loginKey).isEnabled());

        // An empty password is caught with its own toast and leaves the user logged out.
        final LoginActivity empty = submitLogin("bob", "");
        waitFor(() -> "Please enter a username and a password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(empty.findViewById(R.id.login).isEnabled());
        assertFalse(PreferenceManager.getInstance().isLogged());
    }

    @Test
    public void aReplyWithoutAUserOrNoReplyAtAllGivesTheFormBack() throws Exception {
        // A reply that is not JSON has no specific toast to wait for, so the test waits only for
        // the button to come back.
        answerAllWith("Service Unavailable");
        final LoginActivity garbled = submitLogin("alice", "secret");
        waitFor(() -> garbled.findViewById(R.id.login).isEnabled());

        // A JSON reply whose data array is empty shows a toast saying no user id and key were
        // found.
        answerAllWith("{\"data\":[]}");
        final LoginActivity empty = submitLogin("alice", "secret");
        waitFor(() -> "No userID & userKey found".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(empty.findViewById(R.id.login).isEnabled());

        // The socket has a backlog of 1 and never calls accept, so the request can connect but
        // never gets a reply. The wait is stretched to 25 seconds to cover the timeout, and the
        // toast then names a TimeoutError.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            BEHandler.getInstance().baseUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            final LoginActivity timedOut = submitLogin("alice", "secret");
            waitFor(25000, () -> timedOut.findViewById(R.id.login).isEnabled());
            assertTrue(ShadowToast.getTextOfLatestToast().contains("TimeoutError"));
        }
        // None of the three failures leaves the user logged in.
        assertFalse(PreferenceManager.getInstance().isLogged());
    }

    @Test
    public void enterInThePasswordFieldLogsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginID)).setText("carol");
        EditText key = (EditText) login.findViewById(R.id.loginKey);
        key.setText("secret");
        // Pressing Enter in the password field submits the form, and the lobby list then opens for
        // the typed login.
        key.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        open(LobbyListActivity.class);
        assertEquals("carol", PreferenceManager.getInstance().getLoginID());
    }

    @Test
    public void aLoggedInUserGoesStraightToTheLobbyList() throws Exception {
        // With the logged flag already set, the login screen starts the lobby list during setup
        // and finishes itself.
        PreferenceManager.getInstance().setLogged(true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(LobbyListActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void lostAccountOpensAnEmailChooserWithTheDeviceDetails() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Discards the activity started during setup, so the next read returns the chooser from
        // the tap.
        shadowOf(login).getNextStartedActivity();
        login.findViewById(R.id.lost_account).performClick();
        Intent chooser = shadowOf(login).getNextStartedActivity();
        // The chooser wraps an email intent whose body includes the device's SDK level, 35 here.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("feedback@mail.example", email.getData().getSchemeSpecificPart());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Android SDK: 35"));
    }

    @Test
    public void theFirstRunOffersTheSubscriptionThatOnlyAPaidPurchaseGrants() throws Exception {
        // On a first run the login screen opens the subscription offer.
        Robolectric.buildActivity(LoginActivity.class).setup();
        SubscribeActivity offer = open(SubscribeActivity.class);
        // Without a paid answer the purchase fails with a toast, premium stays off and the offer
        // stays open.
        offer.findViewById(R.id.buy).performClick();
        assertEquals("The purchase was not completed", ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getInstance().isPremium());
        assertFalse(offer.isFinishing());

        final Intent[] broadcast = new Intent[1];
        // A receiver on the local broadcast for a bought subscription records the intent, which
        // gives the test a signal to wait on.
        android.support.v4.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                broadcast[0] = intent;
            }
        }, new android.content.IntentFilter(PreferenceManager.kINTENT_BOUGHT_SUBSCRIPTION));
        // Once billing answers paid, the purchase turns premium on, sends the broadcast and closes
        // the offer.
        BillingService.answerPaid(true);
        offer.findViewById(R.id.buy).performClick();
        waitFor(() -> broadcast[0] != null);
        assertTrue(PreferenceManager.getInstance().isPremium());
        assertTrue(offer.isFinishing());

        // A second launch starts no activity at all, so the offer is not shown again.
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
