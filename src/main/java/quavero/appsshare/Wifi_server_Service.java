/*
 * Serves the files picked in the send screen to one peer over TCP port 8778, running as a
 * foreground Android service. onCreate takes over the picked lists from the selection activity's
 * static lists, and onStartCommand starts a 30-second timeout thread and a server thread. The
 * server thread accepts the peer, sends a hello line, starts a CommandListener, expands folders
 * into the shared entries list and streams everything through sendFiles. The timeout, an "end" or
 * "cancel" command, a finished send or an I/O error each call stopSelf. onDestroy then closes both
 * sockets to unblock the threads, interrupts them, resets Wi-Fi and releases the wake lock.
 */
package quavero.appsshare;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import dev.funn.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;

public class Wifi_server_Service extends Service {
	

	public Wifi_server_Service() {
		super();
	}
	
	
    /**
     * Copied from the selection activity's static list in onCreate; after expandDirectories it
     * holds only plain files, as folders are moved into entries.
     */
    volatile ArrayList<File>selectedFiles;
	/**
	 * Items picked inside single folders; each carries its own File and the name sent for it.
	 */
	volatile ArrayList<FileItem>selectedItems;
	
	
	String deviceName; // used to build hello message
	/**
	 * restoreWifi comes from the OLD_WIFI extra and decides in onDestroy whether Wi-Fi is switched
	 * on again; foregroundStarted keeps onStartCommand from reading extras and posting the
	 * foreground notification more than once.
	 */
	boolean restoreWifi=true,foregroundStarted=false;
	Handler handler;
	/**
	 * Set when the object is built, so updateProgress calls within two seconds of the service's
	 * creation are dropped as well.
	 */
	long lastProgressTime = System.nanoTime(); // time of last progress notification
	/**
	 * Filled level by level by collectFiles for every expanded folder; an item with a null file is
	 * a folder path, any other is a file with its path starting at the expanded folder's name.
	 */
	ArrayList<FileItem>entries; // full tree of expanded folders with structure info
	
	/**
	 * Static, so the flag can be checked without a reference to the service; true from onCreate
	 * until onDestroy.
	 */
	static volatile boolean running=false;
	/**
	 * Network id from the N_ID extra, -1 if absent, removed from the Wi-Fi configuration in
	 * onDestroy.
	 */
	int networkId;
	/**
	 * Set by CommandListener when the receiver cancels and read by the server thread, which then
	 * skips the failure toast.
	 */
	volatile boolean cancelled=false;
	PowerManager.WakeLock wakeLock;
	NotificationManager notificationManager;
	/**
	 * Both sockets are written by the server thread and closed from the main thread in onDestroy;
	 * closing them is what unblocks accept and the blocking reads and writes.
	 */
	volatile ServerSocket serverSocket;
	volatile Socket clientSocket=null;
	Thread timeoutThread;
	String targetIp;
	Thread serverThread;
	CommandListener commandListener;
	
	
	

	
	// determine total size of all selected files in given lists including subfolders
	private long computeTotalSize(ArrayList<File> allFiles, ArrayList<FileItem> selectedItems){
		// Sums the three sources sendFiles streams: plain files, single items and file entries of
		// expanded folders, while folder entries add nothing. It runs after expandDirectories has
		// removed folders from allFiles, so no folder's own length is added.
		long total=0; 
		for(File f:allFiles)total+=f.length();
		for(FileItem fi: selectedItems)
			total+=fi.file.length();
		for(FileItem fi: entries)
			if(fi.file!=null)
				total+=fi.file.length();
		return total;
	}
	
	
	/**
	 * Redraws the id 7 notification only when more than 2000 × 1,000,000 ns, two seconds, passed
	 * since the last shown update; any call sooner is dropped, the final 100 included.
	 */
	private void updateProgress(int progress) {
		long now=System.nanoTime();
		if(now-lastProgressTime>2000L*1000000L){
			if(notificationManager==null)notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setContentTitle(getResources().getString(R.string.app_name));
			builder.setOngoing(true);
			builder.setTicker(getResources().getString(R.string.ready_for_sending_data));
			builder.setContentText(getResources().getString(R.string.sending));
			builder.setWhen(System.currentTimeMillis());
			builder.setSmallIcon(R.drawable.sending);
			Intent intent = new Intent();
			intent.setClass(this, Wifi_force_stop_sending_dialog_Activity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 101 with FLAG_UPDATE_CURRENT is the same in every notification here, so
			// all share one PendingIntent opening the cancel dialog.
			builder.setContentIntent(PendingIntent.getActivity(this, 101, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			builder.setProgress(100, progress, false);
			// Skipped when the calling thread's interrupt flag is set, as after onDestroy
			// interrupts the server thread.
			if(!Thread.currentThread().isInterrupted())
				notificationManager.notify(7, builder.build());
			lastProgressTime=now;
	     }	
	}
	
    /**
     * Breadth-first walk of one folder into entries. A path is "/" plus the folder name plus the
     * rest of the absolute path after the folder's own path: for root /sdcard/Photos,
     * /sdcard/Photos/trip/a.jpg becomes /Photos/trip/a.jpg. The root and each empty subfolder get
     * a folder entry; non-empty subfolders get none, only their contents on the next level.
     */
    private void collectFiles(File file){
    	// check for sub folders
    	File[]fileArray=file.listFiles();
    	ArrayList<File>all=new ArrayList<File>();
    	// listFiles returns null for a path it cannot list, which is treated as an empty folder.
    	if(fileArray!=null)
    		Collections.addAll(all,fileArray);
    	
    	
    	boolean subFolders=true;
    	String basePath="/"+file.getName();
    	entries.add(new FileItem(null,basePath));
    	int offset=file.getAbsolutePath().length();
    	final ArrayList<File>buffer=new ArrayList<File>();
    	// Each pass handles one depth level: files become entries and contents of non-empty
    	// subfolders fill buffer as the next level. The loop ends after a pass that met no
    	// directory, which may be a pass over an empty list.
    	while(subFolders){
    		subFolders=false;
    		buffer.clear();
    		for(File f:all) {
    			// check if is new Folder
    			if(f.isDirectory()){
    				File[] contentArray=f.listFiles(); // sub folder
    				// A subfolder that cannot be listed (null) is recorded like an empty one.
    				if(contentArray==null||contentArray.length<1) {
    					String newRelPath=basePath+f.getAbsolutePath().substring(offset);
    					entries.add(new FileItem(null,newRelPath));
    				}
    				else {   
    					Collections.addAll(buffer,f.listFiles());
    				}
    			 subFolders=true; 	
    			}
    			else { // complete file
    				String newRelPath=basePath+f.getAbsolutePath().substring(offset);
    				FileItem fi=new FileItem(f,newRelPath);
    				entries.add(fi);
    			}
    		}
    		all.clear();
    		all.addAll(buffer);
    	}
    }
    
    
    /**
     * Worker threads call this, so the Toast is posted to the main-thread handler made in
     * onCreate.
     */
    private void showToast(String toast){
    	final StringBuilder message= new StringBuilder(toast);
    	handler.post(new Runnable(){
			@Override
			public void run() {
				Toast.makeText(Wifi_server_Service.this,message, Toast.LENGTH_LONG).show();
			}});
    }
    
    /**
     * Replaces the id 7 notification with an indeterminate bar, shown while folders are expanded
     * and sizes are not yet known.
     */
    private void showNotification(String title,String text){
    	  if(notificationManager==null)notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setContentTitle(title);
			builder.setOngoing(true);
			builder.setTicker(title);
			builder.setContentText(text);
			builder.setWhen(System.currentTimeMillis());
			builder.setSmallIcon(R.drawable.sending);
			Intent intent = new Intent();
			intent.setClass(this, Wifi_force_stop_sending_dialog_Activity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			builder.setContentIntent(PendingIntent.getActivity(this, 101, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			builder.setProgress(100, 0, true);
			if(!Thread.currentThread().isInterrupted())
			notificationManager.notify(7, builder.build());
    }
    

    /**
     * Removal is done in a second loop because removing inside the for-each would throw
     * ConcurrentModificationException.
     */
    private void expandDirectories(ArrayList<File>files){
    	ArrayList<File>deleteList=new ArrayList<File>();
    	for(File f:files)
    		if(f.isDirectory()){
    			collectFiles(f);
    			deleteList.add(f);
    		}
    	for(File df:deleteList)files.remove(df);
    }
    
    // sends all files from the two given lists and the entries of expanded directories
	private void sendFiles(ArrayList<File>sendFiles,ArrayList<FileItem>targetFiles,BufferedOutputStream bos,DataOutputStream dos) throws IOException{
		
		
		// Wire format: long total size, int count, then per file a long size, a UTF name and the
		// raw bytes; then "OK" with the entries ended by -11L, or "NO". Only the sizes tell the
		// receiver where one file's bytes stop.
		int progress=0;
		// show notification
		updateProgress(progress);
		
		
	
		// Example: 1,000,000 bytes gives interval5 = 10,000 × 5 = 50,000, so progress is
		// recomputed after each 50,000 bytes; under 100 bytes interval5 is 0 and every read
		// recomputes it.
		long totalSize=computeTotalSize(sendFiles,targetFiles);
		long interval5=(totalSize/100)*5; // return progress data every 5%
		long interval=0;
		// Counts only top-level plain files and single items; folder contents follow after the
		// "OK" marker instead.
		int items=sendFiles.size()+targetFiles.size();
		long bytesRead=0;
		byte[] array=new byte[8192];
		int ch;
		dos.writeLong(totalSize);// send total ammount
		dos.writeInt(items);
		
		// write chosen files to output stream
		for(File file:sendFiles){
			long fileSize=file.length(); // set filesize
			String fileName=file.getName(); // and name
			
			dos.writeLong(fileSize);// send file size
			dos.writeUTF(fileName);  // send file name
		
			FileInputStream fis=new FileInputStream(file);
			BufferedInputStream bis=new BufferedInputStream(fis);
			try {
				while((ch=bis.read(array))!=-1){
					bos.write(array,0,ch);
				    bytesRead+=ch;
				    interval+=ch;
				    // Example: 450,000 of 1,000,000 bytes gives (100 × 450,000) / 1,000,000 = 45.
				    // A value of 100 is held back here and shown once everything is written.
				    if(interval>=interval5){
					 	interval=0; // reset interval
						progress=(int) ((100*bytesRead)/(totalSize));
						if(progress<100)
						updateProgress(progress);  
					 }
				}	
			} finally {
				bis.close();
			}
		}
		
		// file items from single foldes
		for(FileItem fi: targetFiles){
			// The name sent is the item's fileName, not read from the File.
			long fileSize=fi.file.length(); // set filesize
			String fileName=fi.fileName; // and name
			
			dos.writeLong(fileSize);// send file size
			dos.writeUTF(fileName);  // send file name
			
			FileInputStream fis=new FileInputStream(fi.file);
			BufferedInputStream bis=new BufferedInputStream(fis);
			
			try {
				while((ch=bis.read(array))!=-1){
						bos.write(array,0,ch);
					    bytesRead+=ch;
					    interval+=ch;
					    if(interval>=interval5){
						 	interval=0; // reset interval
							progress=(int) ((100*bytesRead)/(totalSize));
							if(progress<100)
							updateProgress(progress);  
						 }
					}	
			} finally {
				bis.close();
			}
		}
		
		// add subfolder structure to end if available
		if(entries.size()>0){
			dos.writeUTF("OK"); // acknowledge that structure info is available
		for(FileItem fi: entries){
			
			// handle new folder
			if(fi.file==null){
				// A size of -3 marks a folder entry; the UTF after it is its path, such as
				// /Photos/empty.
				dos.writeLong(-3L);
				dos.writeUTF(fi.fileName);
			}
			else {
			
			long fileSize=fi.file.length(); // set filesize
			String fileName=fi.fileName; // and name
			
			dos.writeLong(fileSize);// send file size
			dos.writeUTF(fileName);  // send file name
			
			FileInputStream fis=new FileInputStream(fi.file);
			BufferedInputStream bis=new BufferedInputStream(fis);
			
			try {
				while((ch=bis.read(array))!=-1){
						bos.write(array,0,ch);
					    bytesRead+=ch;
					    interval+=ch;
					    if(interval>=interval5){
						 	interval=0; // reset interval
							progress=(int) ((100*bytesRead)/(totalSize));
							if(progress<100)
							updateProgress(progress);  
						 }
					}	
			} finally {
				bis.close();
			}
		}	
	}
		
		dos.writeLong(-11L); // finish directory stream
	}
		else dos.writeUTF("NO"); // signal that no structure info follows
	    dos.flush();
     	bos.flush();
		updateProgress(100);// show 100% before ending transmission
		// Keeps the link open by writing "x" once a second for up to 120 seconds, stopping at the
		// first failed write, which follows once onDestroy closes the socket after "end" or
		// "cancel". An interrupt during sleep is caught and counting goes on.
		int c=0;
		while(c<120){
			try {
				Thread.sleep(1000);
				try{
					dos.writeUTF("x");
					dos.flush();
				}
				catch(Exception e){
					break;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			c++;
		}
		try {
		dos.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		}


	
	@Override
	public IBinder onBind(Intent intent) {
		// Started service only; returning null refuses binding.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		running=true;
		// Takes copies of the selection activity's static lists, clears those lists, then
		// broadcasts the package name plus "cleared".
		selectedFiles=new ArrayList<File>(Wifi_select_file_to_send_Activity.selectedFiles);
		Wifi_select_file_to_send_Activity.selectedFiles.clear();
    	selectedItems=new ArrayList<FileItem>(Wifi_select_file_to_send_Activity.selectedItems);
		Wifi_select_file_to_send_Activity.selectedItems.clear();
		String cleared=getPackageName()+"cleared";
		Intent notifyActivity = new Intent(cleared);
		sendBroadcast(notifyActivity);	
	
		Toast.makeText(this, R.string.connection_success, Toast.LENGTH_SHORT).show();
	
		// entries must exist before collectFiles and computeTotalSize use it.
		entries=new ArrayList<FileItem>(); 
		PowerManager pm=(PowerManager) getSystemService(POWER_SERVICE);
		// Keeps the CPU running with the screen off for the whole transfer; released in onDestroy.
		wakeLock=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WIFI_SENDING_SERVICE_WAKELOCK");
		wakeLock.acquire();
		// Name shown to the peer in the hello line; the device model when the preference is unset.
		deviceName=PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString(getResources().getString(R.string.WIFI_DEVICE_NAME_PREF_KEY),Build.MODEL);
		handler=new Handler(); // handler of the main thread, used by worker threads
	}
	
	@Override
	public void onDestroy() {

		// after finish tasks terminate connection
		try{
			// Closing the server socket makes a pending accept throw, and closing the client
			// socket ends blocked reads and writes; a socket that is still null throws here and
			// the exception is caught and printed.
			serverSocket.close();
		}
		catch (Exception e){ e.printStackTrace();}
		try{
			clientSocket.close();
		}
		catch (Exception e){ e.printStackTrace();}
		
		// Interrupting alone does not unblock socket I/O, which is why the sockets are closed
		// first.
		if(commandListener!=null&&commandListener.isAlive())
			try{
				commandListener.interrupt();
			}
			catch (Exception e){ e.printStackTrace();}
 		
		if(timeoutThread!=null&&timeoutThread.isAlive())
			try{
			timeoutThread.interrupt();
			}
			catch (Exception e){ e.printStackTrace();}
		
		if(serverThread!=null&&serverThread.isAlive())
			try{
				serverThread.interrupt();
			}
			catch (Exception e){ e.printStackTrace();}
			
		
		// Disconnects, removes and saves away the N_ID network, and switches Wi-Fi off; it is
		// turned on again only when restoreWifi is false.
		WifiManager wifiManager=(WifiManager) getSystemService(WIFI_SERVICE); 
		wifiManager.disconnect();
		wifiManager.removeNetwork(networkId); // delete eventually added wifi settings
		wifiManager.saveConfiguration();
		wifiManager.setWifiEnabled(false);
		if(!restoreWifi)wifiManager.setWifiEnabled(true);
		running=false;
		foregroundStarted=false;
		wakeLock.release();
		super.onDestroy();
		Toast.makeText(this,getResources().getString(R.string.sending_service_ended), Toast.LENGTH_LONG).show();
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {		
		
		// Extras are read only on the first start command; later commands keep those values.
		if(!foregroundStarted){
		networkId=intent.getIntExtra("N_ID", -1);
		restoreWifi=intent.getBooleanExtra("OLD_WIFI", restoreWifi);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentTitle(getResources().getString(R.string.app_name));
		builder.setOngoing(true);
		builder.setTicker(getResources().getString(R.string.ready_for_sending_data));
		builder.setContentText(getResources().getString(R.string.ready_for_sending_data));
		builder.setWhen(System.currentTimeMillis());
		builder.setSmallIcon(R.drawable.sending);
		builder.setProgress(100, 0, true);
		Intent dialogIntent = new Intent();
		dialogIntent.setClass(this, Wifi_force_stop_sending_dialog_Activity.class);
		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent =PendingIntent.getActivity(this, 101, dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);
		
		  // id 7 is shared by the progress notification that opens the cancel dialog
		  startForeground(7, builder.build());
		foregroundStarted=true;
		}
		// At most one server thread and one timeout thread are started per service instance.
		if(serverThread==null){
			
			// Gives a peer 30 seconds to connect; an interrupt from the server thread after
			// accept, or from onDestroy, ends it through the catch without stopping the service.
			timeoutThread=new Thread(new Runnable(){
				
				@Override
				public void run() {
					try {
						Thread.sleep(1000*30);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
					if(!Thread.currentThread().isInterrupted()){
						showToast(getResources().getString(R.string.sending_time_out));	
						stopSelf();
					}
				}});
			timeoutThread.start();
			targetIp=intent.getStringExtra("ip");
			serverThread=new Thread(new Runnable(){
				
				@Override
				public void run() {
					BufferedInputStream bis=null;
					BufferedOutputStream bos=null;
					DataInputStream dis=null;
					DataOutputStream dos=null;
					try {
					// If the port cannot be bound, the IOException path shows the failure toast
					// and stops the service.
					serverSocket=new ServerSocket(8778);
					// accept only the expected device unless any address is allowed
					while(true){
					clientSocket=serverSocket.accept();
					if(targetIp==null||targetIp.equals("0.0.0.0")||(targetIp.equals(clientSocket.getInetAddress().getHostAddress())))break;
					clientSocket.close();
					// When this exits the loop, clientSocket is already closed, so getOutputStream
					// below throws and control goes to the IOException handler.
					if(Thread.currentThread().isInterrupted())break;
					}
					timeoutThread.interrupt(); // do not allow timeout anymore
					 bos=new BufferedOutputStream(clientSocket.getOutputStream());
					 dos=new DataOutputStream(bos);
					
					// Counted before expandDirectories, so each picked folder counts as one item
					// here.
					int size=selectedFiles.size()+selectedItems.size();
					// Example line: "<device name> <hello text> 2 items: a.jpg , Music <folder
					// text> , ----------". writeUTF throws UTFDataFormatException, an IOException,
					// if the encoded line passes 65,535 bytes.
					String header=deviceName+" "
							+getResources().getString(R.string.hello_message_no_translation)+" "
							+Integer.toString(size)+" items";
					StringBuilder files=new StringBuilder();
					for(File f:Wifi_server_Service.this.selectedFiles){
						files.append(f.getName());
						if(f.isDirectory())
							files.append(" ").append(getResources().getString(R.string.folder));
						files.append(" , ");
					}
					for(FileItem fi:Wifi_server_Service.this.selectedItems)
						files.append(fi.fileName).append(" , ");
					
                    String appendix="----------";
                    
                    String s=files.toString()+appendix;
					dos.writeUTF(header+": "+s);
				    dos.flush();
						bis=new BufferedInputStream(clientSocket.getInputStream());
						dis=new DataInputStream(bis);
						// Commands are read on a separate thread so "end" or "cancel" can stop the
						// service while this thread is still writing.
						commandListener=new CommandListener(dis);
						commandListener.start();
						showNotification(getResources().getString(R.string.connection_success),getResources().getString(R.string.preparing));
						// Runs before sendFiles, which reads entries for both the total size and
						// the folder section.
						expandDirectories(selectedFiles); 
					    sendFiles(selectedFiles,selectedItems,bos,dos); // send all data
					    try {
					    	commandListener.interrupt();
						}
						catch (Exception e) { e.printStackTrace(); }
					    stopSelf(); // quit connecting service
					} catch (IOException e) {
						// Any I/O error lands here, including the one caused by onDestroy closing
						// the sockets; join returns only once the listener's blocked read has
						// failed.
						try {
							if(commandListener!=null&&commandListener.isAlive()) {
								commandListener.interrupt();
								commandListener.join();
							}
						}
						catch (Exception e2) { e2.printStackTrace(); }
						// After "cancel" the listener has already shown its own toast, so the
						// failure toast is skipped.
						if(!cancelled)
						handler.post(new Runnable(){

							@Override
							public void run() {
								Toast.makeText(Wifi_server_Service.this, R.string.error_sending_failed, Toast.LENGTH_LONG).show();	
							}});
						stopSelf();
					}
					finally{
						// Each pair is closed in its own try, so a failure on one still lets the
						// others close.
						try{
							if (bis!=null)bis.close();
							if (dis!=null)dis.close();
						}
						catch (Exception e){ e.printStackTrace();} 
						
					
					try{
						if (bos!=null)bos.close();
						if (dos!=null)dos.close();
					}
					catch (Exception e){ e.printStackTrace();} 
						
					try{
						if (serverSocket!=null)serverSocket.close();
					}
					catch (Exception e){ e.printStackTrace();} 
					}
		
				
					}
				
			
			});
			serverThread.start();
		}
		
		// The system does not recreate this service after killing it.
		return START_NOT_STICKY ;
	}
	
	/**
	 * Reads UTF commands from the peer until "end", "cancel" or a failed read; any other string is
	 * ignored and reading goes on.
	 */
	class CommandListener extends Thread{
		
		DataInputStream dis;
		
		public CommandListener(DataInputStream dis) {
			this.dis=dis;
		}
		
		
		@Override
		public void run() {
			while(true){
				try {
					String command=dis.readUTF();
					// stopSelf leads to onDestroy closing the socket, which also ends the
					// keep-alive loop in sendFiles.
					if(command.equals("end")){
						showToast(getResources().getString(R.string.sending_completed));
						stopSelf();
						return;
					}
					else if(command.equals("cancel")){
						// Set before stopSelf so the server thread sees it when its writes then
						// fail on the closed socket.
						cancelled=true;
						showToast(getResources().getString(R.string.the_receiving_device_has_cancel_receiving));
						stopSelf();
						return;
					}
				} catch (IOException e) {
					// The connection is gone, so no command can follow.
					e.printStackTrace();
					break;
				}
				// An interrupt is only noticed after a read returns, since readUTF does not react
				// to it; closing the socket in onDestroy is what ends a blocked read.
				if(Thread.currentThread().isInterrupted())break;
			}
		}
		
	}

}
