/*
 * Names three ball parameters: trajectory, spin and speed.
 */
package tt.butterfly.amicus;

public enum BallParameter {
    trajectory,
    spin,
    speed,

}
