/*
 * Shows the total ammunition count per caliber in a list, plus a grand total. Each onStart
 * rebuilds the types from both ammo databases, sums their counts by caliber into a ContentValues
 * and swaps it into the adapter. The type database is closed in onStop and reopened in onRestart,
 * in step with the visible lifecycle. Tapping a caliber returns to MainListActivity with that
 * caliber as an extra.
 */
package net.mimevex.android.gunsafe;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

public class AmmoReportActivity extends AppCompatActivity implements AmmoReportAdapter.AmmoReportAdapterOnClickHandler {
    private AmmoReportAdapter mAdapter;
    private AmmoTypeDatabase mAmmoTypeDB;
    private TextView mTotalView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int theme;

        // Any unknown stored value falls back to the light theme.
        switch (prefs.getString("pref_theme", "Light")) {
            case "Light":
                theme = R.style.AppThemeLight;
                break;
            case "Alloy":
                theme = R.style.AppThemeLight_Alloy;
                break;
            case "Dark":
                theme = R.style.AppThemeDark;
                break;
            case "Black":
                theme = R.style.AppThemeDark_Black;
                break;
            default:
                theme = R.style.AppThemeLight;
        }
        // setTheme must come before super.onCreate and setContentView, or the layout inflates with
        // the default theme.
        setTheme(theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ammo_report);

        mTotalView = findViewById(R.id.ammo_total);

        RecyclerView recyclerView = findViewById(R.id.ammo_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        mAmmoTypeDB = new AmmoTypeDatabase(this);

        // The adapter starts with no data; onStart supplies it.
        mAdapter = new AmmoReportAdapter(this, this, null);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reopens the database that onStop closed, since onStart reads from it next.
        mAmmoTypeDB.open();
    }

    @Override
    protected void onStart() {
        super.onStart();

        AmmoDatabase ammoDb =  new AmmoDatabase(this);
        ContentValues ammoCounts = new ContentValues();
        // The ammo database is used only for this build and is closed right after.
        List<AmmoType> ammoTypeList = AmmoDatabase.genAmmoTypeList(this, mAmmoTypeDB.getAllAmmo(null), ammoDb.getAmmo(null));
        int total = 0;

        ammoDb.close();

        ammoTypeList.sort(AmmoType::compareTo);

        // Counts add up per caliber, so two types of "9mm" with 100 and 50 rounds give one row of
        // 150.
        for (AmmoType item : ammoTypeList) {
            String caliber = item.getCaliber();
            int count = item.getCount();
            if (ammoCounts.containsKey(caliber)) {
                count += ammoCounts.getAsInteger(caliber);
                ammoCounts.put(caliber, count);
            } else {
                ammoCounts.put(caliber, count);
            }
            // The grand total sums every type, whatever its caliber.
            total += item.getCount();
        }

        mTotalView.setText(String.format(Locale.US, "Total:  %d", total));
        mAdapter.swapCursor(ammoCounts);
        // An asterisk in the title marks an active search filter, added once.
        if (null != mAmmoTypeDB.getSearchStr() && !getTitle().toString().endsWith("*")) {
            setTitle(String.format(Locale.US, "%s*", getTitle()));
        }
    }

    @Override
    protected void onStop() {
        if (null != mAmmoTypeDB) {
            mAmmoTypeDB.close();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(String caliber) {
        Intent intent = new Intent(this, MainListActivity.class);
        // CLEAR_TOP with SINGLE_TOP closes this report and hands the intent to the existing
        // MainListActivity's onNewIntent instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("Caliber", caliber);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The toolbar Up button behaves like Back.
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }
}
