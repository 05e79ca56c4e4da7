/*
 * Shows finished range outings from DatabaseRangeBag and opens one in RangeBagContent when its row
 * is tapped. onCreate queries finished bags (final = 1) to fill the list. It also queries
 * unfinished bags (final = 0) to decide whether the floating button starts a new outing through
 * GunSelActivity or is hidden. onStop closes the cursor and the database, and onRestart reopens
 * the database before querying again. onRestart then either reloads the list or finishes once an
 * outing has been opened. A null cursor from any query ends the activity.
 */
package net.mimevex.android.gunsafe;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

public class RangeLogActivity extends AppCompatActivity
    implements RangeLogAdapter.RangeLogAdapterOnClickHandler
{
    private RangeLogAdapter mAdapter;
    private DatabaseRangeBag mRangeLogDB;
    private List<RangeBag> mRangeBagList;
    private Cursor mCursor;
    private boolean mShowLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int styleId;
        // The theme must be set before super.onCreate and setContentView so the layout inflates
        // with it. Unknown values fall back to the light theme.
        String theme = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_theme", "Light");
        switch (theme) {
            case "Dark":
                styleId = R.style.AppThemeDark;
                break;
            case "Black":
                styleId = R.style.AppThemeDark_Black;
                break;
            case "Alloy":
                styleId = R.style.AppThemeLight_Alloy;
                break;
            case "Light":
                // fall-thru
            default:
                styleId = R.style.AppThemeLight;
                break;
        }
        setTheme(styleId);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_range_log_report);

        RecyclerView myView = findViewById(R.id.range_log_recycler_view);
        myView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        mRangeLogDB = new DatabaseRangeBag(this);
        mCursor = mRangeLogDB.getSomeRecords("final = 1",
                                             null, null);

        if (null != mCursor) {
            mRangeBagList = DatabaseRangeBag.getRangeBagList(mCursor);
            mAdapter = new RangeLogAdapter(this, this, mRangeBagList);
            myView.setAdapter(mAdapter);

            FloatingActionButton fab = findViewById(R.id.range_log_fab);
            Cursor cursor = mRangeLogDB.getSomeRecords("final = 0",
                    null, null);
            if (null != cursor) {
                // An unfinished outing already exists, so the button is hidden. mShowLog records
                // which state the screen was left in, for onRestart.
                if (cursor.getCount() > 0) {
                    mShowLog = false;
                    fab.hide();
                } else {
                    mShowLog = true;
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getApplicationContext(), GunSelActivity.class);
                            startActivity(intent);
                        }
                    });
                }
                cursor.close();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // The database was closed in onStop, so it is reopened before querying.
        mRangeLogDB.open();
        Cursor cursor = mRangeLogDB.getSomeRecords("final = 0",
                null, null);

        mCursor = cursor;
        if (null != cursor) {
            // The button was offered and an unfinished outing now exists, so this screen finishes
            // instead of refreshing.
            if (mShowLog && mCursor.getCount() > 0) {
                finish();
            } else {
                // The unfinished bag was logged or deleted meanwhile, so a new outing is offered.
                if (!mShowLog && (0 == mCursor.getCount())) {
                    mShowLog = true;
                    FloatingActionButton fab = findViewById(R.id.range_log_fab);
                    fab.setOnClickListener(view -> startActivity(new Intent(getApplicationContext(), GunSelActivity.class)));
                    fab.show();
                }
                mCursor.close();
                // The finished list is read again and handed to the adapter, which redraws all
                // rows.
                mCursor = mRangeLogDB.getSomeRecords("final = 1",
                        null, null);
                mRangeBagList = DatabaseRangeBag.getRangeBagList(mCursor);
                mAdapter.swapCursor(mRangeBagList);
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // These closes are paired with open() in onRestart.
        mCursor.close();
        mRangeLogDB.close();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(long id) {
        // Handle RangeLogAdapter's click event
        Intent intent = new Intent(this, RangeBagContent.class);
        // RangeBagContent reads the bag's database id under this key.
        intent.putExtra("rangeBagId", id);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_range_bag, menu);
        // The add item is hidden here, because new outings start from the floating button.
        menu.findItem(R.id.action_add_range_bag).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, including items passed on to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                getOnBackPressedDispatcher().onBackPressed();
                break;
            case R.id.action_range_bag_help:
                Intent help = new Intent(this, RangeOutingHelpActivity.class);
                startActivity(help);
                break;
            default:
                super.onOptionsItemSelected(item);
                break;
        }
        return true;
    }
}
