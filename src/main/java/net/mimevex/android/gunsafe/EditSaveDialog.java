/*
 * Shows a Discard/Cancel prompt and hands the choice to the host activity through
 * EditSaveDialogListener. The listener is bound in onAttach, before onCreateDialog builds the
 * buttons, and each button passes this fragment back to the host.
 */
package net.mimevex.android.gunsafe;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks what to do with unsaved changes when leaving an edit screen. The host activity must
 * implement EditSaveDialogListener: Discard calls onDialogPositiveClick (the host leaves without
 * saving) and Cancel calls onDialogNegativeClick (the host stays on the screen).
 */
public class EditSaveDialog extends DialogFragment {
    private static final String TAG = "GunSafe:: EditSaveDialog";

    /**
     * Unlike the two delete dialogs, these callbacks take a DialogFragment, so the host receives
     * this dialog typed as its base class.
     */
    public interface EditSaveDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);
        void onDialogNegativeClick(DialogFragment dialog);
    }

    private EditSaveDialogListener mListener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // A host without the interface fails here at attach time, so the button handlers can
            // call mListener without a null check.
            mListener = (EditSaveDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement EditSaveDialogListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only the two buttons report back. Closing the dialog with back or an outside tap calls
        // neither method.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setMessage("You have unsaved changes. Discard them and leave?")
                .setPositiveButton("Discard", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogPositiveClick(EditSaveDialog.this);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogNegativeClick(EditSaveDialog.this);
                    }
                });
        return builder.create();
    }
}
