/*
 * An activity that saves game data, received as a JSON string in its intent, to a file. On
 * creation it may request storage write permission, then parses the data and opens a name prompt.
 * FileNameCallback and its overwrite listeners carry the chosen path back to saveJsonToFile.
 * Cancelling, a parse failure, a refused overwrite and each write attempt all end with finish().
 */
package tt.butterfly.amicus;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import tt.butterfly.amicus.util.ValueCallback;

public class SaveToFileActivity extends Activity
{
    /**
     * Open a new dialog prompting the user to enter a file name to save the game data in
     */
    private void promptFileName(ValueCallback<String> callback)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.enter_file_name);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        alert.setView(input);

        alert.setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The raw text is passed on unchanged; the callback adds the directory and
                // extension.
                callback.onNameEntered(input.getText().toString());
            }
        });

        alert.setNegativeButton(R.string.title_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                // Cancelling ends the activity with nothing written.
                SaveToFileActivity.this.finish();
            }
        });

        alert.show();
    }

    /**
     * Returns the last writable app-specific external directory, or the external storage root if none is writable
     */
    public static String getSaveDirectory(Context context)
    {
        File[] dirs = context.getExternalFilesDirs(null);

        File chosenDir = null;
        // Scans from the last entry back, so a later writable volume wins. With entries [internal,
        // null, sd] and sd writable, sd is chosen; if only internal is writable, internal is
        // chosen.
        for (int i = dirs.length - 1; i >= 0; --i)
        {
            // entries are null for volumes that are not currently available
            if (dirs[i] != null && dirs[i].canWrite())
            {
                chosenDir = dirs[i];
                break;
            }
        }

        if (chosenDir == null)
        {
            // Fallback used when every entry is null or not writable.
            chosenDir = Environment.getExternalStorageDirectory();
        }

        return chosenDir.getAbsolutePath();
    }

    final void saveJsonToFile(String path, JSONObject obj)
    {
        File temp = new File(path);

        try
        {
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(temp)))
            {
                writer.write(obj.toString());
            }
            // Shortens the path for the toast only:
            // "/storage/emulated/0/Android/data/x/files/g.amicusgame" is shown as
            // "Android/data/x/files/g.amicusgame". A path without "Android" is shown in full.
            int androidIndex = path.indexOf("Android");
            if (androidIndex >= 0)
                path = path.substring(androidIndex);
            Toast.makeText(MainActivity.activity, getString(R.string.file_saved, path), Toast.LENGTH_LONG).show();
        }
        catch (IOException e)
        {
            Toast.makeText(MainActivity.activity, getString(R.string.file_not_saved), Toast.LENGTH_LONG).show();
        }
        finally
        {
            // Runs after success or an IOException, so the activity closes either way.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The request is made through MainActivity.activity, so its answer is delivered there;
        // this activity goes on to the prompt without waiting for it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(MainActivity.activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, MainActivity.STORAGE_PERMISSION);

        JSONObject result;
        try
        {
            // A malformed string throws JSONException, which is handled below by closing without a
            // prompt.
            result = new JSONObject(getIntent().getStringExtra("AMICUS_SAVE_DATA"));
            promptFileName(new FileNameCallback(this, result));
        }
        catch (JSONException e)
        {
            finish();
        }
    }
}
