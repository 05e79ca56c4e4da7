/*
 * Shows the saved firearms in a RecyclerView and lets the options menu filter them by type,
 * include or exclude wish-list entries, change the sort order, search, and export the list to PDF.
 * Each filter or sort action stores its setting on the GunDatabase object, reloads through
 * getGuns, GunDatabase.getGunList and sortList, and then posts UPDATE_MENU_ITEMS so
 * updateMenuItems can rebuild the menu from the new list. The database object exists only between
 * onCreateView and onDestroyView, and the menu provider is tied to the view lifecycle, so menu
 * callbacks run only while it is open. A PDF export starts in the dialog callback, which sets the
 * title, export type and suggested file name, and then opens the document picker. The picker's
 * result callback writes the current list on the activity's executor and reports the outcome
 * through notifyPdfResult.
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
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

public class FragmentListGun extends FragmentListBase implements
        MenuProvider, GunsAdapter.GunsAdapterOnClickHandler, ExportPdfDialogFragment.ExportPdfListener {

    private static final String TAG = "GunSafe:: FragmentListGun";

    /**
     * Set to false in the constructor and never changed; it is passed to the adapter, to
     * setWishlistOnly and to the detail activity as "WishListOnly".
     */
    private final boolean mWishlist;

    private GunDatabase mGunDB = null;
    /**
     * Stays null until the first reload. It is replaced by every reload, checked by
     * updateMenuItems to enable the menu, and read by the PDF worker when that task runs.
     */
    private List<Gun> mGunList = null;
    private GunsAdapter mAdapter = null;
    /**
     * Set by onFinishExportPdfDialog just before the picker opens, and read later on the worker
     * thread when the PDF is written.
     */
    private int mExportType = 0;

    private final ActivityResultLauncher<String> mCreatePdf;

    public static FragmentListGun newInstance() {
        return new FragmentListGun();
    }

    public FragmentListGun() {
        mWishlist = false;

        // Registering in the constructor means the launcher exists before the fragment is created,
        // which registerForActivityResult requires. A null uri, a missing activity or a missing
        // executor each show the same failure toast without starting any work.
        mCreatePdf = registerForActivityResult(
                new FragmentListBase.MyActivityResultCreateDocument("application/pdf"), new ActivityResultCallback<Uri>() {
                    @Override
                    public void onActivityResult(Uri uri) {
                        MainListActivity activity = (MainListActivity)getActivity();
                        if (activity != null) {
                            if (uri != null) {
                                final ExecutorService executorService = activity.getExecutorService();
                                if (executorService != null) {
                                    // The progress bar is shown before the task is queued. The
                                    // worker ends it through notifyPdfResult, and the rejection
                                    // path below ends it through CANCEL_PROGRESS_BAR.
                                    activity.showProgressBar(true);
                                    try {
                                        // execute can throw RejectedExecutionException. The outer
                                        // catch handles that case by sending CANCEL_PROGRESS_BAR and showing a
                                        // toast.
                                        executorService.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                int status;
                                                // Write the gun list to the document that the user selected.
                                                GunPdfDocument gunPdfDocument = new GunPdfDocument(getContext());
                                                try {
                                                    // mPdfTitle, mGunList and mExportType are read from
                                                    // the fields when the task runs, not when it was
                                                    // queued.
                                                    gunPdfDocument.gunListToPdf(uri, mPdfTitle, mGunList, mExportType);
                                                    // Status codes passed to notifyPdfResult: RESULT_SUCCESS,
                                                    // RESULT_OUT_OF_MEMORY, RESULT_INDEX_OUT_OF_BOUNDS,
                                                    // RESULT_FAIL for any other exception.
                                                    status = RESULT_SUCCESS;
                                                } catch (OutOfMemoryError oom) {
                                                    oom.printStackTrace();
                                                    status = RESULT_OUT_OF_MEMORY;
                                                } catch (IndexOutOfBoundsException iboe) {
                                                    iboe.printStackTrace();
                                                    status = RESULT_INDEX_OUT_OF_BOUNDS;
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    status = RESULT_FAIL;
                                                } finally {
                                                    // The document is closed on every outcome before the
                                                    // status is reported, so the result is only sent
                                                    // once writing has finished.
                                                    gunPdfDocument.close();
                                                }
                                                notifyPdfResult(status);
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        mMyHandler.sendEmptyMessage(CANCEL_PROGRESS_BAR);
                                        Toast.makeText(getContext(), "PDF Export Failed: Thread Rejection!", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(getContext(), "PDF Export Failed!!!", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getContext(), "PDF Export Failed!!!", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getContext(), "PDF Export Failed!!!", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter starts with no data. It gets its list only when sortList swaps one in, and
        // this fragment is its click handler.
        mAdapter = new GunsAdapter(this, mContext, null, mWishlist, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, String.format(Locale.US, "onCreateView: %s", this));

        // Inflate the layout for this fragment
        View mv = inflater.inflate(R.layout.fragment_gun_list, container, false);
        mRecyclerView = mv.findViewById(R.id.gun_list_recycler_view);

        // Set a LayoutManager on the RecyclerView, so that it can position the individual views
        LinearLayoutManager layoutManager = new LinearLayoutManager(mMyActivity);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.setAdapter(mAdapter);
        // The display settings held by the base class are pushed to the adapter each time the view
        // is created.
        mAdapter.setMaintenanceHighlight(mMaintenanceHighlight);
        mAdapter.setTextColor(mTextColor, mHiliteColor);
        mAdapter.setGunCleanInterval(mGunCleanIntervalPref);

        // A new database object is made for each view and closed in onDestroyView. It is seeded
        // with the saved search string and the preferred sort, and with setWishlist(false)
        // wish-list entries are excluded until the toggle is used.
        mGunDB = new GunDatabase(mContext);
        mGunDB.setSearchStr(mQuerySelGun);
        mGunDB.setSortOrder(mGunSortOrderPref);
        mGunDB.setWishlistOnly(mWishlist);
        mGunDB.setWishlist(false);

        return mv;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Add menu items
        requireActivity().addMenuProvider(this, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mGunDB.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(long index) {

        // User has selected a gun

        Intent GunDetailActivityIntent = new Intent(mContext, GunDetailActivity.class);

        // The clicked item's long id is sent as the "Gun" extra, together with this fragment's
        // wish-list-only flag.
        GunDetailActivityIntent.putExtra("Gun", index);
        GunDetailActivityIntent.putExtra("WishListOnly", mWishlist);
        startActivity(GunDetailActivityIntent);
    }

    // Prepare menu items here
    @Override
    public void onPrepareMenu(@NonNull Menu menu) {
        MenuProvider.super.onPrepareMenu(menu);

        // The menu is kept in the base-class field so code outside this callback can reach the
        // current menu.
        mMenu = menu; // Save the menu object reference

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) mContext.getSystemService(Context.SEARCH_SERVICE);
        // If any piece is missing, search setup is skipped, but updateMenuItems still runs below.
        if (searchManager != null && mMyActivity != null) {
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(mMyActivity.getComponentName());
            MenuItem searchMenuItem = menu.findItem(R.id.action_search_gun);
            if (searchMenuItem != null && searchableInfo != null) {
                SearchView searchView = (SearchView)searchMenuItem.getActionView();
                if (searchView != null) {
                    searchView.setSearchableInfo(searchableInfo);
                }
            }
        }

        updateMenuItems(menu);
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        // Returning false for unknown ids lets other providers or the host activity handle the
        // item.
        boolean retCode = true;
        
        // Handle item selection
        if (menuItem.getItemId() == R.id.action_search_gun) {
            // "Request for search"
            if (mMyActivity != null) {
                mMyActivity.onSearchRequested();
            }
        } else if (menuItem.getItemId() == R.id.action_maintenance_list) {
            // Start Maint List Activity
            Intent maintListActivityIntent = new Intent(mContext, MaintListActivity.class);
            startActivity(maintListActivityIntent);
        } else if (menuItem.getItemId() == R.id.action_wishlist_toggle) {
            /// "Toggle wish list display"
            boolean state = mGunDB.getWishlist();
            mGunDB.setWishlist(!state);
            mGunList = sortList(GunDatabase.getGunList(mContext, mGunDB.getGuns(null)));
            mMyHandler.sendEmptyMessage(UPDATE_MENU_ITEMS);
        } else if (menuItem.getItemId() == R.id.action_all) {
            // "Show all guns"
            mGunDB.setListType(null);
            mGunList = sortList(GunDatabase.getGunList(mContext, mGunDB.getGuns(null)));
            mMyHandler.sendEmptyMessage(UPDATE_MENU_ITEMS);
        } else if (menuItem.getItemId() == R.id.action_handguns) {
            // "Show handguns"
            mGunDB.setListType("Handgun");
            mGunList = sortList(GunDatabase.getGunList(mContext, mGunDB.getGuns(null)));
            mMyHandler.sendEmptyMessage(UPDATE_MENU_ITEMS);
        } else if (menuItem.getItemId() == R.id.action_rifles) {
            // "Show rifles"
            mGunDB.setListType("Rifle");
            mGunList = sortList(GunDatabase.getGunList(mContext, mGunDB.getGuns(null)));
            mMyHandler.sendEmptyMessage(UPDATE_MENU_ITEMS);
        } else if (menuItem.getItemId() == R.id.action_shotguns) {
            // "Show shotguns"
            mGunDB.setListType("Shotgun");
            mGunList = sortList(GunDatabase.getGunList(mContext, mGunDB.getGuns(null)));
            mMyHandler.sendEmptyMessage(UPDATE_MENU_ITEMS);
        } else if (menuItem.getItemId() == R.id.action_long_guns) {
            // "Show long guns"
            mGunDB.setListType("Long gun");
            mGunList = sortList(GunDatabase.getGunList(mContext, mGunDB.getGuns(null)));
            mMyHandler.sendEmptyMessage(UPDATE_MENU_ITEMS);
        } else if (menuItem.getItemId() == R.id.action_sort_manufacturer) {
            // "Sort by manufacturer"

            mGunList = sortList(GunDatabase.getGunList(mContext, mGunDB.getGuns(mGunDB.setSortOrder("manufacturer"))));
            mMyHandler.sendEmptyMessage(UPDATE_MENU_ITEMS);
        } else if (menuItem.getItemId() == R.id.action_sort_model) {
            // "Sort by model"

            mGunList = sortList(GunDatabase.getGunList(mContext, mGunDB.getGuns(mGunDB.setSortOrder("model"))));
            mMyHandler.sendEmptyMessage(UPDATE_MENU_ITEMS);
        } else if (menuItem.getItemId() == R.id.action_sort_caliber) {
            // "Sort by caliber"

            mGunList = sortList(GunDatabase.getGunList(mContext, mGunDB.getGuns(mGunDB.setSortOrder("caliber"))));
            mMyHandler.sendEmptyMessage(UPDATE_MENU_ITEMS);
        } else if (menuItem.getItemId() == R.id.action_clear_filters) {
            // "Reset all filters"
            mQuerySelGun = null;
            mGunDB.setSearchStr(null);
            mGunDB.setListType(null);
            mGunDB.setSortOrder(mGunSortOrderPref);
            mGunList = sortList(GunDatabase.getGunList(mContext, mGunDB.getGuns(null)));
            mMyHandler.sendEmptyMessage(UPDATE_MENU_ITEMS);
        } else if (menuItem.getItemId() == R.id.action_pdf_export) {
            // "Export to PDF"
            showExportPdfDialog();
        } else {
            retCode = false;
        }
        
        return retCode;
    }

    @Override
    public void onFinishExportPdfDialog(int exportType) {
        // exportType>>1 == DETAIL_FORMAT is true only for 2 and 3. For example, 3>>1 = 1 takes the detail
        // branch, while 1>>1 = 0 and 4>>1 = 2 take the summary branch.
        mPdfTitle="";
        String pdfFileName;
        if ((exportType>>1) == MyPdfDocument.DETAIL_FORMAT) {
            mExportType = exportType;
            if (mGunDB.getWishlist()) {
                mPdfTitle = String.format(Locale.US, "%s*", mPdfTitle);
                pdfFileName = String.format("%s-FirearmDetailWithWish.pdf", getString(R.string.app_name));
            } else {
                pdfFileName = String.format("%s-FirearmDetail.pdf", getString(R.string.app_name));
            }

        } else {
            mExportType = exportType;
            mPdfTitle = "Firearm Wish List";
            if (mGunDB.getWishlist()) {
                mPdfTitle = String.format(Locale.US, "%s*", mPdfTitle);
                pdfFileName = String.format("%s-FirearmSummaryWithWish.pdf", getString(R.string.app_name));
            } else {
                mPdfTitle = "Firearm List";
                pdfFileName = String.format("%s-FirearmSummary.pdf", getString(R.string.app_name));
            }
        }
        // Opens the document picker with the suggested name; the chosen uri comes back to the
        // mCreatePdf callback.
        mCreatePdf.launch(pdfFileName);
    }

    private void showExportPdfDialog() {
        if (mMyActivity != null) {
            FragmentManager fm = mMyActivity.getSupportFragmentManager();
            ExportPdfDialogFragment exportPdfDialog = ExportPdfDialogFragment.newInstance();
            // The dialog calls onFinishExportPdfDialog on this fragment with the chosen export
            // type.
            exportPdfDialog.setExportPdfListener(this, false);
            exportPdfDialog.show(fm, "fragment_export_pdf");
        }
    }

    @Override
    public void refresh() {

        Log.d(TAG, String.format(Locale.US, "refresh: %s", this));

        // Before onCreateView there is no database, and mGunList is left unchanged. The menu
        // follows the loaded list, as on the Ammo tab.
        if (mGunDB != null) {
            // The list is reloaded first and the menu update is posted afterwards, so
            // updateMenuItems sees the new list.
            mGunList = sortList(GunDatabase.getGunList(mContext, mGunDB.getGuns(null)));
            mMyHandler.sendEmptyMessage(UPDATE_MENU_ITEMS);
        }
    }

    /**
     * GunDatabase.sortList orders the list, and the list that swapCursor returns becomes the
     * result. Without an activity the input is returned as is and the adapter is not updated.
     */
    List<Gun> sortList(List<Gun> gunList) {
        if (mMyActivity != null) {
            gunList = mAdapter.swapCursor(GunDatabase.sortList(gunList));
            // Tells the activity this fragment's list changed.
            mMyActivity.fragmentListChanged(this);
        }
        return gunList;
    }

    @Override
    public void handleIntent(Intent intent) {

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            if (intent.hasExtra(SearchManager.QUERY)) {
                String query = intent.getStringExtra(SearchManager.QUERY);
                // A search with a missing or empty query becomes "*". Other intents skip straight
                // to the refresh.
                if (query == null || query.isEmpty()) {
                    query = "*";
                }
                // Kept in the fragment as well, so onCreateView reapplies the search when the view
                // is recreated.
                mQuerySelGun = query;
                mGunDB.setSearchStr(query);
            }
        }
        refresh();
    }

    public void updateMenuItems(Menu menu) {
        if (menu != null) {
            // A menu without the wish-list item is left untouched.
            if (menu.findItem(R.id.action_wishlist_toggle) == null) {
                return;
            }

            // Shows the list-type item that the last call hid, before a new one is chosen below; 0
            // means none has been hidden yet.
            if (mMenuItemid != 0) {
                menu.findItem(mMenuItemid).setVisible(true);
            }

            // Wish-list-only is forced on just long enough to count the wish-list entries, then
            // restored before anything else queries. The cursor is closed after counting.
            boolean listTypeWishListOnly = mGunDB.getWishlistOnly();
            mGunDB.setWishlistOnly(true);
            Cursor wishlistCursor = mGunDB.getAllGuns(null);
            mGunDB.setWishlistOnly(listTypeWishListOnly);
            if (wishlistCursor != null) {
                int wishlistCount = wishlistCursor.getCount();

                // With no wish-list entries, or when only wish-list entries are listed, the toggle
                // is hidden; otherwise its title shows what tapping it will do.
                if (wishlistCount > 0) {
                    if (mGunDB.getWishlistOnly()) {
                        menu.findItem(R.id.action_wishlist_toggle).setVisible(false);
                    } else {
                        menu.findItem(R.id.action_wishlist_toggle).setVisible(true);
                        if (mGunDB.getWishlist()) {
                            menu.findItem(R.id.action_wishlist_toggle).setTitle("Exclude Wish List");
                        } else {
                            menu.findItem(R.id.action_wishlist_toggle).setTitle("Include Wish List");
                        }
                    }
                } else {
                    menu.findItem(R.id.action_wishlist_toggle).setVisible(false);
                }

                wishlistCursor.close();
            }

            // The menu is turned off when no list has loaded, or when the list is empty and no
            // search is active. An empty search result keeps the menu on, so the search can be
            // changed or cleared.
            if ((mGunList == null) || (mGunList.size() <= 0 && mQuerySelGun == null)) {
                menu.findItem(R.id.action_search_gun).setEnabled(false);
                menu.findItem(R.id.action_maintenance_list).setVisible(false);
                menu.findItem(R.id.action_show_list).setEnabled(false);
                menu.findItem(R.id.action_sort).setEnabled(false);
                menu.findItem(R.id.action_pdf_export).setEnabled(false);
            } else {
                menu.findItem(R.id.action_search_gun).setEnabled(true);
                menu.findItem(R.id.action_show_list).setEnabled(true);
                menu.findItem(R.id.action_sort).setEnabled(true);
                menu.findItem(R.id.action_pdf_export).setEnabled(true);
                menu.findItem(R.id.action_maintenance_list).setEnabled(true);
                menu.findItem(R.id.action_maintenance_list).setVisible(true);
                menu.findItem(R.id.action_test_import).setVisible(false);

                // Hide the menu item of the current sort order
                switch (mGunDB.getSortOrder()) {
                    case "manufacturer":
                        menu.findItem(R.id.action_sort_manufacturer).setVisible(false);
                        menu.findItem(R.id.action_sort_model).setVisible(true);
                        menu.findItem(R.id.action_sort_caliber).setVisible(true);
                        break;
                    case "model":
                        menu.findItem(R.id.action_sort_manufacturer).setVisible(true);
                        menu.findItem(R.id.action_sort_model).setVisible(false);
                        menu.findItem(R.id.action_sort_caliber).setVisible(true);
                        break;
                    case "caliber":
                        menu.findItem(R.id.action_sort_manufacturer).setVisible(true);
                        menu.findItem(R.id.action_sort_model).setVisible(true);
                        menu.findItem(R.id.action_sort_caliber).setVisible(false);
                        break;
                }
            }

            // "Takedown Rifle" maps to the rifles item, and unknown types map to "all". The chosen
            // item is hidden below and recorded in mMenuItemid, so the next call shows it again.
            String selGunType = mGunDB.getListType();
            if (selGunType == null) {
                mMenuItemid = R.id.action_all;
            } else {
                switch (selGunType) {
                    case "Handgun":
                        mMenuItemid = R.id.action_handguns;
                        break;
                    case "Rifle":
                    case "Takedown Rifle":
                        mMenuItemid = R.id.action_rifles;
                        break;
                    case "Long gun":
                        mMenuItemid = R.id.action_long_guns;
                        break;
                    case "Shotgun":
                        mMenuItemid = R.id.action_shotguns;
                        break;
                    default:
                        mMenuItemid = R.id.action_all;
                        break;
                }
            }

            //noinspection ConstantConditions
            menu.findItem(mMenuItemid).setVisible(false);
        }
    }

    /**
     * Builds "title (count type[s][*])", counting the adapter's items. For example, with no given
     * title, no search, list type "Rifle" and 3 items, the result is "Firearms (3 Rifles)". With a
     * search active, no type and 1 item, it is "Results (1 Gun*)". Before onCreateView, idTitle is
     * returned unchanged.
     */
    public String updateTitle(String idTitle) {

        Log.d(TAG, String.format(Locale.US, "updateTitle: %s", idTitle));

        if (mGunDB != null) {
            String selGunType = mGunDB.getListType();
            int count = mAdapter.getItemCount();
            String title;
            if ((idTitle == null) || idTitle.isEmpty()) {
                if (mGunDB.getSearchStr() != null) {
                    title = "Results";
                } else if (mGunDB.getWishlistOnly()) {
                    title = "Wish List";
                } else {
                    title = "Firearms";
                }
            } else {
                title = idTitle;
            }
            String star = "";
            if (mGunDB.getSearchStr() != null) {
                star = "*";
            }
            String gunTypeStr = (selGunType == null) ? "Gun" : selGunType;
            return String.format(Locale.US, "%s (%d %s%s%s)",
                    title, count, gunTypeStr, ((1 == count) ? "" : "s"), star);
        }
        return idTitle;
    }
}


/* EOF */
