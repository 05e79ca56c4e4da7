package net.mimevex.android.gunsafe;

class Rifle extends Gun {

    public Rifle(){
        super();
    }

    public Rifle(String manufacturer, String model, String serial, String action,
                 String barrel, String stock, String sights, int round, float length,
                 float barrelLength, float weight, String finish, String caliber, String type,
                 String chamber, String rifling, String purchaseDate, String note) {
        super(manufacturer, model, serial, action, barrel, stock, sights, round,
                length, barrelLength, weight, finish, caliber, type, chamber,
                rifling, purchaseDate, note);
    }

    /**
     * The same as the constructor above, plus trigger. The trigger is set after the base
     * constructor because the base takes none.
     */
    public Rifle(String manufacturer, String model, String serial, String action, String trigger,
                 String barrel, String stock, String sights, int round, float length,
                 float barrelLength, float weight, String finish, String caliber, String type,
                 String chamber, String rifling, String purchaseDate, String note) {
        super(manufacturer, model, serial, action, barrel, stock, sights, round,
                length, barrelLength, weight, finish, caliber, type, chamber,
                rifling, purchaseDate, note);
        setTrigger(trigger);
    }

    public String getType() {
        String gunType = super.getType();
        // Only smooth-bore muzzle-loaders get the barrel appended. For example, base type "X"
        // gives "X Smooth-bore Rifle"; otherwise the result is "X Rifle".
        if(getAction().equals("Muzzle-load") && getBarrel().equals("Smooth-bore")) {
            gunType = gunType + " " + getBarrel();
        }
        return gunType + " " + getClassType();
    }

    public String getClassType() { return "Rifle"; }

}
