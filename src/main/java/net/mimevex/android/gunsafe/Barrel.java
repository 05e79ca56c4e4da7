/*
 * Abstract barrel holding a mutable caliber and rifling; chamber size and choke return an empty
 * string unless a subclass overrides them, and Combination reads these from its first extra
 * barrel.
 */
package net.mimevex.android.gunsafe;

abstract class Barrel {
    private String caliber;
    private String rifling;

    Barrel(String caliber, String rifling) {
        this.caliber = caliber;
        this.rifling = rifling;
    }
    
    void setCaliber(String caliber) {
        this.caliber = caliber;
    }

    String getCaliber() {
        return caliber;
    }

    void setRifling(String rifling) {
        this.rifling = rifling;
    }

    String getRifling() {
        return rifling;
    }
    
    String getChamberSize() {
        return "";
    }
    
    String getChoke() {
        return "";
    }
}
