package com.fenrovia.engine;

import com.fenrovia.engine.core.util.Projection;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the node type of the navigation graph
 */
class Graph
{
    static class GraphNode {
        final public int index;
        final public double x,y;
        int distance = -1;

        Station transfer = null;
        // Parent pointer for path traversal
        GraphNode parent = null;

        public List<GraphNode> neighbors = new ArrayList<GraphNode>();

        boolean visited = false;
        boolean closed = false;

        /**
         * Coordinates are stored as pixel values at zoom 22; getScaledX and getScaledY reverse
         * this, so all three must use the same zoom.
         */
        public GraphNode(int index, double x,double y) {
            this.index = index;
            this.y = Projection.latitudeToPixelY(y, 22.0F);
            this.x = Projection.longitudeToPixelX(x, 22.0F);

        }
        public double getScaledX() {
            return Projection.pixelXToLongitude(x, 22.0F);

        }
        public double getScaledY() {
            return Projection.pixelYToLatitude(y, 22.0F);

        }
    }
    /* Represents a graph node, its projected x-y coordinate,
 * its index, adjacent graph nodes, and transfer geofence */

}
