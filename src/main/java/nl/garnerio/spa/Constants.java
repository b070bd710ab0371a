/*
 * Shared constants: intent message texts, video-request response codes, and the event names,
 * attribute keys and values sent as Answers analytics events.
 */
package nl.garnerio.spa;

public class Constants {	
	
	//intent messages
    public static final String ACCEPTED_PAGING_MESSAGE = "Accepted paging message";
    public static final String DECLINED_PAGING_MESSAGE = "Declined paging message";
    public static final String ANSWERED_PAGING_MESSAGE = "Answered paging message";
    
    //video request response actions
    public static final int VIDEOREQUEST_CALL = 1;
    public static final int VIDEOREQUEST_DECLINE = 2;
    
    //Answers constants
    public static final String ANALYTICS_NO_CONNECTIVITY = "NoConnectivity";
    /**
     * Values for the NoConnectivity attribute of the event with the same name;
     * ConnectivityStateActivityWifi sends the first when a lost-connection popup is dismissed and
     * the second for a no-connection popup.
     */
    public static final String ANALYTICS_NO_CONNECTIVITY_HEALTHCHECK_FAILED = "NoConnectivityHealthcheckFailed";
    public static final String ANALYTICS_NO_CONNECTIVITY_USER_ACKNOWLEDGED = "NoConnectivityUserAcknowledged";
    
    /**
     * Attribute key for paging responses; the five values below split accept, decline and video
     * call into immediate and deferred variants.
     */
    public static final String ANALYTICS_PAGING_RESPONSE = "Response";
    public static final String ANALYTICS_PAGING_RESPONSE_ACCEPT_IMMEDIATE = "AcceptImmediate";
    public static final String ANALYTICS_PAGING_RESPONSE_ACCEPT_DEFERRED = "AcceptDeferred";
    public static final String ANALYTICS_PAGING_RESPONSE_VIDEOCALL_DEFERRED = "VideoCallDeferred";
    public static final String ANALYTICS_PAGING_RESPONSE_DECLINE_IMMEDIATE = "DeclineImmediate";
    public static final String ANALYTICS_PAGING_RESPONSE_DECLINE_DEFERRED = "DeclineDeferred";
}
