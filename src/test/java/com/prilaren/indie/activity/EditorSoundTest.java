/*
 * Checks the editor's audio path end to end under Robolectric. A listener on the shadow AudioTrack
 * collects the bytes the preview writes, and a shadow AAC encoder copies the PCM it is given
 * before passing it on. Both streams are cut to their left channel and measured for single tones
 * by amplitude. The first test reads the clip's tone from the preview, adds music through the
 * music panel, exports, and looks for both tones in the encoder input. The second counts threads
 * running feedAudio while the clip loops.
 */
package com.prilaren.indie.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.AppHost;
import com.prilaren.indie.bean.Music;
import com.prilaren.indie.billing.MediaFiles;
import com.prilaren.indie.device.MediaDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The editor's sound: a clip with its own 440 Hz tone and a 1000 Hz music track chosen in the music panel.
 * The preview writes the clip's sound to the AudioTrack (the music plays on the panel's own MediaPlayer);
 * the export mixes both into the PCM it gives the AAC encoder.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorSoundTest {
    /**
     * Sample rate both analyses assume; with 16-bit stereo, one second is RATE * 4 = 176400 bytes.
     */
    private static final int RATE = 44100;

    @Test
    public void clipSoundReachesPreviewAndClipPlusMusicReachExportEncoder() throws Exception {
        ByteArrayOutputStream played = new ByteArrayOutputStream(), encoded = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.write(bytes, 0, bytes.length));
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)).build())
                .build());
        // The AAC encoder copies each input buffer into encoded, then passes it on unchanged.
        // duplicate() reads the bytes without moving in's position, so out.put(in) still copies
        // all of them.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(102400, 102400, (in, out) -> {
            byte[] pcm = new byte[in.remaining()];
            in.duplicate().get(pcm);
            encoded.write(pcm, 0, pcm.length);
            out.put(in);
        }));
        // A pass-through AVC encoder as well, for the export's video side.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(102400, 102400, (in, out) -> out.put(in)));

        Activity edit = editorWithClip();
        // Waits for more than one second of stereo preview audio, so the 0.2-0.9 s window that
        // amplitude reads lies inside it.
        ExportSaveTest.waitFor(() -> played.size() > RATE * 4, 15000);
        short[] preview = left(played.toByteArray());
        // amplitude gives roughly a sine's peak on the 16-bit scale, so above 1000 counts as the
        // tone being present.
        assertTrue("clip tone in the preview: " + amplitude(preview, 440), amplitude(preview, 440) > 1000);

        // The 3 s, 1000 Hz music track, registered with MediaDevice before it is picked;
        // music.durationUs below matches its 3 s.
        File song = MediaDevice.makeAudio(new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.m4a"), 3, 1000);
        MediaDevice.register(song);
        AppHost.onMain(() -> edit.findViewById(R.id.tv_menu_music).performClick());
        AppHost.onMain(() -> edit.findViewById(R.id.ll_music_add).performClick());
        Intent pick = ExportSaveTest.startedForResult(edit, MusicActivity.class, 10000).intent;
        Music music = new Music();
        music.path = song.getAbsolutePath();
        music.durationUs = 3_000_000;
        // The music panel's result is delivered to the editor as the picker would return it, with
        // the Music bean naming the file.
        AppHost.onMain(() -> {
            shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("music", music));
            return null;
        });
        AppHost.idle(500);

        AppHost.onMain(() -> edit.findViewById(R.id.tv_done).performClick());
        ExportSaveTest.started(SaveActivity.class, 60000);
        // encoded holds the PCM the export gave the AAC encoder. More than RATE left-channel
        // samples means over a second of audio, covering the measured window.
        short[] export = left(encoded.toByteArray());
        assertTrue("export PCM: " + export.length, export.length > RATE);
        double a440 = amplitude(export, 440), a1000 = amplitude(export, 1000);
        assertTrue("both tones in the export: 440 Hz " + a440 + ", 1000 Hz " + a1000, a440 > 1000 && a1000 > 1000);
    }

    @Test
    public void loopingPreviewKeepsOneAudioFeeder() throws Exception {
        editorWithClip();
        Thread.sleep(5000); // the 2 s clip loops twice
        int feeders = 0;
        // Counts threads, not frames: the break stops at the first feedAudio frame in a stack, so
        // each thread counts once.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getMethodName().equals("feedAudio")) {
                    feeders++;
                    break;
                }
            }
        }
        // Zero passes as well; two or more means a loop restart left an earlier feeder running.
        assertTrue("audio feeders: " + feeders, feeders <= 1);
    }

    /** The left channel of 16-bit stereo PCM. */
    private static short[] left(byte[] pcm) {
        // Frames are 4 bytes (left then right, 16-bit little-endian), so reading at i * 4 takes
        // the left sample. A trailing partial frame is dropped: 10 bytes give 2 samples.
        ByteBuffer buf = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        short[] left = new short[pcm.length / 4];
        for (int i = 0; i < left.length; i++) left[i] = buf.getShort(i * 4);
        return left;
    }

    /** Amplitude of one frequency over 0.2-0.9 s of the PCM (Goertzel), as AudioNativeTest measures it. */
    private static double amplitude(short[] pcm, double freq) {
        // At 44100 Hz the window runs from sample 8820 to 39690 (0.2 s to 0.9 s), cut short if the
        // PCM ends sooner.
        int from = RATE / 5, to = Math.min(pcm.length, RATE * 9 / 10);
        // For 440 Hz, w = 2π·440/44100 ≈ 0.0627 rad per sample, and coeff = 2cos(w) ≈ 1.996.
        double w = 2 * Math.PI * freq / RATE, coeff = 2 * Math.cos(w), s1 = 0, s2 = 0;
        for (int i = from; i < to; i++) {
            double s = pcm[i] + coeff * s1 - s2;
            s2 = s1;
            s1 = s;
        }
        // The squared magnitude at the frequency; max(…, 0) keeps a tiny negative from rounding
        // out of the root. Scaling by 2/N makes a pure sine of peak A read close to A.
        return 2 * Math.sqrt(Math.max(s1 * s1 + s2 * s2 - coeff * s1 * s2, 0)) / (to - from);
    }

    /** The camera home → gallery → a 2 s clip with sound picked → trimmed → the editor, playing it. */
    private static Activity editorWithClip() throws Exception {
        AppHost.grantPermissions();
        Activity splash = AppHost.launch().get();
        // Two levels above the app's new DCIM video path is the DCIM folder, so the clip sits in
        // DCIM/Camera.
        File clip = new File(new File(MediaFiles.newDcimVideoPath()).getParentFile().getParentFile(), "Camera/clip.mp4");
        MediaDevice.Info info = MediaDevice.register(MediaDevice.makeVideo(clip, 2, true));
        // Columns follow Gallery's cursor: id, path, MIME type, width, height, and duration in ms
        // (2_000_000 µs → 2000).
        ExportSaveTest.Gallery.rows.add(new Object[]{1, clip.getAbsolutePath(), "video/mp4", info.width, info.height, (int) (info.durationUs / 1000)});
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ExportSaveTest.Gallery());
        AppHost.idle(500);
        Activity main = AppHost.follow(splash).get();
        AppHost.idle(1000);
        AppHost.onMain(() -> main.findViewById(R.id.iv_menu_gallery).performClick());
        Activity album = AppHost.start(ExportSaveTest.started(AlbumActivity.class, 10000)).get();
        RecyclerView photos = album.findViewById(R.id.rv_photos);
        ExportSaveTest.waitFor(() -> AppHost.onMain(() -> photos.getChildCount() > 0), 15000);
        // Taps the last cell laid out in the grid.
        AppHost.onMain(() -> photos.getChildAt(photos.getChildCount() - 1).performClick());
        Activity crop = AppHost.start(ExportSaveTest.started(VideoCropActivity.class, 15000)).get();
        // Waits for two callbacks on the trim screen's SurfaceView before handing it a Surface.
        ExportSaveTest.attachSurface(crop.findViewById(R.id.sv_video), 2);
        // The && chain clicks Done only once the private ready flag is true, and keeps polling
        // until that click has finished the trim screen.
        ExportSaveTest.waitFor(() -> AppHost.onMain(() -> (boolean) ReflectionHelpers.getField(crop, "ready")
                && crop.findViewById(R.id.iv_done).performClick() && crop.isFinishing()), 15000);
        Activity edit = AppHost.start(ExportSaveTest.started(EditActivity.class, 15000)).get();
        ExportSaveTest.attachSurface(edit.findViewById(R.id.sv_video), 2);
        // The editor's private playing flag marks the preview as started; both tests begin from
        // that state.
        ExportSaveTest.waitFor(() -> ReflectionHelpers.getField(edit, "playing"), 15000);
        return edit;
    }
}
