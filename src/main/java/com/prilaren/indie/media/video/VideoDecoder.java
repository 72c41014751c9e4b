/*
 * Wraps MediaExtractor and MediaCodec to decode the first video or audio track of a file, picked
 * by MIME prefix. For video the constructor reads the duration and records sync-frame times by
 * probing the file. configureSurface must run before decodeFrame or seekTo do anything, because it
 * creates the codec that renders into a Surface over a SurfaceTexture. Each decodeFrame call feeds
 * at most one sample and takes one output, letting a FrameHandler decide whether to render it.
 * Along the way it tracks the presentation time, end-of-stream state and the pair of sync points
 * around the current time.
 */
package com.prilaren.indie.media.video;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.view.Surface;

import com.prilaren.indie.media.MediaType2;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VideoDecoder {

	protected MediaCodec codec;
	protected MediaExtractor extractor;
	protected MediaCodec.BufferInfo bufferInfo;

	private MediaType2 mediaType;

	private MediaFormat format;
	private Surface surface;
	private SurfaceTexture surfaceTexture;
	private FrameHandler frameHandler;

	/**
	 * Sync-frame times in probe order with durationUs as the last entry; updateSeekRange searches
	 * them.
	 */
	private List<Long> seekPoints = new ArrayList<>();
	private boolean started;
	private boolean endOfStream;

	protected int trackIndex;
	private long presentationTimeUs;
	private long seekStartUs;
	private long seekEndUs;
	private long lastSeekPoint;
	private long durationUs;
	private String path;

	/**
	 * shortVideo only selects the probe step; audio tracks get no duration or seek points.
	 */
	public VideoDecoder(MediaType2 mediaType, String path, boolean shortVideo) throws Exception {
		this.mediaType = mediaType;
		this.path = path;
		extractor = new MediaExtractor();
		try {
			extractor.setDataSource(path);
			trackIndex = findTrack(mediaType, extractor);
			if (trackIndex < 0) {
				throw new Exception("No track found for " + (mediaType == MediaType2.VIDEO ? "video" : "audio"));
			}

			extractor.selectTrack(trackIndex);
			this.format = extractor.getTrackFormat(trackIndex);
			if (mediaType == MediaType2.VIDEO) {
				this.durationUs = this.format.getLong(MediaFormat.KEY_DURATION);
				buildSeekPoints(shortVideo);
			}
		} catch (Exception e) {
			// The extractor is freed and nulled before rethrowing, so a failed constructor leaves
			// nothing open.
			extractor.release();
			extractor = null;
			throw e;
		}
		bufferInfo = new MediaCodec.BufferInfo();
	}

	public void configureSurface(int textureId, SurfaceTexture.OnFrameAvailableListener listener) throws IOException {
		surfaceTexture = new SurfaceTexture(textureId);
		surfaceTexture.setOnFrameAvailableListener(listener);
		surface = new Surface(surfaceTexture);

		codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));

		// Output goes to the surface, so frames reach the texture instead of being read as bytes.
		codec.configure(format, surface, null, 0);
		codec.start();
		started = true;
		try {
			// Blocks the calling thread for 200 ms after the codec starts.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private int findTrack(MediaType2 mediaType, MediaExtractor extractor) {

		String prefix = mediaType == MediaType2.VIDEO ? "video" : "audio";
		for (int trackIndex = 0; trackIndex < extractor.getTrackCount(); trackIndex++) {
			String mime = extractor.getTrackFormat(trackIndex).getString(MediaFormat.KEY_MIME);
			// Returns the first match, so "video/avc" is taken for VIDEO even if later video
			// tracks exist; -1 means none.
			if (mime.startsWith(prefix)) {
				return trackIndex;
			}
		}

		return -1;
	}

	private void buildSeekPoints(boolean shortVideo) {
		// Example for a short 5 s clip with sync frames at 0 and 2.5 s: probes at 0 to 4 s yield 0
		// and 2,500,000, then duration is appended, giving [0, 2,500,000, 5,000,000] and an
		// initial range of [0, 2,500,000).
		long step = shortVideo ? 1000000 : 100000000;
		for (long pt = 0; pt < durationUs; pt += step) {
			extractor.seekTo(pt, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
			long seekUs = extractor.getSampleTime();
			if (!seekPoints.contains(seekUs)) {
				seekPoints.add(seekUs);
			}
		}
		if (!seekPoints.isEmpty()) {
			// A trailing -1 from getSampleTime, meaning no sample, is replaced by the duration
			// instead of keeping both.
			if (seekPoints.get(seekPoints.size() - 1) < 0) {
				seekPoints.set(seekPoints.size() - 1, durationUs);
			} else {
				seekPoints.add(durationUs);
			}
			lastSeekPoint = seekPoints.get(0);
			seekStartUs = seekPoints.get(0);
			seekEndUs = seekPoints.size() > 1 ? seekPoints.get(1) : seekPoints.get(0);
		}
		// Rewinds so decoding starts from the beginning after probing.
		extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
	}

	/**
	 * Returns true without a codec, false when no output arrives within 3 ms, and true once a
	 * frame or end-of-stream output is consumed; if no input buffer frees up within 1 ms it still
	 * tries for output.
	 */
	public boolean decodeFrame() throws Exception {
		if (codec == null) {
			return true;
		}
		int inBuffId = codec.dequeueInputBuffer(1000);
		if (inBuffId > -1) {
			ByteBuffer[] inBuffers = codec.getInputBuffers();
			ByteBuffer chunk = inBuffers[inBuffId];
			int sampleSize = extractor.readSampleData(chunk, 0);
			// A negative size means the track has no more samples, so an empty end-of-stream input
			// is queued and the codec later emits an end-of-stream output.
			if (sampleSize < 0) {
				codec.queueInputBuffer(inBuffId, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			} else {
				extractor.getSampleTrackIndex();
				long presentationTime = extractor.getSampleTime();
				codec.queueInputBuffer(inBuffId, 0, sampleSize, presentationTime, 0);
				extractor.advance();
			}
		}

		int outBuffId;
		do {
			outBuffId = codec.dequeueOutputBuffer(bufferInfo, 3000L);
			if (outBuffId == MediaCodec.INFO_TRY_AGAIN_LATER) {
				// no output available yet
				return false;
			}
		} while (outBuffId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED || outBuffId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED);

		if (outBuffId < 0) {
			throw new RuntimeException("unexpected result from dequeueOutputBuffer: " + outBuffId);
		}

		if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
			endOfStream = true;
			// Pins the time to the duration so callers' time-versus-duration checks see the end.
			presentationTimeUs = durationUs;
			codec.releaseOutputBuffer(outBuffId, false);
		} else {
			presentationTimeUs = bufferInfo.presentationTimeUs;
			try {
				updateSeekRange();
			} catch (Exception e) {
				e.printStackTrace();
			}

			boolean doRender = false;
			if (frameHandler != null) {
				ByteBuffer outBuffer = codec.getOutputBuffers()[outBuffId];
				doRender = frameHandler.onOutputBuffer(this, outBuffer, bufferInfo);
			}

			// Rendering to the surface triggers the texture's frame-available callback; false
			// drops the frame.
			codec.releaseOutputBuffer(outBuffId, doRender);
		}

		return true;

	}

	/**
	 * Binary search for the neighbouring sync points. With [0, 2.5 s, 5 s] and a time of
	 * 3,000,000: mid index 1 holds 2,500,000 and the time is below 5,000,000, so the range becomes
	 * [2,500,000, 5,000,000).
	 */
	private void updateSeekRange() {
		if (presentationTimeUs >= seekStartUs && presentationTimeUs < seekEndUs) {
			// still inside the current seek range, no search needed
			return;
		}
		if (seekPoints == null || seekPoints.size() == 0) {
			return;
		}
		int fromId, toId;
		int end = seekPoints.size();
		if (presentationTimeUs >= durationUs) {
			// Indexes end-2, so this branch assumes at least two points.
			seekStartUs = seekPoints.get(end - 2);
			seekEndUs = durationUs;
			return;
		}
		fromId = 0;
		toId = end;
		int idMid = (fromId + toId) / 2;
		while (toId - fromId > 1) {
			idMid = (fromId + toId) / 2;
			long curSid = seekPoints.get(idMid);
			if (presentationTimeUs == curSid) {
				fromId = idMid;
				toId = fromId + 1;
				break;
			} else if (presentationTimeUs < curSid && presentationTimeUs < seekPoints.get(idMid - 1)) {
				toId = idMid;
			} else if (presentationTimeUs > curSid && presentationTimeUs >= seekPoints.get(idMid + 1)) {
				fromId = idMid;
			} else if (presentationTimeUs < curSid) {
				fromId = idMid - 1;
				toId = idMid;
				break;
			} else {
				fromId = idMid;
				toId = idMid + 1;
				break;
			}
		}
		seekStartUs = seekPoints.get(fromId);
		seekEndUs = seekPoints.get(toId);
	}

	public void seekTo(long frameTimeUs) {
		// Does nothing before configureSurface.
		if (codec == null) {
			return;
		}
		if (extractor != null) {
			extractor.seekTo(frameTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
		}
		if (codec != null) {
			try {
				codec.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Stores the requested time, not the sync frame's, until the next decoded output replaces
		// it.
		presentationTimeUs = frameTimeUs;
		endOfStream = false;
	}

	/**
	 * Unlike seekTo, it keeps presentationTimeUs until the next decoded frame, and runs even
	 * without a codec.
	 */
	public synchronized void seekAndFlush(long seekTime) {
		if (extractor != null) {
			try {
				extractor.seekTo(seekTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		if (codec != null) {
			try {
				codec.flush();
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		endOfStream = false;
	}

	public void release() {
		if (codec != null) {
			try {
				// stop runs only on a started codec, and release runs in finally even if stop
				// throws; each field is nulled so a second call skips it.
				if (started) {
					codec.stop();
				}
			} catch (Exception | Error e) {
				e.printStackTrace();
			}
			finally {
				codec.release();
			}
			codec = null;
			started = false;
		}
		if (surfaceTexture != null) {
			surfaceTexture.release();
			surfaceTexture = null;
		}
		if (surface != null) {
			surface.release();
			surface = null;
		}
		if (extractor != null) {
			extractor.release();
			extractor = null;
		}
		System.gc();
	}

	public void setFrameHandler(FrameHandler frameHandler) {
		this.frameHandler = frameHandler;
	}

	public interface FrameHandler {
		boolean onOutputBuffer(VideoDecoder decoder, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);
	}

	public boolean isEndOfStream() {
		return endOfStream;
	}

	public long getPresentationTime() {
		return presentationTimeUs;
	}

	public int getWidth() {
		return this.format.getInteger(MediaFormat.KEY_WIDTH);
	}

	public int getHeight() {
		return this.format.getInteger(MediaFormat.KEY_HEIGHT);
	}

	public long getDuration() {
		return this.format.getLong(MediaFormat.KEY_DURATION);
	}

	public int getBitrate() {
		try {
			// -1 when the format has no bitrate key or reading it fails.
			return format.containsKey(MediaFormat.KEY_BIT_RATE) ? format.getInteger(MediaFormat.KEY_BIT_RATE) : -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	public int estimateBitrate() {
		if (TextUtils.isEmpty(path)) {
			return -1;
		}
		File file = new File(path);
		if (!file.exists()) {
			return -1;
		}

		try {
			// Bits per ms times 1000 gives bits per second: 10,000,000 bytes over 20,000,000 µs
			// gives 80,000,000 / 20,000 * 1000 = 4,000,000; a duration under 1000 µs divides by
			// zero and lands in the catch, returning -1.
			return (int) (file.length() * 8 / (getDuration() / 1000) * 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
	}

	public boolean hasAudio() {
		if (extractor == null) {
			return false;
		}

		// Checks every track in the file, not only the selected one.
		for (int i = 0; i < extractor.getTrackCount(); i++) {
			String mimeType = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
			if (mimeType.startsWith("audio")) {
				return true;
			}
		}

		return false;
	}
}
