package nl.garnerio.spa;

import android.content.Intent;
import android.database.Cursor;

import nl.garnerio.spa.database.PagingContentProvider;

/**
 * A stored paging, opened from the active list with extra DB_POSITION (the row's _id). It answers
 * as IncomingPageActivity does; the answers count as deferred.
 */
public class PagingDetails extends IncomingPageActivity {

    @Override
    protected Cursor queryPaging(Intent in) {
        return getContentResolver().query(PagingContentProvider.URI_PAGINGS, null, "_id = ?",
                new String[]{String.valueOf(in.getIntExtra("DB_POSITION", -1))}, null);
    }

    @Override
    protected String acceptResponse() {
        return Constants.ANALYTICS_PAGING_RESPONSE_ACCEPT_DEFERRED;
    }

    @Override
    protected String declineResponse() {
        return Constants.ANALYTICS_PAGING_RESPONSE_DECLINE_DEFERRED;
    }

    @Override
    protected String videoAcceptResponse() {
        return Constants.ANALYTICS_PAGING_RESPONSE_VIDEOCALL_DEFERRED;
    }
}
