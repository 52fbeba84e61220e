/*
 * Shows the league standings, one row per player, ranked by list order after sorting. The current
 * user's row is in bold. Tapping a row opens ViewPlayerActivity for that player and sets
 * MainActivity.isBlocked, which makes MatchAdapter show the read-only view with a total row.
 */
package zz.betwithfriends.activities.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zz.betwithfriends.R;
import zz.betwithfriends.activities.MainActivity;
import zz.betwithfriends.activities.ViewPlayerActivity;
import zz.betwithfriends.data.Player;
import zz.betwithfriends.data.PreferenceManager;

public class PlayerAdapter extends BaseAdapter {
    List<Player> playerList = new ArrayList<>();
    Context context;
    PreferenceManager manager = PreferenceManager.getInstance();


    public PlayerAdapter(Context myContext,List<Player>list) {
        context = myContext;
        playerList = list;
        // Sorts the caller's list in place, which is the same object as playerList. Ranks follow
        // that order.
        Collections.sort(list);
    }

    @Override
    public int getCount() {
        return playerList.size();
    }
    @Override
    public Object getItem(int position) {
        return playerList.get(position);
    }
    @Override
    public long getItemId(int position) {
        return 0;
    }
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Player player = playerList.get(position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.listview_player, null);
        LinearLayout container = (LinearLayout)itemView.findViewById(R.id.container_player);
        if (position % 2 == 0) {
            container.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        } else {
            container.setBackgroundColor(ContextCompat.getColor(context, R.color.white2));
        }

        TextView total = (TextView)itemView.findViewById(R.id.total);
        // The overall total is bold in every row; the other columns are bold only for the current
        // user.
        total.setTypeface(null, Typeface.BOLD);

        TextView rank = (TextView)itemView.findViewById(R.id.number);
        // The rank is the 1-based position in the sorted list, so tied players still get different
        // ranks.
        rank.setText(String.valueOf(position+1));

        TextView name = (TextView)itemView.findViewById(R.id.name_player);
        name.setText(player.loginID);
        TextView roundTotal = (TextView)itemView.findViewById(R.id.rount_total);
        roundTotal.setText(String.valueOf(player.roundTotal));
        total.setText(String.valueOf(player.total));

        // highlight the current user's row
        if (player.userID.equals(manager.getUserID())) {
            name.setTypeface(null, Typeface.BOLD);
            rank.setTypeface(null, Typeface.BOLD);
            roundTotal.setTypeface(null, Typeface.BOLD);
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ViewPlayerActivity.class);
                intent.putExtra("userID", player.userID);
                intent.putExtra("loginID", player.loginID);
                context.startActivity(intent);
                // Set after the activity is started, so MatchAdapter shows the chosen player's
                // predictions read-only.
                MainActivity.isBlocked = true;
            }
        });

        return itemView;
    }

}
