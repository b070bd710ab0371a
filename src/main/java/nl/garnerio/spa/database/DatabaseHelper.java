/*
 * Defines the one SQLite table that stores paging messages and hands out a shared helper for
 * reaching it. The column name constants are public so that cursor adapters and queries use the
 * same names as the create statement. When the stored version differs from the code's version in
 * either direction, the table is dropped and rebuilt from the create string, so stored pagings do
 * not survive a version change.
 */
package nl.garnerio.spa.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database helper for the paging table.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
    //The tag
    private final String TAG = this.getClass().getSimpleName();
    //Logger instance
    private static Logger mLogger = null;

    /**
     * Database table.
     */
    public static final String TABLE_PAGINGS = "paging";
    // Database fields
    public static final String COLUMN_DB_ID = "_id";
    /**
     * These names are used both in the create statement and by callers reading cursors. A rename
     * changes an existing device's schema only after a version change rebuilds the table.
     */
    public static final String COLUMN_INEX_ID = "inex_id";
    public static final String COLUMN_PAGING_ID = "p_id";
    public static final String COLUMN_OPERATION = "operation";
    public static final String COLUMN_BEEPCODE = "beepcode";
    public static final String COLUMN_FIRE_ALARM = "firealarm";
    public static final String COLUMN_PRIORITY = "priority";
    public static final String COLUMN_CALLBACK_NUMBER = "callbacknumber";
    public static final String COLUMN_LETTERS = "letters";
    public static final String COLUMN_DISPLAY_TEXT = "displaytext";
    public static final String COLUMN_ALARM_TYPE = "alarmtype";
    public static final String COLUMN_CLIENT_NAME = "clientname";
    public static final String COLUMN_CLIENT_ADRESS = "clientadress";
    public static final String COLUMN_CLIENT_POSTAL_CODE = "clientpostalcode";
    public static final String COLUMN_CLIENT_CITY = "clientcity";
    public static final String COLUMN_DOCINFO = "docinfo";
    public static final String COLUMN_ALARM_INTERVAL = "alarminterval";
    public static final String COLUMN_CALLBACK_INTERNAL = "callbackinternal";
    public static final String COLUMN_CALLBACK_EXTERNAL = "callbackexternal";
    public static final String COLUMN_PAGING_STATE = "pagingstate";
    public static final String COLUMN_ORIGINATING_ADDRESS = "originatingaddress";
    public static final String COLUMN_SERVICECENTER_ADDRESS = "servicecenteraddress";
    public static final String COLUMN_SERVICECENTER_TIME = "servicecentertime";
    public static final String COLUMN_RECEIVED_TIME = "receivedtime";
    //VIOS specifics
    public static final String COLUMN_VIOS_URL_LIVE = "vios2urllive";
    public static final String COLUMN_VIOS_URL_TRIGGER = "vios2urltrigger";
    // Database creation SQL statement
    private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "spa.db";
    /**
     * CursorAdapter requires row ids in a column named _id, and the active list's acknowledge
     * button queries a single row by it. displaytext is the only not-null column, so an insert
     * without it fails.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_PAGINGS
            + "("
            //Autoincrement primary key, paging entries may share the same paging id
            + COLUMN_DB_ID + " integer primary key autoincrement, "
            + COLUMN_INEX_ID + " text, "
            + COLUMN_PAGING_ID + " integer, "
            + COLUMN_OPERATION + " integer, "
            + COLUMN_BEEPCODE + " integer, "
            + COLUMN_FIRE_ALARM + " integer, "
            + COLUMN_PRIORITY + " integer, "
            + COLUMN_CALLBACK_NUMBER + " text, "
            + COLUMN_LETTERS + " text, "
            + COLUMN_DISPLAY_TEXT + " text not null, "
            + COLUMN_ALARM_TYPE + " text, "
            + COLUMN_CLIENT_NAME + " text, "
            + COLUMN_CLIENT_ADRESS + " text, "
            + COLUMN_CLIENT_POSTAL_CODE + " text, "
            + COLUMN_CLIENT_CITY + " text, "
            + COLUMN_DOCINFO + " text, "
            + COLUMN_ALARM_INTERVAL + " integer, "
            + COLUMN_CALLBACK_INTERNAL + " text, "
            + COLUMN_CALLBACK_EXTERNAL + " text, "
            + COLUMN_PAGING_STATE + " integer, "
            + COLUMN_ORIGINATING_ADDRESS + " text, "
            + COLUMN_SERVICECENTER_ADDRESS + " text, "
            + COLUMN_SERVICECENTER_TIME + " integer, "
            + COLUMN_RECEIVED_TIME + " integer, "
            //VIOS specifics
            + COLUMN_VIOS_URL_LIVE + " text, "
            + COLUMN_VIOS_URL_TRIGGER + " text"
            + ");";

    //Singleton
    private static DatabaseHelper sInstance;

    //Holds reference to application context
    private Context mCxt;


    //Constructor
    private DatabaseHelper(Context context)
    {
        // A null cursor factory gives default cursors. The database opens lazily on the first read
        // or write request, and onCreate, onUpgrade or onDowngrade run at that point against the
        // stored version.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        //Set context to Application context !
        mCxt = context.getApplicationContext();

        //Logger
        mLogger = LoggerFactory.getLogger(TAG);
    }

    /***
     * Returns the singleton instance, creating it on first use.
     */
    public static DatabaseHelper getInstance(Context context)
    {
        // Only the first caller's context is used, and only its application context is kept. Later
        // calls return the same instance whatever context they pass.
        if (sInstance == null)
        {
            sInstance = new DatabaseHelper(context);
            // This log call works only because the constructor has just set the static logger,
            // which is null before the first construction.
            mLogger.debug("Singleton instance has been initiated");
        }
        return sInstance;
    }


   @Override
   public void onCreate(SQLiteDatabase sqLiteDatabase)
   {
      //Create the database
      sqLiteDatabase.execSQL(DATABASE_CREATE);
   }

   @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        mLogger.warn("Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // For example, a database stored at version 4 and opened with version 5 arrives here with
        // 4 and 5. The paging table is dropped, and onCreate rebuilds it empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PAGINGS);
        onCreate(db);
    }

    //Special case when device downgrades apk, in which case the database needs to be fully recreated as well
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        mLogger.warn("Downgrading database from version "
                        + oldVersion + " to " + newVersion
                        + ", which will destroy all old data!!!");
        // Without this override, SQLiteOpenHelper's default downgrade throws, so the database
        // could not be opened after an older build is installed.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PAGINGS);
        onCreate(db);
    }
}
