/*
 * Shows every firearm in the database as a checkable list so the user can pick a set and pass it
 * on to the range-bag ammo screen. onCreate applies the theme from preferences, opens a
 * GunDatabase, loads and sorts all guns, and hands them to a selectable GunsAdapter, restoring
 * earlier picks from a comma-separated id string. onStop closes the database and onRestart reopens
 * it and reloads, so those two calls must stay paired. Search intents narrow the list, and the
 * select action joins the checked ids and starts RangeBagAmmo.
 */
package net.mimevex.android.gunsafe;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings({"unused", "UnusedAssignment", "UnnecessaryLocalVariable"})
public class GunSelActivity extends AppCompatActivity {

    private List<Gun> mGunList;
    private GunsAdapter mAdapter;
    private GunDatabase mGunDB;
    private RecyclerView recyclerView;
    private Menu mMenu;
    // Current search text, with null meaning no filter; it is kept in step with the database's
    // search string through setSearchStr.
    private String mQuerySel = null;
    private String mGunSortOrderPref;
    private String mGunCleanIntervalPref;
    private int mMenuItemid = 0;
    // Comma-separated gun ids such as "3,7,12". Because it is static it outlives this activity
    // instance, and onCreate replaces it only when the launching intent carries a GunList extra,
    // so an earlier selection can be restored into a later instance.
    private static String mGunSelStr;
    private SharedPreferences.OnSharedPreferenceChangeListener mPrefListener;
    private static final int EXPORT_DATABASE = 1001;
    private static final int IMPORT_DATABASE = 1002;
    private static final int RELOCATE_DATA = 1008;
    private static final int UPDATE_MENU_ITEMS = 1009;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Check for list of selected items from Intent
        Intent intent = getIntent();
        if (null != intent && intent.hasExtra("GunList"))
            mGunSelStr = intent.getStringExtra("GunList");

        int appTextColor = -1;
        int hiliteColor = -1;
        int themeId = 0;
        int themePop = 0;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        mGunSortOrderPref = sharedPref.getString("pref_gun_sort_order", getString(R.string.pref_gun_sort_order_default));
        mGunCleanIntervalPref = sharedPref.getString(getString(R.string.pref_gun_clean_interval_key), getString(R.string.pref_gun_clean_interval_default));

        String appThemePref = sharedPref.getString("pref_theme", "Light");
        // Any value other than Alloy, Dark or Black, including a missing preference, falls through
        // to Light, so the -1 and 0 defaults above are always overwritten.
        switch (appThemePref) {
            case "Alloy":
                themeId = R.style.AppThemeLight_Alloy;
                themePop = R.style.AppTheme_PopupOverlay_ActionBar;
                appTextColor = getColor(R.color.textAlloyTheme);
                hiliteColor = Color.BLUE;
                break;
            case "Dark":
                themeId = R.style.AppThemeDark;
                themePop = R.style.AppTheme_PopupOverlay_Dark;
                appTextColor = getColor(R.color.textDarkTheme);
                hiliteColor = Color.MAGENTA;
                break;
            case "Black":
                themeId = R.style.AppThemeDark_Black;
                themePop = R.style.AppTheme_PopupOverlay_Black;
                appTextColor = getColor(R.color.textDarkTheme);
                hiliteColor = Color.MAGENTA;
                break;
            case "Light":
            default:
                themeId = R.style.AppThemeLight;
                themePop = R.style.AppTheme_PopupOverlay_ActionBar;
                appTextColor = getColor(R.color.textLightTheme);
                hiliteColor = Color.BLUE;
                break;
        }
        // The theme has to be set before super.onCreate and setContentView so the chosen style
        // applies when the layout is inflated.
        setTheme(themeId);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gun_select);
        ActionBar aBar = getSupportActionBar();
        aBar.getThemedContext().setTheme(themePop);
        aBar.setDisplayHomeAsUpEnabled(true);
        setTitle("Select Firearms:");
        mMenu = null;

        // Opened here and closed in onStop; onRestart reopens it before querying again.
        mGunDB = new GunDatabase(this);

        // Query gun database
        mGunDB.setSortOrder(mGunSortOrderPref);
        mGunDB.setWishlistOnly(false);
        mGunDB.setSearchStr(mQuerySel);

        mGunList = GunDatabase.getGunList(this, mGunDB.getEveryGun(null));
        // Now sort the list
        Collections.sort(mGunList, new Comparator<Gun>() {
                @Override
                public int compare(Gun o1, Gun o2) {
                    return o1.getType().compareToIgnoreCase(o2.getType());
                }
            });
        // List sorts are stable, so each later pass becomes the primary key and earlier passes
        // only break ties: after these four passes the order is manufacturer, then Gun.compareTo,
        // then model, then type.
        Collections.sort(mGunList, new Comparator<Gun>() {
            public int compare(Gun o1, Gun o2) {
                return o1.getModel().compareToIgnoreCase(o2.getModel());
            }
        });
        mGunList.sort(Gun::compareTo);
        Collections.sort(mGunList, new Comparator<Gun>() {
            public int compare(Gun o1, Gun o2) {
                return o1.getManufacturer().compareToIgnoreCase(o2.getManufacturer());
            }
        });
        // The chosen order is applied as a final pass. For "model", sorting by manufacturer and
        // then by model leaves model primary with manufacturer breaking ties, so two "1911" models
        // from "Colt" and "Springfield" list Colt first. "caliber" and every other value finish
        // with Gun.compareTo as the primary key.
        switch (mGunDB.getSortOrder()) {
            case "model":
                Collections.sort(mGunList, new Comparator<Gun>() {
                            @Override
                            public int compare(Gun o1, Gun o2) {
                                return o1.getManufacturer().compareToIgnoreCase(o2.getManufacturer());
                            }
                        });
                        Collections.sort(mGunList, new Comparator<Gun>() {
                            public int compare(Gun o1, Gun o2) {
                                return o1.getModel().compareToIgnoreCase(o2.getModel());
                            }
                        });
                break;
            case "caliber":
                mGunList.sort(Gun::compareTo);
                break;
            default:
               mGunList.sort(Gun::compareTo);
                break;
        }

        // No click handler is passed because the adapter is selectable, and in that mode a row
        // click toggles its check box instead of calling the handler.
        mAdapter = new GunsAdapter(null, this, mGunList,
                false, true);
        recyclerView = findViewById(R.id.gun_list_recycler_view);
        RecyclerView.LayoutManager mLayoutManager =new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // Lists of Selected Items
        if (null!= mGunSelStr && !mGunSelStr.isEmpty()) {
            // Retain previously selected items
            String[] elSpl = mGunSelStr.split(",");
            // Each token must parse as a long, so "3,7,12" becomes [3, 7, 12]. The adapter keeps
            // this list itself as its check-off list, so those rows bind already checked.
            List<Long> selectedGuns = new ArrayList<Long>();
            for (String item: elSpl)
                selectedGuns.add(Long.valueOf(item));
            mAdapter.setSelectedItems(selectedGuns);
        }

        // When the preference is unset, the default string resource is compared with "true" to
        // turn it into a boolean.
        mAdapter.setMaintenanceHighlight(sharedPref.getBoolean(getString(R.string.pref_maintenance_highlight_key),
                getString(R.string.pref_maintenance_highlight_default).equals("true")));
        mAdapter.setTextColor(appTextColor, hiliteColor);
        // The adapter parses this string as a number, so it must hold digits; "0" turns off the
        // overdue-cleaning highlight.
        mAdapter.setGunCleanInterval(mGunCleanIntervalPref);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reopens the database that onStop closed, which must happen before the query below.
        mGunDB.open();
        // Repeats onCreate's load and stable multi-pass sort so changes made on other screens
        // appear; swapCursor then makes the adapter drop its old list and adopt this one.
        mGunList = GunDatabase.getGunList(this, mGunDB.getEveryGun(null));
        // Now sort the list
        Collections.sort(mGunList, new Comparator<Gun>() {
            @Override
            public int compare(Gun o1, Gun o2) {
                return o1.getType().compareToIgnoreCase(o2.getType());
            }
        });
        Collections.sort(mGunList, new Comparator<Gun>() {
            public int compare(Gun o1, Gun o2) {
                return o1.getModel().compareToIgnoreCase(o2.getModel());
            }
        });
        mGunList.sort(Gun::compareTo);
        Collections.sort(mGunList, new Comparator<Gun>() {
            public int compare(Gun o1, Gun o2) {
                return o1.getManufacturer().compareToIgnoreCase(o2.getManufacturer());
            }
        });
        switch (mGunDB.getSortOrder()) {
            case "model":
                Collections.sort(mGunList, new Comparator<Gun>() {
                    @Override
                    public int compare(Gun o1, Gun o2) {
                        return o1.getManufacturer().compareToIgnoreCase(o2.getManufacturer());
                    }
                });
                Collections.sort(mGunList, new Comparator<Gun>() {
                    public int compare(Gun o1, Gun o2) {
                        return o1.getModel().compareToIgnoreCase(o2.getModel());
                    }
                });
                break;
            case "caliber":
                mGunList.sort(Gun::compareTo);
                break;
            default:
                mGunList.sort(Gun::compareTo);
                break;
        }

        // Swap cursor does all nice after changes calls
        mGunList = mAdapter.swapCursor(mGunList);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        if (null != mGunDB)
            mGunDB.close();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /*
     * Handle intents
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Handle search intents
        handleIntent(intent);
    }

    // A search intent reloads only the matching guns, while any other intent just updates the
    // saved selection string without rebinding the list.
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            if (intent.hasExtra(SearchManager.QUERY)) {
                String query = intent.getStringExtra(SearchManager.QUERY);
                if (query == null || query.isEmpty())
                    query = "*";
                mGunDB.setSearchStr(mQuerySel = query);
                mGunList = GunDatabase.getGunList(this, mGunDB.getSomeGuns(null, null, null, true));
                // Only "caliber" is re-sorted in memory here. Other orders keep the list in the
                // order getSomeGuns returns it.
                switch (mGunDB.getSortOrder()) {
                    case "caliber":
                        mGunList.sort(Gun::compareTo);
                        break;
                    case "manufacturer":
                    default:
                        break;
                }
                // swapCursor returns whichever list the adapter keeps, so the activity and adapter
                // keep sharing one list; scrolling to the top brings the first match into view.
                mGunList = mAdapter.swapCursor(mGunList);
                recyclerView.scrollToPosition(0);
            }
        } else {
            if (intent.hasExtra("GunList")) {
                mGunSelStr = intent.getStringExtra("GunList");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        mMenu = menu;
        getMenuInflater().inflate(R.menu.menu_selectable, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_select) {
            // Make selected items comma delimited list of ID's (mGunSelStr)
            List<Long> guns = mAdapter.getSelecteditems();
            // Ids are joined in selection order, so [3, 7, 12] becomes "3,7,12"; with nothing
            // checked the extra is an empty string.
            int count = guns.size();
            String gunStr = "";
            if (count > 0) {
                String delim = "";
                for (Long gId : guns) {
                    gunStr += delim + gId.toString();
                    delim = ",";
                }
            }
            // The shared search string would narrow the next screens' lookups of these ids.
            mGunDB.setSearchStr(mQuerySel = null);
            Intent intent = new Intent(this, RangeBagAmmo.class);
            intent.putExtra("GunList", gunStr);
            startActivity(intent);
            // Finishing takes this screen off the back stack, so going back from RangeBagAmmo does
            // not return here.
            finish();
            return true;
        }
        if (id == R.id.action_clear_selection) {
            // Check boxes are set only when a row binds, so the data-set change is needed for
            // visible rows to show unchecked.
            mAdapter.clearSelecteditems();
            mAdapter.notifyDataSetChanged();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
