/*
 * Drives the editor's export and the save screen through the UI under Robolectric, from the camera
 * home onward. Shared steps build each scene. albumWith installs fake encoders, resets the status
 * prefs and serves one gallery file through the Gallery provider. editorWithClip trims the clip
 * and opens the editor, keeping its controller in the static editor field, and saveScreen exports
 * and covers the editor. Screens are found by polling the app's started-activity lists with
 * waitFor, and attachSurface hands surfaces to SurfaceViews; EditorSoundTest reuses these helpers.
 */
package com.prilaren.indie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.cdnserver.CdnServer;
import com.prilaren.indie.AppHost;
import com.prilaren.indie.bean.Music;
import com.prilaren.indie.bean.SavedMedia;
import com.prilaren.indie.billing.MediaFiles;
import com.prilaren.indie.device.MediaDevice;
import com.prilaren.indie.dialog.ProgressDialog;
import com.prilaren.indie.dialog.RateDialog;
import com.prilaren.indie.dialog.RouteDialog;
import com.prilaren.indie.dialog.TextInputDialog;
import com.prilaren.indie.media.MediaType2;
import com.prilaren.indie.status.StatusStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Export from the editor (tv_done) and the save screen that follows, reached as a user does: a clip in
 * the gallery, picked in the album, trimmed, edited, exported.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportSaveTest {
    /**
     * Serves the stubs/cdn folder; its base URL reaches the app through the cdn_server system
     * property.
     */
    private static CdnServer cdn;
    /** The editor of the current test, driven through its lifecycle as the system would when screens cover it. */
    private static ActivityController<? extends Activity> editor;

    @BeforeClass
    public static void startCdn() throws Exception {
        cdn = CdnServer.start(new File("stubs/cdn"), 0);
        System.setProperty("cdn_server", cdn.baseUrl());
    }

    @AfterClass
    public static void stopCdn() {
        System.clearProperty("cdn_server");
        cdn.stop();
    }

    @Test
    public void doneExportsVideoWithWatermarkTextAndMusicThenOpensSaveScreen() throws Exception {
        Activity edit = editorWithClip(2);
        // A 3 s music file placed in the DCIM folder, beside DCIM/Camera.
        File song = MediaDevice.makeAudio(new File(dcim().getParentFile(), "song.m4a"), 3);
        MediaDevice.register(song);
        AppHost.onMain(() -> edit.findViewById(R.id.tv_menu_music).performClick());
        AppHost.onMain(() -> edit.findViewById(R.id.ll_music_add).performClick());
        // The music panel's add button starts MusicActivity for a result from the editor. Its
        // intent is kept so the result can be matched to it.
        Intent pick = startedForResult(edit, MusicActivity.class, 10000).intent;
        Music music = new Music();
        music.path = song.getAbsolutePath();
        music.durationUs = 3_000_000;
        AppHost.onMain(() -> {
            shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("music", music));
            return null;
        });
        AppHost.idle(500);

        AppHost.onMain(() -> edit.findViewById(R.id.tv_menu_text).performClick());
        // The text tool opens a TextInputDialog, and the wait needs it to be both the latest
        // dialog and showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TextInputDialog && ShadowDialog.getLatestDialog().isShowing(), 15000);
        Dialog input = ShadowDialog.getLatestDialog();
        AppHost.onMain(() -> {
            ((TextView) input.findViewById(R.id.et_input)).setText("Hello");
            return input.findViewById(R.id.iv_done).performClick();
        });
        AppHost.idle(500);

        // Player and overlay views are captured before Done, so the checks below compare against
        // these exact objects by identity.
        Object player = ReflectionHelpers.getField(edit, "videoPlayer");
        View watermark = edit.findViewById(R.id.view_watermark);
        View text = edit.findViewById(R.id.fl_text);
        AppHost.onMain(() -> edit.findViewById(R.id.tv_done).performClick());
        ProgressDialog progress = ReflectionHelpers.getField(edit, "progressDialog");
        assertTrue("progress dialog shown", AppHost.onMain(progress::isShowing));
        // The export must put the watermark view in the player's bottom overlay and the text layer
        // in its top overlay.
        waitFor(() -> ReflectionHelpers.getField(player, "bottomOverlayView") == watermark
                && ReflectionHelpers.getField(player, "topOverlayView") == text, 15000);
        Object decoder = ReflectionHelpers.getField(player, "videoDecoder");
        // Both audio sources, the clip's sound and the picked music, must reach the decoder's
        // mixer, so getAudioCount must reach 2.
        waitFor(() -> {
            Object mixer = ReflectionHelpers.getField(decoder, "audioMixer");
            return mixer != null && (int) ReflectionHelpers.callInstanceMethod(mixer, "getAudioCount") == 2;
        }, 15000);

        // Allows up to 60 s for the whole export to finish and start the save screen.
        Intent save = started(SaveActivity.class, 60000);
        SavedMedia saved = save.getParcelableExtra("savedMedia");
        assertTrue(saved.isVideo);
        // hasWatermarkMedia is the exported file: it must be a non-empty .mp4 directly in
        // DCIM/Mixal.
        File out = new File(saved.hasWatermarkMedia);
        assertEquals(dcim(), out.getParentFile());
        assertTrue(out.getName().endsWith(".mp4"));
        assertTrue("samples muxed into " + out, out.length() > 0);
        // For a video, returnRemoveWm is true; the photo test below expects false.
        assertTrue(save.getBooleanExtra("returnRemoveWm", false));
        assertTrue(save.getBooleanExtra("fromEdit", false));
        assertTrue(save.getBooleanExtra("fromAlbum", false));
        assertEquals(MediaType2.VIDEO, save.getSerializableExtra("mediaType"));
        assertFalse("progress dialog closed", AppHost.onMain(progress::isShowing));
    }

    @Test
    public void doneExportsPhotoWithWatermarkThenOpensSaveScreen() throws Exception {
        // Duration 0 with a .jpg name makes albumWith write a 640x480 photo instead of a clip.
        albumWith("photo.jpg", 0);
        // Picking a photo opens a RouteDialog instead of the trim screen; its photo option leads
        // to the editor.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof RouteDialog && ShadowDialog.getLatestDialog().isShowing(), 15000);
        Dialog route = ShadowDialog.getLatestDialog();
        AppHost.onMain(() -> route.findViewById(R.id.iv_menu_photo).performClick());
        editor = AppHost.start(started(EditActivity.class, 15000));
        Activity edit = editor.get();
        attachSurface(edit.findViewById(R.id.sv_video), 2);
        waitFor(() -> ReflectionHelpers.getField(edit, "playing"), 15000);
        AppHost.idle(1500);

        AppHost.onMain(() -> edit.findViewById(R.id.tv_done).performClick());
        Intent saveIntent = started(SaveActivity.class, 60000);
        SavedMedia saved = saveIntent.getParcelableExtra("savedMedia");
        assertFalse(saved.isVideo);
        File marked = new File(saved.hasWatermarkMedia);
        assertEquals(dcim(), marked.getParentFile());
        assertTrue(marked.getName().endsWith(".jpg"));
        assertTrue(marked.length() > 0);
        // Photo export keeps two files: the watermarked one and a clean copy, which must be
        // non-empty and at a different path.
        assertTrue("clean copy kept apart", new File(saved.noWatermarkMedia).length() > 0 && !saved.noWatermarkMedia.equals(saved.hasWatermarkMedia));
        assertFalse(saveIntent.getBooleanExtra("returnRemoveWm", true));
        assertEquals(MediaType2.IMAGE, saveIntent.getSerializableExtra("mediaType"));

        // Once started, the save screen shows a photo in its ImageView with the video surface
        // hidden.
        Activity save = AppHost.start(saveIntent).get();
        assertEquals(View.VISIBLE, AppHost.onMain(() -> save.findViewById(R.id.iv_picture).getVisibility()).intValue());
        assertEquals(View.GONE, AppHost.onMain(() -> save.findViewById(R.id.surface_view).getVisibility()).intValue());
    }

    @Test
    public void cancelOnProgressDialogStopsExport() throws Exception {
        // A 10 s clip keeps the export running long enough to cancel it mid-way.
        Activity edit = editorWithClip(10);
        Object player = ReflectionHelpers.getField(edit, "videoPlayer");
        AppHost.onMain(() -> edit.findViewById(R.id.tv_done).performClick());
        ProgressDialog progress = ReflectionHelpers.getField(edit, "progressDialog");
        // Cancel is pressed only after the progress text has moved off 0%, so the export is really
        // under way.
        waitFor(() -> !"0%".equals(AppHost.onMain(() -> ((TextView) progress.findViewById(R.id.tv_progress)).getText().toString())), 15000);
        AppHost.onMain(() -> progress.findViewById(R.id.tv_cancel).performClick());
        waitFor(() -> !AppHost.onMain(progress::isShowing), 15000);
        // Twenty rounds of idle(100) and a 100 ms sleep let background export work and posted
        // callbacks run before the checks that nothing followed.
        for (int i = 0; i < 20; i++) {
            AppHost.idle(100);
            Thread.sleep(100);
        }
        assertNull("no save screen", shadowOf(edit).getNextStartedActivity());
        assertTrue("Done usable again", AppHost.onMain(() -> edit.findViewById(R.id.tv_done).isClickable()));
        // After cancel, the player's listener must be the editor instance again.
        assertSame("preview reports to the editor again", edit, ReflectionHelpers.getField(player, "playerListener"));
    }

    @Test
    public void saveScreenPreviewsTheVideo() throws Exception {
        Activity save = saveScreen();
        SavedMedia saved = save.getIntent().getParcelableExtra("savedMedia");
        // For a video, the save screen shows the surface and hides the picture view.
        assertEquals(View.VISIBLE, AppHost.onMain(() -> save.findViewById(R.id.surface_view).getVisibility()).intValue());
        assertEquals(View.GONE, AppHost.onMain(() -> save.findViewById(R.id.iv_picture).getVisibility()).intValue());
        String tip = AppHost.onMain(() -> ((TextView) save.findViewById(R.id.tv_save_tip)).getText().toString());
        // The tip names the saved file by its DCIM/Mixal path.
        assertTrue(tip, tip.contains("DCIM/Mixal/" + new File(saved.hasWatermarkMedia).getName()));
        // MediaInfo(2000, 0) is a 2000 ms duration with no preparation delay. It is registered for
        // the clean file, the source the save screen's player is expected to open.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.noWatermarkMedia), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Only one callback is awaited on the save screen's surface.
        attachSurface(save.findViewById(R.id.surface_view), 1);
        // Read after the surface is attached; the assertion expects the screen to own a player by
        // then.
        MediaPlayer player = ReflectionHelpers.getField(save, "mediaPlayer");
        assertNotNull("player on the surface", player);
        waitFor(() -> AppHost.onMain(player::isPlaying), 15000);
    }

    @Test
    public void saveToAlbumCopiesIntoNewDcimFile() throws Exception {
        Activity save = saveScreen();
        SavedMedia saved = save.getIntent().getParcelableExtra("savedMedia");
        File exported = new File(saved.hasWatermarkMedia);
        // A snapshot of DCIM/Mixal taken before saving; the copy is the file missing from it.
        List<File> before = Arrays.asList(dcim().listFiles());
        AppHost.onMain(() -> save.findViewById(R.id.iv_save).performClick());
        waitFor(() -> dcim().listFiles().length == before.size() + 1, 15000);
        File copy = null;
        // Keeps the last file not in the snapshot; the count check above expects exactly one more
        // file.
        for (File f : dcim().listFiles()) {
            if (!before.contains(f)) {
                copy = f;
            }
        }
        assertTrue(copy.getName().endsWith(".mp4"));
        // The copy must have the same length as the exported file.
        assertEquals(exported.length(), copy.length());
        waitFor(() -> save.getString(R.string.video_save_to_album).equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    @Test
    public void shareSendsFileProviderUriThroughChooser() throws Exception {
        Activity save = saveScreen();
        AppHost.onMain(() -> save.findViewById(R.id.iv_share).performClick());
        // A null type accepts any started intent, since share starts a chooser rather than a named
        // screen.
        Intent chooser = started(null, 10000);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI's authority must be the package name plus .fileprovider.
        assertEquals(save.getPackageName() + ".fileprovider", uri.getAuthority());
        assertTrue(send.getType().startsWith("video/"));
    }

    @Test
    public void homeReturnsToCameraClearingTop() throws Exception {
        Activity save = saveScreen();
        AppHost.onMain(() -> save.findViewById(R.id.iv_home).performClick());
        Intent home = started(MainActivity.class, 10000);
        // The home intent must carry CLEAR_TOP, and the save screen must finish.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(save.isFinishing());
    }

    @Test
    public void backClosesSaveScreen() throws Exception {
        Activity save = saveScreen();
        AppHost.onMain(() -> save.findViewById(R.id.iv_back).performClick());
        assertTrue(save.isFinishing());
        // Back finishes the save screen without starting anything.
        assertNull(shadowOf(save).getNextStartedActivity());
    }

    @Test
    public void adStepPassesOnToRatePromptOnListedSaveCount() throws Exception {
        Activity save = saveScreen();
        // After the first save the rate dialog must appear while the ad banner is visible;
        // albumWith cleared the save count beforehand, so it is 1 here.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof RateDialog && ShadowDialog.getLatestDialog().isShowing(), 15000);
        assertEquals(View.VISIBLE, AppHost.onMain(() -> save.findViewById(R.id.adBanner).getVisibility()).intValue());
        assertEquals("first save, listed in the pop-rating config", 1, StatusStore.getInstance().getSaveCount());
        Dialog rate = ShadowDialog.getLatestDialog();
        // The five-star choice must open the store page for this package and mark the app rated.
        AppHost.onMain(() -> rate.findViewById(R.id.fivestar).performClick());
        Intent store = started(null, 10000);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("details?id=" + save.getPackageName()));
        assertTrue(StatusStore.getInstance().isRated());
    }

    @Test
    public void removeWatermarkOpensVipAndPaidResultReexports() throws Exception {
        Activity save = saveScreen();
        // The editor under the save screen, taken from the static controller that editorWithClip
        // set.
        Activity edit = editor.get();
        assertEquals(View.VISIBLE, AppHost.onMain(() -> save.findViewById(R.id.rl_watermark).getVisibility()).intValue());
        AppHost.onMain(() -> save.findViewById(R.id.btn_watermark).performClick());
        ShadowActivity.IntentForResult vip = startedForResult(save, VipActivity.class, 10000);
        assertEquals(1, vip.intent.getIntExtra("type", 0));
        AppHost.onMain(() -> {
            // A RESULT_OK reply from the VIP screen must close the save screen.
            shadowOf(save).receiveResult(vip.intent, Activity.RESULT_OK, new Intent());
            return null;
        });
        assertTrue(save.isFinishing());
        // Brings the editor back to the front as the system would once the save screen finishes:
        // restart, start, resume. The test expects this to trigger a new export.
        AppHost.onMain(() -> editor.restart().start().resume());
        Intent again = started(SaveActivity.class, 60000);
        // The second save screen must be marked reexport, and the editor must not have finished.
        assertTrue("re-exported", again.getBooleanExtra("reexport", false));
        SavedMedia saved = again.getParcelableExtra("savedMedia");
        assertTrue(new File(saved.hasWatermarkMedia).length() > 0);
        assertFalse(edit.isFinishing());
    }

    // ---- shared user steps ----

    /** The app's DCIM/Mixal folder (MediaFiles keeps its path from the first start in this JVM). */
    private static File dcim() {
        // The parent of the app's new DCIM video path, so it keeps pointing to the same folder
        // once MediaFiles has fixed that path.
        return new File(MediaFiles.newDcimVideoPath()).getParentFile();
    }

    /** The save screen, reached by exporting a clip from the editor. */
    private static Activity saveScreen() throws Exception {
        Activity edit = editorWithClip(2);
        AppHost.onMain(() -> edit.findViewById(R.id.tv_done).performClick());
        Activity save = AppHost.start(started(SaveActivity.class, 60000)).get();
        // With the save screen up, the editor is paused and stopped as the system would do once it
        // is covered; the watermark test later resumes it.
        AppHost.onMain(() -> editor.pause().stop());
        AppHost.idle(1000);
        return save;
    }

    /** The camera home → gallery → a clip picked → trimmed → the editor, playing it. */
    private static Activity editorWithClip(int seconds) throws Exception {
        albumWith("clip.mp4", seconds);
        Activity crop = AppHost.start(started(VideoCropActivity.class, 15000)).get();
        // Waits for two callbacks on the trim screen's surface before giving it one.
        attachSurface(crop.findViewById(R.id.sv_video), 2);
        waitFor(() -> AppHost.onMain(() -> (boolean) ReflectionHelpers.getField(crop, "ready")
                && crop.findViewById(R.id.iv_done).performClick() && crop.isFinishing()), 15000);
        editor = AppHost.start(started(EditActivity.class, 15000));
        Activity edit = editor.get();
        attachSurface(edit.findViewById(R.id.sv_video), 2);
        waitFor(() -> ReflectionHelpers.getField(edit, "playing"), 15000);
        AppHost.idle(1500);
        return edit;
    }

    /** The camera home → gallery, holding one file (a clip of the seconds given, or a 640x480 photo), which the user taps. */
    private static Activity albumWith(String name, int seconds) throws Exception {
        // Encoders are installed at the start of each scene, before the app launches.
        deviceEncoders();
        AppHost.grantPermissions();
        Activity splash = AppHost.launch().get();
        // A fresh install's status data (save count, rated), which the app keeps in a process-wide singleton.
        ((SharedPreferences) ReflectionHelpers.getField(StatusStore.getInstance(), "prefs")).edit().clear().commit();
        // External storage stays where the app first found it, as on a device.
        ShadowEnvironment.setExternalStorageDirectory(dcim().getParentFile().getParentFile().toPath());
        // The file lands in DCIM/Camera, beside the app's DCIM/Mixal folder.
        File file = new File(dcim().getParentFile(), "Camera/" + name);
        // rows is static, so it is emptied first and the gallery holds only this test's file.
        Gallery.rows.clear();
        if (name.endsWith(".mp4")) {
            MediaDevice.Info info = MediaDevice.register(MediaDevice.makeVideo(file, seconds, true));
            // Columns match Gallery's cursor order; duration in ms (2 s is 2_000_000 µs → 2000).
            Gallery.rows.add(new Object[]{1, file.getAbsolutePath(), "video/mp4", info.width, info.height, (int) (info.durationUs / 1000)});
        } else {
            // FileOutputStream needs the Camera folder to exist before it can open the file.
            file.getParentFile().mkdirs();
            Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.rgb(40, 120, 200));
            try (OutputStream out = new FileOutputStream(file)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // A photo row gets duration 0.
            Gallery.rows.add(new Object[]{1, file.getAbsolutePath(), "image/jpeg", 640, 480, 0});
        }
        // From here on, MediaStore queries are answered from rows.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Gallery());

        AppHost.idle(500);
        // After the idle time, following the splash gives the camera home.
        Activity main = AppHost.follow(splash).get();
        AppHost.idle(1000);
        AppHost.onMain(() -> main.findViewById(R.id.iv_menu_gallery).performClick());
        Activity album = AppHost.start(started(AlbumActivity.class, 10000)).get();
        RecyclerView photos = album.findViewById(R.id.rv_photos);
        waitFor(() -> AppHost.onMain(() -> photos.getChildCount() > 0), 15000);
        // Taps the last cell laid out in the grid.
        AppHost.onMain(() -> photos.getChildAt(photos.getChildCount() - 1).performClick());
        return album;
    }

    /** The device's AAC and AVC encoders: listed in the codec list, buffers as large as the app's input. */
    private static void deviceEncoders() {
        // Lists an AAC encoder for 44.1 kHz stereo in the shadow codec list.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)).build())
                .build());
        for (String mime : new String[]{MediaFormat.MIMETYPE_AUDIO_AAC, MediaFormat.MIMETYPE_VIDEO_AVC}) {
            // 102400-byte input and output buffers; each encoder copies its input to its output
            // unchanged.
            ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(102400, 102400, (in, out) -> out.put(in)));
        }
    }

    /** The display gives the view its Surface, as the window system does on a device, once the screen listens to it. */
    static void attachSurface(SurfaceView view, int listeners) throws Exception {
        // The shadow view's fake holder records the callbacks the screen adds.
        ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(view).getFakeSurfaceHolder();
        // Waits until the screen has added at least the given number of callbacks, so none of them
        // misses the surface.
        waitFor(() -> fake.getCallbacks().size() >= listeners, 15000);
        AppHost.onMain(() -> {
            Surface surface = new Surface(new SurfaceTexture(false));
            // A proxy holder: getSurface returns a real Surface over a new SurfaceTexture, and
            // every other call goes to the fake holder.
            SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                    new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) ->
                            method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
            // Iterates over a copy, so callbacks added or removed during these calls cannot break
            // the loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) {
                callback.surfaceCreated(holder);
                // surfaceChanged follows surfaceCreated with RGBA_8888 and the view's current
                // size, as a window reports it.
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
            return null;
        });
    }

    /** The next started activity of the type (any type for null), taken from the app's started list, waiting while the app works. */
    static Intent started(Class<? extends Activity> type, long millis) throws Exception {
        // A one-element array lets the lambda hand back the match.
        Intent[] next = new Intent[1];
        waitFor(() -> {
            // getNextStartedActivity removes the intent it returns, so intents of other types are
            // dropped while waiting.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // With type null, any intent matches.
            if (intent != null && (type == null || type.getName().equals(intent.getComponent().getClassName()))) {
                next[0] = intent;
            }
            return next[0] != null;
        }, millis);
        return next[0];
    }

    static ShadowActivity.IntentForResult startedForResult(Activity from, Class<? extends Activity> type, long millis) throws Exception {
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        waitFor(() -> {
            // Reads the given activity's started-for-result list, not the application's.
            ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
            if (started != null && type.getName().equals(started.intent.getComponent().getClassName())) {
                next[0] = started;
            }
            return next[0] != null;
        }, millis);
        return next[0];
    }

    /**
     * Polls with 50 ms of idle and 50 ms of sleep per round, and fails with "timed out" once the
     * deadline passes while the condition is still false. A condition that is already true returns
     * at once without idling.
     */
    static void waitFor(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppHost.idle(50);
            Thread.sleep(50);
        }
    }

    /** MediaStore as a device has it: one row per file in the gallery. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so tests fill it before the provider instance exists. Each row must follow the
         * six-column order used in query.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Projection, selection and sort order are ignored: every query gets all rows in this
            // column order.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.WIDTH, MediaStore.Files.FileColumns.HEIGHT,
                    MediaStore.Files.FileColumns.DURATION});
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type and no writes: insert gives null, while delete and update report 0
            // rows.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
