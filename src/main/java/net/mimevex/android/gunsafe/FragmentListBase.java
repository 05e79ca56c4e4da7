/*
 * Shared base for the list fragments hosted in MainListActivity's pager. onCreate loads
 * preferences into static fields that every instance shares, and binds a Handler on which
 * UPDATE_MENU_ITEMS, REFRESH_DATA and CANCEL_PROGRESS_BAR messages defer work to the thread that
 * created the fragment. Each view attaches a tab mediator that onDestroyView detaches. Subclasses
 * supply refresh, menu, title and intent handling. notifyPdfResult() reports a background export's
 * outcome on the handler's thread.
 */
package net.mimevex.android.gunsafe;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.Locale;
import java.util.concurrent.ExecutorService;

public abstract class FragmentListBase extends Fragment {

    private static final String TAG = "GunSafe:: FragmentListBase";

    /**
     * Wraps the create-document contract: super.createIntent builds the document-creation intent
     * with the input as the suggested file name, and the type is then replaced whatever MIME type
     * the constructor received.
     */
    static class MyActivityResultCreateDocument extends ActivityResultContracts.CreateDocument {
        private final String mMimeType;

        MyActivityResultCreateDocument() {
            super("application/*");
            mMimeType = "application/*";
        }

        MyActivityResultCreateDocument(String mimeType) {
            super(mimeType);
            mMimeType = mimeType;
        }

        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, @NonNull String input) {
            Intent intent = super.createIntent(context, input);
            intent.setType("application/pdf"); // Always request a PDF document
            return intent;
        }
    }

    protected PagerListener mPagerListener = null;
    protected String mPdfTitle = null;
    private TabLayoutMediator mMediator;

    interface PagerListener {
        void setFragmentTitle(int titleId, int position);
    }

    // Fragment<->Activity interface
    interface FragmentListener {
        ExecutorService getExecutorService();
    }

    /**
     * These static fields are shared by every fragment instance of every subclass, so a search set
     * on one ammo fragment applies to all of them.
     */
    protected static String mQuerySelGun;
    protected static String mQuerySelAmmo;

    protected static int mTextColor;
    protected static int mHiliteColor;

    protected static String mGunSortOrderPref;
    protected static String mAmmoSortOrderPref;

    protected static String mGunCleanIntervalPref;
    protected static boolean mMaintenanceHighlight;

    protected MainListActivity mMyActivity;

    protected Handler mMyHandler;
    protected Context mContext;
    protected Menu mMenu = null;

    protected RecyclerView mRecyclerView;
    protected int mMenuItemid = 0;

    /**
     * Result codes passed to notifyPdfResult(); codes not listed there get the generic failure
     * message.
     */
    protected static final int RESULT_SUCCESS = 0;
    protected static final int RESULT_FAIL = 1;
    protected static final int RESULT_FAIL_THREAD = 2;
    protected static final int RESULT_OUT_OF_MEMORY = 3;
    protected static final int RESULT_INDEX_OUT_OF_BOUNDS = 4;

    /**
     * Message codes that MyCallbackHandler dispatches on.
     */
    protected static final int UPDATE_MENU_ITEMS = 1001;
    protected static final int REFRESH_DATA = 1002;
    protected static final int CANCEL_PROGRESS_BAR = 1003;

    public abstract void handleIntent(Intent intent);
    public abstract void refresh();
    public abstract void updateMenuItems(Menu menu);
    public abstract String updateTitle(String newTitle);

    public void setPagerListener(PagerListener pagerListener) {
        mPagerListener = pagerListener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, String.format(Locale.US,"onAttach: %s", this.toString()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, String.format(Locale.US,"onCreate: %s", this.toString()));

        // Captured once here, so both stay valid only while the fragment remains attached.
        mMyActivity = (MainListActivity) getActivity();
        mContext = getContext();
        // With no Looper argument, the handler uses the thread running onCreate, so all three
        // message types and notifyPdfResult() run there.
        mMyHandler = new Handler(new MyCallbackHandler());

        // Load the user's preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Gun and wish fragments load the gun preferences, and ammo fragments load the ammo sort
        // order. The highlight default is a string resource that counts as true only when it
        // equals "true".
        if ((this instanceof FragmentListGun) || (this instanceof FragmentListWish)) {
            mGunCleanIntervalPref = sharedPref.getString(this.getString(R.string.pref_gun_clean_interval_key),
                    getString(R.string.pref_gun_clean_interval_default));
            mMaintenanceHighlight = sharedPref.getBoolean(this.getString(R.string.pref_maintenance_highlight_key),
                    getString(R.string.pref_maintenance_highlight_default).equals("true"));
            mGunSortOrderPref = sharedPref.getString("pref_gun_sort_order",
                    getString(R.string.pref_gun_sort_order_default));
        } else if (this instanceof FragmentListAmmo) {
            mAmmoSortOrderPref = sharedPref.getString("pref_ammo_sort_order",
                    getString(R.string.pref_ammo_sort_order_default));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, String.format(Locale.US,"onCreateView: %s", this.toString()));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, String.format(Locale.US,"onViewCreated: %s", this.toString()));
        // The activity layout must contain view_pager and tabs, and the pager's adapter must be a
        // SectionStatePageAdapter for the title lookup to succeed.
        ViewPager2 viewPager = getActivity().findViewById(R.id.view_pager);
        TabLayout tabLayout = getActivity().findViewById(R.id.tabs);
        // Each view creation attaches a new mediator to the activity's pager and tabs. Tab text
        // comes from the pager adapter's titles. onDestroyView detaches it.
        mMediator = new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> tab.setText(((SectionStatePageAdapter) viewPager.getAdapter()).getFragmentTitle(position)));
        mMediator.attach();

        // Sent as a message, so refresh() runs after this and any subclass onViewCreated have
        // returned; when the user is not authenticated, no data loads here.
        if (MainListActivity.mAuthenticated) {
            mMyHandler.sendEmptyMessage(REFRESH_DATA);
        }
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
        Log.d(TAG, String.format(Locale.US,"onDestroyView: %s", this.toString()));
        mMediator.detach();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, String.format(Locale.US,"onDestroy: %s", this.toString()));
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, String.format(Locale.US,"onDetach: %s", this.toString()));
    }

    /**
     * Static, so it resets colours and both search filters for all fragments at once.
     */
    public static void setAdapterParms(int textColor, int hiliteColor) {
        Log.d(TAG, String.format(Locale.US,"setAdapterParms: Initialize adapter parameters"));
        mTextColor = textColor;
        mHiliteColor = hiliteColor;
        mQuerySelGun = null;
        mQuerySelAmmo = null;
    }

    /**
     * An empty title makes subclasses pick their default wording.
     */
    public String updateTitle() {
        return updateTitle("");
    }

    class MyCallbackHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // REFRESH_DATA leaves this false, so Handler falls through to its own handleMessage,
            // which does nothing for a plain Handler.
            boolean retVal = false;
            MainListActivity myActivity = (MainListActivity) getActivity();
            switch (msg.what) {
                case UPDATE_MENU_ITEMS:
                    updateMenuItems(mMenu);
                    retVal = true;
                    break;
                case REFRESH_DATA:
                    refresh();
                    break;
                case CANCEL_PROGRESS_BAR:
                    if (myActivity != null) {
                        myActivity.showProgressBar(false);
                    }
                    retVal = true;
                    break;
            }

            return retVal;
        }
    }

    public void notifyPdfResult(int exportResult) {
        // Report success or failure
        mMyHandler.post(new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                // If the fragment was detached during export, the toast is skipped, but the
                // progress bar is still cancelled below.
                if (null != context) {
                    switch (exportResult) {
                        case RESULT_SUCCESS:
                            Toast.makeText(context, "PDF Export Succeeded!", Toast.LENGTH_SHORT).show();
                            break;
                        case RESULT_FAIL:
                        case RESULT_FAIL_THREAD:
                        // default shares the generic message, so any unrecognised result code is
                        // reported as a failure.
                        default:
                            Toast.makeText(context, "PDF Export Failed!!!", Toast.LENGTH_LONG).show();
                            break;
                        case RESULT_OUT_OF_MEMORY:
                            Toast.makeText(context, "PDF Export Failed: Out Of Memory!", Toast.LENGTH_LONG).show();
                            break;
                        case RESULT_INDEX_OUT_OF_BOUNDS:
                            Toast.makeText(context, "PDF Export Failed: Index Out Of Bounds!", Toast.LENGTH_LONG).show();
                            break;
                    }
                }
                mMyHandler.sendEmptyMessage(CANCEL_PROGRESS_BAR);
            }
        });
    }
}
