/*
 * Launches MainActivity under Robolectric as a JUnit test and waits while any progress bar is
 * showing. It then lays the window out at 480 by 800 pixels, prints the visible text views as an
 * indented tree and draws the window into a PNG. main runs the test through JUnitCore, so the
 * process exits with 0 only when the test passed. The waiting, layout, printing and drawing run in
 * that order because printing and drawing need a loaded, laid-out screen.
 */
package quavero.appsshare;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as the device would: MainActivity under Robolectric, prints the screen's texts
 * and writes target/screenshot.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        // At most 100 rounds of 100 ms, so about 10 seconds; each round idles the main looper so
        // results posted by worker threads reach the views.
        for (int i = 0; i < 100 && loading(decor); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // EXACTLY specs fix the window at 480 by 800 whatever its content asks for; layout must
        // follow before anything is drawn.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        print(decor, "");
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }

    private static boolean loading(View view) {
        if (view instanceof ProgressBar && view.isShown()) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (loading(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }

    private static void print(View view, String indent) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0) text = ((TextView) view).getHint();
            // A checkbox or switch shows its state as [x] or [ ] instead of its label.
            if (view instanceof CompoundButton) text = ((CompoundButton) view).isChecked() ? "[x]" : "[ ]";
            System.out.println(indent + view.getClass().getSimpleName() + ": "
                    + String.valueOf(text).replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are indented two more spaces only under a group with an id; groups
                // without an id add no depth.
                print(((ViewGroup) view).getChildAt(i), indent + (view.getId() == View.NO_ID ? "" : "  "));
            }
        }
    }
}
