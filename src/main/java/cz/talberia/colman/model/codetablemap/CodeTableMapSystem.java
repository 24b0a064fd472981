package cz.talberia.colman.model.codetablemap;

/** The outside systems whose codes are mapped. */
public enum CodeTableMapSystem {

    CDM;
}
