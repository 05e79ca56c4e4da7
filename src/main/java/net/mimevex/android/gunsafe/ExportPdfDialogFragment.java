/*
 * Dialog that lets the user choose a list or detail PDF layout and an image option, then reports
 * both as one packed int to a listener. The caller builds it with newInstance and calls
 * setExportPdfListener, which stores the listener, registers it as target fragment when it is a
 * Fragment, and writes the hide-radio-buttons flag into the arguments so a recreated dialog keeps
 * it. onViewCreated wires the views and shows or hides the layout choice, and onViewStateRestored
 * resyncs mExportType with the radio state. onClick keeps the two radio buttons exclusive and, on
 * export, sends the result and dismisses.
 */
package net.mimevex.android.gunsafe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class ExportPdfDialogFragment extends DialogFragment implements View.OnClickListener {

    public interface ExportPdfListener {
        void onFinishExportPdfDialog(int exportType);
    }

    private TextView mTextView;
    private RadioButton mSummaryButton;
    private RadioButton mDetailButton;
    private CheckBox mImgChkBox;
    private View mDivider;
    private Button mSubmitButton;

    /**
     * Null after the dialog is recreated; onClick then falls back to the target fragment.
     */
    private ExportPdfListener mExportPdfListener = null;
    /**
     * Chosen layout, kept in step with the radio buttons by onClick and onViewStateRestored.
     */
    private int mExportType = MyPdfDocument.LIST_FORMAT;
    private boolean mNoRadioButtons = false;

    public ExportPdfDialogFragment() {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
        // Use `newInstance` instead as shown below
    }

    public static ExportPdfDialogFragment newInstance() {
        ExportPdfDialogFragment frag = new ExportPdfDialogFragment();
        Bundle args = new Bundle();
        // The empty bundle gives setExportPdfListener a place to store the flag, so getArguments
        // is non-null for dialogs made here.
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_export_pdf, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Find radio buttons and set their click listener
        mTextView = view.findViewById(R.id.item_name);
        mSummaryButton = view.findViewById(R.id.summaryButton);
        mDetailButton = view.findViewById(R.id.detailButton);
        mImgChkBox = view.findViewById(R.id.imageChkBox);
        mDivider = view.findViewById(R.id.divider);
        mSubmitButton = view.findViewById(R.id.exportButton);
        mSummaryButton.setOnClickListener(this);
        mDetailButton.setOnClickListener(this);
        mSubmitButton.setOnClickListener(this);

        // A dialog recreated after rotation reads the flag back from its arguments.
        if (null != getArguments()) mNoRadioButtons = getArguments().getBoolean("noRadioButtons", mNoRadioButtons);
        if (mNoRadioButtons) {
            mSummaryButton.setVisibility(View.GONE);
            mDetailButton.setVisibility(View.GONE);
            mDivider.setVisibility(View.GONE);
        }
        else {
            // Summary, the list layout, is the default selection, matching the initial
            // mExportType.
            mSummaryButton.setChecked(true);
            mDetailButton.setChecked(false);
            mSummaryButton.setVisibility(View.VISIBLE);
            mDetailButton.setVisibility(View.VISIBLE);
            mDivider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // After rotation the radio buttons come back as the user left them; the type follows.
        mExportType = mDetailButton.isChecked() ? MyPdfDocument.DETAIL_FORMAT : MyPdfDocument.LIST_FORMAT;
    }

    @Override
    public void onClick(View view) {
        // Both buttons are set on each click, so choosing one clears the other.
        if (R.id.summaryButton == view.getId()) {
            mSummaryButton.setChecked(true);
            mDetailButton.setChecked(false);
            mExportType = MyPdfDocument.LIST_FORMAT;
        }
        else if (R.id.detailButton == view.getId()) {
            mSummaryButton.setChecked(false);
            mDetailButton.setChecked(true);
            mExportType = MyPdfDocument.DETAIL_FORMAT;
        }
        else if (R.id.exportButton == view.getId()) {
            // The layout value is shifted left one bit before the image flag is ORed in; a format
            // of 1 becomes 2, or 2 | SHOW_IMAGE with the box checked.
            int reportType = mExportType << 1;
            if (mImgChkBox.isChecked()) {
                reportType |= MyPdfDocument.SHOW_IMAGE;
            }
            // The listener set through setExportPdfListener; after rotation it is the target fragment.
            if (null == mExportPdfListener) mExportPdfListener = (ExportPdfListener) getTargetFragment();
            mExportPdfListener.onFinishExportPdfDialog(reportType);
            // Dismissed only after the listener has received the result.
            ExportPdfDialogFragment.this.dismiss();
        }
    }

    public void setExportPdfListener(ExportPdfListener listener, boolean noRadioButtons) {
        mExportPdfListener = listener;
        mNoRadioButtons = noRadioButtons;
        // Registering the listener as target fragment lets onClick recover it once the dialog is
        // recreated and the field is null.
        if (listener instanceof Fragment) setTargetFragment((Fragment) listener, 0);
        // The field alone is lost on recreation; onViewCreated reads this argument back.
        if (null != getArguments()) getArguments().putBoolean("noRadioButtons", noRadioButtons);
    }
}
