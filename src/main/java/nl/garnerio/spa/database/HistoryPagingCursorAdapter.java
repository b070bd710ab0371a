package nl.garnerio.spa.database;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.garnerio.spa.PagingMessage;
import nl.garnerio.spa.R;
import nl.garnerio.spa.SPAGlobal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Class extends CursorAdapter
public class HistoryPagingCursorAdapter extends CursorAdapter
{
    //The tag
    private final String TAG = this.getClass().getSimpleName();

    //Logger instance
    private static Logger mLogger = null;
    /**
     * Adapter for the list of handled pagings. It uses the handled icon variants and adds a state
     * icon for accepted or deferred pagings.
     */
    private final LayoutInflater layoutInflater;

    //Constructor
    public HistoryPagingCursorAdapter(Context context, Cursor c)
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
        return layoutInflater.inflate(R.layout.history_list_element, null);
    }

    //bindView Attach data to layout
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        //Retrieve the receivedTime long timestamp
        String retrievedTime = ((SPAGlobal)(context.getApplicationContext())).convertDateToString(
                cursor.getLong(cursor.getColumnIndex(DatabaseHelper.COLUMN_RECEIVED_TIME)));

        // The full converted string is shown here, whereas the active list shows only the part
        // after the first space. On null the view keeps its earlier text.
        if(retrievedTime != null)
        {
            ((TextView)view.findViewById(R.id.alarm_datetime_history)).setText(retrievedTime);
        }
        else
        {
            mLogger.warn("fillDateTimeViews(), problem retrieving ReceivedTime : value is NULL !");
        }

        //The alarm_displayinfo
        ((TextView)view.findViewById(R.id.alarm_displayinfo_history)).setText(
                cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_DISPLAY_TEXT)));

        //Set the marquee
        view.findViewById(R.id.alarm_displayinfo_history).setSelected(true);

        //Set the actual alarmtype on screen
        ((TextView)view.findViewById(R.id.alarm_type_history)).setText(cursor.getString(
                cursor.getColumnIndex(DatabaseHelper.COLUMN_ALARM_TYPE)));

        //Set the marquee
        view.findViewById(R.id.alarm_type_history).setSelected(true);

        //Type helps to quickly determine icon type
        int fireAlarm = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COLUMN_FIRE_ALARM));
        cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COLUMN_PRIORITY));

        //Set the correct icon according to the letters
        String letters = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_LETTERS));

        //Contains all unique letters that need an icon
        List<Character> imageNeeded = new ArrayList<>();

        //Contains all special cases that are just Text
        List<Character> justText = new ArrayList<>();

        // Each of B, N and A is added at most once, in that order, so imageNeeded holds between 0
        // and 3 entries.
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
            ((ImageView) view.findViewById(R.id.alarm_icon_history)).setImageResource(R.drawable.icon_standaard_afgehandeld_91x91);
        }
        //No icon letters, but a fire alarm
        else if(imageNeeded.isEmpty() && (fireAlarm == 1))
        {
            ((ImageView) view.findViewById(R.id.alarm_icon_history)).setImageResource(R.drawable.icon_brand_afgehandeld_91x91);
        }
        //If there is only one Character (= letter) in the list
        else if(imageNeeded.size() == 1)
        {
            // Unlike the active list, a fire alarm here does not force the fire icon when there is
            // one icon letter. The icon follows that letter only.
            if(imageNeeded.get(0) == 'B')
            {
                ((ImageView) view.findViewById(R.id.alarm_icon_history)).setImageResource(R.drawable.icon_brand_afgehandeld_91x91);

            }
            else if(imageNeeded.get(0) == 'N')
            {
                ((ImageView) view.findViewById(R.id.alarm_icon_history)).setImageResource(R.drawable.icon_noodroep_afgehandeld_91x91);

            }
            else if(imageNeeded.get(0) == 'A')
            {
                ((ImageView) view.findViewById(R.id.alarm_icon_history)).setImageResource(R.drawable.icon_assistentieroep_afgehandeld_91x91);

            }
        }
        //If there is more than one Character in the list
        else if(imageNeeded.size() > 1)
        {
            //Determine number of icons used, and set correct image
            int numberIcons = imageNeeded.size();
            // The icon depends on how many distinct icon letters there are, e.g. "BNA" shows the
            // three-icon image.
            switch (numberIcons)
            {
                case 2:
                    ((ImageView) view.findViewById(R.id.alarm_icon_history)).setImageResource(R.drawable.icon_multiple_2_afgehandeld_91x91);
                    break;
                case 3:
                    ((ImageView) view.findViewById(R.id.alarm_icon_history)).setImageResource(R.drawable.icon_multiple_3_afgehandeld_91x91);
                    break;
                case 4:
                    ((ImageView) view.findViewById(R.id.alarm_icon_history)).setImageResource(R.drawable.icon_multiple_4_afgehandeld_91x91);
                    break;
                case 5:
                    ((ImageView) view.findViewById(R.id.alarm_icon_history)).setImageResource(R.drawable.icon_multiple_5_afgehandeld_91x91);
                    break;
                default:
                    ((ImageView) view.findViewById(R.id.alarm_icon_history)).setImageResource(R.drawable.icon_multiple_2_afgehandeld_91x91);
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
        ((TextView)view.findViewById(R.id.alarm_extra_history)).setText("");
        // Labels are appended in T, U, H order whatever their order in letters, each prefixed by a
        // space.
        if(!justText.isEmpty())
        {
            for(char item : justText)
            {
                switch (item)
                {
                    case 'T':
                        ((TextView)view.findViewById(R.id.alarm_extra_history)).append(" " + context.getResources().getString(R.string.tijdsbewaking));
                        break;
                    case 'U':
                        ((TextView)view.findViewById(R.id.alarm_extra_history)).append(" " + context.getResources().getString(R.string.uitluisteren));
                        break;
                    case 'H':
                        ((TextView)view.findViewById(R.id.alarm_extra_history)).append(" " + context.getResources().getString(R.string.herhaling));
                        break;
                }
            }
        }

        //Set correct icon based upon pagingState status
        int state = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COLUMN_PAGING_STATE));

        // Only states 3 and 4 set the dispatch icon; any other state leaves the image as it was.
        switch (state)
        {
            case PagingMessage.HISTORY_ANSWERED://Accepted incident
                ((ImageView) view.findViewById(R.id.alarm_dispatch_type_history)).setImageResource(R.drawable.icon_afgehandeld_ja_44x44);
                break;
            case PagingMessage.HISTORY_DECLINED://Deferred incident
                ((ImageView) view.findViewById(R.id.alarm_dispatch_type_history)).setImageResource(R.drawable.icon_afgehandeld_nee_44x44);
                break;
        }
    }
}
