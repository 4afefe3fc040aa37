/*
 * Handles a confirmed overwrite by writing the callback's JSON data to the path already found to
 * exist, replacing that file.
 */
package tt.butterfly.amicus;

import android.content.DialogInterface;

class OverwriteConfirmListener implements DialogInterface.OnClickListener
{
    final FileNameCallback callback;
    final String path;

    OverwriteConfirmListener(FileNameCallback callback, String path)
    {
        this.callback = callback;
        this.path = path;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        // saveJsonToFile closes the activity afterwards, whether or not the write succeeds.
        callback.activity.saveJsonToFile(path, callback.data);
    }
}
