/*
 * Wraps org.json reads so that missing keys, failed parsing and wrong value types give defaults
 * instead of exceptions. load and loadArray give null, strings default to "", integers to 0,
 * booleans to false and longs to 0L. getJSONObject on an object gives an empty object, while
 * getJSONArray and the array-index object and array getters give null. Most getters go through
 * getValue, which turns a JSONException into the supplied default, and the put methods drop
 * exceptions silently.
 */
package com.elromex.live255.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供一系列从JSONObject中安全获取特定类型值的方法
 * 
 */
public class Json {

  public static JSONObject load(String str) {
    try {
      return new JSONObject(str);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return null;
  }

  public static JSONArray loadArray(String str) {
    try {
      return new JSONArray(str);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return null;
  }

  public static Object getValue(JSONObject json, String key, Object defaultValue) {
    Object value;
    try {
      // JSONObject.get throws for a missing key, but a JSON null comes back as JSONObject.NULL
      // rather than null. So the default applies only to a missing key, and the typed getters
      // reject NULL through their instanceof checks.
      value = json.get(key);
    } catch (JSONException e) {
      value = null;
    }

    if (value == null) {
      value = defaultValue;
    }
    return value;
  }

  public static String getString(JSONObject json, String key) {
    Object value = getValue(json, key, "");
    if (!(value instanceof String)) {
      value = "";
    }
    return (String)value;
  }

  public static void putString(JSONObject json, String key, String value) {
    try {
      json.put(key, value);
    } catch (JSONException e) {
    }
  }

  /**
   * Unlike getInteger, this yields null rather than 0 when the key is missing or getInt cannot
   * convert it, so callers can tell absence from zero.
   */
  public static Integer getUnsafeInteger(JSONObject obj, String key) {
    Integer value = null;

    try {
      value = obj.getInt(key);
    } catch (JSONException e) {
    }

    return value;
  }


  public static Integer getInteger(JSONObject json, String key) {
    // Strings are parsed and other non-Integer values become 0: {"n":"42"} gives 42, {"n":"4x"}
    // gives 0, and {"n":3.5} gives 0.
    Object value = getValue(json, key, 0);
    if (value instanceof String) {
      value = parseInteger((String) value);
    } else {
      value = (value instanceof Integer) ? (Integer) value : 0;
    }
    return (Integer)value;
  }

  private static Integer parseInteger(String s) {
    Integer value = null;
    try {
      value = Integer.valueOf(s);
    } catch (NumberFormatException e) {
      // 转换失败, 返回0
      value = 0;
    }
    return value;
  }

  public static void putInteger(JSONObject json, String key, int value) {
    try {
      json.put(key, value);
    } catch (JSONException e) {
    }
  }

  public static Boolean getBoolean(JSONObject json, String key) {
    Object value = getValue(json, key, false);
    value = (value instanceof Boolean) ? (Boolean) value : false;
    return (Boolean)value;
  }

  public static void putBoolean(JSONObject json, String key, boolean value) {
    try {
      json.put(key, value);
    } catch (JSONException e) {
    }
  }
  
  public static Long getLong(JSONObject json, String key) {
    // The false default is not a Number, so a missing key gives 0L. Any Number goes through
    // longValue, so 3.9 gives 3.
    Object value = getValue(json, key, false);
    value = (value instanceof Number) ? ((Number)value).longValue() : 0L;
    return (Long)value;
  }
  
  /**
   * A missing key gives timestamp 0, so the Date is the epoch. With the default SECONDS, 1000
   * becomes 1,000,000 ms.
   */
  public static Date getDate(JSONObject json, String key, TimeUnit unit) {
    long timestamp = getLong(json, key);
    return new Date(unit.toMillis(timestamp));
  }

  public static Date getDate(JSONObject json, String key) {
    return getDate(json, key, TimeUnit.SECONDS);
  }
  
  public static JSONObject getJSONObject(JSONObject json, String key) {
    Object value = getValue(json, key, null);
    return (value != null && value instanceof JSONObject) ? (JSONObject)value : new JSONObject();
  }

  public static JSONArray getJSONArray(JSONObject json, String key) {
    Object value = null;
    try {
      value = json.getJSONArray(key);
    } catch (JSONException e) {
      value = null;
    }

    return (JSONArray) value;
  }
  
  public static String patch(String jsonString) {
    // Wraps a top-level array so it can be parsed as an object: "[1,2]" becomes {"items": [1,2]}.
    // An empty string or object text is returned unchanged, and jsonString must not be null.
    return jsonString.length() > 0 && jsonString.charAt(0) == '[' ? "{\"items\": " + jsonString + "}" : jsonString;
  }
  
  /**
   * 将json数据中key对应的JSONArray转为List 
   */
  public static ArrayList<Integer> getIntegerArray(JSONObject json, String key) {
    // getJSONArray may return null here, so a missing key gives an empty list.
    JSONArray jarray = Json.getJSONArray(json,key);
    if (jarray == null) {
      return new ArrayList<Integer>();
    }
    ArrayList<Integer> result = new ArrayList<Integer>(jarray.length());
    
    for (int i = 0; i < jarray.length(); i++) {
      // Array elements are not parsed from strings, so [1,"2",null] gives [1, 0, 0].
      Integer s = Json.getInteger(jarray, i);
      result.add(s);
    }
    
    return result;  
  }
  

  //JSONArray的get方法可能会抛出异常，交给Json类处理
  public static Object getValue(JSONArray jsonArray, int index, Object defaultValue) {
    Object value;
    try {
      value = jsonArray.get(index);
    } catch (JSONException e) {
      value = null;
    }

    if (value == null) {
      value = defaultValue;
    }
    return value;
  }
  
  public static JSONObject getJSONObject(JSONArray jsonArray, int index) {
    Object value = getValue(jsonArray, index, null);
    // Unlike the JSONObject overload, a missing or non-object element gives null rather than an
    // empty object.
    value = value instanceof JSONObject ? (JSONObject)value : null;
    return (JSONObject)value;
  }
  
  public static JSONArray getJSONArray(JSONArray jsonArray, int index) {
    Object value = getValue(jsonArray, index, null);
    value = value instanceof JSONArray ? (JSONArray)value : null;
    return (JSONArray)value;
  }
  
  public static Integer getInteger(JSONArray jsonArray, int index) {
    Object value = getValue(jsonArray, index, 0);
    return value instanceof Integer ? (Integer)value : 0;
  }
}
