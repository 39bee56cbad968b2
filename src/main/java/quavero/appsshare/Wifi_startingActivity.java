/*
 * Entry screen for Wi-Fi sharing with a receive action and a send action. Receive opens the
 * hotspot screen unless the receiving service is still running; in that case it shows a warning
 * dialog whose force-stop button stops that service. Send opens the file picker.
 */
package quavero.appsshare;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;

import dev.funn.R;

public class Wifi_startingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_starting);
    }

    public void on_receive(View v){
        // Only one receiving session at a time: a second one is refused while the service reports
        // it is running.
        if(!Wifi_Client_receivingService.running) {
            Intent intent=new Intent(this,Wifi_start_hotspot_for_receiving_activity.class);
            startActivity(intent);
        }else{
            AlertDialog.Builder builder=new AlertDialog.Builder(this) ;
            builder.setTitle(getResources().getString(R.string.wairning));
            // The text is HTML so the second sentence shows in red.
            String text =getResources().getString(R.string.the_ongoing_receiving_process_is_not_finished)+"<br><font color=\"#ff0000\">"+getResources().getString(R.string.if_you_want_to_stop_receiving_operation)+"</font>";
            builder.setMessage(Html.fromHtml(text));
            // The cancel button has no listener, so it only closes the dialog.
            builder.setPositiveButton(R.string.cancel,null);
            final Intent intent =new Intent(this,Wifi_Client_receivingService.class);
            builder.setNegativeButton(R.string.force_stop, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    stopService(intent);
                }
            });
            builder.show();
        }
    }

    public  void on_send(View v)
    {
        Intent i=new Intent(this,Wifi_select_file_to_send_Activity.class);
        startActivity(i);
    }


}
