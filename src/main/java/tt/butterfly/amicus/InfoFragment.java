/*
 * Inflates the info layout and fills its version line with the package's versionName, a dot and
 * versionCode, falling back to "Unknown" if the package lookup fails. On attach it requires the
 * host to implement its listener interface and keeps that host until detach.
 */
package tt.butterfly.amicus;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Info tab: app name, version, and buttons whose clicks MainActivity handles.
 */
public class InfoFragment extends Fragment {
    /**
     * Holds the host only between onAttach and onDetach; null outside that span.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them on
     * restore.
     */
    public InfoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        String versionName = "Unknown";
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            // For example, versionName "1.2" and versionCode 7 give "1.2.7".
            versionName = info.versionName + "." + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        ((TextView) view.findViewById(R.id.infoVersion)).setText(getString(R.string.info_version, versionName));
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // A host without the listener interface fails here, at attach, instead of later on
            // first use.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
