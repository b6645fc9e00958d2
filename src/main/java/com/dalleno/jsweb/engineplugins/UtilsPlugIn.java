/*
 * Helper methods for scripts: random ids, hashing, Base64, console output, conversion of Nashorn
 * script objects to Java lists and maps, JSON, a shared cache and a registry of named engines. The
 * cache and the registry are static, so every instance and every request sees the same entries
 * until they are replaced or removed. Engines are built through jsApiScanner, which must be set
 * with setJsApiScanner before createEngine or createOrGetEngine is called. Errors in hashing,
 * Base64 and JSON handling are caught and replaced by fallback values, "", the input text or null,
 * instead of reaching the script.
 */
package com.dalleno.jsweb.engineplugins;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalleno.jsweb.engine.JsEngine;
import com.dalleno.jsweb.spring.JsApiScanner;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class UtilsPlugIn
{
    /**
     * Static, so every UtilsPlugIn instance shares the cache and the engine registry. Both are
     * used by concurrent requests; the cache keeps null values, so it is a synchronized map.
     */
    private static Map<String,Object> memcache = Collections.synchronizedMap(new HashMap<String,Object>());

    /**
     * Entries are keyed by a name the script chooses and stay until removeEngine drops them.
     */
    private static Map<String, JsEngine> engines = new ConcurrentHashMap<String, JsEngine>();

    public void setJsApiScanner(JsApiScanner jsApiScanner)
    {
        this.jsApiScanner = jsApiScanner;
    }

    /**
     * Unlike the two maps, this is per instance, so each instance needs its own setter call.
     */
    private JsApiScanner jsApiScanner;

    public UtilsPlugIn()
    {

    }

    public String uuid(){
        return UUID.randomUUID().toString();
    }

    public String md5(String string){
        try{
            // Any exception is printed and the method returns "" below, so an empty string is the
            // failure signal.
            return new CodecPlugin().md5Hex(string);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return "";
    }

    public String base64(String content,String charSet){
        try{
            // The charset is given by name; for example base64("ab", "UTF-8") gives "YWI=". An
            // unknown charset name returns the content unencoded, which a caller cannot tell apart
            // from a result.
            return Base64.getEncoder().encodeToString(content.getBytes(charSet));
        }catch (UnsupportedEncodingException ex){
            return content;
        }
    }

    /**
     * 打印
     */
    public void console(String content){
        System.out.println(content);
    }

    /**
     * 转换nashorn对象，如果是简单的obj直接返回，如果是nashorn对象转为List或Map
     */
    public Object convertNashornObj(Object object){
        // Recurses into nested script objects; other values are copied as they are. Arrays keep
        // only their values, in entry order, so the script array [1, {a: 2}] becomes a List
        // holding 1 and a HashMap with key a.
        if (object instanceof ScriptObjectMirror) {
            ScriptObjectMirror scriptObjectMirror = (ScriptObjectMirror) object;
            if(scriptObjectMirror.isArray()){
                List result = new ArrayList();
                for (Map.Entry<String,Object> item : scriptObjectMirror.entrySet()) {
                    Object value = item.getValue();
                    if (value instanceof ScriptObjectMirror) {
                        result.add(convertNashornObj(value));
                    } else {
                        result.add(value);
                    }
                }
                return result;
            }
            // Non-array objects become a HashMap, so the property order of the script object is
            // not kept.
            Map result = new HashMap();
            for (Map.Entry<String,Object> item : scriptObjectMirror.entrySet()) {
                String key = item.getKey();
                Object value = item.getValue();
                if (value instanceof ScriptObjectMirror) {
                    result.put(key, convertNashornObj(value));
                } else {
                    result.put(key, value);
                }
            }
            return result;
        }else{
            return object;
        }
    }


    public List createList(){
        return new ArrayList();
    }

    public Object jsonParse(String jsonStr){
        ObjectMapper mapper = new ObjectMapper();
        // Reading into Map.class means a top-level JSON array, like malformed text, fails with an
        // IOException and the method returns null.
        Map map = null;
        try{
            map = mapper.readValue(jsonStr,Map.class);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return map;
    }

    public String jsonStringify(Object object){
        ObjectMapper mapper = new ObjectMapper();
        // Returns "" rather than null when serialization fails.
        String json = "";
        try {
            json = mapper.writeValueAsString(object);
        }catch (JsonProcessingException ex){
            ex.printStackTrace();
        }
        return json;
    }

    public Object getMemcache(String key){
        // A missing key and a key stored with a null value both give null; isMemcacheContains
        // tells them apart.
        if(memcache.containsKey(key)){
            return memcache.get(key);
        } else{
            return null;
        }
    }

    public void putMemcache(String key,Object value){
        memcache.put(key,value);
    }

    public boolean isMemcacheContains(String key){
        return memcache.containsKey(key);
    }

    public JsEngine createEngine(String key){
        // Always builds a new engine and replaces any engine already registered under the key.
        JsEngine engine = jsApiScanner.createEngine();
        engines.put(key, engine);
        return engine;
    }

    public JsEngine createOrGetEngine(String key){
        // An existing engine is returned without building a new one.
        if (engines.containsKey(key)) {
            return engines.get(key);
        } else {
            JsEngine engine = jsApiScanner.createEngine();
            // Of two callers that create an engine for the same key at once, both get the first.
            JsEngine first = engines.putIfAbsent(key, engine);
            return first == null ? engine : first;
        }
    }

    public void removeEngine(String key){
        // Removing a key that is not registered does nothing.
        if(engines.containsKey(key)){
            engines.remove(key);
        }
    }


    public long threadId(){
        return Thread.currentThread().getId();
    }

    public Map<String,Object> createSafeMap(){
        // A ConcurrentHashMap rejects null keys and values, unlike the HashMap from createMap.
        Map<String,Object> map = new ConcurrentHashMap<String,Object>();
        return map;
    }

    public Map<String,Object> createMap(){
        Map<String,Object> map = new HashMap<String,Object>();
        return map;
    }

    public String pathCombine(List<String> pathList){
        // An empty list gives "" and a single element is returned exactly as given, without being
        // made absolute.
        if(pathList.size() == 0){
            return "";
        }else if(pathList.size() == 1){
            return pathList.get(0);
        }else{
            String firstPath = pathList.get(0);
            List<String> leftPath = pathList.stream().skip(1).collect(Collectors.toList());
            // Two or more parts are joined by Paths.get and resolved against the working
            // directory, so ["a", "b"] run from /srv gives /srv/a/b.
            return Paths.get(firstPath, leftPath.toArray(new String[leftPath.size()])).toFile().getAbsolutePath();
        }
    }
}
