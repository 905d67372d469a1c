/*
 * Fills a chat list with one row per MensajeChat and picks one of two row layouts from the
 * message's persona value. getItemViewType and getViewTypeCount tell the ListView there are two
 * kinds of row, so a recycled convertView always comes from the same layout getView would inflate
 * for that position. Both kinds show the message text and a formatted send time. Only persona-0
 * rows also show a delivery-status icon. The list is shared with the caller, so changes made to it
 * appear after notifyDataSetChanged.
 */
package com.mibelia.tvimc.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibelia.tvimc.Objects.MensajeChat;
import com.mibelia.tvimc.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ChatAdapter extends ArrayAdapter<MensajeChat> {
    private LayoutInflater inflater;
    private ArrayList<MensajeChat> frases;

    public ChatAdapter(Activity context, ArrayList<MensajeChat> frases) {
        super(context, R.layout.chat_mensaje_yo, frases);
        inflater = context.getLayoutInflater();
        this.frases = frases;
    }

    public int getItemViewType(int position) {
        // Persona 0 maps to type 0, the own-message layout; every other value, for example 1 or 5,
        // maps to type 1.
        return frases.get(position).getPersona() == 0 ? 0 : 1;
    }

    public int getViewTypeCount() {
        // Must match the number of distinct values getItemViewType can return, or the ListView
        // could hand getView a row built from the other layout.
        return 2;
    }

    @SuppressWarnings("incomplete-switch")
    public View getView(int position, View convertView, ViewGroup parent)    {
        ViewHolder holder;
        int type = getItemViewType(position);
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case 0:
                    convertView = inflater.inflate(R.layout.chat_mensaje_yo, null);
                    holder = new ViewHolder();
                    holder.tv = (TextView) convertView.findViewById(R.id.texto);
                    holder.fecha = (TextView) convertView.findViewById(R.id.fecha);
                    holder.estado = (ImageView)convertView.findViewById(R.id.img_estado);
                    break;
                case 1:
                    convertView = inflater.inflate(R.layout.chat_mensaje_amigo, null);
                    holder = new ViewHolder();
                    holder.tv = (TextView)convertView.findViewById(R.id.texto);
                    holder.fecha = (TextView)convertView.findViewById(R.id.fecha);
                    holder.estado = (ImageView)convertView.findViewById(R.id.img_estado);

                    break;
            }
            // The holder is stored on the row so that later rebinds of this view skip the
            // findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // getFecha is cast to long and read as milliseconds since the epoch. A value of 0 means no
        // time, and the field is then blanked so a reused row does not keep an older message's
        // time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        switch (type) {
            case 0:
                holder.tv.setText(frases.get(position).getFrase());
                if(frases.get(position).getFecha()!=0) {
                    String date = sdf.format(new Date((long) frases.get(position).getFecha()));
                    holder.fecha.setText(date);
                }else{
                    holder.fecha.setText("");
                }

                // Only statuses 0, 1 and 2 set an icon; any other value leaves whatever icon the
                // reused row showed before.
                if(frases.get(position).getStatus()==0){
                    holder.estado.setImageResource(R.drawable.chat_estado_0);
                }else if(frases.get(position).getStatus()==1){
                    holder.estado.setImageResource(R.drawable.chat_estado_1);
                }else if(frases.get(position).getStatus()==2){
                    holder.estado.setImageResource(R.drawable.chat_estado_2);
                }
                break;
            // Rows of type 1 hold an estado view in their holder, but only the text and time are
            // written for them.
            case 1:
                holder.tv.setText(frases.get(position).getFrase());
                if(frases.get(position).getFecha()!=0) {
                    String date = sdf.format(new Date((long) frases.get(position).getFecha()));
                    holder.fecha.setText(date);
                }else{
                    holder.fecha.setText("");
                }
                break;
        }
        return convertView;
    }

    static class ViewHolder {
        public TextView tv, fecha;
        public ImageView estado;
    }
}
