package tt.butterfly.amicus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Steps a ball through the air in fixed time steps until it falls to height zero, with drag and
 * gravity; end points are cached by velocity.
 */
public class Simulator {
    static final double A = 0.0012566370614359175; // cross section area, m^2
    static final double Dc = 0.445; // drag coefficient
    static final boolean calculate_drag = true;
    static final double d = 0.04; // ball diameter, meters
    static final double gravity = 9.80665;
    static final boolean magnus_effect = false;
    static final double rho = 1.21; // air density, kg/m^3
    static final double weight = 0.0027; // kg
    private static LRUCache<List<Double>, Vector3> endPointCache = new LRUCache<>(1000);

    private static double simulate_ball(Vector3 p, Vector3 v, Vector3 w, double t, double dt) {
        p.set(p.add(v.multiply(dt)));
        double speedSquared = v.multiply(v);
        // drag, the factor is 0.5 * rho * A * Dc
        v.set(v.subsctract(v.multiply(0.0003383181128650849 * speedSquared / weight * dt / Math.sqrt(speedSquared))));

        v.y -= dt * gravity;
        // Time is returned unchanged, so callers that feed it back keep the same value each step.
        return t;
    }

    static Vector3 calculate_end_point(Vector3 velocity) {
        return calculate_end_point(velocity, true);
    }

    static Vector3 calculate_end_point(Vector3 velocity, boolean update_cache) {
        // The key is the velocity's three components, so only equal velocities share one cached
        // end point.
        List<Double> key = Arrays.asList(velocity.x, velocity.y, velocity.z);
        if (endPointCache.containsKey(key))
            return endPointCache.get(key);

        Vector3 position = new Vector3(Physics.start_position());
        Vector3 spin = new Vector3(1.0, 0.0, 0.0);
        Vector3 v = new Vector3(velocity);

        // Steps of 0.01 s run until y drops to zero or below, so the end point is just under the
        // ground, not exactly on it.
        while (position.y > 0.0f) {
            simulate_ball(position, v, spin, 0.0, 0.01);
        }

        if (update_cache) {
            endPointCache.put(key, position);
        }

        return position;
    }

    static Vector3 calculate_end_point (Vector3 velocity, Vector3 spin, double initialSpeed, ArrayList<Vector3> track) {
        return calculate_end_point (velocity, spin, initialSpeed, track, true);
    }

    /**
     * Also records every position, start included, into track; the cache is written here but never
     * read.
     */
    static Vector3 calculate_end_point (Vector3 velocity, Vector3 spin, double dt, ArrayList<Vector3> track, boolean update_cache) {
        Vector3 position = new Vector3(Physics.start_position());
        Vector3 v = new Vector3(velocity);

        track.add (new Vector3(position));
        Vector3 spin_copy = new Vector3(spin);

        while (position.y > 0.0f) {
            dt = simulate_ball(position, v, spin_copy, dt, 0.01);
            track.add(new Vector3(position));
        }

        if (update_cache) {
            endPointCache.put(Arrays.asList(velocity.x, velocity.y, velocity.z), position);
        }
        return position;
    }

}
