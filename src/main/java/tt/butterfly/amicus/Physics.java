/*
 * Converts a ball's setting steps into launch physics. start_velocity maps speed to a base speed,
 * scales it and shifts the trajectory using the spin-and-speed correction tables, turns place into
 * a horizontal angle, and passes the two angles and the speed to calc_velocity for a vector.
 * start_position, spin_rpm and calc_spin_axis supply the other launch values. All members are
 * static, and both tables are shared static data indexed as [spin][speed].
 */
package tt.butterfly.amicus;

public class Physics
{
    static final double height = 0.20;
    static final double insect = 0.11;

    public static final double tableLength = 2.74;
    public static final double tableWidth = 1.525;
    public static final double tableNetHeight = 0.1525;

    /**
     * Percent factors indexed [spin][speed], 13 rows by 25 columns, so spin must be 0 to 12 and
     * speed 0 to 24 or the lookup throws. An entry of 100 leaves the base speed unchanged.
     */
    static int[][] speedCorrections = new int[][]{
            new int[]{100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,99,99,99,98},
            new int[]{100,100,100,100,100,100,100,100,100,100,100,100,100,102,100,100,103,104,106,109,109,107,110,113,113},
            new int[]{100,100,100,100,100,100,100,100,100,100,100,100,100,103,110,114,118,124,127,127,124,121,121,121,120},
            new int[]{100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,99,100,99,97,96,98,104},
            new int[]{100,100,100,100,100,100,100,100,100,100,100,100,102,100,103,102,103,103,103,103,101,100,100,102,104},
            new int[]{100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100},
            new int[]{100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,99,99,99,97,94,97,98,97},
            new int[]{100,100,100,100,100,100,100,100,100,100,100,100,100,100,98,96,93,93,93,93,91,90,90,91,90},
            new int[]{100,100,100,100,100,100,100,100,100,100,100,100,100,98,98,96,93,93,93,93,91,88,88,90,90},
            new int[]{100,100,100,100,100,100,100,100,100,100,100,100,98,98,96,96,93,93,93,93,91,88,87,89,89},
            new int[]{100,100,100,100,100,100,100,100,100,100,100,100,98,97,94,93,91,90,90,89,87,87,87,87,87},
            new int[]{100,100,100,100,100,100,100,100,100,100,101,98,95,93,89,87,85,84,83,83,81,79,78,79,78},
            new int[]{100,100,100,100,100,100,100,100,100,100,101,98,95,91,90,88,85,84,82,81,80,78,77,78,77},
    };

    /**
     * Signed offsets added to the trajectory setting before the angle formula, with the same
     * [spin][speed] indexing and size as speedCorrections.
     */
    static final byte[][] trajectoryCorrections = new byte[][]{
            new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -8, -10, -13, -18, -22, -25, -28, -32, -32, -32, -32, -32},
            new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -12, -15, -21, -27, -32, -36, -39, -42, -44, -46, -48, -50},
            new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -15, -30, -38, -45, -52, -54, -55, -55, -55, -55, -55, -55},
            new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -3, -6, -10, -15, -19, -22, -24, -27, -28, -28, -28, -30, -40},
            new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -5, -10, -18, -22, -28, -30, -32, -32, -33, -34, -36, -38, -40},
            new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -5, -12, -17, -22, -25, -27, -28, -31, -35, -35, -35, -35},
            new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -5, -10, -14, -18, -20, -22, -24, -26, -26, -30, -30, -30},
            new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -3, -5, -7, -8, -9, -11, -13, -15, -17, -19, -20, -21},
            new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 1, -4, -7, -8, -9, -13, -14, -15, -15, -17, -17, -20},
            new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 6, 1, -1, -5, -8, -10, -13, -14, -14, -14, -14, -14, -16},
            new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 6, 3, 2, 0, -2, -3, -6, -7, -8, -10, -12, -12, -12},
            new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 10, 15, 15, 15, 15, 14, 12, 11, 10, 10, 10, 9, 8, 8},
            new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 10, 18, 18, 17, 16, 15, 15, 15, 15, 14, 13, 12, 12, 12}
    };

    public static Vector3 start_position()
    {
        return new Vector3( 0.0, 0.2, -1.26 );
    }

    static double spin_rpm(BallData data)
    {
        // Example: a spin two steps above Spin_Zero gives 40, and two steps below gives -40.
        return (data.spin - BallData.Spin_Zero) * 20;
    }

    static Vector3 start_velocity(BallData data)
    {
        double baseSpeed = (data.speed - 7) * 0.95 + 3.6;

        // Each speed range overwrites the base speed. For speed 12: (4.45 + 2 * 0.25) * 1.2 =
        // 5.94. For speed 6: (3.75 - 2 * 0.20) * 1.2 = 4.02.
        if (data.speed >= 19)
        {
            baseSpeed = (6.45 + (data.speed - 18) * 0.20 ) * 1.2;
        }
        else if (data.speed >= 11)
        {
            baseSpeed = (4.45 + (data.speed - 10) * 0.25) * 1.2;
        }
        else if (data.speed == 10)
        {
            baseSpeed = 5.34;
        }
        else if (data.speed == 9)
        {
            baseSpeed = 4.919999999999999;
        }
        else if (data.speed == 8)
        {
            baseSpeed = 4.50;
        }
        else if (data.speed < 8)
        {
            baseSpeed = (3.75 - (8 - data.speed) * 0.20) * 1.2;
        }


        // Dividing by 100.0 turns the integer percent into a factor, so 113 gives 1.13.
        double speedCorrection = Physics.speedCorrections[data.spin][data.speed] / 100.0;
        double trajCorrection = Physics.trajectoryCorrections[data.spin][data.speed];

        double trajectory = data.trajectory;

        // Each trajectory step moves the asin argument by 0.05 / 14. At trajectory 90 with no
        // correction the argument is 0.25 and the angle is about 14.48 degrees. An argument
        // outside -1 to 1 makes Math.asin return NaN.
        double angleDegrees = Math.asin( ((trajectory + trajCorrection) - 90.0) * 0.05 / 14.0 + 0.25) * 180.0 / Math.PI;



        int calculatedPlace = data.place - BallData.Place_Zero;

        double place = calculatedPlace;
        // Steps away from zero are widened in the sign's direction: one step adds 1.0, two add
        // 1.36, three or more add 1.576. So place 2 becomes 3.36 and place -1 becomes -2.
        if( calculatedPlace != 0 )
        {
            int p = Math.abs(calculatedPlace);
            double placeIncrement = Math.signum(calculatedPlace);

            if( p > 0 ) place += 1.0 * placeIncrement;
            if( p > 1 ) place += 0.36 * placeIncrement;
            if( p > 2 ) place += 0.216 * placeIncrement;
        }

        // Horizontal angle in degrees, negated; place 3.36 gives -7.392.
        double angleOffset = (((place * 2.2) * -1));

        double speed = baseSpeed * speedCorrection;

        return calc_velocity(angleOffset, angleDegrees, speed);
    }

    /**
     * Both angles are in degrees. angleOffset turns the direction about the vertical axis away
     * from +z, and angleDegrees raises it. The unit direction is scaled by speed, so two zero
     * angles give (0, 0, speed).
     */
    static Vector3 calc_velocity(double angleOffset, double angleDegrees, double speed)
    {
        double angle = angleOffset * Math.PI / 180.0;
        double angleUp = Math.PI * angleDegrees / 180.0;

        double x = Math.sin(angle) * Math.cos(angleUp);
        double y = Math.sin( angleUp );
        double z = Math.cos(angle) * Math.cos(angleUp);

        return new Vector3(x * speed, y * speed, z * speed );
    }

    /**
     * Writes the axis into the caller's vector and returns the spin rate. When both inputs are
     * zero the axis is (0,0,1) and the result 0; otherwise it is (1,0,0) and spin. sidespin only
     * affects that zero check.
     */
    static double calc_spin_axis(double spin, double sidespin, Vector3 axis)
    {
        Vector3 axis2 = new Vector3(0.0f, 0.0f, 1.0f);
        double r = 0.0;

        if( sidespin == 0 && spin == 0 )
        {
            axis.set(axis2);
            r = 0.0;
        }
        else
        {
            axis.set(1.0f, 0.0f, 0.0f);
            r = spin;
        }

        return r;
    }

}
