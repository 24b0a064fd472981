package cz.talberia.colman.model;

import java.util.Map;

/** An entity that holds the values of a filter component. */
public interface CSFilterComponentIntf {

    /** The filter's fields by name. */
    Map<String, Object> getFilterComponentFields();
}
