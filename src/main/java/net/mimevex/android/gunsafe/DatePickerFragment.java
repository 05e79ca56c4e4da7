/*
 * Shows a date picker dialog that starts at the date given through setDate, or at today when no
 * valid date was given, and passes the picked date to a MyDatePicker listener. Months are
 * zero-based throughout, as in Calendar, and both the preset and the picked date must pass
 * isDateValid. setListener also registers a fragment listener as the target fragment, so onDateSet
 * can find it again after the fragment is rebuilt.
 */
package net.mimevex.android.gunsafe;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener
{
    private MyDatePicker mListener = null;
    /**
     * mMonth starts at -1, which isDateValid rejects, so a picker without a setDate call opens on
     * today.
     */
    private int mDay = 0, mMonth = -1, mYear = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        int y,m,d;

        // Use the current date as the default date in the picker
        if( !isDateValid(mYear, mMonth, mDay))
        {
            final Calendar c = Calendar.getInstance();
            y = c.get(Calendar.YEAR);
            m = c.get(Calendar.MONTH);
            d = c.get(Calendar.DAY_OF_MONTH);
        }
        else
        {
            y = mYear;
            m = mMonth;
            d = mDay;
        }

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(requireContext(), this, y, m, d);
    }

    public void onDateSet(DatePicker view, int year, int month, int day)
    {
        // A picker recreated after rotation finds its listener again in the target or the activity.
        if ((null == mListener) && (getTargetFragment() instanceof MyDatePicker)) mListener = (MyDatePicker) getTargetFragment();
        if ((null == mListener) && (getActivity() instanceof MyDatePicker)) mListener = (MyDatePicker) getActivity();
        // A date that fails isDateValid is dropped without calling the listener.
        if((mListener != null) && isDateValid(year, month, day))
        {
            mListener.dateSet(getTag(), year, month, day);
        }
    }

    // set the date value that is displayed when the dialog opens
    public void setDate( int yr, int mo, int da )
    {
        // A two-digit year is placed in the century that makes the date no later than today. With
        // the current year at 2040, 39 becomes 2039 and 45 becomes 1945; when the two-digit years
        // are equal, month and day decide.
        if((yr >= 0) && (yr < 100))
        {
            final Calendar c = Calendar.getInstance();
            int y = c.get(Calendar.YEAR);
            int m = c.get(Calendar.MONTH);
            int d = c.get(Calendar.DAY_OF_MONTH);
            int Cyr = y%100 ;
            int base = y / 100;

            if((yr > Cyr) || ((yr == Cyr) && ((mo > m) || ((mo == m) &&(da > d)))))
            {
                base--;
            }

            yr += 100 * base;
        }

        // An invalid date leaves the previous preset unchanged.
        if( isDateValid(yr, mo, da))
        {
            mYear = yr;
            mMonth = mo;
            mDay = da;
        }
    }

    /**
     * Applies the Gregorian leap rule: years divisible by 4 get a 29-day February, except century
     * years not divisible by 400, so 2000 is a leap year and 1900 is not. Only years 1601 through
     * 2399 pass.
     */
    public boolean isDateValid( int year, int month, int day )
    {
        boolean is_good_date = false;

        int[] daysOfMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

        if ((year % 4) == 0)
        {
            if ((year % 100) != 0)
            {
                daysOfMonth[1] = 29;
            }
            else
            {
                if ((year % 400) == 0)
                {
                    daysOfMonth[1] = 29;
                }
            }
        }

        if ((1600 < year) && (year < 2400) &&
                (month >= 0) && (month < 12) &&
                (day > 0) && (day <= daysOfMonth[month]))
        {
            is_good_date = true;
        }

        return is_good_date;
    }

    public void setListener(MyDatePicker listener)
    {
        mListener = listener;
        if (listener instanceof Fragment) setTargetFragment((Fragment) listener, 0);
    }

    interface MyDatePicker
    {
        void dateSet(String tag, int year, int month, int day);
    }
}
