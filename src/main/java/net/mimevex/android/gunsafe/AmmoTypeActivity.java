package net.mimevex.android.gunsafe;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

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
 * Lists the ammunition entries of one ammo type. The type comes from the "AmmoType" extra (the
 * AmmoType row id) or the "AmmoTypeStr" extra (the type string, for a type with no row id yet).
 * The activity closes itself when the type has no ammunition left. Its menu sets the type's
 * minimum inventory, under which the type counts as low.
 */
public class AmmoTypeActivity extends AppCompatActivity
        implements AmmoAdapter.AmmoAdapterOnClickHandler,
        EditFieldDialogFragment.EditFieldDialogListener {

    private static final String TAG = "GunSafe:: AmmoTypeActivity";

    private AmmoAdapter mAdapter;
    private AmmoDatabase mAmmoDB;
    private AmmoTypeDatabase mAmmoTypeDB;
    private List<Ammo> mAmmoList = null;
    private TextView mTotalView;
    private long mDbId = -1L;
    private String mTypeStr = null;
    private AmmoType mAmmoType = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // The theme must be chosen and set before super.onCreate() so the layout inflates with it.
        int theme, popupTheme;
        int textColor;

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
                break;
            case "Black":
                theme = R.style.AppThemeDark_Black_NoActionBar;
                popupTheme = R.style.AppTheme_PopupOverlay_Black;
                textColor = getColor(R.color.textDarkTheme);
                break;
            case "Light":
            default:
                theme = R.style.AppThemeLight_NoActionBar;
                popupTheme = R.style.AppTheme_PopupOverlay;
                textColor = getColor(R.color.textLightTheme);
                break;
        }
        setTheme(theme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ammo_type);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setPopupTheme(popupTheme);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mTotalView = findViewById(R.id.ammo_type_total);

        RecyclerView recyclerView = findViewById(R.id.ammo_type_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // The entries of one type share caliber and projectile, so the rows show cost and casing.
        // The adapter starts empty, and onStart fills it.
        mAdapter = new AmmoAdapter(this, this, mAmmoList, AmmoAdapter.TYPE_COST, textColor);
        recyclerView.setAdapter(mAdapter);

        // The search string and sort order of both databases are shared statics, so this list
        // follows the filter and order of the Ammo tab.
        mAmmoDB = new AmmoDatabase(this);
        mAmmoTypeDB = new AmmoTypeDatabase(this);

        Intent intent = getIntent();
        if (null != intent) {
            if (intent.hasExtra("AmmoType")) {
                mDbId = intent.getLongExtra("AmmoType", -1L);
            }
            if (intent.hasExtra("AmmoTypeStr")) {
                mTypeStr = intent.getStringExtra("AmmoTypeStr");
            }
        }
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

        // Rebuilt on every start, so edits and deletes made in AmmoDetailActivity show up. The
        // types are built the same way as on the Ammo tab: only types with ammo entries are
        // returned, with their counts summed.
        List<AmmoType> typeList = AmmoDatabase.genAmmoTypeList(this,
                mAmmoTypeDB.getAllAmmo(null), mAmmoDB.getAmmo(null));
        AmmoType ammoType = null;
        for (AmmoType type : typeList) {
            if ((0L <= mDbId && mDbId == type.getDbId())
                    || (null != mTypeStr && mTypeStr.equals(type.getType(this)))) {
                ammoType = type;
                break;
            }
        }

        // Closes the screen when the type is unknown or has no ammunition to list.
        if (null == ammoType) {
            mAmmoList = mAdapter.swapCursor(null);
            finish();
            return;
        }

        mAmmoType = ammoType;

        // Entries belong to the type when their type strings match, the same test
        // genAmmoTypeList groups by.
        String typeStr = ammoType.getType(this);
        List<Ammo> ammoList = new ArrayList<>();
        for (Ammo ammo : AmmoDatabase.getAmmoList(this, mAmmoDB.getAmmo(null))) {
            if (typeStr.equals(ammo.getType(this))) {
                ammoList.add(ammo);
            }
        }

        setTitle(typeStr);
        mTotalView.setText(String.format(Locale.US, "Total:  %d", ammoType.getCount()));
        mAmmoList = mAdapter.swapCursor(AmmoDatabase.sortList(this, ammoList));

        // Display star in title if searched
        if (null != mAmmoDB.getSearchStr()) {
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
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ammo_type, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up arrow behaves like the back button.
            getOnBackPressedDispatcher().onBackPressed();
        } else if (id == R.id.action_min_threshold) {
            // Without a type the dialog sets up number input.
            EditFieldDialogFragment dialog = EditFieldDialogFragment.newInstance(
                    getString(R.string.menu_min_threshold), String.valueOf(mAmmoType.getMinThreshold()));
            dialog.show(getSupportFragmentManager(), "Min_Threshold");
        } else {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    /**
     * Stores the entered number as the type's minimum. An empty entry leaves the minimum as it
     * was.
     */
    @Override
    public void onFinishEditDialog(String title, String inputText) {
        if (!inputText.trim().isEmpty()) {
            ContentValues values = new ContentValues();
            values.put("minThreshold", Integer.parseInt(inputText.trim()));
            if (0 <= mAmmoTypeDB.UpdateAmmoTypes(values, mAmmoType.getDbId())) {
                mAmmoType.setMinThreshold(values.getAsInteger("minThreshold"));
                Toast.makeText(this, "'Minimum inventory' updated!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "'Minimum inventory' NOT updated!", Toast.LENGTH_LONG).show();
            }
        }
    }

    //====================================================================
    //
    // Call when user click on displayed ammunition item
    //
    //====================================================================
    @Override
    public void onClick(long ammoId) {
        Intent intent = new Intent(this, AmmoDetailActivity.class);
        // The detail screen reads the ammunition row id from the "Ammo" extra.
        intent.putExtra("Ammo", ammoId);
        startActivity(intent);
    }
}
