package cz.talberia.colmanapi.graph.shared;

/**
 * Actions offered in the toolbar of a node of the modeling graph.
 */
public enum ModelingNodeToolbarAction {
    ACTIVATE_COLLATERAL,
    ACTIVATE_PENDING_RELATIONS,
    ACTIVATE_TERMINATION,
    ADD_NEW_ASSET,
    COPY_ASSET,
    LINK_ASSET,
    LINK_COLLATERAL,
    MARK_FOR_TERMINATION
}
