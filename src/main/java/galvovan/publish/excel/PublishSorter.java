package galvovan.publish.excel;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;

/**
 * Orders the vertices of a model for the Excel publish in the order of its flow: a vertex comes
 * after the vertices whose edges lead to it, and vertices that are free to come next are taken top
 * to bottom, then left to right. RACI edges (roles to activities) are not part of the flow.
 */
public final class PublishSorter {

    private static final String RACI_PREFIX = "RACI_";

    private PublishSorter() {
    }

    /**
     * @return every vertex of the model once, in flow order; in a cycle, the vertex placed highest
     *         (then leftmost) of those left goes first
     */
    public static List<MTCompleteVertex> sortFlowOrder(MTCompleteModel model) {
        List<MTCompleteVertex> vertices = model.getVertices();
        Map<MTCompleteVertex, Integer> incoming = new HashMap<>();
        Map<MTCompleteVertex, List<MTCompleteVertex>> outgoing = new HashMap<>();
        for (MTCompleteVertex v : vertices) {
            incoming.put(v, 0);
            outgoing.put(v, new ArrayList<MTCompleteVertex>());
        }
        for (MTCompleteEdge edge : model.getEdges()) {
            String type = edge.getTypeID();
            if (type != null && type.startsWith(RACI_PREFIX)) {
                continue;
            }
            MTCompleteVertex from = edge.getFrom();
            MTCompleteVertex to = edge.getTo();
            if (from == null || to == null || from.equals(to)
                    || !incoming.containsKey(from) || !incoming.containsKey(to)) {
                continue;
            }
            outgoing.get(from).add(to);
            incoming.put(to, incoming.get(to) + 1);
        }

        Comparator<MTCompleteVertex> byPosition = new Comparator<MTCompleteVertex>() {
            @Override
            public int compare(MTCompleteVertex a, MTCompleteVertex b) {
                Rectangle ra = a.getBounds();
                Rectangle rb = b.getBounds();
                if (ra.y != rb.y) {
                    return Integer.compare(ra.y, rb.y);
                }
                return Integer.compare(ra.x, rb.x);
            }
        };
        PriorityQueue<MTCompleteVertex> ready = new PriorityQueue<>(Math.max(1, vertices.size()), byPosition);
        for (MTCompleteVertex v : vertices) {
            if (incoming.get(v) == 0) {
                ready.add(v);
            }
        }

        Set<MTCompleteVertex> result = new LinkedHashSet<>();
        while (result.size() < incoming.size()) {
            if (ready.isEmpty()) {
                // Only cycles are left: break one at its first vertex by position.
                MTCompleteVertex first = null;
                for (MTCompleteVertex v : vertices) {
                    if (!result.contains(v) && (first == null || byPosition.compare(v, first) < 0)) {
                        first = v;
                    }
                }
                ready.add(first);
            }
            MTCompleteVertex v = ready.poll();
            if (!result.add(v)) {
                continue;
            }
            for (MTCompleteVertex next : outgoing.get(v)) {
                int count = incoming.get(next) - 1;
                incoming.put(next, count);
                if (count == 0 && !result.contains(next)) {
                    ready.add(next);
                }
            }
        }
        return new ArrayList<>(result);
    }
}
