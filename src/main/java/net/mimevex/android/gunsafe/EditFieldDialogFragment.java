/*
 * Shows a one-field edit dialog whose title, starting text and input type come from the arguments.
 * When Done or Enter is pressed, it hands the final text to the hosting activity, which must
 * implement EditFieldDialogListener. When the input type carries the TYPE_CALENDAR bits, a
 * calendar button opens a DatePickerFragment seeded from the field's current text. The picked date
 * comes back through dateSet and is written into the field as MM/dd/yyyy.
 */
package net.mimevex.android.gunsafe;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class EditFieldDialogFragment extends DialogFragment
        implements TextView.OnEditorActionListener,  View.OnKeyListener, View.OnClickListener,
        DatePickerFragment.MyDatePicker
{
    // date/time class with the date variation
    static final int  TYPE_CALENDAR = 0x14;

    private EditText mEditText;
    private TextView mTextView;
    private ImageButton mCalDate;
    private String mTitle, mValue;
    private int mType;
    private DatePickerFragment.MyDatePicker mListener;

    public interface EditFieldDialogListener {
        void onFinishEditDialog(String name, String inputText);
    }

    /**
     * Without a type argument, onViewCreated falls back to TYPE_CLASS_NUMBER and no calendar
     * button is shown.
     */
    public static EditFieldDialogFragment newInstance(String title, String value) {
        EditFieldDialogFragment frag = new EditFieldDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("value", value);
        frag.setArguments(args);
        return frag;
    }

    public static EditFieldDialogFragment newInstance(String title, String value, int type) {
        EditFieldDialogFragment frag = new EditFieldDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("value", value);
        args.putInt("type", type);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onClick(View view)
    {
        if( R.id.calDate == view.getId() )
        {
            final DatePickerFragment fragment = new DatePickerFragment();
            // populate the date picker with any valid date in the edit field
            final String val = mEditText.getText().toString().trim();

            // setListener also makes this fragment the picker's target, so dateSet below is
            // reached even if the picker is rebuilt.
            fragment.setListener(this);

            if (!val.isEmpty())
            {
                Date date = Database.strToDate(val);

                // Text that yields no date falls back to today.
                if(null == date)
                {
                    date = new Date();
                }

                Calendar cal = new GregorianCalendar();
                cal.setTime(date);
                // Calendar.MONTH is zero-based, which is what setDate and the picker expect.
                fragment.setDate(cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DATE));
            }
            // An empty field skips setDate, so the picker opens on today.
            fragment.show(getParentFragmentManager(), "Date");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // get layout specifications
        return inflater.inflate(R.layout.fragment_edit_field, container );
    }

    /**
     * getArguments is used without a null check, so the fragment must be created through
     * newInstance.
     */
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mTextView = view.findViewById(R.id.item_name);
        mEditText = view.findViewById(R.id.item_text);

        mTitle = getArguments().getString("title", "");
        mValue = getArguments().getString("value", "");

        mType = getArguments().getInt("type", InputType.TYPE_CLASS_NUMBER );
        // Both bits of the mask must be set. The type chooses the keyboard as well as whether the
        // calendar button appears.
        if( TYPE_CALENDAR == (mType & TYPE_CALENDAR) )
        {
            // make sure the calendar is available
            mCalDate = view.findViewById(R.id.calDate);
            mCalDate.setVisibility(View.VISIBLE);
            mCalDate.setOnClickListener(this);
        }

        mTextView.setText(mTitle);

        mEditText.setText(mValue);
        mEditText.setInputType(mType);
        mEditText.setOnEditorActionListener(this);
        mEditText.setOnKeyListener(this);
        mEditText.requestFocus();

        // set the title of the dialog to the name of this field
        getDialog().setTitle(mTitle);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @SuppressWarnings("rawtypes")
    public void dateSet(String tag, int year, int month, int day )
    {
        // month arrives zero-based and is shifted by one, so year 2024, month 2, day 5 gives
        // "03/05/2024". Locale.US keeps the digits ASCII.
        mEditText.setText(String.format(Locale.US,"%02d/%02d/%d",month+1, day, year));
    }

    // Fires whenever the textfield has an action performed
    // In this case, when the "Done" button is pressed
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // getActivity is cast without a check, so the host must implement EditFieldDialogListener.
        // The title is passed back as the field name.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            // Return input text to activity
            EditFieldDialogFragment.EditFieldDialogListener activity = (EditFieldDialogFragment.EditFieldDialogListener) getActivity();
            activity.onFinishEditDialog(mTitle, mEditText.getText().toString());
            this.dismiss();
            return true;
        }
        return false;
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // If the event is a key-down event on the "enter" button
        if ((R.id.item_text == v.getId()) && (KeyEvent.KEYCODE_ENTER == keyCode) && (KeyEvent.ACTION_DOWN == event.getAction())) {
            // Return input text to activity
            EditFieldDialogFragment.EditFieldDialogListener activity = (EditFieldDialogFragment.EditFieldDialogListener) getActivity();
            activity.onFinishEditDialog(mTitle, mEditText.getText().toString());
            this.dismiss();
            return true;
        }
        return false;
    }
}
