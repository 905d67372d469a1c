/*
 * Converts each accelerometer reading to g, forwards the raw values to parent, and fires shake
 * when the total force passes UMBRAL_SHAKE. Shakes closer together than TIEMPO_ENTRE_SHAKES are
 * dropped. The constructor registers callbacks on the Application, so listening stops when the
 * activity pauses and resumes only if it was listening then. On destroy it stops and removes those
 * callbacks. The escuchando and pausado flags carry this state between start, stop and the
 * lifecycle events.
 */
package com.mibelia.tvimc.Customs;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

import com.mibelia.tvimc.Interfaces.AccelerometerInterface;

/**
 * Accelerometer listener that reports every reading to parent and calls parent.shake() once per
 * shake. Callbacks arrive on the thread that called start() (the UI thread for the callers).
 */
public class AccelerometerListener<T extends AccelerometerInterface>
implements SensorEventListener {

	// Fuerza (en g) a partir de la cual se cuenta una sacudida.
	private static final float UMBRAL_SHAKE = 2.2f;
	// Tiempo mínimo entre dos sacudidas, en ms.
	private static final long TIEMPO_ENTRE_SHAKES = 300;

	private T parent = null;
	private SensorManager sensorManager;
	private Activity context;
	/**
	 * Starts at 0, so the first shake always passes the 300 ms gap check.
	 */
	private long ultimoShake = 0;
	/**
	 * True only after registerListener succeeded; it stops start() from registering twice.
	 */
	private boolean escuchando = false;
	/**
	 * Remembers that a pause stopped listening, so only that case is restarted on resume.
	 */
	private boolean pausado = false;

	private final Application.ActivityLifecycleCallbacks ciclo = new Application.ActivityLifecycleCallbacks() {
		@Override public void onActivityCreated(Activity a, Bundle b) {}
		@Override public void onActivityStarted(Activity a) {}
		@Override public void onActivityResumed(Activity a) {
			// The callbacks fire for every activity of the app, so only the owning one counts.
			if (a == context && pausado) { pausado = false; start(); }
		}
		@Override public void onActivityPaused(Activity a) {
			// pausado is set after stop() because stop() clears it.
			if (a == context && escuchando) { stop(); pausado = true; }
		}
		@Override public void onActivityStopped(Activity a) {}
		@Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
		@Override public void onActivityDestroyed(Activity a) {
			// Removes itself, so the Application stops holding this listener and its activity.
			if (a == context) { stop(); a.getApplication().unregisterActivityLifecycleCallbacks(this); }
		}
	};

	public AccelerometerListener(Activity superContext, T sup) {
		parent = sup;
		context = superContext;
		sensorManager = (SensorManager) superContext.getSystemService(Context.SENSOR_SERVICE);
		superContext.getApplication().registerActivityLifecycleCallbacks(ciclo);
	}

	public void start(){
		if (sensorManager == null || escuchando) return;
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			// A device without an accelerometer, or a failed registration, leaves escuchando
			// false.
			escuchando = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void stop(){
		if (sensorManager != null) sensorManager.unregisterListener(this);
		escuchando = false;
		// Clearing pausado means an explicit stop() is not undone by the next resume.
		pausado = false;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Se deja de escuchar al pausar la pantalla y cuando se cierra.
		if (context.isFinishing()) {
			stop();
			return;
		}
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		parent.shakeCoordinates(x, y, z);

		float gX = x / SensorManager.GRAVITY_EARTH;
		float gY = y / SensorManager.GRAVITY_EARTH;
		float gZ = z / SensorManager.GRAVITY_EARTH;
		// Example: lying still, (0, 0, 9.81) gives 1 g and no shake. A reading of (20, 10, 9.81)
		// gives 2.04, 1.02 and 1 g, so force is sqrt(6.2) ≈ 2.49, above 2.2.
		double fuerza = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
		if (fuerza > UMBRAL_SHAKE) {
			long ahora = System.currentTimeMillis();
			// ultimoShake moves only when a shake fires. Strong readings at 1000 ms and 1250 ms
			// give a single shake.
			if (ahora - ultimoShake > TIEMPO_ENTRE_SHAKES) {
				ultimoShake = ahora;
				parent.shake();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
