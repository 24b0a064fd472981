package cz.talberia.colman.model;

public interface VisibleEntityIdOwner {

    String getVisibleEntityId();
}
