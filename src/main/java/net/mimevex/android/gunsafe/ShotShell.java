/*
 * A shot shell kind of Ammo. Each constructor forwards to Ammo with a fixed 0 in the third
 * argument position. getProjectile describes the load by its shell length and its shot.
 */
package net.mimevex.android.gunsafe;

import android.content.Context;

import java.util.Locale;

class ShotShell extends Ammo {

    ShotShell() {
        super();
    }

    ShotShell(String manufacturer, String caliber, String length, String bullet, int count,
              boolean defense) {
        super(manufacturer, caliber, 0, length, bullet, count, defense);
    }

    ShotShell(String manufacturer, String caliber, String length, String bullet, int count,
              int minThreshold, int maxThreshold, boolean defense, boolean hunting,
              String merchant, float price, int rounds, String date) {
        super(manufacturer, caliber, 0, length, bullet, count, minThreshold, maxThreshold,
                defense, hunting, merchant, price, rounds, date);
    }

    ShotShell(String manufacturer, String caliber, String length, String bullet,
              String powderType, float powderWeight, int count, int minThreshold,
              int maxThreshold, boolean defense, boolean hunting,
              String merchant, float price, int rounds, String date) {
        super(manufacturer, caliber, 0, length, bullet, powderType, powderWeight,
                count, minThreshold, maxThreshold, defense, hunting,
                merchant, price, rounds, date);
    }

    public String getProjectile(Context aContext) {
        String projectile = "";
        String shellLength = getLength();
        // An empty length gives just the bullet text. Otherwise the length, converted by
        // ImageUtil.shellLengthToAscii, comes first with a space, so converted text L and bullet B
        // give "L B".
        if(!shellLength.isEmpty()) {
            projectile = String.format(Locale.US, "%s ",
                    ImageUtil.shellLengthToAscii(aContext, shellLength));
        }
        projectile += getBullet();
        return projectile;
    }

    public String getClassType() { return "ShotShell"; }
}
