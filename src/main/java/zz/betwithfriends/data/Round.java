/*
 * Builds a round from JSON and parses its date-only roundDate as midnight in GMT+3, which is 21:00
 * UTC on the previous day; an empty date throws a ParseException.
 */
package zz.betwithfriends.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class Round {
    public int ID;
    public String name;
    public Date roundDate;

    public Round(JSONObject obj) throws ParseException {
        ID = obj.optInt("roundID");
        name = obj.optString("name");

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String date = obj.optString("roundDate");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+3:00"));

        roundDate = formatter.parse(date);
    }
}
