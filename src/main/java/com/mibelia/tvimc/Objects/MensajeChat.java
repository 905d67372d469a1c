package com.mibelia.tvimc.Objects;

/**
 * A chat message, also used for info posters ("carteles"). persona 0 is own and 1 the friend's;
 * fecha is epoch ms (for a cartel, its tipo_informacion); status 0 pending, 1 server, 2 delivered.
 */
public class MensajeChat {

	private String id, frase, chanel_id, img, nombrePersona;
	private int persona, status;
	private double fecha;

	public MensajeChat(String id) {
		this.id = id;
	}

	public MensajeChat(String frase, int persona, String id, double fecha, int status, String chanel_id) {
		this.frase = frase;
		this.persona = persona;
		this.id = id;
		this.fecha = fecha;
		this.status = status;
		this.chanel_id = chanel_id;
	}

	public String getId() { return id; }
	public String getFrase() { return frase; }
	public void setFrase(String frase) { this.frase = frase; }
	public int getPersona() { return persona; }
	public void setPersona(int persona) { this.persona = persona; }
	public double getFecha() { return fecha; }
	public void setFecha(double fecha) { this.fecha = fecha; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public String getChanel_id() { return chanel_id; }
	public void setChanel_id(String chanel_id) { this.chanel_id = chanel_id; }
	public String getImg() { return img; }
	public void setImg(String img) { this.img = img; }
	public String getNombrePersona() { return nombrePersona; }
	public void setNombrePersona(String nombrePersona) { this.nombrePersona = nombrePersona; }
}
