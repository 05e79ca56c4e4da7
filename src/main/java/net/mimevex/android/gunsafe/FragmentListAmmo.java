/*
 * Shows the ammunition types as a list, keeps them filtered and sorted, and exports them to a PDF
 * file. onCreateView opens an AmmoTypeDatabase and an AmmoDatabase, set up with the shared search
 * string and the preferred sort order. refresh(), the sort and clear-filter menu items and
 * handleIntent() all rebuild the list through sortList(). sortList() drops types with no ammo,
 * sorts the rest and swaps them into the adapter. Export runs in a set order: the menu opens the
 * options dialog, its callback launches the document picker, and mCreatePdf writes the file on the
 * activity's executor.
 */
package net.mimevex.android.gunsafe;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * Item clicks from the adapter, export choices from the dialog and the menu events of the hosting
 * activity all arrive here.
 */
public class FragmentListAmmo extends FragmentListBase
        implements MenuProvider, AmmoTypeAdapter.AmmoTypeAdapterOnClickHandler,
        ExportPdfDialogFragment.ExportPdfListener {

    private static final String TAG = "GunSafe:: FragmentListAmmo";

    /**
     * Created in onCreateView and closed in onDestroyView, so it is null until the first view
     * exists.
     */
    private AmmoDatabase mAmmoDB = null;
    private AmmoTypeDatabase mAmmoTypeDB = null;
    /**
     * The filtered and sorted list that sortList() returned, which is also what the PDF export
     * reads; it stays null until the first rebuild.
     */
    private List<AmmoType> mAmmoTypeList = null;
    private AmmoTypeAdapter mAdapter = null;
    /**
     * Written by onFinishExportPdfDialog() before the picker launches, then read later by the
     * background export job.
     */
    private int mExportType = 0;

    // Writes the ammo list to the document picked by the user on a background thread
    private final ActivityResultLauncher<String> mCreatePdf = registerForActivityResult(
            new MyActivityResultCreateDocument("application/pdf"),
            new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri uri) {
                    // The cast assumes the host is MainListActivity; a null activity or a null uri
                    // (the picker was cancelled) takes the failure toast below.
                    MainListActivity activity = (MainListActivity) getActivity();
                    if (null != uri && null != activity) {
                        ExecutorService executorService = activity.getExecutorService();
                        if (null != executorService) {
                            // The progress bar is turned off only through the CANCEL_PROGRESS_BAR
                            // message, which comes from notifyPdfResult() or from the rejection
                            // branch below.
                            activity.showProgressBar(true);
                            try {
                                executorService.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        int exportResult;
                                        try {
                                            // Runs off the main thread. It reads mPdfTitle,
                                            // mAmmoTypeList and mExportType as they are at this
                                            // moment.
                                            // The job opens its own database on the activity,
                                            // since onDestroyView() closes the view's one.
                                            AmmoDatabase ammoDB = new AmmoDatabase(activity);
                                            // The job closes its database and document only after
                                            // ammoListToPdf returns normally.
                                            AmmoPdfDocument document = new AmmoPdfDocument(activity);
                                            document.ammoListToPdf(uri, mPdfTitle, mAmmoTypeList,
                                                    AmmoDatabase.getAmmoList(activity, ammoDB.getAllAmmo(null)),
                                                    mExportType);
                                            ammoDB.close();
                                            document.close();
                                            exportResult = RESULT_SUCCESS;
                                        } catch (OutOfMemoryError e) {
                                            e.printStackTrace();
                                            exportResult = RESULT_OUT_OF_MEMORY;
                                        } catch (IndexOutOfBoundsException e) {
                                            e.printStackTrace();
                                            exportResult = RESULT_INDEX_OUT_OF_BOUNDS;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            exportResult = RESULT_FAIL;
                                        }
                                        // Called on the worker thread; notifyPdfResult() posts the
                                        // toast back to the handler's thread.
                                        notifyPdfResult(exportResult);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                mMyHandler.sendEmptyMessage(CANCEL_PROGRESS_BAR);
                                Toast.makeText(getContext(), "PDF Export Failed: Thread Rejection!",
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getContext(), "PDF Export Failed!!!", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getContext(), "PDF Export Failed!!!", Toast.LENGTH_LONG).show();
                    }
                }
            });

    public static FragmentListAmmo newInstance() {
        return new FragmentListAmmo();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate must run first because it sets mContext. The adapter starts with no data
        // and lives as long as the fragment, so it outlives view re-creation.
        mAdapter = new AmmoTypeAdapter(this, mContext, null, mTextColor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, String.format(Locale.US,"onCreateView: %s", this.toString()));

        View rootView = inflater.inflate(R.layout.fragment_ammo_list, container, false);
        mRecyclerView = rootView.findViewById(R.id.ammo_recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        mRecyclerView.setAdapter(mAdapter);
        // The colours are static fields set through setAdapterParms, so they are applied again on
        // each new view.
        mAdapter.setTextColor(mTextColor, mHiliteColor);

        // Each new view opens fresh databases and restores the current static search string and
        // preferred sort order, so a filter set while no view existed still takes effect.
        mAmmoTypeDB = new AmmoTypeDatabase(mContext);
        mAmmoTypeDB.setSearchStr(mQuerySelAmmo);
        mAmmoTypeDB.setSortOrder(mAmmoSortOrderPref);

        mAmmoDB = new AmmoDatabase(mContext);
        mAmmoDB.setSearchStr(mQuerySelAmmo);
        mAmmoDB.setSortOrder(mAmmoSortOrderPref);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The menu items appear only while this fragment's view is RESUMED, and they are removed
        // with the view lifecycle, so pages in the pager that are not shown add no ammo menu.
        requireActivity().addMenuProvider(this, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The background export opens its own AmmoDatabase, so closing these does not affect it.
        mAmmoDB.close();
        mAmmoTypeDB.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Both click paths open AmmoTypeActivity: this one passes the numeric id as "AmmoType", and
     * the next one passes the string id as "AmmoTypeStr".
     */
    @Override
    public void onClick(long objId) {
        Intent intent = new Intent(mContext, AmmoTypeActivity.class);
        intent.putExtra("AmmoType", objId);
        startActivity(intent);
    }

    @Override
    public void onClick(String objUid) {
        Intent intent = new Intent(mContext, AmmoTypeActivity.class);
        intent.putExtra("AmmoTypeStr", objUid);
        startActivity(intent);
    }

    @Override
    public void onPrepareMenu(@NonNull Menu menu) {
        MenuProvider.super.onPrepareMenu(menu);
        // Kept so that the UPDATE_MENU_ITEMS handler message can refresh the items later, outside
        // a menu callback.
        mMenu = menu;

        SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);

        if (null != searchManager) {
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
            // Assumes current activity is the searchable activity
            MenuItem item = menu.findItem(R.id.action_search_ammo);
            if (null != item && null != searchableInfo) {
                SearchView searchView = (SearchView) item.getActionView();
                searchView.setSearchableInfo(searchableInfo);
            }
        }

        updateMenuItems(menu);
    }

    @Override
    public void onCreateMenu(@NonNull final Menu menu, @NonNull MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_ammo, menu);
        // Deferred through the handler because mMenu is assigned in onPrepareMenu; the message
        // runs updateMenuItems(mMenu) once the current call returns.
        mMyHandler.sendEmptyMessage(UPDATE_MENU_ITEMS);
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.action_search_ammo) {
            getActivity().onSearchRequested();
        } else if (itemId == R.id.action_low_inventory) {
            Intent myIntent = new Intent(mContext, LowInventoryActivity.class);
            startActivity(myIntent);
        } else if (itemId == R.id.action_sort_manufacturer) {
            // setSortOrder stores the order inside each database and its return value is passed
            // straight to the query. The stored order also decides which sort item
            // updateMenuItems() hides and persists through later refreshes.
            Cursor cursor = mAmmoTypeDB.getAllAmmo(mAmmoTypeDB.setSortOrder("manufacturer"));
            Cursor ammoCursor = mAmmoDB.getAmmo(mAmmoDB.setSortOrder("manufacturer"));
            // sortList() also swaps the result into the adapter, so the screen updates without a
            // separate refresh.
            mAmmoTypeList = sortList(AmmoDatabase.genAmmoTypeList(mContext, cursor, ammoCursor));
            mMyHandler.sendEmptyMessage(UPDATE_MENU_ITEMS);
        } else if (itemId == R.id.action_sort_type) {
            Cursor cursor = mAmmoTypeDB.getAllAmmo(mAmmoTypeDB.setSortOrder("bullet"));
            Cursor ammoCursor = mAmmoDB.getAmmo(mAmmoDB.setSortOrder("bullet"));
            mAmmoTypeList = sortList(AmmoDatabase.genAmmoTypeList(mContext, cursor, ammoCursor));
            mMyHandler.sendEmptyMessage(UPDATE_MENU_ITEMS);
        } else if (itemId == R.id.action_sort_caliber) {
            Cursor cursor = mAmmoTypeDB.getAllAmmo(mAmmoTypeDB.setSortOrder("caliber"));
            Cursor ammoCursor = mAmmoDB.getAmmo(mAmmoDB.setSortOrder("caliber"));
            mAmmoTypeList = sortList(AmmoDatabase.genAmmoTypeList(mContext, cursor, ammoCursor));
            mMyHandler.sendEmptyMessage(UPDATE_MENU_ITEMS);
        } else if (itemId == R.id.action_report) {
            Intent myIntent = new Intent(mContext, AmmoReportActivity.class);
            startActivity(myIntent);
        } else if (itemId == R.id.action_clear_filters) {
            // The search string is static, so clearing it here clears the ammo filter for every
            // FragmentListAmmo instance. The sort order falls back to the preference value.
            mQuerySelAmmo = null;
            mAmmoTypeDB.setSearchStr(null);
            mAmmoTypeDB.setSortOrder(mAmmoSortOrderPref);
            mAmmoDB.setSearchStr(null);
            mAmmoDB.setSortOrder(mAmmoSortOrderPref);
            mAmmoTypeList = sortList(AmmoDatabase.genAmmoTypeList(mContext, mAmmoTypeDB.getAllAmmo(null), mAmmoDB.getAmmo(null)));
            mMyHandler.sendEmptyMessage(UPDATE_MENU_ITEMS);
        } else if (itemId == R.id.action_pdf_export) {
            showExportPdfDialog();
        } else if (itemId == R.id.action_test_import) {
            // Writes generated entries into the ammo database; the menu offers this item only in
            // the empty-list branch of updateMenuItems() and only when MyZipUtil.isTestDebug() is
            // true.
            AmmoGen.importAmmoData(mAmmoDB);
            refresh();
            mMyHandler.sendEmptyMessage(UPDATE_MENU_ITEMS);
        } else {
            // Returning false lets other menu providers or the activity handle items this fragment
            // does not own.
            return false; // Don't handle the event here
        }

        return true; // Consume the event
    }

    @Override
    public void onFinishExportPdfDialog(int exportType) {
        mExportType = exportType;

        // Start dialog to export pdf file
        mPdfTitle = "Ammunition List";
        // The string becomes the picker's suggested file name, "<app name>-Ammunition.pdf"; the
        // chosen uri arrives in mCreatePdf's callback.
        mCreatePdf.launch(String.format("%s-Ammunition.pdf",
                getString(R.string.app_name)));

    }

    private void showExportPdfDialog() {
        if (null != mMyActivity) {
            FragmentManager fm = mMyActivity.getSupportFragmentManager();
            ExportPdfDialogFragment exportPdfFragment = ExportPdfDialogFragment.newInstance();
            exportPdfFragment.setExportPdfListener(this, true);
            exportPdfFragment.show(fm, "frag_export_ammo_pdf");
        }
    }

    @Override
    public void updateMenuItems(Menu menu) {
        if (null != menu) {
            // The full menu shows when the list exists and either has entries or a search is
            // active. A search with zero results therefore keeps search and sort usable. A null
            // list, before the first rebuild, falls to the disabled branch.
            if ((null != mAmmoTypeList) && ((mAmmoTypeList.size() > 0) || (null != mQuerySelAmmo))) {
                menu.findItem(R.id.action_search_ammo).setEnabled(true);
                menu.findItem(R.id.action_low_inventory).setVisible(true);
                menu.findItem(R.id.action_sort).setEnabled(true);
                menu.findItem(R.id.action_report).setVisible(true);
                menu.findItem(R.id.action_pdf_export).setVisible(true);
                menu.findItem(R.id.action_test_import).setVisible(false);

                // Only the current sort order's item is hidden; a value other than the three cases
                // leaves the sort items' visibility as it was.
                switch (mAmmoTypeDB.getSortOrder()) {
                    case "manufacturer":
                        menu.findItem(R.id.action_sort_manufacturer).setVisible(false);
                        menu.findItem(R.id.action_sort_type).setVisible(true);
                        menu.findItem(R.id.action_sort_caliber).setVisible(true);
                        break;
                    case "bullet":
                        menu.findItem(R.id.action_sort_manufacturer).setVisible(true);
                        menu.findItem(R.id.action_sort_type).setVisible(false);
                        menu.findItem(R.id.action_sort_caliber).setVisible(true);
                        break;
                    case "caliber":
                        menu.findItem(R.id.action_sort_manufacturer).setVisible(true);
                        menu.findItem(R.id.action_sort_type).setVisible(true);
                        menu.findItem(R.id.action_sort_caliber).setVisible(false);
                        break;
                }
            } else {
                menu.findItem(R.id.action_search_ammo).setEnabled(false);
                menu.findItem(R.id.action_low_inventory).setVisible(false);
                menu.findItem(R.id.action_sort).setEnabled(false);
                menu.findItem(R.id.action_report).setVisible(false);
                menu.findItem(R.id.action_pdf_export).setVisible(false);
                // The test import item is only ever made visible here, and the branch above hides
                // it again once the list has content.
                if (MyZipUtil.isTestDebug(mContext)) {
                    menu.findItem(R.id.action_test_import).setVisible(true);
                }
            }
        }
    }

    @Override
    public void refresh() {
        Log.d(TAG, String.format(Locale.US, "refresh: %s", this.toString()));

        // refresh() does nothing before onCreateView has opened the databases or while no activity
        // is attached.
        if (null != mAmmoDB && null != mAmmoTypeDB && getActivity() != null) {
            mAmmoTypeList = sortList(AmmoDatabase.genAmmoTypeList(mContext,
                    mAmmoTypeDB.getAllAmmo(null),
                    mAmmoDB.getAmmo(null)));
        }
    }

    List<AmmoType> sortList(List<AmmoType> list) {
        // Remove any ammo types that have no matching ammo entries
        List<AmmoType> removeList = new ArrayList<>();
        // The ammo entries come back under mAmmoDB's current search string, so a type is kept only
        // if some ammo that passes the filter has an equal getType() value. Each type is compared
        // against every entry.
        List<Ammo> myAmmoList = AmmoDatabase.getAmmoList(mContext, mAmmoDB.getAmmo(null));
        boolean removeItem;

        // Types to drop are gathered first and removed afterwards, because removing from the list
        // while the for-each loop runs over it would throw ConcurrentModificationException.
        for (AmmoType myAmmoType : list) {
            removeItem = true;
            for (Ammo myAmmo : myAmmoList) {
                if (myAmmo.getType(mContext).equals(myAmmoType.getType(mContext))) {
                    removeItem = false;
                    break;
                }
            }
            if (removeItem) {
                removeList.add(myAmmoType);
            }
        }

        for (AmmoType myAmmoType : removeList) {
            // remove(Object) deletes the first element equal to the type, so the list passed in
            // must be mutable.
            list.remove(myAmmoType);
        }

        // Sort list
        List<AmmoType> resultList = mAdapter.swapCursor(AmmoTypeDatabase.sortList(mContext, list));

        if (getActivity() != null) {
            MainListActivity myActivity = (MainListActivity) getActivity();
            // Tells the activity the list changed.
            myActivity.fragmentListChanged(this);
        }

        return resultList;
    }


    @Override
    public String updateTitle(String newTitle) {

        Log.d(TAG, String.format(Locale.US, "updateTitle: %s", newTitle));
        // The count is read from the adapter, so it reflects the last list swapped in by
        // sortList().
        int itemCnt = mAdapter.getItemCount();
        // Only a count of exactly 1 drops the plural, so 0 gives "0 items".
        String appendStr = (1 == itemCnt) ? "" : "s";
        String searchFlag = "";

        if ((null == newTitle) || (newTitle.isEmpty())) {
            if (mAmmoTypeDB.getSearchStr() != null) {
                newTitle = "Results";
            } else {
                newTitle = "Ammo";
            }
        } else {
            if (mAmmoTypeDB.getSearchStr() != null) {
                searchFlag = "*";
            }
        }

        // For example, an empty title with a search active and 3 items gives "Results (3 items)".
        // "Ammo" passed in with a search active and 1 item gives "Ammo (1 item*)".
        return String.format(Locale.US, "%s (%d item%s%s)", newTitle, itemCnt, appendStr, searchFlag);
    }

    @Override
    public void handleIntent(Intent intent) {
        // A typed search replaces the filter with the query, and an empty query becomes "*". A
        // "Caliber" extra sets the filter instead. Any other intent only refreshes.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            if (intent.hasExtra(SearchManager.QUERY)) {  // handles a typed query
                String query = intent.getStringExtra(SearchManager.QUERY);
                if ((null == query) || query.isEmpty()) {
                    query = "*";
                }
                // The static field is shared by every instance, and later views reapply it in
                // onCreateView(), which also creates the databases set here.
                mQuerySelAmmo = query;
                // Before the first view the databases are still null, so only the static string is
                // set here.
                if (null != mAmmoDB) {
                    mAmmoDB.setSearchStr(mQuerySelAmmo);
                    mAmmoTypeDB.setSearchStr(mQuerySelAmmo);
                }
            }
        } else if (intent.hasExtra("Caliber")) {
            String caliber = intent.getStringExtra("Caliber");
            // The search matches the whole "manufacturer type casing" text, so the caliber is
            // wrapped in wildcards to find the entries that contain it.
            mQuerySelAmmo = "*" + caliber + "*";
            if (null != mAmmoDB) {
                mAmmoDB.setSearchStr(mQuerySelAmmo);
                mAmmoTypeDB.setSearchStr(mQuerySelAmmo);
            }
        }

        // When the databases do not exist yet, this call does nothing, and the list is built later
        // through the REFRESH_DATA message sent from onViewCreated.
        refresh();
    }

}
