/*
 * Lists the lobbies the backend returns for the stored user and lets the user create a lobby in a
 * chosen league or join one by code, each through a dialog. One Volley queue, made in onCreate,
 * carries every request from this screen. getLobbies runs on each onResume, and again after the
 * server accepts a create or join, and rebuilds the adapter from the reply. createDialog builds
 * both dialogs. reloadOrShowError turns a create or join reply into a reload or a toast, and
 * localError reports transport failures.
 */
package zz.betwithfriends.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zz.betwithfriends.R;
import zz.betwithfriends.activities.adapters.LobbyAdapter;
import zz.betwithfriends.data.League;
import zz.betwithfriends.data.Lobby;
import zz.betwithfriends.data.PreferenceManager;
import zz.betwithfriends.utils.Help;
import zz.betwithfriends.utils.connectivity.BEHandler;
import zz.betwithfriends.utils.connectivity.BERequest;

/**
 * The user's lobbies, private and public. A lobby is entered, created in a league, joined by code
 * or left from here.
 */
public class LobbyListActivity extends AppCompatActivity {

    /**
     * The activity itself, kept so the anonymous listeners, dialogs and toasts can reach it.
     */
    Context context;
    ListView listView;
    LobbyAdapter adapter;
    /**
     * Leagues from the latest leagues reply, in the same order as the spinner's names, so a
     * spinner position indexes this list directly.
     */
    List<League> array_leagues = new ArrayList<>();
    /**
     * Made in onCreate before any button can be clicked; getLobbies, showCreateDialog and
     * showJoinDialog all add their requests to it.
     */
    RequestQueue queue;
    PreferenceManager manager = PreferenceManager.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lobby_list);
        context = this;
        queue = Volley.newRequestQueue(context);
        listView = (ListView) findViewById(R.id.listView_lobbies);
        // The create and join buttons only open dialogs; the requests are sent from inside those
        // dialogs.
        findViewById(R.id.create_lobby).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateDialog();
            }
        });
        findViewById(R.id.join_lobby).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showJoinDialog();
            }
        });
        // The user was inside a lobby when the app last closed: go back into it.
        if (manager.hasJumped()) startActivity(new Intent(context, MainActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so this one call loads the list on first start and
        // refreshes it whenever the user comes back from another screen.
        getLobbies();
    }

    /**
     * Asks for the user's lobbies. On a reply with a data array it sets a new LobbyAdapter holding
     * one Lobby per array element, replacing any earlier adapter.
     */
    public void getLobbies() {
        BERequest request = BEHandler.getInstance().getLobbyRequest(manager.getUserID(), new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                if (response != null) {
                    JSONObject jsonResult = null;
                    List<Lobby> array_lobbies = new ArrayList<>();
                    try {
                        // The listener receives an untyped Object, so the reply is turned into
                        // text before it is parsed.
                        jsonResult = new JSONObject(String.valueOf(response));
                        JSONArray jsonData = jsonResult.getJSONArray("data");
                        for (int i = 0; i < jsonData.length(); i++) {
                            array_lobbies.add(new Lobby(jsonData.getJSONObject(i)));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A reply without data shows its error value, or an empty string when it has
                    // none. If one element fails to parse, the lobbies read before it are still
                    // shown, because the data key is present.
                    if (jsonResult.has("data")) {
                        adapter = new LobbyAdapter(context, array_lobbies);
                        listView.setAdapter(adapter);
                    } else {
                        Toast.makeText(context, "Database error: " + jsonResult.optString("error"), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A timeout sends the whole request again through getLobbies; any other Volley
                // error is only shown.
                if (error instanceof TimeoutError) getLobbies();
                else Toast.makeText(context, "Local error: " + error, Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(request);
    }

    /**
     * Shows the dialog at once and fills its league spinner when the leagues reply arrives. OK
     * sends createLobbyRequest with the chosen league's ID, the typed name and the user ID.
     */
    public void showCreateDialog() {
        final Dialog dialog = createDialog(R.layout.create_lobby_dialog);
        final EditText name = (EditText) dialog.findViewById(R.id.lobby_name);
        final Spinner leagues = (Spinner) dialog.findViewById(R.id.leagues);
        queue.add(BEHandler.getInstance().getLeaguesRequest(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                JSONObject jsonResult = null;
                // Replaced rather than appended to, so positions here match the spinner adapter
                // built from this same reply.
                array_leagues = new ArrayList<>();
                List<String> names = new ArrayList<>();
                try {
                    jsonResult = new JSONObject(String.valueOf(response));
                    JSONArray jsonData = jsonResult.getJSONArray("data");
                    for (int i = 0; i < jsonData.length(); i++) {
                        League league = new League(jsonData.getJSONObject(i));
                        array_leagues.add(league);
                        // A league named Premier League in Country 1 is listed as "Premier League
                        // (Country 1)".
                        names.add(league.name + " (" + league.country + ")");
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON leaves jsonResult null and shows the exception
                    // itself; JSON without a data array shows the server's error string.
                    Toast.makeText(context, "Database error: " + (jsonResult == null ? e : jsonResult.optString("error")), Toast.LENGTH_SHORT).show();
                }
                // Set even after an error, with whatever names were read before it, possibly none.
                leagues.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, names));
            }
        }, localError()));
        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getSelectedItemPosition gives -1 when nothing is selected, e.g. when OK is
                // pressed before the leagues arrive or the list is empty; then league ID 0 is
                // sent. Otherwise position 2, for example, sends array_leagues.get(2).leagueID.
                int position = leagues.getSelectedItemPosition();
                int leagueID = position < 0 ? 0 : array_leagues.get(position).leagueID;
                // The name is sent untrimmed. The dialog stays open until reloadOrShowError sees a
                // reply without an error key.
                queue.add(BEHandler.getInstance().createLobbyRequest(leagueID, name.getText().toString(), manager.getUserID(), reloadOrShowError(dialog), localError()));
            }
        });
    }

    /**
     * Same flow as the create dialog without the league choice: OK sends the typed code together
     * with the user ID.
     */
    public void showJoinDialog() {
        final Dialog dialog = createDialog(R.layout.join_lobby_dialog);
        final EditText code = (EditText) dialog.findViewById(R.id.lobby_code);
        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is trimmed, so " AB12 " is sent as "AB12".
                queue.add(BEHandler.getInstance().joinLobbyRequest(code.getText().toString().trim(), manager.getUserID(), reloadOrShowError(dialog), localError()));
            }
        });
    }

    /**
     * Builds a dialog with no title bar from the given layout, shows it and returns it. The layout
     * needs a view with id cancel, which dismisses the dialog, and callers wire their own ok
     * button.
     */
    Dialog createDialog(int layout) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * On success the dialog closes and the list reloads; otherwise the server's error shows and
     * the dialog stays open.
     */
    Response.Listener reloadOrShowError(final Dialog dialog) {
        return new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                JSONObject jsonResult;
                try {
                    // A reply that is not JSON shows the parse error and leaves the dialog open.
                    jsonResult = new JSONObject(String.valueOf(response));
                } catch (JSONException e) {
                    Toast.makeText(context, "Database error: " + e, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Any error key, even an empty one, counts as failure; a reply without that key
                // counts as success, whatever else it holds.
                if (jsonResult.has("error")) {
                    Toast.makeText(context, jsonResult.optString("error"), Toast.LENGTH_SHORT).show();
                } else {
                    dialog.dismiss();
                    getLobbies();
                }
            }
        };
    }

    /**
     * Makes a new listener per request that only shows the Volley error; unlike getLobbies' own
     * handler, it does not retry on timeout.
     */
    Response.ErrorListener localError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, "Local error: " + error, Toast.LENGTH_SHORT).show();
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        // Only log out and help belong to this screen.
        menu.findItem(R.id.save).setVisible(false);
        menu.findItem(R.id.rate).setVisible(false);
        menu.findItem(R.id.share).setVisible(false);
        menu.findItem(R.id.feedback).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Log out calls manager.logOut, opens LoginActivity and finishes this screen so that back
        // does not return here; help opens Help on top of it.
        switch (item.getItemId()) {
            case R.id.log_out:
                manager.logOut();
                startActivity(new Intent(context, LoginActivity.class));
                finish();
                return true;
            case R.id.help:
                startActivity(new Intent(context, Help.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
