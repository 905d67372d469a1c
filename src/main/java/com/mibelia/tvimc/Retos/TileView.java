package com.mibelia.tvimc.Retos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Sliding puzzle: the picture cut into size x size tiles with one gap (the bottom-right tile is
 * left out). Tiles beside the gap move into it with the d-pad (move) or by touch (grabTile,
 * dragTile, dropTile). The touches come from the activity's onTouchEvent in window coordinates,
 * so this view does not take touches itself.
 */
public class TileView extends View {

	private static final int NINGUNO = -1;

	private Bitmap imagen;
	private int size;
	// tiles[posición] = número de la pieza que está en esa posición; size*size-1 es el hueco.
	private int[] tiles;
	private int hueco;
	private boolean solved = false;

	// Pieza agarrada con el dedo y cuánto se ha arrastrado hacia el hueco.
	private int agarrada = NINGUNO;
	private float inicioX, inicioY, desplazamiento;

	private final Random random = new Random();
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint borde = new Paint();
	private final Rect src = new Rect();
	private final Rect dst = new Rect();
	private final int[] ventana = new int[2];

	public TileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
		borde.setStyle(Paint.Style.STROKE);
		borde.setColor(Color.WHITE);
		borde.setStrokeWidth(2);
	}

	/**
	 * Starts a shuffled game of the (square) image in size x size tiles. The shuffle is made of
	 * legal moves from the solved board, so it can always be solved.
	 */
	public void newGame(int mode, Bitmap image, int size) {
		this.imagen = image;
		this.size = size;
		tiles = new int[size * size];
		for (int i = 0; i < tiles.length; i++) tiles[i] = i;
		hueco = tiles.length - 1;
		solved = false;
		agarrada = NINGUNO;
		for (int i = 0; i < tiles.length * 20; i++) {
			move(random.nextInt(4));
		}
		invalidate();
	}

	/** True if the shuffle left the board already solved. */
	public boolean checkInitialSolved() {
		return enOrden();
	}

	public Bitmap getCurrentImage() {
		return imagen;
	}

	public boolean isSolved() {
		return solved;
	}

	public boolean checkSolved() {
		solved = tiles != null && enOrden();
		if (solved) invalidate();
		return solved;
	}

	private boolean enOrden() {
		for (int i = 0; i < tiles.length; i++)
			if (tiles[i] != i) return false;
		return true;
	}

	/**
	 * Moves a tile into the gap: 0 the one below it up, 1 the one above it down, 2 the one on its
	 * right to the left, 3 the one on its left to the right. False if there is none.
	 */
	public boolean move(int dir) {
		if (tiles == null) return false;
		int fila = hueco / size, col = hueco % size;
		int origen;
		switch (dir) {
		case 0: origen = fila < size - 1 ? hueco + size : NINGUNO; break;
		case 1: origen = fila > 0 ? hueco - size : NINGUNO; break;
		case 2: origen = col < size - 1 ? hueco + 1 : NINGUNO; break;
		case 3: origen = col > 0 ? hueco - 1 : NINGUNO; break;
		default: origen = NINGUNO;
		}
		if (origen == NINGUNO) return false;
		mover(origen);
		return true;
	}

	private void mover(int origen) {
		tiles[hueco] = tiles[origen];
		tiles[origen] = tiles.length - 1;
		hueco = origen;
		invalidate();
	}

	private boolean junto(int pos) {
		int f = pos / size, c = pos % size, fh = hueco / size, ch = hueco % size;
		return Math.abs(f - fh) + Math.abs(c - ch) == 1;
	}

	private int lado() {
		return size > 0 ? Math.min(getWidth(), getHeight()) / size : 0;
	}

	/** Position under the window point (x, y), or NINGUNO. */
	private int posicion(float x, float y) {
		getLocationInWindow(ventana);
		int lado = lado();
		if (lado == 0) return NINGUNO;
		int c = (int) Math.floor((x - ventana[0]) / lado);
		int f = (int) Math.floor((y - ventana[1]) / lado);
		if (c < 0 || f < 0 || c >= size || f >= size) return NINGUNO;
		return f * size + c;
	}

	public void grabTile(float x, float y) {
		if (tiles == null) return;
		int pos = posicion(x, y);
		agarrada = pos != NINGUNO && junto(pos) ? pos : NINGUNO;
		inicioX = x;
		inicioY = y;
		desplazamiento = 0;
	}

	public void dragTile(float x, float y) {
		if (agarrada == NINGUNO) return;
		// Solo a lo largo del eje que lleva al hueco, entre la casilla y el hueco.
		float d;
		if (hueco == agarrada + 1) d = x - inicioX;
		else if (hueco == agarrada - 1) d = inicioX - x;
		else if (hueco == agarrada + size) d = y - inicioY;
		else d = inicioY - y;
		desplazamiento = Math.max(0, Math.min(d, lado()));
		invalidate();
	}

	/**
	 * Lets go of the tile: it goes into the gap if dragged at least half a tile (or just tapped),
	 * otherwise back. True if it moved.
	 */
	public boolean dropTile(float x, float y) {
		if (agarrada == NINGUNO) return false;
		dragTile(x, y);
		float toque = 10 * getResources().getDisplayMetrics().density;
		boolean tocada = Math.abs(x - inicioX) < toque && Math.abs(y - inicioY) < toque;
		boolean movida = desplazamiento >= lado() / 2f || tocada;
		if (movida) mover(agarrada);
		agarrada = NINGUNO;
		desplazamiento = 0;
		invalidate();
		return movida;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (tiles == null || imagen == null) return;
		int lado = lado();
		int ladoImg = Math.min(imagen.getWidth(), imagen.getHeight()) / size;
		for (int pos = 0; pos < tiles.length; pos++) {
			int pieza = tiles[pos];
			// El hueco no se dibuja hasta que el puzzle está resuelto.
			if (pieza == tiles.length - 1 && !solved) continue;
			int x = (pos % size) * lado, y = (pos / size) * lado;
			if (pos == agarrada) {
				int dx = Integer.signum(hueco % size - pos % size), dy = Integer.signum(hueco / size - pos / size);
				x += (int) (dx * desplazamiento);
				y += (int) (dy * desplazamiento);
			}
			src.set((pieza % size) * ladoImg, (pieza / size) * ladoImg,
					(pieza % size + 1) * ladoImg, (pieza / size + 1) * ladoImg);
			dst.set(x, y, x + lado, y + lado);
			canvas.drawBitmap(imagen, src, dst, paint);
			if (!solved) canvas.drawRect(dst, borde);
		}
	}
}
