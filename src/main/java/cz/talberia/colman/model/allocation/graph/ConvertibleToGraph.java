package cz.talberia.colman.model.allocation.graph;

public interface ConvertibleToGraph {
}
