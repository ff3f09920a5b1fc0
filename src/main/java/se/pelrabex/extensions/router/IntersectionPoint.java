/*
 * Holds one crossing of an edge path, and EdgeRouter.createShape receives a list of these. The
 * four final fields are set once in the constructor and only read through getters. equals and
 * hashCode compare all four, so two crossings at the same point on different segments or
 * orientations stay distinct in sets and maps.
 */
package se.pelrabex.extensions.router;

import java.awt.Point;
import java.util.Objects;

/**
 * A point where an edge's path crosses another edge's path (or its own), for a router to draw a
 * crossing mark.
 */
public class IntersectionPoint {

    /** The crossed segment is vertical. */
    public static final int VERTICAL = 0;
    /** The crossed segment is horizontal. */
    public static final int HORIZONTAL = 1;

    private final Point point;
    private final boolean selfIntersecting;
    private final int segmentIndex;
    /**
     * Kept exactly as passed; the constructor does not check it against VERTICAL or HORIZONTAL.
     */
    private final int orientation;

    /**
     * @param point where the paths cross
     * @param selfIntersecting whether the path crosses itself
     * @param segmentIndex the index of the crossed segment in its path
     * @param orientation {@link #VERTICAL} or {@link #HORIZONTAL}, the crossed segment's direction
     */
    public IntersectionPoint(Point point, boolean selfIntersecting, int segmentIndex, int orientation) {
        this.point = point;
        this.selfIntersecting = selfIntersecting;
        this.segmentIndex = segmentIndex;
        this.orientation = orientation;
    }

    /**
     * @return where the paths cross
     */
    public Point getPoint() {
        return point;
    }

    /**
     * @return whether the path crosses itself
     */
    public boolean isSelfIntersecting() {
        return selfIntersecting;
    }

    /**
     * @return the index of the crossed segment in its path
     */
    public int getSegmentIndex() {
        return segmentIndex;
    }

    /**
     * @return {@link #VERTICAL} or {@link #HORIZONTAL}, the crossed segment's direction
     */
    public int getOrientation() {
        return orientation;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IntersectionPoint)) {
            return false;
        }
        IntersectionPoint other = (IntersectionPoint) obj;
        // The primitive fields are compared first and the Point last, through Objects.equals,
        // which also treats two null points as equal.
        return selfIntersecting == other.selfIntersecting
                && segmentIndex == other.segmentIndex
                && orientation == other.orientation
                && Objects.equals(point, other.point);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal crossings always share a hash
        // code; a null point hashes without failing.
        return Objects.hash(point, selfIntersecting, segmentIndex, orientation);
    }
}
