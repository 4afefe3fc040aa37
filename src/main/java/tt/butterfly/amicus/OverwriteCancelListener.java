/*
 * Handles a refused overwrite: it shows a failure toast and closes the save activity without
 * writing, so the existing file is left as it was.
 */
package tt.butterfly.amicus;

import android.content.DialogInterface;
import android.widget.Toast;

class OverwriteCancelListener implements DialogInterface.OnClickListener
{
    final FileNameCallback callback;

    OverwriteCancelListener(FileNameCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        Toast.makeText(MainActivity.activity, R.string.file_same_name_failed, Toast.LENGTH_LONG).show();
        callback.activity.finish();
    }
}
