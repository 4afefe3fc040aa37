/*
 * Models a training drill: a name, description, optional video and built-in marker, a UUID, and a
 * list of ball sequences (MemorySlotData), of which at most maxExerciseCount are used. Games are
 * built empty, from a name and one set of balls, from JSON, or as copies. to_json writes them back
 * in the shape the JSON constructor reads. Equality rests only on the UUID, which lets GamesList
 * replace a stored game with a newer one that has the same UUID. Static factories build fixed
 * drills with constant UUIDs.
 */
package tt.butterfly.amicus;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Game {

    /**
     * A sequence game may use up to this many exercises; a single game uses one.
     */
    private static final int maxSequenceExerciseCount = 10;
    ArrayList<MemorySlotData> exercises = null;
    String name = "";
    String description = "";
    String video = null;
    BuiltIn builtIn = null;
    UUID uuid = null;
    /**
     * Caps exerciseCount and decides isSequence: 1 means single, anything above 1 means sequence.
     */
    private int maxExerciseCount = 1;
    boolean isNew = false;

    public Game(String name){
        this.name = name;
        this.exercises = new ArrayList<MemorySlotData>();
        // Starts with one empty exercise so index 0 exists; the ballsData constructors replace it
        // with set(0, ...), which would throw on an empty list.
        this.exercises.add(new MemorySlotData());
        this.uuid = UUID.randomUUID();
    }

    public Game(JSONObject encoded) throws JSONException {
        this.name = encoded.getString("name");
        this.description = encoded.getString("description");

        if (encoded.has("video")) {
            this.video = encoded.getString("video");
        }

        if (encoded.has("builtin")) {
            this.builtIn = new BuiltIn(encoded.getJSONObject("builtin"));
        }

        if (encoded.has("uuid")) {
            this.uuid = UUID.fromString(encoded.getString("uuid"));
        }

        // Only the sequence flag is stored in JSON, so the cap comes back as 10 or 1 rather than
        // as the number of exercises written.
        if (encoded.has("sequence") && encoded.getBoolean("sequence")) {
            this.maxExerciseCount = maxSequenceExerciseCount;
        } else {
            this.maxExerciseCount = 1;
        }

        // Accepts either one 'ballsData' object, wrapped into a one-element list, or an
        // 'exercises' array; to_json always writes the array form.
        if (encoded.has("ballsData")) {
            this.exercises = new ArrayList<MemorySlotData>();
            this.exercises.add(new MemorySlotData(encoded.getJSONObject("ballsData")));
        } else {
            MemorySlotData[] exercises = MemorySlotData.from_json(encoded.getJSONArray("exercises"));
            this.exercises = new ArrayList<MemorySlotData>(Arrays.asList(exercises));
        }
    }

    /**
     * copy constructor
     */
    public Game(Game other, boolean changeUUID){
        this.exercises = new ArrayList<MemorySlotData>();
        this.maxExerciseCount = other.maxExerciseCount;
        // restore sets uuid from other, so a fresh UUID must be drawn after it; restore leaves
        // builtIn untouched, so the copy has none.
        this.restore(other);
        this.isNew = other.isNew;
        // A new UUID makes the copy a different game for equals and GamesList, so storing it adds
        // an entry instead of replacing the original.
        if (changeUUID) this.uuid = UUID.randomUUID();
    }

    /**
     * Leaves the exercise list empty, so ballsData(0) throws until an exercise is added.
     */
    public Game(boolean isSequence) {
        this.maxExerciseCount = (isSequence?maxSequenceExerciseCount:1);
        this.exercises = new ArrayList<MemorySlotData>();
        this.uuid = UUID.randomUUID();
    }

    public Game(Game other){
        this(other, false);
    }

    public Game(boolean isSequence, String name) {
        this(isSequence);
        this.name = name;
    }

    public Game(String name, MemorySlotData ballsData) {
        this(name);
        this.exercises.set(0, ballsData);
        // Removes empty balls from the passed object itself, since the list now holds that same
        // instance.
        this.exercises.get(0).remove_empty_balls();
    }

    public Game(String name, MemorySlotData ballsData, String description){
        this(name, ballsData);
        this.description = description;
    }
    public Game(String name, MemorySlotData ballsData, String description, String uuid){
        this(name, ballsData, description);
        // The string must be in UUID form, or UUID.fromString throws IllegalArgumentException.
        this.uuid = UUID.fromString(uuid);
    }
    public Game(String name, MemorySlotData ballsData, String description, String video, String uuid){
        this(name, ballsData, description, uuid);
        this.video = video;
    }

    public MemorySlotData ballsData(int index) {
        // Rejects negative and too-large indexes with ArrayIndexOutOfBoundsException instead of
        // the list's own exception.
        if (index < 0 || index >= exercises.size()){
            throw new ArrayIndexOutOfBoundsException();
        }
        return this.exercises.get(index);
    }

    /**
     * Copies name, video, description and uuid, and builds a new MemorySlotData from each of
     * other's exercises; maxExerciseCount, builtIn and isNew keep their current values.
     */
    public void restore(Game other){
        this.name = other.name;
        this.video = other.video;
        this.exercises = new ArrayList<MemorySlotData>();
        for (int i = 0; i < other.exercises.size(); ++ i) {
            this.exercises.add(new MemorySlotData(other.exercises.get(i)));
        }
        this.description = other.description;
        this.uuid = other.uuid;
    }

    public int exerciseCount() {
        // Example: a sequence game holding 12 exercises reports 10, a single game holding 3
        // reports 1, and an empty list reports 0.
        return Math.min(this.maxExerciseCount, this.exercises.size());
    }

    public boolean isSequence() {
        return (this.maxExerciseCount > 1);
    }

    public int ballCount(int exerciseIndex) {
        int rv = 0;
        // An index at or past the end yields 0; only balls whose empty() is false are counted.
        if (exerciseIndex < exercises.size()) {
            for (int i = 0; i < this.exercises.get(exerciseIndex).balls.size(); ++i) {
                if (!this.exercises.get(exerciseIndex).balls.get(i).empty()) ++rv;
            }
        }
        return rv;
    }

    public JSONObject to_json() {
        JSONObject encoded = new JSONObject();
        try {
            encoded.put("name", this.name);
            encoded.put("description", this.description);
            encoded.put("exercises", MemorySlotData.to_json(this.exercises));
            encoded.put("sequence", this.isSequence());

            // Optional fields are omitted when unset, matching the has() checks in the JSON
            // constructor.
            if (this.video != null) encoded.put("video", this.video);
            if (this.builtIn != null) encoded.put("builtin", this.builtIn.to_json());
            if (this.uuid != null) encoded.put("uuid", this.uuid.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return encoded;
    }

    /**
     * Any failure, including an unwritable file, is printed and not rethrown.
     */
    public void writeToURI(File f){
        try {
            Writer writer = new BufferedWriter(new FileWriter(f));
            writer.write(this.to_json().toString());
            writer.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object obj){
        if (obj instanceof Game) {
            // Two games are equal when their UUIDs match, whatever their names or balls.
            return ((Game)obj).uuid.equals(this.uuid);
        }
        return false;
    }

    /**
     * Built-in drills use constant UUIDs, so a saved list that already holds one gets it replaced
     * in place instead of duplicated.
     */
    public static Game falkenberg() {
        BallData ballsData[] = {
                new BallData(100, 5, 6, BallData.getSpeed(12), 4, 6),
                new BallData(100, 5, 6, BallData.getSpeed(12), 4, 6),
                new BallData(100, 5, 6, BallData.getSpeed(12), 12, 6)};
        MemorySlotData memoryCell = new MemorySlotData(ballsData);
        Game game = new Game("Falkenberg",
                memoryCell,
                "Two balls to your backhand and then one to your forehand. You will need to play a backhand, a forehand from the backhand side and then a forehand from wide. Then move back to your backhand side and repeat.",
                "falkenberg",
                "28827953-D942-4A41-904F-F93DCE68F9A8");
        game.builtIn = new BuiltIn(0,1,false);
        return game;
    }

    public static Game topOrBackspin() {
        BallData ballsData[] = {
                new BallData(109,3,6, BallData.getSpeed(13), 11, 6),
                new BallData(109,6,6, BallData.getSpeed(13), 11, 6)
        };
        MemorySlotData memoryCell = new MemorySlotData(ballsData);
        Game game = new Game("Top or backspin",
                memoryCell,
                "Two balls to the same location one is backspin other is topspin.",
                "973C8D8A-DD38-4534-844A-8FFA6F7D8214");
        game.builtIn = new BuiltIn(1,2,false);
        return game;
    }

    public static Game shortOrLongBackspin() {
        BallData ballsData[] = {
                new BallData(119,3,6, BallData.getSpeed(9), 12, 6),
                new BallData(103,3,6, BallData.getSpeed(12), 12, 6)
        };
        MemorySlotData memoryCell = new MemorySlotData(ballsData);
        Game game = new Game("Short or long",
                memoryCell,
                "Two backspin ball to the same direction one is short other is long",
                "25370923-28C9-45DA-802C-031E90317042");
        game.builtIn = new BuiltIn(2, 1, false);
        return game;
    }

    public static Game defaultOneBallGame() {
        BallData ballsData[] = new BallData[1];
        ballsData[0] = BallData.defaultBall();

        MemorySlotData memoryCell = new MemorySlotData(ballsData);
        Game game = new Game("Default game",
                memoryCell,
                "default ball",
                "92D86A79-E6BA-49FD-923D-B9F490B0239A");
        game.builtIn = new BuiltIn(3, 1, true);
        return game;
    }

    public static Game[] builtinGames() {
        // Only the default one-ball game is returned; the other factories are not part of this
        // array.
        return new Game[] {defaultOneBallGame()};
    }
}
