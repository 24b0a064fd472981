package cz.talberia.colman.model.allocation.graph;

/** Something the allocation builds its graph from (a cluster or a modeling). */
public interface ConvertibleToGraph {
}
