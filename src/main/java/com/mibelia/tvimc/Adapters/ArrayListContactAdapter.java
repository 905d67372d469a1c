/*
 * Shows contacts as checkable rows and records which ones the user ticks. Each checkbox change
 * writes its state into the UserMail item through setEstado and into a Hashtable keyed by mail,
 * which callers read through returnHash. As a ContactPhotoInterface, it also receives contact
 * photos and attaches each one to the users whose phone matches the given id.
 */
package com.mibelia.tvimc.Adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibelia.tvimc.Interfaces.ContactPhotoInterface;
import com.mibelia.tvimc.Objects.UserMail;
import com.mibelia.tvimc.R;

import java.util.ArrayList;
import java.util.Hashtable;

public class ArrayListContactAdapter extends ArrayAdapter<UserMail> implements ContactPhotoInterface{
	private ArrayList<UserMail> users;
	private final Activity context;
	/**
	 * Only the checkbox listener fills this table, keyed by mail; a mail that appears twice keeps
	 * whichever state was written last.
	 */
	private Hashtable<String, Boolean> dic_friends;
	
	public ArrayListContactAdapter(Activity contexto, ArrayList<UserMail> users){
		
		super(contexto,R.layout.lista_contactos,users);
		this.context=contexto;
		this.users = users;
		this.dic_friends = new Hashtable<String, Boolean>();
	}
	
	static class ViewHolder {
		
		public RelativeLayout rl;
		public TextView mail;
		public TextView name;
		public CheckBox cb;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
		
		View rowView= convertView;
		ViewHolder holder;
		
		if(rowView == null){
			
			LayoutInflater inflater = context.getLayoutInflater();
			rowView				    = inflater.inflate(R.layout.lista_contactos,null,true);
			
			holder 		  = new ViewHolder();
			holder.rl     = (RelativeLayout)rowView.findViewById(R.id.listevent);
			holder.name   = (TextView)rowView.findViewById(R.id.userName);
			holder.mail   = (TextView)rowView.findViewById(R.id.userMail);
			holder.cb     = (CheckBox)rowView.findViewById(R.id.checkBox);
			rowView       .setTag(holder);
		}  
		else{
			
			holder = (ViewHolder)rowView.getTag();
		}

		// The listener is replaced before setChecked runs. So when binding flips a recycled
		// checkbox, the listener that fires is this position's, and it writes this item's own
		// state back instead of changing the row the view showed before.
		holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if(isChecked){

					users.get(position).setEstado(true);
					dic_friends.put(users.get(position).getMail(), true);
				}
				else{
					
					users.get(position).setEstado(false);
					dic_friends.put(users.get(position).getMail(), false);
				}
			}
		});
		
		holder.cb.setChecked(users.get(position).getEstado());
		holder.name.setText(users.get(position).getName());
		holder.mail.setText(users.get(position).getMail());
		return rowView;
	}
	
	@Override
	public UserMail getItem(int position){
		
		return users.get(position);
	}
	
	@Override
	public long getItemId(int position){
		
		// The row id comes from the item's hashCode.
		return users.get(position).hashCode();
	}
	
	public Hashtable<String, Boolean> returnHash(){
		
	    // Returns the live table, so ticks made afterwards also show up in the caller's reference.
	    return dic_friends;
	} 
	
	
	@Override
	public void contactPhoto(String id, Bitmap flag) {
		
		// The loop has no break, so every user with the matching phone gets the bitmap, not just
		// the first.
		for(int i=0;i<users.size();i++){
			
			if(users.get(i).getPhone().equals(id)){
				
				users.get(i).setImage(flag);
			}
		}
	}
}
