package net.mimevex.android.gunsafe;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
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
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * Wish-list screen. Each gun-type, sort or clear action re-queries mGunDB, stores the adapter's
 * list in mGunList and posts UPDATE_MENU_ITEMS so the menu hides the item now in effect.
 */
public class FragmentListWish extends FragmentListBase implements MenuProvider, GunsAdapter.GunsAdapterOnClickHandler, ExportPdfDialogFragment.ExportPdfListener {
    private static final String TAG = "GunSafe:: FragmentListWish";

    public static FragmentListWish newInstance() {
        return new FragmentListWish();
    }

    // Database
    private GunDatabase mGunDB = null;
    private List<Gun> mGunList = null;
    private GunsAdapter mAdapter = null;

    // PDF Export
    private int mExportType = 0;
    /**
     * Registered as a field initializer, so it runs at construction, before the fragment reaches
     * STARTED, as the Activity Result API requires. The callback receives a null Uri when the user
     * cancels the document picker.
     */
    private final ActivityResultLauncher<String> mCreatePdf = registerForActivityResult(
            new MyActivityResultCreateDocument("application/pdf"),
            new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri uri) {
                    // i18n Make error string constants
                    final MainListActivity activity = (MainListActivity) getActivity();
                    // Handle the returned Uri
                    if ((uri == null) || (activity == null)) {
                        // Also reached when the fragment has been detached and the activity is
                        // gone by the time the picker returns.
                        Toast.makeText(getContext(), "PDF Export Failed!!!", Toast.LENGTH_LONG).show();
                    } else {
                        ExecutorService executorService = activity.getExecutorService();
                        if (executorService != null) {
                            // The progress bar is shown before execute(). If execute() throws, the
                            // catch below posts CANCEL_PROGRESS_BAR to end it, because notifyPdfResult is never
                            // reached.
                            activity.showProgressBar(true);
                            try {
                                // Execute this operation in background
                                executorService.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // RESULT_SUCCESS, RESULT_FAIL (error), RESULT_OUT_OF_MEMORY, RESULT_INDEX_OUT_OF_BOUNDS
                                        int result;
                                        GunPdfDocument gunPdfDocument = new GunPdfDocument(getContext());
                                        try {
                                            // mExportType and mPdfTitle were set by
                                            // onFinishExportPdfDialog before the picker was
                                            // launched. mGunList is whatever the last re-query
                                            // stored.
                                            gunPdfDocument.gunListToPdf(uri, mPdfTitle, mGunList, mExportType);
                                            result = RESULT_SUCCESS;
                                        } catch (OutOfMemoryError e) {
                                            e.printStackTrace();
                                            result = RESULT_OUT_OF_MEMORY;
                                        } catch (IndexOutOfBoundsException e) {
                                            e.printStackTrace();
                                            result = RESULT_INDEX_OUT_OF_BOUNDS;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            result = RESULT_FAIL;
                                        } finally {
                                            gunPdfDocument.close();
                                        }
                                        notifyPdfResult(result);
                                    }
                                });
                            } catch (Exception e) {
                                // Didn't get started, call finish on progress bar
                                e.printStackTrace();
                                // Reached when the executor refuses the task, for example with
                                // RejectedExecutionException after a shutdown.
                                mMyHandler.sendEmptyMessage(CANCEL_PROGRESS_BAR);
                                Toast.makeText(getContext(), "PDF Export Failed: Thread Rejection!", Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(getContext(), "PDF Export Failed!!!", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Named locals label the boolean constructor arguments. The adapter is built here, not in
        // onCreateView, so the same instance is reattached when the view is recreated.
        boolean isWish = true;
        boolean isLongPressUpdatesRounds = false;
        mAdapter = new GunsAdapter(this, mContext, null, isWish, isLongPressUpdatesRounds);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, String.format(Locale.US, "onCreateView: %s", this.toString()));

        View rootView = inflater.inflate(R.layout.fragment_gun_list, container, false);

        mRecyclerView = rootView.findViewById(R.id.gun_list_recycler_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setMaintenanceHighlight(mMaintenanceHighlight);
        mAdapter.setTextColor(mTextColor, mHiliteColor);
        mAdapter.setGunCleanInterval(mGunCleanIntervalPref);

        // Set the DB to show the wish list
        mGunDB = new GunDatabase(mContext);
        mGunDB.setSearchStr(mQuerySelGun);
        mGunDB.setSortOrder(mGunSortOrderPref);
        mGunDB.setWishlistOnly(true);
        mGunDB.setWishlist(false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Add menu items without overriding methods in the Activity
        requireActivity().addMenuProvider(this, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the open in onCreateView. Both run once per view, not once per fragment.
        mGunDB.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onClick(long id) {
        final Intent intent = new Intent(mContext, GunDetailActivity.class);
        intent.putExtra("Gun", id);
        intent.putExtra("WishListOnly", true);
        startActivity(intent);
    }

    /**
     * Called by the system before the menu is displayed.
     * Place to enable/disable menu items and set the state of checkboxes
     */
    @Override
    public void onPrepareMenu(Menu menu) {
        MenuProvider.super.onPrepareMenu(menu);

        // Hang onto the menu
        mMenu = menu;
        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) mContext.getSystemService(Context.SEARCH_SERVICE);
        // mMyActivity is null while detached. Search setup is then skipped, but updateMenuItems
        // still runs.
        if (searchManager != null && mMyActivity != null) {
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(mMyActivity.getComponentName());
            // Add the search view
            MenuItem searchMenuItem = menu.findItem(R.id.action_search_gun);
            if ((searchMenuItem != null) && (searchableInfo != null)) {
                SearchView searchView = (SearchView) searchMenuItem.getActionView();
                if (searchView != null) {
                    searchView.setSearchableInfo(searchableInfo);
                }
            }
        }

        updateMenuItems(menu);
    }

    @Override
    public void onCreateMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        // Inflate menu resource file.
        inflater.inflate(R.menu.menu_wishlist, menu);
        // Send a handler msg to update our menu
        mMyHandler.sendEmptyMessage(UPDATE_MENU_ITEMS);
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.action_search_gun) {
            // Kick off the search UI
            getActivity().onSearchRequested();
        } else if (id == R.id.action_all) {
            mGunDB.setListType(null);
            // redraw the list
            mGunList = sortList(GunDatabase.getGunList(mContext, mGunDB.getGuns(null)));
            // then update the menu
            mMyHandler.sendEmptyMessage(UPDATE_MENU_ITEMS);
        } else if (id == R.id.action_handguns) {
            mGunDB.setListType("Handgun");
            // redraw the list
            mGunList = sortList(GunDatabase.getGunList(mContext, mGunDB.getGuns(null)));
            // then update the menu
            mMyHandler.sendEmptyMessage(UPDATE_MENU_ITEMS);
        } else if (id == R.id.action_rifles) {
            // i18n parameterize this string.
            mGunDB.setListType("Rifle");
            // redraw the list
            mGunList = sortList(GunDatabase.getGunList(mContext, mGunDB.getGuns(null)));
            // then update the menu
            mMyHandler.sendEmptyMessage(UPDATE_MENU_ITEMS);
        } else if (id == R.id.action_shotguns) {
            // i18n parameterize this string.
            mGunDB.setListType("Shotgun");
            // redraw the list
            mGunList = sortList(GunDatabase.getGunList(mContext, mGunDB.getGuns(null)));
            // then update the menu
            mMyHandler.sendEmptyMessage(UPDATE_MENU_ITEMS);
        } else if (id == R.id.action_long_guns) {
            // i18n parameterize this string.
            mGunDB.setListType("Long gun");
            // redraw the list
            mGunList = sortList(GunDatabase.getGunList(mContext, mGunDB.getGuns(null)));
            // then update the menu
            mMyHandler.sendEmptyMessage(UPDATE_MENU_ITEMS);
        } else if (id == R.id.action_sort_manufacturer) {
            // redraw the list
            mGunList = sortList(GunDatabase.getGunList(mContext, mGunDB.getGuns(mGunDB.setSortOrder("manufacturer"))));
            // then update the menu
            mMyHandler.sendEmptyMessage(UPDATE_MENU_ITEMS);
        } else if (id == R.id.action_sort_model) {
            // redraw the list
            mGunList = sortList(GunDatabase.getGunList(mContext, mGunDB.getGuns(mGunDB.setSortOrder("model"))));
            // then update the menu
            mMyHandler.sendEmptyMessage(UPDATE_MENU_ITEMS);
        } else if (id == R.id.action_sort_caliber) {
            // redraw the list
            mGunList = sortList(GunDatabase.getGunList(mContext, mGunDB.getGuns(mGunDB.setSortOrder("caliber"))));
            // then update the menu
            mMyHandler.sendEmptyMessage(UPDATE_MENU_ITEMS);
        } else if (id == R.id.action_pdf_export) {
            showExportPdfDialog();
        } else if (id == R.id.action_clear_filters) {
            // With mQuerySelGun null, updateMenuItems disables search and sort again if the
            // unfiltered list is empty.
            mQuerySelGun = null;
            mGunDB.setSearchStr(null);
            // Clear the view filter
            mGunDB.setListType(null);
            // Get back to how the user wants their list sorted
            mGunDB.setSortOrder(mGunSortOrderPref);
            // redraw the list
            mGunList = sortList(GunDatabase.getGunList(mContext, mGunDB.getGuns(null)));
            // then update the menu
            mMyHandler.sendEmptyMessage(UPDATE_MENU_ITEMS);
        } else {
            // not recognized
            return false;
        }

        // either way we handled the menu selection
        return true;
    }

    @Override
    public void onFinishExportPdfDialog(int dialogReturnVal) {
        // Reset first, so a detail export never reuses a summary title from an earlier export.
        mPdfTitle = "";
        mExportType = dialogReturnVal;
        String fileName;
        // Only values 2 and 3 shift to DETAIL_FORMAT and pick the detail file. For example 3 >> 1 = 1 gives
        // detail, 1 >> 1 = 0 gives summary, and 4 >> 1 = 2 also gives summary.
        if (MyPdfDocument.DETAIL_FORMAT == (dialogReturnVal >> 1)) {
            fileName = String.format("%s-FirearmDetailWish.pdf", getString(R.string.app_name));
        } else {
            mPdfTitle = "Firearm Wish List";
            fileName = String.format("%s-FirearmSummaryWish.pdf", getString(R.string.app_name));
        }
        // The file name is only a suggestion in the create-document picker; the user may change
        // it.
        mCreatePdf.launch(fileName);
    }

    private void showExportPdfDialog() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        ExportPdfDialogFragment exportPdfDialogFragment = ExportPdfDialogFragment.newInstance();
        // After the user presses a button the dialog will call onFinishExportPdfDialog
        exportPdfDialogFragment.setExportPdfListener(this, /*show checkboxes?*/false);
        exportPdfDialogFragment.show(fm, "fragment_export_pdf");
    }

    // Method that populates the view
    @Override
    public void refresh() {
        Log.d(TAG, String.format(Locale.US, "refresh: %s", this.toString()));

        // refresh can arrive before onCreateView has created mGunDB. The list is then left as it
        // is.
        if (null != mGunDB) {
            mGunList = sortList(GunDatabase.getGunList(mContext, mGunDB.getGuns(null)));
        }
    }

    List<Gun> sortList(List<Gun> gunList) {
        // The adapter's return value, not the sorted input, becomes the caller's mGunList. The
        // cast assumes the host is MainListActivity.
        List<Gun> returnList = mAdapter.swapCursor(GunDatabase.sortList(gunList));

        // Tell the parent that we have refreshed the list
        ((MainListActivity) getActivity()).fragmentListChanged(this);

        // return whatever the adapter returns
        return returnList;
    }

    @Override
    public void handleIntent(Intent intent) {
        // Non-search intents fall through and just refresh with the current filter.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            if (intent.hasExtra(SearchManager.QUERY)) {
                String query = intent.getStringExtra(SearchManager.QUERY);
                // If the query is empty set it to the wildcard
                if ((null == query) || (query.isEmpty())) {
                    // A non-null "*" keeps a search marked active: the menu stays enabled with
                    // zero results and updateTitle shows "Results" with a trailing "*".
                    query = "*";
                }
                mQuerySelGun = query;

                mGunDB.setSearchStr(mQuerySelGun);
            }
        }
        refresh();
    }

    @Override
    public void updateMenuItems(Menu menu) {
        // Only do this if there is a valid menu
        if (menu != null) {
            // Change the selected menu item
            if ((mMenuItemid != 0) && (menu.findItem(mMenuItemid) != null)) {
                // Clear the previously selected menu item
                menu.findItem(mMenuItemid).setVisible(true);
            }
            // Enable search & sort menu items if the list is non-empty.
            if ((mGunList != null) && ((mGunList.size() > 0) || (mQuerySelGun != null))) {
                menu.findItem(R.id.action_search_gun).setEnabled(true);
                menu.findItem(R.id.action_show_list).setEnabled(true);
                menu.findItem(R.id.action_sort).setEnabled(true);

                // Hides the item for the current order so only the other two orders are offered.
                // Any other order string leaves visibility unchanged.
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
            } else {
                // i18n, instead of disabling menu, get localized overlay to inflate if there are no items in the list...
                menu.findItem(R.id.action_search_gun).setEnabled(false);
                menu.findItem(R.id.action_show_list).setEnabled(false);
                menu.findItem(R.id.action_sort).setEnabled(false);
            }

            // Now determine which gun type is selected.
            // i18n, eliminate these string constants
            final String selGunType = mGunDB.getListType();
            if (null == selGunType) {
                mMenuItemid = R.id.action_all;
            } else {
                switch (selGunType) {
                    case "Handgun":
                        mMenuItemid = R.id.action_handguns;
                        break;
                    // i18n parameterize this string.
                    case "Rifle":
                    // Takedown rifles are grouped under the rifle menu item. Unknown types fall
                    // back to "all".
                    case "Takedown Rifle":
                        mMenuItemid = R.id.action_rifles;
                        break;
                    case "Shotgun":
                        mMenuItemid = R.id.action_shotguns;
                        break;
                    // i18n parameterize this string.
                    case "Long gun":
                        mMenuItemid = R.id.action_long_guns;
                        break;
                    default:
                        mMenuItemid = R.id.action_all;
                }
            }
            // mMenuItemid is always assigned above, so this hides the item for the current type.
            // The next call makes it visible again before choosing anew.
            menu.findItem(mMenuItemid).setVisible(false);
        }
    }

    @Override
    public String updateTitle(String actionBarTitle) {
        Log.d(TAG, String.format(Locale.US, "updateTitle: %s", actionBarTitle));

        final String selGunType = mGunDB.getListType();
        // The count comes from the adapter, not mGunList, so it matches the rows actually shown.
        int count = mAdapter.getItemCount();
        String title = actionBarTitle;
        if ((null == actionBarTitle) || (actionBarTitle.isEmpty())) {
            // i18n, eliminate these string constants
            if (null != mGunDB.getSearchStr()) {
                title = "Results";
            } else {
                title = "Wish List";
            }
        }
        String query = "";
        if (null != mGunDB.getSearchStr()) {
            query = "*";
        }
        String gunType = selGunType;
        if (null == selGunType) {
            gunType = "Gun";
        }
        // Worked examples: with an empty title, no type and 1 item the result is "Wish List (1
        // Gun)". With a search active, "Rifle" and 3 items it is "Results (3 Rifles*)".
        return String.format(Locale.US,
                "%s (%d %s%s%s)", title, count, gunType, ((1 != count) ? "s" : ""), query);
    }
}
