/*
 * Shows a list of pagings from the paging content provider and opens a detail screen when one is
 * tapped. onCreateView fills the adapter once with a synchronous query of all pagings. Loader 0
 * then replaces that cursor with a filtered set, which onLoadFinished swaps into the same adapter
 * and counts into the header text. onResume restarts the loader, so the list is queried again each
 * time the fragment returns to the foreground.
 */
package nl.garnerio.spa;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import nl.garnerio.spa.database.ActualPagingCursorAdapter;
import nl.garnerio.spa.database.PagingContentProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActualFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Static and reassigned in onCreateView, so all instances share the last logger created; it
	 * stays null until the first onCreateView runs.
	 */
	private static Logger mLogger = null;
	
	private SimpleCursorAdapter dataAdapter;
	/**
	 * The adapter actually installed on the list; onLoadFinished, onLoaderReset and
	 * onListItemClick all work through it.
	 */
	private ActualPagingCursorAdapter newAdapter;
	private TextView numberActualAlarms;
	

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mLogger = LoggerFactory.getLogger(TAG);

		View view = inflater.inflate(R.layout.actual_list_fragment, null);
		numberActualAlarms = view.findViewById(R.id.actual_alarm_items_text);

       //Add I/O processing to a worker thread
       getLoaderManager().initLoader(0, null, this);
       
       //Create adapter and initilize list
		Cursor c = getActivity().getContentResolver().query(PagingContentProvider.URI_PAGINGS, null, null, null, "receivedtime DESC");

		// Interim contents only, unfiltered and sorted by receivedtime alone, until the loader's
		// result replaces the cursor.
		newAdapter = new ActualPagingCursorAdapter(getActivity(), c);
		setListAdapter(newAdapter);
		
		c.close();
		return view;
	}


	@Override
	public void onResume() {

		super.onResume();
       // Restarting loader 0 discards its previous result and runs the query again, so changes
       // made while paused show up.
       getLoaderManager().restartLoader(0, null, this);
	}


	@Override
	public void onDestroy() {

		super.onDestroy();				
	}


	/**
	 * Only loader id 0 exists, so id and args are ignored; rows are ordered by ascending priority,
	 * newest first within one priority.
	 */
	@Override
	public Loader<Cursor> onCreateLoader( int id, Bundle args) {

		//Initial list of items should contain items with pagingstate 0, 2 or 5
		CursorLoader cursorLoader = new CursorLoader(getActivity(), PagingContentProvider.URI_PAGINGS, null, "pagingstate = 0 OR pagingstate = 2 OR pagingstate = 5", null, "priority ASC,receivedtime DESC");
		return cursorLoader;
	}


	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		
		if(numberActualAlarms != null) {
  			// Counts rows of the filtered cursor, e.g. three pagings in states 0, 2 or 5 show "3
  			// items".
  			numberActualAlarms.setText(data.getCount() + " items");
			mLogger.debug("Finished loading data, found " + data.getCount() + " items !");
		}
		else {
			mLogger.error("Error retrieving numberActualAlarms TextView !");
		}
		
		//Start refreshing the list, CursorAdapter will use cursor to get results
		newAdapter.swapCursor(data);
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		//Invalidate all data in the adapter
		newAdapter.changeCursor(null);
	}

	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		mLogger.debug("selected item, entering onListItemClick after pressing item with position : " + position);
		ActualPagingCursorAdapter listAdapter = (ActualPagingCursorAdapter) this.getListAdapter();
		// getItem moves the cursor to the tapped row.
		Cursor temp = (Cursor) listAdapter.getItem(position);
		
		Intent intent = new Intent(getActivity(), PagingDetails.class);
		// The row's _id column goes out under the DB_POSITION key, so PagingDetails receives a
		// database id, not the list position.
		intent.putExtra("DB_POSITION", temp.getInt(temp.getColumnIndex("_id")));
		startActivity(intent);
		
		mLogger.debug("Starting PagingDetails activity passed item with db_id : " + temp.getInt(temp.getColumnIndex("p_id")));
	}
}
