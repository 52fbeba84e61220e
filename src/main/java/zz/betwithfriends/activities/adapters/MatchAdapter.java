/*
 * Builds the match rows of a betting round. Each row shows teams, kickoff date and time, the real
 * score, the points earned, editable score predictions and a joker button. The static
 * MainActivity.isBlocked flag switches to a read-only view that adds a final total-points row.
 * Edits write straight into the Match objects and set MainActivity.showSave, then refresh the
 * activity's options menu. The joker is one flag per match, and the button handler keeps at most
 * one match flagged.
 */
package zz.betwithfriends.activities.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import zz.betwithfriends.R;
import zz.betwithfriends.activities.MainActivity;
import zz.betwithfriends.data.Match;

public class MatchAdapter extends BaseAdapter {
    List<Match> matches = new ArrayList<>();
    Context context;

    /**
     * Stays true until the total row finds a match with nonzero status, and is never set back to
     * true. After that the total is shown even for matches with status 0.
     */
    boolean hideTotal = true;

    public MatchAdapter(Context myContext, List<Match> m) {
        context = myContext;
        matches = m;
    }
    @Override
    public int getCount() {
        // blocked view shows an extra total points row
        if (MainActivity.isBlocked){
            return matches.size() + 1;
        }
        return matches.size();
    }
    @Override
    public Object getItem(int position) {
        return position;
    }
    @Override
    public long getItemId(int position) {
        return 0;
    }
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View itemView;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        // The extra position past the last match exists only when isBlocked is set, and it holds
        // the summed points.
        if (position == matches.size() && MainActivity.isBlocked){
            itemView = inflater.inflate(R.layout.total_points_view_player, null);
            RelativeLayout containerTotalPoints = (RelativeLayout)itemView.findViewById(R.id.container_total_points);
            TextView totalPointsTextView = (TextView)itemView.findViewById(R.id.total_points);
            // The text always holds the running sum. Example: with statuses 0, 1, 0 and points 0,
            // 3, 2, the first match hides the row; the second sets "3", makes the row visible and
            // clears hideTotal; the third no longer skips and sets "5".
            int totalPoints = 0;
            for (Match m : matches){
                totalPoints = totalPoints + m.points;
                if (m.status == 0 && hideTotal){
                    containerTotalPoints.setAlpha(0);
                    continue;
                }
                totalPointsTextView.setText(String.valueOf(totalPoints));
                containerTotalPoints.setAlpha(1);
                hideTotal = false;
            }

        } else {
            final Match match = matches.get(position);
            itemView = inflater.inflate(R.layout.listview_match, null);

            LinearLayout container = (LinearLayout)itemView.findViewById(R.id.container_match);
            // Even and odd positions alternate between two background colours.
            if (position % 2 == 0) {
                container.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            } else {
                container.setBackgroundColor(ContextCompat.getColor(context, R.color.white2));
            }
            // Date and time use the device's default locale and time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM");

            String date = sdf.format(match.matchDate);
            sdf = new SimpleDateFormat("HH:mm");
            String time =  sdf.format(match.matchDate);


            TextView t = (TextView)itemView.findViewById(R.id.time);
            t.setText(time);
            t = (TextView)itemView.findViewById(R.id.date);
            t.setText(date);
            t = (TextView)itemView.findViewById(R.id.away_team);
            t.setText(match.awayTeamName);

            t = (TextView)itemView.findViewById(R.id.homeTeam);
            t.setText(match.homeTeamName);


            t = (TextView)itemView.findViewById(R.id.points);
            // Status 0 shows no points. Otherwise a positive value gets a "+" prefix and green
            // text, zero is plain, and a negative value is red.
            if (match.status == 0) {
                t.setText("");
            } else if (match.points > 0){
                t.setText("+"+match.points);
                t.setTextColor(ContextCompat.getColor(context, R.color.green));
            } else if (match.points == 0){
                t.setText(String.valueOf(match.points));
            } else {
                t.setText(String.valueOf(match.points));
                t.setTextColor(ContextCompat.getColor(context, R.color.red));
            }

            TextView awayResult = (TextView)itemView.findViewById(R.id.awayResult);
            TextView homeResult = (TextView)itemView.findViewById(R.id.homeResult);
            // The real score is filled only when status is nonzero, and status 1 draws it in red.
            if (match.status != 0) {
                awayResult.setText(String.valueOf(match.awayResult));
                homeResult.setText(String.valueOf(match.homeResult));
                if (match.status == 1) {
                    awayResult.setTextColor(ContextCompat.getColor(context, R.color.red));
                    homeResult.setTextColor(ContextCompat.getColor(context, R.color.red));
                }
            }

            EditText userAwayResult = (EditText)itemView.findViewById(R.id.userAwayResult);
            EditText userHomeResult = (EditText)itemView.findViewById(R.id.userHomeResult);

            Button jokerButton = (Button)itemView.findViewById(R.id.joker);

            // Predictions and the joker can be edited only when not blocked and the status is 0 or
            // 3.
            if (MainActivity.isBlocked || (!MainActivity.isBlocked && match.status != 0 && match.status != 3)){
                userAwayResult.setEnabled(false);
                userHomeResult.setEnabled(false);
                jokerButton.setEnabled(false);
            }

            // In the blocked view, matches with status 0 hide the other player's prediction and
            // joker.
            if (MainActivity.isBlocked && match.status == 0) {
                userHomeResult.setText("");
                userAwayResult.setText("");
                jokerButton.setVisibility(View.GONE);

            } else {

                // A stored "-1" stands for no prediction and is shown as an empty field.
                if (!match.userHomeResult.equals("-1")) {
                    userHomeResult.setText(String.valueOf(match.userHomeResult));
                } else {
                    userHomeResult.setText("");
                }
                if (!match.userAwayResult.equals("-1")) {
                    userAwayResult.setText(String.valueOf(match.userAwayResult));
                } else {
                    userAwayResult.setText("");
                }
            }
            if (match.joker == 1){
                jokerButton.setBackgroundResource(R.drawable.joker_on);

            } else {
                jokerButton.setBackgroundResource(R.drawable.joker_off);
            }


            // The watchers are attached after the fields are filled, so the initial setText calls
            // do not mark the round as changed. The context must be an Activity, because of the
            // cast used for invalidateOptionsMenu.
            userAwayResult.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    MainActivity.showSave = true;
                    ((Activity) context).invalidateOptionsMenu();
                    // The typed text is kept as a string with no number check, and it becomes the
                    // match's new prediction for saving.
                    match.userAwayResult = s.toString();
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            userHomeResult.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    MainActivity.showSave = true;
                    ((Activity) context).invalidateOptionsMenu();
                    match.userHomeResult = s.toString();
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            jokerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finds the first match that holds the joker, if any.
                    Match selectedJokerMatch = null;
                    for (Match m: matches){
                        if (m.joker == 1){
                            selectedJokerMatch = m;
                            break;
                        }
                    }
                    // joker can only move while its current match has not started
                    if (selectedJokerMatch == null || selectedJokerMatch.status == 0) {
                        // Tapping the current joker match clears it. Tapping another match moves
                        // the joker there. Example: the joker is on A with status 0 and B is
                        // tapped, so A becomes 0 and B becomes 1. If A's status is nonzero,
                        // nothing changes.
                        if (selectedJokerMatch == match) {
                            match.joker = 0;
                        } else {
                            if (selectedJokerMatch != null){
                                selectedJokerMatch.joker = 0;
                            }

                            match.joker = 1;
                        }
                        // The whole list is redrawn because the joker may have left another row.
                        notifyDataSetChanged();
                        MainActivity.showSave = true;
                        ((Activity) context).invalidateOptionsMenu();
                    }
                }
            });

        }

        return itemView;
    }
}
