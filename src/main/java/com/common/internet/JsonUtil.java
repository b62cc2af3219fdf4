/*
 * Converts between nested HashMap/ArrayList structures and org.json text in both directions.
 * Serialising goes fromHashMap → getJSONObject, which recurses with getJSONArray into nested
 * HashMap and ArrayList values. Parsing starts from a top-level JSON object string in
 * parseJsonFinal, parseJson or parseJsonOnlyString; scalar values come back as Strings, and nested
 * objects are walked recursively by getMapFromJsonObject. HashToJson builds one fixed shape:
 * sections, each with a doctorData array. Every method prints exceptions and returns what it has
 * built so far, or an empty result, rather than throwing.
 */
package com.common.internet;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil { 
	/**
	 * 将Map集合的数据转换成Json
	 * @param map
	 * @return
	 */
	public static String fromHashMap(HashMap<String, Object> map){
		// Stays "" if conversion fails. Catching Throwable rather than JSONException also swallows
		// runtime errors, so callers never see an exception from this method.
		String jsonString = "";
		try {
			JSONObject jsonObject = getJSONObject(map);
			jsonString = jsonObject.toString();
		}catch (Throwable t) {
			t.printStackTrace();
		}
		return jsonString ;
	}
    /**
     * 获取Map集合里的JSONObject
     * @param map	集合
     * @return
     * @throws JSONException 
     */
    private static JSONObject getJSONObject(HashMap<String,Object>map) throws JSONException{
    	JSONObject jsonObject = new JSONObject();
        // Only HashMap and ArrayList values are converted; any other value goes to put unchanged.
        // With org.json, putting a null value removes the key, so null map entries are left out of
        // the output.
        for(Map.Entry<String,Object>entry:map.entrySet()){
            Object value=entry.getValue();
            /*
             如果得到的值还是map类型,在递归调用本方法，把当前的值作为map传入
             */
            if(value instanceof HashMap){
                value=getJSONObject((HashMap<String, Object>) value);
            }else if(value instanceof ArrayList){
                value=getJSONArray((ArrayList<Object>) value);
            }
            // put throws JSONException for a NaN or infinite double; that propagates to
            // fromHashMap, which then returns "".
            jsonObject.put(entry.getKey(),value);
        }
        return jsonObject;
    }
    /**
     * Scalars of the listed types are stored as their toString; arrays are expected to hold only
     * objects; JSON null matches no branch, so its key is omitted. Example:
     * {"a":1,"b":[{"c":true}]} yields {a="1", b=[{c="true"}]}.
     */
    public static HashMap<String, Object> parseJsonFinal(String jsonString,Context context){
    	HashMap<String, Object> maps = new HashMap<String, Object>();
        try{
            // Malformed text throws here and the method returns an empty map.
            JSONObject jsonObject=new JSONObject(jsonString);
            Iterator<String> iterator=jsonObject.keys();
            while(iterator.hasNext()){
                String key=iterator.next();
                Object value=jsonObject.get(key);
                //如果得到的json值是字符串、数字或布尔值
                if(value instanceof String||value instanceof Integer||value instanceof Float||value instanceof Long||value instanceof Boolean||value instanceof Double){
                    String kvalue=value.toString();
                    maps.put(key, kvalue);
                }
                else if(value instanceof JSONArray){
                    JSONArray values=(JSONArray)value;
                    List<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
                    int len=values.length();
                    if(len>0){
                        for(int i=0;i<len;i++){
                            // getJSONObject throws if an element is not an object, e.g. ["x"].
                            // That ends the whole key loop, so keys not yet visited are missing
                            // from the returned map.
                            JSONObject jsonobj=values.getJSONObject(i);
                            HashMap<String, Object> map=getMapFromJsonObject(jsonobj);
                            list.add(map);
                        }
                    }
                    maps.put(key, list);
                }
                else if(value instanceof JSONObject){
                    HashMap<String, Object> map = getMapFromJsonObject((JSONObject)value);
                    maps.put(key, map);
                }else if(value instanceof Object[]){
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return maps;
    }


    /**
     * 将ArrayList<Object>集合转换成JSONArray
     * @param list
     * @return
     * @throws JSONException 
     */
    private static JSONArray getJSONArray(ArrayList<Object>list) throws JSONException{
        JSONArray jsonArray=new JSONArray();
        for(Object obj:list){
            if(obj instanceof HashMap) {
                obj = getJSONObject((HashMap<String, Object>) obj);
            }else if(obj instanceof ArrayList){
                obj=getJSONArray((ArrayList<Object>)obj);
            }
            jsonArray.put(obj);
        }
        return jsonArray;
    }
    /**
     * 从JSONObject对象获得一个hashMap集合
     * @param jsonObject
     * @return
     */
    public static HashMap<String,Object>getMapFromJsonObject(JSONObject jsonObject){
        HashMap<String,Object> map=new HashMap<String,Object>();
        Iterator<String> keys=jsonObject.keys();
        while(keys.hasNext()){
            String key=keys.next();
            Object value;
            try {
                value = jsonObject.get(key);
                //如果得到的json值是字符串、数字或布尔值
                if(value instanceof String ||value instanceof Double || value instanceof Float
                        || value instanceof Integer || value instanceof Long || value instanceof Boolean){
                    String kvalue=value.toString();
                    map.put(key, kvalue);
                }
                //如果内层还是jsonObject数据则递归调用本方法
                else if(value instanceof JSONObject){
                    HashMap<String, Object> map1 = getMapFromJsonObject((JSONObject)value);
                    map.put(key, map1);
                }
                //列表数据判断其是否为jsonObject
                else if(value instanceof JSONArray){
                    JSONArray values=(JSONArray)value;
                    List<String> slist = new ArrayList<String>();
                    List<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
                    int len=values.length();
                    // Every element overwrites the flag, so the type of the last element decides
                    // which list is stored. [1,2] gives ["1","2"], [{"k":1}] gives [{k="1"}], and
                    // an empty array stores an empty string list.
                    boolean isSlist = true;
                    if(len>0){
                        for(int i=0;i<len;i++){
                            Object jsonobj=values.get(i);
                            if(jsonobj instanceof JSONObject){
                                JSONObject jobj = (JSONObject)jsonobj;
                                isSlist = false;
                                HashMap<String, Object> maps = getMapFromJsonObject(jobj);
                                list.add(maps);
                            }else{
                                // String concatenation turns numbers, booleans and JSONObject.NULL
                                // into text, and a nested array into its JSON text.
                                slist.add(""+jsonobj);
                                isSlist = true;
                            }
                        }
                    }
                    if(isSlist){
                        map.put(key, slist);
                    }else{
                        map.put(key, list);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }
    /**
     * Narrower than parseJsonFinal: only String and Integer scalars and arrays of objects are
     * kept. Long, Double, Boolean, null and nested object values are skipped. {"n":1.5,"s":"a"}
     * gives {s="a"}.
     */
    public static HashMap<String, Object> parseJson(String jsonString){
    	HashMap<String, Object> maps = new HashMap<String, Object>();
    	 try {
			JSONObject jsonObject=new JSONObject(jsonString);
			Iterator<String> iterator=jsonObject.keys();
			while(iterator.hasNext()){
				String key=iterator.next();
				Object value=jsonObject.get(key);
				//如果得到的json值是字符串或整数
				if(value instanceof String||value instanceof Integer){
					String kvalue=value.toString();
					maps.put(key, kvalue);
				}
				else if(value instanceof JSONArray){
					JSONArray values=(JSONArray)value;
					List<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
					int len=values.length();
					if(len>0){
						for(int i=0;i<len;i++){
							JSONObject jsonobj=values.getJSONObject(i);
							HashMap<String, Object> map=getMapFromJsonObject(jsonobj);
							list.add(map);
						}
					}
					maps.put(key, list);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return maps;
    }
    
    /**
     * Every value goes through getString, which coerces numbers and booleans to text, so the map
     * holds only Strings.
     */
    public static HashMap<String, String> parseJsonOnlyString(String jsonString){
    	HashMap<String, String> map = new HashMap<String, String>();
    	 try {
			JSONObject jsonObject=new JSONObject(jsonString);
			Iterator<String> iterator=jsonObject.keys();
			while(iterator.hasNext()){
				String key=iterator.next();
				String value=jsonObject.getString(key);
				map.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return map;
    }

    /**
     * Each dict must hold an ArrayList under "doctorData". A null or other type there throws out
     * of the method, because only JSONException is caught. A JSONException drops just that section
     * from the array.
     */
    public static String HashToJson(ArrayList<HashMap<String, Object>> dicts)
    {
        JSONArray js_arry = new JSONArray();
        for (int i=0;i<dicts.size();i++){
            HashMap<String, Object> dict = dicts.get(i);
            JSONObject js_obj = new JSONObject();
            try {
                // Appending "" turns a missing field into the text "null", so section keys are
                // always present.
                js_obj.put("dict_section_id", dict.get("dict_section_id") + "");
                js_obj.put("section_name",dict.get("section_name") + "");
                js_obj.put("client_relation_id",dict.get("client_relation_id") + "");

                JSONArray js_arry_doctor = new JSONArray();
                ArrayList<HashMap<String, Object>> doctors = (ArrayList<HashMap<String, Object>>) dict.get("doctorData");
                for(int j=0;j<doctors.size();j++){
                    HashMap<String, Object> doctor = doctors.get(j);
                    JSONObject js_obj_doctor = new JSONObject();
                    // Doctor fields are put as raw values. A missing one is null, which removes
                    // that key from the doctor object.
                    js_obj_doctor.put("duty",doctor.get("duty"));
                    js_obj_doctor.put("client_relation_id",doctor.get("client_relation_id"));
                    js_obj_doctor.put("job",doctor.get("job"));
                    js_obj_doctor.put("linkman",doctor.get("linkman"));
                    js_obj_doctor.put("extension",doctor.get("extension"));
                    js_obj_doctor.put("mobile",doctor.get("mobile"));
                    js_obj_doctor.put("birthday",doctor.get("birthday"));
                    js_obj_doctor.put("gender",doctor.get("gender"));
                    js_obj_doctor.put("grade",doctor.get("grade"));
                    js_obj_doctor.put("remark",doctor.get("remark"));
                    js_arry_doctor.put(js_obj_doctor);
                }
                js_obj.put("doctorData",js_arry_doctor);
                js_arry.put(js_obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return js_arry.toString();
    }
}
