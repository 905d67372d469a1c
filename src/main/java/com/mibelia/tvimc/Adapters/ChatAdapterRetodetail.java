/*
 * Shows chat messages in a single row layout with the sender's name, picture, message text and a
 * short time. getView reuses the holder stored on a recycled row and starts a Picasso load of the
 * sender picture from Utils.urlImage joined with the message's image value. It then writes the
 * text fields. Unlike ChatAdapter, it does not split rows by sender.
 */
package com.mibelia.tvimc.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibelia.tvimc.Objects.MensajeChat;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.Utilities.Utils;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ChatAdapterRetodetail extends ArrayAdapter<MensajeChat> {
    private LayoutInflater inflater;
    private ArrayList<MensajeChat> frases;
    private final Activity context;
    public ChatAdapterRetodetail(Activity context, ArrayList<MensajeChat> frases) {
        super(context, R.layout.chat_mensaje_yo, frases);
        inflater = context.getLayoutInflater();
        this.frases = frases;
        this.context =context;
    }

    public View getView(int position, View convertView, ViewGroup parent)    {
        ViewHolder holder;
        getItemViewType(position);
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.lista_chat_retodetail, null);
            holder = new ViewHolder();
            holder.nombre = (TextView) convertView.findViewById(R.id.name);
            holder.fecha = (TextView) convertView.findViewById(R.id.fecha);
            holder.mensaje = (TextView) convertView.findViewById(R.id.mensaje);
            holder.imagen = (ImageView) convertView.findViewById(R.id.imagen);

            holder.general = (RelativeLayout) convertView.findViewById(R.id.listfriends);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // Picasso shows the placeholder until the download finishes. Loading into a reused
        // ImageView replaces any request still pending for that view, so fast scrolling does not
        // paint an older row's picture.
        Picasso.with(getContext())
                .load(Utils.urlImage+frases.get(position).getImg())
                .placeholder(R.drawable.placeholder)
                .into(holder.imagen);




        // Only hour and minute are shown. getFecha is read as epoch milliseconds, and 0 is treated
        // as no time, so the field is cleared for reused rows.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        holder.mensaje.setText(frases.get(position).getFrase());
        if(frases.get(position).getFecha()!=0) {
            String date = sdf.format(new Date((long) frases.get(position).getFecha()));
            holder.fecha.setText(date);
        }else{
            holder.fecha.setText("");
        }


        holder.nombre.setText(frases.get(position).getNombrePersona());
        holder.mensaje.setText(frases.get(position).getFrase());

        return convertView;
    }

    static class ViewHolder {
        public TextView nombre,mensaje,fecha;
        public ImageView imagen;
        public RelativeLayout general;

    }
}
