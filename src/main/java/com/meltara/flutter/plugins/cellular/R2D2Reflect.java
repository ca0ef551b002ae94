/*
 * Reads values out of arbitrary objects and calls public methods by name. Values are found by
 * turning the object into a Gson JSON tree and searching its keys by substring. getNumber and
 * getString share findPrimitive, and invoke and invokeStatic share invokeMethod, which catches
 * every exception and returns null.
 */
package com.meltara.flutter.plugins.cellular;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

public class R2D2Reflect {

    /**
     * Returns null if no key matches. The first matching entry in the tree decides, not the order
     * in which names are given.
     */
    public static Number getNumber(Object object, String... names) {
        JsonPrimitive cache = findPrimitive(object, names);
        if (cache != null) {
            return cache.getAsNumber();
        }
        return null;
    }

    /**
     * Walks entries in the tree's iteration order and recurses depth-first into nested objects,
     * skipping arrays. A key matches if it contains any given name as a case-sensitive substring,
     * so Rsrp matches ssRsrp but rsrp does not. An object that does not serialize to a JSON object
     * yields null.
     */
    private static JsonPrimitive findPrimitive(Object object, String... names) {
        if (object == null || names == null || names.length <= 0) {
            return null;
        }
        JsonObject jObject = null;
        if (object instanceof JsonObject) {
            jObject = (JsonObject) object;
        } else {
            JsonElement cel = new Gson().toJsonTree(object);
            if (cel instanceof JsonObject) {
                jObject = (JsonObject) cel;
            }
        }
        if (jObject != null) {

            Iterator i = jObject.entrySet().iterator();
            while (i.hasNext()) {

                Map.Entry entry = (Map.Entry) i.next();
                if (entry.getValue() instanceof JsonPrimitive) {
                    for (String tmp : names) {
                        if (((String) entry.getKey()).contains(tmp)) {
                            return (JsonPrimitive) entry.getValue();
                        }
                    }
                } else if (entry.getValue() instanceof JsonObject) {
                    JsonPrimitive primitive = findPrimitive((JsonObject) entry.getValue(), names);
                    if (primitive != null) {
                        return primitive;
                    }
                }
            }
        }
        return null;
    }

    public static String getString(Object bean, String name) {
        JsonPrimitive primitive = findPrimitive(bean, name);
        if (primitive != null) {
            return primitive.getAsString();
        }
        return null;
    }

    public static Object invokeStatic(Class clazz, String name, Object... params) {
        return invokeMethod(clazz, null, name, params);
    }

    /**
     * self must be non-null, because self.getClass() runs before invokeMethod's try block. A null
     * self therefore throws rather than returning null.
     */
    public static Object invoke(Object self, String name, Object... params) {
        return invokeMethod(self.getClass(), self, name, params);
    }

    /**
     * 按名称反射调用公共方法，包装类型参数按基本类型匹配；失败时返回 null
     */
    private static Object invokeMethod(Class clazz, Object self, String name, Object... params) {
        Method method = null;
        try {
            if (params == null) {
                params = new Object[0];
            }

            // Boxed numbers, Boolean and Character map to primitive classes, so methods declared
            // with int, boolean and similar types are found, but a method taking Integer is not.
            // Other arguments use their runtime class, which must equal the declared type exactly.
            // A null argument throws, and the call ends in null.
            Class[] maps = new Class[params.length];

            for (int i = 0; i < params.length; i++) {

                if (params[i] instanceof Number) {


                    if (params[i] instanceof Integer) {
                        maps[i] = Integer.TYPE;
                    } else if (params[i] instanceof Long) {
                        maps[i] = Long.TYPE;
                    } else if (params[i] instanceof Float) {
                        maps[i] = Float.TYPE;
                    } else if (params[i] instanceof Double) {
                        maps[i] = Double.TYPE;
                    } else if (params[i] instanceof Byte) {
                        maps[i] = Byte.TYPE;
                    } else if (params[i] instanceof Short) {
                        maps[i] = Short.TYPE;
                    }

                } else if (params[i] instanceof String) {
                    maps[i] = String.class;
                } else if (params[i] instanceof Boolean) {
                    maps[i] = Boolean.TYPE;
                } else if (params[i] instanceof Character) {
                    maps[i] = Character.TYPE;
                }


                //如果map是null，直接获取原始Class对象并进行存储
                if (maps[i] == null) {
                    maps[i] = params[i].getClass();
                }
            }


            method = clazz.getMethod(name, maps);


            if (method == null) {
                return null;
            }

            if (!method.isAccessible()) {
                method.setAccessible(true);
            }


            // A null result can mean a void method, a method that returned null, or any failure.
            return method.invoke(self, params);
        } catch (Exception e) {


        }
        return null;
    }
}
