/*
 * Asks for a file name and routes the save. The entered name becomes a path in the save directory.
 * If a file is already there, an overwrite dialog opens, and its confirm and cancel listeners hold
 * this callback to reach the activity and the JSON data; otherwise the data is written at once.
 */
package tt.butterfly.amicus;

import android.app.AlertDialog;

import java.io.File;

import org.json.JSONObject;

import tt.butterfly.amicus.util.ValueCallback;

class FileNameCallback extends ValueCallback<String>
{
    final SaveToFileActivity activity;
    final JSONObject data;

    FileNameCallback(SaveToFileActivity activity, JSONObject data)
    {
        this.activity = activity;
        this.data = data;
    }

    @Override
    public void onNameEntered(String enteredText) {
        // A name such as "game1" becomes "<save directory>/game1.amicusgame", with the separator
        // and extension added here.
        String path = SaveToFileActivity.getSaveDirectory(activity.getApplicationContext()) + File.separatorChar + enteredText + ".amicusgame";
        File temp = new File(path);
        if (temp.exists())
        {
            // file with existing name exists, prompt overwrite
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(R.string.file_already_exists)
                    .setMessage(R.string.file_overwrite)
                    .setPositiveButton(android.R.string.yes, new OverwriteConfirmListener(this, path))
                    .setNegativeButton(android.R.string.no, new OverwriteCancelListener(this))
                    .show();
        }
        else
        {
            // no file with the same name exists
            activity.saveJsonToFile(path, data);
        }
    }
}
