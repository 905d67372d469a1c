package com.mibelia.tvimc.AudioRecognition;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.mibelia.tvimc.Interfaces.RunnableInterfaceAudioReco;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Records a few seconds of what the TV is playing from the microphone (16 kHz mono 16-bit PCM),
 * saves it as a WAV file in the cache folder and hands it to UploadAudioDemo, which gives the
 * recognition result to parent. Run it on a Thread; vuelveAGrabar() records once more.
 */
public class AudioRecThread implements Runnable {

	private static final int RATE = 16000;
	private static final int SEGUNDOS = 5;

	private final RunnableInterfaceAudioReco parent;
	private final String user;
	private final File file;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public AudioRecThread(Context context, RunnableInterfaceAudioReco parent, String user) {
		this.parent = parent;
		this.user = user;
		this.file = new File(context.getCacheDir(), "audio_reco.wav");
	}

	/** Records again on a new background thread. */
	public void vuelveAGrabar() {
		new Thread(this).start();
	}

	@Override
	public void run() {
		byte[] pcm = grabar();
		if (pcm == null) return;
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(cabeceraWav(pcm.length));
			out.write(pcm);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// The upload task has to be started from the UI thread.
		handler.post(new Runnable() {
			public void run() {
				new UploadAudioDemo<RunnableInterfaceAudioReco>(parent, file.getAbsolutePath(), user).execute();
			}
		});
	}

	/** SEGUNDOS seconds of PCM samples, or null when the microphone cannot be opened. */
	private byte[] grabar() {
		int minBuffer = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord rec = null;
		try {
			rec = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 4096));
			if (rec.getState() != AudioRecord.STATE_INITIALIZED) return null;
			ByteArrayOutputStream pcm = new ByteArrayOutputStream();
			byte[] buf = new byte[Math.max(minBuffer, 4096)];
			int total = RATE * 2 * SEGUNDOS;
			rec.startRecording();
			while (pcm.size() < total) {
				int n = rec.read(buf, 0, Math.min(buf.length, total - pcm.size()));
				if (n <= 0) break;
				pcm.write(buf, 0, n);
			}
			rec.stop();
			return pcm.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (rec != null) rec.release();
		}
	}

	/** The 44-byte RIFF header of a 16 kHz mono 16-bit WAV file holding dataLength bytes. */
	private static byte[] cabeceraWav(int dataLength) {
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVE".getBytes());
		b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
		b.put("data".getBytes()).putInt(dataLength);
		return b.array();
	}
}
