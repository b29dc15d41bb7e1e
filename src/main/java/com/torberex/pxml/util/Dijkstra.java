package com.torberex.pxml.util;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.TreeSet;

/** 
 *  Calculate shortest paths in a graph
 *  using Dijkstra's shortest path algorithm.
 */
public class Dijkstra {

    /** Standard copyright message */
    public static final String copyright =
        "(c) Copyright Sample Software Co.";





    /* Fields: */

    /** The frontier set (accessible, ordered) of vertices */
    TreeSet frontier = new TreeSet(new VertexComparator());








    /* Operations: */

    /**
     *  Relax the edges of each settled vertex, starting from the entry,
     *  until the target is reached or the frontier is empty.
     */    
    public void shortestPath(Vertex entry, Vertex target) {
        // The entry's distance() must already hold the start distance, since successors add edge
        // costs to it. The entry is marked settled here, so edges back to it are ignored.
        Vertex nextVertex = entry;
        entry.setSettled(true);
		
        // Compared by identity. An unreachable target runs until the frontier is empty.
        for(; nextVertex != target; ) {
            relaxEdges(nextVertex);
            if(frontier.isEmpty()) break;
            // The frontier is ordered by distance, so first() is the closest unsettled vertex.
            nextVertex = (Vertex)frontier.first();
            // Settled vertices are ignored by relaxEdges and are never queued again.
            nextVertex.setSettled(true);
            frontier.remove(nextVertex);
        } // for
		
    } // shortestPath(.)






	
    /**
     *  Look at and update the states of all of our successors.
     */    
    protected void relaxEdges(Vertex nextVertex) {
		
        for(Enumeration edges = edgesOf(nextVertex);
            edges.hasMoreElements();) {

            Edge edge = (Edge)edges.nextElement();
            Vertex targetVertex = edge.target();
            // cost receives the source vertex, so an edge's weight may depend on where it is
            // entered from.
            double distance = nextVertex.distance() + edge.cost(nextVertex);
                    
            // If already settled, ignore this;
            // otherwise see if this new distance is less than existing one:		
            if(!targetVertex.isSettled()) {
                // TreeSet finds members with the comparator (distance, then hashCode), not with
                // equals.
                if(frontier.contains(targetVertex)) {
                    // See if this new distance is better than what we've
                    // already got:
                    if(distance < targetVertex.distance()) {
                        // Must happen before enqueue changes the distance; afterwards the TreeSet
                        // would search the wrong position and fail to remove it.
                        frontier.remove(targetVertex); // Remove since it'll be re-ordered
                        enqueue(targetVertex, nextVertex, distance);
                    }
                } else {
                    // Not yet connected
                    enqueue(targetVertex, nextVertex, distance);
                }
            }
        } // for edges
		
    } // relaxEdges(.)






    /**
     *  Get the edges of the given vertex.
     *  (Allows this method to be over-ridden.)
     */
    protected Enumeration edgesOf(Vertex nextVertex) {
        return nextVertex.edges();
    } // edgesOf(.)






    /**
     *  Add a node to the frontier.
     *  (Allows this method to be over-ridden, but shouldn't normally be.)
     */
    protected void enqueue(Vertex targetVertex, Vertex nextVertex, double distance) {
        // Records the predecessor and the new distance before insertion, so the vertex is placed
        // by its new distance.
        targetVertex.setPredecessor(nextVertex, distance);
        targetVertex.setSettled(false);
        frontier.add(targetVertex);
    }






    






    /* Interfaces: */

    /**
     *  An edge has a target and a weight 
     */
    public static interface Edge {
        public Vertex target();
        public double cost(Vertex from);
    } // Edge







    /**
     *  A vertex of the graph. 
     */
    public static interface Vertex {

        /**
         *  Get all of the edges of the given vertex, giving the targets
         *  of each one.
         *  @return Enumeration of <code>Edge</code>s
         */
        public Enumeration edges();

        /**
         *  Get the distance of this vertex
         */
        public double distance();

        /**
         *  Set the distance and predecessor of the given vertex
         */
        public void setPredecessor(Vertex predecessor, double distance);

        /**
         *  Mark this as processed
         */
        public void setSettled(boolean settled);

        /**
         *  Whether this has been processed
         */
        public boolean isSettled();

    } // Vertex






    /* Classes: */

    /**
     * A comparator that positions vertices according to their distance:
     */
    static class VertexComparator implements Comparator {

        /** Standard copyright message */
        public static final String copyright =
            "(c) Copyright Sample Software Co.";


        /**
         * Equal distances are broken by hashCode. Two vertices with equal distance and equal hash
         * compare as 0, and the set holds only one of them.
         */
        public int compareVertices(Vertex a, Vertex b) {
            // First see if one's distance is less or more:
            int res = Double.compare(a.distance(), b.distance());
            // Double.compare gives a total order: NaN sorts above every number and -0.0 below 0.0.
            if(res != 0) return res;

            // Else use hash code to make them different:
            if(a.hashCode() == b.hashCode())
                return 0;
            else if(a.hashCode() > b.hashCode())
                return 1;
            else
                return -1;
        } // compareVertices(.)




        /**
         * Required from Comparator interface:
         */
        public int compare(Object a, Object b) {
            // Any element that is not a Vertex throws ClassCastException.
            return compareVertices((Vertex)a, (Vertex)b);
        } // compare(.)

    } // VertexComparator




} // Dijkstra
