/*
 * Rebuilds the ammo type list from both databases on every start, keeps only the types whose count
 * is strictly below their minimum, and hands that list to an AmmoTypeAdapter. A tap on a row comes
 * back through one of the two onClick overloads, chosen by the adapter by whether the type has a
 * row id, and both open AmmoTypeActivity. The databases are closed in onStop and reopened in
 * onRestart, which runs before onStart, so the queries in onStart see open databases after a
 * return to this screen.
 */
package net.mimevex.android.gunsafe;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the ammo types whose count is below their minimum, the same list NotifyAmmoWork reports.
 * A row opens AmmoTypeActivity, as a row on the Ammo tab does.
 */
public class LowInventoryActivity extends AppCompatActivity
        implements AmmoTypeAdapter.AmmoTypeAdapterOnClickHandler {

    private static final String TAG = "GunSafe:: LowInventoryActivity";

    private AmmoTypeAdapter mAdapter;
    private AmmoDatabase mAmmoDB;
    private AmmoTypeDatabase mAmmoTypeDB;
    /**
     * Null until the first onStart; afterwards the list the adapter is showing, as returned by
     * swapCursor.
     */
    private List<AmmoType> mAmmoTypeList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        int theme, popupTheme;
        int textColor;
        // Color for counts under the minimum: blue on the light themes, magenta on the dark ones.
        // Every row on this screen is low, so every count is drawn in it.
        int hiliteColor;

        String prefTheme = sharedPref.getString("pref_theme", "Light");
        switch (prefTheme) {
            case "Alloy":
                theme = R.style.AppThemeLight_Alloy_NoActionBar;
                popupTheme = R.style.AppTheme_PopupOverlay;
                textColor = getColor(R.color.textAlloyTheme);
                hiliteColor = Color.BLUE;
                break;
            case "Dark":
                theme = R.style.AppThemeDark_NoActionBar;
                popupTheme = R.style.AppTheme_PopupOverlay_Dark;
                textColor = getColor(R.color.textDarkTheme);
                hiliteColor = Color.MAGENTA;
                break;
            case "Black":
                theme = R.style.AppThemeDark_Black_NoActionBar;
                popupTheme = R.style.AppTheme_PopupOverlay_Black;
                textColor = getColor(R.color.textDarkTheme);
                hiliteColor = Color.MAGENTA;
                break;
            case "Light":
            default:
                theme = R.style.AppThemeLight_NoActionBar;
                popupTheme = R.style.AppTheme_PopupOverlay;
                textColor = getColor(R.color.textLightTheme);
                hiliteColor = Color.BLUE;
                break;
        }
        setTheme(theme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_low_inventory);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setPopupTheme(popupTheme);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        RecyclerView recyclerView = findViewById(R.id.low_inventory_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        mAdapter = new AmmoTypeAdapter(this, this, mAmmoTypeList, textColor);
        // The constructor sets the highlight to the text color, so without this call low counts
        // would not stand out.
        mAdapter.setTextColor(textColor, hiliteColor);
        recyclerView.setAdapter(mAdapter);

        mAmmoDB = new AmmoDatabase(this);
        mAmmoTypeDB = new AmmoTypeDatabase(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reopens the databases that onStop() closed.
        mAmmoDB.open();
        mAmmoTypeDB.open();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Built as NotifyAmmoWork builds its list, and rebuilt on every start so changes made in
        // the screens this one opens show up.
        List<AmmoType> typeList = AmmoDatabase.genAmmoTypeList(this,
                mAmmoTypeDB.getAllAmmo(null), mAmmoDB.getAmmo(null));
        List<AmmoType> lowList = new ArrayList<>();
        // Filtering after sorting keeps the order AmmoTypeDatabase.sortList gives, so the low list
        // follows that same order.
        for (AmmoType type : AmmoTypeDatabase.sortList(this, typeList)) {
            // Strict comparison: with a minimum of 50, a count of 49 is listed and a count of 50
            // is not.
            if (type.getCount() < type.getMinThreshold()) {
                lowList.add(type);
            }
        }

        setTitle("Low Inventory");
        // lowList is new on each start, so the adapter clearing its previous list does not touch
        // anything still in use here.
        mAmmoTypeList = mAdapter.swapCursor(lowList);

        // Display star in title if searched
        if (null != mAmmoTypeDB.getSearchStr()) {
            setTitle(String.format(Locale.US, "%s*", getTitle()));
        }
    }

    @Override
    protected void onStop() {
        if (null != mAmmoDB) {
            mAmmoDB.close();
        }
        if (null != mAmmoTypeDB) {
            mAmmoTypeDB.close();
        }
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    /**
     * Called for types that have an AmmoType row id; AmmoTypeActivity looks the type up by that
     * id.
     */
    @Override
    public void onClick(long objId) {
        Intent intent = new Intent(this, AmmoTypeActivity.class);
        // Same extras as a row on the Ammo tab
        intent.putExtra("AmmoType", objId);
        startActivity(intent);
    }

    /**
     * Called for types built from the inventory with no row id yet; AmmoTypeActivity matches them
     * by type string instead.
     */
    @Override
    public void onClick(String objUid) {
        Intent intent = new Intent(this, AmmoTypeActivity.class);
        intent.putExtra("AmmoTypeStr", objUid);
        startActivity(intent);
    }
}
