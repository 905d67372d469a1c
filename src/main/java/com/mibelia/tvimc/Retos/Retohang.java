/*
 * Runs a hangman challenge whose word and hint come from the challenge's JSON data. The word is
 * upper-cased into a char array, and a parallel array holds the characters revealed so far;
 * non-letters are filled in from the start. Tapping a key in the alphabet grid finds matching
 * positions with a primary-strength Collator, reveals them and adds to the win count, while a miss
 * advances the gallows image. Revealing every position marks the challenge passed, and six misses
 * mark it failed; both outcomes call endReto and act on the state it returns, where REPETIR
 * restarts the round through reset.
 */
package com.mibelia.tvimc.Retos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Adapters.GridAdapterHang;
import com.mibelia.tvimc.Adapters.GridAdapterHangLetter;
import com.mibelia.tvimc.Customs.CustomDialog;
import com.mibelia.tvimc.Objects.Prueba;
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
import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Retohang extends RetoGenerico {

	private GridView alphabet, userWord;
	private GridAdapterHang adapter;
	private GridAdapterHangLetter adapterUser;
	/**
	 * word is the upper-cased answer; letters has the same length, with '\0' at hidden positions
	 * until they are guessed or pre-filled.
	 */
	private char[] word, letters;
	private ImageView photo, interro;
	/**
	 * countDown counts misses from 0 up to 6. countWin counts revealed positions, including
	 * pre-filled non-letters, and the round is won when it equals letters.length.
	 */
	private int countDown, countWin;
	private int[] hangImages;
	private String palabra, pista, lang;
	/**
	 * Set to PRIMARY strength in onCreate, so letters that differ only in case or accent compare
	 * as equal.
	 */
	final Collator compareOperator = Collator.getInstance(Locale.getDefault());
	private SoundPool mSoundPool;
	private int mApplauseSound, mAbucheoSound, streamID, mError, prueba_id;
	private AlertDialog custom;
	private JSONObject paramsJSON;

	@Override
	protected void onDestroy() {
		// The hint dialog opened in onCreate is kept in custom so it can be closed here before the
		// window goes away.
		if (custom.isShowing()) {
			custom.dismiss();
		}
		photo.setImageBitmap(null);
		interro.setImageBitmap(null);
		Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
		ImageLoader.getInstance().clearMemoryCache();
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reto_hang);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		UtilsSocket.contextActual = this;

		// Configures the shared ImageLoader singleton each time this screen is created, with disk
		// caching in the given directory.
		File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "/MasterChef/.nomedia/");
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().showStubImage(R.drawable.placeholder).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).threadPoolSize(10).memoryCacheExtraOptions(480, 800).memoryCache(new WeakMemoryCache()).discCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(defaultOptions).build();
		ImageLoader.getInstance().init(config);

		compareOperator.setStrength(Collator.PRIMARY);

		prueba_id = prueba.getPrueba_id();
		lang = prueba.getLang();
		// getString throws when a key is missing; the exception is swallowed here.
		try {
			JSONObject json = prueba.getData();
			palabra = json.getString("palabra");
			pista = json.getString("pista");
		} catch (Exception e) {
		}

		countDown = 0;
		countWin = 0;
		
		// The pool allows up to 4 simultaneous streams; the ids returned by load are what
		// playSound receives.
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        mApplauseSound = mSoundPool.load(this, R.raw.applause, 1);
        mAbucheoSound = mSoundPool.load(this, R.raw.abucheocorto, 1);
        mError = mSoundPool.load(this, R.raw.error, 1);

		loadHangImage();
		String frase = palabra.toUpperCase();
		word = frase.toCharArray();
		letters = new char[word.length];
		// Non-letters such as spaces are revealed and counted at once, so "LA SAL" starts with
		// countWin 1 and needs 5 more positions.
		for (int i = 0; i < word.length; i++) {
			if (!Character.isLetter(word[i])) {
				letters[i] = word[i];
				countWin++;
			}
		}

		photo = (ImageView) findViewById(R.id.hang_img);
		alphabet = (GridView) findViewById(R.id.grid_hang);
		interro = (ImageView) findViewById(R.id.hang_interro);

		interro.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isFinishing()) {
					new CustomDialog(Retohang.this).textDialog(pista).show();
				}
			}
		});

		adapter = new GridAdapterHang(getLayoutInflater(), this, lang);
		alphabet.setAdapter(adapter);

		userWord = (GridView) findViewById(R.id.grid_letters_hang);
		// One column per character keeps the word on a single row.
		userWord.setNumColumns(word.length);
		adapterUser = new GridAdapterHangLetter(getLayoutInflater(), letters, this);
		userWord.setAdapter(adapterUser);

		alphabet.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				char letter = (Character) alphabet.getItemAtPosition(position);
				TextView tv = (TextView) alphabet.getChildAt(position);
				// A tag of -1 marks a key that was already used, so tapping it again changes
				// nothing.
				if (!tv.getTag().equals(-1)) {
					if (searchWord("" + letter).size() != 0) {
						// Each matching index is revealed and counted. For "CASA" and 'A' the
						// indexes are 1 and 3, so countWin goes up by 2.
						for (int i : searchWord("" + letter)) {
							letters[i] = letter;
							countWin++;
							tv.setTag(-1);
							tv.setBackgroundResource(R.drawable.hang_correcto);
						}
						// Setting the adapter again makes the grid redraw from the updated letters
						// array.
						userWord.setAdapter(adapterUser);
						if (countWin == letters.length) {
							playSound(mApplauseSound);
							prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
							try {
								endReto(new RetoGenericoInterface() {

									@Override
									public void endRetoWithState(EndRetoResultState estado, Object result) {
										if (estado == EndRetoResultState.FINISH) {
											Retohang.this.setResult(RESULT_OK, new Intent());
											Retohang.this.finish();
										} else {
											if(!isFinishing()){
												Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show();
											} 

										}

									}
								});
							} catch (Exception e) {
								e.printStackTrace();

							}
						}
					} else {
						playSound(mError);
						tv.setBackgroundResource(R.drawable.hang_incorrecto);
						tv.setTag(-1);
						// hangImages holds 6 images, and this guard keeps the index in range: the
						// sixth miss shows hang_7 and brings countDown to 6.
						if (countDown < hangImages.length) {
							photo.setImageResource(hangImages[countDown]);
						}
						countDown++;
						
						// Six misses end the round as failed.
						if (countDown >= 6) {
							playSound(mAbucheoSound);
							prueba.setEstado(Prueba.estadoPrueba.NO_SUPERADO);
							try {
								endReto(new RetoGenericoInterface() {

									@Override
									public void endRetoWithState(EndRetoResultState estado, Object result) {
										if (estado == EndRetoResultState.FINISH) {
											Retohang.this.setResult(RESULT_OK, new Intent());
											Retohang.this.finish();
										} else if (estado == EndRetoResultState.FINISHNOSUPERA) {
											Retohang.this.setResult(RESULT_CANCELED, new Intent().putExtra("salir", false));
											Retohang.this.finish();
										} else if (estado == EndRetoResultState.REPETIR) {
											// REPETIR rebuilds the round in place instead of
											// closing the screen.
											reset();
										} else {
											if(!isFinishing()){
												Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show();
											} 

										}

									}
								});
								
							} catch (Exception e) {

							}
						}
					}
				}
			}
		});

		if (!isFinishing()) {
			// The hint is shown on entry and can be reopened from the interro image.
			custom = new CustomDialog(this).textDialog(pista);
			custom.show();
		}

	}

	/**
	 * Restores the start-of-round state with the same word: the first gallows image, zeroed
	 * counters, and non-letters pre-revealed again. Both grids get their adapters set again so
	 * they redraw.
	 */
	private void reset() {
		letters = new char[word.length];
		photo.setImageResource(R.drawable.hang_1);
		countDown = 0;
		countWin = 0;
		for (int i = 0; i < word.length; i++) {
			if (!Character.isLetter(word[i])) {
				letters[i] = word[i];
				countWin++;
			}
		}
		alphabet.setAdapter(adapter);
		userWord.setNumColumns(word.length);
		adapterUser = new GridAdapterHangLetter(getLayoutInflater(), letters, this);
		userWord.setAdapter(adapterUser);
	}

	/**
	 * Returns every index whose character compares equal to letter at primary strength; an empty
	 * list means the guess missed.
	 */
	private ArrayList<Integer> searchWord(String letter) {
		ArrayList<Integer> positions = new ArrayList<Integer>();
		for (int i = 0; i < word.length; i++) {
			if (compareOperator.compare("" + word[i], letter) == 0) {
				positions.add(i);
			}
		}
		return positions;
	}

	private void playSound(int sound) {
		AudioManager mgr = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Plays at the music stream's current share of its maximum volume on both channels; for
        // example, 7 of 15 gives about 0.47.
        float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);        
        // The stream id is kept so onPause can stop the last sound started.
        streamID = mSoundPool.play(sound, streamVolumeCurrent, streamVolumeCurrent, 1, 0, 1.0f);
	}

	@Override
	public void onPause() {
		// A stream id of 0 means nothing is playing from this pool, either because no sound was
		// played or because play failed.
		if (streamID != 0)
			mSoundPool.stop(streamID);
		super.onPause();
	}
	
	private void loadHangImage(){
		// Images for misses 1 to 6 in order; hang_1 is the starting image set in reset.
		hangImages = new int[6];
		hangImages[0] = R.drawable.hang_2;
		hangImages[1] = R.drawable.hang_3;
		hangImages[2] = R.drawable.hang_4;
		hangImages[3] = R.drawable.hang_5;
		hangImages[4] = R.drawable.hang_6;
		hangImages[5] = R.drawable.hang_7;
	}

	@Override
	public JSONObject endRetoValues() {
		JSONObject dataJSON;
		try {
			dataJSON = new JSONObject();
			paramsJSON = new JSONObject();
			paramsJSON.put("type", "hang");
			paramsJSON.put("id_prueba", prueba_id);
			paramsJSON.put("data", dataJSON);
			return paramsJSON;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

}
