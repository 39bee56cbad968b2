/*
 * Opens the Wi-Fi start screen and taps its two buttons. Send opens the file picker. Receive
 * depends on the static Wifi_Client_receivingService.running flag: it opens the hotspot screen
 * when the flag is false and a warning dialog when it is true. Each test sets the flag, and
 * tearDown resets it because it is shared static state.
 */
package quavero.appsshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Wi-Fi start screen opens the send or receive side. */
@RunWith(RobolectricTestRunner.class)
public class WifiStartTest {

    @After
    public void tearDown() {
        Wifi_Client_receivingService.running = false;
    }

    private static void click(android.view.View button) {
        // Idles the main looper so work posted by the click, such as dismissing the dialog, runs
        // before the checks.
        button.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private ViewGroup start() {
        Wifi_startingActivity activity = Robolectric.buildActivity(Wifi_startingActivity.class).setup().get();
        // Returns the activity's content frame; the tests read its first child as the screen's
        // layout, whose first two children are the Send and Receive buttons.
        return (ViewGroup) activity.findViewById(android.R.id.content);
    }

    @Test
    public void sendAndReceiveOpenTheirScreens() {
        Application app = RuntimeEnvironment.getApplication();
        Wifi_Client_receivingService.running = false;
        ViewGroup screen = (ViewGroup) start().getChildAt(0);
        assertEquals("Send", ((Button) screen.getChildAt(0)).getText().toString());
        assertEquals("Receive", ((Button) screen.getChildAt(1)).getText().toString());

        // Each recorded start is consumed by getNextStartedActivity, so the second check sees only
        // the Receive tap.
        screen.getChildAt(0).performClick();
        assertEquals(Wifi_select_file_to_send_Activity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        screen.getChildAt(1).performClick();
        assertEquals(Wifi_start_hotspot_for_receiving_activity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void receiveWhileReceivingOffersCancelOrForceStop() {
        Application app = RuntimeEnvironment.getApplication();
        Wifi_Client_receivingService.running = true;
        ViewGroup screen = (ViewGroup) start().getChildAt(0);

        screen.getChildAt(1).performClick();
        // With a receive already running, the tap starts nothing and shows the dialog instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Warning", shadowOf(dialog).getTitle().toString());
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Force stop", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // The positive button, labelled Cancel, only dismisses the dialog; no service is stopped.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(!dialog.isShowing());
        assertNull(shadowOf(app).getNextStoppedService());

        screen.getChildAt(1).performClick();
        // Force stop, the negative button, stops the receiving service and still opens no screen.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(Wifi_Client_receivingService.class.getName(), stopped.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
