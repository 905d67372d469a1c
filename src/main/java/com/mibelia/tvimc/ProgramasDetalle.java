/*
 * Activity that shows one item passed in the "data" extra and plays its video when the image is
 * tapped. onCreate unwraps the item with Parceler. It sets the title and the analytics event from
 * a "title" extra, which is either a String or an int resource id. It then fills the image, title
 * and text views and fades the layout in. onClick starts IMAActivity with the item's video URL and
 * an ad URL chosen by the item's type.
 */
package com.mibelia.tvimc;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Customs.ActivityChatABS;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.mibelia.tvimc.VVS.Analitycs.VVSAnalitycsTracker;
import com.mibelia.tvimc.VVS.Analitycs.VVSAnalitycsTracker.EVENT;
import com.mibelia.tvimc.VVS.IMA.VideoPlayer.IMAActivity;
import com.mibelia.tvimc.VVS.Parcelables.CapitulosItem;
import com.squareup.picasso.Picasso;

import org.parceler.Parcels;

public class ProgramasDetalle extends ActivityChatABS implements View.OnClickListener
{
	/**
	 * Set in onCreate before the click listener is attached; onCreate finishes early when it is
	 * missing, so onClick can rely on it.
	 */
	private CapitulosItem data;

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.programa_detalle);
		if (android.os.Build.VERSION.SDK_INT > 9)
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// Records this screen in the static field that RankingJuegos also sets, so the screen
		// created last is the one held there.
		UtilsSocket.contextActual = ProgramasDetalle.this;
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(getResources().getDrawable(R.drawable.transparencia));
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		// Stays VIEW_PROGRAM unless the title names a moment or a masterclass.
		EVENT event = EVENT.VIEW_PROGRAM;
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("data"))
		{
			data = Parcels.unwrap(intent.getParcelableExtra("data"));
			if (intent.hasExtra("title"))
			{
				Object object = intent.getExtras().get("title");
				if (object instanceof String)
				{
					actionBar.setTitle((String) object);
					if (object.equals(getResources().getString(R.string.detalle_momento)))
					{
						event = EVENT.VIEW_MOMENT;
					}
					if (object.equals(getResources().getString(R.string.detalle_masterclass)))
					{
						event = EVENT.VIEW_MASTERCLASS;
					}
				}
				else
				{
					// Any non-String title is treated as an Integer resource id; a value of
					// another type would throw ClassCastException here.
					int titleResource = (Integer) object;
					actionBar.setTitle(getResources().getString((Integer) object));
					// ProgramasCompletos sends R.string.detalle_programa, which matches no case
					// here, so the event stays VIEW_PROGRAM.
					switch (titleResource)
					{
					case R.string.detalle_masterclass:
						event = EVENT.VIEW_MASTERCLASS;
						break;
					case R.string.detalle_momento:
						event = EVENT.VIEW_MOMENT;
						break;
					}
				}
			}
			// The item title is sent with the event so the view can be told apart per item.
			VVSAnalitycsTracker.trackEventWithData(ProgramasDetalle.this, event, data.getTitle());
		}
		else
		{
			Toast.makeText(ProgramasDetalle.this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
			finish();
			// Returning here keeps the view binding below from reading a null item.
			return;
		}
		ImageView imageReto = (ImageView) findViewById(R.id.imageReto);
		imageReto.setOnClickListener(this);
		// Picasso loads the image asynchronously and shows the placeholder until it arrives.
		Picasso.with(this).load(data.getImage()).placeholder(R.drawable.placeholder).into(imageReto);
		TextView txt_est = (TextView) findViewById(R.id.txt_estado);
		txt_est.setText(data.getTitle());
		TextView preparacion = (TextView) findViewById(R.id.preparacion);
		preparacion.setText(data.getText());
		RelativeLayout rel = (RelativeLayout) findViewById(R.id.rl_general);
		Animation animationFade1 = AnimationUtils.loadAnimation(ProgramasDetalle.this, R.anim.fade_quiz);
		rel.startAnimation(animationFade1);
		rel.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v)
	{
		String adUrl = "";
		// Types are compared exactly and case-sensitively; a type matching none of the three
		// leaves adUrl as initialised above, and a null type would throw here.
		if (data.getType().equals("momento"))
		{
			// The three ad tag URLs differ only in one path segment per item type.
			adUrl = "http://pubads.g.doubleclick.net/gampad/ads?sz=720x576&iu=/NETWORK_CODE/masterchef_app_pt/videos/melhoresmomentos&ciu_szs&impl=s&gdfp_req=1&env=vp&output=xml_vast2&unviewed_position_start=1&url=[referrer_url]&description_url=[description_url]&correlator=[timestamp]&cmsid=133&vid=10XWSh7W4so&ad_rule=1";
		}
		if (data.getType().equals("masterclass"))
		{
			adUrl = "http://pubads.g.doubleclick.net/gampad/ads?sz=720x576&iu=/NETWORK_CODE/masterchef_app_pt/videos/masterclasses&ciu_szs&impl=s&gdfp_req=1&env=vp&output=xml_vast2&unviewed_position_start=1&url=[referrer_url]&description_url=[description_url]&correlator=[timestamp]&cmsid=133&vid=10XWSh7W4so&ad_rule=1";
		}
		if (data.getType().equals("programa"))
		{
			adUrl = "http://pubads.g.doubleclick.net/gampad/ads?sz=720x576&iu=/NETWORK_CODE/masterchef_app_pt/videos/programas&ciu_szs&impl=s&gdfp_req=1&env=vp&output=xml_vast2&unviewed_position_start=1&url=[referrer_url]&description_url=[description_url]&correlator=[timestamp]&cmsid=133&vid=10XWSh7W4so&ad_rule=1";
		}
		String videoUrl = data.getVideo();
		Intent i = new Intent(ProgramasDetalle.this, IMAActivity.class);
		i.putExtra("videoUrl", videoUrl);
		i.putExtra("adUrl", adUrl);
		startActivity(i);
	}
}
