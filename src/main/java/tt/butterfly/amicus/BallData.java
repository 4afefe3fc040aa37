/*
 * Holds one ball's settings: trajectory, spin, side spin, speed, place, rate percent and state.
 * Converts them to and from JSON and a fixed byte record, where each setting is one byte except
 * trajectory, which is two. Adjustments are clamped to each parameter's range. Several fields are
 * stored offset from a "zero" constant, and the zero_based, one_based, mirror and toSpinData
 * methods translate them to centred values.
 */
package tt.butterfly.amicus;

import org.json.JSONException;
import org.json.JSONObject;

public class BallData {
    /**
     * The byte record holds seven setting bytes plus an optional state byte at index 7.
     */
    static final int ByteSize=8;
    static final int ByteSizeWithoutState=7;
    static final int MaxNumOfBallsWithServe=3;

    static final int State_Empty = 0x00;
    static final int State_Normal = 0x01;
    static final int State_Serve = 0x02;

    static final int Trajectory_Min = 0;
    static final int Trajectory_Max = 153;

    /**
     * These raw values mean zero on a centred scale; the zero_based methods, mirror and toSpinData
     * subtract them.
     */
    static final int Spin_Zero = 5;
    static final int Spin_Min = 0;
    static final int Spin_Max = 12;

    static final int SideSpin_Zero = 6;

    /**
     * Speed_One evaluates to 0 and Speed_ZeroOffset to 1.
     */
    static final int Speed_Zero = -1;
    static final int Speed_One = Speed_Zero + 1;
    static final int Speed_Min = 0;
    static final int Speed_Max = 24;
    static final int Speed_ZeroOffset = 1;

    static final int Place_Zero = 8;
    static final int BallPerMin_Zero = 6;

    /**
     * Parameter ids for adjustBall(int,int); any other id changes nothing.
     */
    static final int BallParam_Trajectory = 1;
    static final int BallParam_Spin = 2;
    static final int BallParam_Speed = 3;

    static final int BallParamChange_Inc = 1;
    static final int BallParamChange_Dec = -1;

    int speed, spin, side_spin, trajectory, place, state, ball_per_min_percent;



    public BallData(int trajectory, int spin, int sideSpin, int speed, int place, int bpm) {
        this.trajectory = trajectory;
        this.spin = spin;
        this.side_spin = sideSpin;
        this.speed = speed;
        this.place = place;
        this.ball_per_min_percent = bpm;
        this.state = State_Normal;
    }

    /**
     * Uses the zero constants for spin, side spin, place and rate, and fixed starting values for
     * trajectory and speed.
     */
    public BallData() {
        this.trajectory = 92;
        this.spin = Spin_Zero;
        this.side_spin = SideSpin_Zero;
        this.speed = 12;
        this.place = Place_Zero;
        this.ball_per_min_percent = BallPerMin_Zero;
        this.state = State_Normal;
    }

    /**
     * Copies every field, including state, which the six-argument constructor would otherwise set
     * to State_Normal.
     */
    public BallData(BallData newBall) {
        this(newBall.trajectory, newBall.spin, newBall.side_spin, newBall.speed, newBall.place, newBall.ball_per_min_percent);
        this.state = newBall.state;

    }

    /**
     *
     * @param newState ball state
     */
    public BallData(int newState) {
        // State_Normal keeps the defaults and State_Serve zeroes every setting. Any other value,
        // such as State_Empty, keeps the defaults but stores that state.
        this();
        switch (newState) {
            case State_Normal:
                // do nothing
                break;

            case State_Serve:
                this.trajectory = 0;
                this.spin = 0;
                this.side_spin = 0;
                this.speed = 0;
                this.place = 0;
                this.ball_per_min_percent = 0;
                break;

        }
        this.state = newState;
    }

    /**
     * Every key must be present and numeric, or org.json throws JSONException. The values are not
     * range-checked.
     */
    public BallData(JSONObject receivedJSON) throws JSONException {

        trajectory = receivedJSON.getInt("trajectory");
        spin = receivedJSON.getInt("spin");
        side_spin = receivedJSON.getInt("side_spin");
        speed = receivedJSON.getInt("speed");
        place = receivedJSON.getInt("place");
        ball_per_min_percent = receivedJSON.getInt("ball_per_min_percent");
        state = receivedJSON.getInt("state");

    }


    public BallData(byte[] ballData, int ball_status) {

        // A status of 0xFF marks an empty slot. All settings become 0, the state becomes
        // State_Empty, and ballData is not read.
        if (ball_status == 0xFF) {
            this.trajectory = 0;
            this.spin = 0;
            this.side_spin = 0;
            this.speed = 0;
            this.place = 0;
            this.ball_per_min_percent = 0;
            this.state = State_Empty;

        } else {

            // Trajectory is two bytes, low byte first; bytes 0x99, 0x00 give 153.
            this.trajectory = ((ballData[0] & 0xFF) | ((ballData[1] & 0xFF) << 8));
            // These single bytes are sign-extended, so a raw 0xFF becomes -1.
            this.spin = ballData[2];
            this.side_spin = ballData[3];
            this.speed = ballData[4];
            this.place = ballData[5];
            this.ball_per_min_percent = ballData[6];
            this.state = ball_status;
        }
    }


    /**
     * Needs at least eight bytes, because index 7 is always read as the status.
     */
    public BallData(byte[] ballData) {

        // The state byte is read unsigned, so a raw 0xFF matches the empty check.
        this(ballData, ballData[7] & 0xFF);

    }

    public static BallData defaultBall() {
        return new BallData();
    }

    public static BallData emptyBall() {
        return new BallData(State_Empty);
    }

    public boolean empty() {
        return this.state == State_Empty;
    }

    /**
     * Turns a one-based speed back into the raw value by subtracting Speed_ZeroOffset, the inverse
     * of one_based_speed: 13 gives 12.
     */
    public static int getSpeed(int selectedSpeed) {

        return selectedSpeed - Speed_ZeroOffset;
    }

    /**
     * Uses the same keys the JSON constructor reads, so the two round-trip. Returns null if a put
     * fails.
     */
    public JSONObject to_json() {
        JSONObject j = new JSONObject();
        try {
            j.put("trajectory", trajectory);
            j.put("spin", spin);
            j.put("side_spin", side_spin);
            j.put("speed", speed);
            j.put("place", place);
            j.put("ball_per_min_percent", ball_per_min_percent);
            j.put("state", state);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return j;
    }

    public byte[] to_bytes() {
        return to_bytes(false);
    }

    /**
     * Uses the same little-endian layout as the byte[] constructor. With withoutState, the state
     * byte at index 7 is left off, giving 7 bytes. Each setting keeps only its low 8 bits, so a
     * speed of 300 would be stored as 44.
     */
    public byte[] to_bytes(boolean withoutState) {
        byte[] result;
        if (withoutState) {
            result = new byte[ByteSizeWithoutState];

        } else {
            result = new byte[ByteSize];
        }
        result[0] = (byte)(trajectory & 0xFF);
        result[1] = (byte)((trajectory >> 8) & 0xFF);
        result[2] = (byte)(spin);
        result[3] = (byte)(side_spin);
        result[4] = (byte)(speed);
        result[5] = (byte)(place);
        result[6] = (byte)(ball_per_min_percent);
        if (!withoutState) {
            result[7] = (byte)(state);
        }
        return result;
    }


    /**
     * Example: spin 7 gives 2, and spin 0 gives -5.
     */
    public int zero_based_spin() {
        return this.spin - Spin_Zero;
    }

    /**
     * Example: side_spin 8 gives 2.
     */
    public int zero_based_side_spin() {
        return this.side_spin - SideSpin_Zero;
    }

    /**
     * Since Speed_One is 0 and Speed_ZeroOffset is 1, speed 12 gives 13.
     */
    public int one_based_speed() {
        return this.speed + Speed_One + Speed_ZeroOffset;
    }

    /**
     * Maps the enum to the int ids; any other BallParameter value changes nothing.
     */
    public void adjustBall(BallParameter parameter, int param_count_change) {
        if (parameter == BallParameter.speed) {
            adjustBall(BallParam_Speed, param_count_change);
        } else if (parameter == BallParameter.spin) {
            adjustBall(BallParam_Spin, param_count_change);
        } else if (parameter == BallParameter.trajectory) {
            adjustBall(BallParam_Trajectory, param_count_change);
        }
    }

    /**
     * Adds the change, then clamps the result into the parameter's range. Speed 23 with +3 gives
     * 24, and trajectory 2 with -5 gives 0.
     */
    public void adjustBall(int param_id, int param_count_change) {
        switch (param_id) {
            case BallParam_Speed:
                this.speed = Math.min(Math.max(this.speed + param_count_change, Speed_Min), Speed_Max);
                break;
            case BallParam_Spin:
                this.spin = Math.min(Math.max(this.spin + param_count_change, Spin_Min), Spin_Max);
                break;
            case BallParam_Trajectory:
                this.trajectory = Math.min(Math.max(this.trajectory + param_count_change, Trajectory_Min), Trajectory_Max);
                break;
        }
    }

    /**
     * Does not clamp; instead it reports whether the whole change stays in range. Speed 23 with +2
     * gives false, since 25 exceeds Speed_Max.
     */
    public boolean canAdjustBall(BallParameter parameter, int changeCount) {
        if (parameter == BallParameter.speed) {
            return !(this.speed + changeCount < Speed_Min || this.speed + changeCount > Speed_Max);
        } else if (parameter == BallParameter.spin) {
            return !(this.spin + changeCount < Spin_Min || this.spin + changeCount > Spin_Max);
        } else if (parameter == BallParameter.trajectory) {
            return !(this.trajectory + changeCount < Trajectory_Min || this.trajectory + changeCount > Trajectory_Max);
        } else {
            return false;
        }
    }

    /**
     * Reflects place around Place_Zero and side spin around SideSpin_Zero, so place 10 becomes 6
     * and side_spin 8 becomes 4. Applying it twice restores the ball.
     */
    public void mirror() {
        this.place = 2*Place_Zero - this.place;
        this.side_spin = 2*SideSpin_Zero - this.side_spin;
    }

    /**
     * Converts to centred values, so place 10 gives x 2. serve is true only for State_Serve.
     */
    public SpinData toSpinData() {
        SpinData s = new SpinData();

        s.speed = one_based_speed();
        s.spin = zero_based_spin();
        s.side_spin = zero_based_side_spin();
        s.x = this.place - Place_Zero;
        s.serve = (this.state == State_Serve);

        return s;
    }
}
