package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

/**
 * Stand-in for the Android support library's NotificationCompat: its Builder is the framework's
 * Notification.Builder.
 */
public class NotificationCompat {
    public static class Builder extends Notification.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
