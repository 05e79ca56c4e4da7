/*
 * Shows the ammo and guns of one range bag record and, once the user gives a range name and date,
 * logs that outing. With no "rangeBagId" extra it opens the first record whose final column is 0,
 * so the user can set how much of each ammo came back; with an id it opens that logged record and
 * also shows the rounds fired per gun. onCreate parses the record's comma-separated firearm ids,
 * ammo ids and counts into position-aligned lists, then builds the ammo list for RangeBagAdapter
 * and a gun cursor for RangeBagContentAdapter. onUpdateAmmoCount edits the returned counts. The
 * add menu item opens the name/date dialog, and onFinishEditDialog calls updateRangeBag, which
 * deducts used ammo from inventory and marks the record final before moving on to
 * RangeBagGunRounds or RangeLogActivity.
 */
package net.mimevex.android.gunsafe;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class RangeBagContent extends AppCompatActivity implements RangeBagProjectileAdapter.RangeBagCallbackHandler,
        RangeBagDialogFragment.RangeBagDialogListener {

    private Context mContext;

    /**
     * Range name comes from a logged record or from the edit dialog; the date defaults to today as
     * MM/dd/yyyy and passes through DatabaseRangeBag.convertDate before it is stored or sent on.
     */
    private String mRangeName;
    private String mRangeDate;

    /**
     * Comma-separated id strings exactly as stored in the record's ammo and firearms columns.
     */
    private String mAmmoSelStr;
    private String mGunSelStr;
    /**
     * Parsed from mAmmoSelStr; entry i lines up with entry i of both count lists.
     */
    private List<Long> mAmmoIdList;
    private List<Integer> mStoredAmmoCountList;
    private List<Integer> mAmmoCountList;
    /**
     * Ids of the bag ammo actually shown, meaning those with a positive count; onUpdateAmmoCount
     * ignores any other id.
     */
    private List<Long> mAmmoIDarray;
    /**
     * Parallel lists of caliber name and total rounds used for that caliber, filled by
     * updateRangeBag and passed on as extras.
     */
    private ArrayList<String> mCaliberList = null;
    private ArrayList<Integer> mCaliberAmmoCountList = null;

    /**
     * -1 means no record; otherwise the _id of the loaded record, used by update and delete.
     */
    private long mDbId;
    /**
     * Ids of the guns actually listed, in the order of the gun list built in onCreate.
     */
    private String mNewGunSelStr = null;

    /**
     * True when the activity was opened with a "rangeBagId" extra, so it shows an already logged
     * outing.
     */
    private boolean mLogEntry;
    // Set once the used ammo has been taken from inventory, so a retried log does not take it again.
    private boolean mInventoryDeducted = false;

    /**
     * Both stay open while the gun list adapter is in use and are closed in onDestroy.
     */
    private GunDatabase mGunDB;
    private Cursor mGunCursor;
    private RangeBagContentAdapter mGunAdapter;

    /**
     * Builds the whole screen: theme, record lookup, parsing of the stored lists, and the two
     * lists with their adapters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Gun id to rounds fired; it is filled only for logged records and is otherwise passed on
        // empty.
        HashMap<Long,Integer> roundsMap = new HashMap<>();

        mContext = this;
        mLogEntry = false;
        int listBackground;
        int listHiliteColor;
        int listTextColor;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String theme = prefs.getString("pref_theme","Light");

        //  Set requested theme...
        //  -> Light               (default)
        //  -> Dark
        //  -> Alloy
        //  -> Black
        int appTheme;
        // Any unknown theme value falls through to the Light settings.
        switch (theme) {
            case "Alloy":
                appTheme = R.style.AppThemeLight_Alloy;
                listBackground = R.drawable.border_top_alloy;
                listTextColor = getColor(R.color.textAlloyTheme);
                break;
            case "Dark":
                appTheme = R.style.AppThemeDark;
                listBackground = R.drawable.border_top_dark;
                listTextColor = getColor(R.color.textDarkTheme);
                break;
            case "Black":
                appTheme = R.style.AppThemeDark_Black;
                listBackground = R.drawable.border_top_darker;
                listTextColor = getColor(R.color.textDarkTheme);
                break;
            case "Light":
            default:
                appTheme = R.style.AppThemeLight;
                listBackground = R.drawable.border_top_light;
                listTextColor = getColor(R.color.textLightTheme);
        }

        listHiliteColor = Color.MAGENTA;  //  Highlighted text color

        // The theme has to be set before super.onCreate and setContentView so that the inflated
        // views pick it up.
        setTheme(appTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rangebag_content);

        mRangeName = "";
        mRangeDate = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(new Date());

        mGunDB = null;
        mGunCursor = null;

        mGunSelStr = null;
        mAmmoSelStr = null;

        mDbId = -1;

        long k;

        Intent intent = getIntent();
        if (null != intent) {
            if (intent.hasExtra("rangeBagId")) {
                mDbId = intent.getLongExtra("rangeBagId", -1);
            }
        }

        String countStr = null;
        DatabaseRangeBag db = new DatabaseRangeBag(mContext);
        Cursor c;
        // With an id, load that exact record as a log entry; without one, load the open record
        // whose final flag is 0.
        if (0 <= mDbId) {
            mLogEntry = true;
            c = db.getSomeRecords(String.format(Locale.US, "%s = %d", "_id", mDbId), null, null);
        } else {
            c = db.getSomeRecords("final = 0", null, null);
        }
        if (null != c) {
            if (c.moveToFirst()) {

                // This overwrites mDbId with the id of the record found; if no open record exists,
                // it stays -1.
                mDbId = c.getLong(c.getColumnIndex("_id"));

                mGunSelStr = c.getString(c.getColumnIndex("firearms"));
                mAmmoSelStr = c.getString(c.getColumnIndex("ammo"));
                countStr = c.getString(c.getColumnIndex("counts"));

                if (mLogEntry) {
                    TextView instructionsTV = findViewById(R.id.range_instruction);
                    TextView rangeLogTitleTV = findViewById(R.id.tv_title_range);
                    TextView rangeNameTV = findViewById(R.id.range_name);
                    TextView rangeDateTV = findViewById(R.id.range_date);

                    // The rounds column is aligned by position with the firearms ids. For example,
                    // firearms "12,40,7" and rounds "3, ,25" give {12:3, 40:0, 7:25}. A blank or
                    // non-numeric count becomes 0, and if the two lists differ in length the map
                    // stays empty.
                    String roundsStr = c.getString(c.getColumnIndex("rounds"));
                    if (null != roundsStr) {
                        String[] gunListStr, roundsListStr;
                        gunListStr = mGunSelStr.split(",");
                        roundsListStr = roundsStr.split(",");
                        if (gunListStr.length == roundsListStr.length) {
                            for (int ii = 0; ii < gunListStr.length; ii++) {
                                if (!roundsListStr[ii].trim().isEmpty()) {
                                    try {
                                        k = Long.parseLong(gunListStr[ii]);
                                        roundsMap.put(k, Integer.parseInt(roundsListStr[ii].trim()));
                                    } catch (NumberFormatException ex) {
                                        try {
                                            k = Long.parseLong(gunListStr[ii]);
                                            roundsMap.put(k, 0);
                                        } catch (NumberFormatException ex0) {
                                            ex0.printStackTrace();
                                        }
                                    }
                                } else {
                                    try {
                                        k = Long.parseLong(gunListStr[ii]);
                                        roundsMap.put(k, 0);
                                    } catch (NumberFormatException ex1) {
                                        ex1.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    mRangeName = c.getString(c.getColumnIndex("range"));
                    rangeNameTV.setText(mRangeName);

                    rangeDateTV.setText(c.getString(c.getColumnIndex("date")));

                    rangeNameTV.setVisibility(View.VISIBLE);
                    rangeDateTV.setVisibility(View.VISIBLE);
                    rangeLogTitleTV.setVisibility(View.VISIBLE);

                    instructionsTV.setVisibility(View.GONE);
                } else {
                    // An open record asks for the ammo brought back, so the title changes and the
                    // range name and date views stay hidden.
                    setTitle("Specify Ammo Returned:");
                }
            }
            c.close();
        }
        db.close();

        mAmmoIdList = new ArrayList<>();
        // Ids are kept in stored order, because counts are matched to them by position.
        if (null != mAmmoSelStr) {
            if (!mAmmoSelStr.isEmpty()) {
                String[] ammoIdList = mAmmoSelStr.split(",");
                if (0 < ammoIdList.length) {
                    for (String anID : ammoIdList) {
                        mAmmoIdList.add(Long.valueOf(anID));
                    }
                }
            }
        }

        // mStoredAmmoCountList keeps the counts as stored. mAmmoCountList is edited through
        // onUpdateAmmoCount, and updateRangeBag deducts the difference.
        mStoredAmmoCountList = new ArrayList<>();
        mAmmoCountList = new ArrayList<>();
        if (null != countStr) {
            if (!countStr.isEmpty()) {
                String[] ammoCountList = countStr.split(",");

                if (0 < ammoCountList.length) {
                    for (String aCount : ammoCountList) {
                        mStoredAmmoCountList.add(Integer.valueOf(aCount));
                        mAmmoCountList.add(Integer.valueOf(aCount));
                    }
                }
            }
        }

        mCaliberList = new ArrayList<>();
        mCaliberAmmoCountList = new ArrayList<>();
        mAmmoIDarray = new ArrayList<>();
        RangeBagAdapter adapter = null;
        if (null != mGunSelStr) {
            // Lists and adapters are built only when guns exist and every ammo id has a count;
            // otherwise both lists stay empty.
            if (!mGunSelStr.isEmpty() && (mAmmoIdList.size() == mAmmoCountList.size())) {
                StringBuilder newGunsStr = new StringBuilder();

                List<Gun> gunList = new ArrayList<>();
                List<Ammo> ammoList = new ArrayList<>();
                List<List<String>> caliberList = new ArrayList<>();

                String selectStr = "_id IN (" + mGunSelStr + ")";
                mGunDB = new GunDatabase(this);
                Cursor gunCursor = mGunDB.getSomeGuns(selectStr, null, "manufacturer", true);
                if (null != gunCursor) {
                    // Guns are read sorted by manufacturer. caliberList is kept index-aligned with
                    // gunList, and gunList.indexOf depends on Gun equality.
                    while (gunCursor.moveToNext()) {
                        AmmoDatabase ammoDatabase = new AmmoDatabase(this);
                        Gun gunDetails = GunDatabase.getGunData(mContext, gunCursor);
                        Cursor ammoCursor = ammoDatabase.getGunAmmo(gunDetails, "caliber");
                        int indx = gunList.indexOf(gunDetails);
                        List<String> fcl = null;
                        if ((0 <= indx) && (indx < caliberList.size())) {
                            fcl = caliberList.get(indx);
                        }
                        if (null == fcl) {
                            fcl = new ArrayList<>();
                        }
                        if (null != ammoCursor) {
                            // A gun with no ammo in the database is still listed, with an empty
                            // caliber list.
                            if (0 >= ammoCursor.getCount()) {
                                if (!gunList.contains(gunDetails)) {
                                    gunList.add(gunDetails);
                                    indx = gunList.indexOf(gunDetails);
                                }
                            } else {
                                while (ammoCursor.moveToNext()) {
                                    Ammo ammo = AmmoDatabase.getAmmoData(mContext, ammoCursor);
                                    long aId = ammo.getDbId();
                                    if (mAmmoIdList.contains(aId)) {
                                        int aIndx = mAmmoIdList.indexOf(aId);
                                        //  Found ammo.  Get matching count...
                                        if (aIndx < mAmmoCountList.size()) {
                                            // The ammo row's count is replaced by the bag count,
                                            // which is what the ammo adapter shows and edits.
                                            ammo.setCount(mAmmoCountList.get(aIndx));
                                            if (!mAmmoIDarray.contains(aId)) {
                                                // An ammo shared by several guns is added once, on
                                                // first sight, and only if its bag count is
                                                // positive.
                                                if (0 < ammo.getCount()) {
                                                    mAmmoIDarray.add(aId);
                                                    ammoList.add(ammo);
                                                }
                                            }
                                            // A gun with ammo in the database joins the list only
                                            // when at least one of its bag ammo is shown; its
                                            // calibers are collected without duplicates.
                                            if (mAmmoIDarray.contains(aId)) {
                                                if (0 > indx) {
                                                    gunList.add(gunDetails);
                                                    indx = gunList.indexOf(gunDetails);
                                                }
                                                if (!fcl.contains(ammo.getCaliber())) {
                                                    fcl.add(ammo.getCaliber());
                                                }
                                            }
                                        } else {
                                            //  Ammo not found in ammo count list...
                                            mAmmoIdList.remove(aIndx);
                                        }
                                    }
                                }
                            }
                            // The caliber list is stored at the gun's position, replacing it if
                            // the same gun was already seen.
                            if (0 <= indx) {
                                if (indx < caliberList.size()) {
                                    caliberList.set(indx, fcl);
                                } else {
                                    caliberList.add(indx, fcl);
                                }
                            }
                            ammoCursor.close();
                        }
                        ammoDatabase.close();
                    }
                    gunCursor.close();
                }

                String comma = "";
                // The stored gun list is rebuilt to hold only the guns kept above. For example,
                // stored "3,5", where gun 5 has ammo in the database but none of it in the bag,
                // becomes "3".
                for (Gun g : gunList) {
                    newGunsStr.append(comma).append(String.valueOf(g.getDbId()));
                    comma = ",";
                }

                mNewGunSelStr = newGunsStr.toString();

                selectStr = String.format(Locale.US,"%s IN (%s)", "_id", mNewGunSelStr);
                // A second cursor over only the kept guns feeds the gun list adapter, and that
                // adapter owns it from here on.
                mGunCursor = mGunDB.getSomeGuns(selectStr, null, "manufacturer", true);

                adapter = new RangeBagAdapter(this, this, appTheme);
                adapter.setLists(ammoList, null, gunList, caliberList);
                // Logged records turn the seek bars off; open records set the range-done flag.
                if (mLogEntry) {
                    adapter.setSeekBarFlag(false);
                } else {
                    adapter.setRangeDoneFlag(true);
                }

                RecyclerView mRecyclerView = findViewById(R.id.rangebag_content_recycler_view);
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                mRecyclerView.setNestedScrollingEnabled(false);
                mRecyclerView.setAdapter(adapter);

                // roundsMap only fills the per-gun round counts when it holds one entry for each
                // row of this cursor.
                mGunAdapter = new RangeBagContentAdapter(this, mGunCursor, roundsMap);
                mGunAdapter.setTextColor(listTextColor, listHiliteColor);
                RecyclerView gcRecyclerView = findViewById(R.id.rangebag_gun_recycler_view);
                gcRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                gcRecyclerView.setNestedScrollingEnabled(false);
                gcRecyclerView.setAdapter(mGunAdapter);

            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The adapter closes the gun cursor and returns null into mGunCursor; the gun database is
     * closed after that.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != mGunAdapter) {
            mGunCursor = mGunAdapter.closeCursor();
        }

        if (null != mGunDB) {
            mGunDB.close();
        }
    }

    /**
     * For each bag ammo, the used amount is the stored count minus the returned count. A positive
     * amount is deducted from inventory and added to its caliber total, only on the first try. The record is then
     * rewritten with these used amounts and marked final. Returns true only when that write
     * succeeds.
     */
    public boolean updateRangeBag() {

        int aCount, dCount;
        long aId;

        boolean openFlag = true;
        boolean rc = false;

        // If the stored and edited count lists differ in length, nothing is written and false is
        // returned without a message.
        if (mAmmoCountList.size() == mStoredAmmoCountList.size()) {
            StringBuilder countStr = new StringBuilder();
            AmmoDatabase db = new AmmoDatabase(mContext);

            // The full ammo query is used only to check that any ammo exists. If the table is
            // empty, the record is still written, with an empty counts string.
            Cursor c = db.getAllAmmo(null);
            if (null != c) {
                if (0 < c.getCount()) {
                    String comma = "";

                    for (int indx = 0; indx < mAmmoCountList.size(); indx++) {
                        aId = mAmmoIdList.get(indx);
                        // For example, a stored count of 50 with 30 returned gives 20 used; an
                        // unchanged or raised count gives 0 or less and is not deducted.
                        aCount = mStoredAmmoCountList.get(indx) - mAmmoCountList.get(indx);
                        if (0 < aCount) {
                            openFlag = false;
                            // On a retry after a failed write, the inventory and caliber totals
                            // are left alone, but the used amount still goes into the counts
                            // string.
                            Cursor d = mInventoryDeducted ? null : db.getSomeAmmo("_id IN (" + String.valueOf(aId) + ")", null, null);
                            if (null != d) {
                                if (d.moveToFirst()) {
                                    Ammo ammo = AmmoDatabase.getAmmoData(mContext, d);
                                    ContentValues values = new ContentValues();
                                    String caliber = ammo.getCaliber();
                                    // For example, 200 in inventory minus 20 used stores 180.
                                    dCount = ammo.getCount() - aCount;
                                    values.put("count", dCount);
                                    db.UpdateAmmo(values, aId, ammo);
                                    // Totals add up per caliber. For example, two ammo of the same
                                    // caliber using 20 and 10 give one entry of 30.
                                    int caliberIndx = mCaliberList.indexOf(caliber);
                                    if (0 <= caliberIndx) {
                                        if (caliberIndx < mCaliberAmmoCountList.size()) {
                                            mCaliberAmmoCountList.set(caliberIndx, mCaliberAmmoCountList.get(caliberIndx)
                                                    + aCount);
                                        } else {
                                            mCaliberAmmoCountList.add(caliberIndx, aCount);
                                        }
                                    } else {
                                        mCaliberList.add(caliber);
                                        mCaliberAmmoCountList.add(mCaliberList.indexOf(caliber), aCount);
                                    }
                                }
                                d.close();
                            }
                        }
                        // Every ammo gets an entry, even 0 or a negative one, so the counts stay
                        // aligned with the ammo ids.
                        countStr.append(comma).append(String.valueOf(aCount));
                        comma = ",";
                    }
                } else {
                    openFlag = false;
                }
                c.close();
            }
            db.close();

            // openFlag is still true only when no ammo had a positive used amount while ammo
            // exists; the record is then left open and a message is shown.
            if (!openFlag) {
                // This is set before the write, so a retry after a failed write cannot deduct the
                // same ammo twice.
                mInventoryDeducted = true;

                DatabaseRangeBag rangeBagDatabase = new DatabaseRangeBag(mContext);

                ContentValues values = new ContentValues();

                values.put("firearms", mGunSelStr);
                values.put("ammo", mAmmoSelStr);
                values.put("counts", countStr.toString());
                values.put("range", mRangeName);
                values.put("date", DatabaseRangeBag.convertDate(mRangeDate));
                values.put("final", true);

                rc = rangeBagDatabase.UpdateRecord(values, mDbId);
                rangeBagDatabase.close();
                if (!rc) {
                    Toast.makeText(this, "Error logging range data!!!", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, "No ammo counts to update!!!", Toast.LENGTH_LONG).show();
            }
        }
        return rc;
    }

    /**
     * Deletes the record in mDbId, which is -1 if no record was loaded. Returns the database's
     * result.
     */
    public boolean deleteRangeBag() {
        DatabaseRangeBag rangeBagDatabase = new DatabaseRangeBag(mContext);

        boolean rc = rangeBagDatabase.DeleteRecord(mDbId);
        rangeBagDatabase.close();

        return rc;
    }

    /**
     * Called by the ammo list when the user changes a returned count. Ids that are negative or not
     * shown are ignored.
     */
    @Override
    public void onUpdateAmmoCount(long ammoId, int count) {
        int indx = -1;
        if (0 <= ammoId && mAmmoIDarray.contains(ammoId)) {
            //  Counts are kept in the same order as the selected ammo ids
            indx = mAmmoIdList.indexOf(ammoId);
        }
        if ((0 <= indx) && (indx < mAmmoCountList.size())) {
            mAmmoCountList.set(indx, count);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_range_bag_content, menu);
        // A logged outing loses the add, edit and history items; the rest of the menu stays.
        if (mLogEntry) {
            menu.removeItem(R.id.action_add_range_bag);
            menu.removeItem(R.id.action_edit_range_bag);
            menu.removeItem(R.id.action_history_range_bag);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean rc = true;

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_add_range_bag) {
            // Opens the name/date dialog with the current values; its result comes back through
            // onFinishEditDialog.
            showEditDialog(mRangeName, mRangeDate);
        } else if (id == R.id.action_edit_range_bag) {

            // Reopens gun selection with the stored gun list, and finishes so that this screen is
            // not returned to.
            Intent rangeBagSelectGuns = new Intent(mContext, GunSelActivity.class);

            rangeBagSelectGuns.putExtra("Recreate", true);
            rangeBagSelectGuns.putExtra("GunList", mGunSelStr);

            startActivity(rangeBagSelectGuns);

            finish();

        } else if (id == R.id.action_history_range_bag) {
            startActivity(new Intent(mContext, RangeLogActivity.class));
        } else if (id == R.id.action_delete_range_bag) {

            // The screen closes whether or not the delete worked; only success shows a message.
            if (deleteRangeBag()) {
                Toast.makeText(this, "Range data deleted!", Toast.LENGTH_SHORT).show();
            }
            finish();

        } else if (id == R.id.action_range_bag_help) {
            Intent rangeBagHelp = new Intent(this, RangeOutingHelpActivity.class);
            startActivity(rangeBagHelp);
        } else {
            rc = super.onOptionsItemSelected(item);
        }

        return rc;
    }

    /**
     * The name is checked before the date, and nothing is saved unless both are non-empty.
     */
    @Override
    public void onFinishEditDialog(String rangeName, String rangeDate) {
        if ((null != rangeName) && !rangeName.isEmpty()) {
            mRangeName = rangeName;
            if ((null != rangeDate) && !rangeDate.isEmpty()) {
                mRangeDate = rangeDate;
                // If the update fails, the screen stays open for another try, which will not
                // deduct inventory again.
                if (updateRangeBag()) {
                    Toast.makeText(this, "Range data logged!", Toast.LENGTH_SHORT).show();

                    Intent i;

                    if ((null != mNewGunSelStr) && (!mNewGunSelStr.isEmpty())) {
                        // The per-gun rounds screen opens only when some caliber was used and the
                        // two caliber lists match in length; otherwise the range log opens.
                        if ((0 < mCaliberList.size()) && (mCaliberList.size() == mCaliberAmmoCountList.size())) {
                            i = new Intent(mContext, RangeBagGunRounds.class);
                            i.putExtra("rangeId", mDbId);
                            i.putExtra("gunSelStr", mNewGunSelStr);
                            i.putExtra("calibers", mCaliberList);
                            i.putExtra("caliberCounts", mCaliberAmmoCountList);
                            i.putExtra("rangeName", mRangeName);
                            i.putExtra("rangeDate", DatabaseRangeBag.convertDate(mRangeDate));
                        } else {
                            i = new Intent(mContext, RangeLogActivity.class);
                        }
                    } else {
                        i = new Intent(mContext, RangeLogActivity.class);
                    }
                    startActivity(i);
                    finish();
                }
            } else {
                Toast.makeText(this, "No range date specified!!!", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "No range name specified!!!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the dialog under the tag "fragment_range_bag"; the activity gets the result as
     * RangeBagDialogListener.
     */
    private void showEditDialog(String rangeName, String rangeDate) {

        FragmentManager fm = getSupportFragmentManager();
        RangeBagDialogFragment rangeBagDialogFragment = RangeBagDialogFragment.newInstance(rangeName, rangeDate);
        rangeBagDialogFragment.show(fm, "fragment_range_bag");
    }
}
