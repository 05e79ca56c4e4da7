package net.mimevex.android.gunsafe;

import android.content.Context;

import java.util.Locale;

class ShotShell extends Ammo {

    ShotShell() {
        super();
    }

    ShotShell(String manufacturer, String load, String projectile, String length, int grain,
              boolean box) {
        // Every ShotShell constructor passes 0 as the base's third argument.
        super(manufacturer, load, 0, projectile, length, grain, box);
    }

    ShotShell(String manufacturer, String load, String projectile, String length, int shotGauge,
              int shotSize, int shotWeight, boolean primerCompression, boolean primerProtection,
              String shellWad, float shellWadLength, int count, String description) {
        super(manufacturer, load, 0, projectile, length, shotGauge, shotSize, shotWeight,
                primerCompression, primerProtection, shellWad, shellWadLength, count, description);
    }

    ShotShell(String manufacturer, String load, String projectile, String length,
              String shellCasing, float shellCasingLength, int shotGauge, int shotSize,
              int shotWeight, boolean primerCompression, boolean primerProtection,
              String shellWad, float shellWadLength, int count, String description) {
        super(manufacturer, load, 0, projectile, length, shellCasing, shellCasingLength,
                shotGauge, shotSize, shotWeight, primerCompression, primerProtection,
                shellWad, shellWadLength, count, description);
    }

    public String getProjectile(Context aContext) {
        String projectile = "";
        String bodyString = getLength();
        // The length prefix is added only when the length is non-empty and is followed by a space.
        // An empty length yields just the bullet; otherwise the result is "<converted length>
        // <bullet>".
        if(!bodyString.isEmpty()) {
            projectile = String.format(Locale.US, "%s ",
                    ImageUtil.shellLengthToAscii(aContext, bodyString));
        }
        projectile += getBullet();
        return projectile;
    }

    /**
     * Class-type name reported for shot shells.
     */
    public String getClassType() { return "ShotShell"; }
}
