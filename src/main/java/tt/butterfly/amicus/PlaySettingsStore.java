/*
 * Persists PlaySettings as JSON in a private app file. The constructor loads the file and keeps
 * the defaults if loading returns null. update replaces the held settings and writes them
 * immediately. The file holds an object with "settings" and "version", and load reads only
 * "settings".
 */
package tt.butterfly.amicus;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaySettingsStore
{
    String filename;
    Context appContext;
    /**
     * Defaults used until a file loads or update replaces them.
     */
    PlaySettings playSettings = new PlaySettings();

    public PlaySettingsStore( Context applicationContext, String filename)
    {
        this.filename = filename;
        this.appContext = applicationContext;

        PlaySettings existing = load(applicationContext, filename );

        if( existing != null )
        {
            this.playSettings = existing;
        }
    }

    /**
     * Keeps the given reference rather than a copy, then writes it to the current file.
     */
    public void update( PlaySettings settings )
    {
        this.playSettings = settings;

        save( this.appContext, this.filename );
    }

    /**
     * Also repoints this store to the given context and file for later updates. Failures are
     * logged, and the writer is closed even if writing throws.
     */
    public void save( Context context, String filename )
    {
        JSONObject root = new JSONObject();

        try
        {
            this.filename = filename;
            this.appContext = context;

            root.put("settings", this.playSettings.to_json());
            root.put("version", "1.0");

            // MODE_PRIVATE replaces any existing file contents.
            OutputStream outputStream = context.openFileOutput(filename,
                    Context.MODE_PRIVATE);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                    outputStream);
            BufferedWriter writer = new BufferedWriter(outputStreamWriter);
            try
            {
                writer.write(root.toString());
            }
            finally
            {
                writer.close();
            }
        }
        catch (JSONException | IOException e)
        {
            Logger.error("play settings not saved: " + e.getMessage());
        }
    }

    public PlaySettings load( Context context, String filename )
    {
        // open file with filename in context.
        try
        {
            this.filename = filename;
            this.appContext = context;

            // A missing file throws FileNotFoundException, an IOException, which ends in a silent
            // null return, so the constructor keeps its defaults.
            InputStream inputStream = context.openFileInput(filename);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder builder = new StringBuilder();
            String buffer = "";

            // Lines are joined without newlines, which the JSON parser accepts.
            while( null != ( buffer = reader.readLine() ) )
            {
                builder.append(buffer);
            }

            inputStream.close();

            JSONObject root = new JSONObject(builder.toString());

            // The "version" value is not checked.
            return new PlaySettings(root.getJSONObject("settings"));
        }
        catch (IOException e)
        {

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
