/*
 * Runs the Music, Videos and Images tabs, pages 1 to 3 of MainActivity's pager, against
 * MediaProvider. MediaProvider is registered under MediaStore's media authority and answers from
 * the static ROWS table. Each test fills ROWS through media and sets preferences, then openTab
 * builds the activity and waits for the chosen list. Checks cover sorting, size text, search,
 * ticks that survive a reload, sharing, opening by long press, rotated thumbnails, loading after
 * the activity is destroyed, and ThumbnailLoader's decoding and sample size. ROWS and gate are
 * static, so setUp resets both.
 */
package quavero.appsshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import dev.funn.R;

/** The Music, Videos and Images tabs list, search, tick, share and open media. */
@RunWith(RobolectricTestRunner.class)
public class MediaTabsTest {
    /** The device's MediaStore: rows of DISPLAY_NAME, SIZE, DATA per content URI, unsorted. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Keyed by content URI, so the external and internal tables of each media type stay apart.
         * Each row holds name, size and path in that order.
         */
        static final Map<Uri, List<Object[]>> ROWS = new HashMap<>();
        /** Holds every query until opened, as a slow device does. */
        static CountDownLatch gate = new CountDownLatch(0);

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            try {
                // A latch at 0 passes at once. If the gate is never opened, the wait ends after 10
                // seconds and the query answers anyway.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Each requested column is looked up by name among the three stored ones, so the
            // projection may name only DISPLAY_NAME, SIZE and DATA. Selection, arguments and sort
            // order are ignored.
            MatrixCursor cursor = new MatrixCursor(projection);
            // A URI with no rows gives an empty cursor.
            for (Object[] row : ROWS.getOrDefault(uri, new ArrayList<>())) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row[Arrays.asList(MediaStore.MediaColumns.DISPLAY_NAME,
                            MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATA).indexOf(projection[i])];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        /**
         * The remaining operations do nothing and return null or 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    Application app;
    File storage;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage = Environment.getExternalStorageDirectory();
        MediaProvider.ROWS.clear();
        MediaProvider.gate = new CountDownLatch(0);
        // Registering under the media authority routes the app's MediaStore queries to this
        // provider.
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
    }

    private static void media(Uri uri, String name, long size, String path) {
        // Appends a row for the URI, creating its list on first use.
        MediaProvider.ROWS.computeIfAbsent(uri, u -> new ArrayList<>()).add(new Object[] {name, size, path});
    }

    private void setting(String key) {
        // commit stores the value synchronously, before any activity or reload reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, true).commit();
    }

    /** Starts the app, taps tab i and returns its list once loaded. */
    private ListView openTab(int i) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(i).performClick();
        ListView list = page().findViewById(R.id.listView1);
        Ui.waitForRows(list);
        return list;
    }

    /**
     * Returns the first VISIBLE child of the pager, taken as the page on screen.
     */
    private View page() {
        ViewGroup pager = activity.findViewById(R.id.viewpager11);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getVisibility() == View.VISIBLE) return pager.getChildAt(i);
        }
        throw new AssertionError("no page shown");
    }

    private String shareLabel() {
        return ((Button) page().findViewById(R.id.button1)).getText().toString();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((MediaEntry) list.getItemAtPosition(i)).name);
        return names;
    }

    /**
     * Child views cover only the visible rows, so the adapter position is shifted by the first
     * visible one.
     */
    private static View row(ListView list, int position) {
        shadowOf(list).populateItems();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps Share: the chooser sends the files as the type, and the rows show no ticks after. */
    private void assertShares(ListView list, String type, Uri... files) {
        page().findViewById(R.id.button1).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertFalse(((CheckBox) row(list, i).findViewById(R.id.checkBox1)).isChecked());
        }
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(type, send.getType());
        assertEquals(Arrays.asList(files), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    /** Long-presses the row: the file is opened for viewing as the type, and stays unticked. */
    private void assertOpens(ListView list, int position, Uri file, String type) {
        Ui.longPressRow(list, position);
        assertFalse(((CheckBox) row(list, position).findViewById(R.id.checkBox1)).isChecked());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(file, view.getData());
        assertEquals(type, view.getType());
    }

    private static Uri file(String path) {
        return Uri.fromFile(new File(path));
    }

    @Test
    public void musicTabListsSearchesTicksSharesAndPlaysAudio() throws Exception {
        File cherry = new File(storage, "Music/cherry.ogg");
        cherry.getParentFile().mkdirs();
        cherry.createNewFile();
        String banana = storage + "/Music/Banana.mp3";
        String apple = storage + "/Music/apple.mp3";
        media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Banana.mp3", 2048, banana);
        // A null display name: the list shows cherry.ogg, the last part of the path, instead.
        media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, 5120, cherry.getPath());
        media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "apple.mp3", 2 * 1048576, apple);
        media(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "ring.ogg", 1024, "/system/media/ring.ogg");
        // The system-audio setting adds the internal ring.ogg to the list.
        setting("show_system_audio_pref_key");
        ListView list = openTab(1);

        // Names sort ignoring case. 2·1048576 bytes reads 2.0 MB, while 2048 bytes reads 2 KB.
        assertEquals(Arrays.asList("apple.mp3", "Banana.mp3", "cherry.ogg", "ring.ogg"), names(list));
        assertEquals("apple.mp3\nSize:2.0 MB", ((TextView) row(list, 0).findViewById(R.id.textView1)).getText().toString());
        assertEquals("Banana.mp3\nSize:2 KB", ((TextView) row(list, 1).findViewById(R.id.textView1)).getText().toString());

        EditText search = page().findViewById(R.id.editText1);
        // AN matches only Banana.mp3.
        search.setText("AN");
        assertEquals(Arrays.asList("Banana.mp3"), names(list));
        search.setText("");
        assertEquals(4, list.getAdapter().getCount());

        Ui.tapRow(list, 0);
        Ui.tapRow(list, 2);
        assertEquals("Share (2)", shareLabel());
        assertShares(list, "audio/*", file(apple), Uri.fromFile(cherry));
        // After returning from the chooser, the button has lost its count.
        controller.pause().resume(); // back from the chooser
        assertEquals("Share", shareLabel());

        assertOpens(list, 3, file("/system/media/ring.ogg"), "audio/*");
    }

    @Test
    public void videosTabReloadsWithInternalSettingAndSharesTickedVideos() throws Exception {
        media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "zoo.mp4", 3072, "/v/zoo.mp4");
        media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Clip.mp4", 1024, "/v/Clip.mp4");
        media(MediaStore.Video.Media.INTERNAL_CONTENT_URI, "alarm.3gp", 512, "/i/alarm.3gp");
        // Internal videos are left out by default, leaving Clip and zoo in case-insensitive order.
        ListView list = openTab(2);
        assertEquals(Arrays.asList("Clip.mp4", "zoo.mp4"), names(list));

        // With nothing ticked, Share only shows a toast and no chooser starts.
        page().findViewById(R.id.button1).performClick();
        assertEquals("Please select one item at least", Ui.lastToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        Ui.tapRow(list, 0);

        setting("show_internal_storage_videos_pref_key");
        controller.pause().resume(); // back from the settings screen
        // Resuming reloads the list with internal videos, giving 3 rows.
        Ui.waitUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("alarm.3gp", "Clip.mp4", "zoo.mp4"), names(list));
        // 512 bytes is shown as 0 KB.
        assertEquals("alarm.3gp\nSize:0 KB", ((TextView) row(list, 0).findViewById(R.id.textView1)).getText().toString());

        // Row 0 is now alarm.3gp, and the tap ticks it.
        Ui.tapRow(list, 0);
        Ui.tapRow(list, 1); // Clip, ticked before the reload, unticks
        assertEquals("Share (1)", shareLabel());
        assertShares(list, "video/*", file("/i/alarm.3gp"));
        assertEquals("Share", shareLabel());

        // Row 2 is zoo.mp4.
        assertOpens(list, 2, file("/v/zoo.mp4"), "video/*");
    }

    @Test
    public void imagesTabShowsRotatedThumbnailsAndSharesTickedImages() throws Exception {
        File photo = new File(storage, "DCIM/photo.jpg");
        photo.getParentFile().mkdirs();
        // A 400×200 JPEG tagged with a 90° EXIF rotation, so an upright thumbnail is twice as tall
        // as it is wide.
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "photo.jpg", photo.length(), photo.getPath());
        // Nothing exists at this path, so the row keeps the default image.
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "b.png", 4096, storage + "/gone/b.png");
        ListView list = openTab(3);
        assertEquals(Arrays.asList("b.png", "photo.jpg"), names(list));

        ImageView thumb = row(list, 1).findViewById(R.id.imageView1);
        // Thumbnails decode off the main thread. The loop gives up after 100 rounds of idling the
        // main looper and a short sleep, or ends earlier once a bitmap taller than 48 px appears.
        for (int i = 0; i < 100 && !(thumb.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getHeight() > 48); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        Bitmap bitmap = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        assertEquals(bitmap.getWidth() * 2, bitmap.getHeight()); // turned upright
        ImageView missing = row(list, 0).findViewById(R.id.imageView1);
        assertEquals(R.drawable.image_default, shadowOf(missing.getDrawable()).getCreatedFromResId());

        Ui.tapRow(list, 1);
        assertEquals("Share (1)", shareLabel());
        assertShares(list, "image/*", Uri.fromFile(photo));
        assertOpens(list, 1, Uri.fromFile(photo), "image/*");
    }

    @Test
    public void listsStillFillWhenTheScreenIsLeftWhileTheyLoad() throws Exception {
        media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "a.mp3", 1, "/m/a.mp3");
        media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "b.mp4", 1, "/m/b.mp4");
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "c.png", 1, "/m/c.png");
        // A latch at 1 holds every query until it is released.
        MediaProvider.gate = new CountDownLatch(1);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup pager = controller.get().findViewById(R.id.viewpager11);
        List<ListView> lists = new ArrayList<>();
        // The three lists are taken before the activity is destroyed, because they cannot be
        // looked up afterwards.
        for (int tab = 1; tab <= 3; tab++) lists.add(pager.getChildAt(tab).findViewById(R.id.listView1));
        controller.pause().stop().destroy(); // rotated or left before the queries answer
        // The queries now answer after the activity is gone, and each list must still fill.
        MediaProvider.gate.countDown();
        for (ListView list : lists) Ui.waitForRows(list);
    }

    @Test
    public void thumbnailLoaderDecodesARequestThatHasNoView() throws Exception {
        File photo = new File(storage, "DCIM/plain.jpg");
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The request has no view, asks for 10×10, and points at a 40×20 JPEG.
        ThumbnailHolder request = new ThumbnailHolder(null, 10, 10, photo.getPath());
        // run executes synchronously on the test thread. Idling the main looper then runs anything
        // the loader posted through the handler.
        new ThumbnailLoader(new Handler(Looper.getMainLooper()), request).run();
        shadowOf(Looper.getMainLooper()).idle();
        // The full width of 40 means a 10×10 request on this image applies no downsampling.
        assertEquals(40, request.bitmap.getWidth());
    }

    @Test
    public void thumbnailSampleSizeKeepsBothHalvesAboveTheRequest() {
        // Computing a sample size needs neither a handler nor a request.
        ThumbnailLoader loader = new ThumbnailLoader(null, null);
        // The expected values fit doubling while both halves, divided by the size, stay above 200.
        // For 4000×3000 the halves are 2000 and 1500, allowing 2, 4 and 8, and at 8 the shorter
        // half gives 187.
        assertEquals(8, loader.calculateInSampleSize(bounds(4000, 3000), 200, 200));
        assertEquals(1, loader.calculateInSampleSize(bounds(100, 100), 200, 200));
        // At 400×400 the halves are exactly 200, which is not above 200, so the size stays 1. At
        // 800×800 the halves of 400 allow 2.
        assertEquals(1, loader.calculateInSampleSize(bounds(400, 400), 200, 200));
        assertEquals(2, loader.calculateInSampleSize(bounds(800, 800), 200, 200));
        // The height half of 150 is already below 200, so a long, thin image gets 1.
        assertEquals(1, loader.calculateInSampleSize(bounds(4000, 300), 200, 200));
    }

    /**
     * Fills only outWidth and outHeight, the fields a bounds-only decode would set.
     */
    private static BitmapFactory.Options bounds(int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return options;
    }
}
