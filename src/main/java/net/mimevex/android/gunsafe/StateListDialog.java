/*
 * Shows a list dialog of state names taken from a string array. A tap opens that state's law PDF
 * from a fixed web address through an ACTION_VIEW intent. The tapped index is looked up in the
 * same array the list was built from and turned into a lowercase file name without spaces. The
 * intent then goes to a PDF viewer directly or through a chooser.
 */
package net.mimevex.android.gunsafe;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Locale;

/**
 * Dialog window to select state to see law on.
 */
public class StateListDialog extends DialogFragment {

    /**
     * Builds the state list dialog
     *
     * @param savedInstanceState
     * @return
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // title string and listener for whichever file selected
        builder.setTitle(R.string.dialog_state_title)
               .setItems(R.array.state_list_array, new DialogInterface.OnClickListener() {
                   /**
                    * Override which button press
                    *
                    * @param dialog
                    * @param which
                    */
                   @Override
                   public void onClick(DialogInterface dialog, int which) {

                       String[] stateList = getResources().getStringArray(R.array.state_list_array);
                       // Locale.ROOT keeps the lowercasing the same under every device locale, so
                       // "Illinois" does not get a dotless i under a Turkish locale.
                       String stateSelection = stateList[which].toLowerCase(Locale.ROOT);
                       // Spaces are removed, so "New York" becomes "newyork". A name that reduces
                       // to "districtofcolumbia" is shortened to "dc" instead.
                       stateSelection = stateSelection.replace(" ", "");
                       if( stateSelection.equals( "districtofcolumbia" ) )
                        stateSelection = "dc";

                        Uri uri = Uri.parse( "http://www.handgunlaw.us/states/" + stateSelection + ".pdf" );
                       Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                       pdfIntent.setDataAndType(uri, "application/pdf");

                       // if no viewer resolves, offer a chooser
                       if (pdfIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                           // Each start is wrapped so that an ActivityNotFoundException is only
                           // printed, and the tap then ends with nothing shown.
                           try {
                               startActivity(pdfIntent);
                           } catch (ActivityNotFoundException e) {
                               e.printStackTrace();
                           }
                       } else {
                           Intent intent = Intent.createChooser( pdfIntent, getResources().getString(R.string.title_document_chooser) );
                           try {
                               startActivity(intent);
                           } catch (ActivityNotFoundException e) {
                               e.printStackTrace();
                           }
                       }
                   }
               });

        return builder.create();

    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }
}
