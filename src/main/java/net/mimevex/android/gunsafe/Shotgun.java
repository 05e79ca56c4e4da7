/*
 * Models a shotgun on top of Gun. Chamber size, choke, barrel and config are set after the shared
 * Gun constructor runs, since that constructor takes none of them. getType adds barrel wording to
 * the base type according to the action and barrel values, then ends with "Shotgun".
 */
package net.mimevex.android.gunsafe;

/**
 * Derived class for a shotgun
 */

class Shotgun extends Gun {
    public Shotgun() {
    }

    public Shotgun(String manufacturer, String model, String caliber, String action, String chamber, String chokeType, String barrelLength, String magCapacity,
                   String finish, int weight, float overallLength, float width, float height, String serialNum, String lastFired, String lastCleaned, String purchaseDate, String extraInfo, String optionInfo, String image)
    {
        super(manufacturer, model, caliber, action, barrelLength, magCapacity, finish, weight, overallLength, width, height,
                serialNum, lastFired, lastCleaned, purchaseDate, extraInfo, optionInfo, image);

        setChamberSize( chamber );
        setChoke( chokeType );

        // This overload has no barrel or config arguments, so both are set to empty strings, which
        // getType treats as absent.
        setBarrel("");
        setConfig("");

    }
    public Shotgun(String manufacturer, String model, String caliber, String action, String chamber, String chokeType, String barrelType, String config, String barrelLength, String magCapacity,
                   String finish, int weight, float overallLength, float width, float height, String serialNum, String lastFired, String lastCleaned, String purchaseDate, String extraInfo, String optionInfo, String image)
    {
        super(manufacturer, model, caliber, action, barrelLength, magCapacity, finish, weight, overallLength, width, height,
                serialNum, lastFired, lastCleaned, purchaseDate, extraInfo, optionInfo, image);

        setChamberSize( chamber );
        setChoke( chokeType );
        setBarrel( barrelType );
        setConfig(config);
    }

    @Override
    public String getType() {
        String barrel = " ";
        String spacer = "";
        String myAction = getAction();
        String myBarrel = getBarrel();
        String myConfig = getConfig();

        // equals is called on the action and barrel, so both getters must return non-null. Only a
        // "Smooth-bore" muzzle-loader gets barrel text here, giving base + " Smooth-bore Shotgun".
        // Every case that takes neither branch keeps the single space, giving base + " Shotgun".
        if( myAction.equals( "Muzzle-load" ) && myBarrel.equals("Smooth-bore") )
            barrel = " " + myBarrel + " ";
        else if( myAction.equals( "Breech-load" ) && !myBarrel.isEmpty() ) {
            barrel = " " + myBarrel;

            // Config is added only for "Double-barrel"; other barrel types ignore it even when it
            // is set.
            if( myBarrel.equals("Double-barrel") && !myConfig.isEmpty() )
                barrel += " " + myConfig;

            // The breech-load text has no trailing space, so spacer supplies it; "Double-barrel"
            // with config "Y" gives base + " Double-barrel Y Shotgun".
            spacer = " ";
        }

        return super.getType() + barrel + spacer + "Shotgun";
    }

    @Override
    public String getClassType() {
        return "Shotgun";
    }
}
