/*
 * Helpers that turn org.json arrays, or JSON array text, into Java lists and turn a list back into
 * JSON text. Each list method builds a new list and returns it empty, never null, when the input
 * is null or, for the String overloads, cannot be parsed as an array.
 */
package es.valridor.lib.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TJSON {
    /**
     * JSON to sring list.
     *
     * @param jsonArray the json array
     * @return the list
     */
    static public List<String> toStringList(JSONArray jsonArray){
        // Elements whose opt lookup is null are skipped, but a JSON null element is not Java null,
        // so it comes out as the text "null".
        List<String> r = new ArrayList<String>();
        if (jsonArray != null){
            for (int i=0; i<jsonArray.length(); i++){
                Object o = jsonArray.opt(i);
                if (o != null) r.add(o.toString());
            }
        }
        return r;
    }

    /**
     * JSON to list.
     *
     * @param jsonArray the json array
     * @return the list
     */
    static public List<JSONObject> toList(JSONArray jsonArray){
        List<JSONObject> r = new ArrayList<JSONObject>();
        if (jsonArray != null){
            for (int i=0; i<jsonArray.length(); i++){
                // optJSONObject yields null for any element that is not an object, so numbers,
                // strings and nested arrays are dropped instead of failing.
                JSONObject o = jsonArray.optJSONObject(i);
                if (o != null) r.add(o);
            }
        }
        return r;
    }

    static public List<JSONObject> toList(String json){
        List<JSONObject> r = new ArrayList<JSONObject>();
        if (json != null){
            try {
                // Text that is not a JSON array, including a JSON object, throws here and the
                // catch returns the still empty list.
                JSONArray jsonArray = new JSONArray(json);

                for (int i=0; i<jsonArray.length(); i++){
                    JSONObject o = jsonArray.optJSONObject(i);
                    if (o != null) r.add(o);
                }
            }catch(JSONException je){
            }
        }
        return r;
    }

    static public List<String> toListOfStrings(String json){
        List<String> r = new ArrayList<String>();
        if (json != null){
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i=0; i<jsonArray.length(); i++){
                    String o = jsonArray.optString(i);
                    if (o != null) r.add(o);
                }
            }catch(JSONException je){
            }
        }
        return r;
    }

    static public String serialize(List<Object> list){
        String r;
        // A null list gives empty text rather than "[]".
        if (list == null) return "";
        JSONArray jsonArray = new JSONArray(list);
        r = jsonArray.toString();
        return r;
    }
}
