/*
 * Point geometry and particle lookups: an instance distance with a snap to 1.0 that isBetween and
 * subclasses reuse, plus static rounding, reference and position searches, and unit-vector
 * scaling.
 */
package app.bandit;

import java.util.ArrayList;

import javax.vecmath.Point3d;

public class Geometry {

    /**
     * Returns the Euclidean distance. Results within about 1e-7 of 1.0 are snapped
     * to exactly 1.0.
     */
    public double distance(Point3d p1, Point3d p2) {
        double result = Math.sqrt(Math.pow(Math.abs(p1.x - p2.x), 2) + Math.pow(Math.abs(p1.y - p2.y), 2) + Math.pow(Math.abs(p1.z - p2.z), 2));

        if (result < 1.0000001 && result > 0.99999999) {
            result = 1.0;
        }
        return result;
    }

    public static double roundTo5Places(double d) {
        // Rounds at the fifth decimal: 2.718281828 gives 271828.18, then 271828, then 2.71828.
        double temp = Math.round(d * 100000);
        return temp / 100000;
    }

    public static int indexOf(Particle[] particles, Particle p) {
        int i = 0;
        while (i < particles.length) {
            // Reference equality; returns 0 both for a match at index 0 and for an absent p.
            if (particles[i] == p) {
                return i;
            }
            i++;
        }
        return 0;
    }

    public static Particle findByPosition(int position, ArrayList<Particle> particles) {
        Particle result = null;
        for (Particle a : particles) {
            for (Integer p : a.positions) {
                // Later matches overwrite earlier ones, so the last particle listing the position
                // wins; null if none.
                if (p == position) {
                    result = a;
                }
            }
        }
        return result;
    }

    public static Particle findPartner(int i, Particle[] particles) {
        Particle result = null;
        for (Particle e : particles) {
            // Last element whose parent is the first element and which is not that element's host,
            // or null.
            if (e.parent == particles[0] && particles[0].host != e) {
                result = e;
            }
        }
        return result;
    }

    public final boolean isBetween(Point3d p, Point3d q1, Point3d q2) {
        // True when the path through p is under 2 units longer than the direct q1–q2 distance.
        if (Math.abs(distance(q1, q2) - (distance(q1, p) + distance(q2, p))) < 2) {
            return true;
        } else {
            return false;
        }
    }

    public static Point3d unitVector(Point3d p) {
        Point3d result = new Point3d();
        double dist = p.distance(new Point3d());
        if (dist > 0) { // only return unit vector if original vector has length
            result.setX(p.getX() / dist);
            result.setY(p.getY() / dist);
            result.setZ(p.getZ() / dist);
        }
        return result;
    }
}
