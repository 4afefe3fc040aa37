/*
 * Stores random-play options as a bit set of three flags with values 1, 2 and 4. Converts that set
 * to and from a JSON array of flag names, and to a readable string.
 */
package tt.butterfly.amicus;

import org.json.JSONArray;
import org.json.JSONException;

class AmicusRandomMode {
    static final AmicusRandomMode typeRND = new AmicusRandomMode(0x01);
    static final AmicusRandomMode placeDistribution_rnd = new AmicusRandomMode(0x02);
    static final AmicusRandomMode placeRND = new AmicusRandomMode(0x04);
    /**
     * Bits outside the three flags are kept, but to_json_value and toString ignore them.
     */
    public int rawValue;

    public AmicusRandomMode() {
        rawValue = 0;
    }

    public AmicusRandomMode(int i) {
        rawValue = i;
    }

    /**
     * Emits one name per set bit, in flag order. rawValue 5 gives ["type:RND","place:RND"], and 0
     * gives an empty array.
     */
    public JSONArray to_json_value() {
        JSONArray v = new JSONArray();
        if ((rawValue & typeRND.rawValue) != 0) {
            v.put("type:RND");
        }
        if ((rawValue & placeDistribution_rnd.rawValue) != 0) {
            v.put("place:rnd");
        }
        if ((rawValue & placeRND.rawValue) != 0) {
            v.put("place:RND");
        }
        return v;
    }

    /**
     * ORs in the bit for each name, so duplicate names are harmless and an empty array gives 0.
     * Matching is case-sensitive, so "place:rnd" and "place:RND" set different bits. Any other
     * string throws JSONException.
     */
    public AmicusRandomMode(JSONArray obj) throws JSONException {
        int r = 0;
        for (int i = 0; i < obj.length(); i++) {
            String s = obj.getString(i);
            if (s.equals("type:RND")) {
                r |= typeRND.rawValue;
            } else if (s.equals("place:rnd")) {
                r |= placeDistribution_rnd.rawValue;
            } else if (s.equals("place:RND")) {
                r |= placeRND.rawValue;
            } else {
                throw new JSONException("Unexpected value: " + s);
            }
        }
        rawValue = r;
    }

    /**
     * Example: rawValue 5 gives "type:RND, place:-RND", and rawValue 2 gives "type:-, place:rnd
     * -".
     */
    @Override
    public String toString() {
        String s = "type:" + (((rawValue & typeRND.rawValue) != 0) ? "RND" : "-");
        s += ", place:";
        if ((rawValue & placeDistribution_rnd.rawValue) != 0) {
            s += "rnd ";
        }
        // Each place flag gives its text or a dash.
        if ((rawValue & placeDistribution_rnd.rawValue) == 0) {
            s += "-";
        }
        if ((rawValue & placeRND.rawValue) != 0) {
            s += "RND";
        } else {
            s += "-";
        }

        return s;
    }
}
