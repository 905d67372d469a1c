/*
 * Lets a new user register. It validates the name, email, password, birth date and gender fields,
 * posts them as a form in RegistroTask and, when the JSON status is OK, stores the login state and
 * user id in the "preferences" SharedPreferences. A profile picture can come from the gallery
 * (request 1) or the camera (request 5). Both paths end in onActivityResult, which either decodes
 * a 300x300 bitmap directly or passes the image to cropCapturedImage (request 6). The bitmap field
 * is shared state: when it is set at registration time, the image is uploaded before Principal
 * opens; otherwise Principal opens at once.
 */
package com.mibelia.tvimc;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Customs.LoginDatePickerFragment;
import com.mibelia.tvimc.Customs.LoginGeneroAlertDialogFragment;
import com.mibelia.tvimc.Interfaces.RefreshUI;
import com.mibelia.tvimc.Utilities.AsyncSendImageProfile;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.VVS.Fragments.VVProgressFragmentDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Registro extends FragmentActivity implements RefreshUI {
	private Button boton_entrar;
	private EditText nombre, mail, pass, fecha, genero;
	private ArrayList<EditText> edits;
	private FragmentManager fragmentManager;
	private Uri mImageCaptureUri;
	private ImageView image;
	private File photoFile;
	private Uri imgUri;
	private String mCurrentPhotoPath;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	/**
	 * salir comes from the launching intent. validado is set by comprobarEdits and read right
	 * after it by the button listener. datos is written on the background thread by
	 * enviarDatosServidor and read in onPostExecute.
	 */
	private boolean salir, validado, datos;
	/**
	 * One progress dialog field serves both the registration request and the image upload; result
	 * and RegistroTask.onPostExecute dismiss whichever dialog is current.
	 */
	private VVProgressFragmentDialog pd;
	/**
	 * Profile picture produced in onActivityResult. Null means no picture was chosen, which skips
	 * the upload and the "image" preference.
	 */
	private Bitmap bitmap;
	/**
	 * Failure reason from the server, set by leerDatos and shown as a toast when registration
	 * fails.
	 */
	private String why;
	private String id;
	/**
	 * File path generated on KitKat and later when the gallery is opened; LoadBitmapTask later
	 * writes the chosen image there before cropping it.
	 */
	private String path;
	private LoadBitmapTask loadBitmapTask;

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.registro);

		fragmentManager = getSupportFragmentManager();
		Bundle bundle = getIntent().getExtras();

		// Without extras, salir stays false, so onBackPressed sends the user back to Login.
		if (bundle != null)
			salir = bundle.getBoolean("salir");

		settings = getSharedPreferences("preferences", MODE_PRIVATE);
		editor = settings.edit();

		image = (ImageView) findViewById(R.id.img);
		mail = (EditText) findViewById(R.id.eMail);
		pass = (EditText) findViewById(R.id.ePass);
		fecha = (EditText) findViewById(R.id.eData);
		genero = (EditText) findViewById(R.id.eGenero);
		nombre = (EditText) findViewById(R.id.nombre);
		boton_entrar = (Button) findViewById(R.id.boton_entrar);

		boton_entrar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// comprobarEdits reports its outcome through validado rather than a return value,
				// so it has to run before the flag is read.
				comprobarEdits();

				if (validado)
					new RegistroTask().execute();
			}
		});

		// Se rellena el array de edits
		edits = new ArrayList<EditText>();
		// The list order decides which empty field gets focus first in comprobarEdits: email,
		// password, date, gender, then name.
		edits.add(mail);
		edits.add(pass);
		edits.add(fecha);
		edits.add(genero);
		edits.add(nombre);

		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the keyboard before the photo source dialog appears.
				InputMethodManager imm = (InputMethodManager) getSystemService(
						INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(nombre.getWindowToken(), 0);
				// Custom Dialog
				LayoutInflater inflater = getLayoutInflater();
				final View layout = inflater.inflate(
						R.layout.custom_alertdialog_obtenfoto_registro,
						(ViewGroup) findViewById(R.id.layout_root));

				final AlertDialog.Builder builder = new AlertDialog.Builder(
						Registro.this);
				final AlertDialog alertDialog = builder.create();

				alertDialog.getWindow().setBackgroundDrawableResource(
						android.R.color.transparent);
				alertDialog.setView(layout, 0, 0, 0, 0);

				Button boton1 = (Button) layout.findViewById(R.id.boton1); // Escoger
																			// foto
				Button boton2 = (Button) layout.findViewById(R.id.boton2); // Sacar
																			// foto

				boton1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The gallery option needs mounted external storage; otherwise the no_sd
						// toast is shown instead.
						if (Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED))

							if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
								// Before KitKat the picker is asked to crop to a square and write
								// the result to Utils.getFile(), which case 1 of onActivityResult
								// then decodes.
								Intent intent = new Intent(
										Intent.ACTION_GET_CONTENT, null);
								intent.setAction(Intent.ACTION_GET_CONTENT);
								intent.setType("image/*");
								intent.putExtra("crop", "true");
								intent.putExtra("aspectX", 4);
								intent.putExtra("aspectY", 4);
								if (Utils.getFile() != null) {
									intent.putExtra("output",
											Uri.fromFile(Utils.getFile()));
									startActivityForResult(intent, 1);
								} else
									Toast.makeText(
											Registro.this,
											getResources()
													.getString(R.string.no_sd),
											Toast.LENGTH_SHORT).show();
							} else {
								// On KitKat and later a fresh timestamped file under a hidden
								// folder on external storage is prepared, and its path is kept for
								// LoadBitmapTask.
								path = Environment.getExternalStorageDirectory()
										+ "/MasterChef"
										+ "/.nomedia/"
										+ System.currentTimeMillis() + ".jpg";

								File newPhotoFile = new File(path);

								// Creates the parent folders and an empty file ahead of time; an
								// IOException is ignored and the picker is still launched.
								try {
									if (!newPhotoFile.exists()) {
										newPhotoFile.getParentFile().mkdirs();
										newPhotoFile.createNewFile();
									}

								} catch (IOException e) {
								}

								Uri fileUri = Uri.fromFile(newPhotoFile);

								Intent intent = new Intent(
										Intent.ACTION_GET_CONTENT, null);
								intent.setAction(Intent.ACTION_GET_CONTENT);
								intent.putExtra(MediaStore.EXTRA_OUTPUT,
										fileUri);
								intent.setType("image/*");
								intent.putExtra("crop", "true");
								intent.putExtra("aspectX", 4);
								intent.putExtra("aspectY", 4);
								startActivityForResult(intent, 1);

								alertDialog.dismiss();
							} // else fin
						else
							Toast.makeText(Registro.this,
									getResources().getString(R.string.no_sd),
									Toast.LENGTH_SHORT).show();

					} // onClick
				}); // boton1.setOnClickListener fin

				boton2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The camera writes its picture to a fixed img.jpg, the same file that
						// case 5 of onActivityResult reads back for cropping.
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(
								MediaStore.EXTRA_OUTPUT,
								Uri.fromFile((new File(Environment
										.getExternalStorageDirectory()
										+ "/MasterChef"
										+ "/.nomedia/"
										+ File.separator + "img.jpg"))));
						startActivityForResult(intent, 5);
						alertDialog.dismiss();
					}
				});
				if (!isFinishing())
					alertDialog.show();
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		// Canceled or failed results are ignored, so the current picture stays as it was.
		if (resultCode == RESULT_OK)
			switch (requestCode) {
			case 1:

				try {
					// Pre-KitKat pickers have already cropped into Utils.getFile(), so that file
					// is decoded and scaled to 300x300 here on the UI thread.
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
						// Parse the img ans setImageBitmap
						FileInputStream fis = new FileInputStream(Utils.getFile());
						try {
							bitmap = Bitmap.createScaledBitmap(
									BitmapFactory.decodeStream(fis), 300, 300, true);
						} finally {
							fis.close();
						}
						image.setImageBitmap(bitmap);

					} else {

						// On newer versions the picked content URI is read on a background thread
						// by LoadBitmapTask, which then starts the crop.
						Uri mImageCaptureUri = null;
						if (data != null) {
							mImageCaptureUri = data.getData();
						}
						loadBitmapTask = new LoadBitmapTask(mImageCaptureUri);
						loadBitmapTask.execute();

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			// Camera result: the fixed img.jpg written by the capture intent is sent to the crop
			// activity.
			case 5:
				File file = new File(Environment.getExternalStorageDirectory()
						+ "/MasterChef" + "/.nomedia/" + File.separator
						+ "img.jpg");

				try {
					cropCapturedImage(Uri.fromFile(file));
				} catch (ActivityNotFoundException aNFE) {
					String errorMessage = "Sorry - your device doesn't support the crop action!";
					Toast toast = Toast.makeText(this, errorMessage,
							Toast.LENGTH_SHORT);
					toast.show();
				}
				break;

			// Crop result: the picture arrives in the "data" extra because cropCapturedImage asks
			// for return-data; it is requested at 256x256 and scaled to 300x300 here.
			case 6:
				// get the returned data
				Bundle extras = data.getExtras();
				// get the cropped bitmap
				if (extras != null) {
					bitmap = Bitmap
							.createScaledBitmap(extras
									.<Bitmap> getParcelable("data"), 300, 300,
									true);
					image.setImageBitmap(bitmap);
				}
				break;
			}
	}

	@Override
	public void onBackPressed() {
		// The activity finishes in every case, and then opens Login unless it was launched with
		// salir set to true.
		finish();
		if (!salir)
			startActivity(new Intent(Registro.this, Login.class));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Runs three checks in order and stops at the first failure, leaving validado false and
	 * showing a toast. The checks are: trimmed password length from 4 to 20, no blank field, then
	 * birth year and email format.
	 */
	private void comprobarEdits() {
		int numPass = pass.getText().toString().trim().length();

		if (numPass < 4 || numPass > 20) {
			validado = false;
			Toast.makeText(this,
					getResources().getString(R.string.rellena_campos),
					Toast.LENGTH_SHORT).show();
			return;
		}

		// Each filled field sets validado to true, so it ends true only if the loop never reaches
		// a blank field and breaks.
		for (int i = 0; i < edits.size(); i++)
			if (Utils.isNullOrBlank(edits.get(i).getText().toString().trim())) {
				edits.get(i).requestFocus();
				validado = false;
				Toast.makeText(this,
						getResources().getString(R.string.rellena_campos),
						Toast.LENGTH_SHORT).show();
				break;
			} else
				validado = true;

		if (validado) {
			// Expects day/month/year text, so index 2 holds the year: 05/03/1990 gives 1990.
			String[] separated = fecha.getText().toString().split("/");
			String fechaOk = separated[2] + "-" + separated[1] + "-"
					+ separated[0]; // Poner la fecha en el orden correcto

			int numFecha = Integer.parseInt(separated[2]);

			// Rejects a birth year later than the current year minus 14. With current year Y, a
			// birth year of Y-13 fails and Y-14 passes, whatever the month and day.
			if (numFecha > Calendar.getInstance().get(Calendar.YEAR) - 14) {
				validado = false;
				Toast.makeText(this,
						getResources().getString(R.string.fecha_no_valida),
						Toast.LENGTH_SHORT).show();
			}

			else {
				// Reached only once the date passes; the email must match the platform's
				// EMAIL_ADDRESS pattern.
				validado = Patterns.EMAIL_ADDRESS.matcher(
						mail.getText().toString()).matches();
				if (!validado)
					Toast.makeText(this,
							getResources().getString(R.string.mail_incorrecto),
							Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Takes a View so it can serve as a click handler; it opens the birth date picker under the
	 * tag datePicker.
	 */
	public void showDatePickerDialog(View v) {
		DialogFragment newFragment = new LoginDatePickerFragment();
		newFragment.show(fragmentManager, "datePicker");
	}

	/**
	 * Takes a View so it can serve as a click handler; it opens the gender chooser titled with the
	 * genero string.
	 */
	public void showDialog(View v) {
		DialogFragment newFragment = LoginGeneroAlertDialogFragment
				.newInstance(getResources().getString(R.string.genero));
		newFragment.show(fragmentManager, "dialog");
	}

	@Override
	public void refreshGridView(TextView tv) {
	}

	/**
	 * RefreshUI callback; this activity is passed to AsyncSendImageProfile as both arguments.
	 * Whatever the boolean, it closes the upload dialog, confirms registration and opens Principal
	 * with CLEAR_TOP before finishing.
	 */
	@Override
	public void result(boolean result) {
		pd.dismiss();
		Toast.makeText(getApplicationContext(), R.string.registroOk,
				Toast.LENGTH_LONG).show();
		startActivity(new Intent(this, Principal.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}

	/**
	 * Runs the registration request. onPreExecute shows the progress dialog, doInBackground posts
	 * the form and sets datos through leerDatos, and onPostExecute acts on datos on the UI thread.
	 */
	private class RegistroTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (pd != null)
				pd.dismiss();
			// datos stays false when the request throws or the server status is not OK; the toast
			// then shows why.
			if (datos == false)
				Toast.makeText(getApplicationContext(), why, Toast.LENGTH_LONG)
						.show();
			else {

				InputMethodManager imm = (InputMethodManager) getSystemService(
						INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
						.getWindowToken(), 0);

				// With a picture chosen, a second progress dialog is shown and the upload uses the
				// userID that leerDatos has just stored; navigation then waits for result.
				if (bitmap != null) {
					pd = new VVProgressFragmentDialog();
					if (!isFinishing()) {
						pd.setText(R.string.subiendo_imagen);
						pd.show(fragmentManager, "progressDialog");
					}

					new AsyncSendImageProfile<>(Registro.this, Registro.this,
							settings.getString("userID", "noUser"), bitmap,
							null, null).execute();
				} else {
					Toast.makeText(getApplicationContext(), R.string.registroOk,
							Toast.LENGTH_LONG).show();
					startActivity(new Intent(Registro.this, Principal.class)
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					finish();
				}
				// These preference flags are written after a successful registration, with or
				// without a picture.
				editor.putBoolean("soyInvitado", false);
				editor.putInt("checkboxPiques", 1);
				editor.putInt("checkboxAmigos", 1);
				editor.putInt("checkboxChat", 1);
				editor.putInt("checkboxBadges", 1);
				editor.commit();
			}
		}

		@Override
		protected void onPreExecute() {

			pd = new VVProgressFragmentDialog();
			if (!isFinishing()) {
				pd.setText(R.string.registra_user);
				pd.show(fragmentManager, "progressDialog");
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			enviarDatosServidor();
			return null;
		}

		private void enviarDatosServidor() {
			try {
				// Field values are read straight from the EditTexts on the background thread;
				// comprobarEdits has already checked them.
				HttpPost post = new HttpPost(Utils.url + "masterchef_portugal/api/v/14/user/Registro");

				ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
				parame.add(new BasicNameValuePair("name", nombre.getText()
						.toString().trim()));
				parame.add(new BasicNameValuePair("email", mail.getText()
						.toString().trim()));
				parame.add(new BasicNameValuePair("password", pass.getText()
						.toString()));
				parame.add(new BasicNameValuePair("lang", Locale.getDefault()
						.getLanguage()));
				// mac carries the UUID built by id().
				parame.add(new BasicNameValuePair("mac", id()));

				// Reorders day/month/year into year-month-day, for example 05/03/1990 becomes
				// 1990-03-05.
				String[] separated = fecha.getText().toString().split("/");
				String fechaOk = separated[2] + "-" + separated[1] + "-"
						+ separated[0]; // Poner la fecha en el orden correcto

				parame.add(new BasicNameValuePair("birth", fechaOk));
				parame.add(new BasicNameValuePair("fb_id", ""));

				// Gender is sent as 0 only for the exact text Chico; any other text sends 1.
				if (genero.getText().toString().equals("Chico"))
					parame.add(new BasicNameValuePair("gender", "0"));
				else
					// chica
					parame.add(new BasicNameValuePair("gender", "1"));

				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame,
						"UTF-8");
				post.setEntity(ent);
				HttpResponse res = HttpClientFactory.sharedInstance(
						getApplicationContext()).execute(post);

				// Only the first line of the response body is read, and leerDatos parses it as
				// JSON.
				BufferedReader buf = new BufferedReader(new InputStreamReader(
						res.getEntity().getContent()));
				String res1;
				try {
					res1 = buf.readLine();
				} finally {
					buf.close();
				}

				datos = leerDatos(res1);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Returns false when a status other than "OK" is read or the response cannot be parsed;
		 * the server's "why", when present, becomes the message shown.
		 */
		private boolean leerDatos(String respuesta) {
			boolean ok = true;
			try {
				JSONObject json = new JSONObject(respuesta);

				// A missing status, why or id_user key throws a JSONException, which is caught
				// below, so leerDatos returns false.
				if (!json.getString("status").equals("OK")) {
					why = json.getString("why");
					ok = false;
				} else {
					// On success the login flag, user id and typed name are committed; image is
					// set to true only when a picture was chosen.
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("login", true);
					editor.putString("userID", json.getString("id_user"));
					editor.putString("userName", nombre.getText().toString());
					if (bitmap != null)
						editor.putBoolean("image", true);
					editor.commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
				ok = false;
			}
			return ok;
		}
	}

	public void cropCapturedImage(Uri picUri) {
		// call the standard crop action intent (the user device may not support
		// it)
		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		// indicate image type and Uri
		cropIntent.setDataAndType(picUri, "image/*");
		// set crop properties
		cropIntent.putExtra("crop", "true");
		// indicate aspect of desired crop
		cropIntent.putExtra("aspectX", 1);
		// A 1:1 aspect with a 256x256 output gives a square picture that case 6 then scales to
		// 300x300.
		cropIntent.putExtra("aspectY", 1);
		// indicate output X and Y
		cropIntent.putExtra("outputX", 256);
		cropIntent.putExtra("outputY", 256);
		// retrieve data on return
		cropIntent.putExtra("return-data", true);
		// start the activity - we handle returning in onActivityResult
		startActivityForResult(cropIntent, 6);
	}

	/**
	 * Decodes the picked gallery image off the UI thread and copies it to path, so the crop
	 * activity gets a file URI, then starts cropping.
	 */
	private class LoadBitmapTask extends AsyncTask<Void, Void, Void> {
		private Bitmap loadedBitmap;
		private final Uri uri;

		public LoadBitmapTask(Uri uri) {
			this.uri = uri;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Load bitmap
			try {
				loadedBitmap = getBitmapFromUri(uri);
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A failed decode is swallowed in doInBackground and leaves loadedBitmap null, so
			// nothing more happens and the picture stays as it was.
			if (loadedBitmap == null)
				return;
			Utils.writeExternalBitmap(path, loadedBitmap);

			mImageCaptureUri = Uri.fromFile(new File(path));

			if (pd != null)
				pd.dismiss();

			cropCapturedImage(mImageCaptureUri);
		}

		/**
		 * Opens the content URI read-only through the ContentResolver and decodes it at full size;
		 * an unreadable URI throws, and doInBackground catches it.
		 */
		private android.graphics.Bitmap getBitmapFromUri(Uri uri)
				throws IOException {
			ParcelFileDescriptor parcelFileDescriptor = getContentResolver()
					.openFileDescriptor(uri, "r");
			FileDescriptor fileDescriptor = parcelFileDescriptor
					.getFileDescriptor();
			Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
			parcelFileDescriptor.close();
			return image;
		}
	}

	/**
	 * Builds a per-device identifier from three device values: the hashCode of each string is
	 * packed into a UUID, so the raw values are not sent.
	 */
	private String id() {

		TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;
		// Concatenating with "" turns a null result into the text null, so hashCode is never
		// called on null.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = ""
				+ android.provider.Settings.Secure.getString(
						getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);

		// The Android ID hash fills the high 64 bits. The low 64 bits are the device id hash
		// shifted left 32 bits, OR'd with the SIM serial hash.
		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String deviceId = deviceUuid.toString();

		return deviceId;
	}
}
