/*
 * Shows the lobby's player standings for a round and offers share, feedback, rate and help menu
 * actions. refresh asks the backend for the players of the entered lobby and round, replaces the
 * static array_players, shows it through a new PlayerAdapter, scrolls to the current user's row
 * and puts the user's rank in the activity title. Timeouts retry the load and other failures show
 * a toast. The menu handler builds intents to share a store link, write a feedback email whose
 * body comes from createEmailContent, open the store page, or start the help screen; alertUser has
 * an empty body.
 */
package zz.betwithfriends.activities.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zz.betwithfriends.R;
import zz.betwithfriends.activities.MainActivity;
import zz.betwithfriends.activities.adapters.PlayerAdapter;
import zz.betwithfriends.data.Player;
import zz.betwithfriends.data.PreferenceManager;
import zz.betwithfriends.data.Round;
import zz.betwithfriends.utils.Help;
import zz.betwithfriends.utils.connectivity.BEHandler;
import zz.betwithfriends.utils.connectivity.BERequest;

public class PlayersFragment extends FragmentHolder {
    Context context;
    ListView listView;
    /**
     * Static, so the last loaded standings are shared across instances; a new list replaces it
     * only after the "data" array has been read.
     */
    public static List<Player> array_players = new ArrayList<>();
    PlayerAdapter adapter;
    LinearLayout llLayout;
    PreferenceManager manager = PreferenceManager.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        llLayout = (LinearLayout) inflater.inflate(R.layout.fragment_player_list, container, false);
        listView = (ListView) llLayout.findViewById(R.id.listView_player);
        // Taken from the activity's static context, not from getActivity().
        context = MainActivity.context;

        return llLayout;
    }

    @Override
    public void refresh(Round round, RequestQueue queue) {
        // The parameter shadows nothing stored here, so a queue made for this call is not kept.
        if (queue == null) queue = Volley.newRequestQueue(context);

        BERequest request = BEHandler.getInstance().getPlayersRequest(manager.getEnteredLobbyId(), round.ID, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                if (response != null) {
                    JSONObject jsonResult = new JSONObject();
                    // Holds the user's 1-based rank; it stays 0 if the user's ID is not in the
                    // response.
                    int position = 0;
                    try {
                        jsonResult = new JSONObject(String.valueOf(response));
                        JSONArray jsonData = jsonResult.getJSONArray("data");
                        // The old list is swapped out only once "data" exists, so a body without
                        // it leaves the previous standings in place.
                        array_players = new ArrayList<>();

                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject object = jsonData.getJSONObject(i);

                            Player player = new Player(object);
                            // Rank follows response order: the user found at index 2 gets position
                            // 3.
                            if (player.userID.equals(manager.getUserID()))
                               position = i + 1;

                            array_players.add(player);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // If the response was not valid JSON, jsonResult is still empty and the error
                    // branch runs.
                    if (jsonResult.has("data")) {
                        MainActivity.previousButton.setEnabled(true);
                        MainActivity.nextButton.setEnabled(true);
                        adapter = new PlayerAdapter(context, array_players);
                        listView.setAdapter(adapter);
                        // Scrolls so the user's row is at the top; position is 1-based and
                        // setSelection is 0-based.
                        listView.setSelection(position - 1);
                        // getActivity() can be null when the response arrives after the fragment
                        // is detached. Example: rank 3 of 10 players gives the title "You are
                        // #3/10".
                        if (getActivity() != null) getActivity().setTitle("You are #" + position + "/" + array_players.size());
                    }
                    else
                    {
                        // If the body has no "error" key either, error stays null and the toast
                        // reads "Database error: null".
                        String error = null;
                        try {
                            error = jsonResult.getString("error");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Toast.makeText(context, "Database error: " + error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A timeout reloads whichever round MainActivity marks as current at that moment,
                // not the round passed in; each timeout triggers another attempt.
                if (error instanceof TimeoutError)
                    refresh(MainActivity.array_rounds.get(MainActivity.currentRound), MainActivity.queue);
                else
                    Toast.makeText(context, "Local error: " + error, Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(request);
    }

    /**
     * There is nothing pending on this screen, so the hook does nothing.
     */
    @Override
    public void alertUser() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.share:
                // Shares a plain-text store link built from this app's package name, with the app
                // name as the subject.
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = "play.google.com/store/apps/details?id=" + context.getApplicationContext().getApplicationInfo().packageName;
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share via"));

                break;
            case R.id.feedback:
                // If the package lookup fails, appVersion stays null and the subject simply omits
                // the version.
                String appVersion = null;
                try {
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    appVersion = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "feedback@app.example", null));

                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback " + context.getString(R.string.app_name) + " " + (appVersion != null ? appVersion : "") + " android");
                String emailContent = createEmailContent();

                emailIntent.putExtra(Intent.EXTRA_TEXT, emailContent);
                context.startActivity(Intent.createChooser(emailIntent, "Please send feedback!"));
                break;
            case R.id.rate:
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + context.getApplicationContext().getApplicationInfo().packageName));
                startActivity(intent);

                break;
            case R.id.help:
                // Starts the Help activity from the host activity.
                startActivity(new Intent(super.getActivity(), Help.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns three blank lines followed by the SDK level with its release name in parentheses,
     * the device maker and model, and the display language code, one per line.
     */
    public String createEmailContent() {
        String android_sdk = "Android SDK: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")\n";
        String device_model = "Device Model: " + Build.MANUFACTURER + " " + Build.MODEL + "\n";
        String language = "Display language: " + Locale.getDefault().getLanguage() + "\n";

        return "\n\n\n" + android_sdk + device_model + language;
    }
}
