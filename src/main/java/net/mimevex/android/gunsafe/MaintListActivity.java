/*
 * Lists only the guns that are due for cleaning and opens a gun's details when it is tapped.
 * onCreate reads the sort order, clean interval and theme preferences, applies the theme before
 * inflating the layout, and sets up the list with maintenance highlighting. onStart runs each time
 * the screen becomes visible: it scans every gun, collects the ids of those due, reloads just
 * those rows and swaps them into the adapter. The database is closed in onStop and reopened in
 * onRestart, so each later onStart can query it again.
 */
package net.mimevex.android.gunsafe;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

// Create a Gun Maintenance Schedule

public class MaintListActivity extends AppCompatActivity implements GunsAdapter.GunsAdapterOnClickHandler {
    private GunsAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private GunDatabase mGunDB;
    private List<Gun> mGunList = null;
    private String mGunSortOrderPref;
    private String mGunCleanIntervalPref;

    private String mGunSelStr = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Find theme
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        mGunSortOrderPref = sharedPref.getString("pref_gun_sort_order", getString(R.string.pref_gun_sort_order_default));
        // The interval is kept as a string. It must hold a whole number, because onStart parses it
        // with both Long.parseLong and Integer.parseInt.
        mGunCleanIntervalPref = sharedPref.getString(getString(R.string.pref_gun_clean_interval_key), getString(R.string.pref_gun_clean_interval_default));

        int theme, popupTheme;
        // These blue defaults hold only for dateColor in the Light and Alloy themes. textColor is
        // always replaced by a theme colour.
        int textColor = Color.BLUE;
        int dateColor = Color.BLUE;

        String prefTheme = sharedPref.getString("pref_theme", "Light");
        switch (prefTheme) {
            case "Alloy":
                theme = R.style.AppThemeLight_Alloy_NoActionBar;
                popupTheme = R.style.AppTheme_PopupOverlay;
                textColor = getColor(R.color.textAlloyTheme);
                break;
            case "Dark":
                theme = R.style.AppThemeDark_NoActionBar;
                popupTheme = R.style.AppTheme_PopupOverlay_Dark;
                textColor = getColor(R.color.textDarkTheme);
                dateColor = Color.MAGENTA;
                break;
            case "Black":
                theme = R.style.AppThemeDark_Black_NoActionBar;
                popupTheme = R.style.AppTheme_PopupOverlay_Black;
                textColor = getColor(R.color.textDarkTheme);
                dateColor = Color.MAGENTA;
                break;
            case "Light":
            default:
                theme = R.style.AppThemeLight_NoActionBar;
                popupTheme = R.style.AppTheme_PopupOverlay;
                textColor = getColor(R.color.textLightTheme);
                break;
        }
        // The theme has to be applied before super.onCreate and setContentView, or the inflated
        // views would use the manifest theme.
        setTheme(theme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gun_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setPopupTheme(popupTheme);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);


        // create a new gun database helper
        mGunDB = new GunDatabase(this);

        // Get and save sort order
        mGunDB.setSortOrder(mGunSortOrderPref);

        mRecyclerView = findViewById(R.id.gun_list_recycler_view);
        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));


        // Create and set adapter
        mAdapter = new GunsAdapter(this, this, mGunList, false, false);
        mAdapter.setMaintenanceHighlight(true);
        mAdapter.setTextColor(textColor, dateColor);
        mAdapter.setGunCleanInterval(mGunCleanIntervalPref);
        mRecyclerView.setAdapter(mAdapter);

        FloatingActionButton fab = findViewById(R.id.fab);
        // The floating button from the shared list layout is hidden on this screen.
        fab.setVisibility(View.GONE);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reopens the database that onStop closed. onRestart runs just before onStart when the
        // activity returns from the background.
        mGunDB.open();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Look for guns due for maintenance
        Cursor cursor = mGunDB.getAllGuns(null);
        List<Gun> gunList = GunDatabase.getGunList(this, cursor);
        // Example: with an interval of "2", the cutoff is 2*365/2 = 365 days ago. With "1",
        // integer division gives 182 days.
        Date currentDate = new Date();
        // Cleaning is due when last cleaned before interval * 365 / 2 days ago
        Date cleanedDate = new Date(currentDate.getTime() - TimeUnit.DAYS.toMillis(Long.parseLong(mGunCleanIntervalPref) * 365L/2L));

        String idList = "";
        String commaStr = "";

        // A gun is due when it was fired but never cleaned, or fired after its last cleaning.
        // Otherwise, when the interval is not zero, it is due if its last cleaning is older than
        // the cutoff. A gun never fired and never cleaned is never due, and an interval of "0"
        // turns off the age test.
        for (Gun gun: gunList) {
            String temp;
            Date lastFired = Database.strToDate(gun.getLastFired());
            Date lastCleaned = Database.strToDate(gun.getLastCleaned());
            long idCandidate = -1L;

            if (lastFired != null && lastCleaned == null) idCandidate = gun.getDbId();
            else if (lastFired != null && lastFired.after(lastCleaned)) idCandidate = gun.getDbId();
            else if (lastCleaned != null && 0 != Integer.parseInt(mGunCleanIntervalPref)) {
                if (lastCleaned.before(cleanedDate)) idCandidate = gun.getDbId();
            }

            if (idCandidate >= 0) {
                // This builds a comma-separated list of ids. For example, ids 3, 7 and 12 give
                // "3,7,12", and commaStr stays empty until the first id is added.
                temp = String.format(Locale.US, "%s%s%d", idList, commaStr, idCandidate);
                commaStr = ",";
                idList = temp;
            }
        }

        // With the example ids, the clause reads "_id IN (3,7,12)".
        String whereClause = String.format("%s IN (%s)", "_id", idList);
        mGunList = GunDatabase.getGunList(this, mGunDB.getSomeGuns(whereClause, null, null));
        if (mGunSortOrderPref.equals("caliber")) {
            // For the "caliber" order, the rows are re-sorted in memory with Gun.compareTo after
            // the query.
            mGunList.sort(Gun::compareTo);
        }
        // The adapter takes the new list, and whatever it returns replaces mGunList.
        mGunList = mAdapter.swapCursor(mGunList);

        // Display star in title if searched
        if (null != mGunDB.getSearchStr() && !getTitle().toString().endsWith("*")) {
            // A trailing "*" in the title marks that a search string is active, added once.
            setTitle(String.format(Locale.US, "%s*", getTitle()));
        }
    }

    @Override
    protected void onStop() {
        // The null check covers the case where onCreate did not reach the database creation.
        if (null != mGunDB) mGunDB.close();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(long ref) {
        // The clicked gun's ref is passed as a long extra under the key "Gun".
        Intent intent = new Intent(this, GunDetailActivity.class);
        intent.putExtra("Gun", ref);
        startActivity(intent);
    }
}
