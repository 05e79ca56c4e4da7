/*
 * Hosts three tabs in a ViewPager2 (calibers, firearm manufacturers and ammunition manufacturers)
 * and lets the user add or rename custom entries through a shared name dialog. The floating button
 * opens the dialog with a title built from the current tab. onFinishEditDialog then routes the
 * result by searching that same title for prompt strings, so the title text is the only link
 * between request and result. A new name is rejected if it matches a built-in resource name or
 * another custom name; otherwise the custom table is updated and the old name is rewritten in each
 * dependent table. Finally the custom names and the names still in use are pushed into the current
 * tab's fragment.
 */
package net.mimevex.android.gunsafe;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomActivity extends AppCompatActivity
   implements EditNameDialogFragment.EditNameDialogListener {

    private ViewPager2 mViewPager;
    /**
     * Set in onCreate and shared by showAddCustomDialog and the adapter's getFragment, so neither
     * may run before onCreate.
     */
    private FragmentManager mFragmentManager;

    /**
     * Tab positions; they double as indices into TITLES_LIST and as switch cases in
     * createFragment, getFragment and the button handler, so they must stay 0, 1, 2 in this order.
     */
    public static final int CALIBERS_POS = 0;
    public static final int GUN_BRANDS_POS = 1;
    public static final int AMMO_BRANDS_POS = 2;

    /**
     * Static and rebuilt by every adapter constructor; its size is the tab count, so getItemCount
     * returns 3 once a constructor has run.
     */
    private static List<Integer> TITLES_LIST;

    public class CustomFragmentPagerAdapter extends FragmentStateAdapter {

        private Context mContext;

        public CustomFragmentPagerAdapter(Context context, FragmentActivity activity) {
            super(activity);
            // List.add(index, value) requires index to be at most the current size, so the three
            // adds only succeed in ascending position order.
            TITLES_LIST = new ArrayList<>();
            TITLES_LIST.add(CALIBERS_POS, R.string.tab_text_calibers);
            TITLES_LIST.add(GUN_BRANDS_POS, R.string.tab_text_gun_brands);
            TITLES_LIST.add(AMMO_BRANDS_POS, R.string.tab_text_ammo_brands);
            mContext = context;
        }

        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case CALIBERS_POS:
                    return FragmentCaliber.newInstance();
                case GUN_BRANDS_POS:
                    return FragmentMfgGun.newInstance();
                case AMMO_BRANDS_POS:
                    return FragmentMfgAmmo.newInstance();
            }
            // Reached only for a position outside the three tabs, which yields null.
            return null;
        }

        @Override
        public int getItemCount() {
            return TITLES_LIST.size();
        }

        /**
         * Title for a tab, or null when the position is past the list or the resource id is
         * missing; the exception is printed, not thrown.
         */
        String getFragmentTitle(int position) {
            if (position < TITLES_LIST.size()) {
                try {
                    return mContext.getResources().getString(TITLES_LIST.get(position));
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Finds the live fragment for a tab by type rather than by tag, scanning every fragment
         * the manager holds, including dialog fragments, which match none of the types. If several
         * match, the last one wins. Returns null for an unknown position or when the tab's
         * fragment does not exist yet.
         */
        Fragment getFragment(int position) {
            Fragment result = null;
            for (Fragment fragment:mFragmentManager.getFragments()) {
                switch (position) {
                    case CALIBERS_POS:
                        if (fragment instanceof FragmentCaliber) {
                            result = fragment;
                        }
                        break;
                    case GUN_BRANDS_POS:
                        if (fragment instanceof FragmentMfgGun) {
                            result = fragment;
                        }
                        break;
                    case AMMO_BRANDS_POS:
                        if (fragment instanceof FragmentMfgAmmo) {
                            result = fragment;
                        }
                        break;
                    default:
                        result = null;
                        break;
                }
            }
            return result;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView inflate any views. A
        // missing preference falls back to "Light", and any unrecognised value also gets
        // AppThemeLight through the default label.
        switch (PreferenceManager.getDefaultSharedPreferences(this).getString(
           "pref_theme", "Light")) {
            case "Alloy":
                setTheme(R.style.AppThemeLight_Alloy);
                break;
            case "Light":
            default:
                setTheme(R.style.AppThemeLight);
                break;
            case "Black":
                setTheme(R.style.AppThemeDark_Black);
                break;
            case "Dark":
                setTheme(R.style.AppThemeDark);
                break;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom);
        mFragmentManager = getSupportFragmentManager();

        // The same activity serves as the Context for title strings and as the FragmentActivity
        // that owns the pager's fragments.
        CustomFragmentPagerAdapter adapter = new CustomFragmentPagerAdapter(this, this);

        mViewPager = findViewById(R.id.view_pager);
        mViewPager.setAdapter(adapter);

        FloatingActionButton addButton = findViewById(R.id.fab);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each title built here is matched later by onFinishEditDialog. Both manufacturer
                // titles contain prompt_custom_manufacturer, and only the firearm one also
                // contains prompt_firearm, which selects the gun tables over the ammunition
                // tables. New calibers start with handgun and rifle both true.
                switch (mViewPager.getCurrentItem()) {
                    case CALIBERS_POS:
                        showAddCustomDialog(getString(R.string.prompt_custom_caliber),
                           null, true, true);
                        break;
                    case GUN_BRANDS_POS:
                        showAddCustomDialog(String.format("%s %s",
                           getString(R.string.prompt_firearm),
                           getString(R.string.prompt_custom_manufacturer)),
                        null, false, false);
                        break;
                    case AMMO_BRANDS_POS:
                        showAddCustomDialog(String.format("%s %s",
                           getString(R.string.prompt_ammo),
                           getString(R.string.prompt_custom_manufacturer)),
                        null, false, false);
                        break;
                    default:
                        break;
                }
            }
        });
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
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void showAddCustomDialog(String title, String oldName,
                             Boolean isHandgun, Boolean isRifle) {
        // A null oldName becomes "", which matches no custom row in onFinishEditDialog unless a
        // custom name is itself empty, so the id lookup there leaves id at -1.
        EditNameDialogFragment updateDialog =
           EditNameDialogFragment.newInstance(title,
              oldName != null ? oldName : "", isHandgun, isRifle);
        updateDialog.show(mFragmentManager, "fragment_edit_name");
    }

    /**
     * Does nothing for a null or blank new name. Each branch opens its own database helpers and
     * closes them before returning. Both branches end by refreshing the current tab whether or not
     * the update succeeded.
     */
    @Override
    public void onFinishEditDialog(String title, String oldName,
                                   String newName,
                                   Boolean isHandgun, Boolean isRifle) {
        List<String> list;
        List<String> calibersInUse;
        Cursor cursor;
        List<String> chkList;
        boolean okay;
        long id;
        CustomFragmentPagerAdapter adapter = (CustomFragmentPagerAdapter)mViewPager.getAdapter();

        // One ContentValues is reused for every update below and cleared between tables, so a
        // column set for one table never leaks into the next table's update.
        ContentValues values = new ContentValues();
        if (newName != null && !newName.trim().isEmpty()) {
            // Manufacturer titles are tested first and caliber titles second; a title matching
            // neither is ignored.
            if (title.contains(getString(R.string.prompt_custom_manufacturer))) {
                DatabaseCustom db;
                if (title.contains(getString(R.string.prompt_firearm))) {
                    db = new ManufacturerDatabase(CustomActivity.this);
                    list = new ArrayList<>(Arrays.asList(getResources().
                       getStringArray(R.array.manufacturer_gun_array)));
                } else {
                    db = new AmmoManufacturerDatabase(CustomActivity.this);
                    list = new ArrayList<>(Arrays.asList(getResources().
                       getStringArray(R.array.manufacturer_ammo_array)));
                }
                // Seeds the duplicate check: a name already in the built-in resource array is
                // rejected at once.
                okay = !list.contains(newName);
                cursor = db.getAllCustom(null);
                id = -1;
                if (cursor != null) {
                    // Custom rows are appended after the built-ins, and only rows whose names are
                    // not built-ins take part in the checks. Such a row rejects newName if equal,
                    // and supplies the id of the row being renamed if equal to oldName. For
                    // example, renaming "Foo" to "Foo" finds its own row and is reported as
                    // already existing.
                    while (cursor.moveToNext()) {
                        String tmpName = cursor.getString(cursor.getColumnIndex("name"));
                        if (!list.contains(tmpName)) {
                            list.add(tmpName);
                            if (newName.equals(tmpName)) {
                                okay = false;
                            }
                            // oldName must be non-null here; showAddCustomDialog turns null into
                            // "" before the dialog is shown.
                            if (oldName.equals(tmpName)) {
                                id = cursor.getLong(cursor.getColumnIndex("_id"));
                            }
                        }
                    }
                    cursor.close();
                }
                if (!okay) {
                    Toast.makeText(CustomActivity.this,
                            "Manufacturer already exists - Update failed!",
                       Toast.LENGTH_LONG).show();
                }
                if (okay) {
                    values.put("name", newName);
                    // The result of UpdateCustom gates the cascade; if it is false, the dependent
                    // tables keep the old name.
                    okay = db.UpdateCustom(values, id);
                    if (okay) {
                        values.clear();
                        // single quotes are doubled to stay inside the SQL string literal
                        String quotedOldName = oldName.replace("'", "''");
                        if (title.contains(getString(R.string.prompt_firearm))) {
                            GunDatabase db1 = new GunDatabase(CustomActivity.this);
                            // A Firearms row holds a single manufacturer, so an exact match on the
                            // old name finds every row to rewrite.
                            String selection = String.format("%s='%s'", "manufacturer", quotedOldName);
                            cursor = db1.getSomeRecords("Firearms", selection, null, null);
                            if (cursor != null) {
                                while (cursor.moveToNext()) {
                                    values.put("manufacturer", newName);
                                    db1.UpdateGun(values, cursor.getLong(
                                       cursor.getColumnIndex("_id")));
                                }
                                values.clear();
                                cursor.close();
                            }
                            db1.close();
                        } else {
                            AmmoDatabase db1 = new AmmoDatabase(CustomActivity.this);
                            String selection = String.format("%s='%s'", "manufacturer", quotedOldName);
                            cursor = db1.getSomeRecords("Ammo", selection, null, null);
                            if (cursor != null) {
                                while (cursor.moveToNext()) {
                                    values.put("manufacturer", newName);
                                    db1.UpdateAmmoRaw(values, cursor.getLong(
                                       cursor.getColumnIndex("_id")));
                                }
                                values.clear();
                                cursor.close();
                            }
                            db1.close();

                            AmmoTypeDatabase db2 = new AmmoTypeDatabase(CustomActivity.this);
                            // AmmoType.manufacturer may hold a comma-separated list, so besides
                            // the exact match three LIKE patterns find the old name as the first,
                            // a middle or the last element. With "Foo" the arguments are "Foo, %",
                            // "%, Foo, %" and "%, Foo", passed as selectionArgs for the three ?
                            // placeholders rather than formatted into the string.
                            selection = String.format("%s='%s' OR %s LIKE ? OR %s LIKE ? OR %s LIKE ?",
                                    "manufacturer", quotedOldName,
                                    "manufacturer",
                                    "manufacturer",
                                    "manufacturer");
                            String[] selectionArgs = new String[] {String.format("%s, %%", oldName),
                                    String.format("%%, %s, %%", oldName), String.format("%%, %s", oldName)};
                            cursor = db2.getSomeRecords("AmmoType", selection, selectionArgs, null);
                            if (cursor != null) {
                                while (cursor.moveToNext()) {
                                    // The two groups capture the start or ", " before and the
                                    // ", " or end after the old name, so only a whole element
                                    // matches, and are written back around the new name. For
                                    // example, "Bar, Foo, Baz" with "Foo" renamed to "New" gives
                                    // "Bar, New, Baz". Only the first occurrence in each row is
                                    // replaced.
                                    Pattern pattern = Pattern.compile(
                                            String.format("((^|,\\s))%s((,\\s|$))", Pattern.quote(oldName)));
                                    // Pattern.toString returns the source regex, which
                                    // replaceFirst compiles again, and quoteReplacement keeps any
                                    // $ or \ in the new name literal. Groups 1 and 3 are the outer
                                    // groups around each separator. A row holding only "Foo"
                                    // matches with both groups empty and becomes "New".
                                    values.put("manufacturer", cursor.getString(
                                            cursor.getColumnIndex("manufacturer")
                                        ).replaceFirst(pattern.toString(),
                                            "$1" + Matcher.quoteReplacement(newName) + "$3"));
                                    db2.UpdateAmmoTypes(values, cursor.getLong(
                                            cursor.getColumnIndex("_id")));
                                }
                                values.clear();
                                cursor.close();
                            }
                            db2.close();
                        }
                    }
                }
                // Whether or not the rename succeeded, the list handed to the fragment is rebuilt
                // from the custom table alone, without the built-in names gathered above.
                list.clear();
                cursor = db.getAllCustom(null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        list.add(cursor.getString(cursor.getColumnIndex("name")));
                    }
                    cursor.close();
                }
                // chkList gathers, once each, the manufacturers still used by firearms or by
                // ammunition, and the fragment receives it as the set of names in use.
                chkList = new ArrayList<>();
                if (title.contains(getString(R.string.prompt_firearm))) {
                    GunDatabase db1 = new GunDatabase(CustomActivity.this);
                    cursor = db1.getEveryGun(null);
                    while (cursor.moveToNext()) {
                        String tmpName = cursor.getString(cursor.getColumnIndex(
                           "manufacturer"));
                        if (!chkList.contains(tmpName)) {
                            chkList.add(tmpName);
                        }
                    }
                    cursor.close();
                    db1.close();
                } else {
                    AmmoDatabase db1 = new AmmoDatabase(CustomActivity.this);
                    cursor = db1.getAllAmmo(null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String tmpName = cursor.getString(cursor.getColumnIndex(
                               "manufacturer"));
                            if (!chkList.contains(tmpName)) {
                                chkList.add(tmpName);
                            }
                        }
                        cursor.close();
                    }
                    db1.close();
                }
                // Refreshes the fragment of whichever tab is current when the dialog returns.
                if (adapter != null && mViewPager != null) {
                    FragmentCustom thisFragment = (FragmentCustom)adapter.getFragment(
                       mViewPager.getCurrentItem());
                    if (thisFragment != null) {
                        thisFragment.swapDataSet(list, chkList);
                    }
                }
                db.close();
            } else if (title.contains(getString(R.string.prompt_custom_caliber))) {
                // Tidies a leading dot followed by spaces, so " . 45 ACP" becomes ".45 ACP"; a dot
                // with no space after it is left alone. This runs before the duplicate check, so
                // the tidied form is the one compared and stored.
                newName = newName.replaceFirst(
                   Pattern.compile("^\\s*\\.\\s+").toString(), ".");
                // Built-in calibers from the handgun, rifle and shotgun arrays, merged without
                // repeats across arrays; the handgun array is copied whole.
                list = new ArrayList<>();
                List<String> tmpList = new ArrayList<>(Arrays.asList(getResources().
                   getStringArray(R.array.handgun_caliber_array)));
                list.addAll(tmpList);
                tmpList = new ArrayList<>(Arrays.asList(getResources().
                   getStringArray(R.array.rifle_caliber_array)));
                for (String name : tmpList) {
                    if (!list.contains(name)) {
                        list.add(name);
                    }
                }
                tmpList = new ArrayList<>(Arrays.asList(getResources().
                   getStringArray(R.array.shotgun_caliber_array)));
                for (String name : tmpList) {
                    if (!list.contains(name)) {
                        list.add(name);
                    }
                }
                okay = !list.contains(newName);
                chkList = new ArrayList<>();
                DatabaseCustom db = new CaliberDatabase(CustomActivity.this);
                cursor = db.getAllCustom(null);
                id = -1;
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String tmpName = cursor.getString(cursor.getColumnIndex("name"));
                        if (!list.contains(tmpName)) {
                            list.add(tmpName);
                            if (newName.equals(tmpName)) {
                                okay = false;
                            }
                            if (oldName.equals(tmpName)) {
                                id = cursor.getLong(cursor.getColumnIndex("_id"));
                            }
                        }
                    }
                    cursor.close();
                }
                if (!okay) {
                    Toast.makeText(CustomActivity.this,
                            "Caliber already exists - Update failed!",
                            Toast.LENGTH_LONG).show();
                }
                // The caliber's handgun and rifle flags come from the dialog, while shotgun is
                // stored as false.
                if (okay) {
                    values.put("name", newName);
                    values.put("handgun", isHandgun);
                    values.put("rifle", isRifle);
                    values.put("shotgun", false);
                    okay = db.UpdateCustom(values, id);
                    if (okay) {
                        values.clear();
                        // single quotes are doubled to stay inside the SQL string literal
                        String quotedOldName = oldName.replace("'", "''");
                        // The old caliber is rewritten by exact match in Firearms, Ammo and
                        // AmmoType, each through its own helper that is closed afterwards. Unlike
                        // the manufacturer column, AmmoType.caliber is matched only as a whole
                        // value.
                        GunDatabase db1 = new GunDatabase(CustomActivity.this);
                        String selection = String.format("%s='%s'", "caliber", quotedOldName);
                        cursor = db1.getSomeRecords("Firearms", selection, null, null);
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                values.put("caliber", newName);
                                db1.UpdateGun(values, cursor.getLong(
                                   cursor.getColumnIndex("_id")));
                            }
                            cursor.close();
                        }
                        values.clear();
                        db1.close();

                        AmmoDatabase db2 = new AmmoDatabase(CustomActivity.this);
                        selection = String.format("%s='%s'", "caliber", quotedOldName);
                        cursor = db2.getSomeRecords("Ammo", selection, null, null);
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                values.put("caliber", newName);
                                db2.UpdateAmmoRaw(values, cursor.getLong(
                                   cursor.getColumnIndex("_id")));
                            }
                            cursor.close();
                        }
                        values.clear();
                        db2.close();

                        AmmoTypeDatabase db3 = new AmmoTypeDatabase(CustomActivity.this);
                        selection = String.format("%s='%s'", "caliber", quotedOldName);
                        cursor = db3.getSomeRecords("AmmoType", selection, null, null);
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                values.put("caliber", newName);
                                db3.UpdateAmmoTypes(values, cursor.getLong(
                                   cursor.getColumnIndex("_id")));
                            }
                            cursor.close();
                        }
                        values.clear();
                        db3.close();
                    }
                }
                // As in the manufacturer branch, the list shown is the custom table alone.
                list.clear();
                cursor = db.getAllCustom(null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        list.add(cursor.getString(cursor.getColumnIndex("name")));
                    }
                    cursor.close();
                }
                // calibersInUse collects every caliber used by a gun or an ammo entry, each once.
                GunDatabase db1 = new GunDatabase(CustomActivity.this);
                calibersInUse = new ArrayList<>();
                cursor = db1.getEveryGun(null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String tmpName = cursor.getString(cursor.getColumnIndex("caliber"));
                        if (!calibersInUse.contains(tmpName)) {
                            calibersInUse.add(tmpName);
                        }
                    }
                    cursor.close();
                }
                db1.close();
                // Only firearm and ammunition entries count toward calibersInUse; AmmoType rows
                // are not read for it.
                AmmoDatabase db2 = new AmmoDatabase(CustomActivity.this);
                cursor = db2.getAllAmmo(null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String tmpName = cursor.getString(
                           cursor.getColumnIndex("caliber"));
                        if (!calibersInUse.contains(tmpName)) {
                            calibersInUse.add(tmpName);
                        }
                    }
                    cursor.close();
                }
                db2.close();
                if (adapter != null && mViewPager != null) {
                    FragmentCustom thisFragment = (FragmentCustom)adapter.getFragment(mViewPager.getCurrentItem());
                    if (thisFragment != null) {
                        thisFragment.swapDataSet(list, calibersInUse);
                    }
                }
                db.close();
            }
        }
    }
}
