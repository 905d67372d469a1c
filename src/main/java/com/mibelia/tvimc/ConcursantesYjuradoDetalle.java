/*
 * Shows one contestant or jury member, passed in by the list screen as a Parcels-wrapped
 * ConcursanteJuradoItem under "data", with the "jurado" flag choosing between the jury and
 * contestant views. onCreate unwraps the item, logs the matching analytics event, sets up the
 * action bar with the item's title, fills the text views, loads the image into both image views
 * and then fades the content in. Without extras it shows an error toast and finishes before
 * touching any view.
 */
package com.mibelia.tvimc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Customs.ActivityChatABS;
import com.mibelia.tvimc.Customs.TopCropImageView;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.mibelia.tvimc.VVS.Analitycs.VVSAnalitycsTracker;
import com.mibelia.tvimc.VVS.Parcelables.ConcursanteJuradoItem;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.parceler.Parcels;

public class ConcursantesYjuradoDetalle extends ActivityChatABS {
	private String id,nombreU;
	private TopCropImageView imageReto;
	private ImageView imageRetoPequena;
	private TextView nombre,edad,ciudad,bio_larga,txt_estado;
	private ConcursanteJuradoItem data;
	private SharedPreferences settings;
	private RelativeLayout rl_general;
	boolean isJurado;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow closes this screen, which returns to the list.
		if(item.getItemId() == android.R.id.home){
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.concur_jurado_detalle);
				
		// Static field shared with other screens such as CuponesConseguidos, each of which sets
		// itself here in onCreate.
		UtilsSocket.contextActual=this;
        settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
		
		Intent intent = getIntent(); 
		Bundle bundle;			
		if(intent.getExtras()!= null){
		    bundle = intent.getExtras();
		    data = Parcels.unwrap(bundle.getParcelable("data"));
		    nombreU = data.getTitle();
		    // Without a "jurado" extra, no event is logged and the status flag keeps its layout
		    // state; with false, the item's status text is shown as a flag for contestants.
		    if(getIntent().hasExtra("jurado")){
		    	if(getIntent().getBooleanExtra("jurado", false)){
		    		VVSAnalitycsTracker.trackEventWithData(this, VVSAnalitycsTracker.EVENT.VIEW_JURY, data.getTitle());
		    	}
		    	else{
		    		TextView statusFlag= (TextView) findViewById(R.id.status_flag);
		    		
		    		statusFlag.setText(data.getStatus());
		    		statusFlag.setVisibility(View.VISIBLE);
		    		VVSAnalitycsTracker.trackEventWithData(this, VVSAnalitycsTracker.EVENT.VIEW_CONTESTANTS, data.getTitle());
		    	}
		    }
		}else{
			Toast.makeText(ConcursantesYjuradoDetalle.this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
			ConcursantesYjuradoDetalle.this.finish();
			// The return is needed because the rest of onCreate reads data, which is unset when
			// there are no extras.
			return;
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(nombreU);
		getSupportActionBar().setIcon(this.getResources().getDrawable(R.drawable.transparencia));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		
		imageReto = (TopCropImageView) findViewById(R.id.imageReto);
		txt_estado = (TextView) findViewById(R.id.txt_estado);
		imageRetoPequena = (ImageView) findViewById(R.id.imageRetoPequena);
		nombre = (TextView) findViewById(R.id.nombre);
		edad = (TextView) findViewById(R.id.edad);
		ciudad = (TextView) findViewById(R.id.ciudad);
		bio_larga= (TextView) findViewById(R.id.bio_larga);
		
		rl_general= (RelativeLayout) findViewById(R.id.rl_general);
		
		nombre.setText(data.getTitle());
		edad.setText(data.getAge());
		StringBuilder texto= new StringBuilder();
		List<String> textos= data.getTexto();
		// Each paragraph is followed by a blank line, so ["a", "b"] becomes "a\n\nb\n\n".
		for(int i= 0; i< textos.size();i++){
			texto.append(textos.get(i)+"\n"+"\n");
		}
		bio_larga.setText(texto.toString());
		
		Picasso.with(this)
		.load(data.getImage())
		.placeholder(R.drawable.placeholder)
		.into(imageReto);
		
		// The same image URL fills both the top-cropped header and the small image.
		Picasso.with(this)
		.load(data.getImage())
		.placeholder(R.drawable.placeholder)
		.into(imageRetoPequena);
		
		
		
		// txt_estado is always hidden; the status shown for contestants goes to status_flag
		// instead.
		txt_estado.setVisibility(View.INVISIBLE);
		
		final Animation anim_rl_general = AnimationUtils.loadAnimation(this, R.anim.fade_quiz);
		rl_general.startAnimation(anim_rl_general);
		rl_general.setVisibility(View.VISIBLE);
		
		
	}
}
