/*
 * Holds a ball rate, a random mode and cycle timing, starting from defaults, and converts them to
 * and from a JSON object with keys "ball_per_min", "random_mode" and "cycle". The cycle's pause
 * value is stored under "delay" in both directions.
 */
package tt.butterfly.amicus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaySettings
{
    CycleSettings cycle = CycleSettings.defaultSetting();
    int ballPerMin = 40;
    RandomSettings randomMode = RandomSettings.defaultSetting();

    public PlaySettings(){}

    public PlaySettings( JSONObject json ) throws JSONException
    {
        // getInt, getJSONArray and getJSONObject throw JSONException for a missing key, so all
        // three keys are required. Only "enabled" inside "cycle" is optional, and it defaults to
        // true.
        ballPerMin = json.getInt("ball_per_min");

        JSONArray jsonVals = json.getJSONArray("random_mode");
        if( jsonVals != null )
        {
            AmicusRandomMode mode = new AmicusRandomMode(jsonVals);
            randomMode = new RandomSettings(mode);
        }

        JSONObject jsonCycle = json.getJSONObject("cycle");
        if( jsonCycle != null )
        {
            int cyclePlay = jsonCycle.getInt("play");
            int cyclePause = jsonCycle.getInt("delay");
            boolean enabled = jsonCycle.optBoolean("enabled", true);

            cycle = new CycleSettings(cyclePlay, cyclePause, enabled);
        }
        else
        {
            cycle = CycleSettings.defaultSetting();
        }
    }


    public JSONObject to_json()
    {
        JSONObject json = new JSONObject();

        // A JSONException leaves the object holding whatever was put before it.
        try
        {
            json.put("ball_per_min", ballPerMin);
            json.put("random_mode", randomMode.amicusMode().to_json_value());

            JSONObject jsonCycle = new JSONObject();

            jsonCycle.put("play", cycle.play);
            jsonCycle.put("delay", cycle.pause);
            jsonCycle.put("enabled", cycle.enabled );

            json.put("cycle", jsonCycle);
        } catch (JSONException e)
        {
        }

        return json;
    }

}
