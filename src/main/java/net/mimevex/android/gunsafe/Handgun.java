package net.mimevex.android.gunsafe;

class Handgun extends Gun {

    public Handgun() {
        super();
        // Trigger starts as an empty string, and getType() concatenates it for revolvers.
        setTrigger("");
    }

    public Handgun(String name, String manufacturer, String model, String caliber, String trigger,
                   String action, String finish, String serial, String acquired, String lastFired,
                   String lastCleaned, String notes) {
        // The base constructor takes no trigger, so it is set afterwards.
        super(name, manufacturer, model, caliber, action, finish, serial, acquired, lastFired,
                lastCleaned, notes);
        setTrigger(trigger);
    }

    public Handgun(String name, String manufacturer, String model, String caliber, String trigger,
                   String action, String finish, String serial, int capacity, float weight,
                   float length, float barrelLength, String acquired, String price, String lastFired,
                   String lastCleaned, String notes, String image, String wishlist) {
        super(name, manufacturer, model, caliber, action, finish, serial, capacity, weight, length,
                barrelLength, acquired, price, lastFired, lastCleaned, notes, image, wishlist);
        setTrigger(trigger);
    }

    public Handgun(String name, String manufacturer, String model, String caliber, String trigger,
                   String barrel, String config, String action, String finish, String serial,
                   int capacity, float weight, float length, float barrelLength, String acquired,
                   String price, String lastFired, String lastCleaned, String notes, String image,
                   String wishlist) {
        super(name, manufacturer, model, caliber, action, finish, serial, capacity, weight, length,
                barrelLength, acquired, price, lastFired, lastCleaned, notes, image, wishlist);
        setTrigger(trigger);
        // Barrel and config are also not taken by the base constructor.
        setBarrel(barrel);
        setConfig(config);
    }

    @Override
    public String getType() {
        String action = getAction();
        String caliber = getCaliber();
        String trigger = getTrigger();
        String type = super.getType();

        // Assumes getAction() and getBarrel() are non-null, since equals is called on them.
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
