package cz.talberia.colmanapi.ejb.core;

public interface ColmanCrudManager {
}
