/*
 * Checks the two force-stop dialog activities that transfer notifications open. Both use
 * notification id 7. Cancel only finishes the dialog, leaving the service and the notification.
 * Force stop stops the matching service, cancels notification 7 and finishes. The receiving test
 * runs the real Wifi_Client_receivingService with its neighbour table pointed at a temporary file,
 * and it must end both the service and the receiver thread.
 */
package quavero.appsshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** The force-stop dialogs opened from the transfer notifications. */
@RunWith(RobolectricTestRunner.class)
public class ForceStopTest {
    Application app;
    ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Taps the dialog's button with the given text (its hint text names the button too). */
    private static void tap(Activity dialog, String text) {
        // The hint text also contains the button's words, so only Button matches are clicked.
        // Idling the main looper then runs the work the click posted, such as finishing or
        // stopping the service.
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button) view.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receivingNotificationOpensDialogWhoseForceStopEndsTheService() throws Exception {
        File arp = File.createTempFile("arp", ".txt");
        arp.deleteOnExit();
        // The table holds only its header row, so no neighbours are listed. The static path is set
        // before the service starts so that the thread reads this file.
        Files.write(arp.toPath(), "IP address       HW type     Flags       HW address            Mask     Device\n".getBytes());
        ReceiverThread.arpTablePath = arp.getAbsolutePath();
        ServiceController<Wifi_Client_receivingService> service =
                Robolectric.buildService(Wifi_Client_receivingService.class).create().startCommand(0, 1);
        // The thread is taken now so that its end can still be checked after the service is
        // destroyed.
        Thread receiver = service.get().receiverThread;
        try {
            assertTrue(Wifi_Client_receivingService.running);
            Notification ready = notifications.getNotification(7);
            assertEquals("Ready for receiving", shadowOf(ready).getContentText().toString());
            // The content intent is the notification's PendingIntent; its saved intent is what a
            // tap would start.
            Intent opened = shadowOf(ready.contentIntent).getSavedIntent();
            assertEquals(Wifi_force_stop_receiving_dialog_Activity.class.getName(), opened.getComponent().getClassName());

            Activity cancel = Robolectric.buildActivity(Wifi_force_stop_receiving_dialog_Activity.class, opened).setup().get();
            tap(cancel, "Cancel");
            assertTrue(cancel.isFinishing());
            // Cancel stops no service and leaves notification 7 in place.
            assertNull(shadowOf(app).getNextStoppedService());
            assertNotNull(notifications.getNotification(7));

            Activity dialog = Robolectric.buildActivity(Wifi_force_stop_receiving_dialog_Activity.class, opened).setup().get();
            tap(dialog, "Force stop");
            assertEquals(Wifi_Client_receivingService.class.getName(),
                    shadowOf(app).getNextStoppedService().getComponent().getClassName());
            assertNull(notifications.getNotification(7));
            assertTrue(dialog.isFinishing());
        } finally {
            // The service is destroyed even when an assertion fails, so neither the running flag
            // nor the thread carries into other tests.
            service.destroy();
        }
        // Destroying the service clears running, and the receiver thread must also finish. The
        // catch replaces a bare timeout with what it means.
        assertTrue(!Wifi_Client_receivingService.running);
        try {
            Ui.waitUntil(() -> !receiver.isAlive());
        } catch (AssertionError e) {
            throw new AssertionError("the receiver thread still scans the neighbour table after the service ended");
        }
    }

    @Test
    public void sendingDialogForceStopEndsTheSendingService() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No sending service runs here, so notification 7 is posted by hand to check that Force
        // stop cancels it.
        manager.notify(7, new Notification.Builder(app).setContentText("Sending").build());

        Activity cancel = Robolectric.buildActivity(Wifi_force_stop_sending_dialog_Activity.class).setup().get();
        tap(cancel, "Cancel");
        assertTrue(cancel.isFinishing());
        assertNull(shadowOf(app).getNextStoppedService());
        assertNotNull(notifications.getNotification(7));

        Activity dialog = Robolectric.buildActivity(Wifi_force_stop_sending_dialog_Activity.class).setup().get();
        tap(dialog, "Force stop");
        // The sending dialog stops Wifi_server_Service rather than the receiving service.
        assertEquals(Wifi_server_Service.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(notifications.getNotification(7));
        assertTrue(dialog.isFinishing());
    }
}
