package tt.butterfly.amicus;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of the editor and robot screens: host access through MainActivity and activity-safe
 * callbacks.
 */
public abstract class ABaseFragment extends Fragment {
    /**
     * Only one listener can wait at a time. A second call before the fragment is attached replaces
     * the first.
     */
    private IActivityEnabledListener pendingListener = null;

    public interface IActivityEnabledListener {
        void onActivityEnabled(FragmentActivity activity);
    }

    public abstract void requestClose();

    public abstract void doClose();

    /**
     * Returns null while the fragment is detached. The cast requires the host to be MainActivity.
     */
    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public GamesList getGames() {
        return getMainActivity().getGames();
    }

    public AmicusRobotManager getRobotManager() {
        return getMainActivity().getRobotManager();
    }

    /**
     * Runs the listener now if the fragment has an activity, else once it is attached again.
     */
    public void getAvailableActivity(IActivityEnabledListener listener) {
        if (getActivity() == null) {
            pendingListener = listener;
        } else {
            listener.onActivityEnabled(getActivity());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (pendingListener != null) {
            pendingListener.onActivityEnabled(getActivity());
            // Cleared after running, so a waiting listener runs once, on the next attach only.
            pendingListener = null;
        }
    }
}
