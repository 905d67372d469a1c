/*
 * Loads one challenge and its actions from the reto/Get endpoint in the background and delivers
 * the parsed RetoPremio to the caller on the UI thread. doInBackground calls obtenerDatosServidor,
 * which posts user_id and reto_id as a UTF-8 form and passes the response text to leerDatosReto.
 * The parser fills reto, builds one Prueba for each entry of acciones and returns whether it
 * finished. That result is kept in datos, and onPostExecute uses it to call either retosRecieve
 * with reto or retosRecieveError on the parent. reto and pruebas are written on the worker thread
 * and read only after it has ended.
 */
package com.mibelia.tvimc.Conections;

import android.net.Uri;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.mibelia.tvimc.Interfaces.RetoInterface;
import com.mibelia.tvimc.Objects.Prueba;
import com.mibelia.tvimc.Objects.RetoPremio;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An AsyncTask can be executed only once, so each challenge request needs a new GetReto.
 */
public class GetReto<E extends RetoInterface> extends AsyncTask<Void, Void, Void> {

	/**
	 * PARAMS
	 */
	private Context context;
	
	private E parent;

	/**
	 * Starts false; only leerDatosReto's result or the timeout handler assigns it, so any other
	 * failure still reports an error.
	 */
	private boolean datos;
	private String id;
	/**
	 * Sent both in the URL path and as the user_id form field.
	 */
	private String myId;

	// Si los datos que obtenemos son correctos
	private RetoPremio reto;
	/**
	 * Has one slot for each num_acciones, filled in the order of acciones.
	 */
	private Prueba[] pruebas;
	
	/**
	 * Only stores the arguments; nothing is fetched until the task is executed.
	 */
	public GetReto(E e, Context c, String jId, String uID){
		parent=e;
		context = c;
		id = jId;
		myId = uID;
	}
	
	@Override
	protected void onPreExecute() {
		
	}

	/**
	 * Runs on a worker thread; the results are handed back through fields.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		obtenerDatosServidor();
		return null;
	}

	/**
	 * Runs on the UI thread after the background work; reto is passed only when datos is true.
	 */
	@Override
	protected void onPostExecute(Void result) {
		if(datos){
			parent.retosRecieve(reto);
		}
		else
			parent.retosRecieveError();
	}
	
	/**
	 * Blocking network call; it must not run on the UI thread.
	 */
	public void obtenerDatosServidor() {
		try {
			// The id is percent-escaped for the path, so "ab c" becomes "ab%20c"; the form field
			// below carries the raw value.
			HttpPost post = new HttpPost(Utils.url + "masterchef_portugal/api/v/14/reto/Get/" + Uri.encode(myId));
			ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
			parame.add(new BasicNameValuePair("user_id", myId));
			parame.add(new BasicNameValuePair("reto_id", id));
			
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame, "UTF-8");
			post.setEntity(ent);
			HttpResponse res = HttpClientFactory.sharedInstance(context).execute(post);
			// The body is read as UTF-8 text, and datos is true only when the parser finishes
			// without an exception.
			datos = leerDatosReto(Utils.leerResponse(res.getEntity(), res.getEntity().getContent(), "UTF-8"));

		} catch (ConnectTimeoutException e) {
			// A timeout is logged and marked as a failure; other exceptions go to the next handler
			// and leave datos false.
			e.printStackTrace();
			datos = false;
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Returns true only when status is "OK" and every required key parses; missing required keys
	 * throw and give false. isNull guards treat an absent key and a JSON null alike.
	 */
	private boolean leerDatosReto(String sjson) {
		// Logged outside the try, so an exception thrown here reaches obtenerDatosServidor's catch
		// rather than this method's.
		Log.e("RETO", sjson);
		try {
			JSONObject json = new JSONObject(sjson);
			if (json.getString("status").equals("OK")) {
				// Reparsed from text, so result may arrive as a nested object or as a JSON-encoded
				// string.
				JSONObject json1 = new JSONObject(json.getString("result"));
				reto = new RetoPremio(json1.getString("id_reto"));
				// The type is fixed at 0 here, not read from the response.
				reto.setTipo(0);
				reto.setTitulo(json1.getString("title"));
				reto.setSubtitulo(json1.getString("subtitle"));
				reto.setBrand(json1.getString("brand"));
				reto.setBrand_id(json1.getInt("brand_id"));
				// tipo_reto is required here; if it is absent, getString throws and parsing fails.
				reto.setTipo_reto(json1.getString("tipo_reto"));
				// A missing or null secondscreen is stored as 0.
				if(!json1.isNull("secondscreen"))
					reto.setSecuencial(json1.getInt("secondscreen"));
				else
					reto.setSecuencial(0);
				reto.setUsuario_apuntado(json1.getInt("usuario_apuntado"));
				reto.setAcabado(json1.getInt("finalizado"));
				reto.setSeguidor(json1.getInt("usuario_seguidor"));
				// If cerrado is absent or null, the setter is skipped and RetoPremio keeps its
				// current value.
				if(!json1.isNull("cerrado"))
					reto.setCerrado(json1.getInt("cerrado"));				
				//CARTEL INFORMACION
				reto.setCartel_informacion(json1.getInt("cartel_informacion"));
				if(!json1.isNull("data_informacion")){
					reto.setData_cartel_informacion(json1.getString("data_informacion"));
				}
				//CARTELES EXTRA
				if(!json1.isNull("carteles_extras")){
					reto.setCarteles_extra(json1.getString("carteles_extras"));
				}
				reto.setTiene_info_extra(json1.getInt("tiene_info_extra"));
				reto.setDesc(json1.getString("desc"));
				reto.setMsg_fin(json1.getString("msgfin"));
				reto.setImg(json1.getString("img"));
				reto.setTime(json1.getString("time"));
				reto.setMsg_social(json1.getString("msg_social"));
				reto.setPuntos(json1.getInt("puntos"));
				reto.setPuntos_msg(json1.getString("puntos_msg"));
				reto.setIpmsg(json1.getString("ipmsg"));
				reto.setUser_points(json1.getInt("user_points"));
				reto.setRecurrencia(json1.getInt("recurrencia"));
				reto.setSecreto(json1.getInt("secreto"));
				reto.setLang(json1.getString("lang"));
				reto.setMsg_fin_reto(json1.getString("msgfinRen"));
				reto.setNum_acciones(json1.getInt("num_acciones"));
				reto.setCanplay(json1.getInt("canplay"));
				reto.setStatus(json1.getInt("status"));
				if(!json1.isNull("respuesta"))
					reto.setVer_resultados_url(json1.getString("respuesta"));
				if(!json1.isNull("respuesta_string"))
					reto.setRespuesta_string(json1.getString("respuesta_string"));
				reto.setMsjFinOkTitulo(json1.getString("msjFinOkTitulo"));
				reto.setMsjFinOk(json1.getString("msjFinOk"));
				reto.setMsjFinNoTitulo(json1.getString("msjFinNoTitulo"));
				reto.setMsjFinNo(json1.getString("msjFinNo"));
				if(!json1.isNull("ranking")){
					reto.setRanking(json1.getString("ranking"));
				}
				if(!json1.isNull("msjFinOKBoton")){
					reto.setMsjFinOkBoton(json1.getString("msjFinOKBoton"));
				}
				if(!json1.isNull("msjFinOkBotonTipo")){
					reto.setMsjFinOkBotonTipo(json1.getInt("msjFinOkBotonTipo"));
				}
				if(!json1.isNull("msjFinNoBoton")){
					reto.setMsjFinNoBoton(json1.getString("msjFinNoBoton"));
				}
				if(!json1.isNull("msjFinNoBotonTipo")){
					reto.setMsjFinNoBotonTipo(json1.getInt("msjFinNoBotonTipo"));
				}
				if(!json1.isNull("cupon")){
					reto.setCupon(json1.getString("cupon"));
				}
				if(!json1.isNull("usuariosJugando")){
					reto.setUserPlay(json1.getString("usuariosJugando"));
				}
				if(!json1.isNull("fotosMedia")){
					reto.setFotos(json1.getString("fotosMedia"));
				}
				if(!json1.isNull("NumFotosMedia")){
					reto.setNumFotos(json1.getString("NumFotosMedia"));
				}
				
				if(!json1.isNull("NumUsuariosJugando")){
					reto.setNumUserPlay(json1.getString("NumUsuariosJugando"));
				}
				if(!json1.isNull("hashtag")){
					// URL-encoded in UTF-8, so "#tv show" is stored as "%23tv+show".
					reto.setHasTag(URLEncoder.encode(json1.getString("hashtag"), "utf-8"));
				}
				if(!json1.isNull("urlfin")){
					reto.setUrlfin(json1.getString("urlfin"));
				}
				// If acciones holds more entries than num_acciones, the store throws and the
				// method returns false; if it holds fewer, the trailing entries stay null.
				pruebas=new Prueba[reto.getNum_acciones()];
				JSONArray json_acciones = new JSONArray(json1.getString("acciones"));
				for(int j=0;j<json_acciones.length();j++){
					JSONObject json2 = json_acciones.getJSONObject(j);
					Prueba prueba = new Prueba();
					prueba.setReto_id(reto.getId());
					prueba.setLang(reto.getLang());
					prueba.setImg_prueba(json2.getString("img"));
					prueba.setDescripcion(json2.getString("action_desc"));
					// titulo is optional in each action; absent or null skips the setter.
					if(!json2.isNull("titulo"))
						prueba.setTitulo(json2.getString("titulo"));
					// data must be a JSON object and is kept as its JSON text.
					prueba.setData(json2.getJSONObject("data").toString());
					if(!json2.getJSONObject("data").isNull("msg_lock"))
						prueba.setMsg_locked(json2.getJSONObject("data").getString("msg_lock"));
					prueba.setPrueba_id(json2.getInt("prueba_id"));
					prueba.setTipoRanking(json2.getInt("tipo"));
					prueba.setRankingUrl(json2.getString("ranking"));
					prueba.setCanValidate(json2.getInt("canValidate"));
					if(!json2.isNull("cerrado"))
						prueba.setCerrado(json2.getInt("cerrado"));
					prueba.setCanLock(json2.getInt("canLock"));
					if(!json2.isNull("hasta"))
						prueba.setHastaLocked(json2.getInt("hasta"));
					if(!json2.isNull("desde"))
						prueba.setDesdeLocked(json2.getInt("desde"));
					// Every action starts as INDEFENIDO, whatever the server sends.
					prueba.setEstado(Prueba.estadoPrueba.INDEFENIDO);
					prueba.setIntentos(json2.getInt("intentos"));
					prueba.setTiporeto(json2.getString("action_type"));
					// The t_intentos integer is converted by Prueba.tipoPrueba's own lookup.
					prueba.setTipo(Prueba.tipoPrueba.getTipoPrueba(json2.getInt("t_intentos")));
					// Only the exact value 1 gives true, so purchased 0 or 2 both give false;
					// shared follows the same rule.
					prueba.setGastarGastado(json2.getInt("purchased")==1);		//Ya usado
					prueba.setComodinGastado(json2.getInt("shared")==1);		//Ya usado
					prueba.setPrecio_gastar(json2.getInt("precio_intento"));
					prueba.setPrueba_estado_usuario(json2.getInt("estado_prueba_usuario"));
					prueba.setPuntos(json2.getInt("puntos_prueba"));
					pruebas[j]=prueba;	
					
				}
				// Set only after every action has parsed.
				reto.setPruebas(pruebas);
			} else {
				return false;
			}
			// Any status other than exactly "OK" returns false before this point.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only when an exception was caught inside the try.
		return false;
	}
}
