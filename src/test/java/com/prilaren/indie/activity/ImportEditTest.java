/*
 * Robolectric tests that drive the app the way a user would: launch, splash, camera home, album,
 * then trimming a clip or opening a photo in the editor and using its effect, filter, text and
 * canvas panels. Each test starts from a fresh camera roll of real files and an in-memory media
 * store. All tests share one CDN server, started once for the class. Views are read and touched
 * only inside AppHost.onMain. Asynchronous results are awaited with waitFor and waitForStart,
 * which poll for at least 10 s. Preview screens need attachSurface before playback can start.
 */
package com.prilaren.indie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.cdnserver.CdnServer;
import com.prilaren.indie.AppHost;
import com.prilaren.indie.adapter.RatioAdapter;
import com.prilaren.indie.bean.AnimTextFont;
import com.prilaren.indie.billing.ResourceCache;
import com.prilaren.indie.bean.Effect;
import com.prilaren.indie.bean.Filter;
import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.device.MediaDevice;
import com.prilaren.indie.dialog.ProgressDialog;
import com.prilaren.indie.dialog.RouteDialog;
import com.prilaren.indie.dialog.TextInputDialog;
import com.prilaren.indie.media.animtext.AnimateTextView;
import com.prilaren.indie.media.MediaType2;
import com.prilaren.indie.media.render.VideoPreviewer;
import com.prilaren.indie.util.ScreenUtil;
import com.prilaren.indie.view.OkStickerView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Album import (AlbumActivity), video trim (VideoCropActivity) and the editor (EditActivity and its panels). */
@RunWith(RobolectricTestRunner.class)
public class ImportEditTest {
    /**
     * Static so that startCdn and stopCdn, which JUnit runs once for the whole class, can reach
     * it.
     */
    private static CdnServer cdn;
    /**
     * Rewritten by deviceMedia before each test, so a test that adds media of its own starts from
     * the same three files as every other test.
     */
    private File camera, screenshots, clip, photo, bigPhoto;
    /**
     * Also closed after each test, because each test builds a new provider with its own database.
     */
    private MediaStoreProvider store;

    /** The CDN stand-in serves stubs/cdn as shipped. */
    @BeforeClass
    public static void startCdn() throws IOException {
        // Started once for the class; the font test downloads a font file from it.
        cdn = CdnServer.start(new File("stubs/cdn"), 0);
        // Published as a system property for the length of the class; stopCdn clears it before
        // stopping the server.
        System.setProperty("cdn_server", cdn.baseUrl());
    }

    @AfterClass
    public static void stopCdn() {
        // Cleared first so that nothing keeps reading the address of a server that is being shut
        // down.
        System.clearProperty("cdn_server");
        cdn.stop();
    }

    /** The device's camera roll: a 4 s clip and a 2400x1800 photo in DCIM/Camera, a 640x480 photo in Pictures/Screenshots. */
    @Before
    public void deviceMedia() throws Exception {
        // The media files live under the external storage root, in the Camera and Screenshots
        // folders that the album groups by.
        File root = Environment.getExternalStorageDirectory();
        camera = new File(root, "DCIM/Camera");
        screenshots = new File(root, "Pictures/Screenshots");
        clip = MediaDevice.makeVideo(new File(camera, "clip.mp4"), 4, true);
        MediaDevice.register(clip);
        photo = jpeg(new File(screenshots, "shot.jpg"), 640, 480);
        bigPhoto = jpeg(new File(camera, "big.jpg"), 2400, 1800);
        // The tests index rows in the reverse of this insertion order: 0 is the screenshot, 1 the
        // large photo, 2 the clip. The tests that add media add it last, so it becomes row 0. The
        // stored sizes and durations are the values the album reads; the 4000 ms here matches the
        // clip's 4 s.
        store = new MediaStoreProvider();
        store.add(clip, "video/mp4", 320, 240, 4000);
        store.add(bigPhoto, "image/jpeg", 2400, 1800, 0);
        store.add(photo, "image/jpeg", 640, 480, 0);
        // Registered under the MediaStore authority, so every media query the app makes through
        // the content resolver reaches this provider's query.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
    }

    @After
    public void closeMediaStore() {
        // The in-memory database belongs to this test's provider; the next test registers a new
        // one.
        store.db.close();
    }

    @Test
    public void albumListsFoldersAndPickedVideoOpensTrim() throws Exception {
        Activity album = openAlbum();
        RecyclerView photos = album.findViewById(com.prilaren.album.R.id.rv_photos);
        RecyclerView folders = album.findViewById(com.prilaren.album.R.id.rv_folders);
        TextView title = album.findViewById(com.prilaren.album.R.id.tv_title);
        // Loading is asynchronous, so the test waits for three tiles: one clip and two photos.
        waitFor(() -> photos.getAdapter().getItemCount() == 3);
        // Three folder rows: the all-media row named by album_all, then Camera, then Screenshots,
        // as the clicks below use them.
        assertEquals(3, count(folders));
        assertEquals(album.getString(com.prilaren.album.R.string.album_all), text(title));

        // Tapping the title opens the folder panel; the check below reads its visibility.
        AppHost.onMain(() -> title.performClick());
        AppHost.idle(500);
        assertEquals(View.VISIBLE, AppHost.onMain(album.findViewById(com.prilaren.album.R.id.ll_folders_panel)::getVisibility).intValue());
        clickItem(folders, 2); // Screenshots (one photo)
        AppHost.idle(500);
        assertEquals("Screenshots", text(title));
        assertEquals(1, count(photos));
        AppHost.screenshot(album, "album-screenshots");

        AppHost.onMain(() -> title.performClick());
        clickItem(folders, 1); // Camera: newest first, the clip is the second item
        AppHost.idle(500);
        assertEquals("Camera", text(title));
        assertEquals(2, count(photos));
        // Position 1 in Camera is the clip. A video skips the route dialog and starts the trim
        // screen directly.
        clickItem(photos, 1);
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // read only once.
        Intent crop = waitForStart(album);
        assertEquals(VideoCropActivity.class.getName(), crop.getComponent().getClassName());
        MediaInfo info = crop.getParcelableExtra("mediaInfo");
        assertEquals(MediaType2.VIDEO, info.mediaType);
        assertEquals(clip.getPath(), info.mediaPath);
        assertEquals(320, info.width);
        // The duration is checked to within 0.1 s of 4 s, in microseconds.
        assertEquals(4_000_000L, info.durationUs, 100_000L);
        // The album finishes itself once it has handed the pick to the trim screen.
        assertTrue(album.isFinishing());
    }

    @Test
    public void videoTileShowsItsLengthRoundedToWholeSeconds() throws Exception {
        // The file is 1 s long, but the store says 59 600 ms. The tile's "01:00" therefore comes
        // from the store's value rounded to whole seconds, not from the file.
        store.add(MediaDevice.makeVideo(new File(camera, "long.mp4"), 1, true), "video/mp4", 320, 240, 59_600);
        Activity album = openAlbum();
        RecyclerView photos = album.findViewById(com.prilaren.album.R.id.rv_photos);
        waitFor(() -> photos.getAdapter().getItemCount() == 4);
        List<String> lengths = AppHost.onMain(() -> {
            layOut(photos);
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < photos.getChildCount(); i++) {
                TextView length = photos.getChildAt(i).findViewById(com.prilaren.album.R.id.rv_duration);
                // Only visible duration labels are collected, so photo tiles do not add empty
                // strings.
                if (length.getVisibility() == View.VISIBLE) {
                    shown.add(length.getText().toString());
                }
            }
            return shown;
        });
        // 59.6 s rounds to 60 s and shows as 01:00; the 4000 ms clip shows as 00:04. The list is
        // printed when the assert fails.
        assertTrue(lengths.toString(), lengths.contains("01:00") && lengths.contains("00:04"));
    }

    @Test
    public void pickedPhotoOpensRouteDialogThenEditorAsVideo() throws Exception {
        Activity album = openAlbum();
        RecyclerView photos = album.findViewById(com.prilaren.album.R.id.rv_photos);
        waitFor(() -> photos.getAdapter().getItemCount() == 3);
        // Closing the dialog hands the album back: the next pick is taken, with its own photo.
        clickItem(photos, 1);
        AppHost.idle(300);
        Dialog route = AppHost.onMain(ShadowDialog::getLatestDialog);
        assertTrue(route instanceof RouteDialog && AppHost.onMain(route::isShowing));
        // Closing the dialog must not consume the album: the next tap, on another photo, shows the
        // same dialog again.
        AppHost.onMain(() -> route.findViewById(R.id.view_close).performClick());
        assertFalse(AppHost.onMain(route::isShowing));
        clickItem(photos, 0); // newest: the 640x480 screenshot
        AppHost.idle(300);
        assertTrue(AppHost.onMain(route::isShowing));
        AppHost.onMain(() -> route.findViewById(R.id.iv_menu_video).performClick());
        Intent edit = waitForStart(album);
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("fromAlbum", false));
        MediaInfo info = edit.getParcelableExtra("mediaInfo");
        assertEquals(MediaType2.IMAGE_VIDEO, info.mediaType);
        assertEquals(photo.getAbsolutePath(), info.mediaPath);
        assertEquals(640, info.width);
        assertEquals(480, info.height);
        // A photo edited as a video gets a fixed length of 5 s, in microseconds.
        assertEquals(5_000_000L, info.endTimeUs);
    }

    @Test
    public void largePhotoIsScaledDownBeforeEditingAsPhoto() throws Exception {
        Activity album = openAlbum();
        RecyclerView photos = album.findViewById(com.prilaren.album.R.id.rv_photos);
        waitFor(() -> photos.getAdapter().getItemCount() == 3);
        // Choosing photo mode rewrites a large photo instead of passing it through.
        clickItem(photos, 1); // the 2400x1800 photo
        AppHost.idle(300);
        Dialog route = AppHost.onMain(ShadowDialog::getLatestDialog);
        AppHost.onMain(() -> route.findViewById(R.id.iv_menu_photo).performClick());
        Intent edit = waitForStart(album);
        MediaInfo info = edit.getParcelableExtra("mediaInfo");
        assertEquals(MediaType2.IMAGE, info.mediaType);
        // The scaled copy is written under DCIM/Mixal. The assert message is the path, so a
        // failure shows where the file went.
        assertTrue(info.mediaPath, info.mediaPath.contains("DCIM/Mixal/") && new File(info.mediaPath).isFile());
        // Scaled by 0.6: 2400×1800 becomes 1440×1080, and the 4:3 aspect is kept. The original
        // file stays in place, as the last check shows.
        assertEquals(1440, info.width);
        assertEquals(1080, info.height);
        assertTrue(bigPhoto.isFile());
    }

    @Test
    public void albumPermissionResultLoadsTheAlbum() throws Exception {
        AppHost.grantPermissions();
        Activity splash = AppHost.launch().get();
        AppHost.idle(500);
        Activity main = AppHost.follow(splash).get();
        AppHost.idle(1000);
        AppHost.onMain(() -> main.findViewById(R.id.iv_menu_gallery).performClick());
        AppHost.idle(300);
        // The user withdrew the storage permission in the system settings before the album came up.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity album = AppHost.follow(main).get();
        RecyclerView photos = album.findViewById(com.prilaren.album.R.id.rv_photos);
        // The album asked for READ_EXTERNAL_STORAGE because it was denied, and it shows no tiles
        // until the request is answered.
        ShadowActivity.PermissionsRequest request = AppHost.onMain(() -> shadowOf(album).getLastRequestedPermission());
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals(0, count(photos));

        AppHost.grantPermissions();
        AppHost.onMain(() -> {
            // The grant result is delivered by hand, as Robolectric does not answer permission
            // requests itself. The album must then load the three items.
            album.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            return null;
        });
        waitFor(() -> photos.getAdapter().getItemCount() == 3);
    }

    @Test
    public void trimSpanRotationAndDoneOpenEditor() throws Exception {
        Activity album = openAlbum();
        RecyclerView photos = album.findViewById(com.prilaren.album.R.id.rv_photos);
        waitFor(() -> photos.getAdapter().getItemCount() == 3);
        clickItem(photos, 2); // the clip
        // The intent is started explicitly, because waitForStart only reads it off the album.
        VideoCropActivity crop = (VideoCropActivity) AppHost.start(waitForStart(album)).get();
        // Without a surface the player never starts, and the frame strip below is not filled.
        attachSurface(crop.videoSurfaceView);
        // The trim screen lays out 15 thumbnails for the clip.
        waitFor(() -> crop.framesPanel.getChildCount() == 15);
        AppHost.screenshot(crop, "trim");

        // Left handle to 1 s of the 4 s clip: the start follows where the segment is laid out.
        int framesLeft = AppHost.onMain(crop.framesPanel::getLeft), framesW = AppHost.onMain(crop.framesPanel::getWidth);
        // framesW/4 is 1 s of the 4 s clip. The handle's own width is subtracted and two 1 dp
        // offsets are added, so the handle's inner edge lands on the 1 s mark.
        int poleW = AppHost.onMain(crop.leftPoleIv::getWidth), offset = ScreenUtil.dp2px(1.0f);
        drag(crop.leftPoleIv, 0, framesLeft + framesW / 4f - poleW + 2 * offset);
        // Right handle to 3 s.
        int framesRight = framesLeft + framesW;
        // framesRight - framesW/4 is the 3 s mark, with the same two-offset correction from the
        // right.
        drag(crop.rightPoleIv, framesRight, framesRight - framesW / 4f - 2 * offset);
        // Closer than 1 s to the left handle is refused.
        drag(crop.rightPoleIv, framesRight - framesW / 4f, framesLeft + framesW * 1.4f / 4);

        // Pause, then rotate.
        AppHost.onMain(() -> crop.playIv.performClick());
        // The drawable switches to the play icon once playback is paused.
        assertEquals(R.drawable.bottom_play1, shadowOf(AppHost.onMain(crop.playIv::getDrawable)).getCreatedFromResId());
        // One rotate tap turns the clip a quarter turn, which is the 90 checked below.
        AppHost.onMain(() -> crop.rotateIv.performClick());

        AppHost.onMain(() -> crop.doneIv.performClick());
        Intent edit = waitForStart(crop);
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        MediaInfo info = edit.getParcelableExtra("mediaInfo");
        assertEquals(MediaType2.VIDEO, info.mediaType);
        // Start and end are checked to within 60 ms. The end stays at 3 s: the last drag aimed at
        // framesLeft + 1.4·framesW/4, which is 1.4 s and only 0.4 s after the left handle, so it
        // was refused.
        assertEquals(1_000_000L, info.startTimeUs, 60_000L);
        assertEquals(3_000_000L, info.endTimeUs, 60_000L);
        assertEquals(90, info.rotation);
        assertTrue(crop.isFinishing());
    }

    @Test
    public void editorEffectIsAppliedToThePreviewAdjustedAndLockedOnesOpenThePurchaseScreen() throws Exception {
        EditActivity edit = openEditor();
        Object panel = field(edit, "editListPanel");
        VideoPreviewer preview = field(edit, "videoPlayer");
        RecyclerView effects = edit.findViewById(R.id.rv_list);
        RecyclerView categories = edit.findViewById(R.id.rv_categories);
        // The effect list opens by default. The wait covers two categories and more rows than the
        // leading None row.
        waitFor(() -> effects.isShown() && categories.getAdapter().getItemCount() == 2 && effects.getAdapter().getItemCount() > 1);
        tapItem(categories, 1);
        // The first tap on Sparkle only opens its group; the second applies it, and the preview
        // then has a LUT texture other than -1.
        tapListItem(effects, "visibleEffects", "Sparkle"); // opens the Glow group
        tapListItem(effects, "visibleEffects", "Sparkle"); // applies the star effect to the preview
        waitFor(() -> field(panel, "currentEffect") != null && (int) field(preview, "lutTextureId") != -1);

        // A second tap opens its sliders: quantity sets the star grid, cancel restores it.
        tapListItem(effects, "visibleEffects", "Sparkle");
        // The third tap on the applied effect opens the adjust panel.
        assertTrue(AppHost.onMain(((View) edit.findViewById(R.id.cl_adjust_panel))::isShown));
        SeekBar quantity = slider(panel, "STAR_QUANTITY");
        // The new value moves 30 away from the current one, in whichever direction keeps it inside
        // the bar: 60 becomes 30, 20 becomes 50.
        int before = AppHost.onMain(quantity::getProgress), after = before > 50 ? before - 30 : before + 30;
        AppHost.onMain(() -> { quantity.setProgress(after); return null; });
        // The preview draws as many star vertices as the quantity slider says.
        waitFor(() -> (int) field(preview, "vertexCount") == after);
        AppHost.onMain(() -> edit.findViewById(R.id.iv_adjust_cancel).performClick());
        // Cancel puts back the quantity the slider had before it was moved.
        waitFor(() -> (int) field(preview, "vertexCount") == before);
        assertTrue(AppHost.onMain(effects::isShown));

        // Light Leak is locked: the purchase screen opens (type 4), Sparkle stays.
        tapListItem(effects, "visibleEffects", "Light Leak");
        // The next started activity is the purchase screen. The applied effect does not change, as
        // the last assert checks.
        Intent vip = shadowOf(edit).getNextStartedActivity();
        assertEquals(VipActivity.class.getName(), vip.getComponent().getClassName());
        assertEquals(4, vip.getIntExtra("type", 0));
        assertEquals("Sparkle", ((Effect) field(panel, "currentEffect")).displayName);
    }

    @Test
    public void editorFilterIsAppliedWithItsStrengthAndLockedOnesOpenThePurchaseScreen() throws Exception {
        EditActivity edit = openEditor();
        Object panel = field(edit, "editListPanel");
        VideoPreviewer preview = field(edit, "videoPlayer");
        AppHost.onMain(() -> edit.findViewById(R.id.tv_menu_filter).performClick());
        RecyclerView filters = edit.findViewById(R.id.rv_list);
        // The list is reused for filters, so the wait also covers the adapter being swapped in.
        waitFor(() -> filters.isShown() && filters.getAdapter() != null && filters.getAdapter().getItemCount() > 1);
        tapListItem(filters, "visibleFilters", "Amber"); // opens the Warm group
        tapListItem(filters, "visibleFilters", "Amber"); // applies it
        waitFor(() -> field(panel, "currentFilter") != null && (int) field(preview, "filterTextureId") != -1);

        tapListItem(filters, "visibleFilters", "Amber");
        SeekBar strength = slider(panel, "FILTER");
        AppHost.onMain(() -> { strength.setProgress(40); return null; });
        // Slider progress 40 out of 100 becomes a filter strength of 0.4 in the preview.
        assertEquals(0.4f, (float) field(preview, "filterStrength"), 1e-4f);
        AppHost.onMain(() -> edit.findViewById(R.id.iv_adjust_done).performClick());

        tapListItem(filters, "visibleFilters", "Peach"); // locked
        Intent vip = shadowOf(edit).getNextStartedActivity();
        assertEquals(VipActivity.class.getName(), vip.getComponent().getClassName());
        assertEquals(5, vip.getIntExtra("type", 0));
        // A locked filter leaves the applied Amber filter in place.
        assertEquals("Amber", ((Filter) field(panel, "currentFilter")).showName);
    }

    @Test
    public void editorTextIsTypedStyledAnimatedMovedScaledAndDeleted() throws Exception {
        EditActivity edit = openEditor();
        Object panel = field(edit, "textPanel");
        // The text button opens an input dialog first; the text view exists only after Done.
        AppHost.onMain(() -> edit.findViewById(R.id.tv_menu_text).performClick());
        Dialog input = AppHost.onMain(ShadowDialog::getLatestDialog);
        assertTrue(input instanceof TextInputDialog && AppHost.onMain(input::isShowing));
        AppHost.onMain(() -> { ((EditText) input.findViewById(R.id.et_input)).setText("Summer trip"); return null; });
        AppHost.onMain(() -> input.findViewById(R.id.iv_done).performClick());
        AppHost.idle(500);
        assertEquals("Summer trip", typed(panel).getText());
        OkStickerView sticker = field(panel, "stickerView");
        assertEquals(View.VISIBLE, (int) AppHost.onMain(sticker::getVisibility));

        // Font tab: Serif is fetched from the CDN on the first tap and applied on the next; Script is locked.
        RecyclerView list = edit.findViewById(R.id.rv_text_list);
        // The current font is kept, so the check below can show that a different font object was
        // applied.
        Typeface before = AppHost.onMain(() -> typed(panel).getFont());
        // The first tap on Serif only downloads font_serif.ttf into the resource cache; the wait
        // below is for the file to appear.
        tapItem(list, 1);
        File serif = ResourceCache.getInstance().getTextFontFile("font_serif.ttf");
        waitFor(serif::isFile);
        AppHost.idle(500);
        // The second tap, with the file present, applies the font.
        tapItem(list, 1);
        assertEquals("font_serif.ttf", ((AnimTextFont) field(panel, "selectedFont")).fontName);
        assertTrue(AppHost.onMain(() -> typed(panel).getFont()) != null && AppHost.onMain(() -> typed(panel).getFont()) != before);
        // Position 2 in the font tab is Script, which is locked and opens the purchase screen with
        // type 7.
        tapItem(list, 2);
        assertVip(edit, 7);

        // Colour tab.
        AppHost.onMain(() -> edit.findViewById(R.id.iv_text_color).performClick());
        // In the colour tab the same list shows colours; position 2 is #FA424B.
        tapItem(list, 2);
        assertEquals(Color.parseColor("#FA424B"), (int) AppHost.onMain(() -> typed(panel).getTextColor()));

        // The sticker: a drag moves it, the corner handle scales it.
        waitFor(() -> sticker.getWidth() > OkStickerView.controlSize);
        // The wait above ensures the sticker is wider than its control handles, so the centre and
        // corner touches below hit distinct areas.
        float x = AppHost.onMain(sticker::getX);
        int w = AppHost.onMain(sticker::getWidth), h = AppHost.onMain(sticker::getHeight);
        // A touch in the middle moved 20 px right and 10 px down. Only x is checked, to within 1
        // px.
        touch(sticker, w / 2f, h / 2f, w / 2f + 20, h / 2f + 10);
        AppHost.idle(300);
        assertEquals(x + 20, AppHost.onMain(sticker::getX), 1f);
        // Half a control size in from a corner is the centre of the handle drawn there. The
        // bottom-right one scales the sticker, the top-left one deletes it.
        int corner = OkStickerView.controlSize / 2;
        touch(sticker, w - corner, h - corner, w - corner + 30, h - corner + 30);
        AppHost.idle(300);
        assertTrue(AppHost.onMain(() -> sticker.getLayoutParams().width) > w);

        // Animation tab: Neon rebuilds the text view with the same text and colour; Glitch is locked.
        // (The animated previews keep asking for frames, so from here on the looper runs by itself.)
        AppHost.onMain(() -> edit.findViewById(R.id.iv_anim_text).performClick());
        // Only Thread.sleep is used here, with no AppHost.idle. The wait is up to 100 × 100 ms for
        // row 4 to be laid out.
        for (int i = 0; i < 100 && AppHost.onMain(() -> list.findViewHolderForAdapterPosition(4)) == null; i++) {
            Thread.sleep(100);
        }
        // One "None" row (the adapter's own), then Type, Neon, Glitch and Blink.
        assertEquals(5, (int) AppHost.onMain(() -> list.getAdapter().getItemCount()));
        // Row 2 is Neon. The text view is replaced by a NeonTextView that keeps the typed text and
        // the colour chosen earlier.
        AppHost.onMain(() -> list.findViewHolderForAdapterPosition(2).itemView.performClick());
        assertEquals("NeonTextView", typed(panel).getClass().getSimpleName());
        assertEquals("Summer trip", typed(panel).getText());
        assertEquals(Color.parseColor("#FA424B"), (int) AppHost.onMain(() -> typed(panel).getTextColor()));
        // Row 3 is Glitch, which is locked; type 8 is checked.
        AppHost.onMain(() -> list.findViewHolderForAdapterPosition(3).itemView.performClick());
        assertVip(edit, 8);

        // The top-left icon deletes the text.
        touch(sticker, corner, corner, corner, corner);
        // The delete icon drops the panel's text view and hides the text panel.
        assertEquals(null, field(panel, "animTextView"));
        assertFalse(AppHost.onMain(((View) edit.findViewById(R.id.cl_text_panel))::isShown));
    }

    @Test
    public void longTextGetsALineBreakEveryTwentyFiveCharacters() throws Exception {
        EditActivity edit = openEditor();
        AppHost.onMain(() -> edit.findViewById(R.id.tv_menu_text).performClick());
        Dialog input = AppHost.onMain(ShadowDialog::getLatestDialog);
        // A 30-character line: the first 25 characters are kept, then a break is inserted, then
        // the remaining 5. The user's own newline before "end" is kept as it is.
        String line = "abcdefghijklmnopqrstuvwxyz0123";
        AppHost.onMain(() -> { ((EditText) input.findViewById(R.id.et_input)).setText(line + "\nend"); return null; });
        AppHost.onMain(() -> input.findViewById(R.id.iv_done).performClick());
        AppHost.idle(500);
        assertEquals(line.substring(0, 25) + "\n" + line.substring(25) + "\nend", typed(field(edit, "textPanel")).getText());
    }

    @Test
    public void editorCanvasRatioBlurPanFlipRotateAndBackgroundColour() throws Exception {
        EditActivity edit = openEditor();
        Object panel = field(edit, "cropPanel");
        VideoPreviewer preview = field(edit, "videoPlayer");
        AppHost.onMain(() -> edit.findViewById(R.id.tv_menu_crop).performClick());
        RecyclerView list = edit.findViewById(R.id.rv_list_crop);
        // The wait also covers maskAnimating, so taps are not made while the panel's opening
        // animation runs.
        waitFor(() -> list.isShown() && !edit.maskAnimating);

        // Square: the frame becomes square and the uncovered area is blurred, with its slider.
        tapItem(list, 1);
        // Position 1 is the Square ratio.
        assertEquals("Square", ((RatioAdapter.Ratio) field(panel, "selectedRatioItem")).label);
        // A square ratio makes the preview surface square and turns on blurring of the uncovered
        // area.
        waitFor(() -> edit.videoSurfaceView.getWidth() == edit.videoSurfaceView.getHeight()
                && (boolean) ReflectionHelpers.getField(preview, "blurEnabled"));
        SeekBar blur = edit.findViewById(R.id.seekbar_bg_blur);
        assertTrue(AppHost.onMain(blur::isShown));
        // A drag from 5 px to 80 % of the bar's width. Progress above 60 is expected, which leaves
        // room for the bar's padding.
        touch(blur, 5, 5, AppHost.onMain(blur::getWidth) * 0.8f, 5);
        AppHost.idle(300);
        int progress = AppHost.onMain(blur::getProgress);
        assertTrue("blur " + progress, progress > 60);
        Object blurFilter = field(preview, "blurFilter");
        // The blur filter's scale follows the slider as progress/100, so 80 becomes 0.8.
        waitFor(() -> Math.abs((float) ReflectionHelpers.getField(blurFilter, "blurScale") - progress / 100f) < 1e-4);

        // Pan: a drag on the frame moves the picture.
        View frame = edit.findViewById(R.id.touch_view);
        // A 40 px drag to the right on the touch view.
        touch(frame, 50, 50, 90, 50);
        AppHost.idle(300);
        // The pan is checked only through element 12 of the display matrix becoming positive.
        waitFor(() -> preview.getDisplayMatrix()[12] > 0);

        // Flips, then a quarter turn.
        float[] flip = AppHost.onMain(preview::getFlipMatrix);
        // The original flip matrix is kept above; each flip is checked against it by sign.
        AppHost.onMain(() -> edit.findViewById(R.id.iv_transpose_menu).performClick());
        AppHost.onMain(() -> edit.findViewById(R.id.tv_transpose_flip_vertical).performClick());
        // A vertical flip negates element 5 and leaves element 0 alone; the horizontal flip then
        // negates element 0.
        waitFor(() -> preview.getFlipMatrix()[5] == -flip[5] && preview.getFlipMatrix()[0] == flip[0]);
        AppHost.onMain(() -> edit.findViewById(R.id.tv_transpose_flip_horizontal).performClick());
        waitFor(() -> preview.getFlipMatrix()[0] == -flip[0]);
        AppHost.onMain(() -> edit.findViewById(R.id.tv_transpose_rotate).performClick());
        // The rotate button turns the picture a quarter turn.
        waitFor(() -> (int) ReflectionHelpers.getField(preview, "rotation") == 90);

        // Background colour replaces the blur.
        AppHost.onMain(() -> edit.findViewById(R.id.iv_bgcolor_menu).performClick());
        // Position 2 in the colour list is #FA424B, the same colour as in the text test.
        tapItem(list, 2);
        Object colour = field(preview, "colorFilter");
        // Choosing a colour sets the tint to full strength and turns the blur off, so only one
        // background shows.
        waitFor(() -> (float) ReflectionHelpers.getField(colour, "tintAmount") == 1f
                && !(boolean) ReflectionHelpers.getField(preview, "blurEnabled"));
        float[] tint = field(colour, "tint");
        // The tint's red and green are the colour's FA and 42 bytes scaled to the range 0 to 1.
        assertEquals(0xFA / 255f, tint[0], 1e-4f);
        assertEquals(0x42 / 255f, tint[1], 1e-4f);
        assertTrue((boolean) field(panel, "colorMode"));
    }

    // --- shared steps ---

    private static AnimateTextView typed(Object textPanel) {
        // The text view is replaced when an animation is picked, so it is looked up again on every
        // call.
        return field(textPanel, "animTextView");
    }

    private static void assertVip(Activity from, int type) {
        // Consumes the next started intent and fails if there is none, so one call checks exactly
        // one purchase screen.
        Intent vip = AppHost.onMain(() -> shadowOf(from).getNextStartedActivity());
        assertNotNull("purchase screen", vip);
        assertEquals(VipActivity.class.getName(), vip.getComponent().getClassName());
        assertEquals(type, vip.getIntExtra("type", 0));
    }

    /** One finger down at (x0, y0), moved to (x1, y1) in steps, and lifted. */
    private static void touch(View view, float x0, float y0, float x1, float y1) {
        // All events share one down time, as the events of a single gesture do.
        long t = android.os.SystemClock.uptimeMillis();
        AppHost.onMain(() -> view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0)));
        // Four moves in equal steps end exactly on (x1, y1); from x 0 to 40 the moves go to 10,
        // 20, 30 and 40.
        for (int i = 1; i <= 4; i++) {
            float x = x0 + (x1 - x0) * i / 4, y = y0 + (y1 - y0) * i / 4;
            AppHost.onMain(() -> view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0)));
        }
        // The up event is sent at the end point, so a zero-length touch still counts as a tap.
        AppHost.onMain(() -> view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0)));
    }


    /** The album's photo opened in the editor as a video, its preview surface up and playing. */
    private EditActivity openEditor() throws Exception {
        // Position 0 is the 640×480 screenshot, opened as a video through the route dialog.
        Activity album = openAlbum();
        RecyclerView photos = album.findViewById(com.prilaren.album.R.id.rv_photos);
        waitFor(() -> photos.getAdapter().getItemCount() == 3);
        clickItem(photos, 0);
        AppHost.idle(300);
        Dialog route = AppHost.onMain(ShadowDialog::getLatestDialog);
        AppHost.onMain(() -> route.findViewById(R.id.iv_menu_video).performClick());
        // The editor is started from the intent, then given a surface, and the helper waits until
        // its playing flag is set. Every editor test relies on that state.
        EditActivity edit = (EditActivity) AppHost.start(waitForStart(album)).get();
        attachSurface(edit.videoSurfaceView);
        waitFor(() -> (boolean) field(edit, "playing"));
        AppHost.idle(500);
        return edit;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object target, String name) {
        // The cast is unchecked. A wrong type shows up as a ClassCastException where the caller
        // uses the result.
        return AppHost.onMain(() -> (T) ReflectionHelpers.getField(target, name));
    }

    /** Taps the row of a list adapter whose item (in the adapter's list field) has the given shown name. */
    private static void tapListItem(RecyclerView list, String listField, String name) throws Exception {
        // Looks up the adapter's list and returns the row that holds the named item, so a test
        // does not depend on the list's order.
        int position = AppHost.onMain(() -> {
            List<?> items = ReflectionHelpers.getField(list.getAdapter(), listField);
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                // Items that are not Effect are cast to Filter, so this helper only handles effect
                // and filter lists.
                Object shown = item instanceof Effect ? ((Effect) item).displayName : ((Filter) item).showName;
                // Items flagged returnItem are skipped, so a name that also appears on such an
                // entry resolves to the regular item.
                if (name.equals(shown) && !(boolean) ReflectionHelpers.getField(item, "returnItem")) {
                    return i + 1; // row 0 is "None"
                }
            }
            throw new AssertionError(name + " not in the list");
        });
        tapItem(list, position);
    }

    /** Scrolls a list to a row and taps it, as a finger would. */
    private static void tapItem(RecyclerView list, int position) throws Exception {
        // Scrolling first creates the row's view holder when the row is off screen; the holder is
        // then awaited.
        AppHost.onMain(() -> { list.scrollToPosition(position); return null; });
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        AppHost.onMain(() -> list.findViewHolderForAdapterPosition(position).itemView.performClick());
        AppHost.idle(300);
    }

    /** The platform SeekBar inside the adjust panel's slider of the given type. */
    private static SeekBar slider(Object panel, String type) {
        // Keys are matched by their toString, so a type name such as FILTER or STAR_QUANTITY picks
        // the slider. A missing name fails the test.
        Map<?, ?> bars = field(panel, "seekBarMap");
        for (Map.Entry<?, ?> e : bars.entrySet()) {
            if (e.getKey().toString().equals(type)) {
                return field(e.getValue(), "seekBar");
            }
        }
        throw new AssertionError("no " + type + " slider");
    }


    /**
     * What the window system does for a SurfaceView once the player listens: gives its holder a
     * Surface and calls surfaceCreated / surfaceChanged (Robolectric's holder has none).
     */
    private static void attachSurface(SurfaceView view) throws Exception {
        // Robolectric's fake holder collects the callbacks that the screen registers.
        ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(view).getFakeSurfaceHolder();
        // The wait is for more than one callback, so that the player's own listener is registered
        // before the surface is announced.
        waitFor(() -> fake.getCallbacks().size() > 1);
        // The real Surface is backed by a SurfaceTexture and is the one object the fake holder
        // cannot supply.
        Surface surface = new Surface(new SurfaceTexture(false));
        // The proxy answers getSurface with the real surface and passes every other method on to
        // the fake holder.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) ->
                        method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
        AppHost.onMain(() -> {
            // The callbacks are copied before the loop, so a callback that registers or removes
            // one does not break the iteration.
            for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) {
                callback.surfaceCreated(holder);
                // Each callback gets surfaceCreated and then surfaceChanged with the view's
                // current size, the order the window system uses.
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
            return null;
        });
    }

    /** A finger put down on a trim handle at one x and moved to another, resting there for a layout pass. */
    private static void drag(View handle, float fromX, float toX) {
        // Events go straight to the handle, at a fixed y of 10 inside its height.
        AppHost.onMain(() -> handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0)));
        // Two identical moves, each followed by 50 ms of idling, give the screen a layout pass at
        // the new position before the finger lifts.
        for (int i = 0; i < 2; i++) {
            AppHost.onMain(() -> handle.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, 10, 0)));
            AppHost.idle(50);
        }
        AppHost.onMain(() -> handle.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 10, 0)));
    }


    /** Launch → splash → camera home → gallery button → the album screen. */
    private static Activity openAlbum() throws Exception {
        // Permissions are granted first, so that neither the splash screen nor the album stops to
        // ask.
        AppHost.grantPermissions();
        Activity splash = AppHost.launch().get();
        AppHost.idle(500);
        Activity main = AppHost.follow(splash).get();
        AppHost.idle(1000);
        AppHost.onMain(() -> main.findViewById(R.id.iv_menu_gallery).performClick());
        AppHost.idle(300);
        Activity album = AppHost.follow(main).get();
        // Fails at once if the gallery button led anywhere but the album.
        assertEquals(AlbumActivity.class, album.getClass());
        return album;
    }

    private static Intent waitForStart(Activity from) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // Each call removes the intent it returns, so the caller receives it once and later
            // calls see only newer starts.
            Intent next = AppHost.onMain(() -> shadowOf(from).getNextStartedActivity());
            if (next != null) {
                return next;
            }
            // Between polls the looper is idled and the thread sleeps 100 ms. 100 polls allow at
            // least 10 s.
            AppHost.idle(100);
            Thread.sleep(100);
        }
        throw new AssertionError("no activity started by " + from);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (AppHost.onMain(condition)) {
                return;
            }
            AppHost.idle(100);
            Thread.sleep(100);
        }
        // Reached after 100 failed polls with 100 ms sleeps in between.
        throw new AssertionError("condition not met in 10 s");
    }

    private static int count(RecyclerView list) {
        return AppHost.onMain(() -> list.getAdapter().getItemCount());
    }

    private static String text(TextView view) {
        return AppHost.onMain(() -> view.getText().toString());
    }

    /** Measures and lays the list out on a 1080 px wide screen, so its rows exist. */
    private static void layOut(RecyclerView list) {
        // The width is exact and the height at most 1920, so as many rows as fit on such a screen
        // get views.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
    }

    /** Taps the list item at a position, as the user does (laid out first). */
    private static void clickItem(RecyclerView list, int position) {
        AppHost.onMain(() -> {
            layOut(list);
            // The item at the position must have a view after layout. Otherwise the assert fails
            // with the position rather than an NPE.
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            assertNotNull("item " + position, holder);
            return holder.itemView.performClick();
        });
    }

    private static File jpeg(File file, int width, int height) throws Exception {
        // Creates the folder on first use, since DCIM/Camera and Pictures/Screenshots do not exist
        // on a fresh storage root.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The picture is one flat colour; only its size and format matter to the tests.
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * The device's media store, as the media scanner leaves it: a "files" table with the columns
     * MediaStore documents, answering the query with its selection and order (images' own Uri
     * limited to images).
     */
    static final class MediaStoreProvider extends ContentProvider {
        /**
         * An in-memory database, created with a null path, that lives as long as this provider;
         * closeMediaStore closes it.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        MediaStoreProvider() {
            // Only the columns that add fills exist. A projection that names any other column
            // makes the query fail.
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, mime_type TEXT,"
                    + " media_type INTEGER, width INTEGER, height INTEGER, duration INTEGER, _size INTEGER,"
                    + " date_modified INTEGER)");
        }

        void add(File file, String mime, int width, int height, int durationMs) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.Files.FileColumns.DATA, file.getAbsolutePath());
            row.put(MediaStore.Files.FileColumns.MIME_TYPE, mime);
            // The media type is derived from the MIME prefix: video/mp4 is stored as a video,
            // anything else as an image.
            row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mime.startsWith("video")
                    ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            row.put(MediaStore.Files.FileColumns.WIDTH, width);
            row.put(MediaStore.Files.FileColumns.HEIGHT, height);
            // The duration is in milliseconds, and photos store 0.
            row.put(MediaStore.Files.FileColumns.DURATION, durationMs);
            row.put(MediaStore.Files.FileColumns.SIZE, file.length());
            // MediaStore keeps date_modified in seconds, so the file's millisecond time is divided
            // by 1000.
            row.put(MediaStore.Files.FileColumns.DATE_MODIFIED, file.lastModified() / 1000);
            db.insert("files", null, row);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A URI with an images segment is limited to image rows, the way the images collection
            // behaves.
            if (uri.getPathSegments().contains("images")) {
                // Any given selection is wrapped in parentheses, so an OR inside it cannot escape
                // the media-type limit.
                selection = "media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                        + (selection == null ? "" : " AND (" + selection + ")");
            }
            // Arguments and order are passed on to SQLite unchanged, so the app's sort order
            // decides the row order.
            return db.query("files", projection, selection, args, null, null, order);
        }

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

    @Test
    public void trimDoneOnListedDeviceReencodesSegmentBeforeEditing() throws Exception {
        // Set before the album opens, so that this run takes the re-encoding path when Done is
        // pressed.
        ShadowBuild.setModel("SM-J500"); // a Galaxy J5, in assets/config/samsungJSeriesModelList.json
        // Host: the native graphics runtime looks up its java.nio classes on first buffer use; done here first, as
        // otherwise a background thread of this run aborts the JVM ("JniConstants: Class not found: java/nio/...").
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        // A 3 s portrait clip of 720×1280, registered with the device and in the store, so it
        // becomes tile 0 of four.
        File portrait = MediaDevice.makeVideo(new File(camera, "portrait.mp4"), 3, true, "720x1280");
        MediaDevice.register(portrait);
        store.add(portrait, "video/mp4", 720, 1280, 3000);
        Activity album = openAlbum();
        RecyclerView photos = album.findViewById(com.prilaren.album.R.id.rv_photos);
        waitFor(() -> photos.getAdapter().getItemCount() == 4);
        clickItem(photos, 0); // the portrait clip, newest
        VideoCropActivity crop = (VideoCropActivity) AppHost.start(waitForStart(album)).get();
        attachSurface(crop.videoSurfaceView);
        waitFor(() -> crop.framesPanel.getChildCount() == 15);
        // Left handle to 1 s of the 3 s clip.
        int framesLeft = AppHost.onMain(crop.framesPanel::getLeft), framesW = AppHost.onMain(crop.framesPanel::getWidth);
        int poleW = AppHost.onMain(crop.leftPoleIv::getWidth), offset = ScreenUtil.dp2px(1.0f);
        // framesW/3 is 1 s of the 3 s clip, with the same handle-width and offset correction as in
        // the 4 s test.
        drag(crop.leftPoleIv, 0, framesLeft + framesW / 3f - poleW + 2 * offset);

        // Encoders are added only now, just before Done, because they are needed only to re-encode
        // the chosen segment.
        deviceEncoders();
        AppHost.onMain(() -> crop.doneIv.performClick());
        Intent edit = waitForStart(crop);
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        // A progress dialog is showing while the segment is encoded.
        assertTrue(AppHost.onMain(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog)));
        MediaInfo info = edit.getParcelableExtra("mediaInfo");
        File out = new File(info.mediaPath);
        // The output is a new .mp4 in a folder named temp, separate from the source clip, and it
        // is not empty.
        assertFalse(out.equals(portrait));
        assertTrue(info.mediaPath, out.getName().endsWith(".mp4") && "temp".equals(out.getParentFile().getName()));
        assertTrue("segment encoded into " + out, out.length() > 0);
        // Scaled by 0.75: 720×1280 becomes 540×960.
        assertEquals(540, info.width);
        assertEquals(960, info.height);
        // The new file holds only the 1 s to 3 s segment, so it starts at 0 and ends near 2 s,
        // within 60 ms.
        assertEquals(0L, info.startTimeUs);
        assertEquals(2_000_000L, info.endTimeUs, 60_000L);
        assertTrue(crop.isFinishing());
    }

    /** The device's AAC and AVC encoders, as ExportSaveTest lists them: in the codec list, pass-through buffers. */
    private static void deviceEncoders() {
        // An AAC encoder entry at 44.1 kHz stereo in the codec list, so a lookup for an AAC
        // encoder finds one.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)).build())
                .build());
        for (String mime : new String[]{MediaFormat.MIMETYPE_AUDIO_AAC, MediaFormat.MIMETYPE_VIDEO_AVC}) {
            // Both encoders copy each input buffer straight to the output, so the output file is
            // not empty, as the assert above checks.
            ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(102400, 102400, (in, out) -> out.put(in)));
        }
    }
}
