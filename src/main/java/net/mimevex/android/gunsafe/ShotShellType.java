/*
 * Represents a shot shell ammo type on top of AmmoType, and every constructor here passes 0 as
 * AmmoType's third argument. getProjectile builds display text from the stored length and bullet,
 * and getType puts the caliber in front of that text.
 */
package net.mimevex.android.gunsafe;

import android.content.Context;

import java.util.Locale;

/**
 * Derived class for a shot shell
 */
class ShotShellType extends AmmoType {

    ShotShellType() {

    }

    ShotShellType(String manufacturer, String caliber, String length, String bullet, int count, boolean defense) {
        super(manufacturer, caliber, 0, length, bullet, count, defense);
    }

    ShotShellType(String manufacturer, String caliber, String length, String bullet, int count, int minThreshold, int maxThreshold, boolean defense, boolean hunting) {
        super(manufacturer, caliber, 0, length, bullet, count, minThreshold, maxThreshold, defense, hunting);
    }

    @Override
    public String getType(Context context) {
        return getCaliber() + " " + getProjectile(context);
    }

    @Override
    public String getProjectile(Context context) {
        String shotShellDetail = "";
        String shotShellLen = getLength();

        // getLength must not return null, because isEmpty is called on it directly.
        if (!shotShellLen.isEmpty()) {
            // Only a non-empty length adds the converted text and a trailing space. With an empty
            // length and bullet "Buckshot", the result is just "Buckshot".
            shotShellDetail = String.format( Locale.US, "%s ", ImageUtil.shellLengthToAscii(context, shotShellLen) );
        }
        shotShellDetail += getBullet();
        return shotShellDetail;
    }

    @Override
    public String getClassType() {
        return "ShotShell";
    }
}
