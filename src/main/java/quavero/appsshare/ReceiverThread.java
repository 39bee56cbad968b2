/*
 * Receives files and folder trees pushed from another device over TCP port 8778 and writes them
 * under saveDir. run scans the ARP table for neighbours that answer a ping and tries each in turn;
 * the first whose greeting contains the expected text gets an acceptance dialog, and run polls
 * static flags on Wifi_acceptance_dialogActivity until the user answers. On acceptance it reads a
 * total size, a list of files, then an optional list of folder entries, while posting a throttled
 * progress notification. Whether the transfer succeeds, fails or is cancelled, stopReceiving turns
 * the hotspot off, restores its saved configuration if one exists, and stops the receiving
 * service.
 */
package quavero.appsshare;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import dev.funn.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * The socket and outputStream fields are volatile, so other threads that read them see the values
 * this thread last wrote.
 */
public class ReceiverThread extends Thread {


    /**
     * Holds the last overall percentage computed, so each new file's forced notification repeats
     * the progress reached so far instead of starting again at zero.
     */
    int progress = 0;
    /**
     * Bound to the main looper in the constructor; toasts are posted through it so they run on the
     * main thread rather than on this worker thread.
     */
    Handler handler;
    /**
     * Fetched lazily by showNotification on its first call and reused after that.
     */
    NotificationManager notificationManager;
    Context context;
    /**
     * Root for every received path; checkInsideSaveDir compares canonical paths against it.
     */
    File saveDir;


    /**
     * Static, so it is shared by every instance; once a sender's greeting matches it turns true,
     * and any later pass of run's outer loop stops at its top.
     */
    static volatile boolean connected = false;
    /**
     * The neighbour table that scanArpHosts reads; a run that must reach only this machine points
     * it at a file of the same format.
     */
    static volatile String arpTablePath = "/proc/net/arp";
    /**
     * One PathHolder per reachable neighbour, each built from the IP column; run reads them back
     * through getPath to open connections.
     */
    final ArrayList<PathHolder> hosts = new ArrayList<PathHolder>();
    volatile Socket socket = null;
    volatile DataOutputStream outputStream = null;

    /**
     * Time of the last notification that was posted; non-forced updates are dropped until more
     * than one second has passed since it.
     */
    long lastNotifyNanos = System.nanoTime();


    /**
     * Resets the dialog flags before run starts: run waits while running is true and treats
     * cancelled as the user's refusal, so stale values from an earlier transfer would skip the
     * wait or abort at once.
     */
    ReceiverThread(Context context, File saveDir) {
        this.context = context;
        this.saveDir = saveDir;
        handler = new Handler(context.getMainLooper());
        Wifi_acceptance_dialogActivity.cancelled = false;
        Wifi_acceptance_dialogActivity.running = true;

    }


    /**
     * Errors from the hotspot calls are only logged, so the receiving service is stopped even when
     * they throw.
     */
    private void stopReceiving() {

        try {
            HotspotManager manager = new HotspotManager(context);
            // With a saved configuration, passes false to setApEnabled and then reinstates that
            // configuration through setApConfiguration; otherwise a blank WifiConfiguration is
            // passed with false.
            if (Wifi_start_hotspot_for_receiving_activity.hotspotConfig != null) {
                manager.setApEnabled(Wifi_start_hotspot_for_receiving_activity.hotspotConfig, false);
                manager.setApConfiguration(Wifi_start_hotspot_for_receiving_activity.hotspotConfig);
                // Cleared so that a second call takes the blank-configuration branch instead of
                // applying the same saved configuration again.
                Wifi_start_hotspot_for_receiving_activity.hotspotConfig = null;
            } else {
                manager.setApEnabled(new WifiConfiguration(), false);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        Intent stopIntent = new Intent(context, Wifi_Client_receivingService.class);
        context.stopService(stopIntent);
    }

    /**
     * Rebuilds hosts from the table at arpTablePath, keeping entries with a MAC-shaped fourth
     * column that answer within timeout ms. Any exception ends the scan early, keeping the hosts
     * already added.
     */
    private void scanArpHosts(int timeout) {

        // Emptied first so the list reflects only this scan; run rescans while it stays empty.
        hosts.clear();


        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(arpTablePath));
            String line;
            while ((line = br.readLine()) != null) {
                // Splits on runs of spaces; in the kernel's ARP table the first column is the IP
                // and the fourth the hardware address. The header row gives the words "IP",
                // "address", "HW", "type", and its fourth token fails the shape test below, so it
                // is skipped.
                String[] columns = line.split(" +");
                if (columns.length >= 4) {
                    String mac = columns[3];
                    // Each dot matches any character, so this checks only for 17 characters with
                    // colons in every third place.
                    if (mac.matches("..:..:..:..:..:..")) {
                        // A numeric address is parsed without a DNS lookup; isReachable can block
                        // up to timeout ms per row, so a scan takes about 500 ms for each row that
                        // does not answer.
                        if (InetAddress.getByName(columns[0]).isReachable(timeout)) {
                            PathHolder host = new PathHolder(columns[0]);
                            hosts.add(host);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // Closed in finally so an exception partway through the table does not leave the
            // reader open.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Builds one ongoing notification with id 7, so each call replaces the previous one, with a 0
     * to 100 progress bar whose tap opens the force-stop dialog. force posts it at once; otherwise
     * it is posted only when more than a second has passed since the last post.
     */
    private void showNotification(int progress, String tickerString, String contentTitle, boolean force) {

        long now = System.nanoTime();
        if (force) {


            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }


            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            builder.setContentTitle(context.getResources().getString(R.string.app_name));
            builder.setOngoing(true);
            if (tickerString != null) {
                builder.setTicker(tickerString);
            }

            builder.setContentText(contentTitle);

            builder.setWhen(System.currentTimeMillis());
            builder.setSmallIcon(R.drawable.receiving);

            Intent dialogIntent = new Intent();
            dialogIntent.setClass(context, Wifi_force_stop_receiving_dialog_Activity.class);
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Request code 101 with FLAG_UPDATE_CURRENT makes each call reuse and update one
            // PendingIntent rather than adding new ones.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 101, dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(pendingIntent);


            builder.setProgress(100, progress, false);
            // Nothing is posted once this thread is interrupted, but the timestamp below is still
            // updated.
            if (!Thread.currentThread().isInterrupted()) {
                notificationManager.notify(7, builder.build());

            }

            lastNotifyNanos = System.nanoTime();
        } else if (now - lastNotifyNanos > 1000L * 1000000L) {


            // 1000L * 1000000L nanoseconds is one second; for example, a call 0.4 s after the last
            // post falls through both branches and posts nothing.
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentTitle(context.getResources().getString(R.string.app_name));
            builder.setOngoing(true);
            if (tickerString != null) {
                builder.setTicker(tickerString);
            }
            builder.setContentText(contentTitle);
            builder.setWhen(System.currentTimeMillis());
            builder.setSmallIcon(R.drawable.receiving);


            Intent dialogIntent = new Intent(context, Wifi_force_stop_receiving_dialog_Activity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 101, dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(pendingIntent);
            builder.setProgress(100, progress, false);

            if (!Thread.currentThread().isInterrupted()) {
                notificationManager.notify(7, builder.build());

            }

            lastNotifyNanos = System.nanoTime();
        }

    }

    /**
     * Copies the message and posts the toast to the main looper through handler; Toast.makeText
     * accepts any CharSequence, including the StringBuilder.
     */
    private void showLongToast(String message) {

        final StringBuilder text = new StringBuilder(message);
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Creates every missing parent folder of path under domain, but not the last component. For
     * example, "/a/b/c.txt" with domain "/s" creates "/s/a" and then "/s/a/b", skipping "c.txt". A
     * path with no '/' after the leading one is stripped creates nothing. Plain mkdir is enough
     * because the parents are created in order; its result is not checked.
     */
    private void createDirectories(String path, String domain) {
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.contains("/")) {
            String[] subFolders = path.split("/");
            String parent = domain;
            for (int i = 0; i < subFolders.length; i++) {
                parent = parent + "/" + subFolders[i];
                File parentFolder = new File(parent);
                if (!parentFolder.exists() && i < subFolders.length - 1) {
                    parentFolder.mkdir();
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so a received name such as "../x" resolves
     * outside base and is rejected. The separator is appended so that "/s/dir2/x" does not pass as
     * a child of "/s/dir". The IOException ends the transfer through run's inner catch.
     */
    private void checkInsideSaveDir(File file) throws IOException {
        String base = saveDir.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.equals(base) && !target.startsWith(prefix)) {
            throw new IOException("File outside of save directory: " + file.getPath());
        }
    }

    private void showShortToast(String message) {
        final StringBuilder text = new StringBuilder(message);
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Retries in rounds: scan, try each candidate once, then rescan. It stops after a user abort
     * or an interrupt, and returns as soon as one sender has been accepted, whether that transfer
     * succeeds or fails.
     */
    @Override
    public void run() {

        while (true) {
            if (connected) break;
            // Set when the user refuses the transfer or a sleep is interrupted; it ends both the
            // candidate loop and the outer loop.
            boolean userAbort = false;

            scanArpHosts(500);
            // Blocks until the ARP table shows at least one reachable host or the service
            // interrupts the thread; there is no timeout here.
            while (true) {
                // If the thread is interrupted while hosts is empty, the candidate loop below does
                // nothing and the check after it ends run.
                if (hosts.size() != 0 || isInterrupted()) {
                    break;
                }
                scanArpHosts(500);
            }

            // IPs are copied out first, so the connection attempts work from a fixed snapshot of
            // this scan.
            String ips[] = new String[hosts.size()];
            for (int i = 0; i < ips.length; i++) {
                ips[i] = hosts.get(i).getPath();
            }
            for (String ip : ips) {


                BufferedInputStream bis = null;
                DataInputStream in = null;

                try {
                    // A failure to connect or to read the greeting goes to the outer IOException
                    // catch, which logs it and moves on to the next IP.
                    socket = new Socket(ip, 8778);
                    bis = new BufferedInputStream(socket.getInputStream());
                    in = new DataInputStream(bis);
                    // readUTF reads a two-byte length followed by that many bytes of modified
                    // UTF-8.
                    String helloMessage = in.readUTF();
                    // A sender whose greeting lacks the expected text is closed and skipped; an
                    // interrupt here ends the candidate loop instead.
                    if (!helloMessage.contains(context.getResources().getString(R.string.hello_message_no_translation))) {
                        socket.close();
                        bis.close();
                        in.close();
                        if(Thread.currentThread().isInterrupted()){
                            break;
                        }
                        continue;
                    }
                    // Set before the user answers, so even a refused sender stops later rescans.
                    connected = true;

                    BufferedOutputStream socketBos;
                    {
                        String action = context.getPackageName() + context.getResources().getString(R.string.ACTION_SERVICE_CONNECTED_TO_SENDING_SERVER);
                        context.sendBroadcast(new Intent(action));
                        Intent dialogIntent = new Intent(context, Wifi_acceptance_dialogActivity.class);
                        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The full greeting is passed to the dialog in the "H_M" extra.
                        dialogIntent.putExtra("H_M", helloMessage);
                        context.startActivity(dialogIntent);

                        // Polls every 50 ms until the dialog clears running; an interrupt makes
                        // sleep throw InterruptedException, which the outer catch turns into an
                        // abort.
                        while (Wifi_acceptance_dialogActivity.running) {
                            sleep(50);
                        }

                        // The output stream is opened only after the dialog has answered, because
                        // it is needed only to send "cancel" or "end".
                        socketBos = new BufferedOutputStream(socket.getOutputStream());
                        outputStream = new DataOutputStream(socketBos);

                        // Set back to true so that a later wait on the dialog blocks again.
                        Wifi_acceptance_dialogActivity.running = true;
                        // On refusal the sender is told "cancel", everything is closed, and break
                        // leaves the candidate loop; userAbort then ends the outer loop.
                        if (Wifi_acceptance_dialogActivity.cancelled) {
                            Wifi_acceptance_dialogActivity.cancelled = false;
                            userAbort = true;
                            outputStream.writeUTF("cancel");
                            outputStream.flush();
                            socket.close();
                            bis.close();
                            outputStream.close();
                            in.close();

                            stopReceiving();
                            break;


                        }
                    }

                    // Incoming order: a long total size, an int file count, then for each file a
                    // long size, a UTF name and the raw bytes; next a UTF flag, and if it is "OK",
                    // folder entries of a long size and a UTF name (plus bytes for files) until
                    // the size -11.
                    try {
                        byte[] buffer = new byte[8192];
                        long fileSize = 0;
                        long totalSize = in.readLong();
                        // Progress is recomputed after roughly each 5% of the total: 1,000,000
                        // bytes gives (10,000)*5 = 50,000 bytes. Below 100 bytes the division
                        // gives 0, so every read recomputes it, though the time throttle still
                        // limits posts.
                        long notifyThreshold = (totalSize / 100) * 5;
                        long notifySteps = 0;
                        long totalReceived = 0;
                        int receivedCount = 0;

                        // wait up to 60 s for the sender to start sending the file count
                        for (int s = 0; s < 600; s++) {
                            if (in.available() != 0) break;
                            sleep(100);
                        }
                        // readInt blocks whether or not the wait above ended early, so the wait
                        // only delays reading the count.
                        int subFilesCount = in.readInt();
                        File[] outputFiles = new File[subFilesCount];
                        for (int j = 0; j < subFilesCount; j++) {

                            fileSize = in.readLong();
                            String fileName = in.readUTF();

                            String contentTitle = context.getResources().getString(R.string.receiving) + " " + fileName;

                            showNotification(progress, null, contentTitle, true);
                            // Each name is resolved under saveDir and checked before any stream is
                            // opened, so a name that escapes the folder ends the transfer without
                            // creating a file.
                            outputFiles[j] = new File(saveDir, fileName);
                            checkInsideSaveDir(outputFiles[j]);
                            FileOutputStream fos = new FileOutputStream(outputFiles[j]);
                            BufferedOutputStream bos = new BufferedOutputStream(fos);
                            try {
                                long read = 0;
                                // Reads at most the bytes left in this file, so the stream stays
                                // aligned on the next header: a 10,000-byte file takes up to 8,192
                                // bytes and then up to 1,808. bis is read directly;
                                // DataInputStream adds no buffer of its own, so these reads stay
                                // in order with in's reads. If the stream ends early, the loop
                                // stops with a short file and no error.
                                while (read < fileSize && (receivedCount = bis.read(buffer, 0, (int) Math.min(fileSize - read, buffer.length))) != -1) {

                                    bos.write(buffer, 0, receivedCount);
                                    read += receivedCount;
                                    totalReceived += receivedCount;
                                    notifySteps += receivedCount;
                                    if (notifySteps >= notifyThreshold) {
                                        notifySteps = 0;
                                        // For example, 300,000 of 1,000,000 bytes received gives
                                        // 30.
                                        progress = (int) (totalReceived * 100 / totalSize);

                                        // 100% is left to the "finishing" notification
                                        if (progress < 100) {
                                            showNotification(progress, null, contentTitle, false);
                                        }

                                    }

                                }
                                bos.flush();
                            } finally {
                                // Closed in finally so the file handle is released even if a read
                                // throws.
                                bos.close();
                            }
                            showShortToast(fileName + " " + context.getResources().getString(R.string.receiveed));

                        }
                        //receive directories
                        String flag = in.readUTF();
                        // Any flag other than "OK" skips the folder section and goes straight to
                        // finishing.
                        if (flag.equals("OK")) {
                            fileSize = in.readLong();
                            String currentFolder = null;
                            String fileName;
                            // -11 ends the list, -3 marks a directory, 0 an empty file
                            while (fileSize != -11) {
                                fileName = in.readUTF();

                                // currentFolder tracks the top-level folder of the entries:
                                // "/photos/a.jpg" gives "/photos", while "/x" with no further
                                // slash gives "/x" itself. A name without a leading '/' leaves it
                                // null.
                                if (currentFolder == null) {
                                    if (fileName.startsWith("/")) {
                                        String subPath = fileName.substring(1);
                                        if (subPath.contains("/")) {
                                            int endFolderIndex = subPath.indexOf("/");
                                            currentFolder = "/" + subPath.substring(0, endFolderIndex);
                                        } else {
                                            currentFolder = fileName;
                                        }
                                    }
                                } else if (!fileName.startsWith(currentFolder)) {
                                    if (currentFolder.startsWith("/") && currentFolder.length() > 1) {
                                        currentFolder = currentFolder.substring(1);
                                    }
                                    showShortToast(currentFolder + " " + context.getResources().getString(R.string.folder) + " " + context.getResources().getString(R.string.receiveed));
                                    if (fileName.startsWith("/")) {
                                        String subPath = fileName.substring(1);
                                        if (subPath.contains("/")) {
                                            int endFolderIndex = subPath.indexOf("/");
                                            currentFolder = "/" + subPath.substring(0, endFolderIndex);
                                        } else {
                                            currentFolder = fileName;
                                        }
                                    }

                                }
                                // The name is appended to the absolute save path as it is, so
                                // "/photos/a.jpg" becomes "<saveDir>/photos/a.jpg".
                                String savePath = saveDir.getAbsolutePath() + fileName;
                                File file = new File(savePath);
                                // Checked before createDirectories, so no folders are made for a
                                // rejected name.
                                checkInsideSaveDir(file);
                                createDirectories(fileName, saveDir.getAbsolutePath());
                                if (fileSize == -3) {
                                    if (!file.exists()) {
                                        file.mkdir();
                                    }
                                } else if (fileSize != 0) {
                                    // The leading slash is removed only for the notification text;
                                    // file still uses the full path.
                                    if (fileName.startsWith("/")) {
                                        fileName = fileName.substring(1);
                                    }
                                    String contentTitle = context.getResources().getString(R.string.receiving) + " " + fileName;

                                    showNotification(progress, null, contentTitle, true);

                                    FileOutputStream fos = new FileOutputStream(file);
                                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                                    try {
                                        long read = 0;
                                        while (read < fileSize && (receivedCount = bis.read(buffer, 0, (int) Math.min(fileSize - read, buffer.length))) != -1) {
                                            bos.write(buffer, 0, receivedCount);
                                            read += receivedCount;
                                            totalReceived += receivedCount;
                                            notifySteps += receivedCount;
                                            if (notifySteps >= notifyThreshold) {
                                                notifySteps = 0;
                                                progress = (int) ((totalReceived * 100) / totalSize);

                                                if (progress < 100) {
                                                    showNotification(progress, null, contentTitle, false);
                                                }

                                            }

                                        }
                                        bos.flush();
                                    } finally {
                                        bos.close();
                                    }
                                } else {
                                    try {
                                        file.createNewFile();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Each entry's size is read after the previous entry is handled;
                                // -11 ends the loop.
                                fileSize = in.readLong();
                            }
                        }


                        // Forced at 100% because the progress updates above stop at 99.
                        showNotification(100, null, context.getResources().getString(R.string.finishing), true);
                        try {
                            // A failure to send "end" is only logged; the files are already
                            // written.
                            outputStream.writeUTF("end");
                            outputStream.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            bis.close();
                            bis = null;
                            socketBos.close();
                            bis = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        showLongToast(context.getResources().getString(R.string.receiving_completed));
                        // The hotspot and the service are shut down only after the streams are
                        // closed.
                        stopReceiving();
                    } catch (IOException e) {
                        if (Thread.currentThread().isInterrupted()) {
                            showLongToast(context.getResources().getString(R.string.receiving_canceled));
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, R.string.receiving_error, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        stopReceiving();
                    } finally {
                        if (socket != null) {
                            try {
                                socket.close();
                                socket = null;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Returns after any accepted sender, whether the transfer succeeded or failed,
                    // so no further candidates are tried.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    userAbort = true;

                } finally {
                    if (socket != null) {
                        try {
                            socket.close();
                            socket = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }


                // Stops trying the remaining IPs after an abort or an interrupt.
                if (userAbort || Thread.currentThread().isInterrupted()) break;


            }

            // Otherwise the outer loop rescans the ARP table and tries the candidates again.
            if (userAbort || Thread.currentThread().isInterrupted()) {
                break;
            }
        }

    }

}
