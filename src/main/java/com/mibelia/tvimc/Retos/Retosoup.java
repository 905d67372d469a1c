/*
 * Runs a word-search challenge on a 7-row by 6-column grid of letters. onCreate reads a hint and
 * the hidden words from the challenge data, with each letter tied to a two-digit "row column"
 * position, and loadGrid fills the other cells with random letters. The first focus change builds
 * one TextView per cell. Touches then collect the cells under the finger, and on release checkWord
 * compares them with the remaining words. Each found word is removed and its cells stay marked,
 * and once none remain the challenge is marked passed and ended through endReto.
 */
package com.mibelia.tvimc.Retos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Customs.CustomDialog;
import com.mibelia.tvimc.MibeliaApplication;
import com.mibelia.tvimc.Interfaces.ChangeStatusInterface;
import com.mibelia.tvimc.Objects.Prueba;
import com.mibelia.tvimc.Objects.SoupCell;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.RetoGenerico;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Retosoup extends RetoGenerico implements View.OnTouchListener,
		ChangeStatusInterface {

	private RelativeLayout rl;
	private boolean register;
	private TextView letrero, texPalabras;
	private GestureOverlayView gestureview;
	private int anchuraPantalla, densityDpi, lastPositionLetter;
	/**
	 * Grid index 0 to 41, in row-major order, mapped to the cell wrapping that index's TextView;
	 * filled in onWindowFocusChanged.
	 */
	private Hashtable<Integer, SoupCell> cells;
	private char letraAzar;
	private Random random;
	private static final int num_letters = 42;
	private String[] letters;
	private TranslateAnimation mAnimation;
	/**
	 * userWord holds the "ij" tags of the cells touched in the current stroke, in touch order;
	 * posC accumulates the tags of every word already found, so those cells can be repainted as
	 * found after a failed stroke.
	 */
	private ArrayList<String> userWord, checkedWords = new ArrayList<String>(),
			next, posC = new ArrayList<String>();
	ArrayList<String> palabra = new ArrayList<String>();
	private String palab="";
	/**
	 * Grid indices of the cells touched in the current stroke, used to rebuild the found word's
	 * text for the floating banner.
	 */
	private ArrayList<Integer> casillas = new ArrayList<Integer>();
	/**
	 * Running cell index while the grid is built; it matches the letters array index and the cells
	 * key.
	 */
	private int tag = 0;
	private AlertDialog custom;
	private SoundPool mSoundPool;
	private int mApplauseSound;
	private int streamID;
	private Hashtable<Integer, String> wordsF = new Hashtable<Integer, String>();
	private String lang;
	private int posInt, count;
	private JSONObject paramsJSON;
	private JSONArray jsonAr;
	/**
	 * Parallel lists: words.get(i) holds the position strings of word i, and letras.get(i) holds
	 * its upper-cased letters in the same order.
	 */
	private ArrayList<ArrayList<String>> words = new ArrayList<ArrayList<String>>(), letras =  new ArrayList<ArrayList<String>>();
	ArrayList<String> letra = new ArrayList<String>();
	private Hashtable<Integer, String> conversor;
	private Hashtable<String, Integer> conversorInv;
	private String pos, let, pista;
	private ArrayList<String> posi;
	/**
	 * Set after the first grid build so later focus changes do not add a second set of cells.
	 */
	private boolean contador = false;
	private int prueba_id;

	@Override
	protected void onDestroy() {
		// Dismissing the hint dialog before the activity goes away keeps its window from outliving
		// the activity.
		if (custom != null && custom.isShowing()) {
			custom.dismiss();
		}

		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();
		super.onDestroy();

	}

	public void onBackPressed() {
		super.onBackPressed();
	};

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean superReturn = true;
			int id = item.getItemId();
			// The action bar home button behaves like the back key; other items go to the
			// superclass.
			if (id == android.R.id.home) {
				super.onBackPressed();
			}else {
				superReturn = super.onOptionsItemSelected(item);
			}
			return superReturn;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.retosoup);
       getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		UtilsSocket.contextActual=this;
		// The image loader is set up with a weak memory cache and an unlimited disc cache in this
		// directory, with a placeholder stub image.
		File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "/MasterChef/.nomedia/");
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.showStubImage(R.drawable.placeholder)
				.build();
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.threadPoolSize(10).memoryCacheExtraOptions(480, 800)
				.memoryCache(new WeakMemoryCache()).discCache(new UnlimitedDiscCache(cacheDir))

				.defaultDisplayImageOptions(defaultOptions).build();

		ImageLoader.getInstance().init(config);
		lang = ((MibeliaApplication) getApplication()).getReto(this).getLang();
		prueba_id = prueba.getPrueba_id();
		// Each entry of "palabras" is an array of {pos, letra} objects, one per letter. For
		// example pos "23" with letra "a" puts "A" at row 2, column 3.
		try {
			JSONObject json = prueba.getData();
			pista = json.getString("pista");
			jsonAr = json.getJSONArray("palabras");
			for (int i = 0; i < jsonAr.length(); i++) 
			{
				JSONArray json1 = jsonAr.getJSONArray(i);
				palabra = new ArrayList<String>();
				letra = new ArrayList<String>();
				for (int j = 0; j < json1.length(); j++) 
				{
					JSONObject obj = json1.getJSONObject(j);
					pos = obj.getString("pos");
					let = obj.getString("letra");
					palabra.add(pos);
					letra.add(let.toUpperCase(Locale.getDefault()));
				}
				words.add(palabra);
				letras.add(letra);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// finish() does not stop this method; the rest of setup still runs, and only the
			// isFinishing check at the end keeps the hint dialog from showing.
			finish();
		}

		cells = new Hashtable<Integer, SoupCell>();
		userWord = new ArrayList<String>();
		lastPositionLetter = -1;
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		mApplauseSound = mSoundPool.load(Retosoup.this, R.raw.applause, 1);
		random = new Random();
		// Both position maps must exist before loadGrid, which turns each "ij" position into a
		// grid index.
		conversionVal();
		conversionValInv();
		loadGrid();
		rl = (RelativeLayout) findViewById(R.id.rl);
		rl.setOnTouchListener(this);
		gestureview = (GestureOverlayView) findViewById(R.id. gesture_view);
		gestureview.setOnTouchListener(this);
		texPalabras= (TextView) findViewById(R.id.palabras);
		letrero = (TextView)findViewById(R.id.letrero);
		// Screen width in pixels; a sixth of it is the cell stride used when the grid is laid out.
		anchuraPantalla = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		densityDpi = getResources().getDisplayMetrics().densityDpi;
		if (!isFinishing()) {
			custom = new CustomDialog(this).textDialog(pista);
			custom.show();
		}
	}

	public void loadGrid() {
		// Word letters win over random fill. If two words share a position, the later word's
		// letter stays, because wordsF is overwritten.
		letters = new String[num_letters];
		
		// Place the letters of every word at their grid positions
		for (int i = 0; i < words.size(); i++) {
			posi = words.get(i);
			letra = letras.get(i);
			for (int j = 0; j < posi.size(); j++) 
			{
				// Turns the 1-based number into a 0-based index, so "23" gives 2*6+3+1 = 16 and
				// index 15.
				posInt = conversorInv.get(posi.get(j))-1;
				let=letra.get(j);
				wordsF.put(posInt, let);
			}
		}

		// Fill the remaining cells with random letters of the current alphabet
		for (int i = 0; i < num_letters; i++) {
			if(wordsF.containsKey(i))
			{
				letters[i] = (wordsF.get(i));
			} else 
			{	
				// Random filler comes from the Russian alphabet table for "ru" and from the
				// English one for any other language.
				if(lang.equalsIgnoreCase("ru"))
				{
					int rand = random.nextInt(Utils.ruso.length);    
					letters[i] = Utils.ruso[rand];
				} else
				{	
					int rand = random.nextInt(Utils.ingles.length);
					letters[i] = Utils.ingles[rand];
				}
			}
	
		}
	}

	/**
	 * The grid is built here instead of in onCreate. Starting offsets depend on screen density:
	 * for example 120 dpi starts at (5,15), 320 dpi at (15,25), and the rest at (10,20).
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		int x = 0, y = 0;
		if(!contador){
			if (densityDpi == 120) {
				x = 5;
				y = 15;
			} else {
				if (densityDpi == 160) {
					x = 10;
					y = 20;
				} else {
					if (densityDpi == 320) {
						x = 15;
						y = 25;
					} else {
						x = 10;
						y = 20;
					}
				}
			}
	
			// Rows i from 0 to 6 and columns j from 0 to 5, so each view's tag "ij" matches the
			// position strings in the challenge data.
			for (int i = 0; i < 7; i++) {
				for (int j = 0; j < 6; j++) {
					TextView tv = new TextView(this);
					tv.setGravity(Gravity.CENTER);
					tv.setTextSize(18);
					tv.setTextColor(getResources().getColor(R.color.Black));
					tv.setShadowLayer(2, 2, 2, getResources().getColor(R.color.White));
					tv.setText("" + letters[tag]);
					RelativeLayout.LayoutParams llTxtPar;
		
					if (densityDpi == 120) {
						tv.layout(x, y, anchuraPantalla / 6 + x - 20, anchuraPantalla/ 6 + y - 20);
						llTxtPar = new RelativeLayout.LayoutParams((anchuraPantalla/ 6) - 20, (anchuraPantalla/6) - 20);
					} else {
						if (densityDpi == 160) {
							tv.layout(x, y, anchuraPantalla / 6 + x - 20,anchuraPantalla / 6 + y - 20);
							llTxtPar = new RelativeLayout.LayoutParams((anchuraPantalla/6) - 20, (anchuraPantalla/6) - 20);
						} else {
							if (densityDpi == 320) {
								// At 320 dpi each cell is 30 px narrower than the stride instead
								// of 20. For example, on a 720 px screen the stride is 120 and the
								// cell is 90 px square.
								tv.layout(x, y, anchuraPantalla / 6 + x - 30,anchuraPantalla / 6 + y - 30);
								llTxtPar = new RelativeLayout.LayoutParams((anchuraPantalla/6) - 30, (anchuraPantalla/6) - 30);
							} else {
								tv.layout(x, y, anchuraPantalla / 6 + x - 20,anchuraPantalla / 6 + y - 20);
								llTxtPar = new RelativeLayout.LayoutParams((anchuraPantalla/6) - 20, (anchuraPantalla/6) - 20);
							}
						}
					}
		
					llTxtPar.leftMargin = x;
					llTxtPar.topMargin = y;
		
					tv.setLayoutParams(llTxtPar);
					tv.setTag("" + i + j);
					cells.put(tag, new SoupCell(tv));
					rl.addView(tv);
		
					x += (anchuraPantalla / 6);
					tag++;
		
				}
				// At the end of a row, x goes back to the density's starting offset and y moves
				// down by one stride.
				if (densityDpi == 120) {
					x = 5;
				} else {
					if (densityDpi == 160) {
						x = 10;
					} else {
						if (densityDpi == 320) {
							x = 15;
						} else {
							x = 10;
						}
					}
				}
				y += (anchuraPantalla / 6);
			}
		}
		contador = true;
		if (densityDpi == 120) {
			texPalabras.setTextSize((float) 17.0);

		} else {
			if (densityDpi == 160) {
				texPalabras.setTextSize((float) 19.0);

			} else {
				texPalabras.setTextSize((float) 22.0);
			}
		}
		texPalabras.setTextColor(getResources().getColor(R.color.Black));
		texPalabras.setShadowLayer(2, 2, 2, getResources().getColor(R.color.White));
		// The remaining-words counter is refreshed on every focus change, not only on the first
		// one.
		String[] arg = new String[] { "" + words.size() };
		String frase = Utils.stringFormat(getResources().getString(R.string.te_quedan_x_palabras), arg);
		texPalabras.setText(frase);

	}
	
	

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A press starts collecting cells and a release stops it and checks the stroke. Cells are
		// collected for the press and for every event before release, and returning true keeps the
		// stroke's events coming to this listener.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			register = true;
			break;
		case MotionEvent.ACTION_UP:
			register = false;
			checkWord();
			gestureview.clear(true);
			break;
		}
		if (register)
			registerLetter(event);
		return true;

	}
	
	/**
	 * Maps each "ij" position to its 1-based row-major number, for example "00" to 1 and "65" to
	 * 42.
	 */
	public void conversionValInv(){
		count = 1;
		conversorInv = new Hashtable<String, Integer>();
		for(int i = 0; i < 7; i++){
			for(int j = 0; j < 6; j++){
				conversorInv.put("" + i + j, count);
				count++;
			}
		}
	}
	
	/**
	 * The forward form of conversionValInv: 1-based number to "ij" position string.
	 */
	public void conversionVal(){
		count = 1;
		conversor = new Hashtable<Integer, String>();
		for(int i = 0; i < 7; i++){
			for(int j = 0; j < 6; j++){
				conversor.put(count, "" + i + j);
				count++;
			}
		}
	}
	
	/**
	 * Compares the touch point with each cell's location array, x against entries 0 and 2 and y
	 * against 1 and 3. Only an immediate repeat of the last cell is skipped, so leaving a cell and
	 * coming back records it again.
	 */
	private void registerLetter(MotionEvent event) {
		for (int z = 0; z < num_letters; z++) {
			if ((event.getX() >= cells.get(z).getLocation()[0] && event.getX() <= cells.get(z).getLocation()[2] &&
					event.getY() >= cells.get(z).getLocation()[1]	&& event.getY() <= cells.get(z).getLocation()[3]
					&& lastPositionLetter != z)) {
				lastPositionLetter = z;
				casillas.add(z);
				userWord.add("" + cells.get(z).getLayout().getTag());
				cells.get(z).getLayout().setBackgroundResource(R.drawable.soup_selecion);
				
			}
		}
	}

	private void playSound(int sound) {
		AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Playback volume is the music stream's share of its maximum; for example 5 out of 15
		// plays at about 0.33 on both channels.
		float streamVolumeCurrent = mgr
				.getStreamVolume(AudioManager.STREAM_MUSIC)
				/ (float) mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		streamID = mSoundPool.play(sound, streamVolumeCurrent,
				streamVolumeCurrent, 1, 0, 1.0f);

	}

	@Override
	public void onPause() {
		// A stream ID of 0 means nothing has been played yet.
		if (streamID != 0) {
			mSoundPool.stop(streamID);
		}
		super.onPause();
	}

	/**
	 * Matching goes by ArrayList.equals, so the stroke must list exactly the word's positions in
	 * the stored order, with no extra cells.
	 */
	private void checkWord() {
		for (int i = 0; i < words.size(); i++) 
		{
			next = words.get(i);
			if (next.equals(userWord)) 
			{
				checkedWords.addAll(next);
				words.remove(i);
				for (int l = 0; l < casillas.size(); l++) {
					// Builds the found word from the selected cells' visible letters, for the
					// banner that rises from 100 to -450 px over two seconds and is hidden at the
					// end.
					palab = palab + cells.get(casillas.get(l)).getLayout().getText();
				}
				
				letrero.setVisibility(View.VISIBLE);
				letrero.setText(""+palab);
				palab="";
				casillas.clear();
				
				mAnimation= new TranslateAnimation( 0 ,  0 ,  100 ,  - 450 );
				mAnimation .setDuration( 2000 );
	     		letrero.setAnimation( mAnimation );
	     		
				mAnimation.setAnimationListener( new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							@Override
							public void onAnimationEnd(Animation animation) {
								letrero.setVisibility(View.GONE);
							}
						});
				
				if (words.size() != 0) {
					if (!isFinishing()) {
						Toast.makeText(this, getResources().getString(R.string.palabra_encontrada), Toast.LENGTH_SHORT).show();
					}
					String[] arg = new String[] { "" + words.size() };
					String frase = Utils.stringFormat(getResources().getString(R.string.te_quedan_x_palabras), arg);
					texPalabras.setText(frase);
				} else {
					// Last word found: applause plays, the challenge is marked passed, and endReto
					// is called. On FINISH the activity closes with RESULT_OK; otherwise the
					// result is shown as a message.
					playSound(mApplauseSound);
					prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
					try {
						endReto(new RetoGenericoInterface() {

							@Override
							public void endRetoWithState(
									EndRetoResultState estado, Object result) {
								if (estado == EndRetoResultState.FINISH) {
									setResult(RESULT_OK, new Intent());
									finish();
								} else {
									if (!isFinishing()) {
										Toast.makeText(getApplicationContext(),
												(String) result,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						});
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				
			}
		}

		// After a match, checkedWords holds exactly the stroke, so unequal lists mean the stroke
		// matched nothing. Its cells are cleared unless they belong to an earlier found word, and
		// those go back to the found colour.
		if (!checkedWords.equals(userWord)) {
			casillas.clear();
			for (int j = 0; j < userWord.size(); j++) {
				if (!posC.contains(userWord.get(j))) {
					if(!cells.get(conversorInv.get(userWord.get(j))-1).isCorrecta()){
						cells.get(conversorInv.get(userWord.get(j))-1).getLayout().setBackgroundResource(R.drawable.transparencia);
					}
				} else {
					cells.get(conversorInv.get(userWord.get(j))-1).getLayout().setBackgroundResource(R.drawable.soup_ok);
				}
					
			}
		} else {
			// Match: newly found cells are painted and flagged correct, and the word's positions
			// are added to posC for later repainting.
			for (int c = 0; c < userWord.size(); c++) {
				if (!posC.contains(userWord.get(c))) {
					cells.get(conversorInv.get(userWord.get(c))-1).getLayout().setBackgroundResource(R.drawable.soup_ok);
					cells.get(conversorInv.get(userWord.get(c))-1).setCorrecta(true);
				} else {
					if(cells.get(conversorInv.get(userWord.get(c))-1).isCorrecta()){
						cells.get(conversorInv.get(userWord.get(c))-1).getLayout().setBackgroundResource(R.drawable.soup_ok);
					}
				}
			}
			for (int j = 0; j < checkedWords.size(); j++) {
				posC.add(checkedWords.get(j));
			}
		}

			// Both lists start empty for the next stroke.
			userWord.clear();
			checkedWords.clear();

		
	}
	
	@Override
	public JSONObject endRetoValues() {
		JSONObject dataJSON;
		JSONObject result;
		try {
			dataJSON = new JSONObject();
			paramsJSON = new JSONObject();
			paramsJSON.put("type", "soup");
			paramsJSON.put("id_prueba", prueba_id);
			paramsJSON.put("data", dataJSON);
			result = paramsJSON;
		} catch (JSONException e) {
			result = null;
			e.printStackTrace();
		}
		return result;
	}

}
