/*
 * Runs AudioMixer and AudioCropper end to end on 16-bit WAV tones that wav writes into a temporary
 * folder. The mixer tests render the timeline with play, which pulls 4096-byte interleaved stereo
 * frames and keeps the left channel. assertTone then measures the 440 Hz and 1000 Hz content of
 * chosen windows with the Goertzel filter in amplitude. The cropper tests check durations, crops
 * in two containers, frame reads after prepare, and the waveform from getPCMArray, and loadNative
 * runs before each test so a missing native library fails with a clear message.
 */
package com.prilaren.indie.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.prilaren.indie.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Drives native-lib's AudioMixer and AudioCropper (FFmpeg) on WAV tones written at test time. The
 * libraries load from java.library.path (target/native) through App's static block; a plain
 * Application keeps App.onCreate out of it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioNativeTest {
    /**
     * Output sample rate of the mixer frames; play and amplitude both use it to convert between
     * seconds and sample indices.
     */
    private static final int RATE = 44100;
    /**
     * Tone peak as a fraction of full scale; 0.3 × 32767 ≈ 9830 is the amplitude assertTone and
     * the peak checks measure against.
     */
    private static final double AMPLITUDE = 0.3;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void loadNative() {
        assertTrue("native libraries did not load from java.library.path", App.nativeLoaded);
    }

    @Test
    public void mixerMixesTwoSourcesWhereEachCovers() throws IOException {
        // The two sources differ in sample rate, channel count and frequency; a toneS of 0 means
        // the tone lasts the full 3 s.
        File a = wav("a.wav", 44100, 1, 440, 3, 0);
        File b = wav("b.wav", 22050, 2, 1000, 3, 0);
        AudioMixer mixer = new AudioMixer();
        try {
            // a plays 0-2 s on the timeline; b plays 1-3 s, from 0.5 s into its file.
            assertEquals(0, mixer.addSound(new SoundInfo(1, a.getPath(), 0, 0, 1f, 1f, false, false, 2_000_000)));
            SoundInfo bInfo = new SoundInfo(2, b.getPath(), 500_000, 1_000_000, 1f, 1f, false, false, 2_000_000);
            assertEquals(0, mixer.addSound(bInfo));
            // A missing file must be refused with a negative result and not counted, so the count
            // stays 2.
            assertTrue(mixer.addSound(new SoundInfo(3, new File(tmp.getRoot(), "none.wav").getPath(),
                    0, 0, 1f, 1f, false, false, 1_000_000)) < 0);
            assertEquals(2, mixer.getAudioCount());

            // Each window stays 0.2 s inside the source boundaries so edge effects do not blur the
            // measurement; 3.05–3.25 s checks the silence after both sources end.
            short[] pcm = play(mixer, 0, 3.3);
            assertTone(pcm, 0.2, 0.8, true, false);
            assertTone(pcm, 1.2, 1.8, true, true);
            assertTone(pcm, 2.2, 2.8, false, true);
            assertTone(pcm, 3.05, 3.25, false, false);

            // updateSoundTime moves b to the start of the timeline.
            bInfo.beginTime = 0;
            mixer.updateSoundTime(bInfo);
            // Deleting id 1 removes a, so 0.2–0.8 s must then hold only the 1000 Hz tone of the
            // moved b.
            mixer.deleteSound(1);
            assertEquals(1, mixer.getAudioCount());
            pcm = play(mixer, 0, 1);
            assertTone(pcm, 0.2, 0.8, false, true);
        } finally {
            mixer.destroy();
        }
        // After destroy, readNextFrame must return null.
        assertNull(mixer.readNextFrame(0));
    }

    @Test
    public void cropperSavesTheChosenSpan() throws IOException {
        File tone = wav("tone.wav", 44100, 2, 440, 4, 0);
        AudioCropper cropper = new AudioCropper(tone.getPath());
        try {
            assertTrue(!cropper.isDestroy());
            assertEquals(4.0, cropper.getDuration(), 0.05);
            for (String name : new String[]{"crop.m4a", "crop.wav"}) {
                File out = new File(tmp.getRoot(), name);
                // A crop from 1.0 to 3.5 s must give 2.5 s in both the m4a and the wav output;
                // each output is reopened to read its duration.
                assertEquals(name, 0, cropper.saveCrop(out.getPath(), 1_000_000, 3_500_000));
                AudioCropper saved = new AudioCropper(out.getPath());
                assertTrue(name, !saved.isDestroy());
                assertEquals(name, 2.5, saved.getDuration(), 0.1);
                saved.destroy();
            }
            // A start time after the end time must be refused with a negative result.
            assertTrue(cropper.saveCrop(new File(tmp.getRoot(), "empty.m4a").getPath(), 2_000_000, 1_000_000) < 0);

            cropper.prepare(1_000_000);
            byte[] frame = cropper.readNextFrame();
            assertNotNull(frame);
            // Frames are 4096 bytes; a peak above 5000 shows the tone is present, since the
            // generated tone peaks near 9830.
            assertEquals(4096, frame.length);
            assertTrue(peak(frame) > 5000);
            frame = cropper.readNextFrame(3_000_000);
            assertNotNull(frame);
            assertTrue(peak(frame) > 5000);
        } finally {
            cropper.destroy();
        }
    }

    @Test
    public void waveformHasAboutPrecisionLevelPointsFollowingTheSound() throws IOException {
        // 2 s of tone, then 2 s of silence.
        File half = wav("half.wav", 44100, 1, 440, 4, 2);
        AudioCropper cropper = new AudioCropper(half.getPath());
        try {
            // With 200 points over 4 s each point spans 20 ms, so the tone ends at point 100; the
            // loops below leave five points of margin on each side of that change.
            long durationUs = (long) (cropper.getDuration() * 1E6);
            short[] wave = cropper.getPCMArray(0, durationUs, 200);
            assertNotNull(wave);
            // Rounding may add or drop up to 2 points.
            assertTrue("points: " + wave.length, Math.abs(wave.length - 200) <= 2);
            for (int i = 5; i < 95; i++) assertTrue("point " + i + ": " + wave[i], wave[i] > 5000);
            for (int i = 105; i < wave.length; i++) assertTrue("point " + i + ": " + wave[i], wave[i] < 100);
        } finally {
            cropper.destroy();
        }
    }

    @Test
    public void unreadableFilesAreRefused() throws IOException {
        // A missing file leaves the cropper destroyed, with duration 0 and no waveform.
        AudioCropper missing = new AudioCropper(new File(tmp.getRoot(), "missing.mp3").getPath());
        assertTrue(missing.isDestroy());
        assertEquals(0, missing.getDuration(), 0);
        assertNull(missing.getPCMArray(0, 1_000_000, 10));

        File garbage = tmp.newFile("garbage.mp3");
        byte[] junk = new byte[8192];
        // A fixed seed gives the same junk bytes on every run.
        new java.util.Random(7).nextBytes(junk);
        Files.write(garbage.toPath(), junk);
        assertTrue(new AudioCropper(garbage.getPath()).isDestroy());

        AudioMixer mixer = new AudioMixer();
        assertTrue(mixer.addSound(new SoundInfo(1, garbage.getPath(), 0, 0, 1f, 1f, false, false, 1_000_000)) < 0);
        assertEquals(0, mixer.getAudioCount());
        // With no sources the mixer still returns a full 4096-byte frame, all zero.
        byte[] silence = mixer.readNextFrame(0);
        assertEquals(4096, silence.length);
        assertEquals(0, peak(silence));
        mixer.destroy();
    }

    /** Reads mixed frames from fromS to toS the way VideoDecoder2 does and returns the left channel. */
    private static short[] play(AudioMixer mixer, double fromS, double toS) {
        // Each read asks for the timeline time of the next unfilled sample, index × 1,000,000 /
        // RATE µs. A 4096-byte frame holds 1024 stereo 16-bit samples, so index advances by 1024
        // per frame.
        long startUs = (long) (fromS * 1e6);
        mixer.prepare(startUs);
        int total = (int) ((toS - fromS) * RATE);
        short[] left = new short[total];
        int index = 0;
        while (index < total) {
            byte[] frame = mixer.readNextFrame(startUs + index * 1000000L / RATE);
            assertEquals(4096, frame.length);
            ByteBuffer buf = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
            // Keeps the first short of each 4-byte stereo pair as the left sample, and cuts the
            // last frame off at total.
            for (int i = 0; i < frame.length / 4 && index + i < total; i++) left[index + i] = buf.getShort(i * 4);
            index += frame.length / 4;
        }
        return left;
    }

    /** Checks, by the amplitude of each frequency, whether 440 Hz and 1000 Hz sound between two times. */
    private static void assertTone(short[] pcm, double fromS, double toS, boolean has440, boolean has1000) {
        double a440 = amplitude(pcm, (int) (fromS * RATE), (int) (toS * RATE), 440);
        double a1000 = amplitude(pcm, (int) (fromS * RATE), (int) (toS * RATE), 1000);
        String at = fromS + "-" + toS + " s: 440 Hz " + (int) a440 + ", 1000 Hz " + (int) a1000;
        // Present means above 70% of the tone's full amplitude; absent means below 5%.
        double full = AMPLITUDE * 32767;
        assertTrue(at, has440 ? a440 > full * 0.7 : a440 < full * 0.05);
        assertTrue(at, has1000 ? a1000 > full * 0.7 : a1000 < full * 0.05);
    }

    /** Amplitude of one frequency in pcm[from, to) (Goertzel). */
    private static double amplitude(short[] pcm, int from, int to, double freq) {
        // Goertzel recurrence s = x + 2cos(w)·s1 − s2 per sample; the final power is the squared
        // magnitude at freq, and 2·sqrt(power)/N turns it into the sine's peak, about 9830 for a
        // tone of AMPLITUDE 0.3 filling the window.
        double w = 2 * Math.PI * freq / RATE, coeff = 2 * Math.cos(w), s1 = 0, s2 = 0;
        for (int i = from; i < to; i++) {
            double s = pcm[i] + coeff * s1 - s2;
            s2 = s1;
            s1 = s;
        }
        double power = s1 * s1 + s2 * s2 - coeff * s1 * s2;
        return 2 * Math.sqrt(Math.max(power, 0)) / (to - from);
    }

    /**
     * Largest absolute value among the little-endian 16-bit samples; Math.abs works on the short
     * widened to int, so -32768 gives 32768.
     */
    private static int peak(byte[] pcm) {
        ByteBuffer buf = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        int peak = 0;
        while (buf.remaining() >= 2) peak = Math.max(peak, Math.abs(buf.getShort()));
        return peak;
    }

    /** Writes a 16-bit PCM WAV of a sine tone for toneS seconds, then silence up to totalS. */
    private File wav(String name, int rate, int channels, double freq, double totalS, double toneS) throws IOException {
        // A toneS of 0 or less means the tone lasts the whole length.
        if (toneS <= 0) toneS = totalS;
        int frames = (int) (totalS * rate);
        ByteBuffer data = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            // Samples before toneS × rate get the sine and later ones get 0; each value is
            // repeated into every channel.
            short v = i < toneS * rate ? (short) (AMPLITUDE * 32767 * Math.sin(2 * Math.PI * freq * i / rate)) : 0;
            for (int c = 0; c < channels; c++) data.putShort(v);
        }
        ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // 44-byte RIFF/WAVE header: the RIFF size is 36 + data bytes, the fmt chunk holds 16 bytes
        // with PCM format 1, the byte rate is rate × channels × 2 and the block align is channels
        // × 2, so 44100 Hz stereo gives 176400 and 4.
        head.put("RIFF".getBytes()).putInt(36 + data.capacity()).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                .put("data".getBytes()).putInt(data.capacity());
        File file = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(head.array());
            out.write(data.array());
        }
        return file;
    }
}
