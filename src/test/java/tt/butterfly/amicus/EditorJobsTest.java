/*
 * Robolectric tests of the exercise editor, which edits the balls of one table, and the sequence
 * editor, which edits several tables. Helpers press slider buttons and spin and editor menu items,
 * and answer dialogs. Expected results are built as JSON with BallData and slot, then compared
 * with the stored ball data both in memory and reloaded from games_list.json, so each check covers
 * every field and the saved file at once.
 */
package tt.butterfly.amicus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import tt.butterfly.amicus.Widgets.SliderWithNumbers;
import tt.butterfly.amicus.Widgets.SpinView;
import tt.butterfly.amicus.Widgets.TablePreviewView;

@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {
    /**
     * The controller and its activity; a is refreshed after recreate.
     */
    ActivityController<MainActivity> ac;
    MainActivity a;

    @After
    public void tearDown() {
        ac.pause().stop().destroy();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void start() {
        ac = Robolectric.buildActivity(MainActivity.class).setup();
        a = ac.get();
        idle();
    }

    /**
     * Valid only while the open editor is an exercise editor.
     */
    ExerciseEditFragement ed() {
        return (ExerciseEditFragement) a.gameEditor;
    }

    View view(int id) {
        return a.gameEditor.getView().findViewById(id);
    }

    void slider(int id, int button) {
        view(id).findViewById(button).performClick();
        idle();
    }

    void spin(int item) {
        ((SpinView) view(R.id.exerciseSpin)).onMenuItemClick(new RoboMenuItem(item));
        idle();
    }

    /**
     * The open editor must implement PopupMenu's item-click listener.
     */
    void menu(int item) {
        ((androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener) a.gameEditor).onMenuItemClick(new RoboMenuItem(item));
        idle();
    }

    static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /**
     * Collects every EditText depth-first, in layout order.
     */
    static void edits(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Takes the first EditText of the properties dialog as the name and the second as the
     * description.
     */
    static void properties(String name, String description) {
        List<EditText> e = new ArrayList<>();
        edits(ShadowDialog.getLatestDialog().getWindow().getDecorView(), e);
        e.get(0).setText(name);
        e.get(1).setText(description);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    List<String> rows() {
        ExercisesFragment l = (ExercisesFragment) a.fragmentManager.getFragment(0, 0);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < l.fastAdapter.getItemCount(); i++) r.add(l.fastAdapter.getItem(i).game.name);
        return r;
    }

    GamesList saved() {
        GamesList g = new GamesList();
        g.load(a, "games_list.json");
        return g;
    }

    static String balls(MemorySlotData s) {
        return s.to_json().toString();
    }

    /**
     * Expected JSON of one ball; the sixth constructor argument is fixed and state is set
     * afterwards.
     */
    static String ball(int trajectory, int spin, int side, int speed, int place, int state) {
        BallData b = new BallData(trajectory, spin, side, speed, place, 6);
        b.state = state;
        return b.to_json().toString();
    }

    /**
     * Builds keys "0", "1" and so on in order: slot(x, y) gives {"0":x,"1":y}. Strings are
     * compared, so the layout must match MemorySlotData's JSON exactly.
     */
    static String slot(String... b) {
        StringBuilder s = new StringBuilder("{");
        for (int i = 0; i < b.length; i++) s.append(i > 0 ? "," : "").append('"').append(i).append("\":").append(b[i]);
        return s.append('}').toString();
    }

    @Test
    public void j8AddOpensEditorAndSaveAsAppendsTheNewGame() {
        start();
        ((Toolbar) a.fragmentManager.getFragment(0, 0).getView().findViewById(R.id.exerciseToolbar)).getMenu().performIdentifierAction(R.id.toolbarAdd, 0);
        idle();
        assertTrue(ed().isVisible());
        // Two balls are added, then speed is raised.
        ed().onAddBallClicked();
        ed().onAddBallClicked();
        slider(R.id.speedSlider, R.id.buttonInc);
        menu(R.id.menu_item_dosaveas);
        properties("My drill", "Two balls");
        assertEquals(Arrays.asList("Default game", "Middle and backhand", "Push then drive", "My drill"), rows());
        // The balls differ only in the second one's speed, 12 against 13, so the slider changed
        // the last added ball.
        String want = slot(ball(92, 5, 6, 12, 8, 1), ball(92, 5, 6, 13, 8, 1));
        for (GamesList g : new GamesList[]{a.getGames(), saved()}) {
            assertEquals("Two balls", g.getItem(3).description);
            assertFalse(g.getItem(3).isSequence());
            assertEquals(want, balls(g.getItem(3).ballsData(0)));
        }
    }

    @Test
    public void j9EditBallsSaveRevertAndDiscardOnClose() {
        start();
        // Opens the game at index 1 in its editor.
        a.onListFragmentInteraction(1);
        idle();
        SpinView sv = (SpinView) view(R.id.exerciseSpin);
        spin(R.id.spinDuplicateBall);
        ed().onAddBallClicked();
        idle();
        // Duplicating and adding give four balls, and both the table preview and the trajectory
        // view hold one entry per ball.
        assertEquals(4, ((tt.butterfly.amicus.Widgets.TablePreviewView) view(R.id.exerciseTablePreview)).points.length);
        assertEquals(4, ((tt.butterfly.amicus.Widgets.BallTrajectoryView) view(R.id.exerciseTrajectory)).paths.length);
        slider(R.id.trajectorySlider, R.id.buttonInc);
        slider(R.id.spinSlider, R.id.buttonDec);
        slider(R.id.sideSpinSlider, R.id.buttonInc);
        slider(R.id.speedSlider, R.id.buttonInc);
        slider(R.id.placeSlider, R.id.buttonDec);
        spin(R.id.spinMoveLeft);
        sv.setSelected(1);
        spin(R.id.spinDeleteBall);
        sv.setSelected(0);
        view(R.id.tglServe).performClick();
        view(R.id.btnMirror).performClick();
        menu(R.id.menu_item_dosave);
        // Three balls remain after the moves and deletes, and only the first, selected when serve
        // was toggled, has state 2.
        String want = slot(ball(100, 6, 6, 12, 8, 2), ball(93, 4, 5, 13, 9, 1), ball(100, 6, 6, 12, 12, 1));
        assertEquals(want, balls(a.getGames().getItem(1).ballsData(0)));
        assertEquals(want, balls(saved().getItem(1).ballsData(0)));

        // Revert goes back to the last save: the delete drops to two balls, then three return with
        // serve kept.
        spin(R.id.spinDeleteBall);
        assertEquals(2, sv.balls.length);
        menu(R.id.menu_item_dorevert);
        assertEquals(3, sv.balls.length);
        assertTrue(sv.balls[0].serve);

        // An unsaved add followed by closing and the negative button discards it; the editor
        // closes and both copies still equal the save.
        ed().onAddBallClicked();
        ed().requestClose();
        idle();
        button(DialogInterface.BUTTON_NEGATIVE);
        assertNull(a.gameEditor);
        assertTrue(a.fragmentManager.getFragment(0, 0).isVisible());
        assertEquals(want, balls(a.getGames().getItem(1).ballsData(0)));
        assertEquals(want, balls(saved().getItem(1).ballsData(0)));

        // a slider made in code, a slider from 10 in steps of 5, a table preview on a low-density screen
        SliderWithNumbers made = new SliderWithNumbers(a);
        made.setValue(0);
        // The attribute set gives a minimum of 10, a maximum of 50 and steps of 5; the slider
        // built in code takes its defaults.
        SliderWithNumbers fives = new SliderWithNumbers(a, Robolectric.buildAttributeSet().addAttribute(R.attr.swn_min, "10")
                .addAttribute(R.attr.swn_max, "50").addAttribute(R.attr.swn_step, "5").build());
        fives.setValue(20);
        assertEquals("0 20", label(made) + " " + label(fives));
        Configuration ldpi = new Configuration(a.getResources().getConfiguration());
        // A density of 120 dpi against the 160 dpi baseline gives a scale of 0.75.
        ldpi.densityDpi = 120;
        assertEquals(0.75f, (float) ReflectionHelpers.getField(new TablePreviewView(a.createConfigurationContext(ldpi)), "scale"), 0.001f);
    }

    static String label(SliderWithNumbers s) {
        return ((TextView) s.findViewById(R.id.label)).getText().toString();
    }

    @Test
    public void j10PartEditedInExerciseEditorAndPartsRearrangedAreSaved() {
        start();
        // Opens the game at index 2 in the sequence editor.
        a.onListFragmentInteraction(2);
        idle();
        SequenceEditFragment s = (SequenceEditFragment) a.gameEditor;
        // Clicking a table opens the exercise editor for that part.
        s.tablePreviewView[1].performClick();
        idle();
        assertTrue(ed().isVisible());
        slider(R.id.placeSlider, R.id.buttonInc);
        ed().requestClose();
        idle();
        // The positive close keeps the change in the second part and returns to the sequence
        // editor; the first part is untouched.
        button(DialogInterface.BUTTON_POSITIVE);
        s = (SequenceEditFragment) a.gameEditor;
        assertTrue(s.isVisible());
        String p1 = slot(ball(119, 3, 6, 8, 8, 1), ball(119, 3, 6, 8, 8, 1));
        String p2 = slot(ball(100, 6, 6, 12, 5, 1), ball(100, 6, 6, 12, 12, 1));
        assertEquals(p2, balls(a.getGames().getItem(2).ballsData(1)));
        assertEquals(p1, balls(a.getGames().getItem(2).ballsData(0)));

        // Trace from [p1, p2]: duplicating 1 gives [p1, p2, p2'], moving 0 right gives [p2, p1,
        // p2'], moving 2 left gives [p2, p2', p1], and deleting 0 gives [p2', p1].
        int[][] steps = {{1, R.id.sequenceDuplicateTable}, {0, R.id.sequenceMoveRight}, {2, R.id.sequenceMoveLeft}, {0, R.id.sequenceDeleteTable}};
        for (int[] st : steps) {
            assertTrue(s.tablePreviewView[st[0]].performLongClick());
            menu(st[1]);
        }
        // Confirms the delete before saving.
        button(DialogInterface.BUTTON_POSITIVE);
        menu(R.id.menu_item_dosave);
        for (GamesList g : new GamesList[]{a.getGames(), saved()}) {
            assertEquals(2, g.getItem(2).exerciseCount());
            assertEquals(p2, balls(g.getItem(2).ballsData(0)));
            assertEquals(p1, balls(g.getItem(2).ballsData(1)));
        }

        // Slot 2 is empty, so a long click is not handled and a click opens nothing.
        assertFalse(s.tablePreviewView[2].performLongClick());
        s.tablePreviewView[2].performClick();
        idle();
        assertSame(s, a.gameEditor);
        assertTrue(s.tablePreviewView[0].performLongClick());
        menu(R.id.sequenceDuplicateTable);
        assertEquals(3, tables(s));
        // Revert drops the unsaved duplicate and shows two tables again.
        menu(R.id.menu_item_dorevert);
        assertEquals(2, tables(s));
        assertTrue(s.tablePreviewView[0].performLongClick());
        menu(R.id.sequenceDuplicateTable);
        // Closing with an unsaved duplicate and the negative button keeps two parts in both
        // copies.
        s.requestClose();
        idle();
        button(DialogInterface.BUTTON_NEGATIVE);
        for (GamesList g : new GamesList[]{a.getGames(), saved()}) assertEquals(2, g.getItem(2).exerciseCount());

        // An editor built for index -1 is opened directly before the list opens game 2.
        a.gameEditor = SequenceEditFragment.newInstance(a.getGames(), -1);
        a.fragmentManager.openFragment(a.gameEditor, 0).commit();
        idle();
        assertTrue(a.gameEditor.isVisible());
        a.onListFragmentInteraction(2);
        idle();
        ac.recreate();
        a = ac.get();
        idle();
        // After recreate the restored sequence editor, not the current gameEditor, is searched
        // for.
        SequenceEditFragment restored = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof SequenceEditFragment && f != a.gameEditor) restored = (SequenceEditFragment) f;
        assertTrue(restored.tablePreviewView[0].performLongClick());
        restored.onMenuItemClick(new RoboMenuItem(R.id.sequenceDuplicateTable));
        assertEquals(3, tables(restored));
        // Duplicating in the restored editor leaves the stored game with two parts until saved.
        assertEquals(2, a.getGames().getItem(2).exerciseCount());
    }

    /**
     * Counts only previews that have points, so empty slots are skipped.
     */
    static int tables(SequenceEditFragment s) {
        int n = 0;
        for (tt.butterfly.amicus.Widgets.TablePreviewView t : s.tablePreviewView) if (t.points.length > 0) n++;
        return n;
    }
}
