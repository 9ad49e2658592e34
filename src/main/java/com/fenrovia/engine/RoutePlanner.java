/*
 * Finds least-cost routes over a graph of RouteNodes spread across floors. edgeCost prices one
 * step: same-floor edges cost the Manhattan distance between node coordinates, replaced by 100000
 * for links excluded by the cross or not_cross tags. Floor changes cost 500 or more depending on
 * RouteNavigator.generation. turnCost adds turnPenalty when the path bends sharply at the middle
 * of three nodes. findRoute writes cost and previous into the nodes themselves, so the route is
 * read back by following previous from the target, and one search must finish before another uses
 * the same nodes.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

class RoutePlanner {

    /**
     * findRoute resets cost, previous, visited and queued on every call. edges starts empty and
     * holds the neighbours that findRoute relaxes.
     */
    static class RouteNode
    {
        final int id;
        private final double y;
        private final double x;
        final FloorMap floor;
        int cost = -1;		// -1 means not reached yet
        Station link = null;
        RouteNode previous = null;
        public List<RouteNode> edges = new ArrayList<RouteNode>();
        boolean visited = false;
        boolean queued = false;
        /**
         * Scaled coordinates taken from the graph node; the cost functions use the unscaled x and
         * y instead.
         */
        private final double weightA;
        private final double weightB;

        public RouteNode(Graph.GraphNode node, FloorMap floor)
        {
            this.id = node.index;
            this.y= node.y;
            this.x= node.x;
            this.weightA =node.getScaledX();
            this.weightB= node.getScaledY();
            this.floor = floor;
            this.link = node.transfer;
        }

        public double getWeightA()
        {
            return weightA;
        }

        public double getWeightB()
        {
            return weightB;
        }
    }

    /**
     * Cost that turnCost adds for a sharp turn; 50 is small next to the 500 of a floor change.
     */
    static int turnPenalty = 50;
    /**
     * Read only in generations other than 6, 7 and 8.
     */
    static boolean floorChangeAllowed = true;

    // Selects whether same-floor edges are limited by the 'cross' tag or by the 'not_cross' tag
    static boolean crossMode = false;

    /**
     * Cross-floor edges start at 500 and only node1's link is checked. In generations 6, 7 and 8,
     * a link of the wrong category raises the cost to 10000000, while a matching one keeps 500. In
     * other generations a floor change costs 500, or 100000 when floorChangeAllowed is false.
     */
    static int edgeCost(RouteNode node1, RouteNode node2)
    {
        int cost=500;
        if (node1.floor.index != node2.floor.index)
        {
            if(RouteNavigator.generation==6)
            {
                if(node1.link==null||node1.link.category==null||!"elevator".equals(node1.link.category))
                    cost=10000000;
            }
            else  if(RouteNavigator.generation==7)
            {
                if(node1.link==null||node1.link.category==null||!"escalator".equals(node1.link.category))
                    cost=10000000;
            }
            else if(RouteNavigator.generation==8){
                if(node1.link==null||node1.link.category==null||(!"escalator".equals(node1.link.category)&&!"stair".equals(node1.link.category)&&!"stairs".equals(node1.link.category))){
                    cost = 10000000;
                }
            }else
                cost = floorChangeAllowed ? 500 : 100000;
        }
        else
        {
            // Truncated to int; for example, dx 3.7 and dy 2.6 give 6.
            int range = (int)(Math.abs(node1.x - node2.x) + Math.abs(node1.y - node2.y));

            cost = range;

            // Exclude links which are not tagged 'cross'
            if (!crossMode && (((node1.link != null && !"cross".equals(node1.link.status)) ||
                ((node2.link != null && !"cross".equals(node2.link.status))))))
            {
                // In the default mode, a link on either end whose status is not 'cross' costs
                // 100000, while nodes without a link pass. The penalty is finite, so such an edge
                // is still used when no cheaper route exists.
                cost = 100000;
            }

            // Exclude links tagged 'not_cross'
            else if (crossMode && ((node1.link != null && "not_cross".equals(node1.link.status)) ||
                ((node2.link != null && "not_cross".equals(node2.link.status)))))
            {
                // In cross mode, only an explicit 'not_cross' link on either end is penalised.
                cost = 100000;
            }
        }

        return cost;
    }

    /**
     * Uses the law of cosines on squared side lengths, and cosTAU is the cosine of the turn away
     * from straight ahead. Straight on gives 1 and no penalty, and a 90° turn gives 0 and a
     * penalty. The penalty starts once the direction changes by more than about 45.6° (acos 0.7).
     * Coincident points make cosTAU NaN, which is not below 0.7, so they add nothing.
     */
    private static int turnCost(RouteNode v1, RouteNode v2, RouteNode v3)
    {
        if (v1 == null || v2 == null || v3 == null) return 0;

        double a12 = (v1.x - v3.x) * (v1.x - v3.x) + (v1.y - v3.y) * (v1.y - v3.y);
        double b12 = (v1.x - v2.x) * (v1.x - v2.x) + (v1.y - v2.y) * (v1.y - v2.y);
        double c12 = (v2.x - v3.x) * (v2.x - v3.x) + (v2.y - v3.y) * (v2.y - v3.y);

        double cosTAU = -(b12 + c12 - a12) / (2 * Math.sqrt(b12 * c12));

        return (cosTAU < 0.7) ? turnPenalty : 0;
    }

    // Dijkstra search from source; fills in cost and previous of the nodes.
    // Source and target must be in the list; returns true only when flag is set.
    static boolean findRoute(List<RouteNode> nodes, RouteNode source, RouteNode target, boolean flag)
    {
        if (nodes == null || source == null || target == null)
            return false;

        boolean foundSource = false, foundTarget = false;

        // Clears the scratch state left by any earlier search. The target branch only records that
        // the target is present.
        for (RouteNode r : nodes)
        {
            if (r == source)
            {
                r.cost = 0;
                foundSource = true;
            }
            else if (r == target)
            {
                r.cost = -1;
                foundTarget = true;
            }
            else
                r.cost = -1;

            r.queued = false;
            r.visited = false;
            r.previous = null;
        }

        if (!foundSource || !foundTarget)
        {
            return false;
        }

        // Open list of reached nodes. Each node is appended once (guarded by queued) and never
        // removed, and the minimum is found by a linear scan, so the search is quadratic in the
        // node count.
        List<RouteNode> lista = new ArrayList<RouteNode>();
        lista.add(source);

        // At most nodes.size() nodes are settled.
        for (int k = 0; k < nodes.size(); k++)
        {
            RouteNode t = null;

            int min = Integer.MAX_VALUE;
            for (RouteNode r : lista)
            {
                if (r.cost < min && r.cost != -1 && !r.visited)
                {
                    min = r.cost;
                    t = r;
                }
            }

            // Stops when no reached node is left unsettled; unreachable nodes keep cost -1.
            if (min == -1 || t == null)
                break;

            // With flag set, the search ends as soon as the target is the cheapest open node.
            // Without it, every reachable node is settled.
            if (t == target)
            {
                if (flag)
                    break;
            }

            for(int i = 0; i < t.edges.size(); i++)
            {
                // Settled neighbours are skipped, so a settled cost never changes.
                if (t.edges.get(i).visited) continue;

                boolean exclude=false;

                // Only neighbours whose link status is 'transfer' and whose category is set are
                // filtered by generation. 'through' passes in every generation, and a generation
                // not listed below allows nothing else.
                if (t.edges.get(i).link != null && t.edges.get(i).link.status != null && t.edges.get(i).link.status.equals("transfer"))
                {
                    //
                    // Is this transfer allowed based on route generation
                    // filter and transfer type?

                    if (t.edges.get(i).link.category != null)
                    {
                        boolean allowed = false;

                        if (t.edges.get(i).link.category.equals("through"))
                        {
                            allowed = true;
                        }
                        else if (RouteNavigator.generation == 0 && !t.edges.get(i).link.category.equals("wheel-elevator"))
                        {
                            allowed = true;
                        }
                        else if (RouteNavigator.generation == 1)
                        {
                            // Substring match, so for example 'stairs' and 'non-wheel-ramp' both
                            // pass in generation 1.
                            if (t.edges.get(i).link.category.contains("stair") || t.edges.get(i).link.category.contains("non-wheel"))
                                allowed = true;
                        }
                        else if (RouteNavigator.generation == 2)
                        {
                            if (t.edges.get(i).link.category.equals("escalator") || t.edges.get(i).link.category.equals("non-wheel"))
                                allowed = true;
                        }
                        else if (RouteNavigator.generation == 3)
                        {
                            if (t.edges.get(i).link.category.equals("elevator") || t.edges.get(i).link.category.equals("non-wheel"))
                                allowed = true;
                        }
                        else if (RouteNavigator.generation == 4)
                        {
                            if ((!t.edges.get(i).link.category.contains("stair") || t.edges.get(i).link.category.equals("non-wheel"))
                                    && !t.edges.get(i).link.category.equals("wheel-elevator"))
                                allowed = true;
                        }
                        else if (RouteNavigator.generation == 5)
                        {
                            if (t.edges.get(i).link.category.equals("elevator") || t.edges.get(i).link.category.equals("wheel-elevator"))
                                allowed = true;
                        }
                        else if(RouteNavigator.generation == 7||RouteNavigator.generation == 6 || RouteNavigator.generation == 8)
                        {
                            if(!t.edges.get(i).link.category.equals("wheel-elevator"))
                            {
                                allowed = true;
                            }
                        }
                        // A disallowed transfer is always skipped: each continue below and the
                        // later exclude check all end this neighbour.
                        if (!allowed)
                        {
                            exclude = true;

                            if (t.link == null) continue;
                            if (t.link.status == null) continue;

                            if (!t.link.status.equals("transfer"))
                                continue;
                        }
                    }
                }

                if (exclude) continue;

                // The cost through t is t's settled cost plus the edge price plus a turn penalty
                // judged from t's predecessor. For example, t.cost 120, a same-floor distance of
                // 30 and a sharp turn give 200.
                int cost = t.cost + edgeCost(t, t.edges.get(i)) + turnCost(t.previous, t, t.edges.get(i));

                // The neighbour is updated when first reached or when the new cost is strictly
                // lower, and t becomes its predecessor; an equal cost keeps the path found first.
                if (t.edges.get(i).cost == -1 || cost < t.edges.get(i).cost)
                {
                    t.edges.get(i).cost = cost;
                    t.edges.get(i).previous = t;
                    if (!t.edges.get(i).queued)
                    {
                        t.edges.get(i).queued = true;
                        lista.add(t.edges.get(i));
                    }
                }
            }

            t.visited = true;
        }

        // The return value reflects only flag. Whether the target was reached must be read from
        // target.cost, which stays -1 when it was not.
        if (flag)
            return true;

        return false;
    }

}
