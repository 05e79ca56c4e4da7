package net.mimevex.android.gunsafe;

/**
 * Rifle specific barrel class
 */
class rifleBarrel extends Barrel {

    rifleBarrel(String length, String twist) {
        // Adds nothing to Barrel; the length and twist go straight to the base class.
        super(length, twist);
    }

}
