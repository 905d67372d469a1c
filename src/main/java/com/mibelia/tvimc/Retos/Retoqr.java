/*
 * Runs a QR challenge screen. Its button starts an external barcode scanner, and the scan result
 * is compared with the "ident" field of the challenge data. A match of type "nota" marks the
 * challenge passed and closes it through endReto. A match of type "location" opens MapLocationReto
 * with the coordinates as integer microdegrees. A mismatch marks it failed, and the endReto
 * callback chooses whether to finish, cancel or show a message. endRetoValues supplies the JSON
 * payload that labels the result "qr" for the current prueba id.
 */
package com.mibelia.tvimc.Retos;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.mibelia.tvimc.Customs.CustomButton;
import com.mibelia.tvimc.Interfaces.ChangeStatusInterface;
import com.mibelia.tvimc.Objects.Prueba;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.RetoGenerico;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;

import org.json.JSONException;
import org.json.JSONObject;

public class Retoqr extends RetoGenerico implements ChangeStatusInterface  {
	

private	CustomButton readQr;
private int prueba_id;
/**
 * Copied from the challenge in onCreate and used only as extras for the map screen.
 */
private String id,img;
private boolean datos=false;
private AnimationDrawable animation;
private Intent intent;
/**
 * Rebuilt from scratch on every call to endRetoValues.
 */
private JSONObject paramsJSON;
	
	@Override
	protected void onDestroy() {
	    // Clears the drawables under RootView through Utils before the activity is torn down.
	    Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
	    System.gc();	    
	    super.onDestroy();
	}	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        // Makes the action bar's up arrow behave like the back button.
	        super.onBackPressed();
	        break;
	    default:
	        result = super.onOptionsItemSelected(item);
	        break;
	    }
	    return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		 super.onCreate(savedInstanceState);

		 setContentView(R.layout.retoqr);	
		 
		 getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		 // Static field, so the next screen that sets it replaces this activity as the current
		 // context.
		 UtilsSocket.contextActual=this;
		 getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		 getSupportActionBar().setHomeButtonEnabled(true);
		 getSupportActionBar().setDisplayUseLogoEnabled(true);
		 getSupportActionBar().setTitle(getResources().getString(R.string.qr));
		 getSupportActionBar().setLogo(R.drawable.transparencia);
		 readQr=(CustomButton) findViewById(R.id.readQrButton);
		 readQr.setTipo(CustomButton.TipoCustomButton.SIZE);
		 readQr.setTextSize(Utils.DpitoPixel(22,this));
		 readQr.setPressTextSize(Utils.DpitoPixel(20,this));
		 // prueba is inherited from RetoGenerico and must already be set when onCreate runs, or
		 // these reads fail.
		 id = prueba.getReto_id();
		 img = prueba.getImg_prueba();
		 prueba_id = prueba.getPrueba_id();

		 readQr.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	
			    	// While datos is false the button starts a scan. Otherwise it just closes the
			    	// screen.
			    	if(!datos){
		        	try {
		                     // Uses request code 0, which onActivityResult checks. If no app
		                     // handles this action, the exception path opens the scanner's store
		                     // page instead.
		                     intent = new Intent("com.google.zxing.client.android.SCAN");
		                     intent.putExtra("com.google.zxing.client.android.SCAN.SCAN_MODE", "QR_CODE_MODE");
		                     startActivityForResult(intent, 0);
		              }
					catch(Exception e) {
						Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
						Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
						startActivity(marketIntent);
					}
			    	}else{
			    		finish();
			   		}
			    }
		     });

	}
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	   // Only scanner results are handled. A cancelled scan changes nothing, so the user can press
	   // the button again.
	   if (requestCode == 0) {
	      if (resultCode == RESULT_OK) {
	         String contents = intent.getStringExtra("SCAN_RESULT");

	         intent.getStringExtra("SCAN_RESULT_FORMAT");
	         try {
	        	 JSONObject json = prueba.getData();
	        	
	        	    // The match must be exact. A missing key throws JSONException, and the outer
	        	    // catch swallows it, leaving the state unchanged.
	        	    if(json.getString("ident").equals(contents)){
		
	        	    	
		        	    // "nota" and "location" are tested separately. Any other type with a
		        	    // matching ident does nothing.
		        	    if(json.getString("type").equals("nota")){
		        	    	
		        	    	
		        	    	prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
		        	    	try {
								endReto(new RetoGenericoInterface(){

									@Override
									public void endRetoWithState(EndRetoResultState estado, Object result) {
										// Only FINISH returns RESULT_OK. Any other state casts
										// result to String for a toast, which is skipped while
										// finishing.
										if (estado == EndRetoResultState.FINISH){
											setResult(RESULT_OK, new Intent());
											finish();												
										}else if(!isFinishing()) {
											Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_LONG).show();
										} 
									}});
			        	    } catch (Exception e) {
								e.printStackTrace();
							}
		        	    		        	    
		        	    }
		        	    
		        	    if(json.getString("type").equals("location")){
		        	    	
		        	    	Double dlatitud=json.getDouble("lat");
		        	    	Double dlongitud=json.getDouble("lon");
		        	    	
		        	    	// Scales to microdegrees and truncates toward zero, for example
		        	    	// 40.4167754 becomes 40416775 and -3.7037902 becomes -3703790.
		        	    	int lat = (int) (dlatitud * 1E6);
		        			int lon = (int) (dlongitud * 1E6);
		        	    	// Started without a result request, so this activity stays open
		        	    	// underneath.
		        	    	Intent i= new Intent(this,MapLocationReto.class);
		        	    	i.putExtra("lat", lat);
		        	    	i.putExtra("lon", lon);
		        	    	i.putExtra("img", img);
		        	    	i.putExtra("id", id);
		        	    	startActivity(i);
		        	    }
	        	    }else{
	        	    	//Bien echo, pero mal escogido, fail
	        	    	prueba.setEstado(Prueba.estadoPrueba.NO_SUPERADO);

	        	    	// On the failure path, FINISH returns OK and FINISHNOSUPERA returns
	        	    	// RESULT_CANCELED with "salir" set to false. REPETIR stays silent so the
	        	    	// user can rescan, and any other state shows a toast.
	        	    	try {
								endReto(new RetoGenericoInterface(){

									@Override
									public void endRetoWithState(EndRetoResultState estado, Object result) {
										if (estado == EndRetoResultState.FINISH){
											setResult(RESULT_OK, new Intent());
											finish();												
										}else if (estado == EndRetoResultState.FINISHNOSUPERA){
											setResult(RESULT_CANCELED, new Intent().putExtra("salir", false) );									
											finish();												
										}else if (estado != EndRetoResultState.REPETIR && !isFinishing()){
											Toast.makeText(getApplicationContext(), (String)result, Toast.LENGTH_LONG).show();
										}	
									}});
			        	    } catch (Exception e) {
								e.printStackTrace();
							}
	        	    	
	        	    	
	        	    }
	         
	         }
	         catch (Exception err){
	        	 
	        	 err.printStackTrace();
	         }
	      }
	   }
	}
	/**
	 * Esta clase no se usa
	 */
	class Starter implements Runnable{
	    public void run(){
	        animation.start();
	    }
	}
	
	@Override
	public JSONObject endRetoValues(){
			JSONObject dataJSON;
			try {
				// Left empty, so the payload carries only the type, the challenge id and an empty
				// "data" object.
				dataJSON = new JSONObject();


		        paramsJSON = new JSONObject();
		        paramsJSON.put("type", "qr");
		        paramsJSON.put("id_prueba",prueba_id);
		        paramsJSON.put("data", dataJSON);
			} catch (JSONException e) {
				e.printStackTrace();
				// A JSON error yields null instead of a partial payload.
				return null;
			}

		return paramsJSON;

	}
	

}
