package android.support.v7.app;

import android.content.Context;

/**
 * Stand-in for the Android support library's AlertDialog: its Builder is the framework's
 * AlertDialog.Builder.
 */
public class AlertDialog {
    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
