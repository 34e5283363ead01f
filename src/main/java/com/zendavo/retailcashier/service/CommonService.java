/*
 * Small shared helpers: a time-based number, and two builders of JSON reply strings that carry
 * either resultCode 1 with errorMsg or 0 with data.
 */
package com.zendavo.retailcashier.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.zendavo.retailcashier.bean.TodaySerialNo;

import java.util.concurrent.locks.ReentrantLock;

public class CommonService {

  private static ReentrantLock serialLock = new ReentrantLock();
  private static TodaySerialNo todaySerialNo;

  public String getTodaySerialNo() {
    long secondsPerDay = 60*60*24;
    // Seconds since the epoch modulo 86400, so 0 to 86399 within the UTC day; 90061 s gives 3661.
    return String.valueOf((System.currentTimeMillis() / 1000) % secondsPerDay);
  }

  public static String errorReturn(String errorMsg) {
    JSONObject result = new JSONObject();
    result.put("resultCode", 1);
    result.put("errorMsg", errorMsg);
    return result.toJSONString();
  }

  public static String okReturn(Object object) {
    JSONObject jo = new JSONObject();
    jo.put("resultCode", 0);
    jo.put("data", object);
    // Dates inside data use fastjson's default date format.
    return JSON.toJSONString(jo, SerializerFeature.WriteDateUseDateFormat);
  }
}
