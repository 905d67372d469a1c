/*
 * Records a challenge video from the camera into a fixed file on external storage, lets the user
 * play it back, and uploads it. One button toggles recording. Starting rebuilds and prepares a
 * MediaRecorder, then starts a CountDownTimer sized by the "segundos" extra; stopping, by button
 * or when the timer ends, stops and releases the recorder and shows the play and send buttons. The
 * recorder, the recording and contador flags and the elapsed time in tiempoUsado are shared by the
 * click listener, the timer callbacks and the back-key and destroy handlers. Sending runs
 * EnviarVideo, whose background step stores the server reply in a static field that onPostExecute
 * reads before finishing.
 */
package com.mibelia.tvimc.Retos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.mibelia.tvimc.CameraPreview;
import com.mibelia.tvimc.Customs.ActivityChat;
import com.mibelia.tvimc.Principal;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.mibelia.tvimc.VVS.PARESTClient;
import com.mibelia.tvimc.VVS.VVNetwork.TypedVideo;

import java.io.File;

public class Subirvideo extends ActivityChat implements SurfaceHolder.Callback, MediaController.MediaPlayerControl, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    SurfaceHolder surfaceHolder;
    Button myButton;
    MediaRecorder mediaRecorder;
    /**
     * True only between a successful start() and a stop; the record button uses it to choose
     * between starting and stopping.
     */
    boolean recording;
    /**
     * Gates the timer callbacks and is cleared on every stop path, so a late onTick or onFinish
     * neither updates the label nor stops the recorder again.
     */
    private boolean contador = false;
    /**
     * Milliseconds counted so far by onTick in steps of 1000, reset to 0 whenever recording stops.
     */
    private int tiempoUsado = 0;
    private CountDownTimer timer;
    private TextView contadorTiem;
    private VideoView myVideoView;
    private ProgressDialog pd;
    private String prueba_id;
    private String id;
    private Button play;
    private Button enviar;
    /**
     * Set by prepareMediaRecorder, and true only when prepare() returned without throwing.
     */
    private boolean mStartRecording;
    private Context context;
    private TextView texto;
    /**
     * Recording limit in milliseconds, from the "segundos" extra times 1000; stays 0 when the
     * activity was started without extras.
     */
    private int tiempoLimite;
    /**
     * Static, written on the upload thread and read in onPostExecute; only the value "OK" counts
     * as an accepted upload.
     */
    private static String serverResponseCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subirvideo);
        // Keeps the screen on during recording and playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        UtilsSocket.contextActual = this;
        this.context = this;
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            id = bundle.getString("id");
            prueba_id = bundle.getString("prueba_id");
            tiempoLimite = bundle.getInt("segundos") * 1000;
        }

        recording = false;
        // A recorder exists from the start so onDestroy and the back key can call release() and
        // stop() before anything was recorded; iniciarRecorder replaces it before each recording.
        mediaRecorder = new MediaRecorder();
        contadorTiem = (TextView) findViewById(R.id.contador_tiempo);
        myVideoView = (VideoView) findViewById(R.id.videoview);
        texto = (TextView) findViewById(R.id.textoVideo);
        // The recorder previews onto this holder's surface in prepareMediaRecorder, and the same
        // view is later used for playback.
        surfaceHolder = myVideoView.getHolder();
        surfaceHolder.addCallback(this);

        myButton = (Button) findViewById(R.id.mybutton);
        myButton.setOnClickListener(myButtonOnClickListener);

        play = (Button) findViewById(R.id.play);
        play.setVisibility(View.INVISIBLE);
        play.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playVideo();
            }
        });

        enviar = (Button) findViewById(R.id.enviar);
        enviar.setVisibility(View.INVISIBLE);
        enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled until onPostExecute, so a second tap cannot start a parallel
                // upload.
                enviar.setEnabled(false);
                new EnviarVideo().execute();
            }
        });

    }

    private View.OnClickListener myButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Stop branch, the same steps as the timer's onFinish; the recorder is released here,
            // so the next start has to build a new one.
            if (recording) {
                texto.setVisibility(View.VISIBLE);
                contador = false;
                myButton.setBackgroundResource(R.drawable.subirvideo_on);
                recording = false;
                timer.cancel();
                mediaRecorder.stop();
                mediaRecorder.release();
                tiempoUsado = 0;
                play.setVisibility(View.VISIBLE);
                enviar.setVisibility(View.VISIBLE);
                contadorTiem.setVisibility(View.INVISIBLE);
            } else {
                texto.setVisibility(View.GONE);
                contador = true;
                play.setVisibility(View.INVISIBLE);
                enviar.setVisibility(View.INVISIBLE);
                contadorTiem.setVisibility(View.VISIBLE);
                myButton.setBackgroundResource(R.drawable.subirvideo_off);
                // Builds, configures and prepares a new recorder. start() is only tried once
                // mStartRecording has been set by a successful prepare; otherwise the button is
                // back to its idle look.
                iniciarRecorder();
                if (mStartRecording) {
                    try {
                        mediaRecorder.start();
                        countDown();
                        recording = true;
                    } catch (Exception e) {
                        // If start() throws, CameraPreview is opened instead, recording stays
                        // false and the button keeps its recording look.
                        startActivity(new Intent(Subirvideo.this, CameraPreview.class));
                        e.printStackTrace();
                    }
                } else {
                    texto.setVisibility(View.VISIBLE);
                    contador = false;
                    myButton.setBackgroundResource(R.drawable.subirvideo_on);
                    contadorTiem.setVisibility(View.INVISIBLE);
                }
            }

        }
    };

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bResult;
        // Back and Home both cancel the timer, try to stop the recorder and finish, returning true
        // without calling super, so the key is consumed here.
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
            contador = false;
            if (timer != null) {
                timer.cancel();
            }
            // stop() lanza una excepción si no se está grabando
            try {
                mediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
            bResult = true;
        } else bResult = super.onKeyDown(keyCode, event);
        return bResult;
    }

    @Override
    public void onDestroy() {
        contador = false;
        if (timer != null) {
            timer.cancel();
        }
        // Releases whichever recorder is current, whether or not it ever recorded.
        mediaRecorder.release();
        super.onDestroy();
    }

    private void countDown() {
        // The timer runs for tiempoLimite and ticks every second. With segundos = 30, tiempoLimite
        // is 30000; the first tick sets tiempoUsado to 1000 and shows "29:00", whole seconds left
        // followed by ":00".
        timer = new CountDownTimer(tiempoLimite, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

                if (contador) {
                    tiempoUsado = tiempoUsado + 1000;
                    contadorTiem.setText(((tiempoLimite - tiempoUsado) / 1000) + ":00");
                }

            }

            @Override
            public void onFinish() {
                // Runs when the time limit runs out while recording is still on, and stops it with
                // the same steps as the button.
                if (contador) {
                    texto.setVisibility(View.VISIBLE);
                    contador = false;
                    myButton.setBackgroundResource(R.drawable.subirvideo_on);
                    recording = false;
                    timer.cancel();
                    mediaRecorder.stop();
                    mediaRecorder.release();
                    tiempoUsado = 0;
                    play.setVisibility(View.VISIBLE);
                    enviar.setVisibility(View.VISIBLE);
                    contadorTiem.setVisibility(View.INVISIBLE);
                }

            }
        }.start();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceCreated(SurfaceHolder holder) {

    }

    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * A released MediaRecorder cannot be used again, so a fresh one is built for every recording;
     * configuration must come before prepare().
     */
    private void iniciarRecorder() {
        mediaRecorder.release();
        mediaRecorder = new MediaRecorder();
        initMediaRecorder();
        prepareMediaRecorder();
    }

    private void playVideo() {

        try {

            play.setVisibility(View.INVISIBLE);
            enviar.setVisibility(View.INVISIBLE);
            myButton.setVisibility(View.INVISIBLE);
            // Reads the same fixed path the recorder writes to. Playback starts in onPrepared, and
            // the buttons come back in onCompletion.
            myVideoView.setVideoURI(Uri.parse(Environment.getExternalStorageDirectory() + "/MasterChef/.nomedia/mibelia.mp4"));
            myVideoView.setOnPreparedListener(this);
            myVideoView.setOnCompletionListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initMediaRecorder() {
        // Sources are set before setProfile, which sets the output format and encoders; the output
        // file and the duration cap come after that.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        CamcorderProfile camcorderProfile_HQ = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        mediaRecorder.setProfile(camcorderProfile_HQ);
        mediaRecorder.setOutputFile(Environment.getExternalStorageDirectory() + "/MasterChef/.nomedia/mibelia.mp4");
        // Caps the recorder itself at the same length as the countdown timer.
        mediaRecorder.setMaxDuration(tiempoLimite);
    }

    private void prepareMediaRecorder() {
        // The preview surface must be set before prepare(), which is where configuration errors
        // show up.
        mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
        mStartRecording = false;
        try {
            mediaRecorder.prepare();
            mStartRecording = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class EnviarVideo extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, and it is shown only while the activity is not
            // finishing, so it never opens on a closing window.
            pd = new ProgressDialog(Subirvideo.this);
            pd.setCancelable(false);
            pd.setMessage(getResources().getString(R.string.subiendo_video));
            if (!isFinishing()) {
                pd.show();
                pd.setContentView(R.layout.custom_progressdialog);
                TextView tv1 = (TextView) pd.findViewById(R.id.txt_progres);
                tv1.setText(getResources().getString(R.string.cargando_video));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread, so the network call does not block the screen.
            upLoad2Server(Environment.getExternalStorageDirectory() + "/MasterChef/.nomedia/mibelia.mp4");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            pd.dismiss();
            enviar.setEnabled(true);
            // Only the server's reply "OK" sets RESULT_OK; any other shows an error. The activity
            // finishes either way.
            if ("OK".equals(serverResponseCode)) {
                setResult(Activity.RESULT_OK);
            } else if (!isFinishing()) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.producido_error), Toast.LENGTH_LONG).show();
            }
            finish();
        }

    }

    /**
     * Sends the recorded file together with Principal.lat and Principal.lon and keeps the reply in
     * serverResponseCode. The upload name joins the challenge id, the stored user id ("noUser" if
     * none is stored) and prueba_id; for example, "7", "42" and "3" give "7-42-3.jpg".
     */
    public String upLoad2Server(String sourceFileUri) {

        File sourceFile = new File(Environment.getExternalStorageDirectory() + "/MasterChef/.nomedia/mibelia.mp4");

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String user_id = prefs.getString("userID", "noUser");

        String file = id + "-" + user_id + "-" + prueba_id + ".jpg";

        try {
            serverResponseCode = PARESTClient.getService().syncUploadRetoVideo(Principal.lat, Principal.lon, new TypedVideo(file, sourceFile));
        } catch (Exception e) {
            // A request that fails (no network, an HTTP error) is a reply other than "OK".
            e.printStackTrace();
            serverResponseCode = "";
        }
        return "200";
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (!isFinishing()) {
            // Shows the player's what and extra codes next to the problem message.
            Toast.makeText(this, getResources().getString(R.string.problema) + " (" + what + "," + extra + ") !!!", Toast.LENGTH_SHORT).show();
        }
        return false;
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        // Restores the three buttons hidden by playVideo and stops playback.
        play.setVisibility(View.VISIBLE);
        enviar.setVisibility(View.VISIBLE);
        myButton.setVisibility(View.VISIBLE);
        myVideoView.stopPlayback();
    }

    @Override
    public void onPrepared(MediaPlayer mediaplayer) {
        // Playback starts only once the video is prepared, not in playVideo.
        myVideoView.start();

    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return myVideoView.getBufferPercentage();
    }

    @Override
    public int getCurrentPosition() {
        return myVideoView.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return myVideoView.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return myVideoView.isPlaying();
    }

    @Override
    public void pause() {
        myVideoView.pause();
    }

    @Override
    public void seekTo(int pos) {
    }

    @Override
    public void start() {
        // Hides the play button before playback resumes.
        play.setVisibility(View.INVISIBLE);
        myVideoView.start();
    }
}
