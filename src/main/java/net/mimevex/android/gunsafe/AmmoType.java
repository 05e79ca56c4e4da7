/*
 * Abstract base for an ammunition type, holding manufacturer, caliber, bullet, casing, weight,
 * length, stock count, thresholds and a database row id. Subclasses supply the class, type and
 * projectile labels, and the last two are resolved with a Context. Types sort by caliber using
 * ImageUtil.compareCalibers, and a field-by-field equals compares two instances.
 */
package net.mimevex.android.gunsafe;

import android.content.Context;

public abstract class AmmoType implements Comparable<AmmoType> {
    private String bullet;
    private String caliber;
    private String casing;
    private int count;
    private long dbId;
    private String length;
    private String manufacturer;
    private int maxThreshold;
    private int minThreshold;
    private int weight;

    /**
     * Defaults: empty strings, zero count and weight, minThreshold 0, maxThreshold -1 and dbId -1.
     */
    AmmoType() {
        bullet = "";
        caliber = "";
        manufacturer = "";
        minThreshold = 0;
        count = 0;
        weight = 0;
        maxThreshold = -1;
        length = "";
        casing = "";
        dbId = -1;
    }

    /**
     * defense is not used. Casing starts empty and the thresholds take the defaults.
     */
    AmmoType(String manufacturer, String caliber, int weight, String length, String bullet, int count, boolean defense) {
        this.manufacturer = manufacturer;
        this.caliber = caliber;
        casing = "";
        this.weight = weight;
        this.length = length;
        this.bullet = bullet;
        this.count = count;
        minThreshold = 0;
        maxThreshold = -1;
        dbId = -1;
    }

    // The boolean parameters are not used
    AmmoType(String manufacturer, String caliber, int weight, String length, String bullet, int count, int minThreshold, int maxThreshold, boolean defense, boolean hunting) {
        this.manufacturer = manufacturer;
        this.caliber = caliber;
        casing = "";
        this.weight = weight;
        this.length = length;
        this.bullet = bullet;
        this.count = count;
        this.minThreshold = minThreshold;
        this.maxThreshold = maxThreshold;
        dbId = -1;
    }

    public abstract String getClassType();

    public String getBullet() {
        return bullet;
    }

    public String getCaliber() {
        return caliber;
    }

    public String getCasing() {return  casing; }

    public int getCount() {
        return count;
    }

    public long getDbId() {
        return dbId;
    }

    public String getLength() {
        return length;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public int getMaxThreshold() {
        return maxThreshold;
    }

    public int getMinThreshold() {
        return minThreshold;
    }

    /**
     * The name is the manufacturer, so setManufacturer changes both.
     */
    public String getName() { return manufacturer; }

    public abstract String getProjectile(Context context);

    public int getWeight() {
        return weight;
    }

    public abstract String getType(Context context);

    public void setBullet(String bullet) {
        this.bullet = bullet;
    }

    public void setCaliber(String caliber) {
        this.caliber = caliber;
    }

    public void setCasing(String casing) {this.casing = casing;}

    public void setCount(int count) {
        this.count = count;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public void setManufacturer(String ammoManufacturer) {
        this.manufacturer = ammoManufacturer;
    }

    public void setMaxThreshold(int maxThreshold) {
        this.maxThreshold = maxThreshold;
    }

    public void setMinThreshold(int minThreshold) {
        this.minThreshold = minThreshold;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    /**
     * Orders by caliber only, so two types of the same caliber compare as 0 even when other fields
     * differ.
     */
    @Override
    public int compareTo(AmmoType b) {
        return ImageUtil.compareCalibers(this.getCaliber(), b.getCaliber());
    }

    /**
     * Takes AmmoType, not Object, so it is an overload and not an override; collections calling
     * equals(Object) do not use it. maxThreshold and dbId are not compared, and every string field
     * must be non-null.
     */
    public boolean equals(AmmoType b) {        return ((this.getManufacturer().equals(b.getManufacturer()))
                                              && (this.getCaliber().equals(b.getCaliber()))
                                              && (this.getCasing().equals(b.getCasing()))
                                              && (this.getBullet().equals(b.getBullet()))
                                              && (this.getWeight() == b.getWeight())
                                              && (this.getLength().equals(b.getLength()))
                                              && (this.getCount() == b.getCount())
                                              && (this.getMinThreshold() == b.getMinThreshold()));
    }
}
