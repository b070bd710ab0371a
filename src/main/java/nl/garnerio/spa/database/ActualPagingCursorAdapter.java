package nl.garnerio.spa.database;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;
import java.util.List;

import nl.garnerio.spa.PagingMessage;
import nl.garnerio.spa.R;
import nl.garnerio.spa.SPAGlobal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Class extends CursorAdapter
public class ActualPagingCursorAdapter extends CursorAdapter
{
    //The tag
    private final String TAG = this.getClass().getSimpleName();

    //Logger instance
    private static Logger mLogger = null;
    /**
     * Adapter for the list of active pagings. Each row shows the time, display text, alarm type,
     * an icon chosen from the letters and fire flag, and a call or acknowledge button.
     */
    private final LayoutInflater layoutInflater;

    //Constructor
    public ActualPagingCursorAdapter(Context context, Cursor c)
    {
        //No auto-requery
        super(context, c, false);

        layoutInflater = LayoutInflater.from(context);

        mLogger = LoggerFactory.getLogger(TAG);
    }


    //newView layout of single element List
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        // Inflated without a parent, so layout parameters on the root of the row layout are not
        // applied.
        return layoutInflater.inflate(R.layout.actual_list_element, null);
    }

    //bindView Attach data to layout
    @Override
    public void bindView(View view, final Context context, Cursor cursor)
    {

        //String holding the phonenumber, if any
        final String phoneNumber;

        //Retrieve the receivedTime long timestamp
        String retrievedTime = ((SPAGlobal)(context.getApplicationContext())).convertDateToString(
                cursor.getLong(cursor.getColumnIndex(DatabaseHelper.COLUMN_RECEIVED_TIME)));

        // Only the part after the first space is shown, e.g. "date 14:05" shows "14:05". Without a
        // space, or on null, the time view keeps whatever text it already had.
        if(retrievedTime != null)
        {
            //Split string
            String[] temp = retrievedTime.split(" ");

            //Check the array holds a time part
            if(temp.length > 1)
            {
                ((TextView)view.findViewById(R.id.alarm_datetime_actual)).setText(temp[1]);
            }
            else
            {
                mLogger.warn("Problem splitting time String !");
            }
        }
        else
        {
            mLogger.warn("fillDateTimeViews(), problem retrieving ReceivedTime : value is NULL !");
        }

        //The alarm_displayinfo
        ((TextView)view.findViewById(R.id.alarm_displayinfo_actual)).setText(
                cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_DISPLAY_TEXT)));

        //Set the marquee
        view.findViewById(R.id.alarm_displayinfo_actual).setSelected(true);

        //Set the actual alarmtype on screen
        ((TextView)view.findViewById(R.id.alarm_type_actual)).setText(cursor.getString(
                cursor.getColumnIndex(DatabaseHelper.COLUMN_ALARM_TYPE)));

        //Set the marquee
        view.findViewById(R.id.alarm_type_actual).setSelected(true);

        //Type helps to quickly determine icon type
        int fireAlarm = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COLUMN_FIRE_ALARM));

        //Used to set correct background resource
        int priority = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COLUMN_PRIORITY));

        //Priority alarms get a border, other rows none
        if(priority == 1)
        {
            view.findViewById(R.id.alarm_root_layout).setBackgroundResource(R.drawable.border);
        }
        else
        {
            view.findViewById(R.id.alarm_root_layout).setBackgroundResource(0);
        }

        //Set the correct icon according to the letters
        String letters = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_LETTERS));

        //Contains all unique letters that need an icon
        List<Character> imageNeeded = new ArrayList<>();

        //Contains all special cases that are just Text
        List<Character> justText = new ArrayList<>();

        // Each of B, N and A is added at most once, in that order, however often it occurs.
        // imageNeeded therefore holds between 0 and 3 entries.
        if(letters.contains("B"))
        {
            imageNeeded.add('B');
        }

        if(letters.contains("N"))
        {
            imageNeeded.add('N');
        }

        if(letters.contains("A"))
        {
            imageNeeded.add('A');
        }

        //Now that we have all the letters that need just one icon in imageNeeded, we can determine the correct icon to use
        if(imageNeeded.isEmpty() && (fireAlarm != 1))
        {
            //Active standard icon
            ((ImageView) view.findViewById(R.id.alarm_icon_actual)).setImageResource(R.drawable.icon_standaard_actief_91x91);
        }
        //No icon letters, but a fire alarm
        else if(imageNeeded.isEmpty() && (fireAlarm == 1))
        {
            //Active fire icon
            ((ImageView) view.findViewById(R.id.alarm_icon_actual)).setImageResource(R.drawable.icon_brand_actief_91x91);
        }
        //If there is only one Character (= letter) in the list
        else if(imageNeeded.size() == 1)
        {
            //Fire icon for a B or a fire alarm
            if(imageNeeded.get(0) == 'B' || fireAlarm == 1)
            {
                ((ImageView) view.findViewById(R.id.alarm_icon_actual)).setImageResource(R.drawable.icon_brand_actief_91x91);
            }
            else if(imageNeeded.get(0) == 'N')
            {
                ((ImageView) view.findViewById(R.id.alarm_icon_actual)).setImageResource(R.drawable.icon_noodroep_actief_91x91);
            }
            else if(imageNeeded.get(0) == 'A')
            {
                ((ImageView) view.findViewById(R.id.alarm_icon_actual)).setImageResource(R.drawable.icon_assistentieroep_actief_91x91);
            }
        }
        //If there is more than one Character in the list
        else if(imageNeeded.size() > 1)
        {
            //Determine number of icons used, and set correct image
            int numberIcons = imageNeeded.size();
            // The icon depends on how many distinct icon letters there are, not which ones. For
            // example, "BN" and "NA" both show the two-icon image.
            switch (numberIcons)
            {
                case 2:
                    ((ImageView) view.findViewById(R.id.alarm_icon_actual)).setImageResource(R.drawable.icon_multiple_2_actief_91x91);
                    break;
                case 3:
                    ((ImageView) view.findViewById(R.id.alarm_icon_actual)).setImageResource(R.drawable.icon_multiple_3_actief_91x91);
                    break;
                case 4:
                    ((ImageView) view.findViewById(R.id.alarm_icon_actual)).setImageResource(R.drawable.icon_multiple_4_actief_91x91);
                    break;
                case 5:
                    ((ImageView) view.findViewById(R.id.alarm_icon_actual)).setImageResource(R.drawable.icon_multiple_5_actief_91x91);
                    break;
                default:
                    ((ImageView) view.findViewById(R.id.alarm_icon_actual)).setImageResource(R.drawable.icon_multiple_2_actief_91x91);
                    break;
            }
        }

        //Always show Ts Us and Hs next to all other letters
        if(letters.contains("T") && (!justText.contains('T')))
        {
            justText.add('T');
        }

        if(letters.contains("U") && (!justText.contains('U')))
        {
            justText.add('U');
        }

        if(letters.contains("H") && (!justText.contains('H')))
        {
            justText.add('H');
        }

        //Reset the current alarm_extra
        ((TextView)view.findViewById(R.id.alarm_extra_actual)).setText("");
        // Rows are recycled, so the text is cleared before appending. Each of T, U and H adds one
        // space-prefixed label, always in T, U, H order. For example, "HBT" gives " tijdsbewaking
        // herhaling".
        if(!justText.isEmpty())
        {
            for(char item : justText)
            {
                switch (item)
                {
                    case 'T':
                        ((TextView)view.findViewById(R.id.alarm_extra_actual)).append(" " + context.getResources().getString(R.string.tijdsbewaking));
                        break;
                    case 'U':
                        ((TextView)view.findViewById(R.id.alarm_extra_actual)).append(" " + context.getResources().getString(R.string.uitluisteren));
                        break;
                    case 'H':
                        ((TextView)view.findViewById(R.id.alarm_extra_actual)).append(" " + context.getResources().getString(R.string.herhaling));
                        break;
                }
            }
        }

        //Set/Retrieve Callback number
        phoneNumber = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_CALLBACK_NUMBER));

        //ImagebuttonCall
         ImageButton callButton = view.findViewById(R.id.alarm_call_actual);

        //If there is a callback phonenumber
        if(!phoneNumber.isEmpty())
        {
            //Set the visibility of callback button to Visible, with the call image a recycled
            //acknowledge row may have replaced
            callButton.setImageResource(R.drawable.icon_accepteren_102x102);
            callButton.setVisibility(View.VISIBLE);
            //Set a click listener on the button
            callButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // phoneNumber is fixed when the row is bound, so the click calls the number
                    // the row showed.
                    mLogger.debug("onClick(), pressed button, retrieved following number : " + phoneNumber);

                    SPAGlobal.getSPATransport().makePhoneCall(phoneNumber);

                    // Records an answers event with Response "AcceptDeferred" on every press of
                    // the call button.
                    Answers.getInstance().logCustom(new CustomEvent("Answered paging message")
                            .putCustomAttribute("Response", "AcceptDeferred"));
                }
            });
        }
        //No callback number, but a fire alarm or priority alarm: show an acknowledge button
        else if(fireAlarm == 1 || priority == 1)
        {
            // Without a callback number, the same button is reused as an acknowledge button with a
            // checkmark image.
            callButton.setImageResource(R.drawable.icon_checkmark_64x64);
            final long rowId = cursor.getLong(cursor.getColumnIndex(DatabaseHelper.COLUMN_DB_ID));

            //Set the visibility of acknowledge button to Visible
            callButton.setVisibility(View.VISIBLE);
            //Set a click listener on the button
            callButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    mLogger.debug("onClick(), pressed button");

                    //Convert quick from a cursor holding only this row
                    Cursor row = context.getContentResolver().query(PagingContentProvider.URI_PAGINGS, null, DatabaseHelper.COLUMN_DB_ID + " = ?", new String[]{String.valueOf(rowId)}, null);
                    PagingMessage paging = SPAGlobal.getSPATransport().convertFromCursor(row);
                    row.close();
                    // The message is accepted with a null second argument.
                    SPAGlobal.getSPATransport().acceptPagingMessage(paging, null);
                }
            });
        }
        //No callback number and no fire or priority alarm
        else
        {
            mLogger.debug("No callback number, so call back button is View.GONE !");
            //Set the visibility of callback button to Gone (invisible and will take no space)
            callButton.setVisibility(View.GONE);
        }
    }
}
