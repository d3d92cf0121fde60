/*
 * Turns each incoming push message into a system notification. onMessageReceived builds a fresh
 * NotificationHandler and passes the message body on. sendNotificationMessage asks the handler for
 * a high-importance builder titled with the app name, posts it, then republishes the group summary
 * so the posts stay bundled.
 */
package ar.com.lanvolor.unigis_deliveries.notifications;

import android.app.Notification;

import ar.com.lanvolor.unigis_deliveries.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private int counter = 0;
    private NotificationHandler notificationHandler;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        notificationHandler = new NotificationHandler(this);
        // A data-only message has no notification part, and so no text.
        sendNotificationMessage(remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : null, remoteMessage);

    }
    private void sendNotificationMessage(String message, RemoteMessage remoteMessage){
        Notification.Builder builder = notificationHandler.createNotification(getString(R.string.app_name), message, true, remoteMessage);
        // Pre-incrementing gives ids 1, 2, 3 and so on, so messages handled by one service
        // instance stack rather than replace each other.
        notificationHandler.getManager().notify(++counter, builder.build());
        notificationHandler.publishNotificationSumaryGroup(true);
    }
}
