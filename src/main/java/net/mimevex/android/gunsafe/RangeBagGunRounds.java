/*
 * Collects the rounds fired with each firearm on one range trip. The launching Intent supplies the
 * selected gun ids, a caliber list with matching ammo counts, and the range name, date and record
 * id. onCreate builds rows in a RelativeLayout for each caliber: a header showing that caliber's
 * count, one numeric field for each selected gun that uses the caliber, and an "Undesignated"
 * remainder row. While doing so it fills the view-id maps that a shared focus listener later reads
 * to recheck a caliber's sum. The update menu action saves only when no caliber is flagged;
 * updateGuns then adds each gun's total through updateGunRounds, logs an event and writes the
 * per-gun totals back to the range record.
 */
package net.mimevex.android.gunsafe;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Receives the EditSaveDialog result when the user leaves through the Back button or the home
 * arrow, so leaving without the update action still offers a choice.
 */
public class RangeBagGunRounds extends AppCompatActivity implements EditSaveDialog.EditSaveDialogListener {

    /**
     * Opened in onCreate only when the Intent data is valid, used by updateGunRounds, and closed
     * in onDestroy, which checks for null because the early finish() path never opens it.
     */
    private GunDatabase mGunDB = null;
    /**
     * Maps a gun's database id to every rounds EditText created for it. One gun can own several
     * fields, one per caliber it shares with the trip.
     */
    private HashMap<Long, List<Integer>> mGunViews = null;
    // HashMap associates a List<> of view ids with a Caliber (key)
    private HashMap<String, List<Integer>> mAmmoViews = null;
    // ContentValues associates a Caliber (key) with the ID of the view to fill
    // with the count of undesignated ammo
    private ContentValues mAmmoNoneViews = null;
    // ContentValues holds a flag for Calibers which have input errors on the number of rounds fired
    private ContentValues mCountErrors = null;
    /**
     * Normal text color of the chosen theme, used to undo the red error color once a caliber's sum
     * fits again.
     */
    private int mTextColor;

    /**
     * mCalibers and mCaliberAmmoCounts are parallel lists: the count for a caliber is always
     * looked up with mCalibers.indexOf(caliber), so both must keep the same order and size.
     */
    private List<String> mCalibers = null;
    private List<Gun> mGunList = null;
    private List<Integer> mCaliberAmmoCounts = null;
    /**
     * Comma-separated gun database ids. It is used both inside an SQL IN clause and, split on
     * commas, to order the per-gun totals in updateGuns.
     */
    private String mGunSelStr = null;
    private String mRangeName = null;
    private String mRangeDate = null;
    private String mLogEntry = null;

    /**
     * Database id of the range record that receives the totals string; stays -1 when the Intent
     * has no "rangeId" extra.
     */
    private long mRangeDbId = -1;

    /**
     * The theme must be set before super.onCreate and setContentView so that the inflated views
     * pick it up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Retrieve pref value for the app theme.
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        // An unset preference gives "Light". Any value not listed below also lands in the default
        // branch and gets the light theme.
        String themePref = SP.getString("pref_theme", "Light");
        // Apply the selected theme and its text color
        switch (themePref) {
            case "Dark":
                setTheme(R.style.AppThemeDark);
                mTextColor = getColor(R.color.textDarkTheme);
                break;
            case "Black":
                setTheme(R.style.AppThemeDark_Black);
                mTextColor = getColor(R.color.textDarkTheme);
                break;
            case "Alloy":
                setTheme(R.style.AppThemeLight_Alloy);
                mTextColor = getColor(R.color.textAlloyTheme);
                break;
            case "Light":
                mTextColor = getColor(R.color.textLightTheme);
            default:
                setTheme(R.style.AppThemeLight);
                mTextColor = getColor(R.color.textLightTheme);
                break;
        }
        // Initialize the activity.
        super.onCreate(savedInstanceState);
        // The layout only provides the caption views and an empty RelativeLayout; every caliber
        // and gun row below is created in code.
        setContentView(R.layout.activity_rangebag_firearm_rounds);

        // Each extra is optional here. Whatever is missing is caught by the validity check that
        // follows, not by an exception.
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("gunSelStr")) {
            mGunSelStr = intent.getStringExtra("gunSelStr");
            if (intent.hasExtra("rangeId"))
                mRangeDbId = intent.getLongExtra("rangeId", -1);

            if (intent.hasExtra("calibers"))
                mCalibers = intent.getStringArrayListExtra("calibers");
            if (intent.hasExtra("caliberCounts"))
                mCaliberAmmoCounts = intent.getIntegerArrayListExtra("caliberCounts");
            if (intent.hasExtra("rangeName"))
                mRangeName = intent.getStringExtra("rangeName");
            if (intent.hasExtra("rangeDate"))
                mRangeDate = intent.getStringExtra("rangeDate");
        }
        // The date and name are both needed to form the tab-separated entry; a missing one leaves
        // mLogEntry null.
        if (mRangeDate != null && mRangeName != null) {
            mLogEntry = String.format(Locale.US, "%s\tRange: %s", mRangeDate, mRangeName);
        }

        // Without guns, calibers or counts, or with caliber and count lists of different lengths,
        // the screen closes at once. The else branch keeps the rest of onCreate from touching the
        // null lists.
        if (null == mGunSelStr || mGunSelStr.isEmpty() ||
                null == mCalibers || null == mCaliberAmmoCounts ||
                mCalibers.size() != mCaliberAmmoCounts.size()) {
            finish();
        } else {
            final AmmoDatabase ammoDB = new AmmoDatabase(this);
            final RelativeLayout layout = findViewById(R.id.rangebag_firearm_rounds_layout);
            RelativeLayout.LayoutParams params;

            // Define slots to use for onBackPressed()
            OnBackPressedCallback callback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() { // Handle the back button event by warning the user
                    // before possibly discarding their input.
                    DialogFragment fragment = new EditSaveDialog();
                    fragment.show(getSupportFragmentManager(), "gunRoundsUpdate");
                }
            };
            getOnBackPressedDispatcher().addCallback(this, callback);

            // Define a focus listener to parse integers from the value strings
            // in the EditText views and flag a caliber whose total exceeds its
            // ammo count. Non-numeric text generates a NumberFormatException
            // and is skipped.
            View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
                // One listener instance is shared by every rounds field. It reads mAmmoViews,
                // mCaliberAmmoCounts and mAmmoNoneViews, so it relies on the loop below having
                // filled them before any field can lose focus.
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Checking only when focus leaves lets the user finish typing before the
                    // caliber is recolored.
                    if (!hasFocus) {
                        int roundSum;
                        int caliberCount = 0;
                        boolean countError;

                        Set<String> calibers = mAmmoViews.keySet();
                        Iterator<String> CalIter = calibers.iterator();
                        List<Integer> viewIdList = null;
                        String caliber = null;
                        // The search walks calibers until it finds one whose id list holds the
                        // view that lost focus and whose count is above zero. When the loop ends,
                        // viewIdList and caliber refer to that match, or viewIdList is null.
                        while ((0 >= caliberCount) && (CalIter.hasNext())) {
                            caliber = CalIter.next();
                            viewIdList = mAmmoViews.get(caliber);
                            if (viewIdList != null) {
                                for (int viewId : viewIdList) {
                                    if (viewId == v.getId()) {
                                        // The caliber's total ammo count comes from the parallel
                                        // list. A positive value also ends the while loop on its
                                        // next test.
                                        caliberCount = mCaliberAmmoCounts.get(mCalibers.indexOf(caliber));
                                        break;
                                    }
                                }
                            }
                            // Clearing the list after a caliber that did not match keeps a
                            // non-matching caliber from being treated as the result when the
                            // iterator runs out.
                            if (0 >= caliberCount) {
                                viewIdList = null;
                            }
                        }
                        // All fields of the matching caliber are summed, not only the one that
                        // lost focus, because the limit applies to the caliber as a whole.
                        if (viewIdList != null) {
                            roundSum = 0;
                            for (int viewId : viewIdList) {
                                EditText ammoView = findViewById(viewId);
                                String strEdit = ammoView.getText().toString();
                                int numberRounds = 0;
                                // Empty fields count as zero. Text that does not parse is logged
                                // and also adds nothing.
                                if (!strEdit.isEmpty()) {
                                    try {
                                        numberRounds = Integer.parseInt(strEdit);
                                        roundSum += numberRounds;
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Worked example: a count of 50 with fields holding 20 and 15 sums to
                            // 35, gives no error, and shows 15 as Undesignated. Fields holding 40
                            // and 20 sum to 60, which turns every field red and shows -10.
                            if (roundSum > caliberCount) {
                                countError = true;
                            } else {
                                countError = false;
                            }
                            for (int viewId : viewIdList) {
                                EditText ammoView = findViewById(viewId);
                                if (countError) {
                                    ammoView.setTextColor(Color.RED);
                                } else {
                                    ammoView.setTextColor(mTextColor);
                                }
                            }
                            // mAmmoNoneViews holds the id of this caliber's Undesignated count
                            // view. It shows the count minus the entered sum, which goes negative
                            // on overflow.
                            TextView ammoView = findViewById(mAmmoNoneViews.getAsInteger(caliber));
                            int numberRounds = caliberCount - roundSum;
                            ammoView.setText(String.valueOf(numberRounds));
                            // Records the latest result per caliber. onOptionsItemSelected reads
                            // these flags before saving, so a caliber whose fields never lost
                            // focus has no entry.
                            mCountErrors.put(caliber, countError);
                            if (countError) {
                                ammoView.setTextColor(Color.RED);
                            } else {
                                ammoView.setTextColor(mTextColor);
                            }
                        }
                    }
                }
            };

            // Shows the range name and date handed over in the Intent above the generated rows.
            TextView captionView = findViewById(R.id.rangeName);
            captionView.setText(mRangeName);
            captionView = findViewById(R.id.rangeDate);
            captionView.setText(mRangeDate);

            mCountErrors = new ContentValues();
            mAmmoNoneViews = new ContentValues();
            mAmmoViews = new HashMap<>();
            mGunViews = new HashMap<>();
            mGunDB = new GunDatabase(this);
            // mGunSelStr is placed verbatim in the IN list, so it must hold comma-separated
            // numeric ids for the query to return the selected guns.
            mGunList = GunDatabase.getGunList(this, mGunDB.getSomeGuns(
                    String.format("%s IN (%s)", "_id", mGunSelStr), null, null, true));
            EditText firstEdit = null;
            EditText lastEdit = null;
            // lastId always holds the view that the next row is placed BELOW. firstId, firstEdit
            // and lastEdit track the ends of the focus chain across all calibers.
            int lastId = View.NO_ID;
            int firstId = View.NO_ID;
            List<Integer> viewIds;
            // The first caliber header gets 4dp top padding; later headers get 16dp (set at the
            // end of each pass) to separate them from the previous block.
            int verticalDp = 4;
            int countId;
            // ID of the previous caliber's "Undesignated" label
            int labelId = View.NO_ID;
            // fieldView is reused for every label. Each new view is attached to the layout before
            // the variable is reassigned.
            View fieldView;
            // Collects the rounds field ids created for the current caliber; it is stored in
            // mAmmoViews at the end of the pass.
            List<Integer> listIds;
            // Step through each caliber of ammo
            // ID of the most recently added rounds edit view
            int lastPrevId = View.NO_ID;
            // Each pass adds a header row, one row per gun that uses the caliber, and an
            // Undesignated row, in that vertical order.
            for (String caliber : mCalibers) {
                // Display the caliber caption view.
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The header caption sits at the top for the first caliber; for each later caliber
                // it is placed below the previous caliber's Undesignated label.
                fieldView = new TextView(this);
                listIds = new ArrayList<>();
                // Set up spacing guides to make sure that this header line doesn't overlap
                // the count field of the previous entry
                if (labelId == View.NO_ID) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                } else {
                    params.addRule(RelativeLayout.BELOW, labelId);
                }
                // Get a full pixel value for the margin
                fieldView.setPaddingRelative(0, dpToPx(verticalDp), 0, dpToPx(8));
                // Generated ids let RelativeLayout rules refer to views created in code. Later
                // rows are placed relative to this id.
                lastId = View.generateViewId();
                fieldView.setId(lastId);
                ((TextView) fieldView).setTypeface(null, Typeface.BOLD);
                ((TextView) fieldView).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                ((TextView) fieldView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                ((TextView) fieldView).setText(caliber);
                // Create and save the ID for the layout spec for the count of
                // ammo of this caliber.
                countId = View.generateViewId();
                // Add the layout specs for this view (no adornment).
                params.addRule(RelativeLayout.ALIGN_PARENT_START);
                // Make the count text view on the same line as the caliber text.
                params.addRule(RelativeLayout.START_OF, countId);
                // apply the layout specs for display
                fieldView.setLayoutParams(params);
                // pass the view to the layout for display.
                layout.addView(fieldView);
                // Create and position the count text view.
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Align the count text view with the caliber text view on the baseline.
                params.addRule(RelativeLayout.ALIGN_BASELINE, lastId);
                // The header count sits at the end of the same line as the caliber text, aligned
                // on the text baseline. It shows the full count for the caliber.
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
                // countId was generated earlier so that the caption's START_OF rule could name
                // this view before it existed.
                fieldView = new TextView(this);
                fieldView.setId(countId);
                ((TextView) fieldView).setTypeface(null, Typeface.BOLD);
                ((TextView) fieldView).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                ((TextView) fieldView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                ((TextView) fieldView).setText(String.valueOf(mCaliberAmmoCounts.get(mCalibers.indexOf(caliber))));
                // The header's count view is added after the caption; RelativeLayout resolves the
                // rules by id, whatever the order of adding.
                fieldView.setLayoutParams(params);
                layout.addView(fieldView);
                // Fetch the guns which use this caliber.
                for (Gun gun : mGunList) {
                     // Checks the ammo recorded for each selected gun against this caliber. The
                     // break after a match gives each gun at most one row per caliber.
                     for (Ammo ammo : AmmoDatabase.getAmmoList(this, ammoDB.getGunAmmo(gun))) {
                        if (ammo.getCaliber().equals(caliber)) {
                            // Create and position the gun name text view.
                            params = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            // The gun name row is placed below lastId, which is the header or the
                            // previous gun row, and its new id becomes the next anchor.
                            fieldView = new TextView(this);
                            params.addRule(RelativeLayout.BELOW, lastId);
                            // The 24dp start padding indents gun rows under the caliber header.
                            fieldView.setPaddingRelative(dpToPx(24), dpToPx(0), 0, dpToPx(8));
                            lastId = View.generateViewId();
                            fieldView.setId(lastId);
                            ((TextView) fieldView).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                            ((TextView) fieldView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                            ((TextView) fieldView).setText(gun.getName());
                            // Create a text edit view for the count
                            // of fired rounds for this gun.
                            EditText countEdit = new EditText(this);
                            // editParams are separate from params so that the name view and its
                            // field each keep their own rules.
                            RelativeLayout.LayoutParams editParams = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            // Attaching the shared listener is what keeps the Undesignated count
                            // and the error colors current.
                            countEdit.setOnFocusChangeListener(focusListener);
                            // The field's id is generated before the name view's START_OF rule is
                            // added, so the name ends where the field starts.
                            countId = View.generateViewId();
                            countEdit.setId(countId);
                            // A number-only keyboard limits typing to digits; parse failures are
                            // still handled where the text is read.
                            countEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                            countEdit.setTypeface(null, Typeface.NORMAL);
                            countEdit.setEms(3);
                            countEdit.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                            countEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                            countEdit.setText("");
                            // IME_ACTION_NEXT moves the keyboard's action key along the focus
                            // chain set up below.
                            countEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                            // Place the gun name at the start, ahead of the count field
                            params.addRule(RelativeLayout.ALIGN_PARENT_START);
                            // START_OF keeps a long gun name from running under the count field at
                            // the end of the line.
                            params.addRule(RelativeLayout.START_OF, countId);
                            fieldView.setLayoutParams(params);
                            layout.addView(fieldView);

                            // The first field created across all calibers is remembered so the
                            // last field can link back to it at the end.
                            if (null == firstEdit) {
                                firstEdit = countEdit;
                                firstId = countId;
                            }
                            // Each new field becomes the forward, down and right target of the
                            // previous field, so key navigation follows creation order across
                            // calibers.
                            if (null != lastEdit) {
                                lastEdit.setNextFocusForwardId(countId);
                                lastEdit.setNextFocusDownId(countId);
                                lastEdit.setNextFocusRightId(countId);
                            }
                            // Up and left from this field go back to the previously created field;
                            // the very first field gets its link after the loop.
                            if (View.NO_ID < lastPrevId) {
                                countEdit.setNextFocusUpId(lastPrevId);
                                countEdit.setNextFocusLeftId(lastPrevId);
                            }
                            // Align the count field with the gun name on the baseline
                            editParams.addRule(RelativeLayout.ALIGN_BASELINE, lastId);
                            // Place the count field at the end of the line
                            editParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                            // Apply the spec to the view
                            countEdit.setLayoutParams(editParams);
                            // Add the view to the parent layout for display
                            layout.addView(countEdit);

                            // Records the field under its caliber for the focus listener's sum.
                            listIds.add(countId);
                            // Write the view ID to a list associated with this gun
                            viewIds = null;
                            // mGunViews was created before the loop, so this lookup always runs; a
                            // gun seen for the first time gets a new list.
                            if (mGunViews != null) {
                                viewIds = mGunViews.get(gun.getDbId());
                            }
                            if (null == viewIds) {
                                viewIds = new ArrayList<>();
                            }
                            viewIds.add(countId);
                            mGunViews.put(gun.getDbId(), viewIds);
                            lastEdit = countEdit;
                            lastPrevId = countId;
                            // Stops looking at this gun's other ammo once a row exists for the
                            // caliber.
                            break;
                        }
                    }
                }
                // The Undesignated row follows the last gun row of the caliber, or the header when
                // no selected gun uses it.
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                fieldView = new TextView(this);
                params.addRule(RelativeLayout.BELOW, lastId);
                // Same 24dp indent as the gun rows so the remainder lines up with them.
                fieldView.setPaddingRelative(dpToPx(24), dpToPx(0), 0, dpToPx(8));
                lastId = View.generateViewId();
                fieldView.setId(lastId);
                ((TextView) fieldView).setTypeface(null, Typeface.ITALIC);
                ((TextView) fieldView).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                ((TextView) fieldView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                ((TextView) fieldView).setText("Undesignated");
                // The next caliber's header is placed below this label.
                labelId = lastId;
                countId = View.generateViewId();
                // Add the layout specs for this view (no adornment).
                params.addRule(RelativeLayout.ALIGN_PARENT_START);
                // Make the count text view on the same line as the label text.
                params.addRule(RelativeLayout.START_OF, countId);
                // apply the layout specs for display
                fieldView.setLayoutParams(params);
                // pass the view to the layout for display.
                layout.addView(fieldView);
                // Create and position the count text view.
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Align the count text view with the label text view on the baseline.
                params.addRule(RelativeLayout.ALIGN_BASELINE, lastId);
                // The Undesignated count starts at the full caliber count, since every field
                // starts empty.
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
                fieldView = new TextView(this);
                // This id is stored in mAmmoNoneViews so the focus listener can rewrite the
                // remainder.
                fieldView.setId(countId);
                ((TextView) fieldView).setTypeface(null, Typeface.NORMAL);
                ((TextView) fieldView).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                ((TextView) fieldView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                ((TextView) fieldView).setText(String.valueOf(mCaliberAmmoCounts.get(mCalibers.indexOf(caliber))));
                fieldView.setLayoutParams(params);
                layout.addView(fieldView);
                // Both maps are keyed by caliber name, so duplicate caliber names in the Intent
                // list would overwrite the earlier entry.
                mAmmoNoneViews.put(caliber, countId);
                mAmmoViews.put(caliber, listIds);
                // Every header after the first uses 16dp of top padding.
                verticalDp = 16;

            }
            // The ammo database is needed only to build the rows and is closed once they exist.
            ammoDB.close();
            // Circular focus for key navigation between edit views
            if (null != lastEdit) {
                // Wraps the chain: moving forward, down or right from the last field returns to
                // the first.
                lastEdit.setNextFocusForwardId(firstId);
                lastEdit.setNextFocusDownId(firstId);
                lastEdit.setNextFocusRightId(firstId);
            }
            if (null != firstEdit) {
                // Up or left from the first field goes to the last field, which closes the loop in
                // both directions.
                firstEdit.setNextFocusUpId(lastPrevId);
                firstEdit.setNextFocusLeftId(lastPrevId);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the path where onCreate finished early without opening the
        // database.
        if (null != mGunDB)
            mGunDB.close();
    }

    /**
     * Fires when the user confirms leaving in EditSaveDialog. It logs a visit for each gun that
     * has a rounds field, but no counts are written.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        EventLogger evLogger = new EventLogger(this);
        // Only guns that got at least one field appear in mGunViews; selected guns with no
        // matching caliber are not logged.
        Set<Long> ids = mGunViews.keySet();
        Iterator<Long> gunIter = ids.iterator();
        while (gunIter.hasNext()) {
            // The entry is the range date and name with no round count, unlike the entries written
            // by updateGuns.
            String logEntry = String.format(Locale.US, "%s %s", mRangeDate, mRangeName);
            long id = gunIter.next();
            // Log the use of the gun at the selected range
            evLogger.logEvent("Firearms", id, logEntry);
        }
        // Closing here discards anything typed into the fields.
        finish();
    }

    /**
     * Declining in the dialog keeps the user on this screen with the input left in place.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_range_bag_gun_rounds, menu);
        // Returning true makes the inflated menu with the update action visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean goodCount = true;
        switch (item.getItemId()) {
            // The home arrow takes the same path as Back, asking before leaving.
            case android.R.id.home:
                DialogFragment fragment = new EditSaveDialog();
                fragment.show(getSupportFragmentManager(), "gunRoundsUpdate");
                return true;
            case R.id.action_update_gun_rounds:
                // The field that still has focus has not been checked by the focus listener yet.
                View focus = getWindow().getCurrentFocus();
                // Calling the listener by hand with hasFocus false makes it recheck the caliber of
                // the field being edited, as if that field had lost focus.
                if ((null != focus) && (null != focus.getOnFocusChangeListener()))
                    focus.getOnFocusChangeListener().onFocusChange(focus, false);
                // Update the guns only if no caliber has a count error.
                if (null != mCountErrors) {
                    // The loop stops at the first caliber flagged true. getAsBoolean works because
                    // the listener stores Boolean values.
                    Set<String> keys = mCountErrors.keySet();
                    Iterator<String> calIter = keys.iterator();
                    while ((goodCount) && (calIter.hasNext())) {
                        String caliber = calIter.next();
                        goodCount = !mCountErrors.getAsBoolean(caliber);
                    }
                }
                // Any flagged caliber blocks saving; the user stays on the screen to correct the
                // red fields.
                if (!goodCount) {
                    String sError = "Error: check count values!";
                    Toast toast = Toast.makeText(this, sError, Toast.LENGTH_LONG);
                    toast.show();

                } else {
                    // updateGuns writes the gun records and the range record, then the screen
                    // closes.
                    updateGuns();
                    String sMessage = "Rounds fired updated!";
                    Toast toast = Toast.makeText(this, sMessage, Toast.LENGTH_SHORT);
                    toast.show();
                    finish();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Converts dp with the system display density and truncates the result; at a density of 2.625,
     * 8dp becomes 21 pixels.
     */
    private static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Adds rounds to the gun's stored roundsFired rather than replacing it. Returns true only when
     * the gun row was found and UpdateGun returned zero or more.
     */
    boolean updateGunRounds(long dbId, int rounds, String lastUsed) {
        // The id is formatted into an equality selection on _id, so at most the first matching row
        // is read.
        String query = String.format(Locale.US, "%s=%d", "_id", dbId);
        Cursor cursor = mGunDB.getSomeGuns(query, null, null);
        boolean noErrors = false;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Gun gun = GunDatabase.getGunData(this, cursor);
                if (gun != null) {
                    ContentValues initialValues = new ContentValues();
                    // lastFired is written only when a non-empty date is supplied; otherwise the
                    // stored value stays as it is.
                    if ((lastUsed != null) && !lastUsed.isEmpty())
                        initialValues.put("lastFired", lastUsed);
                    // Example: a stored 120 plus 30 entered here writes 150.
                    rounds += gun.getRoundsFired();
                    initialValues.put("roundsFired", rounds);
                    noErrors = (0 <= mGunDB.UpdateGun(initialValues, dbId));
                }
            }
            // The cursor is closed whether or not a gun was found.
            cursor.close();
        }
        return noErrors;

    }

    /**
     * For each gun with fields, sums its entries across calibers, updates the gun when the sum is
     * positive, and logs an event. Afterwards it writes the totals for all selected guns, in
     * selection order, to the range record.
     */
    void updateGuns() {
        List<Long> gunIds = new ArrayList<>();

        EventLogger evLogger = new EventLogger(this);
        Set<Long> ids = mGunViews.keySet();
        Iterator<Long> gunIter = ids.iterator();

        // totalRounds has one slot per element of the selection string, in that order, so guns
        // without fields keep a total of 0.
        String[] selElements = mGunSelStr.split(",");
        int[] totalRounds = new int[selElements.length];
        for (String element : selElements) {
            try {
                // gunIds supplies the slot index for each gun; an element that fails to parse is
                // logged and left out.
                gunIds.add(Long.parseLong(element));
           } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        while (gunIter.hasNext()) {
            String logEntry = String.format(Locale.US, "%s %s", mRangeDate, mRangeName);
            Long id = gunIter.next();
            List<Integer> views = mGunViews.get(id);
            int total = 0;
            int rounds = 0;
            // Empty or unparsable fields add nothing to the gun's total.
            for (int view : views) {
                EditText edit = findViewById(view);
                String strEdit = edit.getText().toString();
                if (!strEdit.isEmpty()) {
                    try {
                        rounds = Integer.parseInt(strEdit);
                        total += rounds;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            // A gun with no rounds entered keeps its record unchanged, but it still gets a log
            // entry without a round count.
            if (total > 0) {
                ContentValues initialValues = new ContentValues();
                SimpleDateFormat gunSdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                ParsePosition rangeDatePos = new ParsePosition(0);
                // Parses the range date as MM/dd/yyyy, or as RangeBagContent hands it over
                // (DatabaseRangeBag.convertDate: "MMM dd, yyyy"), and falls back to the current
                // date when it does not parse. The result is written back as MM/dd/yyyy.
                Date gunRangeDate = gunSdf.parse(mRangeDate,rangeDatePos);
                if (null == gunRangeDate)
                    gunRangeDate = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).parse(mRangeDate, new ParsePosition(0));
                if (null == gunRangeDate)
                    gunRangeDate = new Date();
                // The date is always written back in the MM/dd/yyyy form, whichever format parsed
                // it.
                String logDate = gunSdf.format(gunRangeDate);
                // The boolean result is not checked, so a failed update does not stop the logging
                // below.
                updateGunRounds(id, total, logDate);
                // The round count is appended on an indented second line of the log entry.
                logEntry = String.format(Locale.US, "%s\n             Fired %d Rounds",
                        logEntry, total);
            }
            // The total goes to the gun's position in the selection string, keeping totalRounds
            // aligned with mGunSelStr.
            totalRounds[gunIds.indexOf(id)] = total;
            // Log the use of the gun at the selected range
            evLogger.logEvent("Firearms", id, logEntry);
        }
        if (totalRounds.length > 0) {
            String rangeRecMod = "";
            String conChar = "";
            DatabaseRangeBag rangeBagDB = new DatabaseRangeBag(this);
            ContentValues initialValues = new ContentValues();
            for (int rounds : totalRounds) {
                // Joins the totals with commas; for the selection "3,7,9" with totals 20, 0 and 15
                // it builds "20,0,15".
                rangeRecMod = String.format("%s%s%s", rangeRecMod, conChar, String.valueOf(rounds));
                conChar = ",";
            }
            initialValues.put("rounds", rangeRecMod);
            // The totals replace the "rounds" column of the range record identified by mRangeDbId.
            rangeBagDB.UpdateRecord(initialValues, mRangeDbId);
            rangeBagDB.close();
        }
    }
}
