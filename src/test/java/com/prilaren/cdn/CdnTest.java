/*
 * Runs the app's CDN jobs under Robolectric against a local server that serves a temp copy of
 * stubs/cdn, found through the cdn_server system property. The class-level setup copies the stubs,
 * removes one track file, starts the server and sets the property once for all tests; the static
 * root and server are shared. Each test drives the app through AppHost from splash to the camera
 * home screen, waits until the CDN's config files have replaced the local ones, then taps through
 * lists. It checks that downloaded files match the served copies and that the panels or editor
 * then use them. The helpers findItem and tap walk a RecyclerView position by position.
 */
package com.prilaren.cdn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import androidx.recyclerview.widget.RecyclerView;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.cdnserver.CdnServer;
import com.prilaren.indie.AppHost;
import com.prilaren.indie.AppState;
import com.prilaren.indie.activity.MusicActivity;
import com.prilaren.indie.activity.panel.TextEditPanel;
import com.prilaren.indie.bean.Music;
import com.prilaren.indie.bean.NewResource;
import com.prilaren.indie.billing.NewResources;
import com.prilaren.indie.billing.ResourceCache;
import com.prilaren.indie.dialog.NewDialog;
import com.prilaren.indie.media.MediaType2;
import com.prilaren.indie.util.download.DownloadManager;
import com.prilaren.indie.util.download.DownloadState;
import com.prilaren.indie.activity.MainActivity;
import com.prilaren.indie.activity.panel.CameraEffectPanel;
import com.prilaren.indie.billing.ConfigManager;
import com.prilaren.indie.device.MediaDevice;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/**
 * The app's CDN jobs against the stand-in CDN (a temp copy of stubs/cdn), pointed at by the
 * setting cdn_server.
 */
@RunWith(RobolectricTestRunner.class)
public class CdnTest {
    /**
     * The served copy; tests compare downloaded files against the files under it.
     */
    private static File root;
    /**
     * Keeps the paths it was asked for, which tests poll to know a request has arrived.
     */
    private static CdnServer server;

    @BeforeClass
    public static void startCdn() throws IOException {
        // A fresh temp directory, so deleting a file from the copy never touches stubs/cdn.
        root = Files.createTempDirectory("cdn").toFile();
        Path src = new File("stubs/cdn").toPath();
        try (Stream<Path> files = Files.walk(src)) {
            // Files.walk lists a directory before its contents, so each directory is created
            // before files are copied into it; the walk's first path is src itself, which maps to
            // root.
            for (Path p : (Iterable<Path>) files::iterator) {
                // The relative path goes through toString so it resolves against root's file
                // system.
                Path to = root.toPath().resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to);
            }
        }
        // upbeat_run is taken out of the copy, so it is a missing file.
        Files.delete(root.toPath().resolve("intromaker/purchase/sound_c/upbeat_run.m4a"));
        // The URL comes from baseUrl rather than being built here, so it carries whatever port the
        // server ended up on.
        server = CdnServer.start(root, 0);
        // Set before any test launches the app, so the app's CDN requests go to this server from
        // the first start.
        System.setProperty("cdn_server", server.baseUrl());
    }

    @AfterClass
    public static void stopCdn() {
        // Cleared before the server stops, so nothing run later in the same JVM is pointed at a
        // dead server.
        System.clearProperty("cdn_server");
        server.stop();
    }

    /** Splash, then the camera home screen, once the config updates from the CDN are in place. */
    private static MainActivity startToMain() {
        // Permissions are granted before launch.
        AppHost.grantPermissions();
        Activity splash = AppHost.launch().get();
        // Idling lets the splash's posted work run before following it to the next activity.
        AppHost.idle(500);
        MainActivity main = (MainActivity) AppHost.follow(splash).get();
        AppHost.idle(500);
        // read gives "" for a missing file, so these waits keep polling until the CDN's newer
        // config is written instead of failing on the first try.
        waitFor("filters_config.json replaced", () -> read(ConfigManager.filtersConfigFile).contains("\"Mint\""));
        waitFor("images_effects.json replaced", () -> read(ConfigManager.imagesEffectsFile).contains("Date Stamp"));
        return main;
    }

    private static String read(File f) throws IOException {
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    /**
     * Polls for up to 20 s, idling the main looper 50 ms and sleeping 50 ms between tries so
     * posted callbacks and background downloads can both progress. A timeout is thrown as an
     * AssertionError naming what; it is rethrown unwrapped so that message survives. Any other
     * exception from the condition (an IOException from read, say) ends the wait at once, wrapped
     * in IllegalStateException.
     */
    private static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
                AppHost.idle(50);
                Thread.sleep(50);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * cameraPanel is a private field of MainActivity, read by reflection.
     */
    private static CameraEffectPanel panel(MainActivity main) throws Exception {
        Field f = MainActivity.class.getDeclaredField("cameraPanel");
        f.setAccessible(true);
        return (CameraEffectPanel) f.get(main);
    }

    /** Scrolls the list to the item whose name label reads name; null if none does. */
    private static View findItem(RecyclerView list, String name) {
        return findItem(list, R.id.tv_name, name);
    }

    /**
     * A ViewHolder exists only for a laid-out row, so each position in turn is scrolled to, and
     * the list is measured and laid out at once on the main thread. Math.max keeps the height spec
     * at least 1 for a list not yet laid out. The label is compared with contentEquals because
     * getText returns a CharSequence. For example, with 6 items and the name at position 4,
     * positions 0 to 3 are laid out and rejected first.
     */
    private static View findItem(RecyclerView list, int labelId, String name) {
        int count = AppHost.onMain(() -> list.getAdapter().getItemCount());
        for (int i = 0; i < count; i++) {
            final int pos = i;
            View item = AppHost.onMain(() -> {
                list.scrollToPosition(pos);
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(Math.max(list.getHeight(), 1), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(pos);
                return h == null ? null : h.itemView;
            });
            // No holder at this position after layout; it is skipped.
            if (item == null) continue;
            TextView label = item.findViewById(labelId);
            if (label != null && name.contentEquals(AppHost.onMain(label::getText))) {
                return item;
            }
        }
        return null;
    }

    /** Taps the item named name (a group's first item shows the group's tag), then lets the list settle. */
    private static void tap(RecyclerView list, String name) {
        tap(list, R.id.tv_name, name);
    }

    /**
     * Fails with the item's name when no row carries it; the click runs on the main thread and the
     * list then gets 300 ms to settle.
     */
    private static void tap(RecyclerView list, int labelId, String name) {
        View item = findItem(list, labelId, name);
        assertNotNull("item " + name, item);
        AppHost.onMain(item::performClick);
        AppHost.idle(300);
    }

    @Test
    public void newerConfigsFromCdnFeedTheCameraLists() throws Exception {
        MainActivity main = startToMain();
        // Both version files must have been requested before the lists are checked.
        waitFor("version files fetched", () -> server.requestedPaths().contains("/YOUR_SERVICE_KEY_1/gzy/v.json")
                && server.requestedPaths().contains("/YOUR_SERVICE_KEY_2/gzy/v.json"));

        AppHost.onMain(() -> main.findViewById(R.id.iv_filter).performClick());
        AppHost.idle(1000);
        RecyclerView filters = main.findViewById(R.id.rv_filters_list);
        // "Cool" and "Retro" are group tags; tapping them opens the group that holds the item
        // looked for next.
        tap(filters, "Cool");
        assertNotNull("filter 23 Mint in the camera filter list", findItem(filters, "Mint"));

        AppHost.onMain(() -> main.findViewById(R.id.iv_effect).performClick());
        AppHost.idle(1000);
        RecyclerView effects = main.findViewById(R.id.rv_effects_list);
        tap(effects, "Retro");
        assertNotNull("effect 104 Date Stamp in the camera effect list", findItem(effects, "Date Stamp"));
    }

    @Test
    public void freeEffectDownloadsThenApplies() throws Exception {
        MainActivity main = startToMain();
        AppHost.onMain(() -> main.findViewById(R.id.iv_effect).performClick());
        AppHost.idle(1000);
        RecyclerView effects = main.findViewById(R.id.rv_effects_list);
        tap(effects, "Retro");
        // The first tap on the effect starts its download; the second tap further down applies it.
        tap(effects, "Date Stamp");
        File decor = new File(ConfigManager.imagesEffectsDir, "decor_date_top.png");
        File font = new File(ConfigManager.effectFontDir, "vhs_date.ttf");
        // Both files must be non-empty; the font is then checked against the served copy's length.
        waitFor("effect files downloaded", () -> decor.length() > 0 && font.length() > 0);
        assertEquals(new File(root, "YOUR_SERVICE_KEY_2/effect_font/vhs_date.ttf").length(), font.length());
        AppHost.idle(300);
        tap(effects, "Date Stamp");
        CameraEffectPanel panel = panel(main);
        assertNotNull(panel.getCurrentEffect());
        // 104 is the id the item's check message gives for Date Stamp.
        assertEquals(104, panel.getCurrentEffect().id);
        // Its layer (with the downloaded decor and font) is laid over the camera.
        ViewGroup overlay = main.findViewById(R.id.rl_overlayer);
        // Exactly one child in the overlay layer after the effect is applied.
        assertEquals(1, AppHost.onMain(overlay::getChildCount).intValue());
    }

    @Test
    public void filterDownloadsThenApplies() throws Exception {
        MainActivity main = startToMain();
        AppHost.onMain(() -> main.findViewById(R.id.iv_filter).performClick());
        AppHost.idle(1000);
        RecyclerView filters = main.findViewById(R.id.rv_filters_list);
        tap(filters, "Cool");
        tap(filters, "Mint");
        File lut = new File(ConfigManager.filtersDir, "lut_mint.png");
        // The wait ends only when the length equals the served file's, so a partly written LUT
        // does not count as done.
        waitFor("lut downloaded", () -> lut.length() == new File(root, "YOUR_SERVICE_KEY_2/filter_v2/lut_mint.png").length());
        AppHost.idle(300);
        tap(filters, "Mint");
        CameraEffectPanel panel = panel(main);
        assertNotNull(panel.getCurrentFilter());
        assertEquals(23, panel.getCurrentFilter().id);
        // The applied filter reads its LUT from the downloaded file's path.
        assertEquals(lut.getPath(), panel.getCurrentFilter().getLutImageSDPath());
    }

    /** The next start of the app (a new process on a device): the launch count has moved on and the once-a-process check is due again. */
    private static MainActivity startAgain(int launchCount) throws Exception {
        // Sets the launch count the restarted app will see.
        AppState.launchCount = launchCount;
        Field checked = MainActivity.class.getDeclaredField("newResourceChecked");
        checked.setAccessible(true);
        // newResourceChecked is static (set with a null target); clearing it lets the restarted
        // MainActivity run its check again in this process.
        checked.set(null, false);
        Activity splash = AppHost.launch().get();
        AppHost.idle(500);
        return (MainActivity) AppHost.follow(splash).get();
    }

    /**
     * Counts v itself when it is an ImageView, plus every ImageView below it, recursively.
     */
    private static int countImages(View v) {
        int n = v instanceof ImageView ? 1 : 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += countImages(((ViewGroup) v).getChildAt(i));
        }
        return n;
    }

    @Test
    public void whatsNewItemsDownloadAfterConfigUpdateAndShowInDialog() throws Exception {
        startToMain();
        // Two items from getNewResourceItems(false) is the sign that the CDN's new_res_config has
        // replaced the local one.
        waitFor("new_res_config replaced", () -> NewResources.getNewResourceItems(false).size() == 2);
        for (NewResource.NewResourceItem item : NewResources.getNewResourceItems(false)) {
            File local = NewResources.getItemFile(item);
            File remote = new File(root, "YOUR_SERVICE_KEY_2/new/" + item.showMediaName);
            // Waiting on equal length, then comparing every byte, checks the download is the
            // served file and not just the same size.
            waitFor(item.showMediaName + " downloaded", () -> local.length() == remote.length());
            assertArrayEquals(Files.readAllBytes(remote.toPath()), Files.readAllBytes(local.toPath()));
        }

        // A second start with launch count 2 is the one expected to show the dialog.
        startAgain(2);
        waitFor("what's new dialog", () -> AppHost.onMain(() ->
                ShadowDialog.getLatestDialog() instanceof NewDialog && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewPager pages = dialog.findViewById(R.id.vp_show);
        // One page per downloaded item.
        assertEquals(2, AppHost.onMain(() -> pages.getAdapter().getCount()).intValue());
        // Each page shows its item's downloaded picture.
        assertEquals(2, AppHost.onMain(() -> countImages(pages)).intValue());
        // dismiss runs on the main thread, as all view calls here do.
        AppHost.onMain(() -> { dialog.dismiss(); return null; });
    }

    /** The editor, opened as the album's pick of a video opens it. */
    private static Activity openEditor(MainActivity main) throws Exception {
        // The clip is written into the app's cache dir and registered with MediaDevice before it
        // is handed over as the album's pick.
        File video = MediaDevice.makeVideo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4"), 2, true);
        MediaDevice.register(video);
        AppHost.onMain(() -> { main.onMediaPicked(MediaType2.VIDEO, video.getPath(), 1); return null; });
        // Waits until MainActivity has asked to start another activity, which AppHost.follow then
        // brings up.
        waitFor("editor started", () -> shadowOf(main).peekNextStartedActivity() != null);
        Activity editor = AppHost.follow(main).get();
        AppHost.idle(1000);
        return editor;
    }

    /** The editor's music menu, then its add button: the intent that opens the music library. */
    private static Intent openLibrary(Activity editor) {
        AppHost.onMain(() -> editor.findViewById(R.id.tv_menu_music).performClick());
        AppHost.onMain(() -> editor.findViewById(R.id.ll_music_add).performClick());
        // Robolectric records the started-for-result intent; the test then starts it itself with
        // AppHost.start and asserts here that it targets MusicActivity.
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(MusicActivity.class.getName(), pick.getComponent().getClassName());
        return pick;
    }

    /** The library's category tabs, once the library has loaded and shown them. */
    private static RecyclerView categories(Activity music) {
        RecyclerView tabs = music.findViewById(R.id.rv_categories);
        // Waits for three category tabs that are visible and laid out (width above 0), so findItem
        // measures against a real width.
        waitFor("library categories shown", () -> AppHost.onMain(() ->
                tabs.getVisibility() == View.VISIBLE && tabs.getAdapter().getItemCount() == 3 && tabs.getWidth() > 0));
        return tabs;
    }

    /**
     * Searches the pager's children for the RecyclerView page whose rows include the track, and
     * fails if none does.
     */
    private static RecyclerView musicPage(Activity music, String trackName) {
        ViewGroup pager = music.findViewById(R.id.vp_musics);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page instanceof RecyclerView && findItem((RecyclerView) page, trackName) != null) return (RecyclerView) page;
        }
        throw new AssertionError("no page lists " + trackName);
    }

    @Test
    public void libraryTrackDownloadsAndGoesToTheEditor() throws Exception {
        Activity editor = openEditor(startToMain());
        Intent pick = openLibrary(editor);
        Activity music = AppHost.start(pick).get();
        tap(categories(music), R.id.tv_category, "Chill");
        RecyclerView page = musicPage(music, "Morning Walk");
        // The local path the track is downloaded to.
        File track = ResourceCache.getInstance().getMusicFile("chill_morning");
        View row0 = findItem(page, "Morning Walk");
        // The device's media stack reads the track as it lands: the tap and the wait share the main
        // thread, so the preview posted by the finished download plays a registered file.
        AppHost.onMain(() -> {
            row0.performClick();
            long end = System.currentTimeMillis() + 20000;
            // The main thread is held here while the download thread writes, polling every 20 ms
            // for up to 20 s until the length equals the served file's.
            while (track.length() != new File(root, "intromaker/purchase/sound_c/chill_morning.m4a").length()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out: track downloaded");
                Thread.sleep(20);
            }
            return MediaDevice.register(track);
        });
        // Idling then lets the work posted by the finished download run.
        AppHost.idle(500);
        // The row is looked up again rather than reusing row0, since the list may have rebound it
        // after the download.
        View row = findItem(page, "Morning Walk");
        View use = row.findViewById(R.id.iv_select);
        assertEquals(View.VISIBLE, AppHost.onMain(use::getVisibility).intValue());
        AppHost.onMain(use::performClick);
        // The select button finishes the library with a result whose "music" extra points at the
        // downloaded file.
        assertTrue(music.isFinishing());
        Intent result = shadowOf(music).getResultIntent();
        Music picked = result.getParcelableExtra("music");
        assertEquals(track.getPath(), picked.path);
        // Robolectric does not pass results between activities, so the result is handed to the
        // editor by hand.
        AppHost.onMain(() -> { shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, result); return null; });
        AppHost.idle(500);
        TextView title = editor.findViewById(R.id.tv_music_title);
        assertEquals("Morning Walk", AppHost.onMain(() -> title.getText().toString()));
    }

    @Test
    public void missingTrackOnCdnStaysNotDownloaded() throws Exception {
        Activity music = AppHost.start(openLibrary(openEditor(startToMain()))).get();
        // upbeat_run was deleted from the served copy in startCdn, so its request can only fail.
        tap(categories(music), R.id.tv_category, "Upbeat");
        RecyclerView page = musicPage(music, "Run Along");
        tap(page, "Run Along");
        String url = ResourceCache.getInstance().getMusicUrl("upbeat_run");
        // Waits for both the request to reach the server and the download state for the track's
        // URL to be FAIL.
        waitFor("request answered", () -> server.requestedPaths().contains("/intromaker/purchase/sound_c/upbeat_run.m4a")
                && DownloadManager.getInstance().getState(url) == DownloadState.FAIL);
        AppHost.idle(500);
        assertFalse(ResourceCache.getInstance().getMusicFile("upbeat_run").exists());
        View row = findItem(page, "Run Along");
        // After the failure the row shows its download icon again and hides progress, and the
        // library stays open.
        assertEquals(View.VISIBLE, AppHost.onMain(() -> row.findViewById(R.id.iv_download).getVisibility()).intValue());
        assertEquals(View.GONE, AppHost.onMain(() -> row.findViewById(R.id.tv_progress).getVisibility()).intValue());
        assertFalse(music.isFinishing());
    }

    @Test
    public void textFontDownloadsForTheTextPanel() throws Exception {
        MainActivity main = startToMain();
        // The font is not on the device (its bundled copy is taken away), so the text panel fetches it.
        File font = ResourceCache.getInstance().getTextFontFile("font_sans.ttf");
        // assertTrue makes sure a bundled copy really existed and is now gone, so the panel has to
        // download it.
        assertTrue(font.delete());
        Activity editor = openEditor(main);
        AppHost.onMain(() -> editor.findViewById(R.id.tv_menu_text).performClick());
        AppHost.idle(500);
        RecyclerView fonts = editor.findViewById(R.id.rv_text_list);
        // Position 0 is taken to be laid out already, as the first row of a freshly opened list.
        View first = AppHost.onMain(() -> fonts.findViewHolderForAdapterPosition(0).itemView);
        AppHost.onMain(first::performClick);
        waitFor("font downloaded", () -> font.length() == new File(root, "YOUR_SERVICE_KEY_2/text/fonts/font_sans.ttf").length());
        AppHost.idle(500);
        View row = AppHost.onMain(() -> fonts.findViewHolderForAdapterPosition(0).itemView);
        // The progress bar is hidden once the download is done.
        assertEquals(View.GONE, AppHost.onMain(() -> row.findViewById(R.id.pb_download).getVisibility()).intValue());
        // textPanel is looked up on the editor's runtime class, since its type is only known as
        // Activity here.
        Field panelField = editor.getClass().getDeclaredField("textPanel");
        panelField.setAccessible(true);
        TextEditPanel panel = (TextEditPanel) panelField.get(editor);
        assertEquals(font.getPath(), panel.selectedFont.getFontPath());
    }
}
