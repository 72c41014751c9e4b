package com.prilaren.indie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.AppHost;
import com.prilaren.indie.AppState;
import com.prilaren.indie.activity.panel.CameraEffectPanel;
import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.bean.SavedMedia;
import com.prilaren.indie.bean.Video;
import com.prilaren.indie.device.MediaDevice;
import com.prilaren.indie.dialog.GuideDialog;
import com.prilaren.indie.dialog.NewDialog;
import com.prilaren.indie.media.MediaType2;
import com.prilaren.indie.media.camera.CameraPreview;
import com.prilaren.indie.media.view.CameraView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** The camera home screen's jobs, each reached from the app's start as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // a_, b_, c_ are the app's first three launches in this JVM
public class MainActivityTest {

    @Test
    public void effectIsAppliedAdjustedAndLockedOnesOpenThePurchaseScreen() {
        MainActivity main = openMain();
        CameraEffectPanel panel = field(main, "cameraPanel");
        CameraView cameraView = main.findViewById(R.id.view_camera);
        RecyclerView effects = main.findViewById(R.id.rv_effects_list);
        RecyclerView categories = main.findViewById(R.id.rv_categories);
        // The home screen opens on the effect list, with its categories (Retro, Glow).
        waitFor(() -> effects.isShown() && categories.getAdapter().getItemCount() == 2 && effects.getAdapter().getItemCount() > 1);

        tapItem(categories, 1);
        tapListItem(effects, "visibleEffects", "Sparkle"); // opens the Glow group
        tapListItem(effects, "visibleEffects", "Sparkle"); // applies it
        waitFor(() -> panel.currentEffect != null && "Sparkle".equals(panel.currentEffect.displayName));
        Object renderer = field(cameraView, "renderer2");
        waitFor(() -> ReflectionHelpers.callInstanceMethod(renderer, "hasMask"));

        // A second tap opens the adjust sliders; cancel puts the star size back, done keeps it.
        View adjust = main.findViewById(R.id.cl_adjust_panel);
        int size = field(cameraView, "starSize");
        tapListItem(effects, "visibleEffects", "Sparkle");
        assertTrue(AppHost.onMain(adjust::isShown));
        android.widget.SeekBar sizeBar = slider(panel, "STAR_SIZE");
        AppHost.onMain(() -> { sizeBar.setProgress(size + 30); return null; });
        assertEquals(size + 30, (int) field(cameraView, "starSize"));
        click(main.findViewById(R.id.iv_adjust_cancel));
        assertEquals(size, (int) field(cameraView, "starSize"));
        assertEquals(View.GONE, (int) AppHost.onMain(adjust::getVisibility));

        tapListItem(effects, "visibleEffects", "Sparkle");
        AppHost.onMain(() -> { sizeBar.setProgress(size + 30); return null; });
        click(main.findViewById(R.id.iv_adjust_done));
        assertEquals(size + 30, (int) field(cameraView, "starSize"));
        assertTrue(AppHost.onMain(effects::isShown));

        // Light Leak is not free: the purchase screen opens (type 3) and Sparkle stays applied.
        tapListItem(effects, "visibleEffects", "Light Leak");
        Intent vip = shadowOf(main).getNextStartedActivity();
        assertEquals(VipActivity.class.getName(), vip.getComponent().getClassName());
        assertEquals(3, vip.getIntExtra("type", 0));
        assertEquals("Sparkle", panel.currentEffect.displayName);
    }

    @Test
    public void filterIsAppliedItsStrengthAdjustedAndLockedOnesOpenThePurchaseScreen() {
        MainActivity main = openMain();
        CameraEffectPanel panel = field(main, "cameraPanel");
        Object renderer = field(main.findViewById(R.id.view_camera), "renderer2");
        RecyclerView filters = main.findViewById(R.id.rv_filters_list);
        click(main.findViewById(R.id.iv_filter));
        waitFor(() -> filters.isShown() && filters.getAdapter().getItemCount() > 1);

        tapListItem(filters, "visibleFilters", "Amber"); // opens the Warm group
        tapListItem(filters, "visibleFilters", "Amber"); // applies it
        waitFor(() -> panel.currentFilter != null && (int) field(renderer, "filterTextureId") != -1);
        assertEquals("Amber", panel.currentFilter.showName);

        // A second tap opens the strength slider, which sets the renderer's filter intensity.
        tapListItem(filters, "visibleFilters", "Amber");
        assertTrue(AppHost.onMain(((View) main.findViewById(R.id.cl_adjust_panel))::isShown));
        android.widget.SeekBar strength = slider(panel, "FILTER");
        AppHost.onMain(() -> { strength.setProgress(40); return null; });
        waitFor(() -> Math.abs((float) field(renderer, "filterIntensity") - 0.4f) < 1e-4);
        click(main.findViewById(R.id.iv_adjust_done));

        tapListItem(filters, "visibleFilters", "Peach"); // not free
        Intent vip = shadowOf(main).getNextStartedActivity();
        assertEquals(VipActivity.class.getName(), vip.getComponent().getClassName());
        assertEquals(2, vip.getIntExtra("type", 0));
        assertEquals("Amber", panel.currentFilter.showName);
    }

    @Test
    public void flashSwitchCameraAndRatio() {
        MainActivity main = openMain();
        CameraView cameraView = main.findViewById(R.id.view_camera);
        click(main.findViewById(R.id.iv_menu_more));
        TextView flash = main.findViewById(R.id.tv_menu_flash);
        click(flash);
        assertTrue(AppHost.onMain(flash::isSelected));
        assertTrue(AppHost.onMain(cameraView::isTorchOn));

        // Switching to the front camera turns the flash off first.
        click(main.findViewById(R.id.iv_menu_switch));
        waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 1);
        assertTrue(((CameraPreview) field(cameraView, "camera")).isFrontCamera());
        assertFalse(AppHost.onMain(flash::isSelected));
        assertFalse(AppHost.onMain(cameraView::isTorchOn));

        // The ratio list: 1:1 makes the camera frame square.
        click(main.findViewById(R.id.iv_menu_ratio));
        RecyclerView ratios = main.findViewById(R.id.rv_ratios);
        waitFor(ratios::isShown);
        float[] choices = field(ratios.getAdapter(), "ratios");
        int square = -1;
        for (int i = 0; i < choices.length; i++) {
            square = choices[i] == 1f ? i : square;
        }
        tapItem(ratios, square);
        View frame = main.findViewById(R.id.fl_camera);
        waitFor(() -> frame.getWidth() == frame.getHeight() && frame.getWidth() == main.findViewById(R.id.rl_root).getWidth());
    }

    @Test
    public void photoModeTimerCountdownAndTouchToShoot() {
        MainActivity main = openMain();
        View shoot = main.findViewById(R.id.view_shoot), record = main.findViewById(R.id.view_record);
        toPhotoMode(main);
        assertTrue(AppHost.onMain(shoot::isShown));
        assertFalse(AppHost.onMain(record::isShown));

        click(main.findViewById(R.id.iv_menu_more));
        click(main.findViewById(R.id.tv_menu_timer)); // 0 → 3 s
        click(main.findViewById(R.id.iv_menu_more));
        click(main.findViewById(R.id.tv_menu_touch)); // touch-to-shoot on
        AppHost.idle(1500);

        // A tap on the preview shoots: a 3 s countdown shows 3, 2, 1, then the photo is taken.
        TextView countdown = main.findViewById(R.id.tv_shooting_time);
        tap(main.findViewById(R.id.view_camera), 100, 100);
        waitFor(() -> countdown.isShown() && "3".contentEquals(countdown.getText()));
        waitFor(() -> "1".contentEquals(countdown.getText()));
        waitForShot(main);
        assertFalse(AppHost.onMain(countdown::isShown));
    }

    @Test
    public void pinchZoomTapFocusAndSwipeToNextEffectOrFilter() {
        MainActivity main = openMain();
        CameraView cameraView = main.findViewById(R.id.view_camera);
        CameraEffectPanel panel = field(main, "cameraPanel");
        Object renderer = field(cameraView, "renderer2");
        AppHost.idle(1000);

        // Two fingers moving apart zoom the preview in.
        AppHost.onMain(() -> {
            long t = android.os.SystemClock.uptimeMillis();
            int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            cameraView.dispatchTouchEvent(pointers(t, MotionEvent.ACTION_DOWN, 100, 200));
            cameraView.dispatchTouchEvent(pointers(t, MotionEvent.ACTION_POINTER_DOWN | second, 100, 200, 200, 200));
            cameraView.dispatchTouchEvent(pointers(t, MotionEvent.ACTION_MOVE, 80, 200, 230, 200));
            cameraView.dispatchTouchEvent(pointers(t, MotionEvent.ACTION_POINTER_UP | second, 80, 200, 230, 200));
            return cameraView.dispatchTouchEvent(pointers(t, MotionEvent.ACTION_UP, 80, 200));
        });
        waitFor(() -> Math.abs(((float[]) field(renderer, "mvpMatrix"))[0] - 1.5f) < 1e-3);

        // A tap focuses the camera on the tapped area.
        android.hardware.Camera camera = field(field(cameraView, "camera"), "camera");
        android.hardware.Camera.Parameters params = camera.getParameters();
        params.set("max-num-focus-areas", 1);
        camera.setParameters(params);
        AppHost.idle(1500);
        tap(cameraView, 160, 200);
        assertNotNull(camera.getParameters().getFocusAreas());
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        // A left swipe selects the next effect (the first one, Lomo, when none is applied) ...
        swipe(cameraView, 300, 20);
        waitFor(() -> panel.currentEffect != null && "Lomo".equals(panel.currentEffect.displayName));
        // ... and with the filter list open it steps through the filters instead.
        click(main.findViewById(R.id.iv_filter));
        AppHost.idle(1500);
        swipe(cameraView, 300, 20);
        waitFor(() -> panel.currentFilter != null);
    }

    @Test
    public void takePhotoThenDeleteKeepOrEditIt() throws Exception {
        MainActivity main = openMain();
        toPhotoMode(main);

        shoot(main); // delete discards the photo
        click(main.findViewById(R.id.iv_photo_delete));
        assertNull(main.findViewById(R.id.iv_photo_done));
        assertNull(shadowOf(main).getNextStartedActivity());

        shoot(main); // done: a watermarked copy (not pro) goes to DCIM/Mixal, then the save screen opens
        click(main.findViewById(R.id.iv_photo_done));
        Intent save = shadowOf(main).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), save.getComponent().getClassName());
        SavedMedia saved = save.getParcelableExtra("savedMedia");
        File kept = new File(saved.hasWatermarkMedia), clean = new File(saved.noWatermarkMedia);
        assertFalse(saved.isVideo);
        assertTrue(kept.getPath(), kept.getParent().endsWith("DCIM/Mixal") && kept.length() > 0);
        assertTrue(clean.exists() && !kept.getParent().equals(clean.getParent()));
        assertFalse("the kept copy carries the watermark",
                Arrays.equals(Files.readAllBytes(kept.toPath()), Files.readAllBytes(clean.toPath())));

        shoot(main); // edit opens the editor with the photo
        click(main.findViewById(R.id.iv_shot_edit));
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        MediaInfo info = edit.getParcelableExtra("mediaInfo");
        assertEquals(MediaType2.IMAGE, info.mediaType);
        assertTrue(new File(info.mediaPath).exists());
        assertTrue(info.width > 0 && info.height > 0);
        assertFalse(edit.getBooleanExtra("fromAlbum", true));
    }

    @Test
    public void recordClipsDeleteTheLastAndFinishIntoTheEditor() throws Exception {
        deviceAudioEncoder();
        MainActivity main = openMain();
        TextView time = main.findViewById(R.id.tv_recorded_time);
        File first = recordClip(main, time);
        File second = recordClip(main, time);
        assertTrue(first.length() > 0 && second.length() > 0);

        // Deleting the last clip, once confirmed, removes its file.
        click(main.findViewById(R.id.iv_video_delete));
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        click(confirm.findViewById(R.id.tv_active));
        assertFalse(second.exists());
        assertEquals(1, ((List<?>) field(main, "videoClips")).size());
        assertEquals("1s/60s", AppHost.onMain(time::getText).toString());

        // Done joins the clips and opens the editor with the joined video. (The muxer stand-in
        // writes no real mp4, so the clip files are replaced by real ones of the same length.)
        File third = recordClip(main, time);
        MediaDevice.makeVideo(first, 1.6, true);
        MediaDevice.makeVideo(third, 1.6, true);
        java.util.Set<File> before = new java.util.HashSet<>(Arrays.asList(first.getParentFile().listFiles()));
        click(main.findViewById(R.id.iv_video_done));
        // The device's media retriever reads the joined file when the app does: it is registered
        // while the main thread, which hands it to the reader, waits.
        File joined = AppHost.onMain(() -> {
            File f = newVideo(first.getParentFile(), before);
            MediaDevice.register(f);
            return f;
        });
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        MediaInfo info = edit.getParcelableExtra("mediaInfo");
        assertEquals(MediaType2.VIDEO, info.mediaType);
        assertEquals(joined.getPath(), info.mediaPath);
        assertEquals(3.2, info.durationUs / 1e6, 0.2);
    }

    @Test
    public void withATimerCountdownCancelledTheRecordedClipIsStillDeleted() throws Exception {
        deviceAudioEncoder();
        MainActivity main = openMain();
        File first = recordClip(main, main.findViewById(R.id.tv_recorded_time));
        click(main.findViewById(R.id.iv_menu_more));
        click(main.findViewById(R.id.tv_menu_timer)); // 0 → 3 s
        Thread.sleep(600);
        click(main.findViewById(R.id.view_record)); // the countdown starts and a second tap cancels it
        waitFor(() -> ((java.util.Map<?, ?>) field(main, "countdownFlags")).containsValue(true));
        click(main.findViewById(R.id.view_record));
        click(main.findViewById(R.id.iv_video_delete));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_active));
        assertFalse(first.exists());
        assertTrue(((List<?>) field(main, "videoClips")).isEmpty());
    }

    @Test
    public void withAClipUnderHalfASecondRecordingStillStopsAtSixtySeconds() throws Exception {
        deviceAudioEncoder();
        MainActivity main = openMain();
        CameraView cameraView = main.findViewById(R.id.view_camera);
        TextView time = main.findViewById(R.id.tv_recorded_time);
        startRecording(main);
        recordFrames(main, 40, 1_490_000L); // 59.6 s, stopped by hand
        waitFor(() -> {
            cameraFrame(main);
            return time.getText().toString().startsWith("59s");
        });
        stopRecording(main);
        Thread.sleep(600); // a new clip is refused within 0.5 s of the last stop
        startRecording(main);
        recordFrames(main, 40, 10_000L); // 0.4 s more reaches the cap
        waitFor(() -> {
            cameraFrame(main);
            return !cameraView.isRecording();
        });
    }

    @Test
    public void recordingToSixtySecondsOpensTheEditorByItself() throws Exception {
        deviceAudioEncoder();
        MainActivity main = openMain();
        CameraView cameraView = main.findViewById(R.id.view_camera);
        View done = main.findViewById(R.id.iv_video_done);
        // Done is never tapped here. When the app presses it, the main thread waits until the clip's
        // saved copy is there and makes it a real 60 s video (the muxer stand-in writes no real mp4).
        View.OnClickListener appDone = field(ReflectionHelpers.callInstanceMethod(done, "getListenerInfo"), "mOnClickListener");
        File[] saved = new File[1];
        done.setOnClickListener(v -> {
            File dir = new File(((Video) ((List<?>) field(main, "videoClips")).get(0)).getPath()).getParentFile();
            java.util.Set<File> before = new java.util.HashSet<>(Arrays.asList(dir.listFiles()));
            appDone.onClick(v);
            try {
                saved[0] = MediaDevice.makeVideo(newVideo(dir, before), 60, true);
                MediaDevice.register(saved[0]);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        startRecording(main);
        recordFrames(main, 40, 1_500_000L); // the last frame is at 60 s
        waitFor(() -> {
            cameraFrame(main);
            return shadowOf(main).peekNextStartedActivity() != null;
        });
        assertFalse(cameraView.isRecording());
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        MediaInfo info = edit.getParcelableExtra("mediaInfo");
        assertEquals(saved[0].getPath(), info.mediaPath);
        assertEquals(60, info.durationUs / 1e6, 0.2);
    }

    @Test
    public void b_homeMenusOpenPurchaseAlbumAndSettings() {
        MainActivity main = openMain();
        click(main.findViewById(R.id.iv_menu_vip));
        Intent vip = shadowOf(main).getNextStartedActivity();
        assertEquals(VipActivity.class.getName(), vip.getComponent().getClassName());
        assertEquals(9, vip.getIntExtra("type", 0));

        click(main.findViewById(R.id.iv_menu_gallery));
        assertEquals(AlbumActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        click(main.findViewById(R.id.iv_menu_setting));
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void a_firstLaunchShowsTheGalleryGuide() {
        MainActivity main = openMain();
        assertEquals(0, AppState.launchCount);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof GuideDialog && ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog guide = ShadowDialog.getLatestDialog();
        AppHost.idle(500);
        assertEquals(View.VISIBLE, (int) AppHost.onMain(guide.findViewById(R.id.view_guid_ripple)::getVisibility));
        click(guide.findViewById(R.id.tv_done));
        assertFalse(AppHost.onMain(guide::isShowing));
    }

    @Test
    public void c_thirdLaunchShowsWhatsNewAndTryItGoesThroughThePurchaseScreen() {
        // The first launch only records the prompt; it shows two launches later.
        MainActivity main = openMain();
        assertEquals(2, AppState.launchCount);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof NewDialog && ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog news = ShadowDialog.getLatestDialog();

        // "Try it" without a subscription opens the purchase screen (type 13) for the new Glow group.
        click(news.findViewById(R.id.tv_done));
        Intent vip = shadowOf(main).getNextStartedActivity();
        assertEquals(VipActivity.class.getName(), vip.getComponent().getClassName());
        assertEquals(13, vip.getIntExtra("type", 0));
        assertEquals("Glow", vip.getStringExtra("logTag"));
    }

    // ---------------------------------------------------------------- host helpers

    /** Launch → splash → camera home, with the preview surface created and the camera opened. */
    static MainActivity openMain() {
        // Each test is a new launch of the app in a new process (same device data): the app's
        // once-per-process flags start unset.
        ReflectionHelpers.setStaticField(MainActivity.class, "tipShown", false);
        ReflectionHelpers.setStaticField(MainActivity.class, "newResourceChecked", false);
        AppHost.grantPermissions();
        android.app.Activity splash = AppHost.launch().get();
        AppHost.idle(500);
        MainActivity main = (MainActivity) AppHost.follow(splash).get();
        AppHost.idle(1000);
        createPreviewSurface(main);
        waitFor(() -> ReflectionHelpers.getField(main.findViewById(R.id.view_camera), "cameraOpened"));
        AppHost.idle(500);
        return main;
    }

    /**
     * What the window system does for a SurfaceView on a device: gives its holder a Surface and
     * calls surfaceCreated / surfaceChanged, again on every size change (Robolectric's holder has no
     * Surface and calls nothing).
     */
    static void createPreviewSurface(MainActivity main) {
        CameraView cameraView = main.findViewById(R.id.view_camera);
        ShadowSurfaceView shadow = Shadow.extract(cameraView);
        ShadowSurfaceView.FakeSurfaceHolder old = shadow.getFakeSurfaceHolder();
        Surface surface = new Surface(new SurfaceTexture(0));
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        for (SurfaceHolder.Callback callback : new ArrayList<>(old.getCallbacks())) {
            holder.addCallback(callback);
        }
        ReflectionHelpers.setField(shadow, "fakeSurfaceHolder", holder);
        cameraView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l != or - ol || b - t != ob - ot) {
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, r - l, b - t);
                }
            }
        });
        AppHost.onMain(() -> {
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, cameraView.getWidth(), cameraView.getHeight());
            }
            return null;
        });
    }

    /** The camera delivers a preview frame into the renderer's SurfaceTexture (blank pixels here). */
    static void cameraFrame(MainActivity main) {
        Object renderer = field(main.findViewById(R.id.view_camera), "renderer2");
        SurfaceTexture texture = ReflectionHelpers.callInstanceMethod(renderer, "getSurfaceTexture");
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
    }

    /** Picks the photo item of the mode menu; the camera frame then takes 9:16 and settles. */
    static void toPhotoMode(MainActivity main) {
        RecyclerView modes = main.findViewById(R.id.view_mode_menu);
        tapItem(modes, 2);
        waitFor(() -> !(boolean) field(main, "cameraAdjusting"));
    }

    /** Taps record and waits until the camera records. */
    static void startRecording(MainActivity main) {
        CameraView cameraView = main.findViewById(R.id.view_camera);
        click(main.findViewById(R.id.view_record));
        waitFor(() -> {
            cameraFrame(main);
            return cameraView.isRecording();
        });
    }

    /** Taps record again and waits until the clip is finished and done shows. */
    static void stopRecording(MainActivity main) {
        CameraView cameraView = main.findViewById(R.id.view_camera);
        click(main.findViewById(R.id.view_record));
        waitFor(() -> !cameraView.isRecording() && main.findViewById(R.id.iv_video_done).isShown());
    }

    /**
     * Records one clip of 1.6 s with the record button and returns its file.
     */
    static File recordClip(MainActivity main, TextView time) throws Exception {
        int clips = ((List<?>) field(main, "videoClips")).size();
        Thread.sleep(600); // a new clip is refused within 0.5 s of the last stop
        startRecording(main);
        assertTrue(AppHost.onMain(time::isShown));
        recordFrames(main, 40, 40_000L);
        // Progress: seconds recorded of 60 and the shutter ring.
        waitFor(() -> time.getText().toString().endsWith("s/60s") && !time.getText().toString().startsWith("0")
                && ((com.prilaren.indie.view.ShutterView) main.findViewById(R.id.view_record)).getProgress() > 0);
        stopRecording(main);
        List<?> list = field(main, "videoClips");
        assertEquals(clips + 1, list.size());
        return new File(((Video) list.get(clips)).getPath());
    }

    /**
     * Frames 0 to last, stepUs apart, of the clip being recorded. The device's H.264 encoder turns
     * each frame drawn into its input surface into an output sample; Robolectric's codec has no
     * input surface, so the frame reaches it here as an input buffer with its time.
     */
    static void recordFrames(MainActivity main, int last, long stepUs) throws Exception {
        Object recorder = field(field(main.findViewById(R.id.view_camera), "renderer2"), "recorder");
        android.media.MediaCodec encoder = field(field(field(recorder, "muxer"), "videoEncoder"), "codec");
        for (int frame = 0; frame <= last; frame++) {
            int index = -1;
            for (int tries = 0; index < 0 && tries < 200; tries++) {
                cameraFrame(main); // drawn frames let the encoder drain its output
                index = encoder.dequeueInputBuffer(20_000);
            }
            encoder.getInputBuffers()[index].put(new byte[64]);
            encoder.queueInputBuffer(index, 0, 64, frame * stepUs, 0);
            cameraFrame(main);
            Thread.sleep(20);
        }
    }

    /** The mp4 that appears in dir beside those before, once its length holds still (10 s at most). */
    static File newVideo(File dir, java.util.Set<File> before) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            for (File f : dir.listFiles()) {
                if (!before.contains(f) && f.getName().endsWith(".mp4")) {
                    long length = f.length();
                    Thread.sleep(300);
                    if (length > 0 && length == f.length()) {
                        return f;
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no new video");
    }

    /**
     * The device has an AAC encoder in its codec list (Robolectric's is empty), its encoders take
     * the input sizes the app asks for (pass-through: the bytes are not really encoded), and its
     * microphone delivers sound in real time (Robolectric's returns silence at once, endlessly).
     */
    static void deviceAudioEncoder() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(java.nio.ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(sizeInBytes * 1000L / (44100 * 4)); // 16-bit stereo at 44.1 kHz
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(102400, 102400, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        android.media.MediaFormat aac = android.media.MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(aac).setIsEncoder(true).build()).build());
    }

    /** Presses the photo shutter and waits for the shot panel. */
    static void shoot(MainActivity main) {
        click(main.findViewById(R.id.view_shoot));
        waitForShot(main);
    }

    /** Lets preview frames come until the shot panel shows the captured photo. */
    static void waitForShot(MainActivity main) {
        waitFor(() -> {
            cameraFrame(main);
            return main.findViewById(R.id.iv_photo_done) != null && main.findViewById(R.id.iv_photo_done).isShown();
        });
    }

    /** Taps the row of a list adapter whose item (in the adapter's list field) has the given shown name. */
    static void tapListItem(RecyclerView list, String listField, String name) {
        int position = AppHost.onMain(() -> {
            List<?> items = field(list.getAdapter(), listField);
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                Object shown = hasField(item, "displayName") ? field(item, "displayName") : field(item, "showName");
                if (name.equals(shown) && !(boolean) field(item, "returnItem")) {
                    return i + 1; // row 0 is "None"
                }
            }
            throw new AssertionError(name + " not in the list");
        });
        tapItem(list, position);
    }

    static boolean hasField(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Scrolls a list to a row and taps it, as a finger would. */
    static void tapItem(RecyclerView list, int position) {
        AppHost.onMain(() -> { list.scrollToPosition(position); return null; });
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        AppHost.onMain(() -> list.findViewHolderForAdapterPosition(position).itemView.performClick());
        AppHost.idle(300);
    }

    /** The platform SeekBar inside the adjust panel's slider of the given type. */
    static android.widget.SeekBar slider(CameraEffectPanel panel, String type) {
        Map<?, ?> bars = field(panel, "seekBarMap");
        for (Map.Entry<?, ?> e : bars.entrySet()) {
            if (e.getKey().toString().equals(type)) {
                return field(e.getValue(), "seekBar");
            }
        }
        throw new AssertionError("no " + type + " slider");
    }

    static MotionEvent pointers(long downTime, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(downTime, downTime, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    /** A quick one-finger tap. */
    static void tap(View view, float x, float y) {
        AppHost.onMain(() -> {
            long t = android.os.SystemClock.uptimeMillis();
            view.dispatchTouchEvent(pointers(t, MotionEvent.ACTION_DOWN, x, y));
            return view.dispatchTouchEvent(pointers(t, MotionEvent.ACTION_UP, x, y));
        });
        AppHost.idle(300);
    }

    /** A quick horizontal swipe from fromX to toX. */
    static void swipe(View view, float fromX, float toX) {
        AppHost.onMain(() -> {
            long t = android.os.SystemClock.uptimeMillis();
            view.dispatchTouchEvent(pointers(t, MotionEvent.ACTION_DOWN, fromX, 200));
            view.dispatchTouchEvent(pointers(t, MotionEvent.ACTION_MOVE, toX, 200));
            return view.dispatchTouchEvent(pointers(t, MotionEvent.ACTION_UP, toX, 200));
        });
        AppHost.idle(300);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object target, String name) {
        return (T) ReflectionHelpers.getField(target, name);
    }

    /** Polls a condition on the main thread, letting time pass, for at most 10 s. */
    static void waitFor(Callable<Boolean> condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!Boolean.TRUE.equals(AppHost.onMain(condition))) {
            if (System.nanoTime() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            AppHost.idle(50);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void click(View view) {
        AppHost.onMain(view::performClick);
    }
}
