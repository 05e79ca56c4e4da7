/*
 * Robolectric tests of how guns are saved and described. One test builds two identical Handguns in
 * code, checks that they are equal, and reads a long-gun Combination's type label. The other
 * drives the add screen once for each entry of the gun type array. Each pass saves a gun, waits
 * for the save to finish, and reads the stored row back to compare its type column with the entry
 * chosen.
 */
package net.mimevex.android.gunsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every gun type of the add screen's type list is saved with its own type. */
@RunWith(RobolectricTestRunner.class)
public class GunRulesTest {

    /** Guns built in code compare without a magazine text, and a combination names itself without a second barrel. */
    @Test
    public void gunsBuiltInCodeCompareAndName() {
        // Both handguns get the same twelve arguments, so equals has to match them field by field.
        Gun a = new Handgun("Glock", "19", "9mm", "Striker", "Semi-Auto", "Black", "", "", "", "", "", "");
        Gun b = new Handgun("Glock", "19", "9mm", "Striker", "Semi-Auto", "Black", "", "", "", "", "", "");
        assertTrue(a.equals(b));
        Combination combo = new Combination("Savage", "24", "12ga", "", "", "", "Blue", 0, 0f, 0f, 0f,
                "", "", "", "", "", "", "");
        // The expected label below is read only after the long-gun flag is set.
        combo.setIsLongGun(true);
        assertEquals("12ga Double-barrel Rifle", combo.getType());
    }

    @Test
    public void eachGunTypeIsSaved() {
        // The flag is static, so this test clears it itself rather than depend on what ran before.
        MainListActivity.mAuthenticated = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.POST_NOTIFICATIONS);
        MainListActivity main = (MainListActivity) AppHarness.start().get();
        GunEditActivity edit = GunJobsTest.openAddGun(main).get();
        String[] types = edit.getResources().getStringArray(R.array.gun_type_array);
        for (int i = 0; i < types.length; i++) {
            // n is the number of saved guns this pass should reach: on the first pass (i = 0) one
            // row is expected. It is final so the lambdas below can use it.
            final int n = i + 1;
            AmmoJobsTest.select(edit.findViewById(R.id.type_spinner), types[i]);
            ((TextView) edit.findViewById(R.id.editModel)).setText("T" + i);
            shadowOf(edit).clickMenuItem(R.id.action_gun_save);
            // Both waits must pass before the row is read: the count reaching n shows the insert
            // landed, and the cleared model field shows the form has reset for the next type.
            GunJobsTest.waitFor(() -> GunJobsTest.gunCount(edit) == n);
            GunJobsTest.waitFor(() -> ((TextView) edit.findViewById(R.id.editModel)).length() == 0);
            // The row is looked up by n, the count just reached, and its type column must equal
            // the spinner entry picked on this pass.
            ContentValues row = GunJobsTest.row(edit, n);
            assertEquals(types[i], row.getAsString("type"));
        }
    }
}
