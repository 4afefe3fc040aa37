/*
 * Robolectric tests that drive MainActivity end to end: the three bundled games, search, edit mode
 * with select, drag, rename and swipe delete, share, import by intent, the info and manual tabs,
 * SaveToFileActivity, VideoPlayer and broadcast logging. Each test builds a fresh activity through
 * start; idle and until let posted and background work finish before asserts. Dialog helpers act
 * on the latest shown dialog, and saved reloads games_list.json from disk, so persistence is
 * checked apart from memory.
 */
package tt.butterfly.amicus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.mikepenz.fastadapter_extensions.drag.SimpleDragCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    static final String DEF = "Default game", MID = "Middle and backhand", PUSH = "Push then drive";
    /**
     * Current controller; start and tearDown destroy any previous one so only one MainActivity is
     * alive.
     */
    ActivityController<MainActivity> ac;

    @After
    public void tearDown() {
        if (ac != null) ac.pause().stop().destroy();
        idle();
    }

    /**
     * Runs every task queued on the main looper so posted UI work is done before the next assert.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds, for work done off the main
     * thread. It does not fail on timeout; the assert that follows does.
     */
    static void until(BooleanSupplier b) throws InterruptedException {
        for (int i = 0; i < 500 && !b.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    /**
     * A null intent gives a plain launch; a previous activity is destroyed first.
     */
    MainActivity start(Intent intent) {
        if (ac != null) ac.pause().stop().destroy();
        ac = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return ac.get();
    }

    ExercisesFragment list() {
        // Tab 0, slot 0 of the app's fragment manager holds the exercise list.
        return (ExercisesFragment) ac.get().fragmentManager.getFragment(0, 0);
    }

    /**
     * Names in adapter order, so they reflect the active search filter.
     */
    List<String> rows() {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < list().fastAdapter.getItemCount(); i++) r.add(list().fastAdapter.getItem(i).game.name);
        return r;
    }

    AHBottomNavigation nav() {
        return ac.get().findViewById(R.id.navigation);
    }

    /**
     * Switches the bottom navigation, checks that the tab's root fragment is shown and returns its
     * view.
     */
    View tab(int i) {
        nav().setCurrentItem(i);
        idle();
        assertTrue(ac.get().fragmentManager.getFragment(i, 0).isVisible());
        return ac.get().fragmentManager.getFragment(i, 0).getView();
    }

    Toolbar toolbar() {
        return list().getView().findViewById(R.id.exerciseToolbar);
    }

    void menu(int id) {
        toolbar().getMenu().performIdentifierAction(id, 0);
        idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The latest dialog may be an AppCompat or a platform AlertDialog; both expose getButton.
     */
    static void click(int which) {
        Dialog d = dialog();
        if (d instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        else ((AlertDialog) d).getButton(which).performClick();
        idle();
    }

    /**
     * Depth-first search returning the first EditText found, or null.
     */
    static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = edit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    static List<String> saved(MainActivity a) {
        GamesList g = new GamesList();
        g.load(a, "games_list.json");
        List<String> r = new ArrayList<>();
        for (Game game : g.items) r.add(game.name);
        return r;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    /**
     * The first launch shows four tabs with the list first and the three bundled games, and
     * records "4" as the last imported gameset.
     */
    @Test
    public void j1StartShowsTabsAndImportsBundledGamesetOnce() {
        MainActivity a = start(null);
        assertEquals(4, nav().getItemsCount());
        assertEquals(0, nav().getCurrentItem());
        assertTrue(list().isVisible());
        assertEquals(Arrays.asList(DEF, MID, PUSH), rows());
        assertEquals("4", a.getPreferences(0).getString(a.getString(R.string.pref_last_gameset), ""));
        // After the saved list is deleted and the app restarted only the default game appears, so
        // the stored preference stops the bundled gameset from being imported a second time.
        ac.pause().stop().destroy();
        ac = null;
        a.deleteFile("games_list.json");
        start(null);
        assertEquals(Arrays.asList(DEF), rows());
    }

    @Test
    public void j2SearchFiltersRows() throws Exception {
        start(null);
        SearchView search = (SearchView) toolbar().getMenu().findItem(R.id.toolbarSearch).getActionView();
        // Upper-case "PUSH" still matches "Push then drive", so the filter ignores case.
        search.setQuery("PUSH", false);
        // Filtering finishes asynchronously, so the test waits for the row count to drop.
        until(() -> rows().size() < 3);
        assertEquals(Arrays.asList(PUSH), rows());
        ((RecyclerView) list().getView().findViewById(R.id.list)).findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // The row click opens an editor whose private game field, read by reflection, is the
        // filtered game.
        assertEquals(PUSH, ReflectionHelpers.<Game>getField(ac.get().gameEditor, "game").name);
        ((SequenceEditFragment) ac.get().gameEditor).onMenuItemClick(new RoboMenuItem(R.id.menu_item_dosave));
        // Saving from the editor leaves the search filter in force.
        until(() -> rows().size() < 3);
        assertEquals(Arrays.asList(PUSH), rows());
        search.setQuery("", false);
        until(() -> rows().size() == 3);
        assertEquals(3, rows().size());
        // After the filter is cleared the row holds the very Game object from the activity's list,
        // not a copy.
        assertSame(ac.get().getGames().getItem(2), list().fastAdapter.getItem(2).game);
    }

    @Test
    public void j3EditSelectDragRenameAndJ7RestartKeepsThem() {
        MainActivity a = start(null);
        menu(R.id.toolbarEdit);
        RecyclerView rv = list().getView().findViewById(R.id.list);
        rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.chkSelected).performClick();
        assertTrue(list().fastAdapter.getItem(2).isSelected());
        assertFalse(list().fastAdapter.getItem(1).isSelected());
        // Calls the drag callback directly: onMove swaps rows 1 and 2 and clearView ends the drag,
        // after which the new order is persisted.
        SimpleDragCallback drag = new SimpleDragCallback(list());
        drag.onMove(rv, rv.findViewHolderForAdapterPosition(1), rv.findViewHolderForAdapterPosition(2));
        drag.clearView(rv, rv.findViewHolderForAdapterPosition(2));
        idle();
        assertEquals(Arrays.asList(DEF, PUSH, MID), rows());
        assertEquals(rows(), saved(a));
        // In edit mode a row click opens a rename dialog instead of the editor.
        rv.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        edit(dialog().getWindow().getDecorView()).setText("Warm up");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(DEF, PUSH, "Warm up"), rows());
        assertEquals(rows(), saved(a));
        // After recreate a restored ExercisesFragment, different from list(), is clicked; an
        // editor must still open, so restored fragments reach the new activity.
        ac.recreate();
        idle();
        for (Fragment f : ac.get().getSupportFragmentManager().getFragments())
            if (f instanceof ExercisesFragment && f != list())
                ((RecyclerView) f.getView().findViewById(R.id.list)).findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertNotNull(ac.get().gameEditor);
        // A fresh start reloads both the dragged order and the new name from disk.
        start(null);
        assertEquals(Arrays.asList(DEF, PUSH, "Warm up"), rows());
    }

    @Test
    public void j4SwipeDeleteAsksFirst() {
        start(null);
        menu(R.id.toolbarEdit);
        // A swipe only asks; the negative button keeps all three games.
        list().itemSwiped(1, ItemTouchHelper.LEFT);
        idle();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(DEF, MID, PUSH), rows());
        list().itemSwiped(1, ItemTouchHelper.LEFT);
        idle();
        // Confirming removes the swiped game, here the middle one.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(DEF, PUSH), rows());
    }

    @Test
    public void j5ShareWritesSelectedGamesAndStartsChooser() throws Exception {
        MainActivity a = start(null);
        menu(R.id.toolbarEdit);
        // Only row 1 is selected, and a video path is set on that game before sharing.
        list().fastAdapter.select(1);
        a.getGames().getItem(1).video = "/sdcard/Movies/flick.mp4";
        menu(R.id.toolbarShare);
        // Sharing starts a chooser that wraps the send intent carrying the file's stream URI.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("tt.butterfly.amicus.provider", uri.getAuthority());
        GamesList shared = new GamesList();
        // The shared file lies in the external cache directory under the URI's last path segment.
        shared.load(new FileInputStream(new File(a.getExternalCacheDir(), uri.getLastPathSegment())), false);
        assertEquals(1, shared.count());
        assertEquals(MID, shared.getItem(0).name);
        // The shared copy has its video cleared while the game in memory keeps its path.
        assertEquals("", shared.getItem(0).video);
        assertEquals("/sdcard/Movies/flick.mp4", a.getGames().getItem(1).video);
    }

    @Test
    public void j6ImportIntentAppendsAfterApproval() throws Exception {
        // Writes a one-game list to a cache file and launches with a VIEW intent of the game MIME
        // type.
        Game g = new Game(Game.defaultOneBallGame(), true);
        g.name = "Imported drill";
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in.amicusgame");
        try (FileWriter w = new FileWriter(f)) {
            w.write(new GamesList(new Game[]{g}).to_json().toString());
        }
        start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "application/vnd.butterfly.amicus.game.json"));
        // Nothing is added until the import dialog is approved; then the game goes to the end.
        assertEquals(3, rows().size());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(DEF, MID, PUSH, "Imported drill"), rows());
    }

    @Test
    public void j21InfoButtonsStartMailAndSupport() {
        MainActivity a = start(null);
        // Registers a fake mail app that accepts SENDTO mailto intents, so the report button has a
        // target.
        ComponentName mail = new ComponentName("mail.app", "mail.app.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addDataScheme("mailto");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(mail, filter);
        // A logged marker later checks that the report body carries recent log lines.
        Logger.info("marker line");
        // Clears earlier starts so the next started activity is the one from the click.
        shadowOf(a).clearNextStartedActivities();
        View info = tab(2);
        info.findViewById(R.id.infoReportIssue).performClick();
        Intent report = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, report.getAction());
        String text = report.getStringExtra(Intent.EXTRA_TEXT);
        // The report text must contain the app version and the marker line.
        assertTrue(text, text.contains("1.0.3.140") && text.contains("marker line"));
        info.findViewById(R.id.infoSupport).performClick();
        Intent support = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertNotNull(support.getData());
    }

    @Test
    public void j22ManualTabShowsText() {
        MainActivity a = start(null);
        TextView text = tab(3).findViewById(R.id.manualText);
        // Switching to the manual tab hides the list.
        assertFalse(list().isVisible());
        assertEquals(a.getString(R.string.manual_text), text.getText().toString());
    }

    /**
     * Launches SaveToFileActivity with the data extra, types the name into its dialog and
     * confirms.
     */
    Activity save(String data, String name) {
        Activity s = Robolectric.buildActivity(SaveToFileActivity.class,
                new Intent().putExtra("AMICUS_SAVE_DATA", data)).setup().get();
        idle();
        edit(dialog().getWindow().getDecorView()).setText(name);
        click(DialogInterface.BUTTON_POSITIVE);
        return s;
    }

    @Test
    public void j23SaveToFileWritesAndAsksBeforeOverwrite() throws Exception {
        start(null);
        // Storage permission is granted so saving does not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity s = save("{\"a\":1}", "drill");
        File f = new File(SaveToFileActivity.getSaveDirectory(s), "drill.amicusgame");
        assertEquals("{\"a\":1}", read(f));
        // A new name is written at once and the activity finishes.
        assertTrue(s.isFinishing());
        // The same name again keeps the activity open to ask about overwriting; the negative
        // button keeps the old content.
        s = save("{\"a\":2}", "drill");
        assertFalse(s.isFinishing());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("{\"a\":1}", read(f));
        // The positive button on the overwrite question replaces the file.
        save("{\"a\":3}", "drill");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("{\"a\":3}", read(f));
    }

    @Test
    public void j24VideoPlayerPlaysUrlAndFinishesWithout() {
        // The url extra reaches the VideoView; without it the player finishes at once.
        Activity v = Robolectric.buildActivity(VideoPlayer.class, new Intent().putExtra("url", "file:///v.mp4")).setup().get();
        assertFalse(v.isFinishing());
        assertEquals("file:///v.mp4", shadowOf((VideoView) v.findViewById(R.id.videoView)).getVideoURIString());
        assertTrue(Robolectric.buildActivity(VideoPlayer.class, new Intent()).setup().get().isFinishing());
    }

    @Test
    public void j25ScreenOnBroadcastIsLogged() {
        MainActivity a = start(null);
        // Clears old messages so only entries from this broadcast count.
        Logger.instance.messages.clear();
        a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertTrue(Logger.instance.messages.stream().anyMatch(m -> m.endsWith("INFO Broadcast " + Intent.ACTION_SCREEN_ON)));
    }
}
