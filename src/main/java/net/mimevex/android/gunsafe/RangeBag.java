/*
 * Holds one range outing: lists of firearm ids, ammo ids and round counts, plus a date, a range
 * name, a completion flag and a database row id. On request, the id lists become full Gun and Ammo
 * objects. Each lookup builds an SQL "_id IN (...)" selection, runs it against the given database
 * and reads every returned row. The setters and the second constructor store the caller's list
 * objects as they are, so the bag and the caller share those lists.
 */
package net.mimevex.android.gunsafe;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class RangeBag {
	private List<Long> gunIdList;
	private List<Long> ammoIdList;
	private List<Integer> countList;
	private String date;
	private String rangeName;
	private boolean finalize;
	/**
	 * Stays -1 until setDbId assigns a row id.
	 */
	private long dbId;

	RangeBag() {
		gunIdList = new ArrayList<Long>();
		ammoIdList = new ArrayList<Long>();
		countList = new ArrayList<Integer>();
		date = "";
		rangeName = "";
		finalize = false;
		dbId = -1;
	}

	RangeBag(List<Long> gunIds, List<Long> ammoIds, List<Integer> counts, String name, String newDate) {
		gunIdList = gunIds;
		ammoIdList = ammoIds;
		countList = counts;
		rangeName = name;
		date = newDate;
		finalize = false;
		dbId = -1;
	}

	List<Gun> getGunList(Context context, GunDatabase gunDB) {
		return getGunList(context, gunDB, null);
	}

	/**
	 * Joins the ids with commas, so ids 3 and 7 give "_id IN (3,7)". Rows come back in the
	 * database's order, set by sortBy, not in gunIdList order. A null cursor yields an empty list.
	 */
	List<Gun> getGunList(Context context, GunDatabase gunDB, String sortBy) {
		List<Gun> gunList = new ArrayList<Gun>();
		Cursor dbCursor = null;
		String sql = "";
		String prefix = "";

		for (Long id : gunIdList) {
			sql += prefix + id.toString();
			prefix = ",";
		}
		sql = "_id IN (" + sql + ")";
		dbCursor = gunDB.getSomeGuns(sql, null, sortBy, true);
		if (dbCursor != null) {
			while (dbCursor.moveToNext()) {
				gunList.add(GunDatabase.getGunData(context, dbCursor));
			}
			dbCursor.close();
		}
		return gunList;
	}

	List<Ammo> getAmmoList(Context context, AmmoDatabase ammoDB) {
		return getAmmoList(context, ammoDB, null);
	}

	/**
	 * Builds the same comma-joined "_id IN" selection as getGunList, but over ammoIdList and
	 * through getSomeAmmo.
	 */
	List<Ammo> getAmmoList(Context context, AmmoDatabase ammoDB, String sortBy) {
		List<Ammo> ammoList = new ArrayList<Ammo>();
		Cursor dbCursor = null;
		String sql = "";
		String prefix = "";

		for (Long id : ammoIdList) {
			sql += prefix + id.toString();
			prefix = ",";
		}
		sql = "_id IN (" + sql + ")";
		dbCursor = ammoDB.getSomeAmmo(sql, null, sortBy);
		if (dbCursor != null) {
			while (dbCursor.moveToNext()) {
				ammoList.add(AmmoDatabase.getAmmoData(context, dbCursor));
			}
			dbCursor.close();
		}
		return ammoList;
	}

	List<Long> getAmmoIdList() {
		return ammoIdList;
	}

	List<Integer> getCountList() {
		return countList;
	}

	String getDate() {
		return date;
	}

	long getDbId() {
		return dbId;
	}

	List<Long> getGunIdList() {
		return gunIdList;
	}

	String getRangeName() {
		return rangeName;
	}

	/**
	 * The flag starts false in both constructors, and no method here sets it.
	 */
	boolean isComplete() {
		return finalize;
	}

	void setAmmoIdList(List<Long> ids) {
		ammoIdList = ids;
	}

	void setCountList(List<Integer> counts) {
		countList = counts;
	}

	void setDate(String newDate) {
		date = newDate;
	}

	void setDbId(long id) {
		dbId = id;
	}

	void setGunIdList(List<Long> ids) {
		gunIdList = ids;
	}

	void setRangeName(String name) {
		rangeName = name;
	}
}
