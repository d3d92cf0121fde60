/*
 * Builds and posts the app's push notifications. The constructor registers a high and a low
 * importance channel on Android O and later, so they exist before any builder names them.
 * createNotification picks a channel-based or channel-less builder by SDK level. Both read trip
 * data from the message payload into an intent that opens ListadoParadas, and both tag the
 * notification with one shared group key. publishNotificationSumaryGroup then posts a summary
 * under a fixed id so the grouped posts collapse under it; the NotificationManager is fetched
 * lazily and cached.
 */
package ar.com.lanvolor.unigis_deliveries.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import ar.com.lanvolor.unigis_deliveries.R;
import ar.com.lanvolor.unigis_deliveries.views.paradas.activities.ListadoParadas;

import com.google.firebase.messaging.RemoteMessage;

public class NotificationHandler extends ContextWrapper {

    /**
     * The channel ids are fixed strings, so building a new handler for every message re-registers
     * the same channels instead of adding new ones.
     */
    public final static String CHANNEL_HIGH_ID= "1";
    private final String CHANNEL_HIGH_NAME= "HIGH CHANNEL";
    public final static String CHANNEL_LOW_ID = "2";
    private final String CHANNEL_LOW_NAME = "LOW CHANNEL";
    /**
     * A fixed id means each summary publish replaces the previous summary rather than adding
     * another.
     */
    private final int SUMARY_GROUP_ID = 1001;
    /**
     * Group key shared by every individual notification and by the summary; the system bundles
     * posts that carry the same key.
     */
    private final String SUMARY_GROUP_NAME = "GROUPING_NOTIFICATION";

    private NotificationManager manager;

    public NotificationHandler(Context base) {
        super(base);
        createChannels();
    }

    /**
     * createChannels calls this from the constructor, which works because super(base) has already
     * set the base context that getSystemService needs.
     */
    public NotificationManager getManager(){
        if (manager == null){
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    private void createChannels(){

        // create android channel
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Notification channels only exist from Android O onward, so older devices skip this
            // block entirely.
            NotificationChannel highChannel = new NotificationChannel(CHANNEL_HIGH_ID,CHANNEL_HIGH_NAME,NotificationManager.IMPORTANCE_HIGH);
            highChannel.enableLights(true);
            highChannel.setLightColor(Color.YELLOW);
            highChannel.setShowBadge(true);
            highChannel.enableVibration(true);
            // The first value is the delay before vibrating (100 ms), then on and off durations
            // alternate in milliseconds.
            highChannel.setVibrationPattern( new long[] {100, 200, 300, 400, 500, 400, 300, 200, 400});
            highChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // The high channel uses the alarm tone rather than the notification tone.
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            highChannel.setSound(defaultSoundUri,null);

            // The low channel hides its content on the lock screen and, being low importance,
            // makes no sound.
            NotificationChannel lowChannel = new NotificationChannel(CHANNEL_LOW_ID,CHANNEL_LOW_NAME,NotificationManager.IMPORTANCE_LOW);
            lowChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            // Sound, vibration and importance are fixed once a channel id is created, so later
            // edits above do not reach devices that already have these channels.
            getManager().createNotificationChannel(highChannel);
            getManager().createNotificationChannel(lowChannel);


        }

    }
    /**
     * On O and later the channel follows highImportance; below O a channel-less builder is used
     * and highImportance has no effect. Example: highImportance true on API 30 selects channel
     * "1".
     */
    public Notification.Builder createNotification(String tittle, String message,boolean highImportance, RemoteMessage remoteMessage){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (highImportance) {
                return createNotificationWithChannel(tittle, message, CHANNEL_HIGH_ID,remoteMessage);
            } else {
                return createNotificationWithChannel(tittle, message, CHANNEL_LOW_ID,remoteMessage);
            }
        }else {
            return createNotificationWithoutChannel(tittle,message,remoteMessage);
        }
    }
    /**
     * Returns null below O, but createNotification only calls it on O and later.
     */
    private Notification.Builder createNotificationWithChannel(String tittle, String message, String channelId, RemoteMessage remoteMessage) {
        Notification.Builder builder = null;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The payload must carry idViaje, idJornada and cantidad_paradas as integer strings. A
            // missing key passes null to parseInt, which throws NumberFormatException before
            // anything is posted.
            int idViaje = Integer.parseInt(remoteMessage.getData().get("idViaje"));
            int idJornada = Integer.parseInt(remoteMessage.getData().get("idJornada"));
            int cantidad_paradas = Integer.parseInt(remoteMessage.getData().get("cantidad_paradas"));
            String tipoOperacion = remoteMessage.getData().get("tipo_operacion");

            Intent i = new Intent(this, ListadoParadas.class);

            i.putExtra("IdViaje", idViaje);
            i.putExtra("IdJornada", idJornada);
            i.putExtra("TipoOperacion", tipoOperacion);
            i.putExtra("cantidad_paradas", cantidad_paradas);
            i.putExtra("es_notificacion", true);
            // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TASK
            // makes a tap replace the task's current stack with a fresh ListadoParadas.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Every call uses request code 0. With FLAG_CANCEL_CURRENT, each new notification
            // cancels the PendingIntent held by any earlier one, so only the latest carries live
            // extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

            new Notification.Action.Builder(
                    Icon.createWithResource(this, android.R.drawable.ic_menu_add),
                    "Ver detalles", pendingIntent).build();

            // The group key ties this post to the summary, and auto-cancel dismisses it when
            // tapped.
            builder = new Notification.Builder(getApplicationContext(), channelId)
                    .setContentTitle(tittle)
                    .setContentText(message)
                    .setColor(getColor(R.color.cardview_dark_background))
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentIntent(pendingIntent)
                    .setGroup(SUMARY_GROUP_NAME)
                    .setAutoCancel(true);
        }
        return builder;

    }

    /**
     * Uses the same payload parsing and intent as the channel path, for devices below O where
     * there are no channels.
     */
    private Notification.Builder createNotificationWithoutChannel(String tittle, String message, RemoteMessage remoteMessage){
        Notification.Builder builder = null;

        int idViaje = Integer.parseInt(remoteMessage.getData().get("idViaje"));
        int idJornada = Integer.parseInt(remoteMessage.getData().get("idJornada"));
        int cantidad_paradas = Integer.parseInt(remoteMessage.getData().get("cantidad_paradas"));
        String tipoOperacion = remoteMessage.getData().get("tipo_operacion");

        Intent i = new Intent(this, ListadoParadas.class);

        i.putExtra("IdViaje", idViaje);
        i.putExtra("IdJornada", idJornada);
        i.putExtra("TipoOperacion", tipoOperacion);
        i.putExtra("cantidad_paradas", cantidad_paradas);
        i.putExtra("es_notificacion", true);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 , i,  PendingIntent.FLAG_CANCEL_CURRENT);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            new Notification.Action.Builder(
                    android.R.drawable.ic_menu_add,
                    "Ver detalles", pendingIntent).build();

            builder = new Notification.Builder(getApplicationContext())
                    .setContentTitle(tittle)
                    .setContentText(message)
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentIntent(pendingIntent)
                    .setGroup(SUMARY_GROUP_NAME)
                    .setAutoCancel(true);
        } else {
            builder = new Notification.Builder(getApplicationContext())
                    .setContentTitle(tittle)
                    .setContentText(message)
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentIntent(pendingIntent)
                    .setGroup(SUMARY_GROUP_NAME)
                    .setAutoCancel(true);
        }

        return builder;
    }

    /**
     * Posts an empty notification marked as the group summary; below O nothing is posted.
     */
    public void publishNotificationSumaryGroup(boolean isHighImportance){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channel = isHighImportance ? CHANNEL_HIGH_ID : CHANNEL_LOW_ID;
            Notification notificationSumary = new Notification.Builder(getApplicationContext(),channel)
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setGroup(SUMARY_GROUP_NAME)
                    .setGroupSummary(true)
                    .build();

            // Reusing SUMARY_GROUP_ID replaces the existing summary, so repeated calls keep a
            // single one.
            getManager().notify(SUMARY_GROUP_ID,notificationSumary);
        }
    }

}
