/*
 * Keeps an ordered list of games and saves or loads it as a JSON object with a version and a
 * 'games' array in the app's private files. Games are matched by Game.equals, that is by UUID. As
 * a result append and load replace an existing game in place and add only unknown ones at the end.
 */
package tt.butterfly.amicus;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GamesList {

    ArrayList<Game> items = new ArrayList<Game>();

    public GamesList(){}

    public GamesList(Game[] input) {
        for (int i=0; i<input.length; i++) {
            this.items.add(input[i]);
        }
    }

    public int count() {
        return this.items.size();
    }

    public void insert(Game g, int pos) {
        // pos may range from 0 to count(); any other value throws IndexOutOfBoundsException.
        this.items.add(pos, g);
    }

    public void append(GamesList other) {
        // Each incoming game overwrites the entry with the same UUID at that entry's position,
        // otherwise it goes to the end; repeated UUIDs within other collapse the same way.
        for (Game g : other.items) {
            int i = this.items.indexOf(g);
            if (i >= 0 ) {
                this.items.set(i, g);
            } else {
                this.items.add(g);
            }
        }
    }

    public void append(Game g) {
        int idx = this.items.indexOf(g);
        if (idx >= 0 ) {
            this.items.set(idx, g);
        } else {
            this.items.add(g);
        }
    }

    public void removeAtIndex(int index) {
        this.items.remove(index);
    }

    /**
     * to is an index into the list after removal: with [A, B, C], move(0, 2) removes A to give [B,
     * C], then inserts it at 2 for [B, C, A].
     */
    public void move(int from, int to) {
        Game g = this.items.get(from);
        this.items.remove(from);
        this.items.add(to,g);
    }
    public Game getItem(int idx) {
        return this.items.get(idx);
    }
    public void setItem(int idx, Game game) {
        this.items.set(idx, game);
    }

    public JSONObject to_json() throws JSONException {
        JSONObject item = new JSONObject();
        JSONArray list = new JSONArray();

        for (int i = 0; i<this.items.size(); i++) {
            list.put(this.items.get(i).to_json());
        }

        item.put("version", "1.0");
        item.put("games", list);

        return item;
    }

    public void save(Context context, String filename) {
        try {
            // MODE_PRIVATE replaces any earlier file of this name; errors are printed, not thrown.
            Writer writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE)));
            writer.write(to_json().toString());
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void load(InputStream stream, boolean append) {
        try {
            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();
            String json_str = new String(buffer, "UTF-8");
            JSONObject obj = new JSONObject(json_str);
            // Both '1.0' and '1' are accepted; any other version throws before the list is
            // touched.
            if (!obj.getString("version").equals("1.0") && !obj.getString("version").equals("1")) {
                throw new JSONException("Incompatible version " + obj.getString("version"));
            }

            JSONArray list = obj.getJSONArray("games");
            // Without append the list is cleared only after the header checks pass, so a bad
            // header leaves the current games in place.
            if (!append) {
                this.items.clear();
            }
            for (int i = 0; i < list.length(); i++) {
                // If a game fails to parse, the games added before it stay in the list.
                Game g = new Game(list.getJSONObject(i));
                int index = this.items.indexOf(g);
                if (index >= 0) {
                    this.items.set(index, g);
                } else {
                    this.items.add(g);
                }
            }
        } catch (JSONException e){
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void load(Context context, String filename) {
        try {
            // A missing file raises FileNotFoundException, an IOException, which is ignored and
            // leaves the list as it was.
            this.load(context.openFileInput(filename), false);
        } catch (IOException e) { }
    }

    public int indexOf(Game game) {
        return this.items.indexOf(game);
    }

    public ArrayList<Game> filter(boolean sequence, boolean single) {
        ArrayList<Game> retval = new ArrayList<Game>();
        for (Game g : this.items) {
            if (sequence && !g.isSequence() || single && g.isSequence()) {
                retval.add(g);
            }
        }
        return retval;
    }
}
