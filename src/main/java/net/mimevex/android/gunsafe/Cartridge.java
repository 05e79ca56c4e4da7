/*
 * Ammo subclass for cartridges that reports the class type Cartridge; each constructor forwards to
 * Ammo with an empty string in the argument after weight. getProjectile prefixes the bullet with
 * its weight in grains only when that weight is positive.
 */
package net.mimevex.android.gunsafe;

import android.content.Context;

class Cartridge extends Ammo {
    Cartridge() {
    }

    Cartridge(String manu, String caliber, int weight, String bullet, int count, boolean defense) {
        super(manu, caliber, weight, "", bullet, count, defense);
    }

    Cartridge(String manu, String caliber, int weight, String bullet, int count, int minThreshold,
              int maxThreshold, boolean defense, boolean hunting, String merchant,
              float price, int rounds, String date) {
        super(manu, caliber, weight, "", bullet, count, minThreshold, maxThreshold, defense, hunting, merchant, price, rounds, date);
    }

    Cartridge(String manu, String caliber, int weight, String bullet, String powderType, float powderWeight, int count,
              int minThreshold, int maxThreshold, boolean defense, boolean hunting, String merchant, float price, int rounds,
              String date) {
        super(manu, caliber, weight, "", bullet, powderType, powderWeight, count, minThreshold, maxThreshold, defense, hunting, merchant, price,
                rounds, date);
    }

    @Override
    public String getProjectile(Context context) {
        // Example: weight 124 and bullet JHP give 124 gr JHP; weight 0 gives just JHP, with no
        // leading space.
        int weight = getWeight();
        StringBuilder bullet = new StringBuilder();
        if (weight > 0) {
            bullet.append(String.valueOf(weight));
            bullet.append(" gr ");
        }
        bullet.append(getBullet());

        return bullet.toString();
    }

    @Override
    public String getClassType() {
        return "Cartridge";
    }
}
