/*
 * Reads mp4 and m4a files into per-track formats and sample buffers, hands them to Robolectric's
 * media shadows, and writes small media files with the ffmpeg command line. read walks each video
 * and sound track through videoFormat or audioFormat and then samples. It collects the file-level
 * facts into an Info, and info caches that result in KNOWN per absolute path and modification
 * time. register calls read, stores the result in KNOWN, gives metadata, frame bitmaps, tracks and
 * the duration to the retriever, extractor and player shadows under each path form of the file,
 * and then adds pass-through decoders. makeVideo and makeAudio build ffmpeg argument lists, which
 * run checks and executes.
 */
package com.prilaren.indie.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.coremedia.iso.boxes.CompositionTimeToSample;
import com.coremedia.iso.boxes.sampleentry.AbstractSampleEntry;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.boxes.mp4.ESDescriptorBox;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.DecoderConfigDescriptor;
import com.googlecode.mp4parser.util.Matrix;
import com.mp4parser.iso14496.part15.AvcConfigurationBox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the device's media framework in tests: Robolectric's media shadows read no file, so
 * {@link #register} reads an mp4/m4a with isoparser (tracks, durations, sizes, rotation, sample
 * entries, sample bytes) and tells MediaMetadataRetriever, MediaExtractor, MediaPlayer and MediaCodec
 * about it, as a device's media stack would after opening the file ({@link DeviceShadows} adds
 * per-sample extraction, seeking and frame-available callbacks). {@link #makeVideo} and
 * {@link #makeAudio} write small real media files at test time with the ffmpeg command line.
 */
public final class MediaDevice {
    /**
     * Only static members are used; the private constructor keeps instances from being made
     * outside the class.
     */
    private MediaDevice() {
    }

    /** What the file holds, as read from its boxes. */
    public static final class Info {
        /**
         * The longest track duration in microseconds, kept as a running maximum in read; it stays
         * 0 when no video or sound track is found.
         */
        public long durationUs;
        /**
         * Width, height, rotation and sample count come from the first video track only, because
         * videoFormat sets them only while hasVideo is still false.
         */
        public int width, height, rotation, videoFrames;
        public boolean hasVideo, hasAudio;
        /**
         * Holds the video and sound tracks in the file's track order; tracks with any other
         * handler are skipped.
         */
        public final List<TrackData> tracks = new ArrayList<>();
    }

    /** One track: its format, its samples back to back in decode order, and each sample's place, time and sync flag. */
    public static final class TrackData {
        public MediaFormat format;
        /**
         * All samples of the track joined end to end; offsets[i] and sizes[i] locate sample i
         * inside this array.
         */
        public byte[] data;
        public int[] offsets, sizes;
        /**
         * Presentation time of each sample in µs, clamped at 0.
         */
        public long[] timesUs;
        /**
         * True for sync samples, or for every sample when the track has no sync sample table.
         */
        public boolean[] sync;
    }

    /**
     * Keyed by absolute path, "@" and last-modified millis, so a file rewritten with a new
     * timestamp gets a new key and is read again; the old entry is not removed.
     */
    private static final Map<String, Info> KNOWN = new java.util.concurrent.ConcurrentHashMap<>();

    /** The file's Info, read once per path and modification time; null when it is not a readable mp4. */
    public static Info info(String path) {
        File file = new File(path.startsWith("file://") ? Uri.parse(path).getPath() : path);
        if (!file.isFile()) {
            return null;
        }
        // When read fails the lambda returns null, and ConcurrentHashMap then stores no entry, so
        // an unreadable file is tried again on the next call. register writes the same key form,
        // so a registered file is found here without a second read.
        return KNOWN.computeIfAbsent(file.getAbsolutePath() + "@" + file.lastModified(), k -> {
            try {
                return read(file);
            } catch (IOException | RuntimeException e) {
                return null;
            }
        });
    }

    /** Reads the file's video and sound tracks with isoparser; registers nothing. */
    public static Info read(File file) throws IOException {
        Info info = new Info();
        // The data source is closed when the try ends, after samples has copied every sample's
        // bytes out.
        try (FileDataSourceImpl source = new FileDataSourceImpl(file)) {
            Movie movie = MovieCreator.build(source);
            for (Track track : movie.getTracks()) {
                String handler = track.getHandler();
                // Only video (vide) and sound (soun) handlers are kept; text, hint and other
                // tracks are skipped.
                if (!"vide".equals(handler) && !"soun".equals(handler)) {
                    continue;
                }
                // Converts the track duration from its own timescale to µs; for example, 90000
                // units at timescale 30000 give 3,000,000 µs. Multiplying before dividing keeps
                // the integer division precise.
                long durationUs = track.getDuration() * 1_000_000L / track.getTrackMetaData().getTimescale();
                // videoFormat and audioFormat also set hasVideo or hasAudio on info.
                MediaFormat format = "vide".equals(handler) ? videoFormat(track, info) : audioFormat(track, info);
                format.setLong(MediaFormat.KEY_DURATION, durationUs);
                // samples adds KEY_MAX_INPUT_SIZE to this same format before storing it.
                info.tracks.add(samples(track, format));
                info.durationUs = Math.max(info.durationUs, durationUs);
            }
        }
        return info;
    }

    /**
     * Sample times are presentation times in µs: decode times plus composition offsets, less the
     * first edit's media time and plus a leading empty edit, as Android's mp4 extractor gives them.
     */
    private static TrackData samples(Track track, MediaFormat format) throws IOException {
        TrackData t = new TrackData();
        List<Sample> list = track.getSamples();
        int n = list.size(), max = 0;
        t.offsets = new int[n];
        t.sizes = new int[n];
        t.timesUs = new long[n];
        t.sync = new boolean[n];
        // syncSamples holds 1-based sample numbers in ascending order, which is why the lookup
        // below runs binarySearch for i + 1; a null table marks every sample as sync.
        long[] syncSamples = track.getSyncSamples(), durations = track.getSampleDurations();
        long scale = track.getTrackMetaData().getTimescale(), shift = 0, dts = 0;
        // Only the leading edits count. Each empty edit (media time -1) moves samples later by its
        // segment duration, converted from seconds to track units, and the first non-empty edit
        // moves them earlier by its media time and ends the loop. For example, an empty 0.5 s edit
        // at timescale 1000 followed by media time 200 gives shift = 500 - 200 = 300.
        for (com.googlecode.mp4parser.authoring.Edit edit : track.getEdits()) {
            shift += edit.getMediaTime() == -1 ? Math.round(edit.getSegmentDuration() * scale) : -edit.getMediaTime();
            if (edit.getMediaTime() != -1) {
                break;
            }
        }
        List<CompositionTimeToSample.Entry> ctts = track.getCompositionTimeEntries();
        // left counts the samples the current ctts entry still covers; with no composition table
        // it starts at 0 and every offset below is 0.
        int entry = 0, left = ctts == null || ctts.isEmpty() ? 0 : ctts.get(0).getCount();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < n; i++) {
            // Steps past used-up entries (including zero-count ones) but never beyond the last
            // entry, so the last offset applies to any samples past the table.
            while (ctts != null && left == 0 && entry + 1 < ctts.size()) {
                left = ctts.get(++entry).getCount();
            }
            long cts = ctts != null && entry < ctts.size() ? ctts.get(entry).getOffset() : 0;
            left--;
            // Each sample is appended to one buffer; its offset is the buffer size before the
            // write, and its size is how much the buffer grew.
            t.offsets[i] = bytes.size();
            list.get(i).writeTo(Channels.newChannel(bytes));
            t.sizes[i] = bytes.size() - t.offsets[i];
            max = Math.max(max, t.sizes[i]);
            // Presentation time = decode time + composition offset + edit shift, clamped at 0 and
            // then scaled to µs. At timescale 1000, dts 40, cts 80 and shift -80 give 40 units, or
            // 40,000 µs.
            t.timesUs[i] = Math.max(0, dts + cts + shift) * 1_000_000L / scale;
            t.sync[i] = syncSamples == null || Arrays.binarySearch(syncSamples, i + 1) >= 0;
            // Decode time moves forward by this sample's duration, ready for the next sample.
            dts += durations[i];
        }
        // The largest sample size in bytes; addDecoders uses it to size the codec buffers.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, max);
        t.format = format;
        t.data = bytes.toByteArray();
        return t;
    }

    /**
     * Builds the video MediaFormat from the visual sample entry, falling back to the track
     * header's width and height when the entry is not visual, and records the first video track's
     * facts in info.
     */
    private static MediaFormat videoFormat(Track track, Info info) {
        AbstractSampleEntry entry = track.getSampleDescriptionBox().getSampleEntry();
        VisualSampleEntry visual = entry instanceof VisualSampleEntry ? (VisualSampleEntry) entry : null;
        int width = visual != null ? visual.getWidth() : (int) track.getTrackMetaData().getWidth();
        int height = visual != null ? visual.getHeight() : (int) track.getTrackMetaData().getHeight();
        MediaFormat format = MediaFormat.createVideoFormat(mime(entry.getType()), width, height);
        int rotation = rotation(track.getTrackMetaData().getMatrix());
        format.setInteger(MediaFormat.KEY_ROTATION, rotation);
        int frames = track.getSamples().size();
        // Frame rate = samples × timescale / duration, rounded; for example, 75 samples over 3000
        // units at timescale 1000 give 25. It is skipped when the duration is 0.
        if (track.getDuration() > 0) {
            format.setInteger(MediaFormat.KEY_FRAME_RATE,
                    Math.round(frames * track.getTrackMetaData().getTimescale() / (float) track.getDuration()));
        }
        // The avcC parameter sets become csd-0 (sequence sets) and csd-1 (picture sets) in
        // start-code form, the codec-specific data layout MediaCodec takes for H.264.
        List<AvcConfigurationBox> avcC = visual == null ? null : visual.getBoxes(AvcConfigurationBox.class);
        if (avcC != null && !avcC.isEmpty()) {
            format.setByteBuffer("csd-0", annexB(avcC.get(0).getSequenceParameterSets()));
            format.setByteBuffer("csd-1", annexB(avcC.get(0).getPictureParameterSets()));
        }
        // Only the first video track fills the file-level width, height, rotation and frame count.
        if (!info.hasVideo) {
            info.hasVideo = true;
            info.width = width; info.height = height; info.rotation = rotation; info.videoFrames = frames;
        }
        return format;
    }

    /** Degrees from the tkhd matrix (file order a, b, u, c, d, ...), read the way Android's mp4 extractor does. */
    private static int rotation(Matrix matrix) {
        // The matrix writes nine 32-bit values; a, b, c and d sit at byte offsets 0, 4, 12 and 16
        // in 16.16 fixed point, so 0x10000 stands for 1. For example, a=0, b=1, c=-1, d=0 gives
        // 90, and any matrix matching none of the three patterns, scaled ones included, gives 0.
        ByteBuffer m = ByteBuffer.allocate(36);
        matrix.getContent(m);
        int a = m.getInt(0), b = m.getInt(4), c = m.getInt(12), d = m.getInt(16), one = 0x10000;
        return a == 0 && b == one && c == -one && d == 0 ? 90 : a == 0 && b == -one && c == one && d == 0 ? 270
                : a == -one && b == 0 && c == 0 && d == -one ? 180 : 0;
    }

    /**
     * Builds the audio MediaFormat from the audio sample entry and its esds decoder config;
     * without an audio entry, the sample rate falls back to the track timescale and the channel
     * count to 2.
     */
    private static MediaFormat audioFormat(Track track, Info info) {
        AbstractSampleEntry entry = track.getSampleDescriptionBox().getSampleEntry();
        AudioSampleEntry audio = entry instanceof AudioSampleEntry ? (AudioSampleEntry) entry : null;
        int rate = audio != null ? (int) audio.getSampleRate() : (int) track.getTrackMetaData().getTimescale();
        int channels = audio != null ? audio.getChannelCount() : 2;
        List<ESDescriptorBox> esds = audio == null ? null : audio.getBoxes(ESDescriptorBox.class);
        DecoderConfigDescriptor config = esds == null || esds.isEmpty() || esds.get(0).getEsDescriptor() == null
                ? null : esds.get(0).getEsDescriptor().getDecoderConfigDescriptor();
        String mime = mime(entry.getType());
        // Object type indications 0x69 and 0x6B in the decoder config switch the mime to
        // audio/mpeg, even under an mp4a entry.
        if (config != null && (config.getObjectTypeIndication() == 0x69 || config.getObjectTypeIndication() == 0x6B)) {
            mime = "audio/mpeg";
        }
        MediaFormat format = MediaFormat.createAudioFormat(mime, rate, channels);
        // The AudioSpecificConfig bytes become csd-0, and its audio object type becomes
        // KEY_AAC_PROFILE.
        if (config != null && config.getAudioSpecificInfo() != null) {
            format.setByteBuffer("csd-0", ByteBuffer.wrap(config.getAudioSpecificInfo().getConfigBytes()));
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, config.getAudioSpecificInfo().getAudioObjectType());
        }
        if (config != null && config.getAvgBitRate() > 0) {
            format.setInteger(MediaFormat.KEY_BIT_RATE, (int) config.getAvgBitRate());
        }
        // Every sound track sets hasAudio, while for video only the first track fills info.
        info.hasAudio = true;
        return format;
    }

    /**
     * Maps sample entry four-character codes to Android mime types; an unknown code becomes
     * "application/" plus the code, so it still gets its own decoder in addDecoders.
     */
    private static String mime(String sampleEntryType) {
        switch (sampleEntryType) {
            case "avc1": case "avc3": return MediaFormat.MIMETYPE_VIDEO_AVC;
            case "hvc1": case "hev1": return MediaFormat.MIMETYPE_VIDEO_HEVC;
            case "mp4v": return MediaFormat.MIMETYPE_VIDEO_MPEG4;
            case "s263": return MediaFormat.MIMETYPE_VIDEO_H263;
            case "mp4a": return MediaFormat.MIMETYPE_AUDIO_AAC;
            case "samr": return MediaFormat.MIMETYPE_AUDIO_AMR_NB;
            case "sawb": return MediaFormat.MIMETYPE_AUDIO_AMR_WB;
            default: return "application/" + sampleEntryType;
        }
    }

    /**
     * Puts the 4-byte start code 00 00 00 01 before each parameter set and joins them; an empty
     * list gives an empty buffer.
     */
    private static ByteBuffer annexB(List<byte[]> units) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] unit : units) {
            out.write(new byte[] {0, 0, 0, 1}, 0, 4);
            out.write(unit, 0, unit.length);
        }
        return ByteBuffer.wrap(out.toByteArray());
    }

    /**
     * Reads the file and registers it under its path forms (path, absolute, canonical, file:// Uri)
     * with the retriever (metadata + frames), the extractor (tracks + sample bytes), the player
     * (duration) and the codec list (a pass-through decoder per track mime, buffers as large as the
     * largest sample).
     */
    public static Info register(File file) throws IOException {
        // read runs again even when info already cached this file, and its result replaces the
        // cached entry.
        Info info = read(file);
        KNOWN.put(file.getAbsolutePath() + "@" + file.lastModified(), info);
        // Frame bitmaps are made once and shared by every path key below.
        Bitmap[] frames = info.hasVideo ? frames(file, info) : null;
        // The LinkedHashSet drops repeated forms, for example when the path is already absolute
        // and canonical, so each DataSource is registered once.
        Set<String> keys = new LinkedHashSet<>(Arrays.asList(file.getPath(), file.getAbsolutePath(),
                file.getCanonicalPath(), Uri.fromFile(file).toString()));
        for (String key : keys) {
            DataSource ds = DataSource.toDataSource(key);
            for (Map.Entry<Integer, String> e : metadata(file, info).entrySet()) {
                ShadowMediaMetadataRetriever.addMetadata(ds, e.getKey(), e.getValue());
            }
            if (frames != null) {
                // Frames are keyed at equal steps over the duration: with 16 frames over 3,200,000
                // µs the step is 200,000 µs, so frame 5 sits at 1,000,000 µs.
                TreeMap<Long, Bitmap> byTime = new FloorMap();
                long step = info.durationUs / frames.length;
                for (int i = 0; i < frames.length; i++) {
                    byTime.put(i * step, frames[i]);
                }
                // The map is put through reflection into the shadow's static frames map, under
                // this DataSource.
                framesTable().put(ds, byTime);
            }
            for (TrackData t : info.tracks) {
                ShadowMediaExtractor.addTrack(ds, t.format, t.data);
            }
            // Duration in milliseconds, rounded to nearest: 2,999,600 µs + 500 gives 3000 ms.
            ShadowMediaPlayer.addMediaInfo(ds, new ShadowMediaPlayer.MediaInfo((int) ((info.durationUs + 500) / 1000), 0));
        }
        // Decoders are added once per file, not once per path key.
        addDecoders(info);
        return info;
    }

    /** A pass-through decoder per track mime, its buffers large enough for the largest sample. */
    static void addDecoders(Info info) {
        for (TrackData t : info.tracks) {
            // Buffers are 64 KiB, or the largest sample when that is bigger; the decoder copies
            // each input buffer to its output unchanged.
            int size = Math.max(64 * 1024, t.format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
            ShadowMediaCodec.addDecoder(t.format.getString(MediaFormat.KEY_MIME),
                    new ShadowMediaCodec.CodecConfig(size, size, (in, out) -> out.put(in)));
        }
    }

    private static Map<Integer, String> metadata(File file, Info info) {
        Map<Integer, String> m = new TreeMap<>();
        // Milliseconds rounded to nearest, the same way as for the player.
        long ms = (info.durationUs + 500) / 1000;
        m.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        m.put(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS, String.valueOf(info.tracks.size()));
        m.put(MediaMetadataRetriever.METADATA_KEY_MIMETYPE, info.hasVideo ? "video/mp4" : "audio/mp4");
        if (ms > 0) {
            // Average bitrate in bits per second over the whole file: bytes × 8 × 1000 / ms, so
            // 500,000 bytes over 2000 ms gives 2,000,000. It is skipped at 0 ms, where the long
            // division would throw.
            m.put(MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(file.length() * 8000 / ms));
        }
        if (info.hasVideo) {
            m.put(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
            m.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(info.width));
            m.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(info.height));
            m.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(info.rotation));
            m.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, String.valueOf(info.videoFrames));
        }
        if (info.hasAudio) {
            m.put(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
            // The sample rate comes from the first track with an audio mime, which may be
            // audio/mpeg as well as AAC.
            info.tracks.stream().filter(t -> t.format.getString(MediaFormat.KEY_MIME).startsWith("audio/")).findFirst()
                    .ifPresent(t -> m.put(MediaMetadataRetriever.METADATA_KEY_SAMPLERATE,
                            String.valueOf(t.format.getInteger(MediaFormat.KEY_SAMPLE_RATE))));
        }
        return m;
    }

    /** Answers a frame request with the last frame at or before the time, as OPTION_PREVIOUS_SYNC would. */
    private static final class FloorMap extends TreeMap<Long, Bitmap> {
        /**
         * Only a Long key is looked up with floorEntry; a time before the first key, or a key that
         * is not a Long, gets the first frame, and an empty map gives null.
         */
        @Override
        public Bitmap get(Object key) {
            Map.Entry<Long, Bitmap> e = key instanceof Long ? floorEntry((Long) key) : null;
            return e != null ? e.getValue() : isEmpty() ? null : firstEntry().getValue();
        }
    }

    /**
     * Reads the static frames field of ShadowMediaMetadataRetriever by reflection; a missing or
     * inaccessible field surfaces as IllegalStateException.
     */
    @SuppressWarnings("unchecked")
    private static Map<DataSource, Map<Long, Bitmap>> framesTable() {
        try {
            Field f = ShadowMediaMetadataRetriever.class.getDeclaredField("frames");
            f.setAccessible(true);
            return (Map<DataSource, Map<Long, Bitmap>>) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 16 frames spread over the video, rotated for display as the retriever returns them: decoded
     * by ffmpeg when it is installed, else solid grey frames of the displayed size.
     */
    private static Bitmap[] frames(File file, Info info) throws IOException {
        int count = 16;
        Bitmap[] frames = new Bitmap[count];
        File dir = java.nio.file.Files.createTempDirectory("frames").toFile();
        // An fps filter of 16 frames over the duration spreads them evenly, so a 4 s video is
        // sampled at 4 fps; the 0.001 s floor keeps the rate finite when the duration is 0.
        double fps = count / Math.max(info.durationUs / 1e6, 0.001);
        boolean decoded = ffmpeg("-i", file.getPath(), "-vf", "fps=" + fps, "-frames:v",
                String.valueOf(count), new File(dir, "f%02d.png").getPath());
        // For 90 or 270 degrees the grey fallback swaps width and height to match the displayed
        // orientation; Math.max(1, …) keeps a zero size valid for createBitmap.
        boolean turned = info.rotation == 90 || info.rotation == 270;
        Bitmap solid = Bitmap.createBitmap(Math.max(1, turned ? info.height : info.width),
                Math.max(1, turned ? info.width : info.height), Bitmap.Config.ARGB_8888);
        solid.eraseColor(Color.GRAY);
        for (int i = 0; i < count; i++) {
            // ffmpeg numbers its output files from 1, so frame i is read from the file numbered i
            // + 1.
            File png = new File(dir, String.format("f%02d.png", i + 1));
            // decodeByteArray: decodeFile's close needs java.io opened to Robolectric on Java 17.
            byte[] bytes = decoded && png.exists() ? java.nio.file.Files.readAllBytes(png.toPath()) : null;
            Bitmap frame = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // Any frame ffmpeg did not write, or that fails to decode, is replaced by the shared
            // grey bitmap.
            frames[i] = frame != null ? frame : solid;
            // Each png is deleted so the temporary directory is empty when it is deleted after the
            // loop.
            png.delete();
        }
        dir.delete();
        return frames;
    }

    /** Writes a 320x240 (or the given WxH), 25 fps H.264 test-pattern mp4 (keyframe each second), with a 440 Hz AAC tone if asked. */
    public static File makeVideo(File out, double seconds, boolean withAudio, String... size) throws IOException {
        // An optional first size argument such as "640x360" replaces the default; any further size
        // arguments are ignored.
        List<String> args = new ArrayList<>(Arrays.asList("-f", "lavfi", "-i", "testsrc=size=" + (size.length > 0 ? size[0] : "320x240") + ":rate=25"));
        if (withAudio) {
            args.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100"));
        }
        // -g 25 at 25 fps puts a keyframe every second, and -t stops the endless lavfi sources at
        // the given length.
        args.addAll(Arrays.asList("-t", String.valueOf(seconds), "-c:v", "libx264", "-pix_fmt", "yuv420p", "-g", "25"));
        if (withAudio) {
            args.addAll(Arrays.asList("-c:a", "aac", "-ac", "2", "-b:a", "128k"));
        }
        args.add(out.getPath());
        return run(out, args);
    }

    /** Writes a stereo 44.1 kHz AAC m4a holding a 440 Hz tone. */
    public static File makeAudio(File out, double seconds) throws IOException {
        return makeAudio(out, seconds, 440);
    }

    /** Writes a stereo 44.1 kHz AAC m4a holding a tone of the frequency given. */
    public static File makeAudio(File out, double seconds, int hz) throws IOException {
        return run(out, Arrays.asList("-f", "lavfi", "-i", "sine=frequency=" + hz + ":sample_rate=44100", "-t",
                String.valueOf(seconds), "-c:a", "aac", "-ac", "2", "-b:a", "128k", out.getPath()));
    }

    /**
     * Creates the parent directory if needed; any ffmpeg failure becomes an IOException naming the
     * output file.
     */
    private static File run(File out, List<String> args) throws IOException {
        if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }
        if (!ffmpeg(args.toArray(new String[0]))) {
            throw new IOException("ffmpeg (Debian package ffmpeg) failed to write " + out);
        }
        return out;
    }

    /** Runs the ffmpeg command line; false when it fails or is not installed. */
    private static boolean ffmpeg(String... args) {
        // -y overwrites an existing output, and -hide_banner with -loglevel error keeps the output
        // short before it is discarded.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-hide_banner", "-loglevel", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // After 60 s the process is destroyed; isAlive is checked before exitValue, which
            // would throw while the process still runs.
            if (!p.waitFor(60, TimeUnit.SECONDS)) {
                p.destroy();
            }
            return !p.isAlive() && p.exitValue() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread still sees the interrupt.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
