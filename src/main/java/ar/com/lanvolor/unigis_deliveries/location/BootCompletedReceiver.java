/*
 * Restarts the location services after the device boots. On the BOOT_COMPLETED broadcast it reads
 * the "user_session" preferences and, if continuous service is enabled, starts LocationService,
 * LocationPendingService and LocationBackgroundService, then shows a toast. Any other broadcast
 * action is ignored.
 */
package ar.com.lanvolor.unigis_deliveries.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

public class BootCompletedReceiver extends BroadcastReceiver {

    private static SharedPreferences pref;

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            pref = context.getSharedPreferences("user_session", Context.MODE_PRIVATE);

            // 'ServicioContinuo' defaults to true, so a missing preference still restarts all
            // three services.
            if (pref.getBoolean("ServicioContinuo", true)) {
                Intent positionIntent = new Intent(context, LocationService.class);
                context.startService(positionIntent);

                Intent pendingIntent = new Intent(context, LocationPendingService.class);
                context.startService(pendingIntent);

                Intent backgroundIntent = new Intent(context, LocationBackgroundService.class);
                context.startService(backgroundIntent);
                
                Toast.makeText(context, "Se reactivaron los servicios UNIGIS", Toast.LENGTH_LONG).show();
            }
        }

    }

}
