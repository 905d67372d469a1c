/*
 * Shows an in-app banner for a socket message over the current activity and, when it is tapped,
 * loads the referenced challenge and opens it. showToastSocket posts an instance to a static
 * handler. run inflates the banner, fills its text and image from the JSON, wires the click and
 * removes the banner after six seconds. A tap on a banner whose reto_juego is 0 starts GetReto,
 * which answers through retosRecieve or retosRecieveError. There the shared progress dialog is
 * closed, and the challenge and attempt counts are stored before Retodetails opens.
 */
package com.mibelia.tvimc.Utilities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Conections.GetReto;
import com.mibelia.tvimc.MibeliaApplication;
import com.mibelia.tvimc.Interfaces.RetoInterface;
import com.mibelia.tvimc.Objects.RetoPremio;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.Retodetails;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

public class ShowToastSocket implements Runnable, RetoInterface {

	String mText;
	Context mContext;

	JSONObject jsonSocket;
	private int tipo;
	private String idReto;
	private String myID;
	/**
	 * Static, so a tap on a newer banner replaces the dialog that the callbacks dismiss.
	 */
	private static ProgressDialog pd;
	/**
	 * Created when the class loads, so posted banners run on the looper of the thread that first
	 * loaded the class.
	 */
	private static Handler handler = new Handler();
	private final SharedPreferences settings;
	private static SharedPreferences.Editor editor;

	public static void showToastSocket(String text, Context context,
			JSONObject json) {
		// The context must be an Activity, because both this cast and the casts in run depend on
		// it.
		handler.post(new ShowToastSocket(text, (Activity) context, json));
	}

	public ShowToastSocket(String text, Activity context, JSONObject json) {
		settings = context.getSharedPreferences("preferences",
				Context.MODE_PRIVATE);
		editor = settings.edit();
		mText = text;
		mContext = context;
		jsonSocket = json;
	}

	@Override
	public void run() {

		final ViewGroup container = (ViewGroup) ((Activity) mContext)
				.getWindow().getDecorView()
				.findViewById(android.R.id.content).getRootView();
		// Adding the banner to the root view places it over the whole window until the delayed
		// task below removes it.
		View layout = ((Activity) mContext).getLayoutInflater().inflate(
				R.layout.custom_toast_socket, container, false);
		container.addView(layout);

		TextView text = (TextView) layout.findViewById(R.id.toastText);
		text.setText(mText);

		LinearLayout ll = (LinearLayout) layout.findViewById(R.id.ll);
		final LinearLayout ll2 = (LinearLayout) layout
				.findViewById(R.id.toast_layout_root);
		ImageView image = (ImageView) layout
				.findViewById(R.id.toastImage);

		try {
			// cargar imagen
			String img = jsonSocket.getString("img");
			// A missing or mistyped key ends this block early, so the keys after it keep their
			// defaults (tipo stays 0, for example), and the image keeps its layout drawable.
			tipo = jsonSocket.getInt("reto_juego");
			idReto = jsonSocket.getString("reto_id");
			myID = settings.getString("userID", "Unknown user");
			// An empty img name shows the default alert icon; otherwise that icon is shown as a
			// stub while the image loads from Utils.urlImage plus the name, cached in memory and
			// on disk.
			if (!img.equals("")) {
				// Cargar la imagen del retp
				DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
						.cacheInMemory().cacheOnDisc()
						.showStubImage(R.drawable.icon_alert_socket).build();

				ImageLoader.getInstance().displayImage(Utils.urlImage + img, image,
						defaultOptions);
			} else {
				image.setImageResource(R.drawable.icon_alert_socket);
			}

		} catch (Exception e) {
		}

		ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only reto_juego 0 opens a challenge, and any other value makes the tap do
				// nothing.
				if (tipo == 0) {

					GetReto<RetoInterface> myTask = new GetReto<RetoInterface>(
							ShowToastSocket.this, mContext, idReto, myID);

					pd = new ProgressDialog(mContext);
					pd.setMessage(mContext.getResources().getString(
							R.string.cargando_reto));
					pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							// Cancelling the dialog also cancels the pending GetReto task.
							myTask.cancel(true);
						}

					});
					pd.show();
					// The custom layout is set after show, and txt_progres can be looked up only
					// once that layout is in place.
					pd.setContentView(R.layout.custom_progressdialog);
					TextView tv1 = (TextView) pd.findViewById(R.id.txt_progres);
					tv1.setText(mContext.getResources().getString(
							R.string.cargando_reto));

					myTask.execute();
				}

			}
		});

		ll2.setGravity(Gravity.TOP);

		Animation logoMoveAnimation = AnimationUtils.loadAnimation(mContext,
				R.anim.bounce_toast_socket);
		ll2.startAnimation(logoMoveAnimation);
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Removes the toast_layout_root view after 6000 ms, whether or not the banner was
				// tapped.
				container.removeView(ll2);
			}
		}, 6000);

	}

	@Override
	public void retosRecieve(RetoPremio reto) {
		pd.dismiss();
		RetoPremio retoClick = reto;

		if (reto != null) {

			Intent i = new Intent(mContext, Retodetails.class);

			((MibeliaApplication) ((Activity) mContext).getApplication()).setReto(reto,
					mContext);

			// Example: status 0 reads attempts from pruebas[0] and status 2 reads them from
			// pruebas[1], while the saved estadoReto is the raw status.
			if (reto.getStatus() == 0)
				editor.putInt("intentosPrueba", reto.getPruebas()[reto
						.getStatus()].getIntentos());
			else {
				editor.putInt("intentosPrueba", reto.getPruebas()[reto
						.getStatus() - 1].getIntentos());
			}
			editor.putInt("estadoReto", retoClick.getStatus());

			// commit writes synchronously, so both values are stored before Retodetails starts.
			editor.commit();

			mContext.startActivity(i);
			((Activity) mContext).overridePendingTransition(
					R.anim.push_right_in, R.anim.scale_abajo);
		}
	}

	@Override
	public void retosRecieveError() {
		pd.dismiss();
		Toast.makeText(mContext,
				mContext.getResources().getString(R.string.producido_error),
				Toast.LENGTH_LONG).show();
	}
}
