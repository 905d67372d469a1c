/*
 * Shows the closing screen of a challenge (reto), filling its title, text, image, points and
 * buttons from the RetoPremio held by MibeliaApplication and from the "ganado" and "textoFinal"
 * extras. Each exit path can put a result Intent with a "repetir" flag, plus the next challenge
 * for the repeat button, so the caller can decide whether to start another challenge. The main
 * button acts on a type stored in a NotificacionEspecial. It either moves the main screen's menu
 * through Principal.principalActivity or opens WebViewNews with a URL from the reto, then clears
 * the application's reto. With no reto, it shows an error toast and finishes at once.
 */
package com.mibelia.tvimc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Customs.ActivityChat;
import com.mibelia.tvimc.Objects.NotificacionEspecial;
import com.mibelia.tvimc.Objects.RetoPremio;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.squareup.picasso.Picasso;

public class RedesSocialesFinal extends ActivityChat {

	private TextView textoFinal;

	private Button compartir;

	private Button salir;

	private Button repetir;

	private String texto;

	private SharedPreferences settings;

	private RetoPremio reto;

	private ImageView photoReto;

	private String photo;

	private ImageView photoRetoHolder;

	private LinearLayout ll_puntos;

	private TextView puntos;

	/**
	 * Stays false when there are no extras or the "ganado" key is absent, so the screen then shows
	 * the not-passed layout.
	 */
	private boolean ganado;

	private TextView txt_felicita;

	private RelativeLayout rl_rootView;

	/**
	 * Only carries the button type chosen in onCreate, which the compartir listener reads later.
	 */
	private NotificacionEspecial noti;

	@Override
	protected void onDestroy() {
		// Releases the drawables of every view under the root before the activity goes away.
		Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.redessocialesfinal);

		// Stores this activity in the static UtilsSocket.contextActual field.
		UtilsSocket.contextActual = this;

		textoFinal = (TextView) findViewById(R.id.texto_final);
		compartir = (Button) findViewById(R.id.compartir);
		repetir = (Button) findViewById(R.id.repetir);
		salir = (Button) findViewById(R.id.salir);
		photoReto = (ImageView) findViewById(R.id.photo_reto);
		photoRetoHolder = (ImageView) findViewById(R.id.photo_reto_holder);
		ll_puntos = (LinearLayout) findViewById(R.id.ll_puntos);
		txt_felicita = (TextView) findViewById(R.id.txt_felicitacion);
		rl_rootView = (RelativeLayout) findViewById(R.id.RootView);
		puntos = (TextView) findViewById(R.id.puntosDisponibles);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			ganado = extras.getBoolean("ganado");

		}

		settings = getSharedPreferences("preferences", MODE_PRIVATE);
		MibeliaApplication app = (MibeliaApplication) getApplication();
		// The challenge comes from the application object, not from the Intent; a null here leads
		// to the error branch at the end of onCreate.
		reto = app.getReto(this);

		if (reto != null) {

			// Asignamos el texto de la resolucion del reto
			texto = extras != null ? (String) extras.get("textoFinal") : null;
			textoFinal.setText(texto);
			puntos.setText(reto.getPuntos_msg());

			photo = reto.getImg();

			// Mostramos siempre los botones
			compartir.setVisibility(View.VISIBLE);

			noti = new NotificacionEspecial();

			// Loads the image in both outcomes, although the not-passed branch hides photoReto.
			Picasso.with(this).load(Utils.urlImage + photo)
					.placeholder(R.drawable.placeholder).into(photoReto);

			if (ganado) {
				ll_puntos.setVisibility(View.VISIBLE);
				photoReto.setVisibility(View.VISIBLE);

				photoRetoHolder.setImageDrawable(getResources().getDrawable(
						R.drawable.nota_fin_superado));

				txt_felicita.setText(reto.getMsjFinOkTitulo());
				textoFinal.setText(reto.getMsjFinOk());
				compartir.setText(reto.getMsjFinOkBoton());

				// This type, taken from the reto, decides what the compartir button does when
				// tapped.
				noti.setTipo(reto.getMsjFinOkBotonTipo());
			} else {
				txt_felicita.setText(reto.getMsjFinNoTitulo());
				textoFinal.setText(reto.getMsjFinNo());
				ll_puntos.setVisibility(View.GONE);
				photoReto.setVisibility(View.GONE);

				photoRetoHolder.setImageDrawable(getResources().getDrawable(
						R.drawable.nota_fin_no_superado));

				compartir.setText(reto.getMsjFinNoBoton());

				noti.setTipo(reto.getMsjFinNoBotonTipo());
			}

			// Default label, replaced below when the challenge type contains "final" or "semana".
			repetir.setText(getResources().getString(R.string.siguiente_reto));

			if (reto.getTipo_reto().equals("general")) {

				// Informamos a la lista principal de que actualice
				Intent i = new Intent();
				i.setAction("ACTUALIZA_LISTA");

				sendBroadcast(i);
			}

			// Tested with contains and before "semana", so a type such as "final_semana" gets the
			// "final" label.
			if (reto.getTipo_reto().contains("final")) {
				repetir.setText("Próxima pergunta");
				// The final message replaces the passed or not-passed text only when it is
				// non-null and non-empty.
				if (reto.getMsg_final() != null && !reto.getMsg_final().equals("")) {
					textoFinal.setText(reto.getMsg_final());
				}
			} else if (reto.getTipo_reto().contains("semana")) {
				repetir.setText(getResources().getString(R.string.reintentar));
			}

			// Mostramos o quitamos el botón de repetir según si tiene otro reto
			// siguiente
			if (reto.getSiguiente_reto() != null) {
				// The repeat button is visible only when the next challenge is non-null and
				// non-empty.
				if (reto.getSiguiente_reto().equals(""))
					repetir.setVisibility(View.GONE);
				else {
					repetir.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				repetir.setVisibility(View.GONE);
			}

			compartir.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Types 0, 1 and 3 open the JUEGOS menu item; 2 and 5 open JUEGOS_SEMANA; 4, 6
					// and 7 open WebViewNews with the coupon, ranking or final URL. Any other
					// value skips navigation but still finishes below.
					switch (noti.getTipo()) {
					case 0:
					case 1:
						Principal.principalActivity
								.onNavigationItemSelected(
										Principal.NAVIGATION_ITEM.JUEGOS
												.ordinal(), -1);
						break;
					case 2:
						Principal.principalActivity
						.onNavigationItemSelected(
								Principal.NAVIGATION_ITEM.JUEGOS_SEMANA.ordinal(), -1);
						break;
					case 3: // partidas
						Principal.principalActivity
						.onNavigationItemSelected(
								Principal.NAVIGATION_ITEM.JUEGOS.ordinal(), -1);

						break;
					case 4: // webview cupon
						startActivity(new Intent(RedesSocialesFinal.this,
								WebViewNews.class)
								.putExtra("url", reto.getCupon()));
						break;
					case 5:
						Principal.principalActivity
						.onNavigationItemSelected(
								Principal.NAVIGATION_ITEM.JUEGOS_SEMANA.ordinal(), -1);
						break;
					case 6: // webview ranking
						startActivity(new Intent(RedesSocialesFinal.this,
								WebViewNews.class)
								.putExtra("url", reto.getRanking()));
						break;
					case 7: // webview url final
						startActivity(new Intent(RedesSocialesFinal.this,
								WebViewNews.class).putExtra("url",
								reto.getUrlfin()));
						break;
					}
					// Runs for every type: the caller is told not to repeat and the stored reto is
					// cleared before closing.
					setResult(RESULT_OK, new Intent().putExtra("repetir", false));
					((MibeliaApplication)getApplication()).setReto(null, RedesSocialesFinal.this);

					finish();
				}
			});

			salir.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// When the challenge was won, no result is set here, so the caller gets
					// Android's default RESULT_CANCELED with no data.
					if (!ganado)
						setResult(RESULT_OK,
								new Intent().putExtra("repetir", false));

					finish();
				}
			});

			repetir.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// Hands the next challenge to the caller together with repetir=true, and
					// leaves the application's reto in place.
					setResult(
							RESULT_OK,
							new Intent().putExtra("repetir", true).putExtra(
									"siguienteReto",
									reto.getSiguiente_reto()));
					finish();
				}
			});

			rl_rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the background behaves exactly like the salir button.
					if (!ganado)
						setResult(RESULT_OK,
								new Intent().putExtra("repetir", false));
						
					finish();
				}
			});

		} else {
			Toast.makeText(this, getResources().getString(R.string.error),
					Toast.LENGTH_LONG).show();
			// The reto is cleared here as well, so a failed screen does not leave it set for the
			// next one.
			setResult(RESULT_OK, new Intent().putExtra("repetir", false));
			
			((MibeliaApplication)getApplication()).setReto(null, this);

			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// A successful result for request code 0 hides the compartir button.
			case 0:
				compartir.setVisibility(View.GONE);
				break;
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean salida = false;

		// Back and Home always report repetir=false and consume the key, whatever the value of
		// ganado, unlike salir.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				|| (keyCode == KeyEvent.KEYCODE_HOME)) {
			salida = true;
			setResult(RESULT_OK, new Intent().putExtra("repetir", false));
			finish();
		} else
			salida = super.onKeyDown(keyCode, event);

		return salida;
	}

}
