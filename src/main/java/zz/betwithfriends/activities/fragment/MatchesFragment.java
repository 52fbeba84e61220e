/*
 * Shows the matches of one round for the current user and lobby, takes score predictions, saves
 * them and schedules reminder alarms. refresh asks the backend for the round's matches, rebuilds
 * array_matches from the "data" array and shows it through a new MatchAdapter. The same
 * array_matches field is what the save menu item and the save dialog send through addPredictions.
 * Both requests retry on timeouts and toast other failures. After matches load, and whenever
 * predictions are sent, setNotificationAlarm walks that list to set or cancel one alarm per match;
 * refresh relies on context and listView, which onCreateView sets.
 */
package zz.betwithfriends.activities.fragment;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zz.betwithfriends.R;
import zz.betwithfriends.activities.MainActivity;
import zz.betwithfriends.activities.adapters.MatchAdapter;
import zz.betwithfriends.data.Match;
import zz.betwithfriends.data.PreferenceManager;
import zz.betwithfriends.data.Round;
import zz.betwithfriends.utils.connectivity.BEHandler;
import zz.betwithfriends.utils.connectivity.BERequest;
import zz.betwithfriends.utils.notification.MyReceiver;

public class MatchesFragment extends FragmentHolder {
    /**
     * Set by setNotificationAlarm to the ID of the last match that got an alarm in its pass; being
     * static, it is shared by every instance.
     */
    public static int matchID;
    /**
     * Matches of the round last loaded: refresh replaces it, both save paths send it, and
     * setNotificationAlarm reads it.
     */
    List<Match> array_matches = new ArrayList<>();
    ListView listView;
    MatchAdapter adapter;
    LinearLayout llLayout;
    Context context;
    /**
     * Only addPredictions assigns this field; refresh keeps any queue it creates in its own
     * parameter.
     */
    RequestQueue queue;
    PreferenceManager manager = PreferenceManager.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        llLayout = (LinearLayout) inflater.inflate(R.layout.fragment_match_list, container, false);
        context = MainActivity.context;
        listView = (ListView) llLayout.findViewById(R.id.listView_matches);

        // Touching the list hides the soft keyboard when some view has focus; returning false lets
        // the list still handle the touch for scrolling and clicks.
        listView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getActivity().getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }

                return false;
            }
        });

        return llLayout;
    }

    @Override
    public void refresh(Round round, RequestQueue queue) {
        array_matches = new ArrayList<>(); //Start from an empty list so matches are not added twice
        // The round button keeps this text until the success branch calls MainActivity.setText;
        // the error paths leave it showing.
        MainActivity.roundButton.setText("Loading");

        // The parameter shadows the field, so a queue made here is used for this call only and the
        // field stays unset.
        if (queue == null)
            queue = Volley.newRequestQueue(context);

        // The request is keyed by round ID, user ID and entered lobby ID, all read when refresh is
        // called.
        BERequest request = BEHandler.getInstance().getMatchesRequest(round.ID, manager.getUserID(), manager.getEnteredLobbyId(), new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            JSONObject jsonResult = new JSONObject();
                            try {
                                jsonResult = new JSONObject(String.valueOf(response));
                                JSONArray jsonData = jsonResult.getJSONArray("data");

                                // Each element becomes a Match appended to the freshly emptied
                                // list; if one element fails to parse, the matches before it stay
                                // in the list and, since jsonResult already holds "data", the
                                // success branch still shows them.
                                for (int i = 0; i < jsonData.length(); i++) {
                                    JSONObject object = jsonData.getJSONObject(i);

                                    Match match = new Match(object);
                                    array_matches.add(match);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // If the response was not valid JSON, jsonResult is still empty here
                            // and the error branch runs.
                            if (jsonResult.has("data")) {
                                // The navigation buttons are enabled here, once the round's data
                                // has arrived.
                                MainActivity.previousButton.setEnabled(true);
                                MainActivity.nextButton.setEnabled(true);
                                MainActivity.setText(MainActivity.currentRound);
                                // A new adapter is built around the list on every load rather than
                                // updating the previous one.
                                adapter = new MatchAdapter(context, array_matches);
                                listView.setAdapter(adapter);
                                // Alarms are recomputed from the just-loaded predictions, so
                                // matches that already have both scores get their alarm cancelled.
                                setNotificationAlarm();
                            }
                            else
                            {
                                // If the body has no "error" key either, error stays null and the
                                // toast reads "Database error: null".
                                String error = null;
                                try {
                                    error = jsonResult.getString("error");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                Toast.makeText(context, "Database error: " + error , Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A timeout starts a new refresh for whichever round MainActivity marks as
                        // current at that moment, not the round passed in; each timeout triggers
                        // another attempt.
                        if (error instanceof TimeoutError)
                            refresh(MainActivity.array_rounds.get(MainActivity.currentRound), MainActivity.queue);
                        else
                            Toast.makeText(context, "Local error: " + error, Toast.LENGTH_SHORT).show();
                    }
                });
        queue.add(request);
    }

    /**
     * Sends every match's prediction in one request shaped as {"data":[{userAwayResult,
     * userHomeResult, isJoker, userID, lobbyID, matchID}, ...]}; with an empty list no "data" key
     * is put, so an empty object is sent.
     */
    public void addPredictions(List<Match> array_matches) {
        // The round button reads "Saving" until a success response restores the round text.
        MainActivity.setTextLoading("Saving");
        JSONObject jResult = new JSONObject();
        JSONArray jArray = new JSONArray();

        for (int i = 0; i < array_matches.size(); i++) {
            JSONObject jGroup = new JSONObject();
            try {
                jGroup.put("userAwayResult", array_matches.get(i).userAwayResult); //key, value
                jGroup.put("userHomeResult", array_matches.get(i).userHomeResult);
                jGroup.put("isJoker", array_matches.get(i).joker);
                jGroup.put("userID", manager.getUserID());
                jGroup.put("lobbyID", manager.getEnteredLobbyId());
                jGroup.put("matchID", array_matches.get(i).matchID);
                jArray.put(jGroup);

                // The key is re-put on each pass but always maps to the same jArray, so after the
                // loop it holds every entry built.
                jResult.put("data", jArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Unlike refresh, this stores the new queue in the field, so later saves reuse it.
        if (queue == null) queue = Volley.newRequestQueue(context);

        BERequest request = BEHandler.getInstance().addPredictionsRequest(jResult, new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            JSONObject jsonResult = new JSONObject();
                            try {
                                jsonResult = new JSONObject(String.valueOf(response));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Only a "success" key counts as saved: the save flag is cleared and
                            // the activity is asked to rebuild its options menu with the new flag.
                            if (jsonResult.has("success")) {
                                MainActivity.showSave = false;
                                getActivity().invalidateOptionsMenu();
                                MainActivity.setText(MainActivity.currentRound);
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                View focus = getActivity().getCurrentFocus();
                                if (focus != null)
                                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                            }
                            else
                            {
                                String error = null;
                                try {
                                    error = jsonResult.getString("error");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // A toast appears only when data.error exists and is not the text
                                // "null", and it shows the top-level "error", which may be null.
                                // Example: {"data":{"error":"null"}} shows nothing; a body without
                                // "data" throws, is caught, and also shows nothing.
                                try {
                                    if (!jsonResult.getJSONObject("data").getString("error").equals("null"))
                                        Toast.makeText(context, "Database error: " + error, Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On timeout the save is retried with the field array_matches, not the
                        // list passed in.
                        if (error instanceof TimeoutError)
                            addPredictions(MatchesFragment.this.array_matches);
                        else
                            Toast.makeText(context, "Local error: " + error, Toast.LENGTH_SHORT).show();

                    }
                });
        // Alarms are updated from the field list before the request is even queued, so they follow
        // the local predictions whether or not the server accepts them.
        setNotificationAlarm();
        queue.add(request);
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
            // Blank scores are rewritten in place on the shared Match objects before sending, so
            // setNotificationAlarm also sees them as "-1".
            case R.id.save:
                for (Match match : array_matches) {  //Empty results are saved as "-1" (no prediction)
                    if (match.userHomeResult.equals("")) match.userHomeResult = "-1";
                    if (match.userAwayResult.equals("")) match.userAwayResult = "-1";
                }
                addPredictions(array_matches);
                break;
        }
        // Every item, including save, still goes on to the superclass handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void alertUser() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.save_dialog);

        Button save = (Button) dialog.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addPredictions(array_matches);
                dialog.dismiss();
            }
        });

        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button discard = (Button) dialog.findViewById(R.id.discard);
        discard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() only schedules the activity's end, so the two lines after it still run.
                getActivity().finish();
                MainActivity.showSave = false;
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * For each loaded match, sets an alarm 40 minutes (1000*60*40 = 2,400,000 ms) before kickoff
     * when the match has status 0, both scores are "-1" and that moment is still ahead; otherwise
     * cancels the match's broadcast. Example: kickoff 60 minutes away with no prediction gives an
     * alarm in 20 minutes; at 30 minutes away the time check fails and any alarm is cancelled.
     */
    public void setNotificationAlarm()
    {
        AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        Date now = new Date();
        // One intent serves all matches; the PendingIntents differ only by request code, the match
        // ID, so each match gets its own alarm slot.
        Intent mIntent = new Intent(this.context, MyReceiver.class);

        // Remind 40 minutes before kickoff for open matches without a prediction
        for (Match match : array_matches) {
            if (match.status == 0 && match.userAwayResult.equals("-1") && match.userHomeResult.equals("-1") && now.getTime() < (match.matchDate.getTime()-1000*60*40) )
            {
                matchID = match.matchID;
                // With flags 0 an existing matching PendingIntent is returned, so am.set replaces
                // that match's earlier alarm instead of adding another. RTC alarms do not wake a
                // sleeping device; they fire when it next wakes.
                PendingIntent pIntent = PendingIntent.getBroadcast(this.context, match.matchID, mIntent, 0);
                am.set(AlarmManager.RTC, match.matchDate.getTime() - 1000*60*40, pIntent);
            }
            else
            {
                //Cancel any existing alarm for this match
                PendingIntent pIntent = PendingIntent.getBroadcast(this.context, match.matchID, mIntent, 0);
                // getBroadcast creates a PendingIntent when none exists, so this cancel also runs
                // for matches that never had an alarm.
                pIntent.cancel();
            }
        }
    }
}
