/*
 * Stores an index, a version and a prepend flag. It converts to and from JSON using the same three
 * keys.
 */
package tt.butterfly.amicus;

import org.json.JSONException;
import org.json.JSONObject;

class BuiltIn {

    int index;
    int version;
    boolean prepend;

    public BuiltIn(int i, int v, boolean app){
        index = i;
        version = v;
        prepend = app;
    }
    /**
     * A missing or mistyped key throws JSONException instead of leaving a default.
     */
    public BuiltIn(JSONObject json) throws JSONException {
        index = json.getInt("index");
        version = json.getInt("version");
        prepend = json.getBoolean("prepend");
    }
    public JSONObject to_json(){
        JSONObject json = new JSONObject();
        try {
            json.put("index", index);
            json.put("version", version);
            json.put("prepend", prepend);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }
}
