/*
 * Inspects each incoming SMS broadcast and, when the body looks like a pager message, parses it
 * into a PagingSMS, passes it to the shared transport, aborts the broadcast and starts
 * SPASystemService with the page id. A multi-part message is joined before a quick
 * regular-expression check decides whether full parsing is tried. An exception thrown before the
 * abort is logged and leaves the broadcast to continue. handleIncomingRegularSMS forwards an
 * intent to a service class looked up by name, adding the receiver's result code.
 */
package nl.garnerio.spa;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMSReceiver extends BroadcastReceiver {

    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Static but reassigned from the instance TAG on every onReceive call.
     */
    private static Logger mLogger = null;

    public static final String ALARM_HANDLED_INTENT = "nl.garnerio.spa.intent.action.ALARM_HANDLED";

    private MediaPlayer receivedSMSPlayer;

    private TelephonyManager telephonyManager;

    /**
     * An apostrophe separates the fields of a pager SMS; the split in onReceive uses it.
     */
    private char SMS_DELIMITING_CHAR = '\'';

    private int NUMBER_MANDATORY_DELIMITING_CHARS = 7; //there are 8 fields in total

    private int NUMBER_MANDATORY_FIELDS_NEW_SMS = NUMBER_MANDATORY_DELIMITING_CHARS + 1;


    private static final int NOTIFICATION_ID = 42; // Arbitrary ID # for notification
    private Context mContext = null;

    private String ringtoneFireAlarm = "/brandalarm.mp3";
    private String ringtoneReception = "/receptieoproep.mp3";
    private String ringtoneAlarm = "/oproep.mp3";
    private String ringtoneAssistance = "/assistentieoproep.mp3";
    private String ringtonePhonecall = "/telefoon.mp3";
    private String ringtoneFrontDoor = "/voordeur.mp3";

    private int RINGTONE_VOLUME_STANDARD = 12;

    private int RINGTONE_VOLUME_DURING_CALL = 6;


    private int NUMBER_MANDATORY_FIELDS_REMOVE_SMS = 3;


    @Override
    public void onReceive(Context context, Intent intent) {

        // Kept so handleIncomingRegularSMS can start a service without being passed a context.
        mContext = context;

        mLogger = LoggerFactory.getLogger(TAG);

        mLogger.info("Received SMS Message !!! " + "Action: "
                + intent.getAction());

        Bundle bundle = intent.getExtras();
        SmsMessage[] msgs;
        String strMsgBody;
        String strMsgSrc;
        String strSrvcSrc;
        long srvcTime;

        // A broadcast without extras is ignored entirely.
        if (bundle != null) {
            //Telephony.Sms.Intents is only available from API level 19
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                msgs = SMSUtils.getMessagesFromIntent(intent);
            } else {
                msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            }

            // Joined parts use getDisplayMessageBody, while a single part uses getMessageBody.
            if (msgs.length > 1) {
                // Parsing long SMS message,
                StringBuilder fullMsg = new StringBuilder();
                for (SmsMessage aMsg : msgs) {
                    fullMsg.append(aMsg.getDisplayMessageBody());
                }
                strMsgBody = fullMsg.toString();
            } else {
                strMsgBody = msgs[0].getMessageBody();
            }

            //Sender details are taken from the first part only
            strMsgSrc = msgs[0].getOriginatingAddress();
            strSrvcSrc = msgs[0].getServiceCenterAddress();
            srvcTime = msgs[0].getTimestampMillis();

            mLogger.debug("Received SMS body : " + strMsgBody+ " from sender : " + strMsgSrc);

            //REGEX pattern to detect whether message is SPA related (fast on the spot filtering before full parsing)
            //Checks if string starts with 1 to 3 digits, a ', 1 or 2 digits, a ' and 1 or 2 digits,
            //followed by any characters (line breaks included)
            Pattern pattern = Pattern.compile("^\\d{1,3}'\\d{1,2}'\\d{1,2}.*", Pattern.DOTALL);
            // For example "12'3'45'rest" matches, while "1234'1'1" does not because the first
            // group allows at most three digits; DOTALL lets the trailing text span line breaks.
            Matcher m = pattern.matcher(strMsgBody);

            if (m.matches()) {


                //creates array of Strings from every character delimited until endcharacter
                String[] messageField = strMsgBody.split(String.valueOf(SMS_DELIMITING_CHAR));

                mLogger.debug("Found at least mandatory fields, lets parse them !");

                //create new PagingSMS object to hold the message details
                PagingSMS paging = new PagingSMS();

                try {

                    //parse the incoming SMS String array into the PagingSMS object
                    paging.parseSMS(messageField);

                    paging.setOriginatingAddress(strMsgSrc);
                    paging.setServicecenterAddress(strSrvcSrc);

                    paging.setServicecenterTime(srvcTime);
                    // Received time comes from the local clock and is separate from the
                    // service-centre timestamp set above.
                    paging.setReceivedTime(System.currentTimeMillis());
                    SPAGlobal.getSPATransport().processPagingMessage(paging);
                    mLogger.debug("Received SMS was for us, aborting broadcast NOW !");
                    // Reached only when parsing and processing succeeded; in an ordered broadcast
                    // this keeps the SMS from receivers of lower priority.
                    abortBroadcast();
                    Intent p = new Intent(context, SPASystemService.class);
                    p.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    p.setAction("spa.smsreceiver");
                    // The page id passed to the service is the one parseSMS set.
                    p.putExtra("smsId", paging.getId());
                    context.startService(p);
                } catch (Exception ex) {
                    mLogger.error("Error trying to parse received SMS : " + ex.toString());

                }
            }
            else {
                mLogger.info("Message not detected as a SPA message!");
            }
        }
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void handleIncomingRegularSMS(Intent intent) {
        Class c;
        try {
            // The service class is resolved by name at run time; if it cannot be found only an
            // error is logged and the intent is dropped.
            c = Class.forName("nl.garnerio.spa.SMSReceiverService");
            mLogger.info("Handling incoming SMS message(s)");
            intent.setClass(mContext, c);
            // Passes this receiver's current result code on to the service.
            intent.putExtra("result", getResultCode());
            mContext.startService(intent);
        } catch (ClassNotFoundException e) {
            mLogger.error("Failed to instantiate SMSReceiverService, not handling sms message");
        }
    }
}
