/*
 * Declares conversion of one graph-convertible record into a heuristic algorithm graph.
 */
package cz.talberia.colmanejb.allocation.algorithm;

import cz.talberia.colman.model.allocation.graph.ConvertibleToGraph;

public interface GraphConverter<E extends ConvertibleToGraph> {


	public HeuristicAlgorithmGraph convertToGraph(E record);

}
