/*
 * Asks whether to abort an ongoing send. Cancel only closes the dialog, while force stop stops
 * Wifi_server_Service, removes notification 7 and then closes.
 */
package quavero.appsshare;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import dev.funn.R;

public class Wifi_force_stop_sending_dialog_Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_force_stop_sending_dialog_);
    }

    public void on_cancel(View view) {
        finish();
    }

    public void on_force_stop(View view) {
        Intent stopIntent = new Intent(Wifi_force_stop_sending_dialog_Activity.this,
                Wifi_server_Service.class);
        stopService(stopIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        try {
            // The cancel call is wrapped so that a failure here is only logged and finish still
            // runs.
            notificationManager.cancel(7);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }
}
