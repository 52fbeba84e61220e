/*
 * Static logging helpers that write to Android's Log under either a default tag or one the caller
 * passes. DEBUG_MODE is the constant false, so every logging method returns without writing
 * anything. When it is on, messages longer than 4000 characters are split and written piece by
 * piece, with each method calling itself on the rest of the message.
 */
package zz.betwithfriends.utils.connectivity;

import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

public class Logger {

    /**
     * Used by the one-argument overloads; the two-argument overloads take the caller's tag
     * instead.
     */
    private final static String TAG = "DCS";
    /**
     * A compile-time constant; setting it to true turns on all the output below.
     */
    private final static boolean DEBUG_MODE = false;

    public static void d(String message) {
        if (DEBUG_MODE) {
            // A 9000-character message is written as pieces of 4000, 4000 and 1000 characters, one
            // piece for each recursive call.
            if (message.length() > 4000) {
                Log.d(TAG, message.substring(0, 4000));
                d(message.substring(4000));
            } else {
                Log.d(TAG, message);
            }
        }
    }

    /**
     * While DEBUG_MODE is false, a null message is ignored, because the length check sits inside
     * the guard.
     */
    public static void d(String tag, String message) {
        if (DEBUG_MODE)
            if (message.length() > 4000) {
                Log.d(tag, message.substring(0, 4000));
                d(tag, message.substring(4000));
            } else {
                Log.d(tag, message);
            }
    }

    public static void i(String message) {
        if (DEBUG_MODE) {
            if (message.length() > 4000) {
                Log.i(TAG, message.substring(0, 4000));
                i(message.substring(4000));
            } else {
                Log.i(TAG, message);
            }
        }
    }

    public static void i(String tag, String message) {
        if (DEBUG_MODE)
            if (message.length() > 4000) {
                Log.i(tag, message.substring(0, 4000));
                i(tag, message.substring(4000));
            } else {
                Log.i(tag, message);
            }
    }

    public static void e(String message) {
        if (DEBUG_MODE)
            if (message.length() > 4000) {
                Log.e(TAG, message.substring(0, 4000));
                e(message.substring(4000));
            } else {
                Log.e(TAG, message);
            }
    }

    public static void e(String tag, String message) {
        if (DEBUG_MODE)
            if (message.length() > 4000) {
                Log.e(tag, message.substring(0, 4000));
                e(tag, message.substring(4000));
            } else {
                Log.e(tag, message);
            }
    }

    public static void v(String message) {
        if (DEBUG_MODE)
            if (message.length() > 4000) {
                Log.v(TAG, message.substring(0, 4000));
                v(message.substring(4000));
            } else {
                Log.v(TAG, message);
            }
    }

    public static void v(String tag, String message) {
        if (DEBUG_MODE)
            if (message.length() > 4000) {
                Log.v(tag, message.substring(0, 4000));
                v(tag, message.substring(4000));
            } else {
                Log.v(tag, message);
            }
    }

    public static void w(String message) {
        if (DEBUG_MODE)
            if (message.length() > 4000) {
                Log.w(TAG, message.substring(0, 4000));
                w(message.substring(4000));
            } else {
                Log.w(TAG, message);
            }
    }

    public static void w(String tag, String message) {
        if (DEBUG_MODE)
            if (message.length() > 4000) {
                Log.w(tag, message.substring(0, 4000));
                w(tag, message.substring(4000));
            } else {
                Log.w(tag, message);
            }
    }

    /**
     * Evaluated when the class is first loaded, so the first use of Logger reads the external
     * storage path.
     */
    private static String DEBUG_FILE_PATH = Environment.getExternalStorageDirectory().toString() + "/";
    public static void writeToFile(String fileName, String data) {
    }

    /**
     * Null objects are skipped; any other object is passed on as its toString text.
     */
    public static void writeToFile(String fileName, Object obj) {
        if (obj != null)
            writeToFile(fileName, obj.toString());
    }

    public static void printCursor(Cursor cursor) {
        // Passes an empty info string when the caller gives none.
        printCursor("", cursor);
    }

    public static void printCursor(String info, Cursor cursor) {
        if (DEBUG_MODE) {
            if (cursor != null) {
                Logger.d("Cursor debug! cursor contains " + cursor.getCount() + " rows! " + info);
                // When logging is on, this moves the caller's cursor to the first row and leaves
                // it past the last row, so the caller must move it back before reading.
                cursor.moveToFirst();
                int position = 0;
                while (!cursor.isAfterLast()) {
                    String logStr = position + ": ";
                    int numColumns = cursor.getColumnCount();
                    for (int j = 0; j < numColumns; j++) {
                        // A row with columns id and name is logged as "0: id = 1, name = x, ",
                        // trailing comma included.
                        logStr += cursor.getColumnName(j) + " = " + cursor.getString(j) + ", ";
                    }
                    Logger.d(logStr);
                    cursor.moveToNext();
                    position++;
                }
            }
        }
    }

    // Splits long messages into 4000-character chunks
    public static void longInfo(String tag, String str) {
        // str must not be null, because its length is read before any DEBUG_MODE check.
        if(str.length() > 4000) {
            Logger.d(tag, str.substring(0, 4000));
            Logger.longInfo(tag, str.substring(4000));
        } else
            Logger.d(tag, str);
    }
}
