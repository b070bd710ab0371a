package nl.garnerio.spa;

import android.content.Intent;
import android.telephony.SmsMessage;

/**
 * Reads the SMS parts out of an SMS_RECEIVED intent, for platforms without
 * Telephony.Sms.Intents (before API 19).
 */
public class SMSUtils {

    public static SmsMessage[] getMessagesFromIntent(Intent intent) {
        Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
        SmsMessage[] msgs = new SmsMessage[pdus.length];
        for (int i = 0; i < pdus.length; i++) {
            msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
        }
        return msgs;
    }
}
