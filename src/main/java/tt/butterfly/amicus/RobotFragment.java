/*
 * Shows the robots known to the AmicusRobotManager of the hosting MainActivity and hands a chosen
 * connection to the host. While its view exists, the fragment is the manager's listener. Device
 * changes reload the adapter, status changes rebind the rows, and scan start and stop show or hide
 * the scanning indicator. The scan button starts a peripheral search only for a BLE manager. The
 * host must implement OnFragmentInteractionListener, and onResume sends an already open BLE
 * connection to it again.
 */
package tt.butterfly.amicus;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class RobotFragment extends Fragment implements View.OnClickListener, AmicusRobotManagerListener {

    public RobotRecyclerViewAdapter adapter;

    private OnFragmentInteractionListener mListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public RobotFragment() {
    }

    /**
     * Attaches an empty argument bundle; no arguments are read back.
     */
    public static RobotFragment newInstance() {
        RobotFragment fragment = new RobotFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    /**
     * Returns null when the host is not a MainActivity. This includes the time before attach, when
     * getActivity is null.
     */
    private AmicusRobotManager getRobotManager() {
        if (getActivity() instanceof MainActivity)
            return ((MainActivity) getActivity()).getRobotManager();
        return null;
    }

    /**
     * Replaces the adapter's whole list with the manager's current devices, then rebinds every
     * row.
     */
    @Override
    public void devicesChanged() {
        if (this.getRobotManager() != null) {
            this.adapter.loadRobots(this.getRobotManager().devices());
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void statusChanged() {
        // The list is left unchanged; the visible rows are bound again so they show the new
        // status.
        this.adapter.notifyDataSetChanged();
    }

    /**
     * The UI work is posted to the main thread. It is skipped when the fragment has no activity or
     * view, for example after onDestroyView.
     */
    @Override
    public void scanStarted() {
        if(this.getActivity() != null && this.getView()!=null)
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RobotFragment.this.getView().findViewById(R.id.scanning).setVisibility(View.VISIBLE);
                }
            });
    }

    @Override
    public void scanStopped() {
        if(this.getActivity() != null && this.getView()!=null)
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RobotFragment.this.getView().findViewById(R.id.scanning).setVisibility(View.GONE);
                }
            });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_robots, container, false);

        Button startScan = view.findViewById(R.id.robotsScan);

        startScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any other manager type ignores the click.
                if (getRobotManager() instanceof BleAmicusRobotManager) {
                    ((BleAmicusRobotManager) getRobotManager()).lookForPeripheral();
                }
            }
        });

        // Set the adapter
        RecyclerView recyclerView = view.findViewById(R.id.list);
        // The list is only set up when the layout has R.id.list; otherwise the adapter field is
        // not replaced.
        if (recyclerView!=null) {
            Context context = view.getContext();
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            // mListener is already set here, because onAttach runs before onCreateView. The
            // manager may be null, and the adapter then starts empty.
            this.adapter = new RobotRecyclerViewAdapter(this.getRobotManager(), mListener, view);
            recyclerView.setAdapter(adapter);
            // Adds dividers for both orientations.
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.HORIZONTAL));
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL));
        }

        // This fragment is registered as the manager's listener on every view creation, and
        // unregistered when its view is destroyed.
        if(this.getRobotManager()!=null)
            this.getRobotManager().setRobotManagerListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.getRobotManager() != null)
            this.getRobotManager().setRobotManagerListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only when AmicusFragmentManager exists, isActive(1) holds, its level is 0 and a BLE
        // manager reports a connection, the current connection is forwarded straight to the host
        // on resume.
        if(AmicusFragmentManager.instance!=null && AmicusFragmentManager.instance.isActive(1) &&
                AmicusFragmentManager.instance.getLevel()==0 && this.getRobotManager() instanceof BleAmicusRobotManager && this.getRobotManager().isConnected()) {
            mListener.onRobotFragmentInteraction(((BleAmicusRobotManager) this.getRobotManager()).currentConnection);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface makes attach fail with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The adapter keeps the reference it was given at construction, so clearing this field
        // does not reach it.
        mListener = null;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the connection picked in the list or, from onResume, the BLE connection already
         * open.
         */
        void onRobotFragmentInteraction(AmicusRobotConnection connection);
    }
}
