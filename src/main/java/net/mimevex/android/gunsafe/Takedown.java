package net.mimevex.android.gunsafe;

/**
 * Derived class for a takedown rifle
 */

class Takedown extends Rifle {

    public Takedown() {
    }

    public Takedown(String manufacturer, String model, String caliber, String action, String barrelLength, String magCapacity,
                    String finish, int weight, float overallLength, float width, float height,
                    String serialNum, String lastFired, String lastCleaned, String purchaseDate, String extraInfo,
                    String optionInfo, String image)
    {
        // This overload takes no trigger argument and uses Rifle's constructor without one.
        super(manufacturer, model, caliber, action, barrelLength, magCapacity, finish, weight, overallLength, width, height,
                serialNum, lastFired, lastCleaned, purchaseDate, extraInfo, optionInfo, image);
    }

    public Takedown(String manufacturer, String model, String caliber, String action, String trigger, String barrelLength,
                    String magCapacity, String finish, int weight, float overallLength, float width, float height,
                    String serialNum, String lastFired, String lastCleaned, String purchaseDate, String extraInfo,
                    String optionInfo, String image)
    {
        // The trigger sits right after action here, and this order must match Rifle's
        // constructor.
        super(manufacturer, model, caliber, action, trigger, barrelLength, magCapacity, finish, weight, overallLength, width, height,
                serialNum, lastFired, lastCleaned, purchaseDate, extraInfo, optionInfo, image);
    }

    @Override
    public String getClassType() {
        // This label contains a space, unlike the single-word labels of the other classes.
        return "Takedown Rifle";
    }
}
