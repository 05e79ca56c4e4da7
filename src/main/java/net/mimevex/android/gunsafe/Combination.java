/*
 * Models a gun that carries extra barrels beyond the one described by the Gun fields. Both
 * constructors pass the fixed values Breech-load and 2 to Gun; the second also stores chamber and
 * choke and sets barrel and config to empty strings. Barrels added with addSmoothBoreBarrel or
 * addRifleBarrel go into barrelList, and the second caliber, rifling, chamber and choke getters
 * read only its first entry, returning null while the list is empty. getType uses that second
 * caliber to choose between Double-barrel and Combination.
 */
package net.mimevex.android.gunsafe;

import java.util.ArrayList;
import java.util.List;

class Combination extends Gun {

    /**
     * Extra barrels in insertion order; only index 0 is read by the getters below, so later
     * barrels affect none of their results.
     */
    private List<Barrel> barrelList = new ArrayList<>();
    
    public Combination() {
        super();
    }

    public Combination(String manufacturer, String model, String caliber, String barrelLength, String finish,
                       int weight, float overallLength, float width, float height, String serialNum,
                       String lastFired, String lastCleaned, String purchaseDate, String extraInfo, String optionInfo,
                       String image) {
        super(manufacturer, model, caliber, "Breech-load", barrelLength, "2", finish, weight, overallLength, width,
                height, serialNum, lastFired, lastCleaned, purchaseDate, extraInfo, optionInfo, image);
    }
    
    public Combination(String manufacturer, String model, String caliber, String chamber, String choke,
                       String barrelLength, String finish, int weight, float overallLength, float width,
                       float height, String serialNum, String lastFired, String lastCleaned, String purchaseDate,
                       String extraInfo, String optionInfo, String image) {
        super(manufacturer, model, caliber, "Breech-load", barrelLength, "2", finish, weight, overallLength, width,
                height, serialNum, lastFired, lastCleaned, purchaseDate, extraInfo, optionInfo, image);
        setChamberSize(chamber);
        setChoke(choke);
        setBarrel("");
        setConfig("");
    }

    @Override
    public String getType() {
        String caliber2 = getCaliber2();
        String gunType = "Double-barrel";
        String calibers;
        // If both barrels share a caliber, or no second barrel was added, this reports
        // "Double-barrel"; otherwise it reports "Combination" with both calibers. Example: "12 ga"
        // and ".22 LR" on a long gun give "12 ga/.22 LR Combination Rifle".
        if ((null == caliber2) || caliber2.equals(getCaliber())) {
            calibers = "";
        } else {
            calibers = "/" + caliber2;
            gunType = "Combination";
        }

        // isLongGun picks the Rifle suffix when true and Pistol otherwise.
        gunType += (isLongGun() ? " Rifle" : " Pistol");

        StringBuilder type = new StringBuilder();
        type.append(getCaliber());
        type.append(calibers);
        type.append(" ");
        type.append(gunType);

        return type.toString();
    }

    void addSmoothBoreBarrel(String caliber, String chamber, String choke, String rifling) {
        // The first barrel added, of either kind, becomes the one the second-barrel getters
        // report.
        barrelList.add(new smoothBoreBarrel(caliber, chamber, choke, rifling));
    }

    void addRifleBarrel(String caliber, String rifling) {
        barrelList.add(new rifleBarrel(caliber, rifling));
    }
    
    @Override
    String getCaliber2() {
        // Null, not an empty string, signals no extra barrel; getType relies on that to report
        // Double-barrel. Any exception is printed and null returned.
        String caliber = null;
        
        if (!barrelList.isEmpty()) {
            try {
                caliber = barrelList.get(0).getCaliber();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return caliber;
    }
    
    @Override
    String getRifling2() {
        String rifling = null;
        
        if (!barrelList.isEmpty()) {
            try {
                rifling = barrelList.get(0).getRifling();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return rifling;
    }
    
    @Override
    String getChamberSize2() {
        String chamber = null;
        
        if (!barrelList.isEmpty()) {
            try {
                chamber = barrelList.get(0).getChamberSize();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return chamber;
    }
    
    @Override
    String getChoke2() {
        String choke = null;
        
        if (!barrelList.isEmpty()) {
            try {
                choke = barrelList.get(0).getChoke();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return choke;
    }

    @Override
    public String getClassType() {
        return "Combination";
    }

}
