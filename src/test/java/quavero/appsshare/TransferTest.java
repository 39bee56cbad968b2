/*
 * Runs the real sending and receiving services together in a Robolectric JVM. setUp points the
 * receiver at a neighbour table file listing only 127.0.0.1. startSender drives the
 * hotspot-scanning screen until it starts the sending service, and startReceiver opens the hotspot
 * screen and runs the receiving service until it asks for the acceptance dialog. The tests then
 * accept or refuse in that dialog and check the files, toasts and service stops. Services are
 * built by hand from the intents Robolectric records, and tearDown destroys them and joins their
 * threads.
 */
package quavero.appsshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import dev.funn.R;

/**
 * The sender and the receiver run for real in one JVM over 127.0.0.1:8778, the
 * receiver finding the sender through a neighbour table that lists 127.0.0.1 only.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    Application app;
    File storage;
    File received;
    /**
     * Set only by startSender and startReceiver; tearDown skips whichever stayed null.
     */
    ServiceController<Wifi_server_Service> sender;
    ServiceController<Wifi_Client_receivingService> receiver;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage = Environment.getExternalStorageDirectory();
        received = new File(storage, "appsshare_received");
        File arp = new File(app.getCacheDir(), "arp");
        write(arp, ("IP address       HW type     Flags       HW address            Mask     Device\n"
                + "127.0.0.1        0x1         0x2         02:00:00:00:00:01     *        lo\n").getBytes());
        ReceiverThread.arpTablePath = arp.getAbsolutePath();
        // The selections are static, so they are cleared to keep one test's files out of the next.
        Wifi_select_file_to_send_Activity.selectedFiles.clear();
        Wifi_select_file_to_send_Activity.selectedItems.clear();
    }

    @After
    public void tearDown() throws Exception {
        // Destroying each service and waiting up to 10 seconds for its thread lets the transfer
        // threads end before the next test starts.
        if (receiver != null) {
            receiver.destroy();
            receiver.get().receiverThread.join(10000);
        }
        if (sender != null) {
            sender.destroy();
            sender.get().serverThread.join(10000);
        }
    }

    static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /**
     * Fills the deterministic pattern (byte)(i*31+seed): with seed 1, byte 0 is 1 and byte 1 is
     * 32, and different seeds keep the files apart.
     */
    static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 31 + seed);
        return data;
    }

    /** Joins the receiver's network on the scanning screen, which starts the sending service. */
    private void startSender() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
        Wifi_scaning_hotspots_Activity scan =
                Robolectric.buildActivity(Wifi_scaning_hotspots_Activity.class).setup().get();
        ScanResult result = new ScanResult();
        result.SSID = "Receiver";
        result.BSSID = "02:00:00:00:00:02";
        result.capabilities = "[ESS]";
        // A fake scan result for the receiver's open network, announced by broadcast so the
        // screen's list fills.
        shadowOf(wifi).setScanResults(Arrays.asList(result));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ListView list = scan.findViewById(R.id.listView);
        Ui.waitForRows(list);
        Ui.tapRow(list, 0);

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Receiver");
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = 0x0100007F;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // A COMPLETED supplicant state counts as joined; the screen then starts the sending
        // service and finishes.
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
        Ui.waitUntil(() -> scan.isFinishing());
        // Robolectric only records the start request, so the service is built here from that very
        // intent and started by hand.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(Wifi_server_Service.class.getName(), start.getComponent().getClassName());
        assertEquals("127.0.0.1", start.getStringExtra("ip"));
        sender = Robolectric.buildService(Wifi_server_Service.class, start).create().startCommand(0, 1);
    }

    /** Opens the hotspot screen, which starts the receiving service; returns the dialog's intent. */
    private Intent startReceiver() throws Exception {
        Wifi_start_hotspot_for_receiving_activity hotspot =
                Robolectric.buildActivity(Wifi_start_hotspot_for_receiving_activity.class).setup().get();
        assertTrue(((TextView) hotspot.findViewById(R.id.textView5)).getText().toString()
                .startsWith("Your device name is: "));
        Intent start = shadowOf(app).getNextStartedService();
        receiver = Robolectric.buildService(Wifi_Client_receivingService.class, start).create().startCommand(0, 1);
        Intent[] dialog = new Intent[1];
        // The dialog's intent carries the sender's header, so it is polled for until the receiving
        // thread has read one.
        Ui.waitUntil(() -> (dialog[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Wifi_acceptance_dialogActivity.class.getName(), dialog[0].getComponent().getClassName());
        return dialog[0];
    }

    @Test
    public void sendsFilesAppsAndFolderTreesToTheReceiver() throws Exception {
        File loose = new File(storage, "Download/notes.txt");
        write(loose, bytes(20000, 1));
        File apk = new File(app.getCacheDir(), "base.apk");
        write(apk, bytes(9000, 2));
        File tree = new File(storage, "tree");
        write(new File(tree, "sub/deep.bin"), bytes(70000, 3));
        write(new File(tree, "sub/empty.txt"), new byte[0]);
        new File(tree, "void").mkdirs();
        Wifi_select_file_to_send_Activity.selectedFiles.addAll(Arrays.asList(loose, tree));
        // An app is listed by its label, so the sender names it Zeta.apk rather than base.apk.
        Wifi_select_file_to_send_Activity.selectedItems.add(new FileItem(apk, "Zeta.apk"));

        startSender();
        Intent dialogIntent = startReceiver();
        Wifi_acceptance_dialogActivity dialog =
                Robolectric.buildActivity(Wifi_acceptance_dialogActivity.class, dialogIntent).setup().get();
        // Three items: the loose file, the folder named as a folder, and the app under its label.
        assertEquals(android.os.Build.MODEL + " wants to send you 3 files: \n- notes.txt\n- tree folder\n- Zeta.apk",
                ((TextView) dialog.findViewById(R.id.message_textView2)).getText().toString());
        dialog.on_accept(null);

        // The receiving thread ending marks the transfer done; every check below relies on it.
        Ui.waitUntil(() -> !receiver.get().receiverThread.isAlive());
        assertArrayEquals(bytes(20000, 1), Files.readAllBytes(new File(received, "notes.txt").toPath()));
        assertArrayEquals(bytes(9000, 2), Files.readAllBytes(new File(received, "Zeta.apk").toPath()));
        assertArrayEquals(bytes(70000, 3), Files.readAllBytes(new File(received, "tree/sub/deep.bin").toPath()));
        // Empty files and empty folders inside a tree must arrive too, not only files with bytes.
        assertEquals(0, new File(received, "tree/sub/empty.txt").length());
        assertTrue(new File(received, "tree/sub/empty.txt").isFile());
        assertTrue(new File(received, "tree/void").isDirectory());
        assertEquals(Wifi_Client_receivingService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        Ui.waitUntil(() -> shadowOf(sender.get()).isStoppedBySelf());
        Ui.waitUntil(() -> ShadowToast.showedToast("Sending completed"));
    }

    @Test
    public void hotspotRingStaysFadedUntilItLeavesTheScreen() {
        Hot_spot_surface_view rings = new Hot_spot_surface_view(app, null);
        Hot_spot_surface_view.Circle ring = rings.new Circle(new Canvas(Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888)));
        // After 199 frames the ring is still on screen, and its paint must still have alpha 0.
        for (int frame = 0; frame < 199; frame++) ring.draw(); // its top reaches the edge at 200
        assertEquals(0, Color.alpha(ring.paint.getColor()));
    }

    @Test
    public void refusingTheTransferStopsTheSender() throws Exception {
        File loose = new File(storage, "Download/notes.txt");
        write(loose, bytes(100, 1));
        Wifi_select_file_to_send_Activity.selectedFiles.add(loose);
        startSender();
        Wifi_acceptance_dialogActivity dialog = Robolectric.buildActivity(
                Wifi_acceptance_dialogActivity.class, startReceiver()).setup().get();
        // Refusing must make the sender stop itself with a toast, and nothing may be written.
        dialog.on_cancel(null);

        Ui.waitUntil(() -> shadowOf(sender.get()).isStoppedBySelf());
        Ui.waitUntil(() -> ShadowToast.showedToast("The receiving device cancelled receiving"));
        assertFalse(new File(received, "notes.txt").exists());
    }

    @Test
    public void receiverSkipsAPeerWithoutTheGreetingAndKeepsNamesInsideItsFolder() throws Exception {
        // The fake peer takes the port the sender would use, on the address the neighbour table
        // lists, so the receiver dials it.
        try (ServerSocket peer = new ServerSocket(8778, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
            Thread fake = new Thread(() -> {
                try {
                    // The first connection sends text without the expected header and closes; the
                    // receiver has to skip it and dial again.
                    try (Socket stranger = peer.accept()) {
                        new DataOutputStream(stranger.getOutputStream()).writeUTF("Phone says hello 1 items");
                    }
                    try (Socket socket = peer.accept()) {
                        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                        // The second connection sends a proper header, then numbers and a name
                        // that climbs out of the receive folder with ../, followed by five bytes.
                        out.writeUTF("Phone wants to send you 1 items: escape.txt , ----------");
                        out.writeLong(5);
                        out.writeInt(1);
                        out.writeLong(5);
                        out.writeUTF("../escape.txt");
                        out.write(new byte[5]);
                        out.flush();
                        // Waits for the receiver's reply; if the receiver closes the socket
                        // instead, the IOException ends the thread quietly.
                        new DataInputStream(socket.getInputStream()).readUTF();
                    }
                } catch (IOException e) {
                    // the receiver closed the connection
                }
            });
            fake.start();
            Intent dialogIntent = startReceiver();
            // The dialog carries the second header, which shows the first peer was passed over.
            assertEquals("Phone wants to send you 1 items: escape.txt , ----------",
                    dialogIntent.getStringExtra("H_M"));
            Robolectric.buildActivity(Wifi_acceptance_dialogActivity.class, dialogIntent).setup().get()
                    .on_accept(null);
            Ui.waitUntil(() -> !receiver.get().receiverThread.isAlive());
            fake.join(10000);
        }
        Ui.waitUntil(() -> ShadowToast.showedToast("Receiving error"));
        // escape.txt would land in storage, one level above the receive folder; it must not exist,
        // and the receiver reports an error instead.
        assertFalse(new File(storage, "escape.txt").exists());
    }
}
