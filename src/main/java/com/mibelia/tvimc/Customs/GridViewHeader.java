package com.mibelia.tvimc.Customs;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * GridView with full-width header rows above the cells. Each header takes a whole row (its first
 * column holds the header, the other columns empty cells). The position given to the item click
 * listener counts only the adapter's cells: 0 is the first cell under the headers.
 */
public class GridViewHeader extends GridView {

	private ArrayList<View> cabeceras = new ArrayList<View>();
	// Set (also from XML, inside the super constructor) by setNumColumns; no initializer, so that
	// value stays. 0 or AUTO_FIT: the grid's own count.
	private int numColumnas;
	private HeaderAdapter adapterCabecera;

	public GridViewHeader(Context context) {
		super(context);
	}

	public GridViewHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Adds a header row; call it before setAdapter. */
	public void addHeaderView(View v) {
		FrameLayout contenedor = new FullWidthLayout(getContext());
		if (v.getLayoutParams() == null) {
			v.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		contenedor.addView(v);
		cabeceras.add(contenedor);
		if (adapterCabecera != null) adapterCabecera.notifyDataSetChanged();
	}

	@Override
	public void setNumColumns(int numColumns) {
		numColumnas = numColumns;
		super.setNumColumns(numColumns);
		if (adapterCabecera != null) adapterCabecera.notifyDataSetChanged();
	}

	private int columnas() {
		if (numColumnas > 0) return numColumnas;
		int n = getNumColumns();
		return n > 0 ? n : 1;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapterCabecera != null) adapterCabecera.soltar();
		adapterCabecera = adapter == null ? null : new HeaderAdapter(adapter);
		super.setAdapter(adapterCabecera);
	}

	@Override
	public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
		if (listener == null) {
			super.setOnItemClickListener(null);
			return;
		}
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int pos = position - cabeceras.size() * columnas();
				if (pos >= 0) listener.onItemClick(parent, view, pos, id);
			}
		});
	}

	/** A header cell as wide as the grid's content. */
	private class FullWidthLayout extends FrameLayout {
		FullWidthLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int ancho = GridViewHeader.this.getMeasuredWidth() - GridViewHeader.this.getPaddingLeft()
					- GridViewHeader.this.getPaddingRight();
			if (ancho > 0) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(ancho, MeasureSpec.EXACTLY);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/** Invisible cell beside a header, measured as tall as the header (laid out before it). */
	private static class CeldaVacia extends View {
		View cabecera;

		CeldaVacia(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
					cabecera != null ? cabecera.getMeasuredHeight() : 0);
		}
	}

	/** Puts the header rows in front of the wrapped adapter's cells. */
	private class HeaderAdapter extends BaseAdapter {
		private final ListAdapter adapter;
		private final DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		};

		HeaderAdapter(ListAdapter adapter) {
			this.adapter = adapter;
			adapter.registerDataSetObserver(observer);
		}

		void soltar() {
			adapter.unregisterDataSetObserver(observer);
		}

		private int celdasCabecera() {
			return cabeceras.size() * columnas();
		}

		@Override
		public int getCount() {
			return celdasCabecera() + adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			int pos = position - celdasCabecera();
			return pos >= 0 ? adapter.getItem(pos) : null;
		}

		@Override
		public long getItemId(int position) {
			int pos = position - celdasCabecera();
			return pos >= 0 ? adapter.getItemId(pos) : -1;
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			int pos = position - celdasCabecera();
			return pos >= 0 && adapter.isEnabled(pos);
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			int pos = position - celdasCabecera();
			if (pos >= 0) return adapter.getItemViewType(pos);
			if (position % columnas() == 0) return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
			return adapter.getViewTypeCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int pos = position - celdasCabecera();
			if (pos >= 0) return adapter.getView(pos, convertView, parent);
			View cabecera = cabeceras.get(position / columnas());
			if (position % columnas() == 0) return cabecera;
			// Empty cell beside the header, as tall as it.
			CeldaVacia vacia = convertView instanceof CeldaVacia ? (CeldaVacia) convertView
					: new CeldaVacia(parent.getContext());
			vacia.cabecera = cabecera;
			vacia.setVisibility(View.INVISIBLE);
			return vacia;
		}
	}
}
