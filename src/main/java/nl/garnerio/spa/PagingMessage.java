/*
 * Holds the decoded fields of one paging message and classifies it, with three predicates reading
 * the callback number, fire-alarm flag, priority and the two VIOS URLs to decide whether it is an
 * evacuation, silent or VIOS alarm. Concrete subclasses fill the fields, by parsing or from a
 * database cursor, and turn them back into ContentValues, so the getters and setters are the store
 * both paths share. The logger is a static field that a subclass constructor has to assign before
 * any predicate runs, because each predicate logs through it.
 */
package nl.garnerio.spa;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import org.slf4j.Logger;

/*
 * Abstract class, parent of object containing attributes of a paging-message/sms
 */

public abstract class PagingMessage {
    // Statics
    public static final int OPEN = 0;
    /**
     * Paging states 0 to 5 kept in pagingState; a new object starts as OPEN (0), and PagingSMS
     * stores the value as an int in the pagingstate column.
     */
    public static final int ANSWERED = 1;
    public static final int DECLINED = 2;
    public static final int HISTORY_ANSWERED = 3;
    public static final int HISTORY_DECLINED = 4;
    public static final int ACCEPTED = 5;
    // Attributes
    protected static Logger mLogger = null;
    /**
     * Taken from the runtime class, so in a PagingSMS this is "PagingSMS"; subclass constructors
     * pass it as the logger name to the static logger above, which is one field shared by every
     * instance and reassigned by each new object.
     */
    protected final String TAG = this.getClass().getSimpleName();
    /**
     * Database row key taken from the _id column by convertFromCursor, separate from id, which is
     * the message's own number parsed from the SMS.
     */
    private long db_id;
    protected int id;
    protected int operatie;
    protected int beepcode;
    /**
     * Text fields start as empty strings rather than null, so a fresh object passes the isEmpty
     * check in isEvacuationAlarm; setters and convertFromCursor can still store null here.
     */
    protected String terugBelNummer = "";
    protected String voorloopLetters = "";
    protected String displayTekst = "";
    protected String alarmSoort = "";
    protected int pagingState = OPEN;
    /**
     * Read by two predicates: exactly 1 marks a silent alarm and 0 is required for an evacuation,
     * so parsed values 2 to 9 make neither true.
     */
    private int firealarm;
    private int alarminterval = 0;
    private String bewonersNaam = "";
    private String adres = "";
    private String postCode = "";
    private String woonPlaats = "";
    private String docInfo = "";
    private String callbackInternal = "";
    private String callBackExternal = "";
    /**
     * 0 means not set; PagingSMS stores NULL instead of 0 in that case.
     */
    private long receivedTime = 0L;
    /**
     * Only priority 1 can make an evacuation alarm.
     */
    private int priority;
    private String vios2_url_live = "";
    private String vios2_url_trigger = "";

    /*
        Getters and setters
     */
    public long getDb_id() {
        return db_id;
    }

    public void setDb_id(long db_id) {
        this.db_id = db_id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOperatie() {
        return operatie;
    }

    public void setOperatie(int operatie) {
        this.operatie = operatie;
    }

    public int getBeepcode() {
        return beepcode;
    }

    public void setBeepcode(int beepcode) {
        this.beepcode = beepcode;
    }

    public int getFirealarm() {
        return firealarm;
    }

    public void setFirealarm(int firealarm) {
        this.firealarm = firealarm;
    }

    public String getTerugBelNummer() {
        return terugBelNummer;
    }

    public void setTerugBelNummer(String terugBelNummer) {
        this.terugBelNummer = terugBelNummer;
    }

    public String getVoorloopLetters() {
        return voorloopLetters;
    }

    public void setVoorloopLetters(String voorloopLetters) {
        this.voorloopLetters = voorloopLetters;
    }

    public String getDisplayTekst() {
        return displayTekst;
    }

    public void setDisplayTekst(String displayTekst) {
        this.displayTekst = displayTekst;
    }

    public String getAlarmSoort() {
        return alarmSoort;
    }

    public void setAlarmSoort(String alarmSoort) {
        this.alarmSoort = alarmSoort;
    }

    public String getBewonersNaam() {
        return bewonersNaam;
    }

    public void setBewonersNaam(String bewonersNaam) {
        this.bewonersNaam = bewonersNaam;
    }

    public String getAdres() {
        return adres;
    }

    public void setAdres(String adres) {
        this.adres = adres;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getWoonPlaats() {
        return woonPlaats;
    }

    public void setWoonPlaats(String woonPlaats) {
        this.woonPlaats = woonPlaats;
    }

    public String getDocInfo() {
        return docInfo;
    }

    public void setDocInfo(String docInfo) {
        this.docInfo = docInfo;
    }

    public String getCallbackInternal() {
        return callbackInternal;
    }

    public void setCallbackInternal(String callbackInternal) {
        this.callbackInternal = callbackInternal;
    }

    public String getCallBackExternal() {
        return callBackExternal;
    }

    public void setCallBackExternal(String callBackExternal) {
        this.callBackExternal = callBackExternal;
    }

    public int getPagingState() {
        return pagingState;
    }

    public void setPagingState(int pagingState) {
        this.pagingState = pagingState;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(long time) {
        receivedTime = time;
    }

    public void setAlarminterval(int interval) {
        alarminterval = interval;
    }

    public int getAlarminterval() {
        return alarminterval;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * All three conditions must hold: an empty callback number, firealarm 0 and priority 1. For
     * example callback "", firealarm 0, priority 1 gives true, while the same message with
     * priority 2, or with callback "123", gives false.
     */
    public boolean isEvacuationAlarm() {
        boolean isEvacuationAlarm = false;
        mLogger.debug("isEvacuationAlarm() called !");
        mLogger.debug("isEvacuationAlarm(), values : terugbelnummer : " + getTerugBelNummer() + " firealarm : " + getFirealarm() + " priority : " + getPriority());
        //Evacuation = no callbacknumber and no firealarm and priority 1
        if (getTerugBelNummer().isEmpty() && getFirealarm() == 0 && getPriority() == 1) {
            isEvacuationAlarm = true;
            mLogger.debug("isEvacuationAlarm() returning : true");
        } else {
            mLogger.debug("isEvacuationAlarm() returning : false");
        }
        return isEvacuationAlarm;
    }

    /**
     * Only the fire-alarm flag counts, so callback number and priority don't matter here; since
     * evacuation needs firealarm 0, this and isEvacuationAlarm never both return true for the same
     * values.
     */
    public boolean isSilentAlarm() {
        boolean isSilentAlarm = false;
        mLogger.debug("isSilentAlarm() called !");
        mLogger.debug("isSilentAlarm(), values : terugbelnummer : " + getTerugBelNummer() + " firealarm : " + getFirealarm() + " priority : " + getPriority());
        //Silent alarm = firealarm flag set
        if (getFirealarm() == 1) {
            isSilentAlarm = true;
            mLogger.debug("isSilentAlarm() returning : true");
        } else {
            mLogger.debug("isSilentAlarm() returning : false");
        }
        return isSilentAlarm;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so URLs left null by convertFromCursor count as
     * empty; either URL alone is enough, for example trigger "x" with a null live URL gives true.
     */
    public boolean isVIOSAlarm(){
        boolean isViosAlarm = false;
        mLogger.debug("isSilentAlarm() called !");
        //VIOS alarm.. when trigger or url_live is not empty
        isViosAlarm = !TextUtils.isEmpty(getVios2UrlLive()) || !TextUtils.isEmpty(getVios2UrlTrigger());
        return  isViosAlarm;
    }

    public String getVios2UrlLive() {
        return vios2_url_live;
    }

    public void setVios2UrlLive(String vios2_url_live) {
        this.vios2_url_live = vios2_url_live;
    }

    public String getVios2UrlTrigger() {
        return vios2_url_trigger;
    }

    public void setVios2UrlTrigger(String vios2_url_trigger) {
        this.vios2_url_trigger = vios2_url_trigger;
    }

    /**
     * Implemented by subclasses to copy a stored row into these fields; PagingSMS defines which
     * row and which columns.
     */
    public abstract void convertFromCursor(Cursor cursor);

    /**
     * The reverse of convertFromCursor: subclasses map every field to its column name so the
     * message can be stored.
     */
    public abstract ContentValues toContentValues();
}
