/*
 * Decodes video into a SurfaceTexture bound to a GL texture id and runs each decoding job on a
 * background thread through ThreadUtil. startLoop plays in a loop at about 24 fps; startAtTime
 * shows one frame and then decodes one more on each wakeLoop; seekInternal and seekAndNotify
 * decode forward to a target time. While seekUs is positive, onOutputBuffer drops frames at or
 * before it, and frameReady plus frameLock let a worker wait until onFrameAvailable has latched a
 * rendered frame. The running flag gates every loop, and each worker that gets past its released
 * check ends by calling release, so an instance serves a single run.
 */
package com.prilaren.indie.media.video;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;

import com.prilaren.indie.media.MediaType2;
import com.prilaren.indie.util.Callback2;
import com.prilaren.indie.util.ThreadUtil;

import java.nio.ByteBuffer;

public class SeekingVideoDecoder extends VideoDecoder implements SurfaceTexture.OnFrameAvailableListener, VideoDecoder.FrameHandler {

	/**
	 * Serialises seekAndDecode and is the monitor that the startAtTime and runSeek loops wait on;
	 * stopLoop and wakeLoop notify it.
	 */
	private Object lock = new Object();
	/**
	 * Notified by onFrameAvailable once frameReady is set; workers wait on it for at most 800 ms.
	 */
	private Object frameLock = new Object();

    private int textureId;
	/**
	 * -1 turns off frame filtering; onOutputBuffer filters only when the value is above 0, so a
	 * target of 0 also disables it.
	 */
	private volatile long seekUs = -1;
	private volatile boolean released = false;
	private volatile boolean running;
	private volatile boolean frameReady;
	private long duration;

	/**
	 * Holds the requested time after seekUs is cleared, for the non-fast runSeek loop.
	 */
	private volatile long seekTarget;

	private int width, height;

	public SeekingVideoDecoder(String path, int textureId) throws Exception {
		super(MediaType2.VIDEO, path, false);
		this.textureId = textureId;
		try {
			setupSurface();
		} catch (Exception e) {
			// Frees the extractor and any codec before rethrowing, since the caller gets no
			// instance to release.
			release();
			throw e;
		}
	}

	private void setupSurface() throws Exception {
		width = super.getWidth();
		height = super.getHeight();
		duration = getDuration();
		this.setFrameHandler(this);
		this.configureSurface(textureId, this);
	}

	public void startLoop(final int requestId, final Callback2<Integer> callback) {
		// A second call while a job is running is ignored.
		if (running) {
			return;
		}

		running = true;
		seekUs = -1;

		ThreadUtil.runInBackground(() -> {
			if (released) {
				// 提前释放
				return;
			}
			try {
				seekTo(0);
				// The pre-decrement gives 4 decode attempts, not 5.
				int waitTimes = 5;
				while (--waitTimes > 0) {
					// 最多尝试解码4次, 直到有输出
					if (decodeFrame() || !running) {
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (callback != null) {
				callback.result(requestId);
			}

			// 循环播放
			long waitPeriod = 1000000 / 24;
			long startTime = System.currentTimeMillis() * 1000;
			long tPassed = 0;
			while (running) {
				// On reaching the end, the clock is reset together with the seek so pacing
				// restarts from the first frame.
				if (isEndOfStream() || getPresentationTime() > duration) {
					startTime = System.currentTimeMillis() * 1000;
					seekTo(0);
					tPassed = 0;
				}
				try {
					decodeFrame();
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
				long waitTime = (tPassed + startTime + waitPeriod) / 1000 - System.currentTimeMillis();
				if (waitTime > 0) {
					try {
						Thread.sleep(waitTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				tPassed = System.currentTimeMillis() * 1000 - startTime;
			}

			release();
			running = false;
		});
	}

	public void stopLoop() {
		// Clearing the flag ends the loops, and notifyAll wakes threads blocked in lock.wait so
		// they can see it.
		running = false;
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	public void startAt(final Integer requestId, final Callback2<Integer> callback) {
		startAtTime(requestId, 0, callback);
	}

	public void startAtTime(final Integer requestId, final long frameTimeUs, final Callback2<Integer> callback) {
		if (running) {
			return;
		}
		running = true;
		seekUs = -1;

		ThreadUtil.runInBackground(() -> {
			if (released) {
				// 提前释放
				return;
			}
			seekAndDecode(frameTimeUs);

			if (callback != null) {
				callback.result(requestId);
			}

			// The loop exits on the fourth decode failure (3, 2, 1, 0, then -1).
			int retry = 3;
			while (running) {
				synchronized (lock) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (!running) {
						break;
					}
				}
				// After wrapping to 0, one decode feeds the codec before the frame that is shown.
				if (isEndOfStream() || getPresentationTime() >= duration) {
					seekTo(0);
					try {
						decodeFrame();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				try {
					decodeFrame();
				} catch (Exception e) {
					e.printStackTrace();
					if (--retry < 0) {
						break;
					}
				}
			}

			release();
			running = false;
		});
	}

	public void wakeLoop() {
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	public boolean seekAndDecode(long frameTimeUs) {
		boolean success;
		synchronized (lock) {
			// The pre-decrement allows 14 decode attempts; when one produces output, or running is
			// false, the loop breaks with tries still above 0.
			int tries = 15;
			try {
				super.seekTo(frameTimeUs);
				while (--tries > 0) {
					if (decodeFrame() || !running) {
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			success = tries > 0;
		}
		return success;
	}

	public void seekAccurate(long frameTimeUs) {
		seekInternal(frameTimeUs, true);
	}

	public void seekInternal(final long frameTimeUs, final boolean decodeImmediately) {
		// Clamps to [0, duration]: -5 becomes 0, and 12,000,000 on a 10,000,000 µs clip becomes
		// 10,000,000; the extractor is not repositioned here.
		long seek = Math.max(0, frameTimeUs);
		seekUs = Math.min(getDuration(), seek);
		seekTarget = seekUs;
		running = true;
		frameReady = false;
		ThreadUtil.runInBackground(() -> runSeek(decodeImmediately));
	}

	/**
	 * Fast mode decodes until a frame past seekUs renders, waits for it to reach the texture, then
	 * releases. Otherwise it keeps running and re-aims at seekTarget on each wake of lock.
	 */
	private void runSeek(boolean fastMode) {
		if (released) {
			return;
		}

		int waitFrames = 300;
		while (!frameReady && running) {
			try {
				decodeFrame();
				// Decoding continues while budget is left and the position has not passed
				// duration; once frameReady is set, the loop condition ends it.
				if (--waitFrames >= 0 && getPresentationTime() < duration) {
					// 继续解码直到目标帧输出
					continue;
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (--waitFrames >= 0) {
					continue;
				}
			}
			break;
		}

		// With the 300-frame budget spent, the filter is dropped so the next decoded frame renders
		// whatever its time.
		if (fastMode && waitFrames < 0) {
			// 超过300帧仍未到达目标帧, 直接输出下一帧
			seekUs = -1;
			try {
				decodeFrame();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		seekUs = -1;

		int retry = 3;
		while (!fastMode && running) {
			synchronized (lock) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!running) {
					break;
				}
			}
			// The bound is the smaller of 1 s and half the duration: 1,000,000 µs for a 10 s clip,
			// 600,000 µs for a 1.2 s clip; decoding only moves forward, so a position past the
			// target also forces a reseek.
			long difBound = Math.min(1 * 1000 * 1000, (long) (duration * 0.5f));
			if (Math.abs(getPresentationTime() - seekTarget) > difBound
					|| getPresentationTime() > seekTarget) {
				seekAndFlush(seekTarget);
			}
			int waitLimit = 10; // at most 9 more frames
			try {
				while (--waitLimit > 0) {
					// Stops early once within 1000 µs of the target.
					if (Math.abs(getPresentationTime() - seekTarget) > 1000) {
						decodeFrame();
					} else {
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (--retry < 0) {
					break;
				}
			}
		}

		if (fastMode) {
			synchronized (frameLock) {
				try {
					// Lets the last rendered frame reach the texture before release tears down the
					// surface.
					frameLock.wait(800);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		release();
		running = false;
	}

	public void seekAndNotify(long frameTimeUs, Callback2 callback) {
		// Clamped to [0, duration]; the extractor seek and codec flush happen on the caller's
		// thread before the worker starts.
		frameTimeUs = Math.max(Math.min(frameTimeUs, duration), 0);
		frameReady = false;
		running = true;
		seekUs = frameTimeUs;
		seekTo(frameTimeUs);
		ThreadUtil.runInBackground(() -> waitAndNotify(callback));
	}

	private void waitAndNotify(Callback2 callback) {
		if (released) {
			return;
		}

		// Decode errors do not end the loop; it ends on a frame past seekUs, end of stream, or a
		// stop.
		while (running) {
			try {
				decodeFrame();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (frameReady || isEndOfStream()) {
				break;
			}
		}
		synchronized (frameLock) {
			try {
				frameLock.wait(800);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (callback != null) {
			callback.result(true);
		}

		release();
		running = false;
	}

	@Override
	public boolean onOutputBuffer(VideoDecoder decoder, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
		if (seekUs > 0L) {
			if (bufferInfo.presentationTimeUs > seekUs) {
				frameReady = true;
			} else {
				return false;
			}
		}
		frameReady = true;
		return true;
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		if (released) {
			return;
		}
		try {
			// Latches the newest frame into the texture and wakes frameLock waiters only after a
			// frame has passed the seek filter.
			surfaceTexture.updateTexImage();
			if (frameReady) {
				synchronized (frameLock) {
					frameLock.notifyAll();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getWidth() {
		// Cached at construction, so it stays valid after release frees the format's owner.
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public synchronized void release() {
		if (released) {
			return;
		}
		released = true;
		stopLoop();
		super.release();
	}
}
