/*
 * Runs the app's single screen: a four-tab bottom navigation whose tabs are fragments registered
 * with AmicusFragmentManager, a saved GamesList of exercises, and a shared robot connection
 * manager. onCreate builds the tabs, loads the saved games, runs one-time gameset migrations
 * tracked in preferences, starts the robot manager and imports any game file the launch intent
 * carries. The robot manager calls back on deviceConnecting, deviceConnected, deviceDisconnected
 * and deviceStateChanged; these update the robot tab icon, open or close the robot control
 * fragment and show toasts on the UI thread. Each change to the list is saved to one fixed file
 * name before the exercise list fragment is refreshed. The robot manager is static, so it outlives
 * a single activity instance until onDestroy destroys and clears it.
 */
package tt.butterfly.amicus;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationAdapter;
import com.crashlytics.android.Crashlytics;
import com.kcode.lib.UpdateWrapper;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;

import org.jdeferred.DoneCallback;

/**
 * Serves as the listener for every tab fragment and for the robot manager, so fragments and the
 * manager call back into this activity rather than into each other.
 */
public class MainActivity extends AppCompatActivity implements ExercisesFragment.OnListFragmentInteractionListener, InfoFragment.OnFragmentInteractionListener, RobotFragment.OnFragmentInteractionListener, ManualFragment.OnFragmentInteractionListener,AmicusRobotManagerConnectionListener {
    /**
     * Three states: null until the first connect or disconnect callback, then true or false.
     * deviceDisconnected shows its toast only when this was true, so a disconnect before any
     * connection stays silent.
     */
    private Boolean isConnected=null;
    private GamesList games=null;
    protected final AmicusBroadcastReceiver mReceiver=new AmicusBroadcastReceiver();
    /**
     * Request codes matched in onRequestPermissionsResult.
     */
    static final int BLE_PERMISSION=1,STORAGE_PERMISSION=2;
    public AmicusFragmentManager fragmentManager;
    private AHBottomNavigation navigation;
    /**
     * Set by getGameEditor and cleared by cancelEditor; while it is non-null, reselecting tab 0
     * asks the editor to close instead of switching tabs.
     */
    public ABaseFragment gameEditor=null;
    public RobotControlFragement robotEditor=null;
    /**
     * Static, so one manager serves every instance of this activity until onDestroy destroys it
     * and sets it back to null.
     */
    private static AmicusRobotManager robotManager=null;
    /**
     * Points to the most recently created instance, set in onCreate.
     */
    public static MainActivity activity=null;

    public MainActivity(){
    }

    /**
     * <p>Nyisson meg egy szerkesztőablakot</p>
     */
    public ABaseFragment getGameEditor(int index){
        // Returns null when no list is loaded. An index outside the list (for example -1 for a new
        // game) always gets ExerciseEditFragement, because isSequence is only checked for valid
        // indexes.
        if(games!=null) {
            if(index>=0 && index < games.count() && (games.getItem(index).isSequence())) {
                gameEditor = SequenceEditFragment.newInstance(games, index);
            }else{
                gameEditor = ExerciseEditFragement.newInstance(games, index);
            }
            // Remembered so onSaveInstanceState can reopen the same editor after the activity is
            // recreated.
            editedGameIndex=index;
            return gameEditor;
        }
        return null;
    }



    /**
     * <p>A high level game editor like interface</p>
     * @param index the index of the selected Game
     */
    @Override
    public void onListFragmentInteraction(int index) {
        if(games!=null) {
            // Opens the chosen editor on tab 0, above the exercise list.
            fragmentManager.openFragment((getGameEditor(index)),0)
                    .commit();
        }
    }

    /**
     * <p>Az Amicushoz tartozó szerkesztőt törli a kezelőknél és az uierőből</p>
     */
    public void cancelEditor(){
        // Removes the editor from tab 0 and resets the index to -1, so a later state save does not
        // reopen it.
        fragmentManager.closeFragment(0).commit();
        gameEditor=null;
        editedGameIndex=-1;
    }

    public AmicusRobotManager getRobotManager() {
        // Creates the manager on first use; initManager also registers this activity as a
        // listener.
        if(robotManager==null){
            initManager();
        }
        return robotManager;
    }

    /**
     * <p>Initialize the AmicusRobotManager</p>
     */
    public void initManager(){
        if(robotManager==null) {
            // The last connected robot comes from preferences, with an empty default when none was
            // stored, and is handed to the new BleAmicusRobotManager.
            SharedPreferences prefs =getPreferences(Context.MODE_PRIVATE);
            String last= prefs.getString(getString(R.string.pref_connected_robot),"");
            robotManager=new BleAmicusRobotManager(this,last);

        }
        // Runs on every call, even when the manager already exists, because onStop removes this
        // listener and onRestart comes back here to add it again.
        robotManager.add(this);
        // Enables automatic scanning and starts a scan only when scanning is stopped, so a scan
        // already running is not restarted.
        if(robotManager instanceof BleAmicusRobotManager) {
            ((BleAmicusRobotManager) robotManager).autoScan=true;
            if(((BleAmicusRobotManager) robotManager).mScanningState== BleAmicusRobotManager.ScanningState.stopped)
                ((BleAmicusRobotManager) robotManager).lookForPeripheral();
        }
    }

    // Blinks the robot tab icon while a connection is being established
    private Handler connectingHandler=null;
    /**
     * Flips between 0 and 1 on each tick to alternate the connected and connecting icons.
     */
    private int connectingState=0;
    /**
     * Reposts itself every 500 ms on connectingHandler until deviceConnected or deviceDisconnected
     * removes its callbacks. The icon change is posted to the UI thread, and the loop ends on its
     * own if navigation is null.
     */
    private Runnable connectingRunnable=new Runnable(){
        @Override
        public void run(){
            if(navigation!=null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (connectingState==0) {
                            navigation.getItem(1).setDrawable(R.drawable.ic_amicus_connected);
                            connectingState=1;
                        } else {
                            navigation.getItem(1).setDrawable(R.drawable.ic_amicus_connecting);
                            connectingState=0;
                        }
                        navigation.refresh();
                    }
                });
                connectingHandler.postDelayed(this,500);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the window.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        activity = this;
        // Called early: games is still null, so only editedGameIndex is restored here. The
        // framework's own call after onStart then restores the tab and reopens the editor, once
        // navigation and games exist.
        onRestoreInstanceState(savedInstanceState);
        setContentView(R.layout.activity_main);
        navigation = findViewById(R.id.navigation);


        fragmentManager = AmicusFragmentManager.getInstance(this);
        // Registers the four tab fragments with indexes 0 to 3, matching the bottom navigation
        // items that onTabSelected switches between.
        fragmentManager
                .addFragment(new ManualFragment(),3,0,false)
                .addFragment(new InfoFragment(),2,0,false)
                .addFragment(new RobotFragment(),1,0,false)
                .addFragment(new ExercisesFragment(),0,0,true)
               .commit();

        new AHBottomNavigationAdapter(this, R.menu.navigation).setupWithBottomNavigation(navigation);
        navigation.setOnTabSelectedListener(mOnNavigationItemSelectedListener);
        // Tab 0 is the exercise list.
        navigation.setCurrentItem(0);
        navigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        navigation.setHapticFeedbackEnabled(true);
        navigation.setNotificationBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.connectedNotificationColor));

        // Starts from the built-in games, then load() reads the saved list file.
        if(games==null) {
            games = new GamesList(Game.builtinGames());
            load();
        }
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.no_ble_support, Toast.LENGTH_SHORT).show();
        }

        // Passes 30000 as the updater's time, against 0 for a manual check.
        onCheckUpdate(30000);

        // The gameset level is stored as a string and is empty on first run.
        String lastGameset=getPreferences(Context.MODE_PRIVATE).getString(getString(R.string.pref_last_gameset),"");
        // With no level or a level below 3, the bundled gameset asset is imported and "4" is
        // stored straight away. Trace: empty, then import, then "4", so the level-4 step below is
        // skipped. A stored "3" skips the import and runs that step.
        if(lastGameset=="" || Integer.parseInt(lastGameset)<3) {
            try {
                games.load(getAssets().open("Gamesets/3.amicusgame"), true);
                reloadList();
                SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
                lastGameset = "4";
                editor.putString(getString(R.string.pref_last_gameset),lastGameset);
                editor.commit();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Migration for installs that stopped at gameset level 3. It adjusts one ball placement in
        // one built-in game, then records "4" so the step runs once. A missing exercise or ball is
        // silently ignored. A failed import above leaves no level, so it is skipped and the next
        // start tries the import again.
        if(!lastGameset.isEmpty() && Integer.parseInt(lastGameset)<4){
            for(Game game : games.items){
                if(game.uuid.toString().equals("337ca581-dd53-4a9e-9b99-8f26f4b5433e")){
                    try {
                        game.exercises.get(0).balls.get(1).place = 2;
                        // Saves the list and refreshes the changed row in the exercise list.
                        gamesChanged(games.indexOf(game), ExercisesFragment.ListChanges.changed);
                    }catch (Exception e){

                    }
                }
            }
            SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
            lastGameset = "4";
            editor.putString(getString(R.string.pref_last_gameset),lastGameset);
            editor.commit();
        }

        // Registers this activity and starts scanning, then sets the robot tab icon from the
        // current connection state.
        initManager();
        if (robotManager.isConnected()) {
            navigation.getItem(1).setDrawable(R.drawable.ic_amicus_connected);
        } else {
            navigation.getItem(1).setDrawable(R.drawable.ic_amicus);
        }
        navigation.refresh();

        // Imports a file the app was opened with at launch; onNewIntent does the same for later
        // intents.
        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_EDIT.equals(action)) {
            String type = intent.getType();
            if (type != null) {
                importIntent(intent);
            }
        }
    }

    /**
     * <p>Az AmicusBroadcastHandler indítása</p>
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only between onResume and onPause, where it is unregistered.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        registerReceiver(mReceiver, filter);
    }

    public void importIntent(final Intent intent){
        String type = intent.getType();
        // A generic binary stream is retyped from its display name. Example: "set.amicusgame", or
        // "downloadfile3.bin", becomes the game JSON type; any other name keeps octet-stream, and
        // nothing is imported.
        if ("application/octet-stream".equals(type)) {
            final Uri uri = intent.getData();
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int indexedname = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                String filename = null;
                if (indexedname >= 0) {
                    filename = cursor.getString(indexedname);
                    if ((filename.endsWith(".amicusgame")))
                        type = "application/vnd.butterfly.amicus.game.json";
                    else if (filename.endsWith(".bin") && filename.startsWith("downloadfile"))
                        type = "application/vnd.butterfly.amicus.game.json";
                }
                cursor.close();
            }
        }
        if ("application/vnd.butterfly.amicus.game.json".equals(type)){
            // Loads into a separate list so the user can approve first. An IOException is
            // swallowed, which leaves the list empty, so no approval is offered.
            final GamesList importedGames=new GamesList();
            try {
                importedGames.load(getContentResolver().openInputStream(intent.getData()),true);
            } catch (IOException e) {
            }
            if(importedGames.count()>0){
                // Appends only when the approval promise resolves; reloadList then saves the
                // merged list and refreshes the view.
                AmicusDialogs.approveImport(this,importedGames.count()).then(new DoneCallback() {
                    @Override
                    public void onDone(Object result) {
                        getGames().append(importedGames);
                        reloadList();
                    }
                });
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Same action and type check as in onCreate, for intents delivered to an instance that is
        // already running.
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_EDIT.equals(action)) {
            String type = intent.getType();
            if(type!=null)
                importIntent(intent);
        }
    }

    /**
     * <p>Az AmicusBroadcastHandler leállítása</p>
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Adds this listener back and restarts scanning after onStop removed it.
        initManager();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // While hidden, the activity drops the connection, turns automatic scanning off and stops
        // listening, so nothing reconnects in the background.
        if(robotManager!=null) {
            if (robotManager.isConnected()) {
                robotManager.disconnectCurrent();
            }
            if(robotManager instanceof BleAmicusRobotManager) {
                ((BleAmicusRobotManager) robotManager).autoScan=false;
            }
            robotManager.remove(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saves the list before teardown. The manager is destroyed and the static field is
        // cleared, so the next instance builds a fresh one.
        games.save(this, MainActivity.savePath());
        if(fragmentManager!=null)
            fragmentManager.destroy();
        if(gameEditor!=null)
            gameEditor.doClose();
        if(robotManager!=null) {
            if (robotManager.isConnected()) {
                robotManager.disconnectCurrent();
            }
            robotManager.remove(this);
            robotManager.destroy();
            robotManager=null;
        }
    }

    /**
     * Saves the whole list on each change, then tells the list fragment which row changed. When
     * that fragment's adapter does not exist yet, only the save happens.
     */
    public void gamesChanged(int index, ExercisesFragment.ListChanges changed) {
        final int changedItem=index;
        final ExercisesFragment.ListChanges listChanged=changed;
        games.save(this, MainActivity.savePath());
        Fragment list=fragmentManager.getFragment(0,0);
        if(list instanceof ExercisesFragment){
            if(((ExercisesFragment) list).fastAdapter!=null) {
                ((ExercisesFragment) list).listChanged(changedItem,listChanged);
            }
        }

    }

    public void reloadList() {
        games.save(this, MainActivity.savePath());
        Fragment list=fragmentManager.getFragment(0,0);
        if(list instanceof ExercisesFragment){
            if(((ExercisesFragment) list).fastAdapter!=null) {
                ((ExercisesFragment) list).reloadList();
            }
        }
    }
    /**
     * A relative file name, resolved by GamesList save and load against this context.
     */
    private static String savePath(){
        return "games_list.json";
    }
    public void load() {
        games.load(this,savePath());
    }

    public GamesList getGames() {
        // Builds the list the same lazy way as onCreate, for callers that arrive before it.
        if(games==null) {
            games = new GamesList(Game.builtinGames());
            load();
        }
        return games;
    }

    public void doRestart() {
        // Starts a fresh task from the launch intent, then ends the process, so static state such
        // as robotManager and activity starts over.
        Intent mStartActivity = Intent.makeRestartActivityTask(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent());
        startActivity(mStartActivity);
        Runtime.getRuntime().exit(0);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * -1 means no editor is open.
     */
    private int editedGameIndex=-1;

    /**
     * <p>Az alkalmazás pillanatnyi állapotának mentése, amikor a program háttérbe kerül.</p>
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The tab and the editor index are all that is kept; the games themselves are already
        // saved to file.
        outState.putInt("tabSelected",navigation.getCurrentItem());
        outState.putInt("editedGameIndex",editedGameIndex);
    }

    /**
     * <p>Az alkalmazás pillanatnyi állapotának visszatöltése, amikor az alkalmazás háttérből előrekerül.</p>
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Works only with a saved bundle; an index above -1 reopens that game's editor through the
        // normal list path.
        if(savedInstanceState!=null) {
            super.onRestoreInstanceState(savedInstanceState);
            if(navigation!=null)
                navigation.setCurrentItem(savedInstanceState.getInt("tabSelected"));
            editedGameIndex=savedInstanceState.getInt("editedGameIndex");
            if(editedGameIndex>-1)
                onListFragmentInteraction(editedGameIndex);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only the first result is checked, since each request asks for one permission group.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            // A BLE grant retries the scan that needed it; a denial only shows a toast.
            case BLE_PERMISSION: {
                if (granted) {
                    if (robotManager instanceof BleAmicusRobotManager) {
                        ((BleAmicusRobotManager) robotManager).lookForPeripheral();
                    }
                } else {
                    Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // A storage grant continues a firmware update only when a robot is connected and the
            // robot control fragment is open.
            case STORAGE_PERMISSION:{
                if(granted){
                    if (robotManager.isConnected()) {
                        if (robotManager instanceof BleAmicusRobotManager) {
                            if(robotEditor!=null)
                                robotEditor.updateFirmware();
                        }
                    }
                }
                break;
            }
        }
    }

    public boolean hasOwnersManual() {
        return hasOwnersManual;
    }


    /**
     * Holds the file path picked in onActivityResult.
     */
    String newExerciseVideo=null;
    @Override
    public void onRobotFragmentInteraction(AmicusRobotConnection connection) {
        // Opens robot control for this connection on tab 1, above RobotFragment.
        robotEditor=RobotControlFragement.newInstance(connection);
        fragmentManager.openFragment(robotEditor,1).commit();
    }

    private AHBottomNavigation.OnTabSelectedListener mOnNavigationItemSelectedListener = new AHBottomNavigation.OnTabSelectedListener() {
        @Override
        public boolean onTabSelected(int index, boolean wasSelected) {
            // Handles only tabs 0 to 3; false tells the navigation that any other index is not
            // selected.
            if(index>=0 && index<4) {
                // Reselecting the exercise tab while an editor is open asks the editor to close
                // instead of switching.
                if (index == 0 && gameEditor != null && wasSelected) {
                    gameEditor.requestClose();
                } else {
                    // A robot control fragment left over after a disconnect is closed before tab 1
                    // is shown.
                    if (!getRobotManager().isConnected() && index == 1 && robotEditor != null) {
                        robotEditor = null;
                        fragmentManager.closeFragment(1).commit();
                    }
                    fragmentManager.switchFragment(index).commit();
                }
                return true;
            }
            return false;
        }
    };


    @Override
    public void deviceConnected(AmicusRobotConnection connection) {
        // Stops the blinking connecting icon.
        if(connectingHandler!=null) {
            connectingHandler.removeCallbacksAndMessages(null);
            connectingHandler=null;
        }
        if(isConnected==null)
            isConnected=new Boolean(true);
        else
            isConnected=true;
        final AmicusRobotConnection robotConnection=connection;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (navigation != null) {
                    navigation.getItem(1).setDrawable(R.drawable.ic_amicus_connected);
                    navigation.refresh();
                    // Opens robot control automatically only when the robot tab is the one
                    // showing.
                    if (navigation.getCurrentItem() == 1) {
                        onRobotFragmentInteraction(robotConnection);
                    }
                }
                Toast.makeText(getApplicationContext(), R.string.amicus_connected, Toast.LENGTH_LONG).show();

            }
        });
    }

    @Override
    public void deviceConnecting() {
        // Only one handler exists at a time, so repeated connecting callbacks while the icon
        // blinks are ignored.
        if(connectingHandler==null) {
            connectingHandler = new Handler();
            connectingState=0;
            connectingHandler.post(connectingRunnable);
        }
    }

    @Override
    public void deviceDisconnected(AmicusRobotConnection connection) {
        // Skipped while finishing, so no UI update or reconnect scan runs during shutdown.
        if(!isFinishing()) {
            if(connectingHandler!=null) {
                connectingHandler.removeCallbacksAndMessages(null);
                connectingHandler=null;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(navigation!=null) {
                        navigation.getItem(1).setDrawable(R.drawable.ic_amicus);
                        navigation.refresh();
                        if (navigation.getCurrentItem() == 1 && robotEditor != null) {
                            fragmentManager.closeFragment(1).commit();
                            robotEditor = null;
                        }
                    }
                    // Toasts only on a change from true to false; a null state just becomes false.
                    if(isConnected!=null) {
                        if(isConnected)
                            Toast.makeText(getApplicationContext(), R.string.amicus_disconnected, Toast.LENGTH_LONG).show();
                        isConnected=false;
                    }
                    else{
                        isConnected=new Boolean(false);
                    }
                }
            });
            //Wait for reconnect
            if (robotManager!=null && robotManager instanceof BleAmicusRobotManager) {
                ((BleAmicusRobotManager) robotManager).lookForPeripheral();
            }
        }
    }

    @Override
    public void deviceStateChanged(AmicusMode oldMode, AmicusMode newMode, byte error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A permanent ball jam shows a toast; otherwise error 64 opens the error dialog,
                // and other errors show nothing.
                if(newMode.mode==AmicusMode.ballJammedPermanentlyPlayDisabled){
                    Toast.makeText(getApplicationContext(),R.string.robot_error_title,Toast.LENGTH_LONG).show();
                }else if(error==64) {
                    AmicusDialogs.amicusErrorDialog(MainActivity.this,newMode,(byte) 64);
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is the video picker result, kept apart from the permission codes. The
        // path is read from the "_data" column, and any failure leaves newExerciseVideo unchanged.
        if(requestCode==2 && data!=null) {
            try {
                Uri uri = data.getData();
                String[] projection = {"_data"};
                Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null) {
                    try {
                        int columnIndex = cursor.getColumnIndexOrThrow("_data");
                        cursor.moveToFirst();
                        newExerciseVideo = cursor.getString(columnIndex);
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public void onReportIssue(View view) {
        // Becomes "name.code": for example, 1.2 and 15 give "1.2.15". It stays "Unknown" when the
        // lookup fails.
        String versionName="Unknown";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName+"."+
                    String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
        }
        String messageLog="";
        try{
            // Log lines are joined with "\n\r"; any failure leaves the log empty.
            messageLog= TextUtils.join("\n\r", Logger.instance.messages);
        }catch (Exception e){

        }
        // SENDTO with a mailto URI offers only email apps, and the activity starts only if one
        // resolves.
        Intent intent=new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL,new String[]{"support@vendor.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT,"Amicus error report");
        intent.putExtra(Intent.EXTRA_TEXT,"Version:"+versionName+"\n\rLog:"+messageLog);
        if(intent.resolveActivity(getPackageManager())!=null)
            startActivity(intent);
    }

    public void onOpenSupport(View view) {
        // Opens the support page with ACTION_VIEW.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/amicus")));
    }

    /**
     * <p>Elindítja az applikáció frissítés kereső szolgáltatását.</p>
     */
    public void onCheckUpdate(View view) {
        // Time 0 is used for a check the user starts by hand.
        onCheckUpdate(0);
    }

    public void onCheckUpdate() {
        onCheckUpdate(0);
    }

    public void onCheckUpdate(int time) {
        // The updater runs only for channels other than playStore, and "debug" picks its own
        // release feed.
        String channelName = "playStore";

        if(!channelName.contentEquals("playStore")) {
            String updateJson = "http://updates.example/amicus/releases.json";
            if (channelName.contentEquals("debug"))
                updateJson = "http://updates.example/amicus/debug.json";
            new UpdateWrapper.Builder(getApplicationContext())
                    .setTime(time)
                    .setNotificationIcon(R.mipmap.ic_launcher)
                    .setUrl(updateJson)
                    .setIsShowToast(true)
                    .build().start();
        }
    }

    private boolean hasOwnersManual=false;
}
