/*
 * Confirmation dialog, shown over the lock screen, for checking the device in, checking it out or
 * declining an alarm. onCreate reads the action and a showbuttons flag from the intent, builds a
 * 15-second countdown for that action and wires the accept and decline buttons. A tap cancels the
 * countdown and acts, while letting it run out performs a default response. Check-in and check-out
 * go through the SPATransport singleton, and the decline action returns its answer to the caller
 * as an activity result. Without connectivity the dialog closes at once and hands over to the
 * transport's connectivity popups.
 */
package nl.garnerio.spa;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceCheckoutActivity extends Activity {

    static final int FUNCTIONALITY_CHECK_IN = 1;
    static final int FUNCTIONALITY_CHECK_OUT = 2;
    static final int FUNCTIONALITY_DECLINE_ALARM = 3;
    
    /**
     * Milliseconds, so the countdown runs 15 seconds and ticks once per second.
     */
    static final int DEFAULT_TIMER_DURATION = 15000;
    static final int DEFAULT_TIMER_INTERVAL = 1000;
    
	/**
	 * One of the three FUNCTIONALITY codes, or -1 when the intent has no action extra; any other
	 * value leaves both buttons unbound.
	 */
	private int passedAction;
	private final String TAG = this.getClass().getSimpleName();
	private static Logger mLogger = null;
	
	//UI controls	
	private Button okButton;
	private Button cancelButton;
	private TextView remainingTime;
	private TextView textTextView;

	private CountDownTimer countDownTimer = null;
	/**
	 * When false, the button row is hidden and only the countdown can respond.
	 */
	private boolean showButtons = true;
	// Disabled while the dialog exists, re-enabled in onDestroy.
	private KeyguardManager.KeyguardLock keyLock;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);
        
    	// GEEN TITEL OP DEZE ACTIVITY
    	requestWindowFeature(Window.FEATURE_NO_TITLE); 

        //Create logger
        mLogger = LoggerFactory.getLogger(TAG);	   
        mLogger.info("onCreate");
        
        //Save passed action from intent       
        passedAction = getIntent().getIntExtra("action", -1);
        showButtons = getIntent().getBooleanExtra("showbuttons", true);
        setContentView(R.layout.activity_checkout);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
        		WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ); 

        KeyguardManager keyMgr = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE); 
        keyLock = keyMgr.newKeyguardLock(TAG); 
        // Disables the keyguard with a lock named after this class until onDestroy re-enables it;
        // the window flags above handle waking the screen and showing over the lock screen.
        keyLock.disableKeyguard();
        
    	setFinishOnTouchOutside(false);
    	
    	//Setup the timer and register the given buttons
    	setupTimer(passedAction);
    	// The timer already exists but only starts at the end of onCreate, so this view is found
    	// before the first onTick writes to it.
    	remainingTime = this.findViewById(R.id.checkout_timer_textview);
    	
    	cancelButton = this.findViewById(R.id.checkout_decline_button);
    	okButton = this.findViewById(R.id.checkout_accept_button);
    	
    	textTextView = this.findViewById(R.id.checkout_message_textview);

    	SPATransport spatransport = SPAGlobal.getSPATransport();
    	// Without connectivity the dialog finishes and the timer is never started, so no response
    	// is sent automatically.
    	if(!spatransport.hasConnectivity()) {
    		mLogger.warn("No connection available ! Starting up ConnectivityStateActivity and closing down myself !");
    		finish();
    		
    		// Start with showing the current connectivity state
    		spatransport.checkConnectivityAndShowPopups(true);
    	}
    	else {
    		
    		// Check-in is the only action that vibrates.
    		if(passedAction == FUNCTIONALITY_CHECK_IN) {
    			
    			//We also want to vibrate to notify the user    			
				((SPAGlobal) getApplicationContext()).vibrate();
				
    			textTextView.setText((Html.fromHtml(getString(R.string.fragmentdialog_checkin_message))));
				cancelButton.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		        		
		        		mLogger.debug("checkin, onClick() cancelButton");

		        		// Each handler cancels the countdown before finishing, so onFinish cannot
		        		// send a second response after the user has chosen.
		        		stopCounter();
		        		finish();
		            }
		        });
				
				okButton.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		        		
		        		mLogger.debug("checkin, onClick() okButton");
		        		
		        		// true sends a check-in message; the checkout case passes false for a
		        		// check-out.
		        		SPAGlobal.getSPATransport().deviceCheckingInMessage(true);

		        		stopCounter();
		        		finish();
		            }
		        });
    		}
    		else if(passedAction == FUNCTIONALITY_CHECK_OUT) {
    			
    			textTextView.setText((Html.fromHtml(getString(R.string.fragmentdialog_checkout_message))));
    			cancelButton.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		        		
		        		mLogger.debug("checkout onClick() cancelButton");
		        		
		        		//Notify user has declined
		        		((SPAGlobal) getApplicationContext()).setUserDeclinedCheckout(true);
		        		
		        		stopCounter();
		        		finish();
		            }
		        });
				
				okButton.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		        		
		        		mLogger.debug("checkout onClick() okButton");
		        		
		        		// Accepting checkout sends the message and clears the declined flag that
		        		// the cancel button sets.
		        		SPAGlobal.getSPATransport().deviceCheckingInMessage(false);
		        		((SPAGlobal) getApplicationContext()).setUserDeclinedCheckout(false);

		        		stopCounter();
		        		finish();
		            }
		        });    			
    		}
    		else if (passedAction == FUNCTIONALITY_DECLINE_ALARM) {
    			
    			textTextView.setText((Html.fromHtml(getString(R.string.fragmentdialog_decline_message))));
    			cancelButton.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		        		
		        		mLogger.debug("decline onClick() cancelButton");
		        		
		        		stopCounter();		        		
		        		// Cancel reports false in decline_result and OK reports true, so the
		        		// caller reads the user's choice from the result extras.
		        		finishWithResult(false);
		        		
		        		finish();
		            }
		        });
				
				okButton.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		        		
		        		mLogger.debug("decline onClick() okButton");		        		
		        	
		        		stopCounter();
		        		finishWithResult(true);
		        		
		        		finish();
		            }
		        });    			    			
    		}
    		else {    			
    			mLogger.warn("Unknown action has been passed within Intent !!!");
    		}
    	}
    		
    	// Hiding the buttons does not stop the countdown; the default response still fires after
    	// 15 seconds.
    	if(!showButtons)
        	findViewById(R.id.checkout_buttons_layout).setVisibility(View.GONE);

	    //When there is connectivity, we start the timer. After 15 seconds, we automatically respond
	    if(spatransport.hasConnectivity()) {
	        startTimer();
	    }
		else {
			mLogger.warn("Seems like there is no connectivity....");
		}
	}
    
    /*
     * This method passes the boolean result back to the caller
     */
    private void finishWithResult(boolean result) {
    	
        Bundle conData = new Bundle();
        // Stored under decline_result with RESULT_OK, so even a false answer arrives as a
        // successful result.
        conData.putBoolean("decline_result", result);
      
        Intent intent = new Intent();
        intent.putExtras(conData);
        setResult(RESULT_OK, intent);
        this.finish();        	
    }
    
    
    private void setupTimer(final int functionality) {
    	
    	//The countdowntimer will simulate after X seconds that the user pressed the button
    	//with the given functionality
    	countDownTimer = new CountDownTimer(DEFAULT_TIMER_DURATION, DEFAULT_TIMER_INTERVAL) {

    	     // Integer division truncates, so 14,500 ms remaining shows as 14.
    	     public void onTick(long millisUntilFinished) {
    	    	 
    	         //Show remaining time in seconds
    	         String text = String.valueOf(millisUntilFinished / 1000);
    	         remainingTime.setText(text);
    	     }

    	     public void onFinish() {
    	    	 
    	         // Default responses when time runs out: check-in and check-out send their
    	         // message, while decline returns false, the same as the cancel button. An unknown
    	         // code sends nothing and only closes the dialog.
    	         switch (functionality) {
	 				case FUNCTIONALITY_CHECK_IN:
	 					SPAGlobal.getSPATransport().deviceCheckingInMessage(true);
	 					break;
	 					
	 				case FUNCTIONALITY_CHECK_OUT:
	 					SPAGlobal.getSPATransport().deviceCheckingInMessage(false);
	 					break;
	 					
	 				case FUNCTIONALITY_DECLINE_ALARM:
	 					finishWithResult(false);
	 					break;
    	         }
    	         
    	         finish();
    	     }
    	  };
    }
    
    private void startTimer() {
    	
		mLogger.debug("startTimer(), starting timer");
    	
    	// onCreate calls setupTimer before this, so the null branch is only a guard.
    	if(countDownTimer != null) 
    		countDownTimer.start();
    	else 
    		mLogger.warn("startTimer(), cannot start Timer, it's value is NULL");    	
    }
    
    private void stopCounter() {
    	
		//Logging and canceling of the counter
		mLogger.debug("stopTimer(), stopping timer");

		if(countDownTimer != null) countDownTimer.cancel();
		else mLogger.warn("stopTimer(), cannot stop Timer, it's value is NULL");    	
    }

    //Override the back button so that it does nothing
    @Override
    public void onBackPressed() {
    	//Nothing to do here
    }

    @Override
    protected void onResume() {
        super.onResume();
    }    
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with disableKeyguard in onCreate, so the keyguard stays off for the dialog's whole
        // lifetime.
        keyLock.reenableKeyguard();
    }
}
