package com.mibelia.tvimc.Interfaces;

public interface AccelerometerInterface  {
	//Callback del servicio accelerometro.
	public void shakeCoordinates(float x, float y, float z);
	
	public void shake();
	
}
