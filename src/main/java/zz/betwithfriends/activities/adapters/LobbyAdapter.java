/*
 * Shows the user's betting lobbies in a list split into a private section and a public section,
 * each led by a header row. Every list position is mapped to a header or to a lobby index. Tapping
 * a lobby stores its ID and league in the shared PreferenceManager and opens MainActivity.
 * Long-pressing opens a confirmation dialog, and confirming sends a delete request through Volley.
 * When the server reports success, the lobby is removed from the list and the section layout is
 * rebuilt.
 */
package zz.betwithfriends.activities.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import zz.betwithfriends.R;
import zz.betwithfriends.activities.MainActivity;
import zz.betwithfriends.data.Lobby;
import zz.betwithfriends.data.PreferenceManager;
import zz.betwithfriends.utils.connectivity.BEHandler;
import zz.betwithfriends.utils.connectivity.BERequest;

public class LobbyAdapter extends BaseAdapter {

    List<Lobby> lobbyList = new ArrayList<>();
    Context context;
    /**
     * Created on the first removeLobby call and reused for later delete requests.
     */
    RequestQueue queue;
    PreferenceManager manager = PreferenceManager.getInstance();
    /**
     * When true, the list shows two header rows, private and public; when false, it shows only the
     * public header.
     */
    boolean hasPrivate = false;

    /**
     * The caller's list is sorted in place and then kept, so the caller sees the new order too.
     */
    public LobbyAdapter(Context myContext,List<Lobby>list) {
        context = myContext;
        lobbyList = list;
        Collections.sort(lobbyList);
        for (Lobby lobby : lobbyList){
            if (lobby.isPublic == 0){
                hasPrivate = true;
            }
        }

    }

    @Override
    public int getCount() {
        // one extra row per section header
        if (hasPrivate) {
            // Example: 2 private and 3 public lobbies give 5 + 2 = 7 rows.
            return lobbyList.size() + 2;
        }
        return lobbyList.size() + 1;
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
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and the recycled view is ignored; header positions
        // replace it with a header layout.
        View itemView = inflater.inflate(R.layout.listview_lobby, null);
        Lobby lobby = null;
        int index = 0;
        // The index math treats the first getPrivateCount() - 1 list entries as the private
        // lobbies. With 2 private and 3 public: position 0 is the private header, positions 1 and
        // 2 map to indexes 0 and 1, position 3 is the public header, and positions 4 to 6 map to
        // indexes 2 to 4.
        if (hasPrivate) {
            if (position == 0) {
                itemView = inflater.inflate(R.layout.private_lobbies_header, null);
                return itemView;
            }
            if (position == getPrivateCount()) {
                itemView = inflater.inflate(R.layout.public_lobbies_header, null);
                return itemView;
            }
            // Rows before the public header skip one header row; rows after it skip two.
            if (position < getPrivateCount()) {
                index = position - 1;
                lobby = lobbyList.get(position - 1);
            } else {
                index = position - 2;
                lobby = lobbyList.get(position - 2);
            }
        } else {
            if (position == 0) {
                itemView = inflater.inflate(R.layout.public_lobbies_header, null);
                return itemView;
            }
            index = position - 1;
            lobby = lobbyList.get(position - 1);
        }
        TextView lobbyName = (TextView) itemView.findViewById(R.id.name);
        lobbyName.setText(lobby.name);
        TextView lobbyCode = (TextView) itemView.findViewById(R.id.code);
        // Only private lobbies show their join code. Tapping the code opens a share chooser whose
        // text holds the code, the lobby name and a store link built from the app's package name.
        if (lobby.isPublic == 0) {
            lobbyCode.setText(String.valueOf(lobby.code));
            final Lobby selected = lobby;
            lobbyCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, selected.code +
                            " - your code for #"+selected.name+"#(Bet with Friends)"+"\nplay.google.com/store/apps/details?id=" +
                            context.getApplicationContext().getApplicationInfo().packageName);
                    context.startActivity(Intent.createChooser(sharingIntent, "Share " + selected.name + " via"));
                }
            });
        } else {
            // Public rows show no code, so the name takes the full width through a large layout
            // weight.
            LinearLayout.LayoutParams loparams = (LinearLayout.LayoutParams)itemView.findViewById(R.id.name).getLayoutParams();
            loparams.weight = 100.0f;
            itemView.findViewById(R.id.name).setLayoutParams(loparams);
        }

        final Lobby selected = lobby;
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lobby ID, the jump flag and the league ID are written to the shared
                // preferences before MainActivity starts, so it can read them when it opens.
                manager.setEnteredLobbyID(selected.ID);
                manager.jumpedToLobby(true);
                Intent main = new Intent(context, MainActivity.class);
                manager.setLeagueId(selected.leagueID);
                context.startActivity(main);
            }
        });

        // The list index is fixed when the row is built and is the one later removed when the
        // server confirms the delete.
        final int deleteIndex = index;

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final Dialog dialog = new Dialog(context);
                // The dialog has no title and a transparent window background, so only the
                // leave_lobby_dialog layout is visible.
                dialog.requestWindowFeature(dialog.getWindow().FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.leave_lobby_dialog);

                Button ok = (Button)dialog.findViewById(R.id.ok);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeLobby(selected, deleteIndex);
                        dialog.dismiss();
                    }
                });

                Button cancel = (Button)dialog.findViewById(R.id.cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                return true;
            }
        });
        return itemView;
    }

    /**
     * Sends a delete for this user and lobby. The list is changed only inside the response
     * callback, after the server answers.
     */
    public void removeLobby(final Lobby selected, final int index) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context);
        }
        BERequest request = BEHandler.getInstance().deleteRequest(manager.getUserID(), selected.ID, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                // A null or unparsable response leaves the list unchanged.
                if (response == null) {
                    return;
                }

                JSONObject resObj= null;
                try {
                    resObj = new JSONObject(String.valueOf(response));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (resObj == null) {
                    return;
                }
                // Any response that has a "success" key counts as success, whatever its value.
                if (resObj.has("success")){
                    lobbyList.remove(index);
                    // A result of 1 means only the header is counted, so no private lobbies remain
                    // and the private header is dropped.
                    if (getPrivateCount() == 1){
                        hasPrivate = false;
                    }
                    notifyDataSetChanged();
                }
                else{
                    // If the response has no "error" key, getString throws, the stack trace is
                    // printed, and error stays null when it is passed to the toast.
                    String error = null;
                    try {
                        error = resObj.getString("error");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(context, error,Toast.LENGTH_SHORT).show();
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A timeout is not resent, since the delete may have gone through; the error toast
                // is shown on every failure.
                Toast.makeText(context, "VolleyError: " + error,Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(request);
    }

    // number of private lobbies plus the private header row
    public int getPrivateCount(){
        int count = 0;
        for (Lobby lobby : lobbyList){
            if (lobby.isPublic == 0){
                count++;
            }
        }
        return  count+1;
    }

}
