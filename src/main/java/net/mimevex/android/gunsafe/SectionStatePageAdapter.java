/*
 * Supplies the main ViewPager2 tabs: firearms, ammunition and an optional wish list. The tab count
 * and titles come from a static list of string resource ids indexed by position. The pages, the
 * titles and the fixed position constants must therefore stay in step. enableWishList appends or
 * removes the third entry and notifies the pager, and setFragmentTitle swaps a title id.
 * getFragment finds a live fragment of the matching class through the activity's fragment manager.
 */
package net.mimevex.android.gunsafe;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SectionStatePageAdapter extends FragmentStateAdapter implements FragmentListBase.PagerListener {
    private static final String TAG = "GunSafe:: SectionStatePageAdapter";
    /**
     * This list is static, so all instances share it, and each constructor call resets it to the
     * two fixed tabs.
     */
    private static List<Integer> TITLES_LIST;
    public static final int FIREARM_POS = 0;
    public static final int AMMUNITION_POS = 1;
    public static final int WISH_LIST_POS = 2;

    private Context mContext;
    private final FragmentActivity mFragmentActivity;

    SectionStatePageAdapter(Context context, FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        TITLES_LIST = new ArrayList<>();
        TITLES_LIST.add(FIREARM_POS, R.string.tab_text_guns);
        TITLES_LIST.add(AMMUNITION_POS, R.string.tab_text_ammo);

        mContext = context;
        mFragmentActivity = fragmentActivity;
    }

    @Override
    public Fragment createFragment(int position) {
        // Positions without a case return null.
        Fragment fragment = null;
        switch (position) {
            case FIREARM_POS:
                fragment = FragmentListGun.newInstance();
                break;
            case AMMUNITION_POS:
                fragment = FragmentListAmmo.newInstance();
                break;
            case WISH_LIST_POS:
                fragment = FragmentListWish.newInstance();
                break;
        }
        Log.d(TAG, String.format(Locale.US, "createFragment: pos(%d) %s", position,
                (null != fragment ? fragment.toString() : "null")));
        return fragment;
    }

    @Override
    public int getItemCount() {
        return TITLES_LIST.size();
    }

    public Fragment getFragment(int position) {
        Fragment fragment = null;
        // Searches every fragment the activity's manager holds. If several match, the last one in
        // the list is returned, and null is returned if none match.
        List<Fragment> fragmentList = mFragmentActivity.getSupportFragmentManager().getFragments();
        for (Fragment child : fragmentList) {
            switch (position) {
                case FIREARM_POS:
                    if(child instanceof FragmentListGun) fragment = child;
                    break;
                case AMMUNITION_POS:
                    if(child instanceof FragmentListAmmo) fragment = child;
                    break;
                case WISH_LIST_POS:
                    if(child instanceof FragmentListWish) fragment = child;
                    break;
            }
        }
        Log.d(TAG, String.format(Locale.US, "getFragment: %d) %s", position,
                (null != fragment ? fragment.toString() : "null")));
        return fragment;
    }

    String getFragmentTitle(int position) {
        // Out-of-range positions, and ids that fail to resolve, give null.
        if (position < TITLES_LIST.size()) {
            try {
                return mContext.getResources().getString(TITLES_LIST.get(position));
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void setFragmentTitle(int id, int position) {
        // The position must already exist in the list; set does not grow it.
        TITLES_LIST.set(position, id);
        notifyItemChanged(position);
    }

    int getFragmentPosition(Fragment fragment) {
        if(fragment instanceof FragmentListGun) {
            return FIREARM_POS;
        } else if (fragment instanceof FragmentListAmmo) {
            return AMMUNITION_POS;
        } else if (fragment instanceof FragmentListWish) {
            return WISH_LIST_POS;
        } else {
            // -1 marks a fragment that is none of the three tab types.
            return -1;
        }
    }

    public void enableWishList(boolean enable) {
        if(enable) {
            // Adds the entry only when it is absent and removes it only when it is present, so
            // repeated calls with the same value do nothing.
            if(WISH_LIST_POS >= TITLES_LIST.size()) {
                TITLES_LIST.add(WISH_LIST_POS, R.string.tab_text_wishlist);
                notifyItemInserted(WISH_LIST_POS);
            }
        } else {
            if(WISH_LIST_POS < TITLES_LIST.size()) {
                TITLES_LIST.remove(WISH_LIST_POS);
                notifyItemRemoved(WISH_LIST_POS);
            }
        }
    }
}
