package net.mimevex.android.gunsafe;

/**
 * Derived class for a shotgun
 */

class Shotgun extends Gun {
    public Shotgun() {
    }

    public Shotgun(String _type, String mfr, String model, String serNbr, String chamber, String chokeType, String opticType, String notes,
                   String imageFileName, int maxRoundsStart, float weight, float height, float width, String purchaseDate, String purchasePrice, String lastCleaned, String lastFired, String magCount, String optionInfo, String opticsCost)
    {
        super(_type, mfr, model, serNbr, opticType, notes, imageFileName, maxRoundsStart, weight, height, width,
                purchaseDate, purchasePrice, lastCleaned, lastFired, magCount, optionInfo, opticsCost);

        setChamberSize( chamber );
        setChoke( chokeType );

        // This constructor takes no barrel or config, so both start empty and getType adds
        // neither.
        setBarrel("");
        setConfig("");

    }
    public Shotgun(String _type, String mfr, String model, String serNbr, String chamber, String chokeType, String barrelType, String config, String opticType, String notes,
                   String imageFileName, int maxRoundsStart, float weight, float height, float width, String purchaseDate, String purchasePrice, String lastCleaned, String lastFired, String magCount, String optionInfo, String opticsCost)
    {
        super(_type, mfr, model, serNbr, opticType, notes, imageFileName, maxRoundsStart, weight, height, width,
                purchaseDate, purchasePrice, lastCleaned, lastFired, magCount, optionInfo, opticsCost);

        setChamberSize( chamber );
        setChoke( chokeType );
        setBarrel( barrelType );
        setConfig(config);
    }

    @Override
    public String getType() {
        // Defaults to a single space so the base type and "Shotgun" stay apart when neither branch
        // matches; base "X" gives "X Shotgun".
        String barrel = " ";
        String rifling = "";
        String myAction = getAction();
        String myBarrel = getBarrel();
        String myConfig = getConfig();

        // A muzzle-loader shows its barrel only when it is exactly "Smooth-bore", and that text
        // already ends with a space.
        if( myAction.equals( "Muzzle-load" ) && myBarrel.equals("Smooth-bore") )
            barrel = " " + myBarrel + " ";
        else if( myAction.equals( "Breech-load" ) && !myBarrel.isEmpty() ) {
            barrel = " " + myBarrel;

            if( myBarrel.equals("Double-barrel") && !myConfig.isEmpty() )
                barrel += " " + myConfig;

            // The breech-load text has no trailing space, so rifling supplies it; "Double-barrel"
            // with config "Y" gives base + " Double-barrel Y Shotgun".
            rifling = " ";
        }

        return super.getType() + barrel + rifling + "Shotgun";
    }

    @Override
    public String getClassType() {
        return "Shotgun";
    }
}
