package net.mimevex.android.gunsafe;

/**
 * Derived class for a takedown rifle
 */

class Takedown extends Rifle {

    public Takedown() {
    }

    public Takedown(String _type, String mfr, String model, String serNbr, String opticType, String notes,
                    String imageFileName, int maxRoundsStart, float weight, float height, float width,
                    String purchaseDate, String purchasePrice, String lastCleaned, String lastFired, String magCount,
                    String optionInfo, String opticsCost)
    {
        // This overload takes no action argument and uses Rifle's constructor without one.
        super(_type, mfr, model, serNbr, opticType, notes, imageFileName, maxRoundsStart, weight, height, width,
                purchaseDate, purchasePrice, lastCleaned, lastFired, magCount, optionInfo, opticsCost);
    }

    public Takedown(String _type, String mfr, String model, String serNbr, String opticType, String notes,
                    String imageFileName, String action, int maxRoundsStart, float weight, float height, float width,
                    String purchaseDate, String purchasePrice, String lastCleaned, String lastFired, String magCount,
                    String optionInfo, String opticsCost)
    {
        // The action sits right after imageFileName here, and this order must match Rifle's
        // constructor.
        super(_type, mfr, model, serNbr, opticType, notes, imageFileName, action, maxRoundsStart, weight, height, width,
                purchaseDate, purchasePrice, lastCleaned, lastFired, magCount, optionInfo, opticsCost);
    }

    @Override
    public String getClassType() {
        // This label contains a space, unlike the single-word labels of the other classes.
        return "Takedown Rifle";
    }
}
