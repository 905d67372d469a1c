package com.mibelia.tvimc.VVS.Activities;

import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * The ListActivity API on top of ActionBarActivity, so list screens keep the support action bar.
 * The layout set with setContentView holds a ListView with id android.R.id.list and, optionally,
 * a view with id android.R.id.empty shown while the list is empty.
 */
public class VVListActivity extends ActionBarActivity {

	private ListView mList;

	private final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			onListItemClick((ListView) parent, v, position, id);
		}
	};

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		View list = findViewById(android.R.id.list);
		if (list instanceof ListView) {
			bindList((ListView) list);
		}
	}

	private void bindList(ListView list) {
		mList = list;
		View emptyView = findViewById(android.R.id.empty);
		if (emptyView != null) {
			mList.setEmptyView(emptyView);
		}
		mList.setOnItemClickListener(mOnClickListener);
	}

	/**
	 * Called when an item of the list is clicked; position counts the list's header rows.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
	}

	public ListView getListView() {
		if (mList == null) {
			View list = findViewById(android.R.id.list);
			if (list instanceof ListView) {
				bindList((ListView) list);
			} else {
				// Without a list in the layout the screen's content is a plain list.
				ListView lv = new ListView(this);
				lv.setId(android.R.id.list);
				setContentView(lv);
				bindList(lv);
			}
		}
		return mList;
	}

	public void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}

	/**
	 * The adapter as it was set on the list (by setListAdapter or getListView().setAdapter), not
	 * the wrapper the list puts around it when it has header or footer rows.
	 */
	public ListAdapter getListAdapter() {
		ListAdapter adapter = getListView().getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			return ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter;
	}
}
