/*
 * Converts Java object graphs to org.json trees and back, where the graphs are built from classes
 * implementing JSONCoding, ArrayLists and HashMaps. Encoding starts at encodeObject(Object), which
 * sets a root container. The coder then walks nested values, pushing a fresh JSONObject or
 * JSONArray onto encoderStack for each one and popping it when that value is done. A JSONCoding
 * object writes its own fields through the encodeX(value, key) methods, which always target the
 * top of the stack. Decoding mirrors this: decodeObject sets the root, and objects tagged "#class"
 * are rebuilt through the static registry, reading their fields with decodeXForKey against the top
 * of decoderStack.
 */
package jp.sydatix.json;

import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONCoder {

    /**
     * Maps the name written under "#class" to the class to instantiate when decoding. The map is
     * static, so every coder instance shares it, and registering a second class under the same
     * name replaces the first.
     */
    private static HashMap<String, Class> stringClassMap = new HashMap<String, Class>();
    /**
     * Takes an instance only to read its name and runtime class. decodeHMJSONObject later builds
     * objects with Class.newInstance, so the registered class needs an accessible no-argument
     * constructor, and its name must match what the object writes while encoding.
     */
    public static void registerJSONCodingClass(jp.sydatix.json.JSONCoding object) {
        stringClassMap.put(object.JSONCodingClassName(), object.getClass());
    }

    /**
     * Holds the finished tree after encodeObject(Object). It is a JSONObject for JSONCoding and
     * HashMap input, and a JSONArray for ArrayList input.
     */
    private Object rootEncoder = null;

    public Object rootEncoder() {
        return this.rootEncoder;
    }

    /**
     * The last entry is the container that encode calls write into. The root always sits at index
     * 0, and nested containers are pushed above it while their contents are written.
     */
    private ArrayList<Object> encoderStack = new ArrayList<Object>();
    /**
     * Clearing first drops any entries left from an earlier encode, so every run starts with the
     * root as the only entry.
     */
    public void setRootEncoder(Object rootEncoder) {
        this.rootEncoder = rootEncoder;
        this.encoderStack.clear();
        this.encoderStack.add(this.rootEncoder);
    }
    /**
     * Returns null on an empty stack, so every encode method then fails its instanceof check and
     * does nothing.
     */
    private Object currentEncoder() {
        if(this.encoderStack.size() == 0) {
            return null;
        } else {
            return this.encoderStack.get(this.encoderStack.size()-1);
        }
    }

    private Object rootDecoder = null;
    public Object rootDecoder() {
        return this.rootDecoder;
    }
    /**
     * Decoding counterpart of encoderStack: the last entry is the JSON node that the decode
     * methods read from.
     */
    private ArrayList<Object> decoderStack = new ArrayList<Object>();
    public void setRootDecoder(Object rootDecoder) {
        this.rootDecoder = rootDecoder;
        this.decoderStack.clear();
        this.decoderStack.add(this.rootDecoder);
    }
    private Object currentDecoder() {
        if(this.decoderStack.size() == 0) {
            return null;
        } else {
            return this.decoderStack.get(this.decoderStack.size()-1);
        }
    }
    

    /**
     * Appends each element of the list to the JSONArray on top of the stack, so the caller must
     * push that array first. For example, [1, {a=2}] becomes [1,{"a":2}], with the map recursed
     * into a new JSONObject.
     */
    private void encodeArrayObject(ArrayList<Object> array) {
        Object current = currentEncoder();
        if(!(current instanceof JSONArray)) {
            return;
        }
        JSONArray currentArray = (JSONArray)current;
        for(Object obj:array) {
            if(obj instanceof JSONCoding) {
                JSONObject newObj = new JSONObject();
                JSONCoding codingObj = (JSONCoding)obj;

                String clazzStr = codingObj.JSONCodingClassName();
                try{
                    newObj.putOpt("#class", clazzStr);
                }catch(Exception e) {
                    e.printStackTrace();
                }

                // The push comes before encodeWithJSONCoder so the object's encode calls land in
                // newObj. The pop afterwards lets later elements be appended to currentArray
                // again.
                this.encoderStack.add(newObj);
                codingObj.encodeWithJSONCoder(this);
                this.encoderStack.remove(this.encoderStack.size() - 1);
                currentArray.put(newObj);
            } else if (obj instanceof ArrayList) {
                JSONArray anArray = new JSONArray();
                this.encoderStack.add(anArray);
                encodeArrayObject((ArrayList<Object>)obj);
                this.encoderStack.remove(this.encoderStack.size() - 1);
                currentArray.put(anArray);
            } else if (obj instanceof HashMap) {
                JSONObject anObj = new JSONObject();
                this.encoderStack.add(anObj);
                encodeDictionaryObject((HashMap<String,Object>)obj);
                this.encoderStack.remove(this.encoderStack.size() - 1);
                currentArray.put(anObj);
            } else {
                currentArray.put(obj);
            }
        }
    }

    /**
     * Writes each entry of the map into the JSONObject on top of the stack, recursing for nested
     * maps, lists and JSONCoding values. Key order in the output follows HashMap iteration. putOpt
     * skips an entry whose value is null.
     */
    private void encodeDictionaryObject(HashMap<String, Object> dic) {
        Object current = currentEncoder();
        if(!(current instanceof JSONObject)) {
            return;
        }
        JSONObject currentObj = (JSONObject) current;
        Set<String> keys = dic.keySet();
        for(String key:keys) {
            Object obj = dic.get(key);
            if(obj instanceof JSONCoding) {
                JSONObject newObj = new JSONObject();
                JSONCoding codingObj = (JSONCoding)obj;

                String clazzStr = codingObj.JSONCodingClassName();
                try{
                    newObj.putOpt("#class", clazzStr);
                }catch(Exception e) {
                    e.printStackTrace();
                }

                this.encoderStack.add(newObj);
                codingObj.encodeWithJSONCoder(this);
                this.encoderStack.remove(this.encoderStack.size() - 1);
                try {
                    currentObj.putOpt(key, newObj);
                } catch(Exception e){
                    e.printStackTrace();
                }
            } else if (obj instanceof ArrayList) {
                JSONArray anArray = new JSONArray();
                this.encoderStack.add(anArray);
                encodeArrayObject((ArrayList<Object>)obj);
                this.encoderStack.remove(this.encoderStack.size() - 1);
                try {
                    currentObj.putOpt(key, anArray);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (obj instanceof HashMap) {
                JSONObject anObj = new JSONObject();
                this.encoderStack.add(anObj);
                encodeDictionaryObject((HashMap<String,Object>)obj);
                this.encoderStack.remove(this.encoderStack.size() - 1);
                try {
                    currentObj.putOpt(key, anObj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    currentObj.putOpt(key, obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Only JSONCoding, ArrayList and HashMap start a run. Any other argument leaves the stack and
     * rootEncoder from the previous run untouched.
     */
    public void encodeObject(Object obj) {
        if(obj instanceof JSONCoding) {
            JSONObject rootObject = new JSONObject();
            this.setRootEncoder(rootObject);
            JSONCoding codingObj = (JSONCoding) obj;
            String clazzStr = codingObj.JSONCodingClassName();
            try {
                rootObject.putOpt("#class", clazzStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The root JSONObject is the only stack entry here, so the object's encodeX calls
            // write straight into it next to "#class".
            codingObj.encodeWithJSONCoder(this);
        } else if (obj instanceof ArrayList) {
            JSONArray anArray = new JSONArray();
            this.setRootEncoder(anArray);
            encodeArrayObject((ArrayList<Object>)obj);
        } else if (obj instanceof HashMap) {
            JSONObject anObj = new JSONObject();
            this.setRootEncoder(anObj);
            encodeDictionaryObject((HashMap<String,Object>) obj);
        }
    }

    /**
     * This and the three primitive encoders below write only when the top of the stack is a
     * JSONObject. With no root set, or with an array on top, the value is silently dropped.
     */
    public void encodeInteger(int value, String key) {
        Object current = currentEncoder();
        if(!(current instanceof JSONObject)) {
            return;
        }
        JSONObject currentObj = (JSONObject) current;
        try{
            currentObj.putOpt(key, value);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void encodeBoolean(boolean value, String key) {
        Object current = currentEncoder();
        if(!(current instanceof JSONObject)) {
            return;
        }
        JSONObject currentObj = (JSONObject) current;
        try{
            currentObj.putOpt(key, value);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void encodeDouble(double value, String key) {
        Object current = currentEncoder();
        if(!(current instanceof JSONObject)) {
            return;
        }
        JSONObject currentObj = (JSONObject) current;
        try{
            currentObj.putOpt(key, value);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void encodeLong(long value, String key) {
        Object current = currentEncoder();
        if(!(current instanceof JSONObject)) {
            return;
        }
        JSONObject currentObj = (JSONObject) current;
        try{
            currentObj.putOpt(key, value);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the date as text in the pattern "yyyy-MM-dd HH:mm:ss", using the device's default
     * time zone. Milliseconds are lost, and decodeDateForKey parses the same pattern back. A null
     * date writes no key.
     */
    public void encodeDate(Date date,String key) {
        if(date == null) {
            return;
        }
        Object current = currentEncoder();
        if(!(current instanceof JSONObject)) {
            return;
        }
        JSONObject currentObj = (JSONObject) current;
        CharSequence timeStr = DateFormat.format("yyyy-MM-dd HH:mm:ss",date);
        String timeString = String.valueOf(timeStr);
        try{
            currentObj.putOpt(key, timeString);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only String, ArrayList, HashMap and JSONCoding values are written. Any other type, such as a
     * boxed Integer, falls through every branch and is dropped, so numbers must go through the
     * typed encoders.
     */
    public void encodeObject(Object obj, String key) {
        if(obj == null) {
            return;
        }
        Object current = currentEncoder();
        if(!(current instanceof JSONObject)) {
            return;
        }
        JSONObject currentObj = (JSONObject) current;
        if(obj instanceof String) {
            try {
                currentObj.putOpt(key, obj);
            }catch(Exception e) {
                e.printStackTrace();
            }
        } else if (obj instanceof ArrayList){
            JSONArray anArray = new JSONArray();
            this.encoderStack.add(anArray);
            encodeArrayObject((ArrayList<Object>)obj);
            this.encoderStack.remove(this.encoderStack.size() - 1);
            try {
                currentObj.putOpt(key, anArray);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (obj instanceof HashMap) {
            JSONObject anObj = new JSONObject();
            this.encoderStack.add(anObj);
            encodeDictionaryObject((HashMap<String,Object>)obj);
            this.encoderStack.remove(this.encoderStack.size() - 1);
            try {
                currentObj.putOpt(key, anObj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (obj instanceof JSONCoding) {
            JSONObject newObj = new JSONObject();
            JSONCoding codingObj = (JSONCoding)obj;

            String clazzStr = codingObj.JSONCodingClassName();
            try {
                newObj.putOpt("#class", clazzStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.encoderStack.add(newObj);
            codingObj.encodeWithJSONCoder(this);
            this.encoderStack.remove(this.encoderStack.size() - 1);
            try {
                currentObj.putOpt(key, newObj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a list from the JSONArray on top of decoderStack. Tagged objects go to
     * decodeHMJSONObject, untagged objects become HashMaps, nested arrays become lists, and
     * scalars are added unchanged.
     */
    private ArrayList decodeArrayObject() {
        ArrayList array = new ArrayList();
        Object current = currentDecoder();
        if(!(current instanceof JSONArray)) {
            return array;
        }
        JSONArray currentArray = (JSONArray)current;
        for(int idx=0;idx<currentArray.length();idx++) {
            Object obj = currentArray.opt(idx);
            if(obj == null) {
                continue;
            }
            if(obj instanceof JSONArray) {
                // The nested array is pushed so the recursive call reads it. It is popped
                // afterwards so this loop's currentArray is on top again.
                this.decoderStack.add(obj);
                array.add(decodeArrayObject());
                this.decoderStack.remove(obj);
            } else if( obj instanceof JSONObject) {
                JSONObject jsonObj = (JSONObject) obj;
                if(jsonObj.has("#class")) {
                    this.decoderStack.add(obj);
                    Object result = decodeHMJSONObject();
                    // A tagged object whose class is not registered decodes to null and is left
                    // out, so every later element shifts down one index in the result.
                    if(result  != null) {
                        array.add(result);
                    }
                    this.decoderStack.remove(obj);
                } else {
                    this.decoderStack.add(obj);
                    array.add(decodeDictionaryObject());
                    this.decoderStack.remove(obj);
                }
            } else {
                array.add(obj);
            }
        }
        return array;
    }

    /**
     * Builds a map from the JSONObject on top of decoderStack by trying types in a fixed order. An
     * Integer value stays an Integer (7 gives 7). Any other number becomes a Double (2.5 gives
     * 2.5). A string that parses in the date pattern becomes a Date. Everything else is decoded by
     * decodeObjectForKey.
     */
    private HashMap<String, Object> decodeDictionaryObject() {
        HashMap<String, Object> dic = new HashMap<String, Object>();
        Object current = currentDecoder();
        if(!(current instanceof JSONObject)) {
            return dic;
        }
        JSONObject currentObj = (JSONObject) current;
        for(Iterator<String> iter = currentObj.keys();iter.hasNext();) {
            String key = iter.next();
            // Only JSON numbers are read as numbers: getInt also accepts numeric strings, and a
            // text such as "42" must come back as a String. getInt also cuts fractions and longs,
            // so only Integer values take it.
            boolean isNumber = currentObj.opt(key) instanceof Number;
            Integer intResult = currentObj.opt(key) instanceof Integer ? decodeIntegerForKey(key) : null;
            if(intResult != null) {
                dic.put(key,intResult);
                continue;
            }
            // Reached for fractions and for numbers past Integer's range.
            Double valResult = isNumber ? decodeDoubleValue(key) : null;
            if(valResult != null) {
                dic.put(key, valResult);
                continue;
            }
            // A string is tried as a date before anything else, so a plain text value written in
            // "yyyy-MM-dd HH:mm:ss" form comes back as a Date, not a String.
            Date dateResult = decodeDateForKey(key);
            if(dateResult != null) {
                dic.put(key, dateResult);
                continue;
            }
            // Non-numeric, non-date values such as booleans end up at getString inside
            // decodeObjectForKey, which on Android coerces them to text.
            Object result = decodeObjectForKey(key);
            if(result != null) {
                dic.put(key,result);
            }
        }
        return dic;
    }

    /**
     * Expects the tagged JSONObject to already be on top of decoderStack. It looks up the "#class"
     * name in the registry, creates an instance, and lets decodeWithJSONCoder read its fields from
     * that same object.
     */
    private Object decodeHMJSONObject() {
        Object current = currentDecoder();
        if(!(current instanceof JSONObject)) {
            return null;
        }
        JSONObject currentObj = (JSONObject) current;
        String clazzStr = currentObj.optString("#class");
        if (clazzStr == null) {
            return null;
        }

        Class clazz = stringClassMap.get(clazzStr);

        Object retObj = null;
        // An unregistered name, or a failure inside newInstance, leaves retObj null, and callers
        // then drop the value.
        if (clazz != null) {
            try {
                retObj = clazz.newInstance();
            } catch (Exception e) {
            }
        }

        if(retObj instanceof JSONCoding) {
            JSONCoding retJsonCodingObj = (JSONCoding) retObj;
            retJsonCodingObj.decodeWithJSONCoder(this);
        }
        return retObj;

    }

    /**
     * Resets the decoder stack to the given node and returns a list, a JSONCoding instance or a
     * map, depending on the node's shape and whether it carries "#class". Any other input gives
     * null.
     */
    public Object decodeObject(Object obj) {
        this.setRootDecoder(obj);
        if(obj instanceof JSONArray) {
            return decodeArrayObject();
        } else if (obj instanceof  JSONObject) {
            JSONObject objObj = (JSONObject) obj;
            if(objObj.has("#class")) {
                return decodeHMJSONObject();
            } else {
                return decodeDictionaryObject();
            }
        }
        return null;
    }

    /**
     * Returns null when there is no JSONObject on top, or when the key is missing or not
     * convertible by getInt. Callers must null-check before unboxing.
     */
    public Integer decodeIntegerForKey(String key) {
        Object current = currentDecoder();
        if(!(current instanceof JSONObject)) {
            return null;
        }
        JSONObject currentObj = (JSONObject) current;
        try {
            return currentObj.getInt(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null for a missing key, or for a value that getBoolean cannot read as a boolean.
     */
    public Boolean decodeBoolForKey(String key) {
        Object current = currentDecoder();
        if(!(current instanceof JSONObject)) {
            return null;
        }
        JSONObject currentObj = (JSONObject) current;
        try {
            return currentObj.getBoolean(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * getDouble also converts numeric strings, so a value stored as the text "1.5" returns 1.5
     * here.
     */
    public Double decodeDoubleValue(String key) {
        Object current = currentDecoder();
        if(!(current instanceof JSONObject)) {
            return null;
        }
        JSONObject currentObj = (JSONObject) current;
        try {
            return currentObj.getDouble(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Like the other typed getters, this returns null, not an exception, when the key is missing
     * or the value cannot be converted.
     */
    public Long decodeLongValue(String key) {
        Object current = currentDecoder();
        if(!(current instanceof JSONObject)) {
            return null;
        }
        JSONObject currentObj = (JSONObject) current;
        try {
            return currentObj.getLong(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the value as a string and parses it. Any failure, including a missing key or text that
     * does not match the pattern, yields null. decodeDictionaryObject relies on this to fall
     * through to the next type.
     */
    public Date decodeDateForKey(String key) {
        Object current = currentDecoder();
        if(!(current instanceof JSONObject)) {
            return null;
        }
        JSONObject currentObj = (JSONObject) current;
        try {
            String dateStr = currentObj.getString(key);
            if(dateStr == null) {
                return null;
            }
            // The pattern matches encodeDate's, and parsing uses the default locale and time zone,
            // so a round trip holds only while those stay the same.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
            return format.parse(dateStr);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Tries the value as an array, then as an object, then as a string. Each get throws when the
     * value is not that type, and the empty catch blocks turn that into a move to the next
     * attempt.
     */
    public Object decodeObjectForKey(String key) {
        Object current = currentDecoder();
        if(!(current instanceof JSONObject)) {
            return null;
        }
        JSONObject currentObj = (JSONObject) current;
        try {
            JSONArray array = currentObj.getJSONArray(key);
            if(array != null) {
                // The array is pushed so decodeArrayObject reads it. It is popped afterwards so
                // the enclosing object is back on top for the caller's remaining keys.
                this.decoderStack.add(array);
                ArrayList arrayResult = decodeArrayObject();
                this.decoderStack.remove(array);
                return arrayResult;
            }
        } catch (Exception e) {
        }
        try {
            JSONObject obj = currentObj.getJSONObject(key);
            if(obj != null) {
                // A "#class" tag decides between rebuilding a registered object and returning a
                // plain HashMap, the same rule decodeArrayObject and decodeObject use.
                if (obj.has("#class")) {
                    this.decoderStack.add(obj);
                    Object resultObj = decodeHMJSONObject();
                    this.decoderStack.remove(obj);
                    return resultObj;
                } else {
                    this.decoderStack.add(obj);
                    HashMap<String,Object> dicResult = decodeDictionaryObject();
                    this.decoderStack.remove(obj);
                    return dicResult;
                }
            }
        } catch (Exception e){
        }
        // Decode as String
        try {
            // Last resort once the value is neither an array nor an object. Only a missing key
            // makes this path return null.
            String str = currentObj.getString(key);
            return str;
        } catch (Exception e) {
            return null;
        }
    }
}
