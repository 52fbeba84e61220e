/*
 * Turns one match entry from a JSON object into fields, with missing numbers read as 0 and missing
 * text as an empty string. Logo addresses are built from each team ID and logo file name, and the
 * kickoff time is parsed into a Date.
 */
package zz.betwithfriends.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Match {
    public int matchID;
    public int roundID;
    public String userAwayResult;
    public String userHomeResult;
    public String homeResult;
    public String awayResult;
    public String homeTeamName;
    public String awayTeamName;
    public int joker;
    public int points;
    public int status;
    public int homeTeamID;
    public int awayTeamID;
    public String homeLogo;
    public String awayLogo;
    public int minuteLive;
    public Date matchDate;

    public Match(JSONObject object) throws ParseException, JSONException {
        matchID = object.optInt("matchID");
        roundID = object.optInt("roundID");
        userAwayResult = object.optString("userAwayResult");
        userHomeResult = object.optString("userHomeResult");
        homeResult = object.optString("homeResult");
        awayResult = object.optString("awayResult");
        homeTeamName = object.optString("homeTeam");
        awayTeamName = object.optString("awayTeam");
        joker = object.optInt("isJoker");
        points = object.optInt("points");
        status = object.optInt("status");
        homeTeamID = object.optInt("homeTeamID");
        awayTeamID = object.optInt("awayTeamID");
        // The team ID and the logo file name form the last two path segments, so a missing logo
        // still gives a path that ends in the ID and a slash.
        homeLogo = "http://v1.sportdata.example/logo/medium/" + object.optInt("homeTeamID") + "/" + object.optString("homeLogo");
        awayLogo = "http://v1.sportdata.example/logo/medium/" + object.optInt("awayTeamID") + "/" + object.optString("awayLogo");
        minuteLive = object.optInt("minuteLive");

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = object.optString("matchDate");
        // Times arrive with no zone and are read as GMT+3, so a time of 18:00:00 is stored as
        // 15:00 UTC.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+3:00"));

        // A missing matchDate gives an empty string, which parse rejects with a ParseException, so
        // the whole constructor fails.
        matchDate = formatter.parse(date);
    }
}
