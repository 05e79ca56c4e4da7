/*
 * Abstract base record for one firearm: descriptive text, measurements, costs, dates, image
 * references and a database id. Subclasses supply getClassType. The *2 getters return null here.
 * Every constructor starts the id at -1 and defaults the fields it does not take, strings to ""
 * and numbers to 0. getName and getType build display text from the fields. compareTo orders guns
 * by caliber alone, while equals(Gun) compares most fields one by one.
 */
package net.mimevex.android.gunsafe;

public abstract class Gun implements Comparable<Gun> {
   
	/**
	 * The separator used when getName and getType join parts.
	 */
	static final String GUN_NAME_SPLIT = " ";

	/**
	 * Every constructor sets this to -1, and it stays -1 until setDbId stores a row id.
	 */
	private	long 	dbId;

	private String	manufacturer;
	private String	model;
	private String	caliber;
	private String	action;
	private String	barrelLength;
	private String	magCapacity;
	private String	finish;
	private int		weight;
	private float	overallLength;
	private float	width;
	private float	height;
	private String	lastFired;
	private String	lastCleaned;
	private String	purchaseDate;
	private String	manufactureDate;
	private float	purchasePrice;
	private float	opticsCost;
	private String	extraInfo;
	private String	optionInfo;
	private boolean	wishlist;
	private String	serialNum;
	private int		roundsFired;
	private String	trigger;
	private String	chamberSize;
	/**
	 * Read through isLongGun and written through setIsLongGun, not through accessors named after
	 * the field.
	 */
	private boolean	comboType;
	private String	choke;

	/**
	 * The numeric count and the text form below are stored separately; equals compares only
	 * magCountTxt.
	 */
	private int		magCount;
	private String	magCountTxt;
	private String	rifling;
	private String	config;
	private String	barrel;
	private String	imageUri;
	private String	image;
	
	/**
	 * Every string starts as "", so getName, getType and equals can call string methods on a
	 * freshly built object.
	 */
	Gun() {
		manufacturer = "";
		model = "";
		caliber = "";
		action = "";
		barrelLength = "";
		magCapacity = "";
		finish = "";
		weight = 0;
		overallLength = 0;
		width = 0;
		height = 0;
		lastFired = "";
		lastCleaned = "";
		purchaseDate = "";
		purchasePrice = 0;
		opticsCost = 0;
		extraInfo = "";
		optionInfo = "";
		wishlist = false;
		manufactureDate = "";
		serialNum = "";
		roundsFired = 0;
		trigger = "";
		chamberSize = "";
		choke = "";
		rifling = "";
		config = "";
		barrel = "";
		comboType = false;
		magCount = 0;
		magCountTxt = "";
		imageUri = "";
		image = "";
		dbId = -1;
	}

	/**
	 * The eleven string arguments are stored exactly as passed, so a null argument stays null. All
	 * other fields get the defaults.
	 */
	Gun(String manufacturer, String model, String caliber, String action, String barrelLength,
		String magCapacity, String finish, String serialNum, String purchaseDate,
		String extraInfo, String image) {
		dbId = -1;
		this.image = image;
		this.manufacturer = manufacturer;
		this.model = model;
		this.action = action;
		this.caliber = caliber;
		this.barrelLength = barrelLength;
		this.magCapacity = magCapacity;
		this.finish = finish;
		this.purchaseDate = purchaseDate;
		this.extraInfo = extraInfo;
		this.serialNum = serialNum;

		roundsFired = 0;
		magCount = 0;
		magCountTxt = "";
		weight = 0;
		height = 0;
		width = 0;
		overallLength = 0;
		opticsCost = 0;
		purchasePrice = 0;
		manufactureDate = "";
		lastCleaned = "";
		lastFired = "";
		trigger = "";
		chamberSize = "";
		choke = "";
		rifling = "";
		config = "";
		barrel = "";
		imageUri = "";
		optionInfo = "";
		wishlist = false;
		comboType = false;
	}

	/**
	 * Of the strings passed in, only lastFired, lastCleaned, extraInfo and optionInfo are turned
	 * from null into "". The rest are stored as given.
	 */
	Gun(String manufacturer, String model, String caliber, String action, String barrelLength,
	    String magCapacity, String finish, int weight, float overallLength, float width,
	    float height, String serialNum, String lastFired, String lastCleaned,
	    String purchaseDate, String extraInfo, String optionInfo, String image) {
		dbId = -1;
		this.image = image;
		this.manufacturer = manufacturer;
		this.model = model;
		this.action = action;
		this.caliber = caliber;
		this.barrelLength = barrelLength;
		this.magCapacity = magCapacity;
		this.finish = finish;
		this.weight = weight;
		this.overallLength = overallLength;
		this.width = width;
		this.height = height;
		this.lastFired = lastFired == null ? "" : lastFired;
		this.lastCleaned = lastCleaned == null ? "" : lastCleaned;
		this.purchaseDate = purchaseDate;
		this.extraInfo = extraInfo == null ? "" : extraInfo;
		this.optionInfo = optionInfo == null ? "" : optionInfo;
		this.serialNum = serialNum;

		trigger = "";
		choke = "";
		chamberSize = "";
		manufactureDate = "";
		rifling = "";
		config = "";
		barrel = "";
		imageUri = "";
		roundsFired = 0;
		magCount = 0;
		magCountTxt = "";
		opticsCost = 0;
		purchasePrice = 0;
		wishlist = false;
		comboType = false;
	}

	/**
	 * The ordering looks only at caliber through ImageUtil.compareCalibers, so sorting groups guns
	 * by caliber. It does not agree with equals(Gun).
	 */
	@Override
	public int compareTo(Gun gun) {
		return ImageUtil.compareCalibers(getCaliber(), gun.getCaliber());
	}
	
	public abstract String getClassType();

	/**
	 * For example, manufacturer "Colt" and model "Python" give "Colt Python".
	 */
	public String getName() {
		return manufacturer + GUN_NAME_SPLIT + model;
	}

	/**
	 * For caliber "9mm", trigger "Striker" and action "Semi-Auto", this gives "9mm Striker-fire
	 * Semi-Auto". A blank trigger gives "9mm Semi-Auto". The "-fire" suffix needs an exact,
	 * case-sensitive match on "Striker".
	 */
	public String getType() {
		String type = caliber;
		if (!trigger.trim().isEmpty()) {
			type = type + GUN_NAME_SPLIT + trigger;
			if(trigger.equals("Striker")){
				type = type + "-fire";
			}
		}
		type = type + GUN_NAME_SPLIT + action;
		return type;
	}

	/**
	 * This takes a Gun, so it overloads Object.equals and is not reached through an Object-typed
	 * call such as List.contains. Manufacturer and model are compared only through getName, so
	 * "Colt" with model "A B" equals "Colt A" with model "B". dbId, magCount and the long-gun flag
	 * are not compared, and floats are compared with ==.
	 */
	public boolean equals(Gun gun) {
		boolean isEqual = (getName().equals(gun.getName()) &&
				(getWishlist() == gun.getWishlist()) &&
				getCaliber().equals(gun.getCaliber()) &&
				getAction().equals(gun.getAction()) &&
				getTrigger().equals(gun.getTrigger()) &&
				getChamberSize().equals(gun.getChamberSize()) &&
				getChoke().equals(gun.getChoke()) &&
				getBarrel().equals(gun.getBarrel()) &&
				getConfig().equals(gun.getConfig()) &&
				getRifling().equals(gun.getRifling()) &&
				getBarrelLength().equals(gun.getBarrelLength()) &&
				getMagCapacity().equals(gun.getMagCapacity()) &&
				getMagCountTxt().equals(gun.getMagCountTxt()) &&
				getFinish().equals(gun.getFinish()) &&
				(getWeight() == gun.getWeight()) &&
				(getOverallLength() == gun.getOverallLength()) &&
				(getWidth() == gun.getWidth()) &&
				(getHeight() == gun.getHeight()) &&
				getLastFired().equals(gun.getLastFired()) &&
				getLastCleaned().equals(gun.getLastCleaned()) &&
				getManufactureDate().equals(gun.getManufactureDate()) &&
				getPurchaseDate().equals(gun.getPurchaseDate()) &&
				(getPurchasePrice() == gun.getPurchasePrice()) &&
				(getOpticsCost() == gun.getOpticsCost()) &&
				getExtraInfo().equals(gun.getExtraInfo()) &&
				getOptionInfo().equals(gun.getOptionInfo()) &&
				getSerialNum().equals(gun.getSerialNum()) &&
				(getRoundsFired() == gun.getRoundsFired()) &&
				getImageUri().equals(gun.getImageUri()) &&
				getImage().equals(gun.getImage()));
		return isEqual;
	}

	//========================================================================
	//
	// Getters & Setters
	//
	//========================================================================
	String getAction() {
		return action;
	}
	String getBarrel() {
		return barrel;
	}
	String getBarrelLength() {
		return barrelLength;
	}
	String getCaliber() {
		return caliber;
	}
	/**
	 * Like getChamberSize2, getChoke2 and getRifling2, this returns null at this level, so callers
	 * must handle null.
	 */
	String getCaliber2() { return null; }
	String getChamberSize() {
		return chamberSize;
	}
	String getChamberSize2() { return null; }
	String getChoke() { return choke; }
	String getChoke2() { return null; }
	String getConfig() {
		return config;
	}
	long getDbId() { return dbId; }
	String getExtraInfo() { return extraInfo; }
	String getFinish() { return finish; }
	float getHeight() { return height; }
	String getImage() { return image; }
	String getImageUri() { return imageUri; }
	String getLastCleaned() { return lastCleaned; }
	String getLastFired() { return lastFired; }
	String getMagCapacity() { return magCapacity; }
	int getMagCount() { return magCount; }
	String getMagCountTxt() { return magCountTxt; }
	String getManufactureDate() { return manufactureDate; }
	String getManufacturer() { return manufacturer; }
	String getModel() {return model; }
	float getOpticsCost() {
		return opticsCost;
	}
	String getOptionInfo() {
		return optionInfo;
	}
	float getOverallLength() {
		return overallLength;
	}
	String getPurchaseDate() { return purchaseDate; }
	float getPurchasePrice() {
		return purchasePrice;
	}
	String getRifling() {
		return rifling;
	}
	String getRifling2() { return null; }
	int getRoundsFired() {
		return roundsFired;
	}
	String getSerialNum(){
		return serialNum;
	}
	String getTrigger() { return trigger; }
	int getWeight() { return weight; }
	float getWidth() { return width; }
	boolean getWishlist() { return wishlist; }
	/**
	 * Returns comboType.
	 */
	boolean isLongGun() {
		return comboType;
	}

	public void setAction(String action) {
		this.action = action;
	}
	public void setBarrel(String barrel) {
		this.barrel = barrel;
	}
	public void setBarrelLength(String barrelLength) { this.barrelLength = barrelLength; }
	public void setCaliber(String caliber) {
		this.caliber = caliber;
	}
	public void setChamberSize(String chamberSize) {
		this.chamberSize = chamberSize;
	}
	/**
	 * A null argument is ignored and the previous choke is kept, unlike setTrigger or setCaliber,
	 * which store null.
	 */
	public void setChoke(String choke) {
		if (choke != null) {
			this.choke = choke;
		}
	}
	public void setConfig(String config) {
		this.config = config;
	}
	public void setDbId(long dbId) {
		this.dbId = dbId;
	}
	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}
	public void setFinish(String finish) {
		this.finish = finish;
	}
	public void setHeight(float height) {
		this.height = height;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public void setImageUri(String imageUri) {
		this.imageUri = imageUri;
	}
	void setIsLongGun(boolean comboType) { this.comboType = comboType; }
	public void setLastCleaned(String lastCleaned) {
		this.lastCleaned = lastCleaned;
	}
	public void setLastFired(String lastFired) {
		this.lastFired = lastFired;
	}
	public void setMagCapacity(String magCapacity) {
		this.magCapacity = magCapacity;
	}
	public void setMagCount(int magCount) {
		this.magCount = magCount;
	}
	public void setMagCountTxt(String magCountTxt) {
		// Null becomes "", so equals can call getMagCountTxt().equals safely; setManufactureDate
		// and setRifling do the same.
		this.magCountTxt = magCountTxt == null ? "" : magCountTxt;
	}
	public void setManufactureDate(String manufactureDate) {
		this.manufactureDate = manufactureDate == null? "" : manufactureDate;
	}
	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public void setOpticsCost(float opticsCost) {
		this.opticsCost = opticsCost;
	}
	public void setOptionInfo(String optionInfo) {
		this.optionInfo = optionInfo;
	}
	public void setOverallLength(float overallLength) {
		this.overallLength = overallLength;
	}
	public void setPurchaseDate(String purchaseDate) {
		this.purchaseDate = purchaseDate;
	}
	public void setPurchasePrice(float purchasePrice) {
		this.purchasePrice = purchasePrice;
	}
	public void setRifling(String rifling) {
		this.rifling = rifling == null ? "" : rifling;
	}
	public void setRoundsFired(int roundsFired) {
		this.roundsFired = roundsFired;
	}
	public void setSerialNum(String serialNum){
		this.serialNum=serialNum;
	}
	public void setTrigger(String trigger) {
		this.trigger = trigger;
	}
	public void setWeight(int weight) {
		this.weight = weight;
	}
	public void setWidth(float width) {
		this.width = width;
	}
	public void setWishlist(boolean wishlist) {
		this.wishlist = wishlist;
	}

}
