/*
 * Builds a two-button confirmation dialog and hands the user's choice to the host activity through
 * DeleteDialogListener. onAttach binds the listener before onCreateDialog builds the buttons, and
 * each button handler passes this fragment back so the host can tell which dialog answered.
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
 * Asks to confirm the delete of the record shown. The host activity must implement
 * DeleteDialogListener; Delete calls onDialogPositiveClick and Cancel onDialogNegativeClick.
 */
public class DeleteDialog extends DialogFragment {
    private static final String TAG = "GunSafe:: DeleteDialog";

    public interface DeleteDialogListener {
        void onDialogPositiveClick(DeleteDialog dialog);
        void onDialogNegativeClick(DeleteDialog dialog);
    }

    private DeleteDialogListener mListener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The fragment attaches to its host activity here. A host without the interface fails
            // at attach time rather than on a later button press.
            mListener = (DeleteDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement DeleteDialogListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireActivity() throws if the fragment is no longer attached. The AlertDialog
        // dismisses itself after either button. Back or an outside tap dismisses it without
        // calling either listener method.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setMessage("Delete this record?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogPositiveClick(DeleteDialog.this);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogNegativeClick(DeleteDialog.this);
                    }
                });
        return builder.create();
    }
}
