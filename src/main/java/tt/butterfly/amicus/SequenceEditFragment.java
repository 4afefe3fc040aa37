/*
 * Edits one sequence, a game of up to ten exercises drawn as table previews, and plays it on a
 * robot through the shared connection. newInstance and doCancel build the working copy in game
 * from the games list, and edits to it only reach the list through doSave or doSaveAs. setViewMode
 * switches between the description area and the play controller, and doStartPlay and doStopPlay
 * drive the shared Player in play mode. The connection-listener callbacks keep connection,
 * playSettings.connection and the player logic pointed at the current robot, and they turn remote
 * key codes into play, speed and stop actions. Editing actions set windowDirty and clear
 * isDownloaded, so closing asks to save and the next play uploads the sequence again.
 */
package tt.butterfly.amicus;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentedControl;
import segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column.SegmentViewHolder;
import segmented_control.widget.custom.android.com.segmentedcontrol.listeners.OnSegmentSelectedListener;

import tt.butterfly.amicus.Callback.Callback;
import tt.butterfly.amicus.Widgets.SliderWithNumbers;
import tt.butterfly.amicus.Widgets.TablePreviewView;

public class SequenceEditFragment extends ABaseFragment implements View.OnClickListener,
        View.OnLongClickListener,
        AmicusRobotManagerConnectionListener,
        OnBallPlayListener,
        MenuItem.OnMenuItemClickListener,
        PopupMenu.OnMenuItemClickListener {
    /**
     * viewMode starts as UnknownMode, so the first setViewMode(ViewMode) in onStart always differs
     * and applies. setViewMode ignores UnknownMode, so doStopPlay(UnknownMode) stops the player
     * without touching the layout.
     */
    private static final int ViewMode = 0;
    private static final int PlayMode = 2;
    private static final int UnknownMode = -1;
    /**
     * Working copy of the edited game; newInstance, doCancel and onActivityCreated create it with
     * new Game(...), and doSave hands the list a further new Game(game).
     */
    private Game game;
    /**
     * Position of the game in the games list; a negative value means the game is not in the list
     * yet, and doSave then goes through doSaveAs, which appends it and sets this index.
     */
    private int gameIndex = 0;

    ConstraintLayout descriptionArea;
    ConstraintLayout playController ;

    TextView description;
    Button playButton, stopButton,btnPlayVideo,btnResetHead;

    /**
     * One preview per exercise slot; onCreateView binds slot i to the view with id
     * sequenceTablePreview(i+1).
     */
    TablePreviewView[] tablePreviewView = new TablePreviewView[10];
    Button playCycleButton;
    ToggleButton playShuffleButton;
    ToggleButton tglCycle, tglRandom;
    TextView txtPlayStatus;
    Toolbar toolbar;
    /**
     * Set to Player.shared by doStartPlay and cleared only when a stop succeeds, so a non-null
     * value means a play was started and not yet confirmed stopped.
     */
    private Player player = null;
    /**
     * Rebuilt from connection and game.exercises each time setViewMode switches into PlayMode,
     * then handed to the player by doStartPlay.
     */
    private PlayerLogic playerLogic = null;
    MenuItem saveMenu;
    AmicusRobotManager connectionManager = null;
    AmicusRobotConnection connection = null;
    /**
     * Holds the delayed connection-lost check posted by deviceDisconnected; deviceConnected clears
     * it.
     */
    private Handler disconnectWatcher = new Handler();

    /**
     * Created in onCreateView and shared with the player; both speed sliders, the cycle popup and
     * the random toggles write into it.
     */
    private PlaySettingsOnConnection playSettings = null;
    private int viewMode = UnknownMode;
    /**
     * Set by any edit, cleared by a save or a revert; requestClose asks to save only when it is
     * set.
     */
    private boolean windowDirty = false;
    /**
     * True once the player has uploaded the current sequence; doStartPlay then starts without a
     * download or progress dialog, and every structural edit resets it.
     */
    private boolean isDownloaded = false;
    /**
     * Time of the last play started by the remote key, used to ignore repeats within one second.
     */
    private long lastActionMs = 0;
    private int ballsPerMin = 40;
    /**
     * Index of the preview whose ball is highlighted, or -1 for none; onBallPlay moves it and
     * leaving play mode clears it.
     */
    private int lastPlayedTable = 0;
    /**
     * Slot picked by a long press, read later by the table popup menu actions in onMenuItemClick.
     */
    private int selectedTable=-1;

    /**
     * Two sliders, one in each mode's panel, kept in step so the speed looks the same in both
     * layouts.
     */
    SliderWithNumbers playBallsPerMin,viewBallsPerMin;


    /**
     * Example: index 3 copies item 3 of games into the new fragment; a negative index gives an
     * empty game with name "", which doSave will append as a new entry.
     */
    public static SequenceEditFragment newInstance(GamesList games, int index) {

        SequenceEditFragment f = new SequenceEditFragment();
        f.gameIndex = index;
        if (f.gameIndex >= 0) {
            f.game = new Game(games.getItem(index));
        } else {
            f.game = new Game("");
        }
        return f;
    }

    /**
     * The field is assigned at once, but the layout change runs through runOnUiThread; without an
     * activity only the field changes. Example: going from ViewMode to PlayMode builds a new
     * SequencePlayerLogic, syncs the cycle and random controls, hides the save item and shows the
     * play controller.
     */
    private void setViewMode(final int mode){
        if(mode==UnknownMode){ return;}
        if(mode!=viewMode){
            if(getActivity()!=null) {
                getActivity().runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        if (mode == PlayMode){
                            playerLogic = new SequencePlayerLogic(connection,game.exercises);
                            updateRandomSettingsLabel();
                            updateCycleSettingsLabel();
                        }else{
                            // lastPlayedTable may be -1, so the bounds check keeps the highlight
                            // reset from indexing outside the array.
                            if(lastPlayedTable>=0 && lastPlayedTable<tablePreviewView.length){
                                tablePreviewView[lastPlayedTable].setPlaying(-1);
                            }
                            lastPlayedTable = -1;
                        }
                        if(saveMenu!=null){
                            saveMenu.setVisible(mode!=PlayMode);
                        }
                        // Clears any cycle status text left over from the previous mode.
                        txtPlayStatus.setText("");
                        descriptionArea.setVisibility(mode==ViewMode ? View.VISIBLE:View.GONE);
                        playController.setVisibility(mode==PlayMode ? View.VISIBLE:View.GONE);
                    }
                });
            }
            viewMode = mode;
        }
    }

    private void markDirty(){
        markDirty(true);
    }

    /**
     * Only the flag changes; the save menu stays as it is.
     */
    private void markDirty(boolean dirty){
        windowDirty = dirty;
    }

    /**
     * Discards edits by copying the stored game again, or a blank one for a new game, then redraws
     * the previews and forces the next play to upload again.
     */
    private void doCancel(){
        windowDirty = false;
        if (gameIndex >= 0) {
            game = new Game(getGames().getItem(gameIndex));
        } else {
            game = new Game("");
        }
        loadExercises();
        isDownloaded = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void deviceConnecting(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Builds all views, wires listeners, registers with the robot manager, fills the title,
        // description and previews from game, and prepares playSettings with random mode off.
        View contentView = inflater.inflate(R.layout.activity_sequence_edit, container, false);

        toolbar = contentView.findViewById(R.id.toolbar);
        description = contentView.findViewById(R.id.description);
        // Tapping the description edits name and description in a dialog; the result only changes
        // the working copy and marks it dirty.
        description.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getActivity()!=null) {
                    AmicusDialogs.editGameProperties(getActivity(), game.name, game.description, null).done(new DoneCallback() {
                        @Override
                        public void onDone(Object result) {
                            GameProperties p = (GameProperties) result;
                            game.name = p.title;
                            game.description = p.description;
                            description.setText(game.description);
                            getActivity().setTitle(game.name);
                            markDirty();
                        }
                    });
                }
            }
        });

        // The ids are looked up by name, so the layout must define sequenceTablePreview1 through
        // sequenceTablePreview10, or findViewById returns null for that slot.
        for(int i=1;i<=10;i++) {
            final int resID = contentView.getResources().getIdentifier("sequenceTablePreview"+i, "id", contentView.getContext().getPackageName());
            tablePreviewView[i-1] = contentView.findViewById(resID);
            tablePreviewView[i-1].setOnClickListener(this);
            tablePreviewView[i-1].setOnLongClickListener(this);
        }

        txtPlayStatus = contentView.findViewById(R.id.txtPlayStatus);
        playBallsPerMin = contentView.findViewById(R.id.playBallsPerMin);
        // Either slider writes the speed into playSettings and ballsPerMin; only a user move is
        // copied to the other slider.
        playBallsPerMin.setOnChangeListener(new SliderWithNumbers.OnSliderChangeListener(){
            @Override
            public void onSliderChanged(SliderWithNumbers slider, int progress, int value, boolean fromUser) {
                playSettings.setBallPerMin(value);
                ballsPerMin = value;
                if(fromUser){
                    viewBallsPerMin.setValue(value);
                }
            }

            @Override
            public void onStartTrackingTouch(SliderWithNumbers slider) {

            }

            @Override
            public void onStopTrackingTouch(SliderWithNumbers slider) {

            }
        });
        viewBallsPerMin = contentView.findViewById(R.id.viewBallsPerMin);
        viewBallsPerMin.setOnChangeListener(new SliderWithNumbers.OnSliderChangeListener(){
            @Override
            public void onSliderChanged(SliderWithNumbers slider, int progress, int value, boolean fromUser) {
                playSettings.setBallPerMin(value);
                ballsPerMin = value;
                if(fromUser){
                    playBallsPerMin.setValue(value);
                }
            }

            @Override
            public void onStartTrackingTouch(SliderWithNumbers slider) {

            }

            @Override
            public void onStopTrackingTouch(SliderWithNumbers slider) {

            }
        });
        playButton = contentView.findViewById(R.id.btnPlay);
        stopButton = contentView.findViewById(R.id.btnStop);
        btnResetHead = contentView.findViewById(R.id.btnResetHead);
        btnPlayVideo = contentView.findViewById(R.id.btnPlayVideo);
        playCycleButton = contentView.findViewById(R.id.playCycleButton);
        playShuffleButton = contentView.findViewById(R.id.playShuffleButton);
        tglCycle = contentView.findViewById(R.id.tglCycle);
        tglRandom = contentView.findViewById(R.id.tglRandom);
        playButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        btnResetHead.setOnClickListener(this);
        btnPlayVideo.setOnClickListener(this);
        playCycleButton.setOnClickListener(this);
        playShuffleButton.setOnClickListener(this);
        tglCycle.setOnClickListener(this);
        tglRandom.setOnClickListener(this);

        descriptionArea = contentView.findViewById(R.id.descriptionArea);
        playController  = contentView.findViewById(R.id.playController);

        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Registers for connect, disconnect and state callbacks; onStart registers again and
        // onStop removes it.
        connectionManager = getRobotManager();
        connectionManager.add(this);

        // On re-creation the saved index and mode are restored here before the views are filled
        // from game.
        if(savedInstanceState!=null){
            onActivityCreated(savedInstanceState);
        }

        // Title, description and video come from the working copy in game, which a new game
        // (gameIndex -1) has too.
        getActivity().setTitle(game.name);
        description.setText(game.description);
        // The video button is shown only when the working copy names a video; btnPlayVideo itself
        // reads the video from the stored list item.
        btnPlayVideo.setVisibility(game.video!=null ? View.VISIBLE : View.GONE);
        loadExercises();

        // A freshly built view has never uploaded this sequence, so the first play downloads it.
        isDownloaded = false;

        // playSettings is created after the slider listeners are attached, so the listeners must
        // not fire before this point.
        playSettings = new PlaySettingsOnConnection();
        playSettings.ballPerMin = ballsPerMin;
        // Random mode starts disabled; only the type flag is set, both place flags are cleared.
        playSettings.randomMode.typeRND=true;
        playSettings.randomMode.placernd = false;
        playSettings.randomMode.placeRND = false;
        playSettings.randomMode.enabled=false;
        if(connection!=null){
            playSettings.connection = connection;
        }

        // Both sliders start at the settings value, which is ballsPerMin (40 unless changed
        // earlier).
        playBallsPerMin.setValue(playSettings.getBallPerMin());
        viewBallsPerMin.setValue(playSettings.getBallPerMin());

        return contentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // Only the mode and index are kept; onActivityCreated rebuilds game from the list when the
        // field is null.
        outState.putInt("viewMode",viewMode);
        outState.putInt("gameIndex", gameIndex);
        super.onSaveInstanceState(outState);
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(savedInstanceState!=null){
            gameIndex = savedInstanceState.getInt("gameIndex");
            if(this.game==null){
                this.game = gameIndex >= 0 ? new Game(getGames().getItem(gameIndex)) : new Game("");
            }
            setViewMode(savedInstanceState.getInt("viewMode"));
        }
    }
    @Override
    public void onStart(){
        super.onStart();
        if(connectionManager!=null) {
            connectionManager.add(this);
        }
        setViewMode(ViewMode);
    }

    @Override
    public void onStop(){
        super.onStop();
        if(connectionManager!=null) {
            connectionManager.remove(this);
        }
    }
    @Override
    public void onResume(){
        super.onResume();
        if(connection!=null && connection.isConnected()){
            try{connection.setRemoteState(AmicusTransmitterState.messageOnly,null);}catch (Exception ex){};
        }
    }
    @Override
    public void onPause(){
        super.onPause();
        if(viewMode==PlayMode) {
            doStopPlay(ViewMode,AmicusTransmitterState.disabled);
        }
        if(connection!=null && connection.isConnected()){
            try{connection.setRemoteState(AmicusTransmitterState.disabled,null);}catch (Exception ex){};
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        menu.clear();
        inflater.inflate(R.menu.game_edit,menu);
        saveMenu = menu.findItem(R.id.menu_item_save);
        saveMenu.setVisible(viewMode!=PlayMode);
        saveMenu.setOnMenuItemClickListener(this);
        super.onCreateOptionsMenu(menu,inflater);
    }
    /**
     * For each of the ten slots, computes where every ball of that exercise lands and hands those
     * points to the preview. Slots past the exercise count, with no ball data or with zero balls
     * get an empty point array. The size lookup catches ArrayIndexOutOfBoundsException, so a slot
     * index past the stored exercises counts as zero balls.
     */
    private void loadExercises(){
        for (int i = 0; i < 10; i++) {
            int c;
            try {
                c = game.ballsData(i).balls.size();
            } catch (ArrayIndexOutOfBoundsException ex) {
                c = 0;
            }
            if (i < game.exerciseCount() && game.ballsData(i) != null && game.ballCount(i) > 0) {
                if (c > 0) {
                    tablePreviewView[i].points = new Vector3[c];
                    for (int ix = 0; ix < c; ix++) {
                        BallData b = game.ballsData(i).balls.get(ix);
                        // Each ball gets its own spin axis and waypoint list; calc_spin_axis fills
                        // spinAxis and its return value is passed on to calculate_end_point with
                        // the ball's start velocity.
                        Vector3 spinAxis = new Vector3();
                        ArrayList<Vector3> waypoints = new ArrayList<Vector3>();
                        double dtb = Physics.calc_spin_axis(Physics.spin_rpm(b), 0.0, spinAxis);
                        tablePreviewView[i].points[ix] = Simulator.calculate_end_point(Physics.start_velocity(b), spinAxis, dtb, waypoints);
                    }
                }else{
                    tablePreviewView[i].points = new Vector3[0];
                }
            }else{
                tablePreviewView[i].points = new Vector3[0];
            }
            // Redraws the preview even when its points are empty, so removed exercises disappear.
            tablePreviewView[i].invalidate();
        }
    }
    /**
     * Switches to play mode, then on the UI thread hands the shared Player the logic, settings and
     * this fragment as ball listener and starts it. Both steps go through runOnUiThread from the
     * same thread in this order, so the logic built by setViewMode is in place before it is passed
     * to the player. The blocking dialog appears only when a download is needed.
     */
    private void doStartPlay(){
        setViewMode(PlayMode);
        if(getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final ProgressDialog progressDialog = new ProgressDialog(getContext());
                    progressDialog.setTitle( getString(R.string.please_wait));
                    progressDialog.setMessage(getString( R.string.downloading_sequence));
                    progressDialog.setCancelable(false);
                    progressDialog.setIndeterminate(true);

                    if (!isDownloaded) {
                        progressDialog.show();
                    }
                    player = Player.shared;
                    player.activity = getActivity();
                    player.playerLogic = playerLogic;
                    player.settings = playSettings;
                    player.setOnBallPlayListener(SequenceEditFragment.this);
                    // start(true) asks for an upload; on success the sequence counts as downloaded
                    // and the remote gets control, waiting at most 1000 ms, with failures ignored.
                    player.start(!isDownloaded).done(new DoneCallback() {
                        @Override
                        public void onDone(Object result) {
                            isDownloaded = true;
                            try{
                                connection.setRemoteState(AmicusTransmitterState.canControl,null).waitSafely(1000);
                            }catch (Exception ex){};

                            if(getActivity()!=null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        progressDialog.dismiss();
                                    }
                                });
                            }
                        }
                    }).fail(new FailCallback() {
                        @Override
                        public void onFail(Object result) {
                            if(getActivity()!=null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }
    }
    /**
     * Overload chain defaults: ViewMode, no callback, one retry, and messageOnly as the remote
     * state afterwards.
     */
    private void doStopPlay(){
        doStopPlay(ViewMode);
    }
    private void doStopPlay(int newViewMode) {
        doStopPlay(newViewMode, null,1);
    }
    /**
     * Used by onPause to leave the remote disabled instead of message-only.
     */
    private void doStopPlay(int newViewMode,AmicusTransmitterState state){
        doStopPlay(newViewMode, null,1,state);
    }
    private void doStopPlay(int newViewMode,DoneCallback callback){
        doStopPlay(newViewMode, callback,1);
    }
    private void doStopPlay(int newViewMode, DoneCallback callback,int retries){
        doStopPlay(newViewMode, callback,retries,AmicusTransmitterState.messageOnly);
    }
    /**
     * When a player exists, it is asked to stop; on success the mode changes, player is cleared
     * and the remote state is set. Without a player the mode changes at once. The callback runs
     * right after the stop request is made, without waiting for its result.
     */
    private void doStopPlay(final int mode,final DoneCallback callback,final int retryCount,final AmicusTransmitterState state){
        final int newViewMode = mode;
        final Semaphore mutex = new Semaphore(0);
        if(player!=null) {
            player.stop()
                    .then(new DoneCallback() {
                        @Override
                        public void onDone(Object result) {
                            setViewMode(newViewMode);
                            player = null;
                            mutex.release();

                            try{
                                connection.setRemoteState(state,null);
                            }catch (Exception ex){};

                        }
                    }).fail(new FailCallback() {
                @Override
                public void onFail(Object result) {
                    // Example: retryCount 1 makes one more attempt with 0, and a second failure
                    // ends the retries; the retry goes through the overload that supplies
                    // messageOnly as the remote state.
                    int currentRetryCount = retryCount;
                    if (currentRetryCount > 0){
                        doStopPlay(mode,callback,--currentRetryCount);
                    }
                }
            });
        }else{
            mutex.release();
            setViewMode(newViewMode);
        }
        if(callback!=null){
            callback.onDone(null);
        }
    }
    /**
     * Example: an enabled cycle of play 20 and pause 10 gives the label "Cycle:\n20 / 10" and
     * checks tglCycle; a disabled cycle shows "Cycle:\noff" and clears the status text.
     */
    private void updateCycleSettingsLabel(){
        if(playSettings==null){ return;}
        String label;
        if(playSettings.getCycle().enabled){
            label = "Cycle:\n" + playSettings.getCycle().play + " / " + playSettings.getCycle().pause;
            tglCycle.setChecked(true);
        }else{
            label = "Cycle:\noff";
            txtPlayStatus.setText("");
            tglCycle.setChecked(false);
        }
        playCycleButton.setText(label);
    }
    /**
     * Keeps the shuffle button and the random toggle showing the same state as
     * playSettings.randomMode.enabled.
     */
    private void updateRandomSettingsLabel(){
        if(playSettings==null){ return;}
        if(!playSettings.randomMode.enabled){
            playShuffleButton.setChecked(false);
            tglRandom.setChecked(false);
        }else{
            playShuffleButton.setChecked(true);
            tglRandom.setChecked(true);
        }
    }
    @Override
    public void requestClose(){
        if(windowDirty){
            if(player!=null && player.isPlayingOrInPause){
                doStopPlay(UnknownMode);
            }
            if(getActivity()!=null) {
                AmicusDialogs.saveGame(getActivity(),
                    new Callback<Void>() {
                        @Override
                        public void call(Void value) {
                            doSave(true);
                        }
                    }, new Callback<Void>() {
                        @Override
                        public void call(Void value) {
                            doClose();
                        }
                    },
                    null);
            }
        }else{
            doClose();
        }
    }
    @Override
    public void doClose(){
        if(player!=null && player.isPlayingOrInPause){
            doStopPlay(UnknownMode);
        }
        if(connection!=null && connection.isConnected()){
            try{connection.setRemoteState(AmicusTransmitterState.disabled,null);}catch (Exception ex){};
        }
        if(getActivity()!=null) {
            getMainActivity().cancelEditor();
        }
    }
    public void doSave(){
        doSave(false);
    }
    /**
     * A new game goes through doSaveAs; otherwise a copy replaces the list entry, the list is told
     * it changed, and the dirty flag is cleared before an optional close.
     */
    public void doSave(boolean close) {
        if (gameIndex == -1) {
            doSaveAs(close);
        } else {
            getGames().setItem(gameIndex, new Game(game));
            getMainActivity().gamesChanged(gameIndex, ExercisesFragment.ListChanges.changed);
            markDirty(false);
            if (close) {
                doClose();
            }
        }
    }
    private void doSaveAs(){
        doSaveAs(false);
    }
    /**
     * Asks for a name and description, then gives the working copy a fresh random UUID so the
     * appended entry is distinct from the one it came from. Example: with 5 games in the list, the
     * copy is appended and gameIndex becomes 4, so later saves overwrite that new entry. Close
     * happens only after the dialog completes.
     */
    private void doSaveAs(final boolean close){
        if(getActivity()!=null) {
            AmicusDialogs.editGameProperties(getActivity(), game.name, game.description, null).done(new DoneCallback() {
                @Override
                public void onDone(Object result) {
                    GameProperties p = (GameProperties) result;
                    game = new Game(game);
                    game.name = p.title;
                    game.description = p.description;
                    game.uuid = UUID.randomUUID();
                    description.setText(game.description);
                    getActivity().setTitle(game.name);
                    getGames().append(new Game(game));
                    gameIndex = getGames().count() - 1;
                    getMainActivity().gamesChanged(gameIndex, ExercisesFragment.ListChanges.added);
                    markDirty(false);
                    if (close) {
                        doClose();
                    }
                }
            });
        }
    }
    @Override
    public void onClick(View v) {
        v.setEnabled(false);
        if(v instanceof TablePreviewView){
            // A tap on a preview ends any play and, when the slot holds an exercise, opens the
            // exercise editor for that game index and slot; empty slots do nothing else.
            for (int i = 0; i < 10; i++){
                if (v == tablePreviewView[i]){
                    if(viewMode==PlayMode){
                        doStopPlay();
                    }
                    if(i < game.exerciseCount()) {
                        getMainActivity().gameEditor = ExerciseEditFragement.newInstance(getGames(), this.gameIndex, i);
                        getMainActivity().fragmentManager.openFragment(getMainActivity().gameEditor, 0).commit();
                    }
                }
            }
        }else if(v == playButton){
            // Play starts only when there is at least one exercise; otherwise a short toast is
            // shown.
            if (game.exerciseCount() > 0) {
                v.setEnabled(false);
                setViewMode(PlayMode);
                doStartPlay();
                v.setEnabled(true);
            } else {
                Toast.makeText(getActivity(), "No exercise to play!", Toast.LENGTH_SHORT).show();
            }
        }else if (v == stopButton) {
            doStopPlay(ViewMode);
        }else if(v == btnPlayVideo){
            // The video name is read from the stored list item and resolved as a raw resource to
            // an android.resource URI for the player activity.
            if (gameIndex >= 0 && getGames().getItem(gameIndex).video!=null) {
                String path = "android.resource://" + getActivity().getPackageName() + "/" + getResources().getIdentifier(getGames().getItem(gameIndex).video, "raw", getActivity().getPackageName());
                Intent intent = new Intent(getActivity(), VideoPlayer.class);
                intent.putExtra("url", path);
                startActivity(intent);
            }
        }else if(v == btnResetHead){
            connection.resetHead();
        }else if(v == playShuffleButton){
            // Random mode follows the button, is sent to the robot, and the other random toggle is
            // synced.
            playSettings.setRandomEnabled(playShuffleButton.isChecked());
            playSettings.uploadSettings();
            updateRandomSettingsLabel();
        }else if(v == playCycleButton){
            // The cycle popup has play and pause sliders and a segmented control: segment 0 is
            // off, 1 to 4 are the presets 20/10, 40/20, 60/30 and 80/40, and 5 is a custom
            // setting.
            final PopupWindow popupWindow = new PopupWindow(LayoutInflater.from(getContext()).inflate(R.layout.popup_cycle, null, false), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            ((SliderWithNumbers) popupWindow.getContentView().findViewById(R.id.cyclePlaySlider)).setValue(playSettings.getCycle().play);
            ((SliderWithNumbers) popupWindow.getContentView().findViewById(R.id.cyclePlaySlider)).setOnChangeListener(new SliderWithNumbers.OnSliderChangeListener() {
                @Override
                public void onSliderChanged(SliderWithNumbers number, int progress, int value, boolean fromUser) {
                    playSettings.setCyclePlay(value);
                    windowDirty = true;
                    // Moving a slider by hand marks the setting as custom by selecting segment 5.
                    if (fromUser) {
                        ((SegmentedControl) popupWindow.getContentView().findViewById(R.id.cycleSegment)).setSelectedSegment(5);
                    }
                    updateCycleSettingsLabel();
                }

                @Override
                public void onStartTrackingTouch(SliderWithNumbers numbers) {

                }

                @Override
                public void onStopTrackingTouch(SliderWithNumbers numbers) {

                }
            });
            ((SliderWithNumbers) popupWindow.getContentView().findViewById(R.id.cyclePauseSlider)).setValue(playSettings.getCycle().pause);
            ((SliderWithNumbers) popupWindow.getContentView().findViewById(R.id.cyclePauseSlider)).setOnChangeListener(new SliderWithNumbers.OnSliderChangeListener() {
                @Override
                public void onSliderChanged(SliderWithNumbers number, int progress, int value, boolean fromUser) {
                    playSettings.setCyclePause(value);
                    windowDirty = true;
                    if (fromUser) {
                        ((SegmentedControl) popupWindow.getContentView().findViewById(R.id.cycleSegment)).setSelectedSegment(5);
                    }
                    updateCycleSettingsLabel();
                }

                @Override
                public void onStartTrackingTouch(SliderWithNumbers numbers) {

                }

                @Override
                public void onStopTrackingTouch(SliderWithNumbers numbers) {

                }
            });
            // The initial segment matches the current settings. Example: an enabled cycle of 40
            // and 20 selects segment 2, an enabled 30 and 15 selects 5, and a disabled cycle
            // selects 0.
            if (!playSettings.getCycle().enabled) {
                ((SegmentedControl) popupWindow.getContentView().findViewById(R.id.cycleSegment)).setSelectedSegment(0);
            } else if (playSettings.getCycle().play == 20 && playSettings.getCycle().pause == 10) {
                ((SegmentedControl) popupWindow.getContentView().findViewById(R.id.cycleSegment)).setSelectedSegment(1);
            } else if (playSettings.getCycle().play == 40 && playSettings.getCycle().pause == 20) {
                ((SegmentedControl) popupWindow.getContentView().findViewById(R.id.cycleSegment)).setSelectedSegment(2);
            } else if (playSettings.getCycle().play == 60 && playSettings.getCycle().pause == 30) {
                ((SegmentedControl) popupWindow.getContentView().findViewById(R.id.cycleSegment)).setSelectedSegment(3);
            } else if (playSettings.getCycle().play == 80 && playSettings.getCycle().pause == 40) {
                ((SegmentedControl) popupWindow.getContentView().findViewById(R.id.cycleSegment)).setSelectedSegment(4);
            } else {
                ((SegmentedControl) popupWindow.getContentView().findViewById(R.id.cycleSegment)).setSelectedSegment(5);
            }
            ((SegmentedControl) popupWindow.getContentView().findViewById(R.id.cycleSegment)).addOnSegmentSelectListener(new OnSegmentSelectedListener() {
                @Override
                public void onSegmentSelected(SegmentViewHolder segmentViewHolder, boolean isSelected, boolean isReselected) {
                    // Presets set both values and enable the cycle, then move the sliders to
                    // match; segment 5 enables the cycle with whatever values the sliders hold.
                    switch (segmentViewHolder.getSectionPosition()) {
                        case 0:
                            playSettings.setCycleEnabled(false);
                            break;
                        case 1:
                            playSettings.setCycle(20, 10, true);
                            ((SliderWithNumbers) popupWindow.getContentView().findViewById(R.id.cyclePlaySlider)).setValue(20);
                            ((SliderWithNumbers) popupWindow.getContentView().findViewById(R.id.cyclePauseSlider)).setValue(10);
                            break;
                        case 2:
                            playSettings.setCycle(40, 20, true);
                            ((SliderWithNumbers) popupWindow.getContentView().findViewById(R.id.cyclePlaySlider)).setValue(40);
                            ((SliderWithNumbers) popupWindow.getContentView().findViewById(R.id.cyclePauseSlider)).setValue(20);
                            break;
                        case 3:
                            playSettings.setCycle(60, 30, true);
                            ((SliderWithNumbers) popupWindow.getContentView().findViewById(R.id.cyclePlaySlider)).setValue(60);
                            ((SliderWithNumbers) popupWindow.getContentView().findViewById(R.id.cyclePauseSlider)).setValue(30);
                            break;
                        case 4:
                            playSettings.setCycle(80, 40, true);
                            ((SliderWithNumbers) popupWindow.getContentView().findViewById(R.id.cyclePlaySlider)).setValue(80);
                            ((SliderWithNumbers) popupWindow.getContentView().findViewById(R.id.cyclePauseSlider)).setValue(40);
                            break;
                        case 5:
                            playSettings.setCycleEnabled(true);
                            break;
                    }
                    windowDirty = true;
                    updateCycleSettingsLabel();
                }
            });
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            // The popup is placed 60 pixels above the cycle button's y position.
            popupWindow.showAtLocation(v, Gravity.RIGHT, (int) playCycleButton.getX(), (int) playCycleButton.getY() - 60);
        }else if(v == tglCycle){
            // The toggle keeps the current play and pause values and only changes whether the
            // cycle is on; a running player is told to start or cancel its cycle.
            playSettings.setCycle(playSettings.getCycle().play, playSettings.getCycle().pause, tglCycle.isChecked());
            playSettings.uploadSettings();
            updateCycleSettingsLabel();
            if(player !=null) {
                if(tglCycle.isChecked()) {
                    player.cycleStarted();
                }else{
                    player.cancelCycle();
                }
            }
        }else if(v == tglRandom){
            playSettings.setRandomEnabled(tglRandom.isChecked());
            playSettings.uploadSettings();
            updateRandomSettingsLabel();
        }

        v.setEnabled(true);
    }
    @Override
    public boolean onLongClick(View v) {
        // Only slots holding an exercise get the menu; the slot is remembered in selectedTable for
        // onMenuItemClick, and returning true stops the press from also counting as a click.
        if(v instanceof TablePreviewView){
            for (int i = 0; i < tablePreviewView.length; i++){
                if (v == tablePreviewView[i] && i < game.exerciseCount()){
                    selectedTable = i;
                    PopupMenu popup = new PopupMenu(getContext(), tablePreviewView[i]);
                    popup.getMenuInflater().inflate(R.menu.sequence_tables, popup.getMenu());
                    popup.setOnMenuItemClickListener(this);
                    popup.show();

                    // Duplicate is hidden once the sequence has 10 exercises, the number of
                    // preview slots.
                    popup.getMenu().findItem(R.id.sequenceDuplicateTable).setVisible(game.exerciseCount()<10);
                    return true;
                }
            }
        }
        return false;
    }
    @Override
    public void deviceConnected(AmicusRobotConnection connection){
        // removeCallbacksAndMessages(null) drops every pending runnable on this handler, including
        // the delayed disconnect check set up in deviceDisconnected.
        disconnectWatcher.removeCallbacksAndMessages(null);

        this.connection = connection;
        if(playSettings!=null){
            playSettings.connection = connection;
        }
        if(playerLogic!=null && playerLogic instanceof BallDataPlayerLogic){
            ((BallDataPlayerLogic)playerLogic).connection = connection;
        }
        connection.setRemoteState(AmicusTransmitterState.messageOnly,new Callback<Integer>() {
            @Override
            public void call(Integer value) {

                // key codes reported by the remote transmitter
                switch (value){
                    // Example: a press at 5000 ms after one at 4500 ms is ignored; a press at 5600
                    // ms starts play, provided play mode is not already active.
                    case 1:
                        if((lastActionMs+1000< System.currentTimeMillis()) && viewMode!=PlayMode){
                            lastActionMs = System.currentTimeMillis();
                            doStartPlay();
                        }
                        break;
                    case 2:
                    case 4:
                        // Reads the robot's speed and writes it to both sliders silently, then
                        // stores it in the settings and in ballsPerMin.
                        if(viewMode==PlayMode || viewMode==ViewMode) {
                            connection.getBallsPerMin().done(new DoneCallback<Integer>(){
                                @Override
                                public void onDone(final Integer result) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            playBallsPerMin.setValueSilent(result);
                                            viewBallsPerMin.setValueSilent(result);
                                            playSettings.ballPerMin = result;
                                            ballsPerMin = result;
                                        }
                                    });
                                }
                            });
                        }
                        break;
                    // Cancels a running cycle, resets the remote to message-only and leaves play
                    // mode.
                    case 8:{
                        if(player!=null){
                            player.cancelCycle();
                        }
                        try{connection.setRemoteState(AmicusTransmitterState.messageOnly,null);}catch (Exception ex){};

                        if (viewMode==PlayMode){
                            setViewMode(ViewMode);
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
        });

        try{
            playButton.setEnabled(true);
            playButton.setAlpha(1f);
            btnResetHead.setEnabled(true);
            btnResetHead.setAlpha(1f);
        }catch (Exception ex){};
    }
    private void disconnectWatch(){
        // Runs 40 seconds after a disconnect during play; if the robot is still not connected, a
        // dialog offers save-and-restart or a restart, with windowDirty passed to it.
        if(getMainActivity()!=null && !getMainActivity().getRobotManager().isConnected()) {
            AmicusDialogs.connectionLost(getActivity(), windowDirty,
                    new Callback<Void>() {
                        @Override
                        public void call(Void value) {
                            doSave();
                            FragmentActivity activity = getActivity();
                            if(activity instanceof MainActivity){
                                ((MainActivity) activity).doRestart();
                            }
                        }
                    },
                    new Callback<Void>(){
                        @Override
                        public void call(Void value) {
                            FragmentActivity activity = getActivity();
                            if(activity instanceof MainActivity){
                                ((MainActivity) activity).doRestart();
                            }
                        }
                    },null);
        }
    }
    @Override
    public void deviceDisconnected(AmicusRobotConnection connection) {
        if(player!=null && player.isPlayingOrInPause) {
            disconnectWatcher.removeCallbacksAndMessages(null);
            disconnectWatcher.postDelayed(new Runnable() {
                @Override
                public void run() {
                    disconnectWatch();
                }
            }, 40 * 1000);
        }
        getActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {
                playButton.setEnabled(false);
                playButton.setAlpha(0.5f);
                btnResetHead.setEnabled(false);
                btnResetHead.setAlpha(0.5f);
                if (viewMode == PlayMode) {
                    setViewMode(ViewMode);
                }
            }
        });
        this.connection = null;
        if(playSettings!=null) {
            playSettings.connection = null;
        }
        if(playerLogic!=null && playerLogic instanceof BallDataPlayerLogic){
            ((BallDataPlayerLogic)playerLogic).connection = null;
        }
    }

    @Override
    public void deviceStateChanged(final AmicusMode previous,final AmicusMode currentMode,byte lastHaltCode) {
        if(getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(currentMode.mode == AmicusMode.ballJammedPermanentlyPlayDisabled){
                        if(viewMode==PlayMode){
                            if(player!=null) {
                                try {
                                    player.stop().waitSafely(2000);
                                } catch (Exception ex) {

                                }
                            }
                            setViewMode(ViewMode);
                        }

                        AmicusDialogs.amicusErrorDialog(getActivity(),currentMode,lastHaltCode);
                    }
                }
            });
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==android.R.id.home){
            if(viewMode==ViewMode){
                requestClose();
            }else if(viewMode==PlayMode){
                doStopPlay(ViewMode);
            }else{
                setViewMode(ViewMode);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBallPlay(final int ballIndex, final int baseMemory) {
        if(getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final int table = baseMemory - 1;
                    if(lastPlayedTable!=table){
                        try{tablePreviewView[lastPlayedTable].setPlaying(-1);}catch(Exception ex){}
                        lastPlayedTable = table;
                    }
                    final int i = ballIndex-1;
                    try{tablePreviewView[baseMemory - 1].setPlaying(i);}catch(Exception ex){}
                }
            });
        }
    }

    @Override
    public void onCyclePause(final double restartsAt) {
        if(getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    txtPlayStatus.setTextColor(ContextCompat.getColor(txtPlayStatus.getContext(), R.color.red));
                    txtPlayStatus.setText("Paused for " + Math.round(restartsAt) + " secs.");
                    txtPlayStatus.invalidate();
                }
            });
        }
    }

    @Override
    public void onCyclePlay(final double playEndsAt) {
        if(getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    txtPlayStatus.setTextColor(ContextCompat.getColor(txtPlayStatus.getContext(), R.color.green));
                    txtPlayStatus.setText("Playing for " + Math.round(playEndsAt) + " secs.");
                    txtPlayStatus.invalidate();
                }
            });
        }
    }

    @Override
    public void onCycleRestart() {
        if(getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(playSettings.getCycle().enabled){
                        txtPlayStatus.setText("Cycle started");
                    }else{
                        txtPlayStatus.setText("Sequence started");
                    }
                    txtPlayStatus.invalidate();
                }
            });
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()){
            case R.id.menu_item_save:{
                PopupMenu popup = new PopupMenu(getContext(), toolbar, Gravity.RIGHT);
                popup.getMenuInflater().inflate(R.menu.sequence_savemenu, popup.getMenu());
                popup.setOnMenuItemClickListener(this);
                popup.show();
            }break;
            case R.id.menu_item_dorevert:{
                doCancel();
            }break;
            case R.id.menu_item_dosave:{
                if (gameIndex >= 0) {
                    doSave();
                } else {
                    doSaveAs();
                }
            }break;
            case R.id.menu_item_dosaveas:{
                doSaveAs();
            }break;
            case R.id.sequenceDeleteTable:{
                AmicusDialogs.sureToDelete(getActivity()).done(new DoneCallback() {
                    @Override
                    public void onDone(Object result) {
                        // At least one exercise is kept; the previews are reloaded and the game is
                        // marked dirty even when nothing was removed.
                        if(game.exerciseCount()>1) {
                            game.exercises.remove(selectedTable);
                            selectedTable = -1;
                        }
                        loadExercises();
                        markDirty();
                        isDownloaded = false;
                    }
                });
            }break;
            case R.id.sequenceDuplicateTable:{
                // Example: with 4 exercises and selectedTable 2, the copy goes in at index 2 and
                // the original moves to 3, giving 5 exercises.
                if(game.exerciseCount()<10 && selectedTable<game.exerciseCount()) {
                    game.exercises.add(selectedTable,new MemorySlotData(game.exercises.get(selectedTable)));
                    loadExercises();
                    markDirty();
                    isDownloaded = false;
                }
            }break;
            case R.id.sequenceMoveLeft:{
                // Example: selectedTable 2 swaps exercises 2 and 1; slot 0 cannot move left.
                if(selectedTable>0) {
                    Collections.swap(game.exercises,selectedTable,selectedTable-1);
                    loadExercises();
                    markDirty();
                    isDownloaded = false;
                }
            }break;
            case R.id.sequenceMoveRight:{
                // The last exercise cannot move right; otherwise it swaps with the next slot.
                if(selectedTable<game.exerciseCount()-1) {
                    Collections.swap(game.exercises,selectedTable,selectedTable+1);
                    loadExercises();
                    markDirty();
                    isDownloaded = false;
                }
            }break;
        }
        return false;
    }

}
