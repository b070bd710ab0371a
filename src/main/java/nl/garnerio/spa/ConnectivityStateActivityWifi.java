/*
 * Connectivity popup that adds two gateway states to the base class's handling. Each case sets an
 * HTML-formatted message, binds the OK button to close the popup and vibrates. Acknowledging the
 * lost-connection and no-connection popups also reports an Answers custom event, whose attribute
 * tells which of the two it was. Any other action code falls through to the base class.
 */
package nl.garnerio.spa;

import android.text.Html;
import android.view.View;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class ConnectivityStateActivityWifi extends BaseConnectivityStateActivity {

	private final String TAG = this.getClass().getSimpleName();
	
	// Possible actions that are passed the Intent
	static final int FUNCTIONALITY_NO_GATEWAY_REACHABLE = 100;
	/**
	 * Values from 100 up keep these codes apart from the base class's codes 1 to 7, so this switch
	 * and the base switch never claim the same value.
	 */
	static final int FUNCTIONALITY_PREFIX_MISSING = 101;
	
    protected void handleIntentCall() {

    	switch (passedAction) {
	
    		case FUNCTIONALITY_LOST_CONNECTION:
    			mLogger.debug("Received FUNCTIONALITY_LOST_CONNECTION");
				textTextView.setText((Html.fromHtml(getString(R.string.no_internet_connectivity_message))));
				okButton.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		        		mLogger.debug("Connectionlost, onClick() okButton");
		        		// Event name and attribute key are both ANALYTICS_NO_CONNECTIVITY; the
		        		// HEALTHCHECK_FAILED value marks a dismissed lost-connection popup.
		        		Answers.getInstance().logCustom(new CustomEvent(Constants.ANALYTICS_NO_CONNECTIVITY)
		        			.putCustomAttribute(Constants.ANALYTICS_NO_CONNECTIVITY, Constants.ANALYTICS_NO_CONNECTIVITY_HEALTHCHECK_FAILED));
		        		finish();
		            }
		        });
				
				//We also want to vibrate to notify the user
				vibrate();
    			break;
		
    		case FUNCTIONALITY_NO_CONNECTION:
    			mLogger.debug("Received FUNCTIONALITY_NO_CONNECTION");
    			textTextView.setText((Html.fromHtml(getString(R.string.no_messaging_possible_message))));
    			okButton.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		        		mLogger.debug("Noconnection, onClick() okButton");
		        		// Same event as the lost-connection case, told apart only by the
		        		// USER_ACKNOWLEDGED attribute value.
		        		Answers.getInstance().logCustom(new CustomEvent(Constants.ANALYTICS_NO_CONNECTIVITY)
		        			.putCustomAttribute(Constants.ANALYTICS_NO_CONNECTIVITY, Constants.ANALYTICS_NO_CONNECTIVITY_USER_ACKNOWLEDGED));
		        		finish();
		            }
		        });
    			//We also want to vibrate to notify the user
    			vibrate();
    			break;
    			
    		// Unlike the two cases above, dismissing this popup or the prefix popup sends no
    		// analytics event.
    		case FUNCTIONALITY_NO_GATEWAY_REACHABLE:
    			mLogger.debug("Received FUNCTIONALITY_NO_GATEWAY_REACHABLE");

    			textTextView.setText((Html.fromHtml(getString(R.string.no_gateway_reachable_message))));
    			okButton.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		        		
		        		mLogger.debug("NoWifiConnected, onClick() okButton");
		        		finish();
		            }
		        });

    			//We also want to vibrate to notify the user
    			vibrate();
    			break;
    			
     		case FUNCTIONALITY_PREFIX_MISSING:
    			mLogger.debug("Received FUNCTIONALITY_PREFIX_MISSING");
    			textTextView.setText((Html.fromHtml(getString(R.string.no_gateway_prefix_available))));
    			okButton.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		        		
		        		mLogger.debug("NoPrefixAvailable, onClick() okButton");
		        		finish();
		            }
		        });
    			//We also want to vibrate to notify the user
    			vibrate();
    			break;

    		default:   			
    			// Codes not handled here, such as the Wi-Fi states 4 to 7, go to the base class,
    			// which closes the popup for connected states and logs an error for unknown ones.
    			super.handleIntentCall();
    			break;
    	}
    }
}
