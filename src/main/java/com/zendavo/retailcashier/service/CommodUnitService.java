/*
 * Writes and reads commodity units in the tb_unit table through the shared DBHelper database.
 * updateUnits wraps a batch of upserts in one transaction and closes the database afterwards.
 * update does one upsert on a handle the caller opened and keeps open. selectById opens its own
 * handle, reads at most one row and closes the handle on both paths.
 */
package com.zendavo.retailcashier.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zendavo.retailcashier.bean.CommodUnit;
import com.zendavo.retailcashier.util.DBHelper;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CommodUnitService {
  //更新或插入
  public void updateUnits(List<CommodUnit> unitList) throws Exception {
    // Null or empty input returns before the database is opened.
    if (unitList == null || unitList.size() == 0) {
      return;
    }
    SQLiteDatabase db = DBHelper.getDb();
    db.beginTransaction();
    try {
      for (CommodUnit unit : unitList) {
        update(unit, db);
      }
      db.setTransactionSuccessful();
    } catch (Exception e) {
      // A failure in any unit skips setTransactionSuccessful, so endTransaction rolls back every
      // row of the batch; only the message is carried into the new Exception.
      throw new Exception(e.getMessage());
    } finally {
      db.endTransaction();
      DBHelper.closeDb(db);
    }
  }
  //更新或插入
  public void update(CommodUnit commodUnit, SQLiteDatabase db) throws Exception {
    Integer id = commodUnit.getId();
    String unitNo = commodUnit.getUnitNo();
    String unitName = commodUnit.getUnitName();
    // Rejects a unit with a null id or an empty number or name before touching the table.
    if (id == null ||  StringUtils.isAnyEmpty(unitNo, unitName)) {
      throw new Exception("商品单位信息错误");
    }
    //该单位是否存在
    Cursor cursor = db.rawQuery("select * from tb_unit where id = ? limit 1", new String[] {String.valueOf(id)});
    ContentValues cv = new ContentValues();
    cv.put("id", id);
    cv.put("unitNo", unitNo);
    cv.put("unitName", unitName);
    //插入
    if (!cursor.moveToNext()) {
      db.insert("tb_unit", null, cv);
    } else {
      //更新
      db.update("tb_unit", cv, "id = ?", new String[] {String.valueOf(id)});
    }
    cursor.close();
  }

  public CommodUnit selectById(Integer id) {
    SQLiteDatabase db = DBHelper.getDb();
    //该单位是否存在
    Cursor cursor = db.rawQuery("select * from tb_unit where id = ? limit 1", new String[] {String.valueOf(id)});
    if (!cursor.moveToNext()) {
      cursor.close();
      DBHelper.closeDb(db);
      return null;
    } else {
      CommodUnit commodUnit = new CommodUnit();
      commodUnit.setId(id);
      commodUnit.setUnitName(cursor.getString(cursor.getColumnIndex("unitName")));
      commodUnit.setUnitNo(cursor.getString(cursor.getColumnIndex("unitNo")));
      cursor.close();
      DBHelper.closeDb(db);
      return commodUnit;
    }
  }
}
