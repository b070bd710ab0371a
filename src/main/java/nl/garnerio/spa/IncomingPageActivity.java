/*
 * Shows one stored paging and carries out the user's answer to it. onCreate loads the paging
 * through queryPaging, fills the screen and wires the buttons. Accepts and confirmed declines go
 * to the transport, each logged as an analytics event. Its response text comes from
 * acceptResponse, declineResponse or videoAcceptResponse, the hooks PagingDetails overrides to
 * find the paging by row and count answers as deferred. The decline and video screens report back
 * through onActivityResult.
 */
package nl.garnerio.spa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import nl.garnerio.spa.database.PagingContentProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows a received paging (extra PAGING_INDEX, the paging id) and sends the user's answer: accept,
 * with a return call when the paging has a callback number, decline after confirmation, or the
 * camera stream of a VIOS paging first. It closes when an ALARM_HANDLED broadcast arrives for its
 * paging.
 */
public class IncomingPageActivity extends AppCompatActivity {

    private final String TAG = this.getClass().getSimpleName();
    private static Logger mLogger = null;

    /**
     * Request codes that let onActivityResult tell whether the decline confirmation or the video
     * screen is answering.
     */
    static final int DECLINE_REQUEST = 1;
    static final int VIDEO_REQUEST = 2;

    /**
     * Set once in onCreate and then read by the button handlers, the receiver and
     * onActivityResult; the subclass shares it.
     */
    protected PagingMessage mPaging;
    private BroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_page);
        mLogger = LoggerFactory.getLogger(TAG);

        Cursor c = queryPaging(getIntent());
        // A paging that is no longer stored, or a missing extra, yields no row. The activity then
        // closes before any listener or receiver is made, so mReceiver stays null and onStart and
        // onStop skip it.
        if (c == null || c.getCount() == 0) {
            mLogger.warn("onCreate(), paging not found, closing");
            if (c != null) c.close();
            finish();
            return;
        }
        mPaging = SPAGlobal.getSPATransport().convertFromCursor(c);
        c.close();

        ((TextView) findViewById(R.id.paging_display_text)).setText(mPaging.getDisplayTekst());
        ((TextView) findViewById(R.id.paging_alarm_type)).setText(mPaging.getAlarmSoort());
        ((TextView) findViewById(R.id.paging_client_name)).setText(mPaging.getBewonersNaam());
        ((TextView) findViewById(R.id.paging_client_address)).setText(mPaging.getAdres());
        ((TextView) findViewById(R.id.paging_callback_number)).setText(mPaging.getTerugBelNummer());

        findViewById(R.id.paging_accept_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept(acceptResponse());
            }
        });
        findViewById(R.id.paging_decline_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askDecline();
            }
        });
        // Only VIOS pagings get the video button shown. Its screen returns a result code that
        // onActivityResult turns into an accept or a decline.
        if (mPaging.isVIOSAlarm()) {
            View video = findViewById(R.id.paging_video_button);
            video.setVisibility(View.VISIBLE);
            video.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(IncomingPageActivity.this, ShowVideoActivity.class);
                    in.putExtra(ShowVideoActivity.VIDEO_URL, mPaging.getVios2UrlLive());
                    in.putExtra(ShowVideoActivity.PAGING_ID, mPaging.getId());
                    startActivityForResult(in, VIDEO_REQUEST);
                }
            });
        }

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without an id extra reads as -1, so it matches only if this paging's
                // id is -1.
                if (intent.getIntExtra("id", -1) == mPaging.getId()) {
                    mLogger.debug("Paging was handled elsewhere, closing");
                    finish();
                }
            }
        };
    }

    /**
     * The paging this screen shows: the one whose paging id is passed as PAGING_INDEX.
     */
    protected Cursor queryPaging(Intent in) {
        return getContentResolver().query(PagingContentProvider.URI_PAGINGS, null, "p_id = ?",
                new String[]{String.valueOf(in.getIntExtra("PAGING_INDEX", -1))}, null);
    }

    protected String acceptResponse() {
        return Constants.ANALYTICS_PAGING_RESPONSE_ACCEPT_IMMEDIATE;
    }

    protected String declineResponse() {
        return Constants.ANALYTICS_PAGING_RESPONSE_DECLINE_IMMEDIATE;
    }

    void accept(String response) {
        Answers.getInstance().logCustom(new CustomEvent(Constants.ACCEPTED_PAGING_MESSAGE)
                .putCustomAttribute(Constants.ANALYTICS_PAGING_RESPONSE, response));
        SPAGlobal.getSPATransport().acceptPagingMessage(mPaging, this);
        // isEmpty is true for null as well as for an empty string, so only a paging with a
        // callback number triggers the call. The call always comes after the accept has been
        // handed to the transport.
        if (!TextUtils.isEmpty(mPaging.getTerugBelNummer())) {
            SPAGlobal.getSPATransport().makePhoneCall(mPaging);
        }
    }

    void askDecline() {
        Intent in = new Intent(this, DeviceCheckoutActivity.class);
        in.putExtra("action", DeviceCheckoutActivity.FUNCTIONALITY_DECLINE_ALARM);
        startActivityForResult(in, DECLINE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The decline is sent only when the confirmation screen returned data with decline_result
        // true. No result data, or a false flag, leaves the paging untouched; the result code is
        // not looked at for this request.
        if (requestCode == DECLINE_REQUEST && data != null && data.getBooleanExtra("decline_result", false)) {
            Answers.getInstance().logCustom(new CustomEvent(Constants.DECLINED_PAGING_MESSAGE)
                    .putCustomAttribute(Constants.ANALYTICS_PAGING_RESPONSE, declineResponse()));
            SPAGlobal.getSPATransport().declinePagingMessage(mPaging, this);
        } else if (requestCode == VIDEO_REQUEST && resultCode == Constants.VIDEOREQUEST_CALL) {
            accept(videoAcceptResponse());
        } else if (requestCode == VIDEO_REQUEST && resultCode == Constants.VIDEOREQUEST_DECLINE) {
            // Declining from the video screen still goes through the confirmation screen rather
            // than declining at once.
            askDecline();
        }
    }

    protected String videoAcceptResponse() {
        return acceptResponse();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Because the receiver is registered only while the activity is started, a handled
        // broadcast sent while the screen is stopped does not close it.
        if (mReceiver != null) {
            registerReceiver(mReceiver, new IntentFilter(SPASystemService.ALARM_HANDLED_INTENT));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }
}
