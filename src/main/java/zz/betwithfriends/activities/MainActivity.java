/*
 * Shows one league round at a time on two swipeable pages (matches and players), with a round
 * label, previous and next buttons, ads and a cross-promotion strip. onCreate links the tabs to
 * the pager, then getRounds fetches the league's rounds through a shared Volley queue, fills the
 * static array_rounds, picks the round nearest to now and calls refresh, which passes that round
 * to both pages. The static fields hold the round list, current index, label view, menu and
 * context for other classes. While showSave is true, back, up, previous and next call alertUser on
 * the first page instead of moving. onResume fetches the rounds again after a pause and may open
 * the subscription screen.
 */
package zz.betwithfriends.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zz.betwithfriends.R;
import zz.betwithfriends.activities.adapters.PagerAdapter;
import zz.betwithfriends.data.Ad;
import zz.betwithfriends.data.PreferenceManager;
import zz.betwithfriends.data.Round;
import zz.betwithfriends.utils.DownloadImageTask;
import zz.betwithfriends.utils.Help;
import android.support.design.widget.TabLayout.TabLayoutOnPageChangeListener;
import zz.betwithfriends.utils.connectivity.BEHandler;
import zz.betwithfriends.utils.connectivity.BERequest;

public class MainActivity extends AppCompatActivity {

    TabLayout tabLayout;
    ViewPager viewPager;
    Typeface font;
    PagerAdapter pagerAdapter;
    /**
     * Replaced by a new empty list at the start of each getRounds call, so indexing it with
     * currentRound is only valid after a response has filled it.
     */
    public static List<Round> array_rounds;
    public static Context context;
    /**
     * Index into array_rounds; set to the nearest round after each fetch and moved by one by the
     * previous and next buttons, which keep it within 0 to size minus 1.
     */
    public static int currentRound;
    /**
     * Created on first use in getRounds and reused for every later request; refresh also passes it
     * to both pages.
     */
    public static RequestQueue queue;
    public static TextView roundButton;
    public static Menu menu;
    public static Button previousButton, nextButton;
    public static boolean showSave = false, isBlocked = false;
    int leagueID;
    /**
     * Set in onPause and never cleared, so every resume after the first pause fetches the rounds
     * again.
     */
    boolean paused = false;
    /**
     * Kept so onDestroy can unregister the same receiver instance.
     */
    BroadcastReceiver subscriptionReceiver;
    PreferenceManager manager = PreferenceManager.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else because getRounds, DownloadImageTask and showPopup all use this
        // static context.
        MainActivity.context = this;
        setContentView(R.layout.activity_main);
        leagueID = manager.getLeagueId();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        assert toolbar != null;
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as onBackPressed: with unsaved changes the first page alerts the user;
                // otherwise the lobby flag is cleared and the screen closes.
                if (showSave) pagerAdapter.getItem(0).alertUser();
                else {
                    manager.jumpedToLobby(false);
                    finish();
                }
            }
        });

        setTitle("Loading");

        //Load ads
        loadAds();

        // The tabs are added before the adapter is built because the adapter's page count comes
        // from getTabCount, which is 2 here.
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText("Matches"));
        tabLayout.addTab(tabLayout.newTab().setText("Players"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new PagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(pagerAdapter);
        // This listener moves the tab indicator when the user swipes; the tab listener above does
        // the reverse by moving the pager when a tab is tapped.
        viewPager.addOnPageChangeListener(new TabLayoutOnPageChangeListener(tabLayout));
        roundButton = (TextView) findViewById(R.id.round);
        LinearLayout roundContainer = (LinearLayout) findViewById(R.id.round_container);
        roundButton.setText("Loading");
        if (roundContainer != null) roundContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup();
            }
        });
        // The fetch is asynchronous, so the label still reads Loading when this returns, and
        // nothing here sets it to a round name.
        getRounds(leagueID);
        // showPopup clears the first-run flag itself, so this popup opens only until the first
        // time it is shown.
        if (manager.isFirstRun()) showPopup();
        previousButton = (Button) findViewById(R.id.previous);
        previousButton.setTypeface(createFont());
        previousButton.setText("\ue800");
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The index is decremented first and restored if it drops below 0 or edits are
                // unsaved. At 0 it becomes -1, is restored to 0, and nothing loads.
                currentRound--;
                if (currentRound >= 0) {
                    if (MainActivity.showSave) {
                        pagerAdapter.getItem(0).alertUser();
                        currentRound++;
                    } else {
                        // Disabled before the load so extra taps do nothing while it runs; this
                        // class never enables it again.
                        previousButton.setEnabled(false);
                        refresh();
                    }
                } else currentRound++;
            }
        });
        nextButton = (Button) findViewById(R.id.next);
        nextButton.setTypeface(createFont());
        nextButton.setText("\ue801");
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bounded by the list size: with 10 rounds and currentRound 9, it becomes 10,
                // fails the check and goes back to 9.
                currentRound++;
                if (currentRound < array_rounds.size()) {
                    if (MainActivity.showSave) {
                        pagerAdapter.getItem(0).alertUser();
                        currentRound--;
                    } else {
                        nextButton.setEnabled(false);
                        refresh();
                    }
                } else currentRound--;
            }
        });

        final LinearLayout buttonsContainer = (LinearLayout) findViewById(R.id.buttons_container_main);
        final RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.ad_container_main);
        // These are the buttons container's own params; adding ALIGN_PARENT_BOTTOM pins the
        // buttons to the bottom whenever the promotion strip is hidden.
        final RelativeLayout.LayoutParams buttonsContainerParams = (RelativeLayout.LayoutParams) findViewById(R.id.buttons_container_main).getLayoutParams();

        // The promotion is built here as JSON and read into an Ad, which supplies the package
        // name, texts and icon link used below.
        JSONObject adJson = new JSONObject();
        try {
            adJson.put("packageName", "zumzet.betting");
            adJson.put("title", "Bet with Friends");
            adJson.put("subtitle", "Play more leagues!");
            adJson.put("iconLink", "https://lh3.googleusercontent.com/cjzlcFNShWu9DAPgLYifhfnxGj5uHnGS59vo5jXwRiK_RZy_kqqTyyFim3xMkz9d7IU=h80-rw");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (adJson != null) {
            final Ad ad = new Ad(adJson);
            if (!ad.packageName.equals("zumzet.betting") || !ad.packageName.equals("zumzet.betting.pro")) {
                TextView adTitle = (TextView) findViewById(R.id.ad_title);
                adTitle.setText(ad.title);
                TextView adSubtitle = (TextView) findViewById(R.id.ad_subtitle);
                adSubtitle.setText(ad.subtitle);
                new DownloadImageTask((ImageView) findViewById(R.id.ad_icon), context, ad.title).execute(ad.iconLink);
                Button closeAd = (Button) findViewById(R.id.close_ad);
                // The strip stays visible only while the manager reports it as shown for this
                // package and that package is not installed on the device. Otherwise it is hidden
                // at once.
                if (manager.isAdShown(ad.packageName) && !isPackageInstalled(ad.packageName)) {
                    if (closeAd != null)
                        closeAd.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Closing hides the strip, moves the buttons down and records the
                                // package through setAdGone.
                                adContainer.setVisibility(View.GONE);
                                buttonsContainerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                buttonsContainer.setLayoutParams(buttonsContainerParams);
                                manager.setAdGone(ad.packageName);
                            }
                        });
                    if (adContainer != null)
                        adContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                adContainer.setVisibility(View.GONE);
                                buttonsContainerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                buttonsContainer.setLayoutParams(buttonsContainerParams);
                                manager.setAdGone(ad.packageName);
                                // Tapping the strip does the same as closing and then opens the
                                // package's store page through a market URI.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=" + ad.packageName));
                                startActivity(intent);
                            }
                        });
                } else {
                    adContainer.setVisibility(View.GONE);
                    buttonsContainerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    buttonsContainer.setLayoutParams(buttonsContainerParams);
                }
            }
        } else {
            adContainer.setVisibility(View.GONE);
            buttonsContainerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            buttonsContainer.setLayoutParams(buttonsContainerParams);
        }

        // A local broadcast for a bought subscription hides the strip. It is registered on the
        // application context's manager, and onDestroy unregisters it there.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(subscriptionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                adContainer.setVisibility(View.GONE);
            }
        }, new IntentFilter(PreferenceManager.kINTENT_BOUGHT_SUBSCRIPTION));
    }

    public void loadAds(){
        // Pro builds load no ads; the body is stretched to the parent's bottom in place of the ad
        // area.
        if (getResources().getBoolean(R.bool.pro_version)) {
            RelativeLayout body = (RelativeLayout) findViewById(R.id.body_main);
            RelativeLayout.LayoutParams bodyParams = (RelativeLayout.LayoutParams) body.getLayoutParams();
            bodyParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            body.setLayoutParams(bodyParams);
        } else {
            AdView adView = (AdView) findViewById(R.id.adView_main);
            final AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            final InterstitialAd mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.interstitical_ad_unit_id));
            final Calendar calendar = Calendar.getInstance();
            // Captured when loadAds runs, not when the delayed check fires. If the saved stamp is
            // 25 hours older, the interstitial loads; at 23 hours it does not. The stamp is saved
            // only in onAdLoaded, so a failed load leaves the old one and the next open tries
            // again.
            final long timeStamp = calendar.getTimeInMillis();
            Handler handler = new Handler();
            // Show the interstitial at most once a day, 30 seconds after opening
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if ((timeStamp - manager.getTimeStamp()) > (TimeUnit.DAYS.toMillis(1))){
                        mInterstitialAd.loadAd(adRequest);
                    }
                }
            }, 30000);
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdLoaded() {
                    manager.saveTimeStamp(timeStamp);
                    // Shown as soon as it finishes loading, so it appears about 30 seconds after
                    // the screen opens, plus the load time.
                    mInterstitialAd.show();
                }
            });
        }
    }

    public void getRounds(final int leagueID) {
        // Cleared before the request, so until the response arrives the list is empty and refresh
        // or setText would fail.
        array_rounds = new ArrayList<Round>();
        if (queue == null) queue = Volley.newRequestQueue(context);
        BERequest request = BEHandler.getInstance().getRoundsRequest(leagueID, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                if (response != null) {
                    JSONObject jsonResult = new JSONObject();
                    Round round = null;
                    try {
                        // Each entry of the data array becomes a Round; entries that throw
                        // ParseException are skipped. A JSONException ends parsing, and rounds
                        // read before it stay in the list.
                        jsonResult = new JSONObject(String.valueOf(response));
                        JSONArray jsonData = jsonResult.getJSONArray("data");
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject object = jsonData.getJSONObject(i);
                            try {
                                round = new Round(object);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                continue;
                            }
                            array_rounds.add(round);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A response with no data key is treated as a server error. If it has no error
                    // key either, error stays null and the toast reads "Database error: null".
                    if (jsonResult.has("data")) {
                        Round foundRound = getNearestDate(array_rounds);
                        // indexOf gives -1 when foundRound is null, which happens only for an
                        // empty list. That is why refresh is guarded.
                        currentRound = array_rounds.indexOf(foundRound);
                        // Both pages load only after the list is filled, because refresh indexes
                        // array_rounds with currentRound; a league with no rounds loads none.
                        if (foundRound != null) refresh();
                    } else {
                        String error = null;
                        try {
                            error = jsonResult.getString("error");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(MainActivity.context, "Database error: " + error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A timeout retries by calling getRounds again with no limit on attempts, and each
                // retry empties the list again. Other errors only show a toast.
                if (error instanceof TimeoutError) {
                    getRounds(leagueID);
                } else {
                    Toast.makeText(MainActivity.context, "Local error: " + error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        queue.add(request);
    }

    public void refresh() {
        // Both pages get the same Round and queue. This needs 0 <= currentRound <
        // array_rounds.size(), or get throws IndexOutOfBoundsException.
        pagerAdapter.getItem(0).refresh(array_rounds.get(currentRound), queue);
        pagerAdapter.getItem(1).refresh(array_rounds.get(currentRound), queue);
    }

    public static void setText(int currentRound) {
        // Uses the same bounds as refresh, on the static list and label, so it works only after
        // onCreate has set roundButton and rounds have loaded.
        roundButton.setText(array_rounds.get(currentRound).name);
    }

    public static void setTextLoading(String loading) {
        roundButton.setText(loading);
    }

    public void showPopup() {
        // The flag is cleared before the dialog opens, so a dialog that is never dismissed still
        // counts as seen.
        manager.setFirstRun(false);
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the popup layout's own shape show with no default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_layout);
        dialog.show();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The save item is shown only while there are unsaved changes and the first page is
        // selected. Whatever changes either asks for the menu to be prepared again.
        if (showSave && viewPager.getCurrentItem() == 0)
            menu.findItem(R.id.save).setVisible(true);
        else menu.findItem(R.id.save).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored statically for other classes; log_out is hidden on this screen every time the
        // menu is built.
        MainActivity.menu = menu;
        getMenuInflater().inflate(R.menu.menu, menu);
        menu.findItem(R.id.log_out).setVisible(false);
        return true;
    }

    public Typeface createFont() {
        // The asset is loaded again on every call, so the two buttons get separate Typeface
        // objects and the font field keeps the last one.
        font = Typeface.createFromAsset(getAssets(), "fontello.ttf");
        return font;
    }

    private boolean isPackageInstalled(String packagename) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, so
            // a normal return means it is installed.
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a pause the list is fetched again and currentRound reset to the nearest round, so
        // a round the user moved to is not kept.
        if (paused) getRounds(leagueID);
        long time = System.currentTimeMillis();
        // Offer the subscription to non-premium users once a week
        if ((time - manager.getLastCheckDate()) > DateUtils.WEEK_IN_MILLIS) {
            if (!manager.isPremium()) {
                Intent subscribeIntent = new Intent(this, SubscribeActivity.class);
                startActivity(subscribeIntent);
            }
            // Saved even for premium users, so this check passes at most once a week whatever the
            // subscription state.
            manager.setLastCheckDate(System.currentTimeMillis());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(subscriptionReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.help:
                startActivity(new Intent(this, Help.class));
                return true;
            case R.id.rate:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The store page is built from this app's own package name, so it works the same
                // in every build variant.
                intent.setData(Uri.parse("market://details?id=" + context.getApplicationContext().getApplicationInfo().packageName));
                startActivity(intent);
                return true;
            case R.id.share:
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = "play.google.com/store/apps/details?id=" + context.getApplicationContext().getApplicationInfo().packageName;
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
                return true;
            case R.id.feedback:
                // Stays null if the lookup fails, and the subject then leaves out the version.
                String version = null;
                try {
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    version = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // A mailto URI with ACTION_SENDTO limits the chooser to apps that handle email.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "feedback@mail.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback " + context.getString(R.string.app_name) + " " +
                        (version != null ? version : "") + " android");
                String emailContent = createEmailContent();
                emailIntent.putExtra(Intent.EXTRA_TEXT, emailContent);
                context.startActivity(Intent.createChooser(emailIntent, "Please send feedback!"));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public String createEmailContent() {
        // Produces three blank lines for the user's text, then lines such as "Android SDK: 28
        // (9)", the manufacturer and model, and the language code.
        String osVersion = android.os.Build.VERSION.RELEASE;
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        osVersion = "Android SDK: " + sdkVersion + " (" + osVersion + ")\n";
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String device_model = "Device Model: " + manufacturer + " " + model + "\n";
        String language = "Display language: " + Locale.getDefault().getLanguage() + "\n";
        String emailContent = "\n\n\n" + osVersion + device_model + language;
        return emailContent;
    }


    @Override
    public void onBackPressed() {
        // Same choice as the toolbar's up button, so back cannot leave with unsaved edits.
        if (showSave) pagerAdapter.getItem(0).alertUser();
        else {
            manager.jumpedToLobby(false);
            finish();
        }
    }

    /**
     * Picks the round whose date is closest to now, past or future. With rounds 3 days ago and 2
     * days ahead, the second wins. minDiff -1 marks "none yet". The strict < keeps the earlier
     * round in list order on a tie. An empty list returns null.
     */
    public Round getNearestDate(List<Round> rounds) {
        Date currentDate = new Date();
        long minDiff = -1;
        long currentTime = currentDate.getTime();
        Round nearest = null;
        for (Round round : rounds) {
            long diff = Math.abs(currentTime - round.roundDate.getTime());
            if (minDiff == -1 || diff < minDiff) {
                minDiff = diff;
                nearest = round;
            }
        }
        return nearest;
    }
}
