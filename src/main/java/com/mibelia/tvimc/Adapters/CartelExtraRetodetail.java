/*
 * Lists MensajeChat items as rows with a name, a text and an image, and turns a tap on a row into
 * one of two actions. Items whose fecha is 0 open a modal info dialog built by mostrarCartel. Any
 * other item closes the drawer and starts WebViewCartelones, passing the item's id as "url" and
 * its person name as "titulo". While the dialog is up, the boolean "mostrando_Cartelon_Socket" in
 * the "preferences" file is true, and the dialog's dismiss listener sets it back to false whether
 * the button or the 15-second timer closes it.
 */
package com.mibelia.tvimc.Adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibelia.tvimc.Objects.MensajeChat;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.WebViewCartelones;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CartelExtraRetodetail extends ArrayAdapter<MensajeChat>{

    private ArrayList<MensajeChat> frases;
    /**
     * Closed before the web view starts, so the drawer is not left open behind the new activity.
     */
    private final DrawerLayout menu;
    private LayoutInflater inflater;
    private SharedPreferences settings;
    /**
     * One editor is shared by mostrarCartel and its dismiss listener, and each change is committed
     * at once.
     */
    private SharedPreferences.Editor editor;
	private final Activity context;
	
    static class ViewHolder {
		 public TextView nombre;
		 public TextView mensaje;
		 public ImageView imagen;
		 public RelativeLayout general;
		
    }
    
    public CartelExtraRetodetail(Activity context, ArrayList<MensajeChat> frases, DrawerLayout menu) {
		super(context, R.layout.chat_mensaje_yo, frases);
		inflater = context.getLayoutInflater();
		this.frases = frases;
		this.context = context;
		this.menu = menu;
		settings = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    	editor = settings.edit();
		
	}

 
	
@Override
public View getView(final int position, View convertView, ViewGroup parent) {
 
	int type = getItemViewType(position);
	ViewHolder holder;
	if (convertView == null) {

		holder = new ViewHolder();

        	convertView = inflater.inflate(R.layout.lista_info_retodetail, null);
        
        	holder.nombre = (TextView) convertView
              		.findViewById(R.id.name);
             
            holder.mensaje = (TextView) convertView
            		.findViewById(R.id.mensaje);
           
            holder.imagen = (ImageView) convertView
            		.findViewById(R.id.imagen);
            
            holder.general = (RelativeLayout) convertView
            		.findViewById(R.id.listfriends);
   
			convertView.setTag(holder);
	} else {
		
			holder = (ViewHolder) convertView.getTag();
	}
	// A new listener is attached on every bind and captures this position, so recycled rows act on
	// the item they now show.
	holder.general.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(frases.get(position).getFecha() == 0){
				mostrarCartel(position);
		    }else{
		    	menu.closeDrawers();
		    	Intent i = new Intent(context, WebViewCartelones.class);
		    	i.putExtra("url", frases.get(position).getId());
		    	i.putExtra("titulo", frases.get(position).getNombrePersona());
		    	context.startActivity(i);
		    }
			
		}
	});
	
	// Picasso shows the placeholder until the image from Utils.urlImage plus the item's image name
	// loads into the row.
	Picasso.with(context)
	   .load(Utils.urlImage+frases.get(position).getImg())
	   .placeholder(R.drawable.placeholder)
	   .into(holder.imagen);
	
	holder.nombre.setText(frases.get(position).getNombrePersona());
	holder.mensaje.setText(frases.get(position).getFrase());

return convertView;    
}



private void mostrarCartel(final int position) {
	// Committed before the dialog is built, so the flag is already true while the dialog shows.
	editor.putBoolean("mostrando_Cartelon_Socket", true);
	editor.commit(); 
	LayoutInflater inflater = context.getLayoutInflater();
	View layout = inflater.inflate(
			R.layout.custom_alertdialog_informacion,
			(ViewGroup) context.findViewById(R.id.layout_root));
	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	final AlertDialog alertDialog_info_extra = builder.create();
	// The animation style is set on the window before show(), so it applies to the dialog's
	// transitions.
	alertDialog_info_extra.getWindow().getAttributes().windowAnimations = R.style.CustomAlertDialog;
	alertDialog_info_extra.setOnDismissListener(new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			editor.putBoolean("mostrando_Cartelon_Socket", false);
			editor.commit(); 
			
		}
	});
	// Zero spacing puts the custom layout flush against the dialog edges.
	alertDialog_info_extra.setView(layout, 0, 0, 0, 0);

	TextView titulo = (TextView) layout
			.findViewById(R.id.titulo);
	TextView texto = (TextView) layout
			.findViewById(R.id.texto);
	 ImageView foto = (ImageView) layout.findViewById(R.id.foto);
     RelativeLayout rl_foto = (RelativeLayout) layout.findViewById(R.id.rl_foto);
	Button button = (Button) layout.findViewById(R.id.boton);
	
	titulo.setText(frases.get(position).getNombrePersona());
	texto.setText(frases.get(position).getFrase());
	
	// An empty image name hides the whole photo container instead of showing the placeholder.
	if (!frases.get(position).getImg().equals("")) {
     	Picasso.with(context)
		   .load(Utils.urlImage+frases.get(position).getImg())
		   .placeholder(R.drawable.placeholder)
		   .into(foto);
     } else {
          rl_foto.setVisibility(View.GONE);
     }
       
         
     final String url_inf = frases.get(position).getId();
    

    button.setText(context.getResources().getString(R.string.continuar));
    button.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
                alertDialog_info_extra.dismiss();
        }
    });

    alertDialog_info_extra.show();
    
    // Cierra el cartel automaticamente pasados 15 segundos
    Handler handler = new Handler();
    // The Handler is bound to the looper of the calling thread, which is the UI thread when called
    // from a row click. After 15000 ms it dismisses the dialog only if it is still showing, and
    // that dismissal also fires the listener that clears the flag.
    handler.postDelayed(new Runnable() {
        public void run() {
        	
        	if(alertDialog_info_extra.isShowing()){
        		alertDialog_info_extra.dismiss();
        	}
              
        }
    }, 15000);

	
}
}
