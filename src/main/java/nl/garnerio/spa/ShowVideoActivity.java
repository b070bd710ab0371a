package nl.garnerio.spa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import nl.garnerio.lib.videolib.MJpegVideoView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows a video stream and returns the user's choice as the result code: 1 for accept, 2 for
 * decline. It also closes itself when an ALARM_HANDLED broadcast arrives for the same paging id.
 */
public class ShowVideoActivity extends AppCompatActivity implements MJpegVideoView.VideoSurfaceReadyListener
{
    //The tag
    private final String TAG = this.getClass().getSimpleName();
    //The logger
    private static Logger mLogger = null;
    //The videoView object
    private MJpegVideoView mVideoView = null;
    //The streamLocation
    private String mStreamlocation = null;
    /**
     * The video url.
     */
    public static final String VIDEO_URL = "video_url";
    /**
     * The paging_id.
     */
    public static final String PAGING_ID = "paging_id";
    //The Paging_Id
    private static int mPaging_id;
    /**
     * Filter for the ALARM_HANDLED broadcast.
     */
    private IntentFilter mIntentFilter;
    /**
     * The ACTION_ALARM_HANDLED custom broadcast receiver will react on this broadcast
     */
    private BroadcastReceiver mReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_video);

        //Start the logger
        mLogger = LoggerFactory.getLogger(TAG);
        mLogger.info("ShowActivity Started.");

        //Retrieve the intent that started this activity
        Intent in = getIntent();

        //The streamLocation to play, retrieved from the intent
        mStreamlocation = in.getStringExtra(VIDEO_URL);

        //Retrieve pagingID from intent
        mPaging_id = in.getIntExtra(PAGING_ID, -1);

        //Start the videoView
        mVideoView = findViewById(R.id.video_view);

        // The stream location and ready listener are set only when the layout holds the view.
        // Without the view, neither onResume nor the ready callback can start playback.
        if(mVideoView != null)
        {
            //Set the background of the videoView (not unimportant!!), to transparent
            mVideoView.setBackgroundColor(Color.TRANSPARENT);//hide background image

            //Set the stream location
            mVideoView.setStreamLocation(mStreamlocation);

            //Set the readyListener
            mVideoView.setVideoReadyListener(this);
        }

        //The callback button
        ImageButton call = findViewById(R.id.button_show_video_accept);
        if(call != null)
        {
            //Set an event listener for the button
            call.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    //Inform the user
                    mLogger.info("Show video. call button clicked");

                    //Returns user intent ALLOW (=1) code.
                    setResult(Constants.VIDEOREQUEST_CALL);

                    //Destroy the current activity
                    finish();
                }
            });
        }

        //The decline button
        ImageButton decline = findViewById(R.id.button_show_video_decline);
        if(decline != null)
        {
            //Set an event listener for the button
            decline.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    //Inform the user
                    mLogger.info("Show video. decline button clicked");

                    //Returns user intent DECLINE (=2) code.
                    setResult(Constants.VIDEOREQUEST_DECLINE);

                    //Destroy the current activity
                    finish();
                }
            });
        }

        //If an earlier alarm was handled while the video was still playing, i.e. the user didn't press
        //either Allow nor Decline, then this custom broadcast receiver will kill the current video activity
        mReceiver = new BroadcastReceiver()
        {
            // Only a broadcast whose "id" extra equals the paging id finishes the activity. A
            // missing extra reads as -1, so it matches an activity started without a paging id.
            @Override
            public void onReceive(Context context, Intent intent)
            {
                //Check if the broadcast has the correct intent
                if (intent.getAction().equals("nl.garnerio.spa.intent.action.ALARM_HANDLED"))
                {
                    //Check if the broadcast has the correct paging_Id
                    if(intent.getIntExtra("id", -1) == mPaging_id)
                    {
                        mLogger.debug("Alarm was handled while video was playing, dismissing activity");

                        //Finish current (video) activity
                        finish();
                    }
                }
            }
        };

        //Retrieve and set intents we're interested in
        mIntentFilter = new IntentFilter();
        // The receiver is registered in onStart and unregistered in onStop, so a handled alarm
        // only closes the activity while it is started.
        mIntentFilter.addAction("nl.garnerio.spa.intent.action.ALARM_HANDLED");
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        Log.d(TAG, "ShowVideoActivty onResume called");

        //If an url string was passed into this activty (mStreamlocation), playback of the video will start
        if ((!TextUtils.isEmpty(mStreamlocation)) && (mVideoView != null))
        {
            //Check for data connectivity before loading the video
            if(SPAGlobal.getSPATransport().hasDataConnectivity())
            {
                //Start Playing the stream !!
                mVideoView.startPlaying();
            }
            else
            {
                 /*
                 * Inform the user about no data connectivity, show dialog
                 */
                Log.e(TAG, "onResume: No data connectivity, showing dialog!");
                // Without data connectivity, the connectivity screen opens as a new task with
                // action extra 7 and no recents entry. This activity then finishes without setting
                // a result.
                Intent in = new Intent(this, BaseConnectivityStateActivity.class);
                in.putExtra("action", BaseConnectivityStateActivity.FUNCTIONALITY_NO_DATA_CONNECTIVITY);
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(in);

                finish();
            }
        }
    }

    @Override
    protected void onPause()
    {
        // Stopping before super.onPause closes the stream whenever the activity leaves the
        // foreground; onResume starts it again.
        Log.d(TAG, "ShowVideoActivity onPause called");

        //Check if a videoView instance is available
        if(mVideoView != null)
        {
            //Stop playing stream and close the connection !!
            mVideoView.stopPlaying();
        }

        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        mLogger.debug("onStop(), , unregistering custom ALARM_HANDLED receiver");
        //Unregister the custom ALARM_HANDLED intent receiver
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        mLogger.debug("onStart(), registering custom ALARM_HANDLED receiver");
        //Register custom ALARM_HANDLED intent receiver
        registerReceiver(mReceiver, mIntentFilter);
    }

    /**
     * Restores nothing and does not call super. onCreate rebuilds the stream location and paging
     * id from the intent.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {

    }

    /**
     * Saves nothing and does not call super, so no view state is kept when the activity is
     * recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {

    }


    /**
     * Called by the video view once its surface reports ready. Playback is started here as well as
     * in onResume, and only when a stream location was given.
     */
    @Override
    public void onVideoViewReady()
    {
        //If an url string was passed into this activty, playback of the video will start
        if (!TextUtils.isEmpty(mStreamlocation))
        {
            //Start Playing the stream !!
            mVideoView.startPlaying();
        }
    }
}
