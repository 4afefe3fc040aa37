/*
 * Lists robot devices with each one's name, UUID and a connect button. A tap hides the button,
 * shows a spinner and asks the manager to connect. When a connection arrives, the peripheral's
 * address is stored as the manager's requestedAddress and in the activity's preferences, and then
 * the connection is passed to the fragment's listener. The spinner gives way to the button again
 * when the callback fires or after 20000 ms, whichever comes first. loadRobots replaces the whole
 * list, and callers notify the adapter themselves.
 */
package tt.butterfly.amicus;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tt.butterfly.amicus.Callback.Callback;

public class RobotRecyclerViewAdapter extends RecyclerView.Adapter<RobotRecyclerViewAdapter.CustomViewHolder> {

    protected List<AmicusRobotDevice> robots = new ArrayList<>();
    private AmicusRobotManager manager;
    private Context appContext;

    private final RobotFragment.OnFragmentInteractionListener mListener;

    /**
     * The view's context is cast to Activity later for preferences, so the view must belong to an
     * Activity.
     */
    public RobotRecyclerViewAdapter(AmicusRobotManager manager, RobotFragment.OnFragmentInteractionListener listener, View view) {
        appContext = view.getContext();
        this.manager = manager;
        mListener = listener;
        if(this.manager!=null) {
            this.loadRobots(this.manager.devices());
        }
        else
            robots.clear();
    }

    /**
     * The list must not be null here, while the array overload treats a null array as an empty
     * list.
     */
    public void loadRobots(ArrayList<AmicusRobotDevice> robots)
    {
        this.loadRobots(robots.toArray(new AmicusRobotDevice[0]));
    }

    /**
     * Clears before copying, so passing null leaves the list empty, and passing the same devices
     * twice gives no duplicates.
     */
    public void loadRobots(AmicusRobotDevice[] rbs)
    {
        this.robots.clear();
        if(rbs!=null)
            for(AmicusRobotDevice robot: rbs)
                this.robots.add(robot);
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        /**
         * The position from the last bind; the click reads it to pick the robot, rather than
         * keeping the robot captured at bind time.
         */
        public int mIndex;
        RelativeLayout robotRow;
        TextView robotName;
        TextView robotId;
        Button robotConnectButton;
        ProgressBar robotConnecting;

        public CustomViewHolder(View itemView) {
            super(itemView);
            robotRow = itemView.findViewById(R.id.robotRow);
            robotName = itemView.findViewById(R.id.robotName);
            robotId = itemView.findViewById(R.id.robotId);
            robotConnectButton = itemView.findViewById(R.id.robotConnectButton);
            robotConnecting = itemView.findViewById(R.id.robotConnecting);
        }
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_robot, parent, false);

        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder holder, final int i) {
        holder.mIndex = i;

        final AmicusRobotDevice relevantRobot = robots.get(i);

        holder.robotName.setText(relevantRobot.getName());
        holder.robotId.setText(relevantRobot.getUUID());

        holder.robotConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a listener the tap does nothing, and the button stays visible.
                if (mListener!=null) {
                    holder.robotConnectButton.setVisibility(View.GONE);
                    holder.robotConnecting.setVisibility(View.VISIBLE);

                    // A null connection only restores the button. A non-null one is cast to the
                    // BLE connection and manager types, so other types would fail here.
                    manager.connect(robots.get(holder.mIndex), new Callback<AmicusRobotConnection>() {
                        @Override
                        public void call(AmicusRobotConnection conn) {
                            holder.robotConnecting.setVisibility(View.GONE);
                            holder.robotConnectButton.setVisibility(View.VISIBLE);
                            if (conn != null) {
                                ((BleAmicusRobotManager) manager).requestedAddress = ((BleAmicusRobotConnection) conn).peripheral.getDevice().getAddress();
                                // commit writes the preference synchronously before the listener
                                // is called.
                                SharedPreferences.Editor editor = ((Activity) appContext).getPreferences(Context.MODE_PRIVATE).edit();
                                editor.putString(appContext.getString(R.string.pref_connected_robot), ((BleAmicusRobotManager) manager).requestedAddress);
                                editor.commit();
                                mListener.onRobotFragmentInteraction(conn);
                            }
                        }
                    });

                    // A fallback that restores the button after 20000 ms in case the connect
                    // callback never comes. If the callback already ran, this sets the same
                    // visibility again.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            holder.robotConnecting.setVisibility(View.GONE);
                            holder.robotConnectButton.setVisibility(View.VISIBLE);
                        }
                    }, 20000);
                }

            }
        });

    }

    @Override
    public int getItemCount() {
        return robots.size();
    }

    @Override
    public void onViewRecycled(CustomViewHolder holder) {
        // A recycled row is bound again before it is shown; the manager's listener stays with
        // RobotFragment.
        super.onViewRecycled(holder);
    }
}
