package cz.talberia.colmanejb.modeling.integration.graph;

/**
 * Type of elements in {@link RegisterCollateralGraph}
 */
public enum ElementType {
    /** Loan nodes **/
    LOAN,
    /** Collateral nodes **/
    COLLATERAL,
    /** Asset nodes **/
    ASSET,
    /** Edge between loan and collateral **/
    LOAN_COLLATERAL_EDGE,
    /** Edge between collateral and asset **/
    COLLATERAL_ASSET_EDGE;

    private static final String idDelimiter = "_";

    /**
     * Prefixing the type name keeps equal identifiers of different types apart, e.g. LOAN_123 vs
     * ASSET_123.
     */
    public String buildId(String identifier) {
        return name() + idDelimiter + identifier;
    }

    /**
     * Example: COLLATERAL_ASSET_EDGE_C1_A7.
     */
    public String buildId(String ID_1, String ID_2) {
        return name() + idDelimiter + ID_1 + idDelimiter + ID_2;
    }
}
