package net.mimevex.android.gunsafe;

/**
 * Rifle specific barrel class
 */
class rifleBarrel extends Barrel {

    rifleBarrel(String caliber, String twist) {
        // Adds nothing to Barrel; the caliber and twist go straight to the base class.
        super(caliber, twist);
    }

}
