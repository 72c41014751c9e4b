/*
 * Drives the music picker under Robolectric by walking the app through its real screens, with a
 * local CdnServer serving the files under stubs/cdn for the whole class. Before each test, phone
 * media is rebuilt: registered files, a MediaStore provider answering queries, and durations for
 * the shadow media player. The downloaded track and the favourites file are also deleted.
 * openMusic goes from launch through album, trim and editor to the picker and returns a Screens
 * holder. Tests then act on pager pages and rows through helpers that poll with waitFor. Activity
 * results are routed back by hand with receiveResult, from phone list to picker and from picker to
 * editor.
 */
package com.prilaren.indie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.cdnserver.CdnServer;
import com.prilaren.indie.AppHost;
import com.prilaren.indie.bean.Music;
import com.prilaren.indie.billing.ConfigManager;
import com.prilaren.indie.billing.ResourceCache;
import com.prilaren.indie.device.MediaDevice;
import com.prilaren.indie.view.WaveView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The music picker reached from the editor's music panel: library pages, download from the CDN,
 * preview, favourites, use, the Pro gate, and import from the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    /**
     * Path relative to cdnRoot; the download test compares the saved file's length against it and
     * looks for it, with a leading slash, in the server's request log.
     */
    private static final String TRACK = "intromaker/purchase/sound_c/chill_morning.m4a";
    /**
     * Shared by every test in the class; started once in startCdn and stopped once in stopCdn.
     */
    private static CdnServer cdn;
    private static final File cdnRoot = new File("stubs/cdn");

    /**
     * Rebuilt before each test; import tests compare the picked path to it, and the
     * unsupported-format test writes its file into the same folder.
     */
    private File phoneAudio;

    /** The CDN stand-in serves stubs/cdn as shipped, with the free track "chill_morning" (a 3 s tone). */
    @BeforeClass
    public static void startCdn() throws IOException {
        // The address in use is read back through baseUrl() rather than assumed from the 0 passed
        // here.
        cdn = CdnServer.start(cdnRoot, 0);
        System.setProperty("cdn_server", cdn.baseUrl());
    }

    @AfterClass
    public static void stopCdn() {
        // Cleared before stopping, so later test classes in the same JVM do not see the address of
        // a server that is gone.
        System.clearProperty("cdn_server");
        cdn.stop();
    }

    /** The phone holds a video in DCIM/Camera and a song in Music, listed by MediaStore; its player plays any real file. */
    @Before
    public void phoneMedia() throws IOException {
        File ext = Environment.getExternalStorageDirectory();
        // The album screen needs this video as its first item, which openMusic taps to reach the
        // trim screen.
        MediaDevice.register(MediaDevice.makeVideo(new File(ext, "DCIM/Camera/clip.mp4"), 3, true));
        phoneAudio = MediaDevice.makeAudio(new File(ext, "Music/Sea Song.m4a"), 4);
        MediaDevice.register(phoneAudio);
        // A fresh ArrayList each test, not the immutable singleton, because
        // phoneAudioInUnsupportedFormatIsRefused adds a second file; rebuilding it keeps that file
        // out of later tests.
        PhoneMediaStore.audio = new ArrayList<>(Collections.singletonList(phoneAudio));
        // "media" is the MediaStore authority, so resolver queries on MediaStore URIs reach
        // PhoneMediaStore.query.
        Robolectric.setupContentProvider(PhoneMediaStore.class, "media");
        // Maps a player's data source, read from its private dataSource field, to registered media
        // info; unknown sources give null. Microseconds become milliseconds, e.g. 3,000,000 µs
        // gives 3000, and the second argument of 0 means no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            MediaDevice.Info info = MediaDevice.info(ReflectionHelpers.getField(source, "dataSource"));
            return info == null ? null : new ShadowMediaPlayer.MediaInfo((int) (info.durationUs / 1000), 0);
        });
        AppHost.grantPermissions();
        // Each test starts with nothing downloaded and no favourites.
        ResourceCache.getInstance().getMusicFile("chill_morning").delete();
        new File(ConfigManager.musicsDir, "favorites_musics.json").delete();
    }

    @Test
    public void libraryShowsCategoryTabsAndOnePagePerCategory() throws Exception {
        Activity music = openMusic().picker;
        RecyclerView tabs = music.findViewById(R.id.rv_categories);
        ViewPager pager = music.findViewById(R.id.vp_musics);
        // More than two tab children must exist before position 2 is looked up and clicked below.
        waitFor(() -> AppHost.onMain(() -> pager.getAdapter() != null && tabs.getChildCount() > 2) ? true : null);
        assertEquals(3, (int) AppHost.onMain(() -> tabs.getAdapter().getItemCount()));
        assertEquals("Chill", AppHost.onMain(() -> rowText(tabs, 1, R.id.tv_category)));
        AppHost.onMain(() -> tabs.findViewHolderForAdapterPosition(2).itemView.performClick());
        // Lets the click's page change run before the current item is read.
        AppHost.idle(500);
        assertEquals(2, (int) AppHost.onMain(pager::getCurrentItem));
        // Page 2 is polled until it has laid out rows, since a page can exist before its list is
        // filled.
        RecyclerView page = waitFor(() -> AppHost.onMain(() -> page(pager, 2).getChildCount() > 0 ? page(pager, 2) : null));
        assertEquals("Run Along", AppHost.onMain(() -> rowText(page, 0, R.id.tv_name)));
    }

    @Test
    public void freeTrackDownloadsFromCdnIntoMusicsFolder() throws Exception {
        Activity music = openMusic().picker;
        RecyclerView page = showPage(music, 1);
        File file = ResourceCache.getInstance().getMusicFile("chill_morning");
        // Row 0 of the Chill page is chill_morning, the file checked below.
        AppHost.onMain(() -> row(page, 0).findViewById(R.id.iv_download).performClick());
        // Matching the full length, not just existence, keeps a partly written file from counting
        // as downloaded.
        waitFor(() -> file.isFile() && file.length() == new File(cdnRoot, TRACK).length() ? true : null);
        // Proves the bytes came over HTTP from the server, not from a local copy.
        assertTrue(cdn.requestedPaths().contains("/" + TRACK));
        waitFor(() -> AppHost.onMain(() -> row(page, 0).findViewById(R.id.iv_select).getVisibility() == View.VISIBLE) ? true : null);
    }

    @Test
    public void previewPlaysTrackAndResumesFromSeekPosition() throws Exception {
        // Pre-copying the track makes the row tap start a preview instead of a download.
        downloaded("chill_morning");
        Activity music = openMusic().picker;
        RecyclerView page = showPage(music, 1);
        AppHost.onMain(() -> row(page, 0).performClick());
        // A selected play icon is the row's playing state; the same check reads pause as not
        // selected.
        waitFor(() -> AppHost.onMain(() -> row(page, 0).findViewById(R.id.iv_play).isSelected()) ? true : null);
        assertEquals(View.VISIBLE, (int) AppHost.onMain(() -> row(page, 0).findViewById(R.id.rl_play_panel).getVisibility()));
        // Dragging the seek bar pauses; play resumes from the dragged point.
        AppHost.onMain(() -> {
            SeekBar bar = row(page, 0).findViewById(R.id.seekbar_play);
            // Progress is set first, then the tracking-start callback is invoked, as a drag would
            // do; the assertion message reads progress as a percentage.
            bar.setProgress(50);
            ReflectionHelpers.callInstanceMethod(bar, "onStartTrackingTouch");
            return null;
        });
        waitFor(() -> AppHost.onMain(() -> !row(page, 0).findViewById(R.id.iv_play).isSelected()) ? true : null);
        AppHost.onMain(() -> row(page, 0).findViewById(R.id.iv_play).performClick());
        waitFor(() -> AppHost.onMain(() -> row(page, 0).findViewById(R.id.iv_play).isSelected()) ? true : null);
        int percent = AppHost.onMain(() -> ((SeekBar) row(page, 0).findViewById(R.id.seekbar_play)).getProgress());
        // Any value at or above 45 passes, so playback moving forward after resuming is allowed; a
        // restart from zero would fail.
        assertTrue("resumed near the middle, at " + percent + "%", percent >= 45);
    }

    @Test
    public void favouriteIsKeptForTheNextVisit() throws Exception {
        Screens screens = openMusic();
        RecyclerView page = showPage(screens.picker, 1);
        // Row 1 of the Chill page is chill_evening, shown as "Evening Breeze" later.
        AppHost.onMain(() -> row(page, 1).findViewById(R.id.iv_favorite).performClick());
        assertTrue(AppHost.onMain(() -> row(page, 1).findViewById(R.id.iv_favorite).isSelected()));
        AppHost.onMain(() -> screens.picker.findViewById(R.id.iv_back).performClick());
        assertTrue(screens.picker.isFinishing());
        // Runs the picker through pause, stop and destroy, so favourites written in any of those
        // callbacks reach disk before the file is polled.
        AppHost.onMain(() -> screens.pickerController.pause().stop().destroy());
        File saved = new File(ConfigManager.musicsDir, "favorites_musics.json");
        // Waits for the file to exist and name the track, since the write may finish after destroy
        // returns.
        waitFor(() -> saved.isFile() && new String(Files.readAllBytes(saved.toPath())).contains("chill_evening") ? true : null);

        // A later visit (a new picker, reading the saved file) lists it on the Favorite page.
        Activity again = AppHost.start(screens.pickerRequest).get();
        RecyclerView favourites = showPage(again, 0);
        // Exactly one favourite is expected, which relies on phoneMedia having deleted the file
        // before the test.
        assertEquals(1, (int) AppHost.onMain(() -> favourites.getAdapter().getItemCount()));
        assertEquals("Evening Breeze", AppHost.onMain(() -> rowText(favourites, 0, R.id.tv_name)));
        assertTrue(AppHost.onMain(() -> row(favourites, 0).findViewById(R.id.iv_favorite).isSelected()));
    }

    @Test
    public void usingTrackReturnsItToEditorWithItsWaveform() throws Exception {
        File track = downloaded("chill_morning");
        Screens screens = openMusic();
        RecyclerView page = showPage(screens.picker, 1);
        AppHost.onMain(() -> row(page, 0).findViewById(R.id.iv_select).performClick());
        assertTrue(screens.picker.isFinishing());
        // The picker hands back its choice as the "music" extra of its result intent; the path
        // must be the cached download.
        Music picked = shadowOf(screens.picker).getResultIntent().getParcelableExtra("music");
        assertEquals(track.getPath(), picked.path);
        // The editor sees the result only once it is routed by hand.
        returnResult(screens);
        assertWaveform(screens.edit);
        assertEquals("Morning Walk", musicTitle(screens.edit));
    }

    @Test
    public void lockedTrackOpensProPage() throws Exception {
        Activity music = openMusic().picker;
        RecyclerView page = showPage(music, 1);
        // Row 2 is chill_night; tapping it must open VipActivity and must not download the file.
        AppHost.onMain(() -> row(page, 2).performClick());
        Intent next = shadowOf(music).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(VipActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(ResourceCache.getInstance().getMusicFile("chill_night").exists());
    }

    @Test
    public void importedPhoneAudioReturnsThroughPickerToEditor() throws Exception {
        Screens screens = openMusic();
        AppHost.onMain(() -> screens.picker.findViewById(R.id.ll_import_music).performClick());
        // Started for result, so the request intent can later be matched in receiveResult.
        Intent request = shadowOf(screens.picker).getNextStartedActivityForResult().intent;
        assertEquals(PhoneSoundActivity.class.getName(), request.getComponent().getClassName());
        Activity phone = AppHost.start(request).get();
        RecyclerView list = phone.findViewById(R.id.recycler_view);
        waitFor(() -> AppHost.onMain(() -> list.getChildCount()) > 0 ? true : null);
        assertEquals("Sea Song", AppHost.onMain(() -> rowText(list, 0, R.id.title_label)));
        // Preview: tapping the row plays the file.
        AppHost.onMain(() -> row(list, 0).performClick());
        waitFor(() -> {
            // The adapter's private player field is polled until it exists and reports playing.
            MediaPlayer player = ReflectionHelpers.getField(list.getAdapter(), "player");
            return player != null && AppHost.onMain(player::isPlaying) ? true : null;
        });
        AppHost.onMain(() -> row(list, 0).findViewById(R.id.add_btn).performClick());
        assertTrue(phone.isFinishing());
        AppHost.onMain(() -> {
            // Routes the phone list's result to the picker, which should then finish with its own
            // result carrying the same file.
            shadowOf(screens.picker).receiveResult(request, shadowOf(phone).getResultCode(), shadowOf(phone).getResultIntent());
            return null;
        });
        assertTrue(screens.picker.isFinishing());
        Music picked = shadowOf(screens.picker).getResultIntent().getParcelableExtra("music");
        assertEquals(phoneAudio.getPath(), picked.path);
        returnResult(screens);
        assertWaveform(screens.edit);
        assertEquals("Sea Song", musicTitle(screens.edit));
    }

    @Test
    public void phoneAudioInUnsupportedFormatIsRefused() throws Exception {
        File memo = new File(phoneAudio.getParentFile(), "Voice Memo.amr");
        // A few bytes under an .amr name; appended to the audio list, it becomes the second row
        // after Sea Song.
        Files.write(memo.toPath(), new byte[]{'#', '!', 'A', 'M', 'R', '\n'});
        PhoneMediaStore.audio.add(memo);
        Screens screens = openMusic();
        AppHost.onMain(() -> screens.picker.findViewById(R.id.ll_import_music).performClick());
        Activity phone = AppHost.start(shadowOf(screens.picker).getNextStartedActivityForResult().intent).get();
        RecyclerView list = phone.findViewById(R.id.recycler_view);
        waitFor(() -> AppHost.onMain(() -> list.getChildCount()) > 1 ? true : null);
        assertEquals("Voice Memo", AppHost.onMain(() -> rowText(list, 1, R.id.title_label)));
        AppHost.onMain(() -> row(list, 1).findViewById(R.id.add_btn).performClick());
        String refused = phone.getString(R.string.format_not_support);
        // The refusal shows up only as a toast with the format_not_support text, and the phone
        // screen must stay open.
        waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        assertFalse(phone.isFinishing());
    }

    // ---- the way there: camera home → album → trim → editor → music panel → picker ----

    private static final class Screens {
        /**
         * edit and picker are the live activities; pickerController lets a test drive the picker's
         * lifecycle, and pickerRequest routes results back and can reopen the picker.
         */
        Activity edit, picker;
        ActivityController<? extends Activity> pickerController;
        Intent pickerRequest;
    }

    private static Screens openMusic() throws Exception {
        Activity splash = AppHost.launch().get();
        AppHost.idle(500);
        // Each follow call picks up the activity the previous screen started; the idle calls give
        // those screens time to start their work.
        Activity main = AppHost.follow(splash).get();
        AppHost.idle(1000);
        AppHost.onMain(() -> main.findViewById(R.id.iv_menu_gallery).performClick());
        Activity album = AppHost.follow(main).get();
        RecyclerView photos = album.findViewById(R.id.rv_photos);
        waitFor(() -> AppHost.onMain(() -> photos.getChildCount()) > 0 ? true : null);
        AppHost.onMain(() -> photos.getChildAt(0).performClick());
        // The tap on the first album item leads to the trim screen, whose start is polled for.
        Intent crop = waitFor(() -> shadowOf(album).getNextStartedActivity());
        Activity cropScreen = AppHost.start(crop).get();
        // The trim screen's video view gets a surface before Done is tapped.
        attachSurface(cropScreen.findViewById(R.id.sv_video));
        // Each poll taps Done again and idles briefly, so a tap that came too early is repeated
        // until the editor is started.
        Intent edit = waitFor(() -> {
            AppHost.onMain(() -> cropScreen.findViewById(R.id.iv_done).performClick());
            AppHost.idle(100);
            return shadowOf(cropScreen).getNextStartedActivity();
        });
        Screens screens = new Screens();
        screens.edit = AppHost.start(edit).get();
        AppHost.idle(500);
        // The music menu is opened first; only then is the add button tapped to start the picker.
        AppHost.onMain(() -> screens.edit.findViewById(R.id.tv_menu_music).performClick());
        AppHost.onMain(() -> screens.edit.findViewById(R.id.ll_music_add).performClick());
        screens.pickerRequest = shadowOf(screens.edit).getNextStartedActivityForResult().intent;
        // Fails early if the editor launched something other than the picker.
        assertEquals(MusicActivity.class.getName(), screens.pickerRequest.getComponent().getClassName());
        screens.pickerController = AppHost.start(screens.pickerRequest);
        screens.picker = screens.pickerController.get();
        return screens;
    }

    /**
     * What the window system does for a SurfaceView on a device once the player listens: gives its
     * holder a Surface and calls surfaceCreated / surfaceChanged (Robolectric's holder has none).
     */
    private static void attachSurface(SurfaceView view) throws Exception {
        // Replaces the shadow's holder with one whose getSurface returns a real Surface on a
        // SurfaceTexture.
        ShadowSurfaceView shadow = Shadow.extract(view);
        ShadowSurfaceView.FakeSurfaceHolder old = shadow.getFakeSurfaceHolder();
        Surface surface = new Surface(new SurfaceTexture(0));
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        // Waiting until more than one callback is registered means those listeners are moved
        // across and told about the surface; any added to the old holder after the swap would not
        // be.
        waitFor(() -> old.getCallbacks().size() > 1 ? true : null);
        AppHost.onMain(() -> {
            // The callback lists are copied before iterating, so a callback that adds or removes
            // listeners during the calls cannot disturb the loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(old.getCallbacks())) {
                holder.addCallback(callback);
            }
            ReflectionHelpers.setField(shadow, "fakeSurfaceHolder", holder);
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                // surfaceCreated comes before surfaceChanged, as on a device, with the view's
                // current size and RGBA_8888.
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
            return null;
        });
    }

    /** The system hands the picker's result to the editor. */
    private static void returnResult(Screens screens) {
        // Pairs the picker's result code and intent with the request the editor sent.
        AppHost.onMain(() -> {
            shadowOf(screens.edit).receiveResult(screens.pickerRequest, shadowOf(screens.picker).getResultCode(),
                    shadowOf(screens.picker).getResultIntent());
            return null;
        });
    }

    /** The music panel shows the track's waveform, drawn from the samples AudioCropper read. */
    private static void assertWaveform(Activity edit) throws Exception {
        WaveView wave = edit.findViewById(R.id.view_wave);
        // Polls until the view's private samples array is set, meaning the waveform has been read.
        short[] samples = waitFor(() -> AppHost.onMain(() -> (short[]) ReflectionHelpers.getField(wave, "samples")));
        assertTrue("waveform samples " + samples.length, samples.length > 1);
        // A maximum amplitude above zero shows real audio was read rather than silence.
        assertTrue("the tone is drawn", (int) ReflectionHelpers.getField(wave, "maxAmplitude") > 0);
        // The crop view must also be visible once a track is applied.
        assertEquals(View.VISIBLE, (int) AppHost.onMain(() -> edit.findViewById(R.id.view_music_crop).getVisibility()));
    }

    private static String musicTitle(Activity edit) {
        // Read through AppHost.onMain like the other view reads in this class.
        return AppHost.onMain(() -> ((TextView) edit.findViewById(R.id.tv_music_title)).getText().toString());
    }

    /** A track fetched on an earlier visit. */
    private static File downloaded(String name) throws IOException {
        // Copies the CDN's own file for this name into the cache, replacing any existing one, so
        // no request reaches the server.
        File file = ResourceCache.getInstance().getMusicFile(name);
        file.getParentFile().mkdirs();
        Files.copy(new File(cdnRoot, "intromaker/purchase/sound_c/" + name + ".m4a").toPath(), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    private static RecyclerView showPage(Activity music, int index) throws Exception {
        ViewPager pager = music.findViewById(R.id.vp_musics);
        // The adapter is set after the picker loads its categories, so it is polled before paging.
        waitFor(() -> AppHost.onMain(() -> pager.getAdapter() != null) ? true : null);
        AppHost.onMain(() -> {
            // Jumps without smooth scrolling, so the chosen page is current at once.
            pager.setCurrentItem(index, false);
            return null;
        });
        // Returns only once the page's list has rows, so row lookups by position work.
        return waitFor(() -> AppHost.onMain(() -> {
            RecyclerView page = page(pager, index);
            return page.getChildCount() > 0 ? page : null;
        }));
    }

    /** The list the pager shows for a category. */
    private static RecyclerView page(ViewPager pager, int index) {
        // Reads the adapter's private pages list and asks the page object at that index for its
        // RecyclerView, both by reflection.
        List<?> pages = ReflectionHelpers.getField(pager.getAdapter(), "pages");
        return ReflectionHelpers.callInstanceMethod(pages.get(index), "getRecyclerView");
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a row not laid out, so callers first
        // wait for rows to exist.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /** Polls (the main looper moving on) until the condition gives non-null; 10 s at most. */
    private static <T> T waitFor(Callable<T> condition) throws Exception {
        // About 100 rounds of 50 ms idle plus 50 ms sleep; the first non-null value wins. An
        // exception thrown by the condition ends the wait at once.
        for (int i = 0; i < 100; i++) {
            T value = condition.call();
            if (value != null) {
                return value;
            }
            AppHost.idle(50);
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** MediaStore as the phone has it: the video in Files, the songs in Audio. */
    public static class PhoneMediaStore extends ContentProvider {
        /**
         * Static, because Robolectric creates the provider itself; phoneMedia sets it before
         * registering.
         */
        static List<File> audio;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the requested columns are filled, in the order asked; selection, arguments and
            // sort order are ignored.
            MatrixCursor cursor = new MatrixCursor(projection);
            // A URI path with "/audio/" lists the songs; any other path lists only the camera
            // clip.
            boolean isAudio = uri.getPath().contains("/audio/");
            List<File> files = isAudio ? audio
                    : Collections.singletonList(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/clip.mp4"));
            for (File file : files) {
                String name = file.getName();
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        // Uses the row count before adding, so ids run 1, 2, and so on.
                        case MediaStore.MediaColumns._ID: row[i] = cursor.getCount() + 1; break;
                        case MediaStore.MediaColumns.DATA: row[i] = file.getPath(); break;
                        case MediaStore.MediaColumns.MIME_TYPE: row[i] = isAudio ? "audio/mp4" : "video/mp4"; break;
                        case MediaStore.MediaColumns.WIDTH: row[i] = 320; break;
                        case MediaStore.MediaColumns.HEIGHT: row[i] = 240; break;
                        // Milliseconds: 4000 for each song, 3000 for the video.
                        case MediaStore.MediaColumns.DURATION: row[i] = isAudio ? 4000 : 3000; break;
                        case MediaStore.MediaColumns.SIZE: row[i] = file.length(); break;
                        // Drops the extension, e.g. "Sea Song.m4a" becomes "Sea Song"; each name
                        // needs a dot, or substring gets -1 and throws.
                        case MediaStore.MediaColumns.TITLE: row[i] = name.substring(0, name.lastIndexOf('.')); break;
                        case MediaStore.MediaColumns.DISPLAY_NAME: row[i] = name; break;
                        case MediaStore.Audio.AudioColumns.ALBUM: row[i] = "Music"; break;
                        default: row[i] = null;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * The provider is read-only: type lookup and insert return null, and delete and update
         * report zero rows.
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
}
