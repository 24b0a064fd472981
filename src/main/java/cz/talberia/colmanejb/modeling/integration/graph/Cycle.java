/*
 * Wraps a graphstream Path that RegisterCollateralGraph records as a cycle and exposes the
 * collateral nodes on it. Every iterator call first copies the path's nodes into a HashSet. A node
 * repeated on the path is therefore returned once, and the order is not the path order. Only nodes
 * whose "type" attribute is ElementType.COLLATERAL pass the filter.
 */
package cz.talberia.colmanejb.modeling.integration.graph;

import com.google.common.collect.Sets;

import cz.talberia.colmanapi.allocation.graph.ConditionalElementIterator;

import java.util.Iterator;

import org.graphstream.graph.Node;
import org.graphstream.graph.Path;

/**
 * Cycle in {@link RegisterCollateralGraph}
 */
public class Cycle {
    private Path path;

    public Cycle(Path path) {
        this.path = path;
    }

    /**
     * Returns all nodes from cycle that represent collateral
     * @param <T> type of node
     * @return list of nodes
     */
    public <T extends Node> Iterable<T> getEachCollateralNode(){
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                return new ConditionalElementIterator<T>(
                        new ConditionalElementIterator.Predicate<T>(){
                            public boolean evaluate(T e) {
                                // Identity comparison is enough because enum constants are
                                // singletons.
                                return e.getAttribute("type") == ElementType.COLLATERAL;
                            }
                        },
                        Sets.<T>newHashSet(path.<T>getNodeIterator()).iterator()
                );
            }
        };
    }
}
