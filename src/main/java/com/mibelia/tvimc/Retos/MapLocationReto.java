/*
 * Shows a satellite map centred at zoom 18 on a point passed in the launching intent, marks that
 * point with an item overlay, and adds an overlay for the user's own location. The marker overlay
 * receives this activity as its MapInterface, and setLayout fills and reveals the title panel.
 * Location and compass tracking run only between onResume and onPause. marcaPlace clears every
 * overlay, so it has to run before marcaUsuario, or the user's location overlay would be removed.
 */
package com.mibelia.tvimc.Retos;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.mibelia.tvimc.Customs.ItemOverlay;
import com.mibelia.tvimc.Interfaces.MapInterface;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.Utilities.Utils;

import java.util.List;

public class MapLocationReto extends MapActivity implements MapInterface{

	//mapa
	private MapView mapView;
	private MyLocationOverlay mlo;
	private List<Overlay> mapOverlays;
	private Bundle bundle;
	/**
	 * Integer coordinates in the form GeoPoint expects; both stay 0 when the intent has no extras,
	 * which centres the map at 0,0.
	 */
	private int lat, lon;
	private MapController mc;
	private LinearLayout ly;
	private ImageView iv;
	private TextView title;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapview);		
		ly = (LinearLayout)findViewById(R.id.transLayout);
		title = (TextView)findViewById(R.id.textMapTitle);
		iv = (ImageView)findViewById(R.id.imagenEventoMapa);
		
		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setSatellite(true);
		// Built-in zoom buttons are shown only on devices without multitouch, where pinch zoom is
		// not available.
		mapView.setBuiltInZoomControls(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH));
		bundle = this.getIntent().getExtras();
		if (bundle != null){
			bundle = this.getIntent().getExtras();
			lat = bundle.getInt("lat");
			lon = bundle.getInt("lon");
			// The image file is named from the hash code of the "img" extra plus ".png", so a
			// negative hash gives a name such as "-42.png".
			iv.setImageBitmap(Utils.readExternalPath("/MasterChef/.nomedia/"+bundle.getString("img").hashCode()+".png"));
		}
		// Must come first: marcaPlace clears the overlay list, so the location overlay added by
		// marcaUsuario survives only in this order.
		marcaPlace(R.drawable.map_marker_loc);
		marcaUsuario();		
	}
	
	@SuppressWarnings("deprecation")
	private void marcaUsuario(){
		mlo = new MyLocationOverlay(this, mapView);
		mapView.getOverlays().add(mlo);
		mlo.runOnFirstFix(new Runnable() { // works only with enableMyLocation()
		    public void run() {
				mc = mapView.getController();
				// After the first location fix the zoom is set back to 18; the map is not
				// recentred on the user.
				mc.setZoom(18);
		    }
		});	
	}
	
	private void marcaPlace(int mark){
		GeoPoint gp;
		gp =  new GeoPoint(lat, lon);
			
		// Removes every existing overlay, and then the list is fetched again so the marker is
		// added to the live overlay list.
		mapView.getOverlays().clear();		
		mapOverlays = mapView.getOverlays();
		Drawable drawable = this.getResources().getDrawable(mark);
		ItemOverlay<MapLocationReto> itemizedoverlay = new ItemOverlay<MapLocationReto>(drawable, mapView, this, gp);			 	
		OverlayItem overlayitem = new OverlayItem(gp, "Aquí se encuentra el Qr", "Ve a buscarlo!");
		itemizedoverlay.addOverlay(overlayitem);		
		mapOverlays.add(itemizedoverlay);
		
			mc =  mapView.getController();
			mc.animateTo(gp);
			mc.setZoom(18);
	}
	
	@Override
	public void setLayout(String nombre, String descripcion, final GeoPoint gp){
		// Name and description go on two lines of the title; the point passed in is not used to
		// move the map.
		title.setText(nombre+"\n"+descripcion);
		ly.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// mlo is created in onCreate, so tracking normally starts here; onPause turns it off again
		// before calling super.onPause.
		if (mlo != null) {
			mlo.enableCompass();
			mlo.enableMyLocation();
		}
	}
	
	@Override
	protected void onPause() {
		if (mlo != null) {
			mlo.disableCompass();
			mlo.disableMyLocation();
		}
		super.onPause();
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		// Required by MapActivity; no route is ever drawn on this map.
		return false;
	}
}
