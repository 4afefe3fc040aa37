/*
 * Drives the control screen for one connected robot: it shows the robot's name, signal strength
 * and device versions, and lets the user disconnect, flash firmware, teach a remote and run a
 * calibration that nudges four correction values. The connection is injected through newInstance,
 * and onCreateView registers the fragment as a connection listener. onCreateView also starts a
 * main-looper loop that asks the connection to update its RSSI once a second. Each rssiChanged
 * callback repaints the signal view and repeats identification until identified is set. Promise
 * and listener callbacks post their view changes through runOnUiThread, and the calibration state
 * is shared by click handlers, promise callbacks and the onPause/onStop handlers, which cancel an
 * active calibration without saving.
 */
package tt.butterfly.amicus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

import tt.butterfly.amicus.Callback.Callback;
import tt.butterfly.amicus.Callback.Callback3;
import tt.butterfly.amicus.Widgets.SignalStrengthView;

/**
 * Implements DoneCallback so the fragment itself can be handed to
 * applyCalibrationCorrection(...).done(this); the corrected CalibrationData then arrives in
 * onDone.
 */
public class RobotControlFragement extends ABaseFragment implements AmicusRobotConnectionListener, View.OnClickListener, DoneCallback {
    /**
     * Becomes true only when refreshConnectionData finds that the bundled image is newer than the
     * robot's firmware; its negation is passed to the update confirmation dialog.
     */
    private boolean newerFirmware = false;
    /**
     * The handler runs on the main looper and rssiUpdater re-posts itself every 1000 ms;
     * updateFirmware removes it while flashing and onDestroyView removes it for good.
     */
    private Handler refreshHandler = null;
    private Runnable rssiUpdater = null;
    Button btnCalibrate;
    Button btnSpeedDec, btnSpeedInc, btnHeightInc, btnHeightDec, btnTopSpinDec, btnTopSpinInc, btnSideSpinDec, btnSideSpinInc;
    Button btnCalibrationSample;
    Button btnGoToPage2;
    Button btnCancelCalibration, btnSaveCalibration;
    TextView lblSpeedValue, lblSideSpinValue, lblTopSpinValue, lblHeightValue;
    ConstraintLayout calibrationPage2, calibrationPage1;
    RelativeLayout buttonsView;
    RelativeLayout calibrateView;
    TextView infoView;
    SignalStrengthView signalStrength;
    TextView nameLabel;
    Button firmwareUpdateButton;
    Button btnLearnRemote;
    /**
     * The last toast is kept so that each newly stored button cancels the previous message instead
     * of queuing behind it.
     */
    Toast learnToast;

    /**
     * Stays null until startCalibration resolves; the eight correction buttons do nothing while it
     * is null.
     */
    CalibrationData calibrationData = null;
    /**
     * Blocks a second startCalibration and tells onPause/onStop that a calibration must be
     * cancelled; it is set in the promise callbacks, not when the request is sent.
     */
    boolean calibrating = false;

    /**
     * Static, so the choice survives new instances; it is written only when FirmwareFile.filter
     * returns an entry, and a null value stops the bundled-asset path in updateFirmware.
     */
    private static FirmwareFile firmwareFileToUse = null;

    /**
     * name is the asset base name loaded from Firmware/<name>.bin; major and minor are compared
     * with the robot's version, so a robot on 5.16 is offered 5.17 while one on 5.17 or 6.0 is
     * told it is current.
     */
    static final FirmwareFile[] firmwareFiles = {
        new FirmwareFile("Amicus_5_17", 5, 17)
    };

    /**
     * The connection is stored in a field, not in the arguments bundle, so an instance rebuilt
     * through the no-argument constructor has a null connection and onCreateView then disconnects
     * and closes it.
     */
    public static RobotControlFragement newInstance(AmicusRobotConnection connection) {
        RobotControlFragement fragement = new RobotControlFragement();
        fragement.connection = connection;
        fragement.identified = false;
        return fragement;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    AmicusRobotConnection connection = null;
    /**
     * Set true only after identifyRobot's result has been written to the views; rssiChanged keeps
     * calling refreshConnectionData while it is false, and disconnecting or a finished firmware
     * update set it back to false.
     */
    boolean identified = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_robot_control, container, false);

        signalStrength = view.findViewById(R.id.robotControlSignalStrength);
        nameLabel = view.findViewById(R.id.robotControlName);

        // Disconnecting on purpose overwrites the saved connected-robot preference with an empty
        // string; commit writes it synchronously before the disconnect and the fragment close.
        Button disconnectButton = view.findViewById(R.id.robotControlDisconnect);
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                getAvailableActivity(new IActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        identified = false;

                        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();

                        editor.putString(getContext().getString(R.string.pref_connected_robot), "");
                        editor.commit();
                        disconnectCurrent(true);
                    }
                });
            }
        });

        firmwareUpdateButton = view.findViewById(R.id.robotControlFirmwareUpdate);
        firmwareUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // The dialog is told whether the robot is already current; the update starts only
                // if the dialog's promise resolves.
                AmicusDialogs.sureToUpdate(getActivity(), !newerFirmware).done(new DoneCallback() {
                    @Override
                    public void onDone(Object o) {
                        updateFirmware();
                    }
                });
            }
        });

        btnLearnRemote = view.findViewById(R.id.robotControlLearnRemote);
        btnLearnRemote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remote learning is wired only for the BLE manager; with any other manager the
                // button does nothing.
                if (getRobotManager() instanceof BleAmicusRobotManager) {
                    try {
                        // The transmitter is put in messageOnly mode first, waiting at most 1 s;
                        // any exception, timeout included, is swallowed so learning still starts.
                        connection.setRemoteState(AmicusTransmitterState.messageOnly, null).waitSafely(1000);
                    }catch(Exception e) {
                    }
                    ((BleAmicusRobotManager)getRobotManager()).currentConnection.startRemoteLearn(new Callback<Integer>() {
                        @Override
                        public void call(Integer data) {
                            // The fragment may already be detached when the robot reports, and
                            // then the update is dropped.
                            if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnLearnRemote.setText("Learning (" + String.valueOf(data) + " secs.)");
                                        btnLearnRemote.invalidate();
                                    }
                                });
                        }
                    }, new Callback<Integer>() {
                        @Override
                        public void call(Integer data) {
                            if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (learnToast != null)
                                            learnToast.cancel();
                                        learnToast = Toast.makeText(getContext(), "Stored button " + String.valueOf(data), Toast.LENGTH_SHORT);
                                        learnToast.show();
                                    }
                                });
                        }
                    }).done(new DoneCallback() {
                        @Override
                        public void onDone(Object o) {
                            if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (learnToast != null)
                                            learnToast.cancel();

                                        // onPause treats any label other than this title as a
                                        // learning session in progress, so the label must be
                                        // restored here.
                                        btnLearnRemote.setText(getString(R.string.title_learn_remote));
                                        btnLearnRemote.invalidate();

                                        try {
                                            connection.setRemoteState(AmicusTransmitterState.disabled, null).waitSafely(1000);
                                        }catch(Exception e) {
                                        }
                                    }
                                });
                        }
                    });
                }
            }
        });


        lblHeightValue = view.findViewById(R.id.lblHeightValue);
        lblSpeedValue = view.findViewById(R.id.lblSpeedValue);
        lblTopSpinValue = view.findViewById(R.id.lblTopSpinValue);
        lblSideSpinValue = view.findViewById(R.id.lblSideSpinValue);

        btnHeightDec = view.findViewById(R.id.btnHeightDec);
        btnHeightDec.setOnClickListener(this);
        btnHeightInc = view.findViewById(R.id.btnHeightInc);
        btnHeightInc.setOnClickListener(this);
        btnSpeedDec = view.findViewById(R.id.btnSpeedDec);
        btnSpeedDec.setOnClickListener(this);
        btnSpeedInc = view.findViewById(R.id.btnSpeedInc);
        btnSpeedInc.setOnClickListener(this);
        btnTopSpinDec = view.findViewById(R.id.btnTopSpinDec);
        btnTopSpinDec.setOnClickListener(this);
        btnTopSpinInc = view.findViewById(R.id.btnTopSpinInc);
        btnTopSpinInc.setOnClickListener(this);
        btnSideSpinDec = view.findViewById(R.id.btnSideSpinDec);
        btnSideSpinDec.setOnClickListener(this);
        btnSideSpinInc = view.findViewById(R.id.btnSideSpinInc);
        btnSideSpinInc.setOnClickListener(this);

        btnCalibrationSample = view.findViewById(R.id.btnCalibrationSample);
        btnCalibrationSample.setOnClickListener(this);

        btnGoToPage2 = view.findViewById(R.id.btnGoToPage2);
        btnGoToPage2.setOnClickListener(this);

        calibrationPage1 = view.findViewById(R.id.calibrationPage1);
        calibrationPage2 = view.findViewById(R.id.calibrationPage2);

        btnCancelCalibration = view.findViewById(R.id.btnCancelCalibration);
        btnCancelCalibration.setOnClickListener(this);
        btnSaveCalibration = view.findViewById(R.id.btnSaveCalibration);
        btnSaveCalibration.setOnClickListener(this);

        // Only switches to calibration page 1 and hides the main buttons; talking to the robot
        // starts from the sample or next-page button.
        btnCalibrate = view.findViewById(R.id.robotControlCalibrate);
        btnCalibrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            calibrationPage2.setVisibility(View.GONE);
                            calibrationPage1.setVisibility(View.VISIBLE);
                            buttonsView.setVisibility(View.GONE);
                            calibrateView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });

        // These views are looked up before the calibrate listener can run, so its runnable sees
        // them set.
        buttonsView = view.findViewById(R.id.buttonsView);
        calibrateView = view.findViewById(R.id.calibrateView);
        infoView = view.findViewById(R.id.robotControlVersions);

        // With a connection the screen registers for events, starts identification and shows the
        // main buttons with calibration hidden and not active.
        if (connection != null) {
            connection.add(this);
            refreshConnectionData();

            calibrationPage2.setVisibility(View.VISIBLE);
            calibrationPage1.setVisibility(View.GONE);
            buttonsView.setVisibility(View.VISIBLE);
            calibrateView.setVisibility(View.GONE);
            btnCalibrationSample.setVisibility(View.VISIBLE);

            calibrating = false;

            // The runnable is posted at once and then re-posts itself after 1000 ms, so updateRSSI
            // is requested about once a second until the callbacks are removed.
            refreshHandler = new Handler(Looper.getMainLooper());
            rssiUpdater = new Runnable() {
                @Override
                public void run() {
                    connection.updateRSSI();
                    refreshHandler.postDelayed(this, 1000);
                }
            };
            refreshHandler.post(rssiUpdater);

            return view;
        } else
            getAvailableActivity(new IActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    disconnectCurrent(false);
                }
            });
        return view;
    }

    /**
     * For the BLE manager lookForPeripheral is called and, when clearAddress is true,
     * requestedAddress is blanked; the active manager is then disconnected, fragment slot 1 is
     * closed and the main activity's robotEditor is dropped.
     */
    private void disconnectCurrent(boolean clearAddress) {
        if (getRobotManager() instanceof BleAmicusRobotManager) {
            ((BleAmicusRobotManager) getRobotManager()).lookForPeripheral();
            if (clearAddress)
                ((BleAmicusRobotManager) getRobotManager()).requestedAddress = "";
        }
        getRobotManager().disconnectCurrent();

        if (getMainActivity() != null) {
            getMainActivity().fragmentManager.closeFragment(1).commit();
            getMainActivity().robotEditor = null;
        }
    }

    /**
     * Stops the RSSI loop and deregisters the listener; rssiUpdater is nulled so a second pass
     * skips the removal.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (refreshHandler != null && rssiUpdater != null) {
            refreshHandler.removeCallbacks(rssiUpdater);
            rssiUpdater = null;
        }
        if (connection != null)
            connection.remove(this);
    }

    /**
     * The name is posted straight away, while identifyRobot answers later; firmware comparison and
     * version text come from its DeviceInfo.
     */
    public void refreshConnectionData() {
        // refresh connection data
        getAvailableActivity(new IActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        nameLabel.setText(connection.getName());
                    }
                });
            }
        });

        connection.identifyRobot().then(new DoneCallback<DeviceInfo>() {
            @Override
            public void onDone(final DeviceInfo device_info) {
                getAvailableActivity(new IActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // When filter returns null the button text stays as it was and
                                // firmwareFileToUse keeps any earlier value.
                                FirmwareFile file = FirmwareFile.filter(firmwareFiles);
                                if (file != null) {
                                    firmwareFileToUse = file;
                                    // Current means the bundled major is lower, or equal with a
                                    // minor no higher than the robot's: robot 5.17 against file
                                    // 5.17 gives 17 <= 17, so no update is offered.
                                    if (file.major < device_info.firmware_v ||
                                            (file.major == device_info.firmware_v && file.minor <= device_info.firmware_sub_v))
                                        firmwareUpdateButton.setText("You have the latest firmware!");
                                    else {
                                        firmwareUpdateButton.setText("Update firmware to " + file.major + "." + file.minor);
                                        newerFirmware = true;
                                    }
                                }
                                // hardware_v holds the major version in its high nibble and the
                                // minor in its low nibble, so 0x21 is shown as 2.1.
                                infoView.setText("Hardware version: " + (device_info.hardware_v >> 4) + "." + (device_info.hardware_v & 0x0F) +
                                        "\nFirmware version: " + device_info.firmware_v + "." + device_info.firmware_sub_v +
                                        "\nSerial number: " + device_info.getSerial() +
                                        "\nBootloader version: " + device_info.bootloader_v);
                                infoView.invalidate();
                                identified = true;
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Pauses RSSI polling, checks storage permission, loads an image, shows a blocking progress
     * dialog and streams the image to the robot; polling is re-posted on both success and failure.
     */
    public void updateFirmware() {
        if (refreshHandler != null)
            refreshHandler.removeCallbacks(rssiUpdater);

        getAvailableActivity(new IActivityEnabledListener() {
            @Override
            public void onActivityEnabled(final FragmentActivity activity) {
                boolean hasPermission = true;

                // The check applies only above API 21; when permission is missing it is requested
                // and nothing more happens for this press.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP &&
                    ActivityCompat.checkSelfPermission(getContext(), "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, MainActivity.STORAGE_PERMISSION);
                    hasPermission = false;
                }

                if (hasPermission) {
                    try {
                        byte[] buf;
                        // A firmware.bin under the Amicus folder of external storage takes
                        // precedence over the bundled image.
                        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Amicus/" + "firmware.bin");
                        if (file.exists()) {
                            try {
                                // The buffer is sized from the file length cast to int; readFully
                                // fills it completely or throws EOFException, an IOException
                                // handled below.
                                buf = new byte[(int) file.length()];
                                FileInputStream istr = new FileInputStream(file);
                                DataInputStream dstr = new DataInputStream(istr);
                                dstr.readFully(buf);
                                dstr.close();
                            } catch (FileNotFoundException fnf) {
                                // A missing file here ends the update with no message.
                                return;
                            }
                        } else {
                            // The bundled image needs an entry picked after identification;
                            // without one the user gets a dialog and nothing is sent.
                            if (firmwareFileToUse == null) {
                                new AlertDialog.Builder(activity)
                                        .setTitle("Firmware update")
                                        .setMessage("Unknown hardware version, fimrware update not possible!")
                                        .setCancelable(false)
                                        .setPositiveButton("ok", null)
                                        .show();
                                return;
                            }
                            InputStream stream = getContext().getAssets().open("Firmware/" + firmwareFileToUse.name + ".bin");
                            ByteArrayOutputStream image = new ByteArrayOutputStream();
                            // An asset stream has no known length, so it is copied in 128-byte
                            // chunks into a growing buffer: a 300-byte image reads as 128, 128 and
                            // 44 bytes.
                            byte[] chunk = new byte[0x80];
                            int n;
                            while ((n = stream.read(chunk)) != -1)
                                image.write(chunk, 0, n);
                            buf = image.toByteArray();
                            stream.close();
                        }

                        // The dialog cannot be cancelled and its Close button stays invisible
                        // until the promise settles, so the user cannot leave mid-update; the
                        // screen is kept on for the same span.
                        final ProgressDialog progressDialog = new ProgressDialog(getContext());
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setTitle("Updating firmware");
                        progressDialog.setMessage("Updating...");
                        progressDialog.setCancelable(false);
                        progressDialog.setMax(100);
                        progressDialog.setProgress(0);
                        progressDialog.setIndeterminate(false);
                        progressDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Close", (DialogInterface.OnClickListener) null);
                        progressDialog.show();
                        progressDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.INVISIBLE);
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        // Negative progress values are skipped and errorMsg is not shown; a
                        // fraction of 0.4567 rounds to 46 of 100.
                        connection.updateFirmware(buf, new Callback3<Double, String, String>() {
                            @Override
                            public void call(final Double progress, final String progressMsg, String errorMsg) {
                                if (progress >= 0)
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.setProgress((int) Math.round(progress * 100));
                                            progressDialog.setMessage(progressMsg);
                                        }
                                    });
                            }
                        }).then(new DoneCallback() {
                            @Override
                            public void onDone(Object o) {
                                // The robot's version has changed, so the next rssiChanged
                                // re-reads the device info.
                                identified = false; // must re-initialize
                                if (refreshHandler != null)
                                    refreshHandler.post(rssiUpdater);

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                                        progressDialog.setMessage("Updated sucessfully");
                                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    }
                                });
                            }
                        }).fail(new FailCallback() {
                            @Override
                            public void onFail(final Object o) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                                        // The failure object's toString is the only detail shown
                                        // to the user.
                                        progressDialog.setMessage("Error during update:" + o.toString());
                                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    }
                                });
                                if (refreshHandler != null)
                                    refreshHandler.post(rssiUpdater);
                            }
                        });
                    } catch (IOException e) {
                        // Covers opening or reading the firmware file or asset; the user gets a
                        // short toast.
                        Logger.error("firmware update failed, IO Error...");
                        Toast.makeText(getContext(), "IO Error", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Close notifications need no action on this screen.
     */
    @Override
    public void requestClose() {

    }

    @Override
    public void doClose() {

    }

    /**
     * The parameter hides the field of the same name; rssi is read before posting, so the value
     * shown is the one current at callback time.
     */
    @Override
    public void rssiChanged(final AmicusRobotConnection connection) {
        if (!identified) {
            refreshConnectionData();
        }
        final int rssi = connection.getRssi();
        getAvailableActivity(new IActivityEnabledListener() {
            @Override
            public void onActivityEnabled(final FragmentActivity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        signalStrength.setSignalStrength(rssi);
                        signalStrength.invalidate();
                    }
                });
            }
        });
    }

    /**
     * The promise yields the robot's current corrections, which become calibrationData and are
     * shown; the screen stays on and the sample button is hidden until stopCalibration finishes.
     */
    private void startCalibration() {
        connection.startCalibration().done(new DoneCallback() {
            @Override
            public void onDone(Object o) {
                calibrationData = (CalibrationData) o;
                calibrating = true;

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            lblHeightValue.setText("" + calibrationData.trajectoryCorrection);
                            lblSpeedValue.setText("" + calibrationData.speedCorrection);
                            lblTopSpinValue.setText("" + calibrationData.spinCorrection);
                            lblSideSpinValue.setText("" + calibrationData.sideSpinCorrection);
                            btnCalibrationSample.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends the stop without waiting for the robot's answer.
     */
    private void stopCalibration(final boolean save) {
        stopCalibration(save, false);
    }

    /**
     * save tells the robot whether to keep the corrections; when the stop resolves the main
     * buttons return and the calibration view hides, and wait=true blocks up to 1 s for that
     * answer while ignoring interruption.
     */
    private void stopCalibration(final boolean save , boolean wait) {
        Promise promise = connection.stopCalibration(save).done(new DoneCallback() {
            @Override
            public void onDone(Object o) {
                calibrating = false;

                try {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    buttonsView.setVisibility(View.VISIBLE);
                                    btnCalibrationSample.setVisibility(View.VISIBLE);
                                    calibrateView.setVisibility(View.GONE);
                                } catch(Exception e) {
                                }
                            }
                        });
                    }
                } catch(Exception ex) {
                    // activity might be already closed
                }
            }
        });
        if (wait)
            try{
                promise.waitSafely(1000);
            } catch(InterruptedException ex) {
            }
    }

    /**
     * Buttons are told apart by reference, so each one must have been bound in onCreateView before
     * it can be clicked.
     */
    @Override
    public void onClick(View view) {
        if (view == btnCalibrationSample) {
            if (!calibrating) {
                startCalibration();
            }
        } else if (view == btnGoToPage2) {
            // The next-page button also starts calibration if none is active, so the adjustment
            // page always has a session behind it.
            if (!calibrating)
                startCalibration();
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        calibrationPage2.setVisibility(View.VISIBLE);
                        calibrationPage1.setVisibility(View.GONE);
                    }
                });
        } else if (view == btnCancelCalibration) {
            stopCalibration(false);
        } else if (view == btnSaveCalibration) {
            stopCalibration(true);
        } else {
            // Each correction button changes one field of the local copy by one and sends the
            // whole object; with speedCorrection at 3, a press on plus sends 4, and the labels are
            // repainted from the robot's reply in onDone.
            if (calibrationData != null) {
                if (view == btnSpeedDec) {
                    calibrationData.speedCorrection--;
                    connection.applyCalibrationCorrection(calibrationData).done(this);
                } else if (view == btnSpeedInc) {
                    calibrationData.speedCorrection++;
                    connection.applyCalibrationCorrection(calibrationData).done(this);
                } else if (view == btnHeightDec) {
                    calibrationData.trajectoryCorrection--;
                    connection.applyCalibrationCorrection(calibrationData).done(this);
                } else if (view == btnHeightInc) {
                    calibrationData.trajectoryCorrection++;
                    connection.applyCalibrationCorrection(calibrationData).done(this);
                } else if (view == btnSideSpinDec) {
                    calibrationData.sideSpinCorrection--;
                    connection.applyCalibrationCorrection(calibrationData).done(this);
                } else if (view == btnSideSpinInc) {
                    calibrationData.sideSpinCorrection++;
                    connection.applyCalibrationCorrection(calibrationData).done(this);
                } else if (view == btnTopSpinDec) {
                    calibrationData.spinCorrection--;
                    connection.applyCalibrationCorrection(calibrationData).done(this);
                } else if (view == btnTopSpinInc) {
                    calibrationData.spinCorrection++;
                    connection.applyCalibrationCorrection(calibrationData).done(this);
                }
            }
        }
    }


    /**
     * Only CalibrationData replies are used; the local copy is replaced with the robot's version,
     * so labels show what the robot accepted rather than the local guess.
     */
    @Override
    public void onDone(Object o) {
        if (o instanceof CalibrationData) {
            calibrationData = (CalibrationData)o;
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lblHeightValue.setText("" + calibrationData.trajectoryCorrection);
                        lblSpeedValue.setText("" + calibrationData.speedCorrection);
                        lblTopSpinValue.setText("" + calibrationData.spinCorrection);
                        lblSideSpinValue.setText("" + calibrationData.sideSpinCorrection);
                    }
                });
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop removes the listener; onCreateView added it before the first start, so it is
        // removed first to be added once.
        if (connection != null) {
            connection.remove(this);
            connection.add(this);
        }
    }

    /**
     * An active calibration is cancelled without saving and waited on for up to 1 s, so the stop
     * is sent before the listener is removed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (calibrating)
            stopCalibration(false, true);
        if (connection != null)
            connection.remove(this);
    }

    /**
     * Leaving the screen cancels calibration without waiting; the learn button's text serves as
     * the flag for an active learning session, which resets the label and disables the transmitter
     * with a 1 s wait.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (calibrating)
            stopCalibration(false);
        if (btnLearnRemote != null) {
            if (!btnLearnRemote.getText().equals(getString(R.string.title_learn_remote))) {
                btnLearnRemote.setText(getString(R.string.title_learn_remote));
                try {
                    connection.setRemoteState(AmicusTransmitterState.disabled, null).waitSafely(1000);
                } catch(Exception e) {
                }
            }
        }
    }

}
