/*
 * Given a vertex and a compass direction, scans the model's visible vertices and compares their
 * centre offsets from the vertex's centre. It keeps the nearest one that lies inside a 90-degree
 * cone around the direction. The model is the only state, and it is read fresh on every call.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.awt.Rectangle;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.mt.server.Direction;
import se.pelrabex.mt.shell.modeling.ModelingModel;

/**
 * Finds vertices by where they lie on a model relative to each other, for moving the selection
 * with the keyboard.
 */
public class LayoutHelper {

    private final ModelingModel model;

    public LayoutHelper(ModelingModel model) {
        this.model = model;
    }

    /**
     * @return the visible vertex nearest to a vertex whose centre lies in a direction from it
     *         (within 45 degrees either side), or null if there is none
     */
    public MTCompleteVertex getClosestVertex(MTCompleteVertex vertex, Direction direction) {
        Rectangle from = vertex.getBounds();
        double fx = from.getCenterX();
        double fy = from.getCenterY();
        MTCompleteVertex closest = null;
        double closestDistance = Double.MAX_VALUE;
        for (MTCompleteVertex candidate : model.getVisibleVertices()) {
            if (candidate.equals(vertex)) {
                continue;
            }
            // AWT coordinates grow downward, so north means dy is below zero.
            double dx = candidate.getBounds().getCenterX() - fx;
            double dy = candidate.getBounds().getCenterY() - fy;
            boolean inDirection;
            switch (direction) {
                case N:
                    // With dx 3 and dy -5, |3| <= 5 holds, so the candidate lies north. With dx 6
                    // and dy -5 it lies east instead. An exact diagonal passes both tests.
                    inDirection = dy < 0 && Math.abs(dx) <= -dy;
                    break;
                case S:
                    inDirection = dy > 0 && Math.abs(dx) <= dy;
                    break;
                case W:
                    inDirection = dx < 0 && Math.abs(dy) <= -dx;
                    break;
                case E:
                // Any direction other than N, S and W is treated as east.
                default:
                    inDirection = dx > 0 && Math.abs(dy) <= dx;
                    break;
            }
            double distance = Math.hypot(dx, dy);
            // The strict comparison keeps the first candidate found when two are equally distant.
            if (inDirection && distance < closestDistance) {
                closest = candidate;
                closestDistance = distance;
            }
        }
        return closest;
    }
}
