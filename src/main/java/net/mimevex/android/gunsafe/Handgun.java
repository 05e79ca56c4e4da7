/*
 * Models a handgun as a Gun that also carries a trigger style, set after the Gun constructor runs;
 * the longest constructor also sets a barrel and a configuration. getType builds a display label
 * from the action, barrel, caliber and trigger.
 */
package net.mimevex.android.gunsafe;

class Handgun extends Gun {

    /**
     * Sets the trigger to an empty string rather than leaving it unset.
     */
    public Handgun() {
        super();
        setTrigger("");
    }

    public Handgun(String manufacturer, String model, String caliber, String action, String trigger,
                   String barrelLength, String magCapacity, String finish, String serialNum, String purchaseDate,
                   String extraInfo, String image) {
        super(manufacturer, model, caliber, action, barrelLength, magCapacity, finish, serialNum, purchaseDate,
                extraInfo, image);
        setTrigger(trigger);
    }

    public Handgun(String manufacturer, String model, String caliber, String action, String trigger,
                   String barrelLength, String magCapacity, String finish, int weight, float overallLength,
                   float width, float height, String serialNum, String lastFired, String lastCleaned,
                   String purchaseDate, String extraInfo, String optionInfo, String image) {
        super(manufacturer, model, caliber, action, barrelLength, magCapacity, finish, weight, overallLength, width,
                height, serialNum, lastFired, lastCleaned, purchaseDate, extraInfo, optionInfo, image);
        setTrigger(trigger);
    }

    /**
     * This is the only constructor that sets barrel and config, and getType's muzzle-load check
     * reads the barrel.
     */
    public Handgun(String manufacturer, String model, String caliber, String action, String trigger,
                   String barrel, String config, String barrelLength, String magCapacity, String finish,
                   int weight, float overallLength, float width, float height, String serialNum,
                   String lastFired, String lastCleaned, String purchaseDate, String extraInfo, String optionInfo,
                   String image) {
        super(manufacturer, model, caliber, action, barrelLength, magCapacity, finish, weight, overallLength, width,
                height, serialNum, lastFired, lastCleaned, purchaseDate, extraInfo, optionInfo, image);
        setTrigger(trigger);
        setBarrel(barrel);
        setConfig(config);
    }

    /**
     * There are three cases. A muzzle-loading smooth-bore gun appends " Smooth-bore Pistol" to
     * Gun's type. A "Cylinder" action replaces the base type entirely, so caliber ".38" with
     * trigger "Double-action" gives ".38 Double-action Revolver". Anything else appends " Pistol".
     * The string comparisons are exact and case-sensitive.
     */
    @Override
    public String getType() {
        String action = getAction();
        String caliber = getCaliber();
        String trigger = getTrigger();
        String type = super.getType();

        if (action.equals("Muzzle-load") && getBarrel().equals("Smooth-bore"))
            type += " " + getBarrel() + " Pistol";
        else if (action.equals("Cylinder"))
            type = caliber + " " + trigger + " Revolver";
        else
            type += " Pistol";
        return type;
    }

    @Override
    public String getClassType() { return "Handgun"; }
}
