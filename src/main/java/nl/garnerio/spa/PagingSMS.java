/*
 * Builds a paging message from an SMS that is already split into a string array, turns it into
 * ContentValues for storage and restores it from a database cursor. parseSMS checks and copies the
 * fields by position, toContentValues maps each field to a column name, and convertFromCursor
 * reads the same column names back from the first row, so a column renamed in one of the two has
 * to be renamed in the other. The SMS transport extras, the originating and service-centre
 * addresses and the service-centre time, are kept here, not in the base class. Each constructor
 * assigns the static logger shared with the base class.
 */
package nl.garnerio.spa;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class PagingSMS extends PagingMessage {

    /**
     * SMS transport details, null or 0 until set; toContentValues writes NULL for them in that
     * state.
     */
    private String originatingAddress = null;
    private String servicecenterAddress = null;
    private long servicecenterTime = 0L;

    /**
     * Assigns the logger only; every field keeps its default until parseSMS, the setters or
     * convertFromCursor fill it.
     */
    public PagingSMS() {
        mLogger = LoggerFactory.getLogger(TAG);
    }

    /**
     * Sets the first eight message fields directly; firealarm, priority, the address fields and
     * both VIOS URLs keep their defaults, so firealarm and priority stay 0 until set.
     */
    public PagingSMS(int ID, int Operatie, int BeepCode, String TerugBelNummer, String VoorloopLetters, String DisplayTekst, String AlarmSoort, int PagingState) {
        mLogger = LoggerFactory.getLogger(TAG);
        id = ID;
        operatie = Operatie;
        beepcode = BeepCode;
        terugBelNummer = TerugBelNummer;
        voorloopLetters = VoorloopLetters;
        displayTekst = DisplayTekst;
        alarmSoort = AlarmSoort;
        pagingState = PagingState;
    }

    public String getOriginatingAddress() {
        return originatingAddress;
    }

    public void setOriginatingAddress(String originatingAddress) {
        this.originatingAddress = originatingAddress;
    }

    public String getServicecenterAddress() {
        return servicecenterAddress;
    }

    public void setServicecenterAddress(String servicecenterAddress) {
        this.servicecenterAddress = servicecenterAddress;
    }

    public long getServicecenterTime() {
        return servicecenterTime;
    }

    public void setServicecenterTime(long servicecenterTime) {
        this.servicecenterTime = servicecenterTime;
    }

    /**
     * Copies fields by array index: 0 id, 1 operatie, 2 beepcode, 3 firealarm, 4 priority, 5
     * terugBelNummer, 6 voorloopLetters, 7 displayTekst, 8 alarmSoort, 9 alarminterval, 10
     * docInfo, 11 to 14 bewonersNaam, adres, postCode and woonPlaats, 15 and 16 internal and
     * external callback, 17 VIOS trigger URL and 18 VIOS live URL; entries past 18 are ignored.
     * Each field is set as soon as it is read, so an exception on a later field leaves the earlier
     * ones already changed.
     */
    public void parseSMS(String[] receivedSMS) throws Exception {
        String DEBUGTAG = "parseSMS() : ";
        ArrayList<String> temp = new ArrayList<String>(Arrays.asList(receivedSMS));
        // Each pattern is applied with matches(), so it must cover the whole field: the ID takes 1
        // to 3 digits (0 to 999), operation and beepcode 1 or 2 digits (0 to 99); leading zeros
        // pass, so "007" becomes 7.
        Pattern idPattern = Pattern.compile("\\d{1,3}");
        Matcher idMatcher;
        Pattern idOperation = Pattern.compile("\\d{1,2}");
        Matcher operationMatcher;
        Pattern idBeepCode = Pattern.compile("\\d{1,2}");
        Matcher beepCodeMatcher;
        // At most one digit, so a valid firealarm value lies in 0-9; an empty field counts as 0.
        Pattern idFireAlarm = Pattern.compile("\\d{0,1}");
        Matcher fireAlarmMatcher;
        // Exactly one digit, 0 to 9; unlike firealarm, an empty field fails here.
        Pattern idPriority = Pattern.compile("\\d{1}");
        Matcher priorityMatcher;
        // Zero to five non-digit characters, so an empty field, spaces and punctuation pass while
        // "A1" or six letters throw.
        Pattern pattern_letters = Pattern.compile("\\D{0,5}");
        Matcher letters_matcher;
        // Base check, are the mandatory fields available in receivedSMS ? If not, throw an exception
        int numberFields = temp.size();
        // Only fields 0 to 2 are mandatory; a 3-field SMS leaves every other field at its current
        // value.
        if (numberFields < 3) {
            mLogger.error("Not minimum mandatory fields available in received SMS message !");
            throw new Exception("Not minimum mandatory fields available in received SMS message !");
        } else {
            mLogger.debug("Found " + numberFields + " fields in SMS message !");
            // Following loop will change all available data to SMS object
            for (int i = 0; i < numberFields; i++) {
                switch (i) {
                    case 0:
                        idMatcher = idPattern.matcher(temp.get(i));
                        if (!idMatcher.matches()) {
                            mLogger.warn(DEBUGTAG + "ID-field in received SMS does not contain integer !");
                            throw new Exception("ID-field in received SMS does not apply to expected pattern !");
                        }
                        setId(Integer.parseInt(temp.get(i)));
                        break;
                    case 1:
                        operationMatcher = idOperation.matcher(temp.get(i));
                        if (!operationMatcher.matches()) {
                            mLogger.warn(DEBUGTAG + "Operatie-field in received SMS does not contain integer !");
                            throw new Exception("Operatie-field in received SMS does not apply to expected pattern !");
                        }
                        setOperatie(Integer.parseInt(temp.get(i)));
                        break;
                    case 2:
                        beepCodeMatcher = idBeepCode.matcher(temp.get(i));
                        if (!beepCodeMatcher.matches()) {
                            mLogger.warn(DEBUGTAG + "Beepcode-field in received SMS does not contain integer !");
                            throw new Exception("Beepcode-field in received SMS does not not apply to expected pattern !");
                        }
                        setBeepcode(Integer.parseInt(temp.get(i)));
                        break;
                    case 3:
                        fireAlarmMatcher = idFireAlarm.matcher(temp.get(i));
                        if (!fireAlarmMatcher.matches()) {
                            mLogger.warn(DEBUGTAG + "Firealarm-field in received SMS does not contain integer !");
                            throw new Exception("Firealarm-field in received SMS does not not apply to expected pattern !");
                        }
                        // The pattern also accepts an empty string, which Integer.parseInt would
                        // reject, so that case is mapped to 0 explicitly.
                        setFirealarm(temp.get(i).isEmpty() ? 0 : Integer.parseInt(temp.get(i)));
                        break;
                    case 4:
                        priorityMatcher = idPriority.matcher(temp.get(i));
                        if (!priorityMatcher.matches()) {
                            mLogger.warn(DEBUGTAG + "Priority-field in received SMS does not contain integer !");
                            throw new Exception("Priority-field in received SMS does not not apply to expected pattern !");
                        }
                        setPriority(Integer.parseInt(temp.get(i)));
                        break;
                    case 5:
                        // Stored without a pattern check; an empty value here is one of the
                        // conditions for an evacuation alarm.
                        setTerugBelNummer(temp.get(i));
                        break;
                    case 6:
                        letters_matcher = pattern_letters.matcher(temp.get(i));
                        if (!letters_matcher.matches()) {
                            mLogger.warn(DEBUGTAG + "Letters-field in received SMS does not contain characters !");
                            throw new Exception("Letters-field in received SMS does not not apply to expected pattern !");
                        }
                        setVoorloopLetters(temp.get(i));
                        break;
                    case 7:
                        setDisplayTekst(temp.get(i));
                        break;
                    case 8:
                        setAlarmSoort(temp.get(i));
                        break;
                    case 9:
                        // This numeric field has no pattern check, so a non-numeric or empty value
                        // makes Integer.parseInt throw NumberFormatException, which leaves the
                        // method like the validation failures above, with fields 0 to 8 already
                        // set.
                        setAlarminterval(Integer.parseInt(temp.get(i)));
                        break;
                    case 10:
                        setDocInfo(temp.get(i));
                        break;
                    case 11:
                        setBewonersNaam(temp.get(i));
                        break;
                    case 12:
                        setAdres(temp.get(i));
                        break;
                    case 13:
                        setPostCode(temp.get(i));
                        break;
                    case 14:
                        setWoonPlaats(temp.get(i));
                        break;
                    case 15:
                        setCallbackInternal(temp.get(i));
                        break;
                    case 16:
                        setCallBackExternal(temp.get(i));
                        break;
                    case 17:
                        // A non-empty value in either VIOS URL makes isVIOSAlarm return true.
                        setVios2UrlTrigger(temp.get(i));
                        break;
                    case 18:
                        setVios2UrlLive(temp.get(i));
                        break;
                }
            }
        }
    }

    /**
     * Keys are the column names that convertFromCursor reads back. db_id is not put, so the map
     * carries no _id. Null strings become explicit NULL through putNull, and for the two long
     * times 0 means not set, so a receivedTime of 0 is stored as NULL, not as 0.
     */
    @Override
    public ContentValues toContentValues() {
        mLogger.debug("Entering toContentValues method");
        ContentValues values = new ContentValues();

        values.put("p_id", getId());
        values.put("operation", getOperatie());
        values.put("beepcode", getBeepcode());
        values.put("firealarm", getFirealarm());
        values.put("priority", getPriority());

        if (getTerugBelNummer() != null) {
            values.put("callbacknumber", getTerugBelNummer());
        } else {
            values.putNull("callbacknumber");
        }

        if (getVoorloopLetters() != null) {
            values.put("letters", getVoorloopLetters());
        } else {
            values.putNull("letters");
        }

        values.put("displaytext", getDisplayTekst());
        if (getAlarmSoort() != null) {
            values.put("alarmtype", getAlarmSoort());
        } else {
            values.putNull("alarmtype");
        }
        values.put("pagingstate", getPagingState());
        values.put("alarminterval", getAlarminterval());
        if (getBewonersNaam() != null) {
            values.put("clientname", getBewonersNaam());
        } else {
            values.putNull("clientname");
        }
        if (getAdres() != null) {
            values.put("clientadress", getAdres());
        } else {
            values.putNull("clientadress");
        }
        if (getPostCode() != null) {
            values.put("clientpostalcode", getPostCode());
        } else {
            values.putNull("clientpostalcode");
        }
        if (getWoonPlaats() != null) {
            values.put("clientcity", getWoonPlaats());
        } else {
            values.putNull("clientcity");
        }
        if (getDocInfo() != null) {
            values.put("docinfo", getDocInfo());
        } else {
            values.putNull("docinfo");
        }
        if (getCallbackInternal() != null) {
            values.put("callbackinternal", getCallbackInternal());
        } else {
            values.putNull("callbackinternal");
        }
        if (getCallBackExternal() != null) {
            values.put("callbackexternal", getCallBackExternal());
        } else {
            values.putNull("callbackexternal");
        }

        if (getVios2UrlLive() != null){
            values.put("vios2urllive",getVios2UrlLive());
        } else {
            values.putNull("vios2urllive");
        }

        if (getVios2UrlTrigger() != null) {
            values.put("vios2urltrigger",getVios2UrlTrigger());
        } else {
            values.putNull("vios2urltrigger");
        }

        if (getOriginatingAddress() != null) {
            values.put("originatingaddress", getOriginatingAddress());
        } else {
            values.putNull("originatingaddress");
        }
        if (getServicecenterAddress() != null) {
            values.put("servicecenteraddress", getServicecenterAddress());
        } else {
            values.putNull("servicecenteraddress");
        }
        // Longs cannot be null, so 0 takes the place of an absent value here.
        if (getServicecenterTime() != 0L) {
            values.put("servicecentertime", getServicecenterTime());
        } else {
            values.putNull("servicecentertime");
        }
        if (getReceivedTime() != 0L) {
            values.put("receivedtime", getReceivedTime());
        } else {
            values.putNull("receivedtime");
        }

        mLogger.debug("Done in toContentValues method");
        // Ready to use values
        return values;
    }

    /**
     * Reads only the row that moveToFirst lands on, whatever the cursor's position was; later rows
     * are ignored and the cursor is not closed here, so the caller keeps ownership. Every name
     * passed to getColumnIndex must be among the cursor's columns, and string columns holding NULL
     * come back as null, replacing the empty-string defaults.
     */
    @Override
    public void convertFromCursor(Cursor cursor) {
        mLogger.debug("convertFromCursor(), starting conversion !");
        // get all parts from the first row into this object
        if (cursor.moveToFirst()) {
            // _id fills db_id, the one column read here that toContentValues never writes.
            setDb_id(cursor.getInt(cursor.getColumnIndex("_id")));
            setId(cursor.getInt(cursor.getColumnIndex("p_id")));
            setOperatie(cursor.getInt(cursor.getColumnIndex("operation")));
            setBeepcode(cursor.getInt(cursor.getColumnIndex("beepcode")));
            setPriority(cursor.getInt(cursor.getColumnIndex("priority")));
            setTerugBelNummer(cursor.getString(cursor.getColumnIndex("callbacknumber")));
            setVoorloopLetters(cursor.getString(cursor.getColumnIndex("letters")));
            setDisplayTekst(cursor.getString(cursor.getColumnIndex("displaytext")));
            setAlarmSoort(cursor.getString(cursor.getColumnIndex("alarmtype")));
            setAlarminterval(cursor.getInt(cursor.getColumnIndex("alarminterval")));
            setBewonersNaam(cursor.getString(cursor.getColumnIndex("clientname")));
            setAdres(cursor.getString(cursor.getColumnIndex("clientadress")));
            setPostCode(cursor.getString(cursor.getColumnIndex("clientpostalcode")));
            setWoonPlaats(cursor.getString(cursor.getColumnIndex("clientcity")));
            setDocInfo(cursor.getString(cursor.getColumnIndex("docinfo")));
            setCallbackInternal(cursor.getString(cursor.getColumnIndex("callbackinternal")));
            setCallBackExternal(cursor.getString(cursor.getColumnIndex("callbackexternal")));
            setPagingState(cursor.getInt(cursor.getColumnIndex("pagingstate")));
            setOriginatingAddress(cursor.getString(cursor.getColumnIndex("originatingaddress")));
            setServicecenterAddress(cursor.getString(cursor.getColumnIndex("servicecenteraddress")));
            setServicecenterTime(cursor.getLong(cursor.getColumnIndex("servicecentertime")));
            setReceivedTime(cursor.getLong(cursor.getColumnIndex("receivedtime")));
            setFirealarm(cursor.getInt(cursor.getColumnIndex("firealarm")));
            setVios2UrlLive(cursor.getString(cursor.getColumnIndex("vios2urllive")));
            setVios2UrlTrigger(cursor.getString(cursor.getColumnIndex("vios2urltrigger")));
        } else {
            // With an empty cursor no field is changed; the object keeps whatever values it
            // already had.
            mLogger.warn("convertfromcursor(), cursor seems empty !");
        }
        mLogger.debug("convertFromCursor(), conversion done !");
    }
}
