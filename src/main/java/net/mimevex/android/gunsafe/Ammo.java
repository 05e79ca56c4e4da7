/*
 * Holds the fields of one ammunition record with defaults, and leaves the projectile text and
 * class-type label to subclasses. Each constructor fills more fields than the one before and sets
 * the rest to empty strings, zero or false, with -1 for both the maximum threshold and the
 * database id. Display text is derived from the fields: getType joins the caliber with the
 * subclass projectile, and getManufacturer shows powder details instead when the handload flag is
 * set. Records compare equal field by field through the getters, and they sort by caliber alone.
 */
package net.mimevex.android.gunsafe;

import android.content.Context;

import java.util.Locale;

/**
 * Base class for all supported bullet types
 * <p>
 * Ammo object containing caliber, projectile type and manufacturer information
 */
public abstract class Ammo implements Comparable<Ammo> {
    private String manufacturer;
    private String caliber;
    private int weight;
    private String length;
    private String bullet;

    private String powderType;
    private float powderWeight;

    private int count;
    private int minThreshold;
    private int maxThreshold;
    private boolean defense;
    private boolean hunting;

    private String merchant;
    private float price;
    private int rounds;
    private String date;

    private String image;

    private String casing;

    private int velocity;

    /**
     * Every constructor starts this at -1, and only setDbId changes it.
     */
    private long dbId;

    /**
     * Every constructor sets this to false; setHandload is the only way to change it, and it
     * switches what getManufacturer returns.
     */
    private boolean handload;

    /**
     * Every string starts empty rather than null, so getters and equals can call string methods
     * without null checks on a fresh object.
     */
    Ammo() {
        manufacturer = "";
        caliber = "";
        weight = 0;
        length = "";
        bullet = "";

        powderType = "";
        powderWeight = 0;

        count = 0;

        minThreshold = 0;
        // Defaults to -1 in each constructor that takes no maximum, while the minimum defaults to
        // 0.
        maxThreshold = -1;
        defense = false;
        hunting = false;

        merchant = "";
        price = 0;
        rounds = 0;
        date = "";

        image = "";

        casing = "";

        velocity = 0;

        dbId = -1;

        handload = false;
    }

    /**
     * Takes only the identifying fields plus count and defense; merchant, date, powder, price and
     * the rest get the same defaults as the no-argument constructor.
     */
    Ammo(String manufacturer, String caliber, int weight, String length, String bullet, int count, boolean defense) {
        this.manufacturer = manufacturer;
        this.caliber = caliber;
        this.weight = weight;
        this.length = length;
        this.bullet = bullet;

        this.powderType = "";
        this.powderWeight = 0;

        this.count = count;
        this.minThreshold = 0;
        this.maxThreshold = -1;
        this.defense = defense;
        this.hunting = false;
        this.merchant = "";
        this.price = 0;
        this.rounds = 0;
        this.date = "";

        this.image = "";

        this.casing = "";

        this.velocity = 0;

        this.dbId = -1;

        handload = false;
    }

    /**
     * A null merchant or date is stored as an empty string, while the other string arguments are
     * stored as given, null included.
     */
    Ammo(String manufacturer, String caliber, int weight, String length, String bullet, int count, int minThreshold, int maxThreshold, boolean defense, boolean hunting, String merchant, float price, int rounds, String date) {
        this.manufacturer = manufacturer;
        this.caliber = caliber;
        this.weight = weight;
        this.length = length;
        this.bullet = bullet;

        this.powderType = "";
        this.powderWeight = 0;

        this.count = count;
        this.minThreshold = minThreshold;
        this.maxThreshold = maxThreshold;
        this.defense = defense;
        this.hunting = hunting;

        if(null != merchant) {
            this.merchant = merchant;
        }
        else {
            this.merchant = "";
        }

        this.price = price;
        this.rounds = rounds;

        if(null != date) {
            this.date = date;
        }
        else {
            this.date = "";
        }

        this.image = "";

        this.casing = "";

        this.velocity = 0;

        this.dbId = -1;

        handload = false;
    }

    /**
     * Same as the constructor above, but it also stores powder type and weight, which appear in
     * getManufacturer only once setHandload(true) is called.
     */
    Ammo(String manufacturer, String caliber, int weight, String length, String bullet, String powderType, float powderWeight, int count, int minThreshold, int maxThreshold, boolean defense, boolean hunting, String merchant, float price, int rounds, String date) {
        this.manufacturer = manufacturer;
        this.caliber = caliber;
        this.weight = weight;
        this.length = length;
        this.bullet = bullet;

        this.powderType = powderType;
        this.powderWeight = powderWeight;

        this.count = count;
        this.minThreshold = minThreshold;
        this.maxThreshold = maxThreshold;
        this.defense = defense;
        this.hunting = hunting;
        if(null != merchant) {
            this.merchant = merchant;
        }
        else {
            this.merchant = "";
        }
        this.price = price;
        this.rounds = rounds;
        if(null != date) {
            this.date = date;
        }
        else {
            this.date = "";
        }

        this.image = "";

        this.casing = "";

        this.velocity = 0;

        this.dbId = -1;

        handload = false;
    }

    // public
    public abstract String getClassType();
    public abstract String getProjectile(Context context);

    /**
     * For example, caliber ".45 ACP" with a subclass projectile of "JHP" gives ".45 ACP JHP"; the
     * single space is always inserted, even when either part is empty.
     */
    public String getType(Context context) {
        return getCaliber() + " " + getProjectile(context);
    }

    public String getManufacturer() {
        // For a handload with powder weight 4.5 and type "H110", Float.toString gives "4.5" and
        // the result is "4.5gr H110"; otherwise the stored manufacturer is returned, which
        // getActualManufacturer always returns.
        return isHandload() ? String.format(Locale.US, "%sgr %s", Float.toString(getPowderWeight()), getPowderType()) : manufacturer;
    }

    public boolean equals(Ammo ammo) {
        // Manufacturer is compared through getManufacturer, so two handloads match on powder
        // weight and type rather than on the stored maker. A casing of "Brass" matches an empty
        // casing in either direction. Rounds, thresholds and dbId are not compared, so two stored
        // rows with different ids can be equal.
        return getManufacturer().equals(ammo.getManufacturer()) && isHandload() == ammo.isHandload() && getCaliber().equals(ammo.getCaliber()) && (getCasing().equals(ammo.getCasing()) || (getCasing().equals("Brass") && ammo.getCasing().isEmpty()) || (getCasing().isEmpty() && ammo.getCasing().equals("Brass"))) && getBullet().equals(ammo.getBullet()) && getWeight() == ammo.getWeight() && getVelocity() == ammo.getVelocity() && getLength().equals(ammo.getLength()) && getCount() == ammo.getCount() && getDefense() == ammo.getDefense() && getHunting() == ammo.getHunting() && getMerchant().equals(ammo.getMerchant()) && getPrice() == ammo.getPrice() && getImage().equals(ammo.getImage()) && getDate().equals(ammo.getDate());
    }

    public int compareTo(Ammo ammo) {
        // Ordering depends only on the two caliber strings as judged by ImageUtil.compareCalibers;
        // no other field breaks ties.
        return ImageUtil.compareCalibers(getCaliber(), ammo.getCaliber());
    }

    // getters
    public String getActualManufacturer() {
        return manufacturer;
    }

    public String getBullet() {
        return bullet;
    }

    public String getCaliber() {
        return caliber;
    }

    public String getCasing() {
        return casing;
    }

    public int getCount() {
        return count;
    }

    public String getDate() {
        return date;
    }

    public long getDbId() {
        return dbId;
    }

    public boolean getDefense() {
        return defense;
    }

    public boolean getHunting() {
        return hunting;
    }

    public String getImage() {
        // setImage accepts null, so a null is replaced here on read; this keeps callers such as
        // equals from calling equals on null.
        if(null == image) {
            image = "";
        }
        return image;
    }

    public String getLength() {
        return length;
    }

    public int getMaxThreshold() {
        return maxThreshold;
    }

    public String getMerchant() {
        return merchant;
    }

    public int getMinThreshold() {
        return minThreshold;
    }

    public String getPowderType() {
        return powderType;
    }

    public float getPowderWeight() {
        return powderWeight;
    }

    public float getPrice() {
        return price;
    }

    public int getRounds() {
        return rounds;
    }

    public int getVelocity() {
        return velocity;
    }

    public int getWeight() {
        return weight;
    }

    public boolean isHandload() {
        return handload;
    }

    // setters
    public void setBullet(String bullet) {
        this.bullet = bullet;
    }

    public void setCaliber(String caliber) {
        this.caliber = caliber;
    }

    public void setCasing(String casing) {
        this.casing = casing;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDate(String date) {
        // A null date is ignored and the previous value is kept, unlike most setters here, which
        // store whatever they are given.
        if(null != date) {
            this.date = date;
        }
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public void setDefense(boolean defense) {
        this.defense = defense;
    }

    public void setHandload(boolean handload) {
        this.handload = handload;
    }

    public void setHunting(boolean hunting) {
        this.hunting = hunting;
    }

    public void setImage(String image) {
        // Null is stored as given; getImage turns it into an empty string the next time it is
        // read.
        this.image = image;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setMaxThreshold(int maxThreshold) {
        this.maxThreshold = maxThreshold;
    }

    public void setMerchant(String merchant) {
        // Null is ignored, so the merchant can never be set back to null after construction.
        if(null != merchant) {
            this.merchant = merchant;
        }
    }

    public void setMinThreshold(int minThreshold) {
        this.minThreshold = minThreshold;
    }

    public void setPowderType(String powderType) {
        this.powderType = powderType;
    }

    public void setPowderWeight(float powderWeight) {
        this.powderWeight = powderWeight;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setRounds(int rounds) {
        this.rounds = rounds;
    }

    public void setVelocity(int velocity) {
        this.velocity = velocity;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }
}
