/*
 * Builds a lobby from JSON, reading its ID from the lobbyID key and its visibility flag as an int
 * from the public key.
 */
package zz.betwithfriends.data;

import org.json.JSONObject;

public class Lobby implements Comparable<Lobby> {
    public String code;
    public String name;
    public String ID;
    public int isPublic;
    public int leagueID;

    public Lobby(JSONObject obj) {
        code = obj.optString("code");
        name = obj.optString("name");
        ID = obj.optString("lobbyID");
        isPublic = obj.optInt("public");
        leagueID = obj.optInt("leagueID");
    }

    @Override
    public int compareTo(Lobby o) {
        // Sorts by the public flag in ascending order, so a lobby with 0 comes before one with 1.
        return this.isPublic - o.isPublic;
    }
}
