package com.mibelia.tvimc.Customs;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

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
	private long ultimoShake = 0;
	private boolean escuchando = false;

	public AccelerometerListener(Activity superContext, T sup) {
		parent = sup;
		context = superContext;
		sensorManager = (SensorManager) superContext.getSystemService(Context.SENSOR_SERVICE);
	}

	public void start(){
		if (sensorManager == null || escuchando) return;
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			escuchando = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void stop(){
		if (sensorManager != null) sensorManager.unregisterListener(this);
		escuchando = false;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Nadie llama a stop(): se deja de escuchar cuando la pantalla se cierra.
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
		double fuerza = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
		if (fuerza > UMBRAL_SHAKE) {
			long ahora = System.currentTimeMillis();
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
