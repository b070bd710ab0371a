package nl.garnerio.spa;

import android.content.Intent;
import android.text.Html;
import android.view.View;

/**
 * Variant that also reports lost and absent connections. Any other action falls through to the
 * base handling.
 */
public class ConnectivityStateActivitySMS extends BaseConnectivityStateActivity {

	@Override
    protected void onNewIntent(Intent intent) {
    
    	mLogger.debug("entering onNewIntent");
    	// A later state replaces the shown one, or closes the popup.
    	setIntent(intent);
    	passedAction = intent.getIntExtra("action", -1);
    	handleIntentCall();
    }
    
	/**
	 * Due to this override, we *can* handle the back button on this screen.
	 * We will simply disable it !
	 */
	@Override
	public void onBackPressed() {
	    // Do nothing...  
	}
    
    protected void handleIntentCall() {
    	
    	switch (passedAction) {
			
    		case FUNCTIONALITY_LOST_CONNECTION:
    			mLogger.debug("Received FUNCTIONALITY_LOST_CONNECTION");
				textTextView.setText((Html.fromHtml(getString(R.string.no_connectivity_message))));
				okButton.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		        		
		        		mLogger.debug("Connectionlost, onClick() okButton");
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
		        		finish();
		            }
		        });
    			//We also want to vibrate to notify the user
    			vibrate();
    			break;
    			
    		default:
    			// Covers the base actions, such as closing on GOT_CONNECTION, and logs an error
    			// for unknown values.
    			super.handleIntentCall();
    			break;
    	}
    }
}
