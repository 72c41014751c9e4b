/*
 * Opens the legacy camera for the back (facing 0) or front (facing 1) lens and sets a preview size
 * picked by CameraUtil for a height/width ratio. It renders into a SurfaceTexture and delivers
 * frames through a buffer-based preview callback. The start methods reuse the open camera when
 * lens and ratio already match, queueing only a fresh callback buffer; otherwise openCamera closes
 * the old camera, opens the requested one and runs configure. A MotionSensor lives alongside the
 * open camera and restarts autofocus when the device moves, and release stops the sensor before
 * closing the camera. setPreviewCallback and addCallbackBuffer do nothing until a start method has
 * opened a camera.
 */
package com.prilaren.indie.media.camera;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import com.prilaren.indie.util.CameraUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 相机预览
 */
public class CameraPreview {

	private static final String tag = "a";
	
	private SurfaceTexture surfaceTexture;

	private Camera camera;
	// 0: 后摄像头, 1: 前摄像头
	private int facing = 0;
	/**
	 * Preview pixel format returned by CameraUtil.setPreviewFormat while configuring, exposed
	 * through getPreviewFormat().
	 */
	private int previewFormat;

	/**
	 * Set by configure and used for the ratio check in the start methods, for focus mapping and
	 * for buffer sizing; closeCamera does not reset it, so getPreviewSize still returns the last
	 * configured size after release.
	 */
	private Camera.Size previewSize;
	
	/**
	 * stopMotionSensor nulls this field, so every restart builds a new sensor instead of reusing
	 * the old one.
	 */
	private MotionSensor motionSensor;

	/**
	 * With no open camera the new sensor is created but left idle until configure starts it
	 * through startMotionSensor.
	 */
	public void startMotionTracking() {
		stopMotionSensor();
		createMotionSensor();
		if (camera != null) {
			motionSensor.start();
		}
	}

	/**
	 * With the with-buffer variant, frames arrive only in buffers queued through
	 * addCallbackBuffer; configure and refillCallbackBuffer each queue one.
	 */
	public void setPreviewCallback(Camera.PreviewCallback callback) {
		if (camera == null) {
			return;
		}
		try {
			camera.setPreviewCallbackWithBuffer(callback);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	public void addCallbackBuffer(byte[] data) {
		if (camera == null) {
			return;
		}
		camera.addCallbackBuffer(data);
	}



	/**
	 * The sensor is stopped first so its listener cannot call autofocus on the camera being
	 * closed; a configure failure calls release, so a false result leaves no camera and no sensor.
	 */
	private boolean openCamera(float targetRatio) {
		stopMotionSensor();
		closeCamera();
		try {
			camera = Camera.open(facing);
		} catch (Exception e) {
			logError("相机打开异常");
			e.printStackTrace();
			return false;
		}
		try {
			configure(targetRatio);
		} catch (Exception e) {
			logError("相机预览设置异常");
			e.printStackTrace();
			release();
			return false;
		}
		return true;
	}

	/**
	 * Parameters are applied before the texture is attached and preview starts, and one callback
	 * buffer is queued before startPreview so the first frame has somewhere to go.
	 */
	private void configure(float targetRatio) throws Exception {
		Camera.Parameters parameters = camera.getParameters();
		if (parameters == null) {
			throw new Exception("相机参数获取异常");
		}
		// A missing size throws here and reaches openCamera's catch, which releases the camera.
		previewSize = CameraUtil.getPreviewSize(parameters, targetRatio);
		if (previewSize == null) {
			throw new IllegalStateException("Preview size not found");
		}
		logInfo("preview size width=" + previewSize.width + " height=" + previewSize.height);
		parameters.setRecordingHint(true);
		parameters.setPreviewSize(previewSize.width, previewSize.height);

		previewFormat = CameraUtil.setPreviewFormat(parameters);
		CameraUtil.setCameraOrientation(camera);
		camera.setParameters(parameters);
		camera.setPreviewTexture(surfaceTexture);
		// The buffer is sized from the format that setPreviewFormat just wrote into the
		// parameters.
		camera.addCallbackBuffer(new byte[previewBufferSize(previewSize, parameters.getPreviewFormat())]);
		camera.startPreview();

		startMotionSensor();
	}

	/**
	 * Used when an existing preview is reused, so the newly registered callback gets a buffer; any
	 * exception is only logged.
	 */
	private void refillCallbackBuffer() {
		try {
			camera.addCallbackBuffer(new byte[previewBufferSize(previewSize, camera.getParameters().getPreviewFormat())]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void focusAt(int x, int y, int displayRatio) {
		if (camera == null || previewSize == null) {
			return;
		}
		int width = previewSize.width;
		int height = previewSize.height;
		// The tap point is mapped using the preview size, not the view size.
		Camera.Area focusArea = CameraUtil.getFocusArea(x, y, width, height, 1.0f);
		Camera.Parameters parameters;
		try {
			parameters = camera.getParameters();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Focus areas are applied only when the device reports support for at least one.
		// cancelAutoFocus stops any focus run in progress before the new area is set, and
		// autoFocus(null) starts a run with no completion callback.
		if (parameters.getMaxNumFocusAreas() > 0) {
			List<Camera.Area> focusAreas = new ArrayList<>(2);
			focusAreas.add(focusArea);
			try {
				parameters.setFocusAreas(focusAreas);
				camera.cancelAutoFocus();
				camera.setParameters(parameters);
				camera.autoFocus(null);
			} catch (Exception ignore) {
				// 对焦失败时忽略
			}
		}
	}

	/**
	 * 按当前摄像头预览, 如果传递的预览比例不一致，会重新打开相机进行预览
	 */
	public boolean startPreview(SurfaceTexture st, float targetRatio) {
		if (facing == 0) {
			return startBackPreview(st, targetRatio);
		} else {
			return startFrontPreview(st, targetRatio);
		}
	}

	public boolean startBackPreview(SurfaceTexture st, float targetRatio) {
		// The ratio is height/width: a 1280x720 preview gives 0.5625, so a target of 0.5625 reuses
		// the camera and 0.75 reopens it; on reuse the passed texture is ignored and the camera
		// keeps its earlier one.
		if (facing == 0
				&& camera != null
				&& previewSize != null
				&& Math.abs(previewSize.height * 1f / previewSize.width - targetRatio) < 0.00001) {
			refillCallbackBuffer();
			return true;
		} else {
			facing = 0;
			this.surfaceTexture = st;
			return this.openCamera(targetRatio);
		}
	}

	public boolean startFrontPreview(SurfaceTexture st, float targetRatio) {
		if (facing == 1
				&& camera != null
				&& previewSize != null
				&& Math.abs(previewSize.height * 1f / previewSize.width - targetRatio) < 0.00001) {
			this.refillCallbackBuffer();
			return true;
		} else {
			facing = 1;
			surfaceTexture = st;
			return this.openCamera(targetRatio);
		}
	}

	/**
	 * The lens it asks for never equals the current facing, so the reuse check fails and the
	 * camera is always reopened.
	 */
	public boolean switchPreview(SurfaceTexture st, float targetRatio) {
		if (facing == 0) {
			return startFrontPreview(st, targetRatio);
		} else {
			return startBackPreview(st, targetRatio);
		}
	}

	public boolean setTorch(boolean on) {
		if (camera == null) {
			return false;
		}
		try {
			Camera.Parameters parameters = camera.getParameters();
			// If setParameters throws, for example on an unsupported flash mode, the catch turns
			// it into a false result.
			parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(parameters);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean isTorchOn() {
		if (camera == null) {
			return false;
		}

		try {
			Camera.Parameters parameters = camera.getParameters();
			// Reads the mode back from the camera on each call instead of caching the last
			// setTorch value.
			return  Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * @param format {@link ImageFormat#getBitsPerPixel(int)}
	 */
	private int previewBufferSize(Camera.Size size, int format) {
		// Multiplying before dividing keeps 12-bit formats exact: 1280*720*12 = 11,059,200 bits,
		// divided by 8 gives 1,382,400 bytes.
		return size.width * size.height * ImageFormat.getBitsPerPixel(format) / 8;
	}

	public Camera.Size getPreviewSize() {
		return previewSize;
	}

	public int getPreviewFormat() {
		return previewFormat;
	}

	public boolean isFrontCamera() {
		return facing == 1;
	}

	private void createMotionSensor() {
		motionSensor = new MotionSensor();
		// The listener runs on the sensor's handler thread, not the caller's.
		motionSensor.setListener(() -> autoFocusOnMove());
	}

	private void autoFocusOnMove() {
		if (camera == null) {
			return;
		}
		try {
			// Cancelling first lets the new autofocus start even when a previous run is still
			// active.
			camera.cancelAutoFocus();
			camera.autoFocus(null);
		} catch (Exception ignore) {
			// 忽略对焦异常
		}
	}

	private void startMotionSensor() {
		if (motionSensor == null) {
			createMotionSensor();
		}
		motionSensor.start();
	}

	private void stopMotionSensor() {
		if (motionSensor != null) {
			motionSensor.stop();
			motionSensor = null;
		}
	}

	public void release() {
		stopMotionSensor();
		closeCamera();
	}

	private void closeCamera() {
		if (camera == null) {
			return;
		}
		try {
			// The callback and buffers are cleared before stopPreview so no more frames are
			// delivered; camera is nulled only after release succeeds, so an exception leaves the
			// field set.
			camera.setPreviewCallbackWithBuffer(null);
			camera.addCallbackBuffer(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void logError(String msg) {
		Log.e(tag, msg);
	}

	private void logInfo(String msg) {
		Log.i(tag,msg);
	}
}
