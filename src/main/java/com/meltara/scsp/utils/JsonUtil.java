/*
 * Converts Java objects to org.json values by reflection, and parses JSON text back into typed
 * objects. Serialising goes through one recursive method: lists and arrays become a JSONArray,
 * maps and other objects become a JSONObject, and strings, boxed numbers, booleans and characters
 * pass through unchanged. Parsing starts in jsonToObject, which handles arrays, dates and plain
 * classes. It hands array fields to analyticArray and interface, ArrayList- or HashMap-compatible
 * fields to analyticInterface, and both call back into jsonToObject for nested values. The lookup
 * helpers at the end return fallback values instead of throwing.
 */
package com.meltara.scsp.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	/**
	 * Shared by every caller and read only when jsonToObject parses a Date, so setPattern changes
	 * date parsing for all later calls.
	 */
	private static String pattern = "yyyy-MM-dd HHmmss";

	public static void setPattern(String pattern) {
		JsonUtil.pattern = pattern;
	}

	private JsonUtil(){

	}
	/**
	 * 把实体类转成JSONObject
	 * @param obj 目标对象
	 * @param parentNames 这个参数是把里面的是个对象的字段只保留你要的字段
	 * @return JSONObject或JSONArray
	 */
	public static Object objectToJson(Object obj, String... parentNames){
		return ObjectToString(obj, parentNames);
	}
	/**
	 * 把实体类转成JSONObject
	 * @param obj 目标对象
	 * @param parentNames 这个参数是把里面的是个对象的字段只保留你要的字段
	 * @return JSON字符串
	 */
	public static String toJSONString(Object obj, String... parentNames){
		// A null obj makes ObjectToString return null, so this toString call throws
		// NullPointerException.
		return ObjectToString(obj, parentNames).toString();
	}
	/**
	 * 内部方法
	 */
	private static Object ObjectToString(Object obj, String... parentNames){
		if(obj == null){
			return null;
		}
		Object rowData = null;
		if(obj instanceof List<?>){
			@SuppressWarnings("unchecked")
			List<Object> list = (List<Object>)obj;
			rowData = new JSONArray();
			if(list.size()!=0){
				// Only the first element picks the path for the whole list, so a list starting
				// with a String puts every element as-is, and a list starting with null sends
				// every element through recursion.
				if(toBasicData(list.get(0))){
					for(Object o : list){
						((JSONArray)rowData).put(o);
					}
				}else{
					for(Object o : list){
						((JSONArray)rowData).put(ObjectToString(o, parentNames));
					}
				}
			}
		}else if(obj.getClass().isArray()){
			// Elements are read through reflection, so primitive arrays such as int[] are boxed
			// as well.
			Object[] arr = new Object[Array.getLength(obj)];
			for(int k=0;k<arr.length;k++){ arr[k] = Array.get(obj, k); }
			rowData = new JSONArray();
			if(arr.length != 0){
				// Same first-element rule as for lists.
				if(toBasicData(arr[0])){// 基础数据类型的话
					for(Object o : arr){
						((JSONArray)rowData).put(o);
					}
				}else{
					for(Object o : arr){
						((JSONArray)rowData).put(ObjectToString(o, parentNames));
					}

				}
			}
		}
		else if(obj instanceof Map){
			@SuppressWarnings("unchecked")
			Map<Object,Object> map = (Map<Object, Object>) obj;
			Set<Map.Entry<Object,Object>> entrys = map.entrySet();
			rowData = new JSONObject();
			// With names given, only those keys are written, looked up with map.get(String); an
			// absent key passes a null value on to jsonPutMap.
			if(parentNames.length != 0){
				for(String parentName : parentNames){
					jsonPutMap(((JSONObject)rowData), parentName, map.get(parentName),parentNames);
				}
			}else{
				for(Map.Entry<Object,Object> row : entrys){
					// A null map key throws NullPointerException here, which jsonPutMap's
					// JSONException handler does not catch.
					jsonPutMap(((JSONObject)rowData), row.getKey().toString(), row.getValue(),parentNames);
				}
			}
		}else{
			rowData = new JSONObject();
			Class<?> clazz = obj.getClass();
			Field[] fields = null;
			// getDeclaredFields and getDeclaredField see only fields declared on the class itself,
			// not inherited ones.
			if(parentNames == null || parentNames.length==0){
				fields = clazz.getDeclaredFields();
			}else{
				fields = new Field[parentNames.length];
				int i=0;
				for(String name : parentNames){
					try {
						fields[i] = clazz.getDeclaredField(name);
					} catch (NoSuchFieldException | SecurityException e) {
						// An unknown name leaves a null slot in fields, which the null check below
						// skips.
						e.printStackTrace();
					}
					i++;
				}
			}
			for(Field field : fields){
				if(field != null){
					if(!Modifier.isStatic(field.getModifiers())){
						field.setAccessible(true);
						Object o;
						try {
							o = field.get(obj);
							// org.json's put removes the key when the value is null, so null
							// fields do not appear in the output.
							if(o != null){
								if(toBasicData(o)){
									((JSONObject)rowData).put(field.getName(), o);
								}else{
									((JSONObject)rowData).put(field.getName(), ObjectToString(o,parentNames));
								}
							}else{
								((JSONObject)rowData).put(field.getName(), o);
							}
						} catch (IllegalArgumentException | IllegalAccessException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		return rowData;
	}
	/*
	 * 判断是否是基本数据类型
	 */
	private static boolean toBasicData(Object data){
		if(data == null){
			return false;
		}
		if( (data instanceof String) ||
			(data instanceof Integer)||
			(data instanceof Boolean)||
			(data instanceof Character)||
			(data instanceof Byte)||
			(data instanceof Short)||
			(data instanceof Long)||
			(data instanceof Float)||
			(data instanceof Double)){
			return true;
		}
		return false;
	}
	/*
	 * 判断是否是基本数据类型
	 */
	private static boolean toBasicData(Class<?> clazz){
		if(clazz.isPrimitive() ||
			clazz.isAssignableFrom(String.class)||
			clazz.isAssignableFrom(Integer.class)||
			clazz.isAssignableFrom(Boolean.class)||
			clazz.isAssignableFrom(Character.class)||
			clazz.isAssignableFrom(Byte.class)||
			clazz.isAssignableFrom(Short.class)||
			clazz.isAssignableFrom(Long.class)||
			clazz.isAssignableFrom(Float.class)||
			clazz.isAssignableFrom(Double.class)){
			return true;
		}
		return false;
	}
	/**
	 * JSONObject转实体对象
	 * @param clazz 对象类型
	 * @param jsonObject JSON字符串
	 * @return T
	 */
	@SuppressWarnings("unchecked")
	public static <T> T jsonToObject(Class<?> clazz, String jsonObject){
		Object returnObject = null;
		try{
			if(clazz.isArray()){
				JSONArray jsonArray = new JSONArray(jsonObject);
				int jsonSize = jsonArray.length();
				@SuppressWarnings("rawtypes")
				Class arrClass = clazz.getComponentType();// 获取列表类型
				// Array.set unboxes and widens JSON values into primitive component types; an
				// exception here falls to the outer catch and the method returns null.
				Object arr = Array.newInstance(arrClass,jsonArray.length());// 待返回对象
				// The component type decides whether elements are assigned directly or parsed
				// recursively.
				if(toBasicData(arrClass)){
					for(int i=0;i<jsonSize;i++){
						Array.set(arr, i, jsonArray.get(i));
					}
				}else{
					for(int i=0;i<jsonSize;i++){
						Array.set(arr, i, jsonToObject(arrClass, jsonArray.get(i).toString()));
					}
				}
				return (T)arr;
			}else if(clazz.isAssignableFrom(Date.class)){
				// 日期转型
                return (T) new SimpleDateFormat(pattern).parse(jsonObject);
			}
			else{// 类类型
				// Needs an accessible no-argument constructor; if creation fails, the catch
				// returns null.
				returnObject = clazz.newInstance();// 待返回对象
				JSONObject json = new JSONObject(jsonObject);//JSONObject对象json
				Field[] fields = clazz.getDeclaredFields();//实体类字段数组
				int fieldCount = fields.length;//实体类字段数量
				for(int i=0;i<fieldCount;i++) {
					Field field = fields[i];
					field.setAccessible(true);
					@SuppressWarnings("rawtypes")
					Class fildClass = field.getType();//字段类型
					String fieldName = field.getName();//获取字段名称
					// isNull is true both for a missing key and for JSON null, so those fields
					// keep their constructor defaults.
					if(!json.isNull(fieldName)) {//检测json是否存在这个字段，false不存在，true存在
						// The value is turned back into text so the nested handlers can parse it
						// again.
						String value = json.get(fieldName).toString();//字段对应的值
						if(fildClass.isArray()) {//是否是数组
							field.set(returnObject, analyticArray(fildClass, value));
						}else {
							if(toBasicData(fildClass)) {//是否是基本数据类型
								// The catch sits outside the loop, so a value that does not fit
								// the field type stops the remaining fields, yet the partly filled
								// object is still returned.
								field.set(returnObject, json.get(fieldName));
							}else {//类类型
								if(fildClass.isInterface()){//接口类
									// Interfaces other than List and Map come back from
									// analyticInterface as null.
									field.set(returnObject, analyticInterface(fildClass, (ParameterizedType)field.getGenericType(),value));
								}else if(fildClass.isAssignableFrom(ArrayList.class)){
									// Types such as ArrayList or AbstractList are filled as a
									// List, and analyticInterface always builds an ArrayList.
									field.set(returnObject, analyticInterface(List.class, (ParameterizedType)field.getGenericType(),value));
								}else if(fildClass.isAssignableFrom(HashMap.class)){
									field.set(returnObject, analyticInterface(Map.class, (ParameterizedType)field.getGenericType(),value));
								}else {
									field.set(returnObject, jsonToObject(fildClass,value));
								}
							}
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return (T)returnObject;
	}

/*==========================================崩溃了也不报错=================================*/
	public static String array_string(JSONArray array,int position){
		try {
			return array.getString(position);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	public static int array_int(JSONArray array,int position){
		try {
			return array.getInt(position);
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}
	}

/*==========================================崩溃了也不报错=================================*/
	public static JSONArray json_array(JSONObject json,String key){
		try {
			JSONArray array = json.getJSONArray(key);
			return array;
		} catch (JSONException e) {
			// Fails quietly, without a stack trace.
			return null;
		}
	}
	public static String json_String(JSONObject json,String key){
		try {
			return json.getString(key);
		}catch (Exception e){
			return "";
		}
	}
    /**
     * The fallback -1 cannot be told apart from a stored -1.
     */
    public static long json_long(JSONObject json,String key){
        try {
            return json.getLong(key);
        }catch (Exception e){
            return -1;
        }
    }
	public static int json_int(JSONObject json,String key){
		try {
			return json.getInt(key);
		}catch (Exception e){
			return -1;
		}
	}
	/**
	 * Returns a boxed Boolean, and false rather than null on failure.
	 */
	public static Boolean json_bool(JSONObject json,String key){
		try {
			return json.getBoolean(key);
		}catch (Exception e){
			return false;
		}
	}
	public static JSONObject json_obj(JSONObject json,String key){
		try {
			return json.getJSONObject(key);
		}catch (Exception e){
			return null;
		}
	}
	/**
	 * Returns null when the text is not a JSON object.
	 */
	public static JSONObject json(String value){
		try {
			return new JSONObject(value);
		}catch (Exception e){
			return null;
		}
	}
	/*
	 * 数组类型解析
	 */
	private static Object analyticArray(Class<?> fildClass,String value) {
		try{
			Class<?> boxClass = fildClass.getComponentType();// 获取类型
			// Same component-type check as in jsonToObject.
			boolean isBasicData = toBasicData(boxClass);//判断是否是基本类型
			JSONArray jsonArray = new JSONArray(value);// 数组
			int jsonSize = jsonArray.length();//数组长度
			Object arr = Array.newInstance(boxClass,jsonArray.length());// 待返回对象
			if(isBasicData){
				for(int i=0;i<jsonSize;i++){
					Array.set(arr, i, jsonArray.get(i));
				}
			}else{
				for(int i=0;i<jsonSize;i++){
					Array.set(arr, i, jsonToObject(boxClass, jsonArray.getString(i)));
				}
			}
			// Any failure while parsing or filling is printed and gives null.
			return arr;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	/*
	 *接口解析
	 */
	private static Object analyticInterface(Class<?> interfaceClazz,ParameterizedType parameterizedType,String value) {
		Object o = null;
		try {

			if(interfaceClazz.isAssignableFrom(List.class)){
				JSONArray jsonArray = new JSONArray(value);// 数组
				int jsonSize = jsonArray.length();//数组长度
				@SuppressWarnings("rawtypes")
				Class fildClass = (Class) parameterizedType.getActualTypeArguments()[0];//字段类型
				List<Object> arrList = new ArrayList<>();// 待返回对象
				if(toBasicData(fildClass)){
					for(int i=0;i<jsonSize;i++){
						arrList.add(jsonArray.get(i));
					}
				}else{
					for(int i=0;i<jsonSize;i++){
						arrList.add(jsonToObject(fildClass, jsonArray.getString(i)));
					}
				}
				o = arrList;
			}else if(interfaceClazz.isAssignableFrom(Map.class)){
				@SuppressWarnings("rawtypes")
				Class typeKey = (Class) parameterizedType.getActualTypeArguments()[0];//字段类型
				@SuppressWarnings("rawtypes")
				Class typeValue = (Class) parameterizedType.getActualTypeArguments()[1];//字段类型
				// Only String keys (or a supertype such as Object) are accepted; other key types
				// throw, and the catch below returns null.
				if(typeKey.isAssignableFrom(String.class)){
					Map<String,Object> map = new HashMap<>();
					JSONObject jsonObj = new JSONObject(value);
					Iterator<String> keys = jsonObj.keys();
					if(toBasicData(typeValue)){
						while(keys.hasNext()){
							String key = keys.next();
							map.put(key, jsonObj.get(key));
						}
					}else{
						while(keys.hasNext()){
							String key = keys.next();
							map.put(key, jsonToObject(typeValue, jsonObj.getString(key)));
						}
					}
					o = map;
				}else{
					throw new ClassCastException("key 请用String类型");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return o;
	}
	/*
	 * 把对象存入json对象
	 */
	private static void jsonPutMap(JSONObject jsonObj,String key,Object value,String... parentNames){
		try {
			if(toBasicData(value)){
				jsonObj.put(key, value);
			}else{
				jsonObj.put(key, ObjectToString(value, parentNames));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
