/*
 * Wraps one shared Gson instance, with a fixed millisecond date format, for turning objects into
 * JSON text and back. The static block builds it on class load, and initGson can replace it later.
 */
package com.calvelia.activities.support;

import java.lang.reflect.Type;

public final class Json {
    
    private static com.google.gson.Gson gson;
    
    static {
         initGson();
    }
    
    public static void initGson(){
        gson = new com.google.gson.GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
                .create();
    }
    
    
    public static String toJson(Object src){
        
        return gson.toJson(src);
    }
    
    public static <T> T fromJson(String json, Class<T> type){
        return gson.fromJson(json, type);
    }
    
    /**
     * This overload takes a reflective Type, so generic targets such as parameterized lists can be
     * deserialized.
     */
    public static <T> T fromJson(String json, Type type){
        return gson.fromJson(json, type);
    }
    
}
