/*
 * Checks the main screen's options menu and its two banners. The menu tests read the intents for
 * help, rating, sharing and feedback. The banner tests cover the own banner, which loads a cached
 * icon and can be closed or tapped, and the ad-service banner, whose interstitial fails. Another
 * test hides the banner after a purchase. Intents are read from the application's queue of started
 * activities, and chooser intents are unwrapped from EXTRA_INTENT. The last test uses reflection
 * to check that a main screen taken through its whole lifecycle leaves the local broadcast
 * receiver map at its earlier size.
 */
package zz.betwithfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import billing.BillingService;
import zz.betwithfriends.activities.MainActivity;
import zz.betwithfriends.activities.SubscribeActivity;
import zz.betwithfriends.data.PreferenceManager;
import zz.betwithfriends.utils.Help;

public class MenuAndAdsTest extends AppTest {

    /**
     * Returns the intent wrapped inside the next chooser the app started, for menu items that
     * share or send.
     */
    Intent chosen() {
        return shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static View banner(MainActivity main) {
        return main.findViewById(R.id.ad_container_main);
    }

    @Test
    public void theMenuOpensHelpRateShareAndFeedback() throws Exception {
        MainActivity main = enterLobby("alice");
        shadowOf(main).clickMenuItem(R.id.help);
        // On the first tab, Help opens an activity titled Help.
        assertEquals("Help", open(Help.class).getTitle().toString());

        shadowOf(main).clickMenuItem(R.id.rate);
        Intent rate = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rating views a market URI that carries the app's package name.
        assertEquals("market://details?id=zz.betwithfriends", rate.getDataString());

        shadowOf(main).clickMenuItem(R.id.share);
        Intent share = chosen();
        // Sharing sends the store link without a scheme, with the app name as the subject.
        assertEquals("play.google.com/store/apps/details?id=zz.betwithfriends", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Bet with Friends", share.getStringExtra(Intent.EXTRA_SUBJECT));

        shadowOf(main).clickMenuItem(R.id.feedback);
        Intent feedback = chosen();
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        // Feedback sends an email whose body lists the device model.
        assertTrue(feedback.getStringExtra(Intent.EXTRA_TEXT).contains("Device Model: "));

        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        // Idling the main looper lets the page change settle before the menu is used.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.help);
        assertEquals(Help.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The queue must be empty after one Help start, so the item is not handled a second time.
        assertNull("the Players tab starts Help once", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theOwnBannerShowsItsCachedIconAndClosesForGood() throws Exception {
        MainActivity main = enterLobby("alice");
        assertEquals("Bet with Friends", ((TextView) main.findViewById(R.id.ad_title)).getText().toString());
        assertEquals("Play more leagues!", ((TextView) main.findViewById(R.id.ad_subtitle)).getText().toString());
        final ImageView icon = (ImageView) main.findViewById(R.id.ad_icon);
        // The icon loads asynchronously, so the test polls until a drawable is set.
        waitFor(() -> icon.getDrawable() != null);

        // Closing hides the banner and records that this ad is no longer shown, so a newly created
        // main screen starts with it hidden.
        main.findViewById(R.id.close_ad).performClick();
        assertEquals(View.GONE, banner(main).getVisibility());
        assertFalse(PreferenceManager.getInstance().isAdShown("zumzet.betting"));
        assertEquals(View.GONE, banner(Robolectric.buildActivity(MainActivity.class).setup().get()).getVisibility());
    }

    @Test
    public void tappingTheOwnBannerOpensTheStoreAndHidesIt() throws Exception {
        MainActivity main = enterLobby("alice");
        // One tap both hides the banner and opens the store page of the advertised package.
        banner(main).performClick();
        assertEquals(View.GONE, banner(main).getVisibility());
        assertEquals("market://details?id=zumzet.betting", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void theAdServiceBannerShowsAndItsInterstitialFailsToLoad() throws Exception {
        MainActivity main = enterLobby("alice");
        assertEquals("Ad", ((TextView) main.findViewById(R.id.adView_main)).getText().toString());
        // Advancing the looper by 31 seconds lets the interstitial attempt finish. After its
        // failure the stored time stamp is still 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(0, PreferenceManager.getInstance().getTimeStamp());
    }

    @Test
    public void buyingTheSubscriptionHidesTheOwnBanner() throws Exception {
        final MainActivity main = enterLobby("alice");
        // With billing answering paid, a purchase made on a separate subscription screen reaches
        // the running main screen, which then hides its banner.
        BillingService.answerPaid(true);
        Robolectric.buildActivity(SubscribeActivity.class).setup().get().findViewById(R.id.buy).performClick();
        waitFor(() -> banner(main).getVisibility() == View.GONE);

        // Reads the support library's private receiver map through reflection to count the
        // registered receivers.
        Field field = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        field.setAccessible(true);
        Map<?, ?> receivers = (Map<?, ?>) field.get(LocalBroadcastManager.getInstance(app));
        int registered = receivers.size();
        // A main screen that is created and destroyed must leave the count unchanged, so whatever
        // it registers is unregistered by the end of its lifecycle.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        assertEquals(registered, receivers.size());
    }
}
