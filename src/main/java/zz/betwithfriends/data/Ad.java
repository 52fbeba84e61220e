/*
 * Holds one ad entry read from a JSON object; each field that is missing becomes an empty string
 * through optString.
 */
package zz.betwithfriends.data;

import org.json.JSONObject;

public class Ad {
    public String packageName;
    public String title;
    public String subtitle;
    public String iconLink;

    public Ad(JSONObject object) {
        packageName = object.optString("packageName");
        title = object.optString("title");
        subtitle = object.optString("subtitle");
        iconLink = object.optString("iconLink");
    }
}
