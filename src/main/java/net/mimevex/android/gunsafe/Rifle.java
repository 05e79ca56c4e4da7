/*
 * A Gun subtype whose type label is Gun's label followed by getClassType(), which this class
 * returns as "Rifle".
 */
package net.mimevex.android.gunsafe;

class Rifle extends Gun {

    public Rifle(){
        super();
    }

    public Rifle(String manufacturer, String model, String caliber, String action,
                 String barrelLength, String magCapacity, String finish, int weight, float overallLength,
                 float width, float height, String serialNum, String lastFired, String lastCleaned,
                 String purchaseDate, String extraInfo, String optionInfo, String image) {
        super(manufacturer, model, caliber, action, barrelLength, magCapacity, finish, weight,
                overallLength, width, height, serialNum, lastFired, lastCleaned, purchaseDate,
                extraInfo, optionInfo, image);
    }

    /**
     * Same as the constructor above, plus a trigger. The trigger is set through setTrigger after
     * super, because the Gun constructor called here takes no trigger.
     */
    public Rifle(String manufacturer, String model, String caliber, String action, String trigger,
                 String barrelLength, String magCapacity, String finish, int weight, float overallLength,
                 float width, float height, String serialNum, String lastFired, String lastCleaned,
                 String purchaseDate, String extraInfo, String optionInfo, String image) {
        super(manufacturer, model, caliber, action, barrelLength, magCapacity, finish, weight,
                overallLength, width, height, serialNum, lastFired, lastCleaned, purchaseDate,
                extraInfo, optionInfo, image);
        setTrigger(trigger);
    }

    public String getType() {
        String gunType = super.getType();
        // A smooth-bore muzzle-loader gets the barrel added to its label. If Gun's label is T, the
        // result is "T Smooth-bore Rifle"; otherwise it is "T Rifle".
        if(getAction().equals("Muzzle-load") && getBarrel().equals("Smooth-bore")) {
            gunType = gunType + " " + getBarrel();
        }
        return gunType + " " + getClassType();
    }

    public String getClassType() { return "Rifle"; }

}
