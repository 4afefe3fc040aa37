/*
 * Mutable holder for spin, side_spin, speed (default 10), x and a serve flag.
 */
package tt.butterfly.amicus;

public class SpinData {
    public int spin = 0;
    public int side_spin = 0;
    public int speed = 10;
    public double x = 0;
    public boolean serve = false;
}
