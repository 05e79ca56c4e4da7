/*
 * AmmoType for cartridges reporting class type Cartridge, the value AmmoTypeDatabase.getAmmoData
 * checks to build this class. getType joins caliber and projectile, and getProjectile prefixes a
 * positive weight in grains.
 */
package net.mimevex.android.gunsafe;

import android.content.Context;

class CartridgeType extends AmmoType {
    CartridgeType() {
    }

    CartridgeType(String manufacturer, String caliber, int weight, String bullet, int count, boolean defense) {
        super(manufacturer, caliber, weight, "", bullet, count, defense);
    }

    CartridgeType(String manufacturer, String caliber, int weight, String bullet, int count, int minThreshold,
                     int maxThreshold, boolean defense, boolean hunting) {
        super(manufacturer, caliber, weight, "", bullet, count, minThreshold, maxThreshold, defense, hunting);
    }

    @Override
    public String getType(Context context) {
        // Example: caliber 9mm, weight 115, bullet FMJ give 9mm 115 gr FMJ; AmmoTypeDatabase
        // searches and sorts on this text.
        StringBuilder type = new StringBuilder();
        type.append(getCaliber());
        type.append(" ");
        type.append(getProjectile(context));

        return type.toString();
    }

    @Override
    public String getProjectile(Context context) {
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
