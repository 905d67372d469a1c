package com.mibelia.tvimc.Utilities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;

/**
 * Static helpers and the server settings shared by the whole app.
 */
public class Utils {

	/**
	 * Backend base URL, always ending with "/". Taken from the system property tvimc.url so it can
	 * point at any server; it defaults to this machine.
	 */
	public static String url = conBarra(System.getProperty("tvimc.url", "http://localhost:8765/"));
	/** Image base URL without a trailing "/" (tablets append "/hd"). */
	public static String urlImage = url + "img";
	/** WebSocket URL of the chat and live channel; "?user_id=..&tz=.." is appended. */
	public static String urlChat = System.getProperty("tvimc.chat", "ws://localhost:8766/");
	public static String urlCondiciones = url + "web/condiciones";
	/** The user id is appended directly. */
	public static String urlInstrucciones = url + "web/instrucciones/";
	public static String secondScreenPlaceHolder = urlImage + "/placeholders/secondscreen.png";
	/** Share host (Open Graph pages and share links, "opengraph-MasterChef/actions/..."), ending with "/". */
	public static String urlShare = url;
	/** Facebook Graph host of the friends' pictures ("{fb_id}/picture?type=small"), ending with "/"; system property tvimc.graph. */
	public static String urlGraph = conBarra(System.getProperty("tvimc.graph", "https://graph.facebook.com/"));

	/** Last known location, written by CustomLocationListener. */
	public static double lat, lon;

	public static String[] espanol = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "Ñ",
			"O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
	public static String[] ingles = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
			"O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
	public static String[] ruso = {"А", "Б", "В", "Г", "Д", "Е", "Ё", "Ж", "З", "И", "Й", "К", "Л", "М", "Н", "О",
			"П", "Р", "С", "Т", "У", "Ф", "Х", "Ц", "Ч", "Ш", "Щ", "Ъ", "Ы", "Ь", "Э", "Ю", "Я"};

	private static String conBarra(String s) {
		return s.endsWith("/") ? s : s + "/";
	}

	/** dp to pixels with the screen density. */
	public static float DpitoPixel(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Callers read true as "the app is not in front": no process of this package has
	 * IMPORTANCE_FOREGROUND (true too on a null process list). Then pushes become system
	 * notifications and the chat socket is not reconnected.
	 */
	public static boolean isAppInForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
		if (runningProcesses != null) {
			String packageName = context.getPackageName();
			for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
				if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
						&& processInfo.processName.equals(packageName)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Fills the template's placeholders (%s or %1$s, %2$s...) with args in order. If the template
	 * does not take them, it is returned unchanged.
	 */
	public static String stringFormat(String template, String... args) {
		try {
			return String.format(template, (Object[]) args);
		} catch (Exception e) {
			return template;
		}
	}

	/** Copies the body at u into f, in chunks until the stream ends, and closes both streams. */
	public static void descargar(URL u, File f) throws java.io.IOException {
		InputStream in = u.openStream();
		try {
			FileOutputStream out = new FileOutputStream(f);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/** Reads the whole body in the given charset and closes the stream. */
	public static String leerResponse(HttpEntity entity, InputStream in, String charset) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		try {
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return new String(out.toByteArray(), charset);
	}

	/**
	 * Frees the drawables of the whole view tree (backgrounds, ImageView images) so the memory can
	 * be reclaimed. A null root does nothing.
	 */
	public static void nullViewDrawablesRecursive(View view) {
		if (view == null) return;
		Drawable d = view.getBackground();
		if (d != null) {
			d.setCallback(null);
			view.setBackgroundDrawable(null);
		}
		if (view instanceof ImageView) {
			Drawable img = ((ImageView) view).getDrawable();
			if (img != null) img.setCallback(null);
			((ImageView) view).setImageDrawable(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				nullViewDrawablesRecursive(group.getChildAt(i));
			}
		}
	}

	/**
	 * The fixed temp file for camera, crop and video output: the same path on every call, with its
	 * folder created. Null when external storage is not mounted.
	 */
	public static File getFile() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return null;
		File dir = new File(Environment.getExternalStorageDirectory() + "/MasterChef/.nomedia/");
		if (!dir.exists() && !dir.mkdirs()) return null;
		return new File(dir, "temp_media.jpg");
	}

	/** Screen size class LARGE or more. */
	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** Screen size class XLARGE (10" tablets). */
	public static boolean isTablet10(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * A new blurred copy of src (src is left as it is): three box-blur passes of the given radius
	 * in each direction, close to a gaussian. Radius 0 or less gives an unblurred copy.
	 */
	public static Bitmap blurBitmap(Bitmap src, int radius) {
		Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
		if (radius <= 0) return out;
		int w = out.getWidth(), h = out.getHeight();
		int[] pix = new int[w * h];
		int[] tmp = new int[w * h];
		out.getPixels(pix, 0, w, 0, 0, w, h);
		for (int pass = 0; pass < 3; pass++) {
			boxBlur(pix, tmp, w, h, radius, 1, w);
			boxBlur(tmp, pix, h, w, radius, w, 1);
		}
		out.setPixels(pix, 0, w, 0, 0, w, h);
		return out;
	}

	/**
	 * One box-blur pass along lines of length len (step between pixels), lines apart by lineStep.
	 */
	private static void boxBlur(int[] in, int[] out, int len, int lines, int r, int step, int lineStep) {
		for (int l = 0; l < lines; l++) {
			int base = l * lineStep;
			int a = 0, rr = 0, g = 0, b = 0;
			for (int i = -r; i <= r; i++) {
				int p = in[base + Math.min(Math.max(i, 0), len - 1) * step];
				a += p >>> 24; rr += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
			}
			int div = 2 * r + 1;
			for (int i = 0; i < len; i++) {
				out[base + i * step] = ((a / div) << 24) | ((rr / div) << 16) | ((g / div) << 8) | (b / div);
				int pOut = in[base + Math.max(i - r, 0) * step];
				int pIn = in[base + Math.min(i + r + 1, len - 1) * step];
				a += (pIn >>> 24) - (pOut >>> 24);
				rr += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
				g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
				b += (pIn & 0xff) - (pOut & 0xff);
			}
		}
	}

	/** SHA-1 digests as lower-case hex. */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** Free heap in MB: what can still be allocated before reaching the VM limit. */
	public static int getCurrentMemory() {
		Runtime rt = Runtime.getRuntime();
		return (int) ((rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())) / (1024 * 1024));
	}

	/** A round avatar: the bitmap cropped to the circle inscribed in it. */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f,
				Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/** Null or only blanks. */
	public static boolean isNullOrBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** Decodes the file at external storage + relPath; null if it is missing. */
	public static Bitmap readExternalPath(String relPath) {
		File f = new File(Environment.getExternalStorageDirectory() + relPath);
		return f.exists() ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
	}

	/** Writes the bitmap as JPEG to the absolute path, creating its folders. */
	public static void writeExternalBitmap(String path, Bitmap bitmap) {
		try {
			File f = new File(path);
			f.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** In-place Fisher–Yates shuffle. */
	public static <T> void shuffleArray(T[] array) {
		Random rnd = new Random();
		for (int i = array.length - 1; i > 0; i--) {
			int j = rnd.nextInt(i + 1);
			T t = array[j];
			array[j] = array[i];
			array[i] = t;
		}
	}
}
