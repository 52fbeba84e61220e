/*
 * Shows one other user's match predictions for a single round in a list. onCreate titles the
 * screen with the loginID extra and passes the userID extra to getMatches. getMatches asks for
 * that user's matches in the round at MainActivity.currentRound and in the lobby stored as
 * entered. The round list, the index and the request queue are all static fields of MainActivity,
 * so MainActivity must have loaded its rounds and built its queue before this screen opens.
 */
package zz.betwithfriends.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zz.betwithfriends.R;
import zz.betwithfriends.activities.adapters.MatchAdapter;
import zz.betwithfriends.data.Match;
import zz.betwithfriends.data.PreferenceManager;
import zz.betwithfriends.data.Round;
import zz.betwithfriends.utils.connectivity.BEHandler;
import zz.betwithfriends.utils.connectivity.BERequest;

/**
 * Another player's predictions for the round that MainActivity shows. PlayerAdapter sets
 * MainActivity.isBlocked when it opens this screen, so MatchAdapter is read-only here; it is
 * cleared again when the screen closes.
 */
public class ViewPlayerActivity extends AppCompatActivity {
    ListView listView;
    /**
     * The list the MatchAdapter is built on; getMatches replaces it and the reply listener fills
     * it.
     */
    List<Match> array_matches = new ArrayList<>();
    PreferenceManager manager = PreferenceManager.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_player);
        setTitle(getIntent().getStringExtra("loginID"));
        listView = (ListView) findViewById(R.id.listView_player_matches);
        getMatches(getIntent().getStringExtra("userID"));
    }

    public void getMatches(final String userID) {
        // Reset on each call, so a retry after a timeout starts from an empty list instead of
        // adding the matches a second time.
        array_matches = new ArrayList<>();
        // currentRound must be a valid index into array_rounds; a value of -1 makes this get
        // throw.
        Round round = MainActivity.array_rounds.get(MainActivity.currentRound);
        BERequest request = BEHandler.getInstance().getMatchesRequest(round.ID, userID, manager.getEnteredLobbyId(), new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                if (response != null) {
                    JSONObject jsonResult = null;
                    try {
                        jsonResult = new JSONObject(String.valueOf(response));
                        JSONArray jsonData = jsonResult.getJSONArray("data");
                        for (int i = 0; i < jsonData.length(); i++) {
                            array_matches.add(new Match(jsonData.getJSONObject(i)));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // As in the lobby list, a data array shows the matches read so far, even if a
                    // later element failed; otherwise the server's error string shows.
                    if (jsonResult.has("data")) {
                        listView.setAdapter(new MatchAdapter(ViewPlayerActivity.this, array_matches));
                    } else {
                        Toast.makeText(ViewPlayerActivity.this, "Database error: " + jsonResult.optString("error"), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeouts retry with the same user ID, which the listener keeps through the final
                // parameter.
                if (error instanceof TimeoutError) getMatches(userID);
                else Toast.makeText(ViewPlayerActivity.this, "Local error: " + error, Toast.LENGTH_SHORT).show();
            }
        });
        // MainActivity, which opened this screen, made the shared queue.
        MainActivity.queue.add(request);
    }

    /**
     * Back press also reaches this override, since the default back handling calls finish, so the
     * flag is cleared however the screen closes.
     */
    @Override
    public void finish() {
        // The user's own matches are editable again once this screen is gone.
        MainActivity.isBlocked = false;
        super.finish();
    }
}
