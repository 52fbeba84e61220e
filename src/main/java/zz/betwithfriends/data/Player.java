/*
 * Holds a player's IDs and scores from JSON, reading the capitalized RoundTotal and Total keys.
 */
package zz.betwithfriends.data;

import org.json.JSONObject;

public class Player implements Comparable<Player> {
    public String loginID;
    public String userID;
    public int roundTotal;
    public int total;

    public Player(JSONObject obj) {
        loginID = obj.optString("loginID");
        userID = obj.optString("userID");
        roundTotal = obj.optInt("RoundTotal");
        total = obj.optInt("Total");
    }

    // Highest total comes first
    @Override
    public int compareTo(Player another) {
        // With totals 10 and 25, comparing the 10 against the 25 gives 25 - 10 = 15, which is
        // positive, so the 25 sorts earlier.
        return another.total - this.total;
    }
}
