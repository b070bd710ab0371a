/*
 * Holds a paging message that arrives as a GCM push rather than an SMS, adding an inex identifier
 * to the fields inherited from PagingMessage. Data comes in through parseMessage, which copies a
 * JSON payload into the inherited setters, or through convertFromCursor, which rebuilds the object
 * from the first row of a query; toContentValues goes the other way and builds the column map used
 * to store it. toContentValues and convertFromCursor share their column names, which differ from
 * the JSON keys in places (page_id becomes p_id), so a column renamed in one must be renamed in
 * the other. parseMessage sets neither paging state nor received time, so those keep whatever
 * value they already had when the message is stored.
 */
package nl.garnerio.spa;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class PagingWifi extends PagingMessage {
    /**
     * Stays null until the constructor, setInexId or parseMessage sets it; toContentValues writes
     * it as is, so a push without inex_id is stored with a NULL inex_id column.
     */
    private String inexId = null;

    /**
     * Only the logger is set, so every field keeps its default until parseMessage or
     * convertFromCursor fills it.
     */
    public PagingWifi(){

        //sets up logger
        mLogger = LoggerFactory.getLogger(TAG);
    }

    /**
     * Sets only the fields passed in; priority, fire alarm, alarm interval, the client details,
     * the callback fields and the vios2 URLs keep their defaults and are written as such by
     * toContentValues.
     */
    public PagingWifi(String InexId, int ID, int Operatie, int BeepCode,
                      String TerugBelNummer, String VoorloopLetters, String DisplayTekst, String AlarmSoort,
                      int PagingState) {

        // The logger must be set here because every other method logs through it without a null
        // check.
        mLogger = LoggerFactory.getLogger(TAG);
        this.inexId = InexId;
        this.id = ID;
        this.operatie = Operatie;
        this.beepcode = BeepCode;
        this.terugBelNummer = TerugBelNummer;
        this.voorloopLetters = VoorloopLetters;
        this.displayTekst = DisplayTekst;
        this.alarmSoort = AlarmSoort;
        this.pagingState = PagingState;
    }

    public String getInexId() {
        return inexId;
    }

    public void setInexId(String inexId) {
        this.inexId = inexId;
    }

    //parses a json GCM message, missing fields are only logged
    public void parseMessage(String receivedMessage) throws Exception{
        // The JSONObject constructor throws for a body that is not a JSON object, before any field
        // has been changed.
        JSONObject receivedObject = new JSONObject(receivedMessage);
        // Every key follows this pattern: isNull is true both for a missing key and for an
        // explicit JSON null, so either case leaves the current field value in place and only
        // logs. A key whose value cannot be converted makes the get call throw, leaving the fields
        // set so far changed and the later ones untouched.
        if(!receivedObject.isNull("inex_id")) {
            setInexId(receivedObject.getString("inex_id"));
        }
        else{
            mLogger.warn("Problem parsing GCM message, no available inex_id");
        }
        if(!receivedObject.isNull("page_id")) {
            setId(receivedObject.getInt("page_id"));
        }
        else {
            mLogger.warn("Problem parsing GCM message, no available page_id");
        }
        if(!receivedObject.isNull("operation")) {
            setOperatie(receivedObject.getInt("operation"));
        }
        else{
            mLogger.warn("Problem parsing GCM message, no available operation");
        }
        if(!receivedObject.isNull("beepcode")) {
            setBeepcode(receivedObject.getInt("beepcode"));
        }
        else {
            mLogger.warn("Problem parsing GCM message, no available beepcode");
        }
        if(!receivedObject.isNull("firealarm")) {
            setFirealarm(receivedObject.getInt("firealarm"));
        }
        else{
            mLogger.warn("Problem parsing GCM message, no available firealarm");
        }
        if(!receivedObject.isNull("priority")) {
            setPriority(receivedObject.getInt("priority"));
        }
        else {
            mLogger.warn("Problem parsing GCM message, no available priority");
        }

        if(!receivedObject.isNull("callbacknumber")) {
            setTerugBelNummer(receivedObject.getString("callbacknumber"));
        }
        else{
            mLogger.warn("Problem parsing GCM message, no available callbacknumber");
        }

        if(!receivedObject.isNull("letters")) {
            setVoorloopLetters(receivedObject.getString("letters"));
        }
        else{
            // Missing letters are logged at debug level only, as are alarm type and every field
            // from alarm interval on; the identifiers, codes, callback number and display text log
            // a warning instead.
            mLogger.debug("Problem parsing GCM message, no available letters");
        }

        if(!receivedObject.isNull("displaytext")) {
            setDisplayTekst(receivedObject.getString("displaytext"));
        }
        else{
            mLogger.warn("Problem parsing GCM message, no available displaytext");
        }

        if(!receivedObject.isNull("alarmtype")) {
            setAlarmSoort(receivedObject.getString("alarmtype"));
        }
        else{
            mLogger.debug("Problem parsing GCM message, no available alarmtype");
        }

        if(!receivedObject.isNull("alarminterval")) {
            setAlarminterval(receivedObject.getInt("alarminterval"));
        }
        else {
            mLogger.debug("Problem parsing GCM message, no available alarminterval");
        }

        if(!receivedObject.isNull("docinfo")) {
            setDocInfo(receivedObject.getString("docinfo"));
        }
        else{
            mLogger.debug("Problem parsing GCM message, no available docinfo");
        }
        if(!receivedObject.isNull("clientname")) {
            setBewonersNaam(receivedObject.getString("clientname"));
        }
        else{
            mLogger.debug("Problem parsing GCM message, no available clientname");
        }

        if(!receivedObject.isNull("clientaddress")) {
            setAdres(receivedObject.getString("clientaddress"));
        }
        else{
            mLogger.debug("Problem parsing GCM message, no available clientaddress");
        }
        if(!receivedObject.isNull("clientpostalcode")) {
            setPostCode(receivedObject.getString("clientpostalcode"));
        }
        else{
            mLogger.debug("Problem parsing GCM message, no available clientpostalcode");
        }

        if(!receivedObject.isNull("clientcity")) {
            setWoonPlaats(receivedObject.getString("clientcity"));
        }
        else{
            mLogger.debug("Problem parsing GCM message, no available clientcity");
        }

        if(!receivedObject.isNull("callbackinternal")) {
            setCallbackInternal(receivedObject.getString("callbackinternal"));
        }
        else{
            mLogger.debug("Problem parsing GCM message, no available callbackinternal");
        }


        if(!receivedObject.isNull("callbackexternal")) {
            setCallBackExternal(receivedObject.getString("callbackexternal"));
        }
        else{
            mLogger.debug("Problem parsing GCM message, no available callbackexternal");
        }

        if(!receivedObject.isNull("vios2_url_live")) {
            setVios2UrlLive(receivedObject.getString("vios2_url_live"));
        }
        else{
            mLogger.debug("Problem parsing GCM message, no available vios2_url_live");
        }

        if(!receivedObject.isNull("vios2_url_trigger")) {
            setVios2UrlTrigger(receivedObject.getString("vios2_url_trigger"));
        }
        else{
            mLogger.debug("Problem parsing GCM message, no available vios2_url_trigger");
        }


    }

    @Override
    public ContentValues toContentValues(){
        mLogger.debug("Entering toContentValues method");
        // Every column key is added to the map whether or not its field is set, so an update
        // written from this map overwrites all stored columns, including with NULL.
        ContentValues values = new ContentValues();
        values.put("inex_id", this.getInexId());
        values.put("p_id", this.getId());
        values.put("operation", this.getOperatie());
        values.put("beepcode", this.getBeepcode());
        values.put("firealarm", this.getFirealarm());
        values.put("priority", this.getPriority());

        // Text columns go through an explicit branch: the value when present, otherwise an SQL
        // NULL.
        if (this.getTerugBelNummer() != null) {
            values.put("callbacknumber", this.getTerugBelNummer());
        } else {
            values.putNull("callbacknumber");
        }

        if (this.getVoorloopLetters() != null) {
            values.put("letters", this.getVoorloopLetters());
        } else {
            values.putNull("letters");
        }

        // Display text is put without the branch; a null String put into ContentValues is still
        // stored as NULL.
        values.put("displaytext", this.getDisplayTekst());

        if (this.getAlarmSoort() != null) {
            values.put("alarmtype", this.getAlarmSoort());
        } else {
            values.putNull("alarmtype");
        }

        // Paging state is not filled by parseMessage, so this writes whatever state the object was
        // built or last set with.
        values.put("pagingstate", this.getPagingState());

        values.put("alarminterval", this.getAlarminterval());

        if (this.getBewonersNaam() != null) {
            values.put("clientname", this.getBewonersNaam());
        } else {
            values.putNull("clientname");
        }

        if (this.getAdres() != null) {
            values.put("clientadress", this.getAdres());
        } else {
            values.putNull("clientadress");
        }

        if (this.getPostCode() != null) {
            values.put("clientpostalcode", this.getPostCode());
        } else {
            values.putNull("clientpostalcode");
        }

        if (this.getWoonPlaats() != null) {
            values.put("clientcity", this.getWoonPlaats());
        } else {
            values.putNull("clientcity");
        }
        if (this.getDocInfo() != null) {
            values.put("docinfo", this.getDocInfo());
        } else {
            values.putNull("docinfo");
        }
        if (this.getCallbackInternal() != null) {
            values.put("callbackinternal", this.getCallbackInternal());
        } else {
            values.putNull("callbackinternal");
        }

        if (this.getCallBackExternal() != null) {
            values.put("callbackexternal", this.getCallBackExternal());
        } else {
            values.putNull("callbackexternal");
        }

        // A received time of 0 is treated as unset and stored as NULL rather than as epoch
        // millisecond 0.
        if (this.getReceivedTime() != 0) {
            values.put("receivedtime", this.getReceivedTime());
        } else {
            values.putNull("receivedtime");
        }

        if (this.getVios2UrlLive() != null) {
            values.put("vios2urllive", this.getVios2UrlLive());
        } else {
            values.putNull("vios2urllive");
        }


        if (this.getVios2UrlTrigger() != null) {
            values.put("vios2urltrigger", this.getVios2UrlTrigger());
        } else {
            values.putNull("vios2urltrigger");
        }

        mLogger.debug("Done in toContentValues method");
        return values;
    }

    @Override
    //conversion from cursor object to paging object
    public void convertFromCursor(Cursor cursor) {
        mLogger.debug("convertFromCursor(), starting conversion !");
        // Only the first row is read, whatever position the cursor was at; an empty cursor leaves
        // every field unchanged and is only logged. The cursor is not closed here, so its owner
        // must close it.
        if (cursor.moveToFirst()) {

            // getColumnIndex returns -1 for a column the query did not select, and the following
            // get call then fails, so the query must include every column named below.
            this.setInexId(cursor.getString(cursor.getColumnIndex("inex_id")));

            // _id is the database row id, kept apart from p_id, the page id carried in the message
            // itself.
            this.setDb_id(cursor.getInt(cursor.getColumnIndex("_id")));

            this.setId(cursor.getInt(cursor.getColumnIndex("p_id")));

            this.setOperatie(cursor.getInt(cursor.getColumnIndex("operation")));

            this.setBeepcode(cursor.getInt(cursor.getColumnIndex("beepcode")));

            this.setPriority(cursor.getInt(cursor.getColumnIndex("priority")));

            this.setTerugBelNummer(cursor.getString(cursor.getColumnIndex("callbacknumber")));

            this.setVoorloopLetters(cursor.getString(cursor.getColumnIndex("letters")));

            this.setDisplayTekst(cursor.getString(cursor.getColumnIndex("displaytext")));

            this.setAlarmSoort(cursor.getString(cursor.getColumnIndex("alarmtype")));

            this.setAlarminterval(cursor.getInt(cursor.getColumnIndex("alarminterval")));


            this.setBewonersNaam(cursor.getString(cursor.getColumnIndex("clientname")));

            this.setAdres(cursor.getString(cursor.getColumnIndex("clientadress")));

            this.setPostCode(cursor.getString(cursor.getColumnIndex("clientpostalcode")));

            this.setWoonPlaats(cursor.getString(cursor.getColumnIndex("clientcity")));

            this.setDocInfo(cursor.getString(cursor.getColumnIndex("docinfo")));

            this.setCallbackInternal(cursor.getString(cursor.getColumnIndex("callbackinternal")));

            this.setCallBackExternal(cursor.getString(cursor.getColumnIndex("callbackexternal")));

            this.setPagingState(cursor.getInt(cursor.getColumnIndex("pagingstate")));

            this.setReceivedTime(cursor.getLong(cursor.getColumnIndex("receivedtime")));

            this.setFirealarm(cursor.getInt(cursor.getColumnIndex("firealarm")));

            this.setVios2UrlLive(cursor.getString(cursor.getColumnIndex("vios2urllive")));

            this.setVios2UrlTrigger(cursor.getString(cursor.getColumnIndex("vios2urltrigger")));


        } else {
            mLogger.warn("convertfromcursor(), cursor seems empty !");
        }
        mLogger.debug("convertFromCursor(), conversion done !");
    }

}
