/*
 * Builds and posts one reminder notification each time a broadcast arrives; nothing in the
 * incoming intent is read. On Android O and later the channel is created first, because builders
 * there take a channel ID. Creating a channel that already exists does not add a second one.
 */
package zz.betwithfriends.utils.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import zz.betwithfriends.R;
import zz.betwithfriends.activities.LoginActivity;
import zz.betwithfriends.activities.fragment.MatchesFragment;

/**
 * Receives the alarms that MatchesFragment.setNotificationAlarm sets 40 minutes before the kickoff
 * of an open match with no prediction, and reminds the user to enter one. Tapping the reminder
 * opens the app.
 */
public class MyReceiver extends BroadcastReceiver {
    /**
     * Channel ID, used only on Android O and later.
     */
    public static final String CHANNEL_ID = "match_reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Match reminders", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every reminder share one PendingIntent to
        // LoginActivity.
        PendingIntent openApp = PendingIntent.getActivity(context, 0, new Intent(context, LoginActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("A match starts soon: enter your prediction!")
                .setContentIntent(openApp)
                .setAutoCancel(true);
        // The ID is the static MatchesFragment.matchID as it stands when the broadcast arrives. A
        // later reminder posted while it holds the same value replaces the earlier notification.
        notificationManager.notify(MatchesFragment.matchID, builder.build());
    }
}
