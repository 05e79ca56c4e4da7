/*
 * Extends Barrel with its own chamber size and choke, which its overrides of getChamberSize and
 * getChoke return. The three-argument constructor passes an empty twist to Barrel, while the
 * four-argument one passes the given twist.
 */
package net.mimevex.android.gunsafe;

/**
 * Shotgun specific barrel class
 */
class smoothBoreBarrel extends Barrel {

    private String chamberSize;
    private String choke;

    smoothBoreBarrel( String caliber, String chamber, String choke )
    {
        super( caliber, "" );
        chamberSize = chamber;
        this.choke = choke;
    }

    smoothBoreBarrel( String caliber, String chamber, String choke, String twist )
    {
        super( caliber, twist );
        chamberSize = chamber;
        this.choke = choke;
    }

    @Override
    String getChamberSize()
    {
        return chamberSize;
    }

    @Override
    String getChoke()
    {
        return choke;
    }

    void setChamberSize( String size )
    {
        chamberSize = size;
    }

    void setChoke( String choke )
    {
        this.choke = choke;
    }
}
