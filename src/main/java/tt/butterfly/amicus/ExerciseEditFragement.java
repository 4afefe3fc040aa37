/*
 * Edits one exercise, the ball list of a working Game, and can play it on the robot. Taps, sliders
 * and spin view callbacks change the exercise in place, mark the window dirty and redraw
 * everything through loadExercise. Connection events from the robot manager pass through
 * setConnection into the sample player, play settings and player logic. setViewMode switches
 * between editing and play, and Player.shared runs the play. Changes reach the GamesList only
 * through Save or Save As.
 */
package tt.butterfly.amicus;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;

import tt.butterfly.amicus.Callback.Callback;
import tt.butterfly.amicus.Widgets.BallTrajectoryView;
import tt.butterfly.amicus.Widgets.SliderWithNumbers;
import tt.butterfly.amicus.Widgets.SpinView;
import tt.butterfly.amicus.Widgets.TablePreviewView;

public class ExerciseEditFragement extends ABaseFragment implements View.OnClickListener,
        AmicusRobotManagerConnectionListener,
        OnBallPlayListener,
        SpinView.SpinViewListener,
        SliderWithNumbers.OnSliderChangeListener,
        MenuItem.OnMenuItemClickListener,
        PopupMenu.OnMenuItemClickListener {
    /**
     * UnknownMode is ignored by setViewMode, so doStopPlay(UnknownMode) stops play without
     * changing the screen.
     */
    private static final int ViewMode = 0;
    private static final int PlayMode = 2;
    private static final int UnknownMode = -1;
    /**
     * This is the working copy; the stored list changes only in doSave and editProperties.
     */
    private Game game;
    /**
     * The ball data of the working game, edited in place by every handler below.
     */
    private MemorySlotData exercise;
    /**
     * -1 marks a new game that has not yet been saved into the list.
     */
    private int gameIndex = 0;
    private int partIndex = -1;
    /**
     * Index into exercise.balls, or -1 when there is no ball to select.
     */
    private int selectedBall = -1;

    View descriptionArea, playController, ballSettings;
    TextView description, txtPlayStatus;
    Button playButton, stopButton, btnPlayVideo, btnMirror;
    Button btnSpeedInc, btnSpeedDec, btnTopSpinInc, btnTopSpinDec, btnHeightInc, btnHeightDec;
    ToggleButton tglSample, tglServe, tglCycle, tglRandom;
    SpinView spinView;
    TablePreviewView tablePreviewView;
    BallTrajectoryView trajectoryView;
    SliderWithNumbers trajectorySlider, spinSlider, sideSpinSlider, speedSlider, placeSlider, playBallsPerMin;
    Toolbar toolbar;
    MenuItem saveMenu;
    private Player player = null;
    private BallDataPlayerLogic playerLogic = null;
    private SamplePlayer samplePlayer;
    AmicusRobotManager connectionManager = null;
    AmicusRobotConnection connection = null;
    private PlaySettingsOnConnection playSettings = null;
    /**
     * Because this starts as UnknownMode, the first setViewMode(ViewMode) from onStart always sets
     * up the views.
     */
    private int viewMode = UnknownMode;
    /**
     * Set by edits and cleared by save and revert. requestClose asks about saving only when it is
     * set.
     */
    private boolean windowDirty = false;

    public static ExerciseEditFragement newInstance(GamesList games, int index) {
        return newInstance(games, index, -1);
    }

    /**
     * partIndex >= 0 edits that part of the sequence at gameIndex; closing returns to the sequence.
     */
    public static ExerciseEditFragement newInstance(GamesList games, int gameIndex, int partIndex) {
        ExerciseEditFragement f = new ExerciseEditFragement();
        f.gameIndex = gameIndex;
        f.partIndex = partIndex;
        // The games are passed in because getGames needs an attached activity, which a fresh
        // fragment does not have yet.
        f.loadGame(games);
        return f;
    }

    private void loadGame(GamesList games) {
        // A negative index, as from newInstance(games, -1), starts an empty game named "".
        game = gameIndex >= 0 ? new Game(games.getItem(gameIndex)) : new Game("");
        // Math.max lets a plain exercise, partIndex -1, use part 0.
        exercise = game.ballsData(Math.max(partIndex, 0));
        selectedBall = exercise.balls.size() > 0 ? 0 : -1;
    }

    /**
     * viewMode is recorded at once on the caller's thread, while the view changes are posted. With
     * no activity the mode is still recorded, so a later call with the same mode will not redo the
     * views.
     */
    private void setViewMode(final int mode){
        if(mode==UnknownMode){ return;}
        if(mode!=viewMode){
            if(getActivity()!=null) {
                getActivity().runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        if (mode == PlayMode){
                            // A new player logic is built for each switch to play, from the
                            // current connection and exercise. doStartPlay's own posted block runs
                            // after this one and hands it to the player.
                            playerLogic = new BallDataPlayerLogic(connection, exercise);
                            tglRandom.setChecked(playSettings.randomMode.typeRND);
                            tglCycle.setChecked(playSettings.getCycle().enabled);
                        }else{
                            // Leaving play clears the playing markers; onBallPlay(0, 0) ends up as
                            // index -1.
                            onBallPlay(0, 0);
                        }
                        if(saveMenu!=null){
                            saveMenu.setVisible(mode!=PlayMode);
                        }
                        // Balls can be dragged and edited in the spin view only in ViewMode.
                        spinView.editable = mode==ViewMode;
                        spinView.requestLayout();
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

    private void markDirty(boolean dirty){
        windowDirty = dirty;
    }

    /**
     * Reloads the game from the list and discards the working copy. For a new game, gameIndex -1,
     * this gives an empty game again.
     */
    private void doCancel(){
        windowDirty = false;
        loadGame(getGames());
        loadTitle();
        loadExercise();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void deviceConnecting(){

    }

    /**
     * The views must be looked up before loadTitle and loadExercise, which read them. The robot
     * manager is registered last, so connection callbacks find the views and play settings in
     * place.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View contentView = inflater.inflate(R.layout.fragment_exercise_edit, container, false);

        toolbar = contentView.findViewById(R.id.toolbar);
        description = contentView.findViewById(R.id.description);
        description.setOnClickListener(this);
        txtPlayStatus = contentView.findViewById(R.id.txtPlayStatus);
        descriptionArea = contentView.findViewById(R.id.descriptionArea);
        playController = contentView.findViewById(R.id.playController);
        ballSettings = contentView.findViewById(R.id.ballSettings);

        spinView = contentView.findViewById(R.id.exerciseSpin);
        spinView.setSpinViewListener(this);
        tablePreviewView = contentView.findViewById(R.id.exerciseTablePreview);
        trajectoryView = contentView.findViewById(R.id.exerciseTrajectory);

        trajectorySlider = contentView.findViewById(R.id.trajectorySlider);
        spinSlider = contentView.findViewById(R.id.spinSlider);
        sideSpinSlider = contentView.findViewById(R.id.sideSpinSlider);
        speedSlider = contentView.findViewById(R.id.speedSlider);
        placeSlider = contentView.findViewById(R.id.placeSlider);
        playBallsPerMin = contentView.findViewById(R.id.playBallsPerMin);
        for (SliderWithNumbers s : new SliderWithNumbers[]{trajectorySlider, spinSlider, sideSpinSlider, speedSlider, placeSlider, playBallsPerMin}) {
            s.setOnChangeListener(this);
        }

        playButton = contentView.findViewById(R.id.btnPlay);
        stopButton = contentView.findViewById(R.id.btnStop);
        btnPlayVideo = contentView.findViewById(R.id.btnPlayVideo);
        btnMirror = contentView.findViewById(R.id.btnMirror);
        btnSpeedInc = contentView.findViewById(R.id.btnSpeedInc);
        btnSpeedDec = contentView.findViewById(R.id.btnSpeedDec);
        btnTopSpinInc = contentView.findViewById(R.id.btnTopSpinInc);
        btnTopSpinDec = contentView.findViewById(R.id.btnTopSpinDec);
        btnHeightInc = contentView.findViewById(R.id.btnHeightInc);
        btnHeightDec = contentView.findViewById(R.id.btnHeightDec);
        tglSample = contentView.findViewById(R.id.tglSample);
        tglServe = contentView.findViewById(R.id.tglServe);
        tglCycle = contentView.findViewById(R.id.tglCycle);
        tglRandom = contentView.findViewById(R.id.tglRandom);
        for (View v : new View[]{playButton, stopButton, btnPlayVideo, btnMirror, btnSpeedInc, btnSpeedDec, btnTopSpinInc, btnTopSpinDec,
                btnHeightInc, btnHeightDec, tglSample, tglServe, tglCycle, tglRandom}) {
            v.setOnClickListener(this);
        }

        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Balls per minute, random and cycle persist in an app-private file across restarts.
        playSettings = new PlaySettingsOnConnection(new PlaySettingsStore(getActivity().getApplicationContext(), "play_settings.json"));
        // The saved ball rate is restored into the slider.
        playBallsPerMin.setValueSilent(playSettings.getBallPerMin());
        samplePlayer = new SamplePlayer(getActivity());

        loadTitle();
        loadExercise();

        connectionManager = getRobotManager();
        connectionManager.add(this);
        return contentView;
    }

    @Override
    public void onStart(){
        super.onStart();
        if(connectionManager!=null) {
            connectionManager.add(this);
        }
        // Each return to the screen starts in edit mode.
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
    public void onPause(){
        super.onPause();
        // Leaving the screen stops play and sampling.
        if(viewMode==PlayMode) {
            // Stopping play also returns the screen to ViewMode once the player has stopped.
            doStopPlay(ViewMode);
        }
        stopSampling();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // The menu is cleared so that only this editor's items show. Save is hidden while playing.
        menu.clear();
        inflater.inflate(R.menu.game_edit,menu);
        saveMenu = menu.findItem(R.id.menu_item_save);
        saveMenu.setVisible(viewMode!=PlayMode);
        saveMenu.setOnMenuItemClickListener(this);
        super.onCreateOptionsMenu(menu,inflater);
    }

    private void loadTitle(){
        // The play video button is shown only when the game has a video.
        getActivity().setTitle(game.name);
        description.setText(game.description);
        btnPlayVideo.setVisibility(game.video!=null ? View.VISIBLE : View.GONE);
    }

    /**
     * Refreshes the spin view, both previews, the selected ball's settings and the adjust buttons
     * from the exercise; a sample in progress gets the selected ball again.
     */
    private void loadExercise(){
        // Each time, the arrays are rebuilt to the ball count. For every ball the spin axis comes
        // from its spin rate, the simulator gives the table end point, and its waypoints become
        // the trajectory path.
        int c = exercise.balls.size();
        spinView.balls = new SpinData[c];
        tablePreviewView.points = new Vector3[c];
        trajectoryView.paths = new Vector3[c][];
        for (int ix = 0; ix < c; ix++) {
            BallData b = exercise.balls.get(ix);
            Vector3 spinAxis = new Vector3();
            ArrayList<Vector3> waypoints = new ArrayList<Vector3>();
            double dtb = Physics.calc_spin_axis(Physics.spin_rpm(b), 0.0, spinAxis);
            tablePreviewView.points[ix] = Simulator.calculate_end_point(Physics.start_velocity(b), spinAxis, dtb, waypoints);
            trajectoryView.paths[ix] = waypoints.toArray(new Vector3[0]);
            spinView.balls[ix] = b.toSpinData();
        }
        // This keeps the selection in range after a delete. For example, with 3 balls and ball 2
        // selected, deleting one gives c = 2 and selects ball 1; with no balls it becomes -1 and
        // the settings are hidden.
        selectedBall = Math.min(selectedBall, c - 1);
        spinView.ballSelected = selectedBall;
        spinView.requestLayout();
        spinView.invalidate();
        tablePreviewView.setSelected(selectedBall);
        trajectoryView.setSelected(selectedBall);
        ballSettings.setVisibility(selectedBall >= 0 ? View.VISIBLE : View.GONE);
        if (selectedBall >= 0) {
            BallData b = exercise.balls.get(selectedBall);
            SpinData s = spinView.balls[selectedBall];
            trajectorySlider.setValueSilent(b.trajectory);
            spinSlider.setValueSilent(s.spin);
            sideSpinSlider.setValueSilent(s.side_spin);
            speedSlider.setValueSilent(s.speed);
            // The place slider takes the spin view's x value, truncated to int.
            placeSlider.setValueSilent((int) s.x);
            tglServe.setChecked(s.serve);
            // A running sample follows the selection, so the robot samples the ball being edited.
            if (samplePlayer.isSampling()) {
                samplePlayer.setBallToSample(b);
            }
        }
        // Each adjust button is enabled only while the exercise allows that change; the spin
        // buttons also need canAdjustSpin.
        btnSpeedInc.setEnabled(exercise.canAdjustBalls(BallParameter.speed, BallParameterChange.increase));
        btnSpeedDec.setEnabled(exercise.canAdjustBalls(BallParameter.speed, BallParameterChange.decrease));
        btnHeightInc.setEnabled(exercise.canAdjustBalls(BallParameter.trajectory, BallParameterChange.increase));
        btnHeightDec.setEnabled(exercise.canAdjustBalls(BallParameter.trajectory, BallParameterChange.decrease));
        btnTopSpinInc.setEnabled(exercise.canAdjustSpin() && exercise.canAdjustBalls(BallParameter.spin, BallParameterChange.increase));
        btnTopSpinDec.setEnabled(exercise.canAdjustSpin() && exercise.canAdjustBalls(BallParameter.spin, BallParameterChange.decrease));
    }

    /**
     * Every structural change goes through here: states are fixed before the redraw so that the
     * views show the corrected balls.
     */
    private void ballsChanged(){
        exercise.fixStates();
        markDirty();
        loadExercise();
    }

    @Override
    public boolean onAddBallClicked() {
        // Returns false when the exercise already holds NumBalls balls, so nothing is added.
        if (exercise.balls.size() >= MemorySlotData.NumBalls) {
            return false;
        }
        exercise.balls.add(BallData.defaultBall());
        // The new ball becomes the selected one.
        selectedBall = exercise.balls.size() - 1;
        ballsChanged();
        return true;
    }

    @Override
    public void onDeleteBall(int which) {
        // The last ball stays, like the last part of a sequence.
        if (exercise.balls.size() > 1) {
            // The selection is clamped afterwards in loadExercise.
            exercise.balls.remove(which);
            ballsChanged();
        }
    }

    @Override
    public void onBallExchanged(int i, int j) {
        Collections.swap(exercise.balls, i, j);
        selectedBall = j;
        ballsChanged();
        // SpinView moves its own selection from i to j after this call.
        spinView.ballSelected = i;
    }

    @Override
    public void onSelectionChanged(SpinData ball, int which, int maxBalls) {
        selectedBall = which;
        loadExercise();
    }

    @Override
    public void onDuplicateBall(int which) {
        if (exercise.balls.size() < MemorySlotData.NumBalls) {
            // The copy is inserted at which, so the original moves to which + 1. For example, [A,
            // B] duplicating 1 gives [A, B', B].
            exercise.balls.add(which, new BallData(exercise.balls.get(which)));
            ballsChanged();
        }
    }

    @Override
    public void onSliderChanged(SliderWithNumbers slider, int progress, int value, boolean fromUser) {
        // The ball rate belongs to the play settings, not the exercise, so it does not mark the
        // window dirty.
        if (slider == playBallsPerMin) {
            playSettings.setBallPerMin(value);
            return;
        }
        // With no selected ball the ball sliders have nothing to change.
        if (selectedBall < 0) {
            return;
        }
        BallData b = exercise.balls.get(selectedBall);
        if (slider == trajectorySlider) {
            b.trajectory = value;
        } else if (slider == spinSlider) {
            // The sliders show values centred on zero, while the stored values are offset by the
            // *_Zero constants. Speed is mapped through getSpeed instead.
            b.spin = value + BallData.Spin_Zero;
        } else if (slider == sideSpinSlider) {
            b.side_spin = value + BallData.SideSpin_Zero;
        } else if (slider == speedSlider) {
            b.speed = BallData.getSpeed(value);
        } else if (slider == placeSlider) {
            b.place = value + BallData.Place_Zero;
        }
        // Every ball slider change marks the window dirty and redraws.
        markDirty();
        loadExercise();
    }

    @Override
    public void onStartTrackingTouch(SliderWithNumbers slider) {

    }

    @Override
    public void onStopTrackingTouch(SliderWithNumbers slider) {

    }

    /**
     * Sampling stops first, then the mode switches. A progress dialog blocks input until
     * player.start settles, whether it succeeds or fails.
     */
    private void doStartPlay(){
        stopSampling();
        setViewMode(PlayMode);
        if(getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final ProgressDialog progressDialog = new ProgressDialog(getContext());
                    progressDialog.setTitle(getString(R.string.please_wait));
                    progressDialog.setMessage(getString(R.string.downloading_exercise));
                    progressDialog.setCancelable(false);
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();
                    // Player.shared is one shared player, so its activity, logic, settings and
                    // listener are set again on each start.
                    player = Player.shared;
                    player.activity = getActivity();
                    player.playerLogic = playerLogic;
                    player.settings = playSettings;
                    player.setOnBallPlayListener(ExerciseEditFragement.this);
                    player.start().always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object resolved, Object rejected) {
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
     * The mode change and the clearing of player wait until the stop promise settles. Without a
     * player they happen at once.
     */
    private void doStopPlay(final int newViewMode){
        if(player!=null) {
            player.stop().always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object resolved, Object rejected) {
                    setViewMode(newViewMode);
                    player = null;
                }
            });
        }else{
            setViewMode(newViewMode);
        }
    }

    /**
     * The null checks cover a sampler or toggle that does not exist yet.
     */
    private void stopSampling(){
        if(samplePlayer!=null && samplePlayer.isSampling()){
            samplePlayer.stopSample();
        }
        if(tglSample!=null){
            tglSample.setChecked(false);
        }
    }

    /**
     * The change goes to the robot when connected and also to the local exercise, so playback and
     * the saved data change together.
     */
    private void adjustAllBalls(BallParameter p, BallParameterChange change){
        if(connection!=null){
            connection.adjustAllBalls(p, change);
        }
        exercise.adjustAllBalls(p, change);
        markDirty();
        loadExercise();
    }

    /**
     * When dirty, play is stopped without leaving the screen, then the save dialog is shown. Save
     * saves and closes, discard closes, and cancel passes null, so the dialog only closes and
     * editing goes on.
     */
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

    /**
     * Play and sampling are stopped before leaving.
     */
    @Override
    public void doClose(){
        if(player!=null && player.isPlayingOrInPause){
            doStopPlay(UnknownMode);
        }
        stopSampling();
        if(getActivity()!=null) {
            if(partIndex>=0){
                // A part returns to its sequence's editor.
                getMainActivity().gameEditor = SequenceEditFragment.newInstance(getGames(), gameIndex);
                // The sequence editor is rebuilt from the stored games list.
                getMainActivity().fragmentManager.openFragment(getMainActivity().gameEditor, 0).commit();
            }else{
                getMainActivity().cancelEditor();
            }
        }
    }

    /**
     * With close set, the editor closes only after a successful store.
     */
    public void doSave(boolean close) {
        // A new game has no index yet, so it is saved through Save As.
        if (gameIndex == -1) {
            editProperties(true, close);
        } else {
            // A new Game built from the working copy goes into the list, and the list is told the
            // entry changed.
            getGames().setItem(gameIndex, new Game(game));
            getMainActivity().gamesChanged(gameIndex, ExercisesFragment.ListChanges.changed);
            markDirty(false);
            if (close) {
                doClose();
            }
        }
    }

    /**
     * Edits name, description and, for a single exercise, the video. Save As then appends the
     * working copy under a fresh UUID and goes on editing that new entry.
     */
    private void editProperties(final boolean saveAs, final boolean close){
        // The video argument is null for a sequence, which hides the choose button, and "" when
        // there is no video, which still shows it. A video picked through the activity arrives in
        // newExerciseVideo; it replaces the game's video only if set and is then cleared.
        if(getActivity()!=null) {
            AmicusDialogs.editGameProperties(getActivity(), game.name, game.description, game.isSequence() ? null : (game.video == null ? "" : game.video)).done(new DoneCallback<GameProperties>() {
                @Override
                public void onDone(GameProperties p) {
                    game.name = p.title;
                    game.description = p.description;
                    if (getMainActivity().newExerciseVideo != null) {
                        game.video = getMainActivity().newExerciseVideo;
                    }
                    getMainActivity().newExerciseVideo = null;
                    loadTitle();
                    markDirty();
                    if (saveAs) {
                        // A fresh UUID keeps the appended entry distinct from the one it was
                        // copied from.
                        game.uuid = UUID.randomUUID();
                        getGames().append(new Game(game));
                        // The editor now points at the new last entry. For example, a list of 5
                        // makes gameIndex 4, so a later Save writes there.
                        gameIndex = getGames().count() - 1;
                        getMainActivity().gamesChanged(gameIndex, ExercisesFragment.ListChanges.added);
                        markDirty(false);
                        if (close) {
                            doClose();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if(v == description){
            editProperties(false, false);
        }else if(v == playButton){
            // Play needs at least one ball.
            if (exercise.balls.size() > 0) {
                doStartPlay();
            } else {
                Toast.makeText(getActivity(), "No ball to play!", Toast.LENGTH_SHORT).show();
            }
        }else if (v == stopButton) {
            doStopPlay(ViewMode);
        }else if(v == btnPlayVideo){
            if (game.video!=null) {
                // A value starting with "/" is used as a file path. Any other value is treated as
                // the name of a raw resource and turned into an android.resource URI built from
                // its resource id.
                String path = game.video.startsWith("/") ? game.video : "android.resource://" + getActivity().getPackageName() + "/" + getResources().getIdentifier(game.video, "raw", getActivity().getPackageName());
                Intent intent = new Intent(getActivity(), VideoPlayer.class);
                intent.putExtra("url", path);
                startActivity(intent);
            }
        }else if(v == tglSample){
            // Sampling starts only with a selected ball. The toggle stays on only if startSample
            // returns non-null.
            if(tglSample.isChecked() && selectedBall >= 0){
                samplePlayer.setBallToSample(exercise.balls.get(selectedBall));
                tglSample.setChecked(samplePlayer.startSample() != null);
            }else{
                stopSampling();
            }
        }else if(v == tglServe){
            // The serve toggle sets the state of the selected ball.
            exercise.balls.get(selectedBall).state = tglServe.isChecked() ? BallData.State_Serve : BallData.State_Normal;
            ballsChanged();
        }else if(v == btnMirror){
            exercise.mirror();
            ballsChanged();
        }else if(v == btnSpeedInc){
            adjustAllBalls(BallParameter.speed, BallParameterChange.increase);
        }else if(v == btnSpeedDec){
            adjustAllBalls(BallParameter.speed, BallParameterChange.decrease);
        }else if(v == btnTopSpinInc){
            adjustAllBalls(BallParameter.spin, BallParameterChange.increase);
        }else if(v == btnTopSpinDec){
            adjustAllBalls(BallParameter.spin, BallParameterChange.decrease);
        }else if(v == btnHeightInc){
            adjustAllBalls(BallParameter.trajectory, BallParameterChange.increase);
        }else if(v == btnHeightDec){
            adjustAllBalls(BallParameter.trajectory, BallParameterChange.decrease);
        }else if(v == tglCycle){
            // The cycle choice is saved and also applied to a running player.
            playSettings.setCycleEnabled(tglCycle.isChecked());
            txtPlayStatus.setText("");
            if(player !=null) {
                if(tglCycle.isChecked()) {
                    player.cycleStarted();
                }else{
                    player.cancelCycle();
                }
            }
        }else if(v == tglRandom){
            // The random choice is saved; setViewMode copies it back into the toggle on the next
            // switch to play.
            playSettings.randomMode.typeRND = tglRandom.isChecked();
            playSettings.setRandomMode(playSettings.randomMode);
        }
    }

    /**
     * Connection events may come from outside the UI thread; setConnection posts its view changes.
     */
    @Override
    public void deviceConnected(AmicusRobotConnection connection){
        setConnection(connection);
    }

    @Override
    public void deviceDisconnected(AmicusRobotConnection connection) {
        // On disconnect the player stops through its disconnect path and is dropped, so the next
        // play creates it again.
        setConnection(null);
        if(player!=null){
            player.stopOnDisconnect();
            player = null;
        }
    }

    /**
     * The connection is handed to every part that talks to the robot; without one, play and
     * sample are off.
     */
    private void setConnection(final AmicusRobotConnection connection){
        // The fields are set on the calling thread and the button changes are posted. Without a
        // connection, sampling is marked off and the screen returns to ViewMode.
        this.connection = connection;
        playSettings.connection = connection;
        samplePlayer.connection = connection;
        if(playerLogic!=null){
            playerLogic.connection = connection;
        }
        if(connection==null){
            samplePlayer.sampling = false;
        }
        if(getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playButton.setEnabled(connection != null);
                    tglSample.setEnabled(connection != null);
                    if (connection == null) {
                        tglSample.setChecked(false);
                        setViewMode(ViewMode);
                    }
                }
            });
        }
    }

    /**
     * The halt code is passed to the error dialog so the user sees why the robot stopped.
     */
    @Override
    public void deviceStateChanged(final AmicusMode previous,final AmicusMode currentMode,byte lastHaltCode) {
        if(getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Mode 10 is a robot halt: play and sampling stop and the error is shown.
                    if(currentMode.mode == AmicusMode.ballJammedPermanentlyPlayDisabled){
                        doStopPlay(ViewMode);
                        stopSampling();
                        AmicusDialogs.amicusErrorDialog(getActivity(),currentMode,lastHaltCode);
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In play, the first press of home only stops play; a later press asks to close.
        if(item.getItemId()==android.R.id.home){
            if(viewMode==PlayMode){
                doStopPlay(ViewMode);
            }else{
                requestClose();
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
                    // ballIndex arrives 1-based; 0 clears the marker.
                    spinView.setPlaying(ballIndex - 1);
                    // For example, ballIndex 3 marks ball 2 in all three views.
                    tablePreviewView.setPlaying(ballIndex - 1);
                    trajectoryView.setPlaying(ballIndex - 1);
                }
            });
        }
    }

    /**
     * Seconds are rounded for display: 12.6 shows as "Paused for 13 secs."
     */
    @Override
    public void onCyclePause(final double restartsAt) {
        showPlayStatus(R.color.red, "Paused for " + Math.round(restartsAt) + " secs.");
    }

    @Override
    public void onCyclePlay(final double playEndsAt) {
        showPlayStatus(R.color.green, "Playing for " + Math.round(playEndsAt) + " secs.");
    }

    @Override
    public void onCycleRestart() {
        showPlayStatus(R.color.green, playSettings.getCycle().enabled ? "Cycle started" : "Exercise started");
    }

    /**
     * Posted through runOnUiThread; the status is dropped when there is no activity.
     */
    private void showPlayStatus(final int color, final String text) {
        if(getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    txtPlayStatus.setTextColor(ContextCompat.getColor(txtPlayStatus.getContext(), color));
                    txtPlayStatus.setText(text);
                }
            });
        }
    }

    /**
     * Serves both the toolbar save item and the popup it opens with revert, save and save as. Save
     * as keeps the editor open.
     */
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
                doSave(false);
            }break;
            case R.id.menu_item_dosaveas:{
                editProperties(true, false);
            }break;
        }
        return false;
    }

}
