/*
 * Plain holder that pairs an int estado with a double tiempo; the no-argument constructor leaves
 * both at zero.
 */
package com.mibelia.tvimc.Objects;

public class Buzz {
	private int estado;
	private double tiempo;

	public Buzz(int estado, double tiempo) {
		this.estado = estado;
		this.tiempo = tiempo;
	}

	public Buzz() {
	}

	public int getEstado() {
		return estado;
	}

	public double getTiempo() {
		return tiempo;
	}

	public void setEstado(int estado) {
		this.estado = estado;
	}

	public void setTiempo(double tiempo) {
		this.tiempo = tiempo;
	}
}
