/*
 * Lists lobbies by name and code in the shared lobby row layout. The list is sorted in place each
 * time a row is drawn. Item IDs are the positions.
 */
package zz.betwithfriends.activities.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zz.betwithfriends.R;
import zz.betwithfriends.data.Lobby;

public class SwipeListAdapter extends BaseAdapter {

    List<Lobby> lobbyList = new ArrayList<>();
    private Context myContext;

    public SwipeListAdapter(Activity activity, List<Lobby>list) {
        myContext = activity;
        lobbyList = list;
    }

    @Override
    public int getCount() {
        return lobbyList.size();
    }

    @Override
    public Object getItem(int location) {
        return lobbyList.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Sorting on every getView keeps the row order matched to the list even if the caller
        // changed it. It also changes the caller's list.
        Collections.sort(lobbyList);
        Lobby lobby = lobbyList.get(position);
        LayoutInflater inflater = (LayoutInflater) myContext.getSystemService(myContext.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.listview_lobby, null);
        TextView t = (TextView)itemView.findViewById(R.id.name);
        t.setText(lobby.name);
        t = (TextView)itemView.findViewById(R.id.code);
        // The code is shown for every lobby, public or private.
        t.setText(String.valueOf(lobby.code));

        return itemView;
    }

}
