package nl.garnerio.spa;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Full-screen popup that reports a connectivity state passed in the "action" intent extra.
 * Subclasses handle their own actions first and hand everything else to handleIntentCall here.
 */
public class BaseConnectivityStateActivity extends Activity {

	protected static Logger mLogger = null;
	private final String TAG = this.getClass().getSimpleName();
	
	// Possible actions that are passed the Intent
	
	static final int FUNCTIONALITY_LOST_CONNECTION = 1;
	static final int FUNCTIONALITY_GOT_CONNECTION = 2;

	static final int FUNCTIONALITY_NO_CONNECTION = 3;
	static final int FUNCTIONALITY_NO_WIFI_ENABLED = 4;
	static final int FUNCTIONALITY_NO_WIFI_CONNECTED = 5;
	
	static final int FUNCTIONALITY_WIFI_CONNECTED = 6;
	static final int FUNCTIONALITY_NO_DATA_CONNECTIVITY = 7;
	
	int passedAction;
	
	Button okButton;
	TextView textTextView;
	// Disabled while the popup exists, re-enabled in onDestroy.
	private KeyguardManager.KeyguardLock keyLock;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);
        
    	// GEEN TITEL OP DEZE ACTIVITY
    	requestWindowFeature(Window.FEATURE_NO_TITLE); 

        //Create logger
        mLogger = LoggerFactory.getLogger(TAG);	        

        //Save passed action from intent
        passedAction = getIntent().getIntExtra("action", -1);

        // Must stay after requestWindowFeature, because requesting a window feature once content
        // is set throws an AndroidRuntimeException.
        setContentView(R.layout.activity_no_connectivity);
        
        // Wakes the screen, shows the popup above the lock screen and keeps the screen on while it
        // is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
        					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
        
        // Besides the window flags, a keyguard lock named after this class is used to disable the
        // keyguard itself until the popup is destroyed.
        KeyguardManager keyMgr = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE); 
        keyLock = keyMgr.newKeyguardLock(TAG); 
        keyLock.disableKeyguard();
        
    	// Touches outside the window do not close it; the user has to press the button.
    	setFinishOnTouchOutside(false);
    	
    	// Views are looked up after setContentView and before handleIntentCall, which writes to
    	// them.
    	okButton = this.findViewById(R.id.no_connectivity_accept_button);
    	textTextView = this.findViewById(R.id.no_connectivity_message_textview);

    	//Depending on the passed action, we will have to do different things
    	handleIntentCall();
    }    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        keyLock.reenableKeyguard();
    }
    
    /**
     * Method that will handle all calls that were passed to this activity via the intent.
     * For every different case we have to update different values in the UI so it becomes very convenient
     * to set them in a central way.
     */
    protected void handleIntentCall() {
    	
    	// A missing "action" extra arrives as -1 and ends up in default. GOT_CONNECTION and
    	// WIFI_CONNECTED close the popup at once because there is nothing to report.
    	// LOST_CONNECTION and NO_CONNECTION are not handled here, so they reach default unless a
    	// subclass takes them first.
    	switch (passedAction) {
		
    		case FUNCTIONALITY_GOT_CONNECTION:
    			mLogger.debug("Received FUNCTIONALITY_GOT_CONNECTION");
    			finish();
    			break;

    		case FUNCTIONALITY_WIFI_CONNECTED:
    			mLogger.debug("Received FUNCTIONALITY_WIFI_CONNECTED");
    			finish();
    			break;
    			
    		case FUNCTIONALITY_NO_WIFI_ENABLED:
    			mLogger.debug("Received FUNCTIONALITY_NO_WIFI_ENABLED");
    			textTextView.setText((Html.fromHtml(getString(R.string.no_wifi_enabled_message))));
    			okButton.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		        		
		        		mLogger.debug("NoWifiEnabled, onClick() okButton");
		        		finish();
		            }
		        });
    			//We also want to vibrate to notify the user
    			vibrate();
    			break;
    			
    		case FUNCTIONALITY_NO_WIFI_CONNECTED:
    			mLogger.debug("Received FUNCTIONALITY_NO_WIFI_CONNECTED");

    			textTextView.setText((Html.fromHtml(getString(R.string.no_wifi_connected_message))));
    			okButton.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		        		
		        		mLogger.debug("NoWifiConnected, onClick() okButton");
		        		finish();
		            }
		        });

    			//We also want to vibrate to notify the user
    			vibrate();
    			break;
    			
     		case FUNCTIONALITY_NO_DATA_CONNECTIVITY:
    			mLogger.debug("Received FUNCTIONALITY_NO_DATA_CONNECTIVITY");
    			textTextView.setText((Html.fromHtml(getString(R.string.no_data_connectivity_message))));
    			okButton.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		        		
		        		mLogger.debug("NoDataConnected, onClick() okButton");
		        		finish();
		            }
		        });
    			//We also want to vibrate to notify the user
    			vibrate();
    			break;

    		default:
    			mLogger.error("Default case BaseConnectivityState, this state should never be reached!");
    			break;
    	}
    }    
    
	/**
	 * Vibrates once if the device has a vibrator, otherwise only logs a warning.
	 */
	void vibrate() {
		
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if(v.hasVibrator()) {
			// The pattern alternates off and on times in ms, starting with no delay: three 700 ms
			// pulses with 500 ms pauses, 3600 ms in all. A repeat index of -1 plays it once.
			long[] pattern = {0, 700, 500, 700, 500, 700, 500};
			
			v.vibrate(pattern, -1);
		}
		else {
			mLogger.warn("vibrate(), actually no vibrator available :(");
		}
	}    
}
