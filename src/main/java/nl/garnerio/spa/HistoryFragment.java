/*
 * Lists handled pagings from the paging provider through a cursor loader. onCreateView sets an
 * empty adapter and starts loader 0, and onResume restarts that loader so the list is queried
 * again each time the fragment comes back. onLoadFinished then swaps the fresh cursor in and
 * updates the count label. Because the provider's query registers URI_PAGINGS for change
 * notification, stored changes also reload the list while it is shown.
 */
package nl.garnerio.spa;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nl.garnerio.spa.database.HistoryPagingCursorAdapter;
import nl.garnerio.spa.database.PagingContentProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the handled alarms: pagingstate 1, 3 or 4, newest first, at most
 * SPAGlobal.maxShownHistoryItems rows. The label above the list shows how many rows were loaded.
 */
public class HistoryFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private final String TAG = this.getClass().getSimpleName();
	private static Logger mLogger = null;

	private HistoryPagingCursorAdapter newAdapter;
	private TextView numberHistoryAlarms;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mLogger = LoggerFactory.getLogger(TAG);

		View view = inflater.inflate(R.layout.history_list_fragment, null);
		numberHistoryAlarms = view.findViewById(R.id.history_alarm_items_text);

		//The loader fills the adapter
		newAdapter = new HistoryPagingCursorAdapter(getActivity(), null);
		setListAdapter(newAdapter);

		getLoaderManager().initLoader(0, null, this);
		return view;
	}


	@Override
	public void onResume() {

		super.onResume();
		getLoaderManager().restartLoader(0, null, this);
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		int maxItems = ((SPAGlobal) getActivity().getApplicationContext()).maxShownHistoryItems;
		// The LIMIT rides in the sort order because the provider hands sortOrder to SQLite as its
		// ORDER BY clause. With maxShownHistoryItems 50 the query ends in ORDER BY receivedtime
		// DESC LIMIT 50.
		return new CursorLoader(getActivity(), PagingContentProvider.URI_PAGINGS, null, "pagingstate = 1 OR pagingstate = 3 OR pagingstate = 4", null, "receivedtime DESC LIMIT " + maxItems);
	}


	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		numberHistoryAlarms.setText(data.getCount() + " items");
		mLogger.debug("Finished loading data, found " + data.getCount() + " items !");
		// swapCursor hands back the previous cursor without closing it, leaving it to the loader
		// that owns it.
		newAdapter.swapCursor(data);
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		newAdapter.changeCursor(null);
	}
}
