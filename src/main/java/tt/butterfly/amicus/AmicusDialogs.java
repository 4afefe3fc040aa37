/*
 * Builds the app's AlertDialogs. The yes/no questions and the properties editor report through
 * jdeferred promises, while the save and connection-lost dialogs run the caller's callbacks, one
 * per button. Every dialog except the robot error message is non-cancelable, so only a button
 * closes it.
 */
package tt.butterfly.amicus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import tt.butterfly.amicus.Callback.Callback;

/**
 * The app's dialogs. Questions return a promise that resolves on yes/OK and rejects on no/cancel.
 */
public class AmicusDialogs {

    /**
     * The dialog cannot be cancelled, so the promise settles only through the yes or no button;
     * the resolved and rejected values are null.
     */
    private static Promise<Void, Void, Void> ask(Activity activity, String message) {
        final DeferredObject<Void, Void, Void> deferred = new DeferredObject<Void, Void, Void>();
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deferred.resolve(null);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deferred.reject(null);
                    }
                })
                .show();
        return deferred.promise();
    }

    /**
     * Wraps a callback as a button listener. A null callback leaves the button doing nothing
     * beyond closing the dialog, as with the cancel button the editor passes to saveGame.
     */
    private static DialogInterface.OnClickListener call(final Callback<Void> callback) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null)
                    callback.call(null);
            }
        };
    }

    /**
     * count is formatted into the message string.
     */
    public static Promise<Void, Void, Void> approveImport(Activity activity, int count) {
        return ask(activity, activity.getString(R.string.dialog_import_games, count));
    }

    public static Promise<Void, Void, Void> sureToDelete(Activity activity) {
        return ask(activity, activity.getString(R.string.dialog_sure_to_delete));
    }

    /**
     * alreadyLatest only picks the wording; the yes/no behaviour is the same.
     */
    public static Promise<Void, Void, Void> sureToUpdate(Activity activity, boolean alreadyLatest) {
        return ask(activity, activity.getString(alreadyLatest ? R.string.dialog_update_latest : R.string.dialog_update));
    }

    /**
     * With a non-null video the dialog also offers choosing one; the pick comes back to the
     * activity with request code 2.
     */
    public static Promise<GameProperties, Void, Void> editGameProperties(final Activity activity, String title, String description, String video) {
        // Rejects on cancel and resolves with the edited title and description. The video itself
        // is not part of the result.
        final DeferredObject<GameProperties, Void, Void> deferred = new DeferredObject<GameProperties, Void, Void>();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText titleText = new EditText(activity);
        titleText.setHint(R.string.dialog_game_title);
        titleText.setText(title);
        layout.addView(titleText);
        final EditText descriptionText = new EditText(activity);
        descriptionText.setHint(R.string.dialog_game_description);
        descriptionText.setText(description);
        layout.addView(descriptionText);
        // An empty string still shows the choose button; only null hides it.
        if (video != null) {
            Button chooseVideo = new Button(activity);
            chooseVideo.setText(R.string.dialog_choose_video);
            chooseVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Request code 2 sends the picked video to the activity's result handling, not
                    // to this promise.
                    activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), 2);
                }
            });
            layout.addView(chooseVideo);
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_game_properties)
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read when OK is pressed, so it reflects the user's edits.
                        deferred.resolve(new GameProperties(titleText.getText().toString(), descriptionText.getText().toString()));
                    }
                })
                .setNegativeButton(R.string.title_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deferred.reject(null);
                    }
                })
                .show();
        return deferred.promise();
    }

    /**
     * Save, discard and cancel map to the positive, negative and neutral buttons.
     */
    public static void saveGame(Activity activity, Callback<Void> save, Callback<Void> discard, Callback<Void> cancel) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.dialog_save_changes)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_save, call(save))
                .setNegativeButton(R.string.dialog_discard, call(discard))
                .setNeutralButton(R.string.title_cancel, call(cancel))
                .show();
    }

    public static void connectionLost(Activity activity, boolean dirty, Callback<Void> saveAndRestart, Callback<Void> restart, Callback<Void> cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_connection_lost)
                .setMessage(R.string.dialog_connection_lost_message)
                .setCancelable(false)
                .setNegativeButton(R.string.title_cancel, call(cancel));
        // With unsaved work, save-and-restart is the main choice and a plain restart is neutral.
        // Otherwise restart is the only positive choice, and cancel is the negative button in both
        // cases.
        if (dirty) {
            builder.setPositiveButton(R.string.dialog_save_and_restart, call(saveAndRestart))
                    .setNeutralButton(R.string.dialog_restart, call(restart));
        } else {
            builder.setPositiveButton(R.string.dialog_restart, call(restart));
        }
        builder.show();
    }

    /**
     * Shows the mode number and the description for the halt code. OK only closes it, and unlike
     * the other dialogs this one may be cancelled.
     */
    public static void amicusErrorDialog(Activity activity, AmicusMode mode, byte code) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.robot_error_title)
                .setMessage(activity.getString(R.string.dialog_robot_error, mode.mode, new AmicusErrorCode(code).description()))
                .setPositiveButton(R.string.title_ok, null)
                .show();
    }
}
