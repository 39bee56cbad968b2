/*
 * Foreground service that keeps the device awake while a ReceiverThread receives data into a
 * folder on external storage. onCreate acquires a partial wake lock, makes the folder, registers a
 * broadcast receiver and starts the thread. onStartCommand posts a "ready" notification, and the
 * receiver replaces it with a "receiving" one when the connected broadcast arrives, since both use
 * id 7. onDestroy cancels the transfer, turns the hotspot off and releases the wake lock.
 */
package quavero.appsshare;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import dev.funn.R;

import java.io.File;

public class Wifi_Client_receivingService extends Service
{
	@Override
	public IBinder onBind(Intent intent) {return null;}
	ReceiverThread receiverThread;
	BroadcastReceiver  receiver;
	File dataDir;
	PowerManager.WakeLock wakeLock;
	Handler handler;
	/**
	 * Static so other classes can check whether the service is alive; set in onCreate and cleared
	 * in onDestroy.
	 */
	static volatile boolean running=false;
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate()
	{
		super.onCreate();
		running=true;
		PowerManager powerManager=(PowerManager)getSystemService(Context.POWER_SERVICE);
		wakeLock=powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RECEIVING_SERVICE_WAKELOCK");
		wakeLock.acquire();
		dataDir=new File(Environment.getExternalStorageDirectory(),getResources().getString(R.string.wifi_receive_directory_name));
		// mkdir creates only the last folder level, and its result is not checked.
		if(!dataDir.exists())
			dataDir.mkdir();
		handler=new Handler();

		receiver=new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				NotificationCompat.Builder builder=new NotificationCompat.Builder(Wifi_Client_receivingService.this);
				builder.setContentTitle(getResources().getString(R.string.app_name));
				builder.setOngoing(true);
				builder.setTicker(getResources().getString(R.string.staring_data_receiving));
				builder.setContentText(getResources().getString(R.string.receiving));
				builder.setWhen(System.currentTimeMillis());
				builder.setSmallIcon(R.drawable.receiving);
				builder.setProgress(100, 0, true);
				Intent dialogIntent=new Intent(Wifi_Client_receivingService.this,Wifi_force_stop_receiving_dialog_Activity.class);
				// Tapping either notification opens the force-stop dialog. Request code 101 with
				// FLAG_UPDATE_CURRENT makes both notifications use the same PendingIntent slot.
				PendingIntent pendingIntent=PendingIntent.getActivity(Wifi_Client_receivingService.this, 101, dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(pendingIntent);
				startForeground(7, builder.build());
			}
		};
		try
		{
			// The action is the package name followed by the resource string, and the receiver
			// fires only for broadcasts with exactly that action.
			String action=getPackageName()+getResources().getString(R.string.ACTION_SERVICE_CONNECTED_TO_SENDING_SERVER);
			registerReceiver(receiver, new IntentFilter(action));
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		// Reset before the new thread starts, so a value left from an earlier session is not read
		// as connected.
		ReceiverThread.connected=false;
		receiverThread=new ReceiverThread(this, dataDir);
		receiverThread.start();
	}
	@Override
	public void onDestroy()
	{	
		 receiverThread.interrupt();
		 try {
			 // "cancel" is written and flushed before the socket is closed, because a write after
			 // close would fail. Errors here are only logged, so teardown continues.
			 receiverThread.outputStream.writeUTF("cancel");
			 receiverThread.outputStream.flush();
		} catch (Exception e) {e.printStackTrace();}
		 try
		 {
			receiverThread.socket.close();
		 }catch (Exception e) {e.printStackTrace();}
		 ReceiverThread.connected=false;
		unregisterReceiver(receiver);
		running=false;
		try
		{
			HotspotManager hotspotManager=new HotspotManager(this);
			// If a stored hotspot configuration exists, the hotspot is turned off, that
			// configuration is applied again, and the stored copy is cleared. Otherwise the
			// hotspot is only turned off.
			if(Wifi_start_hotspot_for_receiving_activity.hotspotConfig!=null)
			{
				hotspotManager.setApEnabled(Wifi_start_hotspot_for_receiving_activity.hotspotConfig, false);
				hotspotManager.setApConfiguration(Wifi_start_hotspot_for_receiving_activity.hotspotConfig);
				Wifi_start_hotspot_for_receiving_activity.hotspotConfig=null;
			}
			else
			{
				hotspotManager.setApEnabled(new WifiConfiguration(),false);
			}
		}catch (Exception e) {e.printStackTrace();}
		// Released after the socket and hotspot are shut down, so the device stays awake during
		// that work.
		wakeLock.release();
		super.onDestroy();
		Toast.makeText(this, R.string.receiving_finished, Toast.LENGTH_LONG).show();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		NotificationCompat.Builder builder=new NotificationCompat.Builder(this);
		builder.setContentTitle(getResources().getString(R.string.app_name));
		builder.setOngoing(true);
		builder.setTicker(getResources().getString(R.string.ready_for_receiving));
		builder.setContentText(getResources().getString(R.string.ready_for_receiving));
		builder.setWhen(System.currentTimeMillis());
		builder.setSmallIcon(R.drawable.receiving);
		builder.setProgress(100, 0, true);
		Intent dialogIntent=new Intent();
		dialogIntent.setClass(this, Wifi_force_stop_receiving_dialog_Activity.class);
		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent=PendingIntent.getActivity(this, 101, dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);
		startForeground(7, builder.build());
		// START_NOT_STICKY means the system does not restart the service after killing it.
		return START_NOT_STICKY;

	}
}
