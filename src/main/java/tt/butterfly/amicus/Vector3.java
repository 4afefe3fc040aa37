/*
 * A mutable three-component double vector. add, subsctract and multiply by a scalar each build a
 * new Vector3 and leave both operands untouched, while set overwrites in place.
 */
package tt.butterfly.amicus;

import java.util.Arrays;

public class Vector3 {
    public double x, y, z;

    public Vector3() {
    }

    public Vector3(double x, double y, double z) {
        set(x, y, z);
    }

    public Vector3(Vector3 v) {
        set(v);
    }

    public void set(Vector3 v) {
        set(v.x, v.y, v.z);
    }

    public void set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3 add(Vector3 v) {
        return new Vector3(x + v.x, y + v.y, z + v.z);
    }

    public Vector3 subsctract(Vector3 v) {
        return new Vector3(x - v.x, y - v.y, z - v.z);
    }

    public Vector3 multiply(double f) {
        return new Vector3(x * f, y * f, z * f);
    }

    /**
     * Dot product.
     */
    public double multiply(Vector3 v) {
        return x * v.x + y * v.y + z * v.z;
    }

    @Override
    public int hashCode() {
        // Combines all three components through Arrays.hashCode.
        return Arrays.hashCode(new double[]{x, y, z});
    }
}
