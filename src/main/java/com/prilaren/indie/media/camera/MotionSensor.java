/*
 * Listens to the default accelerometer and calls an OnMovedListener when any axis changes by 0.9
 * or more between accepted readings, which are at least 800 ms apart. start creates a dedicated
 * HandlerThread and registers on it, so sensor events and the listener run off the caller's
 * thread; stop unregisters and quits that thread. With no app context or no accelerometer, start
 * registers nothing.
 */
package com.prilaren.indie.media.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.prilaren.indie.App;

public class MotionSensor implements SensorEventListener {

	private static final String TAG = "b";

	private SensorManager sensorManager;
	private Sensor accelerometer;
	/**
	 * All three start at 0, so the first accepted reading fires the listener if any axis reads 0.9
	 * or more in magnitude.
	 */
	private float lastX;
	private float lastY;
	private float lastZ;

	/**
	 * Starts at 0, so the first event always passes the 800 ms throttle.
	 */
	private long lastTime;

	private HandlerThread thread;
	private Handler handler;

	private OnMovedListener listener;

	public interface OnMovedListener {
		void onMoved();
	}

	public MotionSensor() {
		if (App.appContext == null) {
			return;
		}

		sensorManager = (SensorManager) App.appContext.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	public void start() {
		if (sensorManager == null || accelerometer == null) {
			return;
		}
		// Unregistering and quitting first means repeated start calls leave a single registration
		// and a single thread.
		sensorManager.unregisterListener(this, accelerometer);
		quitThread();

		thread = new HandlerThread("SensorThread");
		thread.start();
		handler = new Handler(thread.getLooper());

		// Passing the handler makes onSensorChanged run on SensorThread at the UI sampling rate.
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI, handler);
	}

	public void stop() {
		if (sensorManager != null && accelerometer != null) {
			sensorManager.unregisterListener(this, accelerometer);
		}
		quitThread();
	}

	private void quitThread() {
		if (thread != null) {
			thread.quit();
			thread = null;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
			return;
		}

		long time = System.currentTimeMillis();
		// Example: after an accepted event at 500 ms, an event at 1000 ms is dropped and one at
		// 1300 ms is accepted; dropped events do not update the stored readings.
		if (time - lastTime < 800L) {
			// 800毫秒内只处理一次
			return;
		}
		lastTime = time;

		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// Example: lastX 0.2 and x 1.2 differ by 1.0, so the listener fires; a change of 0.5 on
		// every axis does not.
		if (Math.abs(lastX - x) >= 0.9f || Math.abs(lastY - y) >= 0.9f || Math.abs(lastZ - z) >= 0.9f) {
			// 忽略误差范围
			if (listener != null) {
				listener.onMoved();
			}
		}

		// The baseline moves to every accepted reading, fired or not, so slow drift under 0.9 per
		// accepted reading never fires.
		lastX = x;
		lastY = y;
		lastZ = z;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	public void setListener(OnMovedListener listener) {
		this.listener = listener;
	}
}
