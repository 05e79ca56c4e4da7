/*
 * Shows a dialog for entering a custom value for the field named by the title; for the title
 * Caliber it also shows handgun and rifle check boxes. On Done or Enter it returns the title, the
 * starting value, the typed text and both check-box states to the hosting activity, then dismisses
 * itself. The host activity must implement EditNameDialogListener.
 */
package net.mimevex.android.gunsafe;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class EditNameDialogFragment extends DialogFragment
        implements TextView.OnEditorActionListener,  View.OnKeyListener
{
    private EditText mEditText;
    private TextView mTextView;
    private CheckBox mChkHandgun, mChkRifle;
    private String mTitle, mValue;
    /**
     * These hold the argument values only to preset the check boxes. The callbacks read the boxes
     * themselves, so any change the user makes is what gets returned.
     */
    private Boolean mHandgun = false, mRifle = false;

    public interface EditNameDialogListener
    {
        void onFinishEditDialog(String name, String init_value, String inputText, Boolean handgun, Boolean rifle);
    }

    /**
     * With no value argument, the field starts empty because onViewCreated defaults it to "".
     */
    public static EditNameDialogFragment newInstance(String title, Boolean handgun, Boolean rifle)
    {
        EditNameDialogFragment frag = new EditNameDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean("handgun", handgun);
        args.putBoolean("rifle", rifle);
        frag.setArguments(args);
        return frag;
    }

    public static EditNameDialogFragment newInstance(String title, String value, Boolean handgun, Boolean rifle)
    {
        EditNameDialogFragment frag = new EditNameDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("value", value);
        args.putBoolean("handgun", handgun);
        args.putBoolean("rifle", rifle);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // get layout specifications
        return inflater.inflate(R.layout.fragment_edit_name, container );
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mTextView  = view.findViewById(R.id.item_name);
        mEditText  = view.findViewById(R.id.item_text);
        mChkHandgun = view.findViewById(R.id.chk_handgun);
        mChkRifle   = view.findViewById(R.id.chk_rifle);

        mEditText.setOnEditorActionListener(this);
        mEditText.setOnKeyListener(this);

        // getArguments is used without a null check, so the fragment must be created through a
        // newInstance method.
        mHandgun = getArguments().getBoolean("handgun", false);
        mRifle = getArguments().getBoolean("rifle", false);
        mValue = getArguments().getString("value", "");

        mTitle = getArguments().getString("title", "");
        // The exact, case-sensitive title Caliber makes the boxes visible. For other titles the
        // boxes keep their layout visibility, but their states are still sent back.
        if( mTitle.equals("Caliber") )
        {
            mChkHandgun.setVisibility(View.VISIBLE);
            mChkRifle.setVisibility(View.VISIBLE);
        }

        getDialog().setTitle( "Add Custom " + mTitle);
        mTextView.setText( "Custom " + mTitle);

        mEditText.setText( mValue );
        // Only a true value is applied; false leaves the box in its layout default state.
        if(mHandgun)
        {
            mChkHandgun.setChecked(mHandgun);
        }
        if(mRifle)
        {
            mChkRifle.setChecked(mRifle);
        }

        mEditText.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    // Fires whenever the textfield has an action performed
    // In this case, when the "Done" button is pressed
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if (R.id.item_text == v.getId())
        {
            if (EditorInfo.IME_ACTION_DONE == actionId)
            {
                // Return input text to activity
                EditNameDialogListener activity = (EditNameDialogListener) getActivity();
                // Both the starting value and the new text are passed, so the listener receives
                // the old and new entries together.
                activity.onFinishEditDialog(mTitle, mValue, mEditText.getText().toString(), mChkHandgun.isChecked(), mChkRifle.isChecked());
                dismiss();
                return true;
            }
        }
        return false;
    }

    // Fires whenever key is pressed
    // In this case, when the "ENTER" button is pressed
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {

        // If the event is a key-down event on the "enter" button
        if ((R.id.item_text == v.getId()) && (KeyEvent.KEYCODE_ENTER == keyCode) && (KeyEvent.ACTION_DOWN == event.getAction()))
        {
            // Return input text to activity
            EditNameDialogListener activity = (EditNameDialogListener) getActivity();
            // Enter commits exactly like Done. Only the key-down event counts, so one press
            // delivers the text once.
            activity.onFinishEditDialog(mTitle, mValue, mEditText.getText().toString(), mChkHandgun.isChecked(), mChkRifle.isChecked());
            dismiss();
            return true;
        }
        return false;
    }
}
