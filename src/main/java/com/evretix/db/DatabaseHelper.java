/*
 * Keeps a local goods history in one SQLite table, history, holding an autoincrement id, the goods
 * id, name and price as text, and the image as a blob. Each method opens the writable database and
 * closes it before returning. Calling query before insert leaves at most one row per goods_id,
 * because query deletes any existing rows for it.
 */
package com.evretix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

	// 继承SQLiteOpenHelper这个类
	
	
	public DatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + "history"
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"goods_id TEXT, goods_name TEXT, " +
				"goods_price TEXT, goods_img blob);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops and recreates the table, so every stored history row is lost on a
		// version change.
		db.execSQL("drop table history");
		onCreate(db);
	}

	/**
	 * 增加操作
	 * 
	 */
	public void insert(String goods_id, String goods_name, String goods_price,
			byte[] goods_img) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("goods_id", goods_id);
		cv.put("goods_name", goods_name);
		cv.put("goods_price", goods_price);
		cv.put("goods_img", goods_img);
		// insert does not check for an existing goods_id, so repeated calls add duplicate rows.
		db.insert("history", null, cv);
		db.close();
	}

	/**
	 * 查找并删除该goods_id的记录
	 * 
	 * @param goods_id
	 *            准备查找的goods_id
	 * @return 始终为 true
	 */
	public boolean query(String goods_id) {
		// The selected rows are never read. delete runs whenever rawQuery returns a cursor,
		// whether or not that cursor holds rows, and a goods_id with no rows deletes nothing.
		boolean flag = true;
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "SELECT * FROM history WHERE goods_id = ? ";
		String[] args = { goods_id };
		Cursor result = db.rawQuery(sql, args);
		if (result == null) {
			result.close();
			db.close();
		} else {
			delete(goods_id);
			result.close();
			db.close();
			return flag;
		}
		return flag;
	}

	/**
	 * 删除操作
	 * 
	 * @param goods_id
	 *            准备删除数据的goods_id
	 */
	public void delete(String goods_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		String where = "goods_id = ?";
		String[] whereValue = { goods_id };
		db.delete("history", where, whereValue);
		db.close();
	}

	/**
	 * 查詢操作,返回集合
	 */
	public List<HashMap<String, Object>> CursorQuery() {
		SQLiteDatabase db = this.getWritableDatabase();
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		// SELECT * yields columns in CREATE TABLE order, which the indexes 0 to 4 below rely on;
		// with no ORDER BY, rows come in whatever order SQLite returns.
		Cursor result = db.rawQuery("SELECT * FROM " + "history", null);
		while (result.moveToNext()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// id is read as a String even though the column is INTEGER.
			map.put("id", result.getString(0));
			map.put("goods_id", result.getString(1));
			map.put("goods_name", result.getString(2));
			map.put("goods_price", result.getString(3));
			map.put("goods_img", result.getBlob(4));
			list.add(map);
		}
		result.close();

		db.close();
		return list;
	}

}
