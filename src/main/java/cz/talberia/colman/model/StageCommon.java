package cz.talberia.colman.model;

/** Marks a staging-table row that the batches load (the batch checks the class names it directly). */
public interface StageCommon {

}
