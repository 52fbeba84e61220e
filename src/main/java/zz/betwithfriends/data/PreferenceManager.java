/*
 * Keeps the app's persistent settings and session values in one private SharedPreferences file,
 * reached through a shared instance that is created lazily. Every setter writes through a single
 * shared editor and commits at once, so the value is on disk when the call returns. Getters read
 * straight from the preferences, each with a fixed default for its key. Keys are plain strings,
 * and ad flags use the ad's package name as the key, so they share the same namespace as the named
 * constants.
 */
package zz.betwithfriends.data;

import android.content.Context;
import android.content.SharedPreferences;

import zz.betwithfriends.BettingApplication;
import zz.betwithfriends.R;

public class PreferenceManager {
    /**
     * All setters share this editor, so a commit by any setter also writes whatever another caller
     * has staged on it.
     */
    public SharedPreferences.Editor preferencesEditor;
    public SharedPreferences sharedPreferences;
    public Context context;
    public static PreferenceManager instance = null;

    public final static String kINTENT_BOUGHT_SUBSCRIPTION = "intent_bought_subscription";

    public static final String LEAGUE_ID = "leagueID";
    public static final String LOBBY_ID = "lobby_id";
    public static final String TIMESTAMP = "time_stamp";

    public static final String IS_ADS_FREE = "is_ads_free";
    public static final String LAST_CHECK_TIME = "last_check_time";

    /**
     * Needs BettingApplication to be running, because the preferences file is opened from its
     * application context.
     */
    PreferenceManager() {
        sharedPreferences = BettingApplication.getInstance().getApplicationContext().getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        preferencesEditor = sharedPreferences.edit();
    }

    /**
     * Synchronized so that two first calls made at the same time still create only one instance.
     */
    public static synchronized PreferenceManager getInstance() {
        if (instance == null) {
            instance = new PreferenceManager();
        }
        return instance;
    }

    public void setLeagueId(int leagueId) {
        preferencesEditor.putInt(LEAGUE_ID, leagueId);
        preferencesEditor.commit();
    }

    public int getLeagueId() {
        // Returns 0 when no league has been stored.
        return sharedPreferences.getInt(LEAGUE_ID, 0);
    }

    public static final String PREFS_NAME = "PRODUCT_APP";

    public static final String USER_ID = "user_id";
    public static final String IS_LOGGED = "is_logged";
    public static final String IS_FIRST_RUN = "is_first_run";

    public static final String JUMP_TO_LOBBY = "jump_to_lobby";

    public static final String SAVED_ROUND_POSITION = "saved_round_position";

    public boolean isLogged() {
        return sharedPreferences.getBoolean(IS_LOGGED, false);
    }

    public void setLogged(boolean logged) {
        preferencesEditor.putBoolean(IS_LOGGED, logged);
        preferencesEditor.commit();
    }


    public void jumpedToLobby(boolean jumped) {
        preferencesEditor.putBoolean(JUMP_TO_LOBBY, jumped);
        preferencesEditor.commit();
    }

    public boolean hasJumped() {
        return sharedPreferences.getBoolean(JUMP_TO_LOBBY, false);
    }

    public void setUser(String loginID, String userID, String loginKey) {
        preferencesEditor.putString(USER_ID, userID);
        preferencesEditor.putString(LOGIN_ID, loginID);
        preferencesEditor.putString(LOGIN_KEY, loginKey);
        preferencesEditor.commit();
    }

    public String getUserID() {
        // Null until setUser has stored an ID, and null again after logOut.
        return sharedPreferences.getString(USER_ID, null);
    }

    public void setEnteredLobbyID(String ID) {
        preferencesEditor.putString(LOBBY_ID, ID);
        preferencesEditor.commit();
    }

    public String getEnteredLobbyId() {
        return sharedPreferences.getString(LOBBY_ID, null);
    }

    public static final String LOGIN_ID = "user_name";

    public String getLoginID() {
        return sharedPreferences.getString(LOGIN_ID, null);
    }

    // Clears everything but the login credentials
    public void logOut() {
        String loginID = sharedPreferences.getString(LOGIN_ID, null);
        String loginKey = sharedPreferences.getString(LOGIN_KEY, null);
        // Editor.clear() is applied before the puts of the same commit, so the two restored
        // credentials survive while the user ID, the logged-in flag, the lobby and every other key
        // are removed; a null credential passed to putString removes that key instead.
        preferencesEditor.clear();
        preferencesEditor.putString(LOGIN_ID, loginID);
        preferencesEditor.putString(LOGIN_KEY, loginKey);
        preferencesEditor.commit();
    }

    public static final String LOGIN_KEY = "user_key";

    public String getLoginKey() {
        return sharedPreferences.getString(LOGIN_KEY, null);
    }

    public void setAdGone(String adPackage) {
        // Uses the package name itself as the key, so isAdShown returns false for that package
        // afterwards.
        preferencesEditor.putBoolean(adPackage, false);
        preferencesEditor.commit();
    }

    public void setFirstRun(boolean isFirstRun) {
        preferencesEditor.putBoolean(IS_FIRST_RUN, isFirstRun);
        preferencesEditor.commit();
    }

    public boolean isFirstRun() {
        // Defaults to true, so a fresh install counts as a first run until setFirstRun(false) is
        // stored.
        return sharedPreferences.getBoolean(IS_FIRST_RUN, true);
    }

    public boolean isAdShown(String adPackage) {
        // Any package never passed to setAdGone reads as shown.
        return sharedPreferences.getBoolean(adPackage, true);
    }

    public void saveTimeStamp(long timeStamp) {
        preferencesEditor.putLong(TIMESTAMP, timeStamp);
        preferencesEditor.commit();
    }

    public long getTimeStamp() {
        return sharedPreferences.getLong(TIMESTAMP, 0);
    }


    public boolean isPremium() {
        // When no value is stored, the pro_version boolean resource decides the result.
        return sharedPreferences.getBoolean(IS_ADS_FREE, BettingApplication.getInstance().getApplicationContext().getResources().getBoolean(R.bool.pro_version));
    }

    public void setPremium(boolean isPremium) {
        preferencesEditor.putBoolean(IS_ADS_FREE, isPremium);
        preferencesEditor.commit();
    }

    public void setLastCheckDate(long lastCheckTime) {
        preferencesEditor.putLong(LAST_CHECK_TIME, lastCheckTime);
        preferencesEditor.commit();
    }

    public long getLastCheckDate() {
        // A result of 0 means no check time has been saved.
        return sharedPreferences.getLong(LAST_CHECK_TIME, 0);
    }

}
