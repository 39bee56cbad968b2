/*
 * Drives the Files tab, the fifth page of MainActivity's pager, over a small tree on mounted
 * external storage: two files at the root and a Docs folder holding three. It checks sorting, size
 * text, entering and leaving a folder with the parent button, search within a folder, ticks that
 * persist across folders, opening by long press, and sharing every ticked file. setUp builds the
 * tree before the activity starts, so the first listing sees it.
 */
package quavero.appsshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dev.funn.R;

/** The Files tab browses storage, searches a folder, ticks, shares and opens files. */
@RunWith(RobolectricTestRunner.class)
public class FilesTabTest {
    MainActivity activity;
    View page;
    ListView list;
    File root;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root = Environment.getExternalStorageDirectory();
        // apple.txt is 2048 bytes, shown as 2 KB; big.bin is 2·1048576 bytes, shown as 2.0 MB.
        write(new File(root, "apple.txt"), 2048);
        write(new File(root, "big.bin"), 2 * 1048576);
        new File(root, "Docs").mkdirs();
        write(new File(root, "Docs/notes.txt"), 10);
        write(new File(root, "Docs/Report.pdf"), 10);
        // The .qqq9 extension maps to no MIME type, which the long-press check relies on.
        write(new File(root, "Docs/data.qqq9"), 10);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(4).performClick();
        page = ((ViewGroup) activity.findViewById(R.id.viewpager11)).getChildAt(4);
        list = page.findViewById(R.id.listView1);
        Ui.waitForRows(list);
    }

    /**
     * setLength gives the file an exact size without writing any content.
     */
    private static void write(File file, long length) throws Exception {
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(length);
        }
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Items are File objects, so their names are compared.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((File) list.getItemAtPosition(i)).getName());
        return names;
    }

    private View row(int position) {
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private String shareLabel() {
        return ((Button) page.findViewById(R.id.button1)).getText().toString();
    }

    @Test
    public void browsesFoldersTicksSharesAndOpensFiles() throws Exception {
        // Names sort ignoring case, so Docs follows apple.txt and big.bin. A folder shows no size,
        // no checkbox and a folder icon, and the parent button is hidden at the root.
        assertEquals(Arrays.asList("apple.txt", "big.bin", "Docs"), names());
        assertEquals("apple.txt\n2 KB", ((TextView) row(0).findViewById(R.id.textView1)).getText().toString());
        assertEquals("big.bin\n2.0 MB", ((TextView) row(1).findViewById(R.id.textView1)).getText().toString());
        assertEquals("Docs", ((TextView) row(2).findViewById(R.id.textView1)).getText().toString());
        assertEquals(View.GONE, row(2).findViewById(R.id.checkBox1).getVisibility());
        assertEquals(R.drawable.folder, shadowOf(((ImageView) row(2).findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());
        View parent = page.findViewById(R.id.imageButton1);
        assertEquals(View.GONE, parent.getVisibility());

        // Tapping a folder opens it instead of ticking it. Inside, data, notes and Report sort
        // ignoring case.
        Ui.tapRow(list, 2);
        assertEquals(Arrays.asList("data.qqq9", "notes.txt", "Report.pdf"), names());
        assertEquals(View.VISIBLE, parent.getVisibility());
        EditText search = page.findViewById(R.id.editText2);
        search.setText("REP");
        assertEquals(Arrays.asList("Report.pdf"), names());
        search.setText("");
        assertEquals(3, list.getAdapter().getCount());
        // Row 2 is Report.pdf, and tapping a file ticks it.
        Ui.tapRow(list, 2);
        assertEquals("Share (1)", shareLabel());

        // A long press views the file with the MIME type from its extension. data.qqq9 has no
        // known type, so a toast appears and nothing is started.
        Ui.longPressRow(list, 2);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(new File(root, "Docs/Report.pdf")), open.getData());
        assertEquals("application/pdf", open.getType());
        Ui.longPressRow(list, 0);
        assertEquals("No app can open this file", Ui.lastToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The parent button returns to the root and hides again. Report.pdf keeps its tick, so
        // ticking apple.txt brings the count to 2.
        parent.performClick();
        assertEquals(Arrays.asList("apple.txt", "big.bin", "Docs"), names());
        assertEquals(View.GONE, parent.getVisibility());
        Ui.tapRow(list, 0);
        assertEquals("Share (2)", shareLabel());
        page.findViewById(R.id.button1).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("*/*", send.getType());
        assertEquals(Arrays.asList(Uri.fromFile(new File(root, "Docs/Report.pdf")), Uri.fromFile(new File(root, "apple.txt"))),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals("Share", shareLabel());
        assertFalse(((CheckBox) row(0).findViewById(R.id.checkBox1)).isChecked());
    }
}
