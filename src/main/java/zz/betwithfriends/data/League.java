/*
 * Copies one league's fields from a JSON object; missing text fields become empty strings and
 * missing numeric IDs become 0, which are the optString and optInt defaults.
 */
package zz.betwithfriends.data;

import org.json.JSONObject;

public class League {
    public String name;
    public int leagueID;
    public String country;
    public int seasonID;
    public String logo;

    public League(JSONObject object) {

        name = object.optString("name");
        leagueID = object.optInt("leagueID");
        country = object.optString("country");
        seasonID = object.optInt("seasonID");
        logo = object.optString("logo");
    }
}
