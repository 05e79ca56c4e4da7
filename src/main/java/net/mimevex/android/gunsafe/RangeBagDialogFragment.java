package net.mimevex.android.gunsafe;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/**
 * Dialog that edits a range name and date, prefilled from its arguments; the host activity must
 * implement RangeBagDialogListener to receive the result.
 */
public class RangeBagDialogFragment extends DialogFragment implements TextView.OnEditorActionListener {

    private EditText mRangeName;
    private EditText mRangeDate;
    private String mName;
    private String mDate;

    public RangeBagDialogFragment() {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
        // Use `newInstance` instead as shown below
    }

    /**
     * Values go through the arguments bundle so they survive when the system recreates the
     * fragment with the empty constructor.
     */
    public static RangeBagDialogFragment newInstance(String name, String date) {
        RangeBagDialogFragment frag = new RangeBagDialogFragment();
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putString("date", date);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_range_bag, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Get field from view
        super.onViewCreated(view, savedInstanceState);

        mRangeName = view.findViewById(R.id.range_name);
        mRangeDate = view.findViewById(R.id.range_date);
        // Fetch arguments from bundle
        mRangeDate.setOnEditorActionListener(this);
        // A missing argument shows as an empty field.
        mName = getArguments().getString("name", "");
        mDate = getArguments().getString("date", "");
        mRangeName.setText(mName);
        mRangeDate.setText(mDate);
        // Show soft keyboard automatically and request focus to field
        mRangeName.requestFocus();
        // Asks for the soft keyboard to be shown as the dialog opens, so the focused name field
        // can be typed into at once.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Only the date field has this listener, so the dialog closes when Done is pressed on the
     * date.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            // Return input text back to activity through the implemented listener
            RangeBagDialogListener listener = (RangeBagDialogListener) getActivity();
            listener.onFinishEditDialog(mRangeName.getText().toString(), mRangeDate.getText().toString());

            // Close the dialog and return back to the parent activity
            dismiss();
            return true;
        }
        // Returning false lets the field handle other actions, such as Next, as usual.
        return false;
    }

    public interface RangeBagDialogListener {
        void onFinishEditDialog(String name, String date);
    }
}
