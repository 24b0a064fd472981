package cz.talberia.colman.model.allocation.graph;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import hu.appello.webdp.model.common.BusinessEntityHolder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.persistence.Table;

import org.hibernate.Hibernate;

/**
 * Kinds of the allocation graph's elements. The entity kinds (asset, collateral, loan, MPL and the
 * loan-collateral link) name their graph elements "KIND_id" and know the table that holds the
 * entity; the sections group the loan nodes of a drawn graph; LOAN_PARENT_LOAN is the edge from a
 * loan to its MPL.
 */
public enum GraphElement {
    ASSET(CollateralAsset.class),
    COLLATERAL(Collateral.class),
    LOAN(BasicLoan.class),
    MPL(MultiPurposeLine.class),
    LOAN_COLLATERAL_LINK(LoanCollateralLink.class),
    DIRECTLY_SECURED_LOANS(null),
    INDIRECTLY_SECURED_LOANS(null),
    GRAPH_LOANS(null),
    LOAN_PARENT_LOAN(null);

    private static final String SEPARATOR = "_";

    private final Class<?> entityClass;

    GraphElement(Class<?> entityClass) {
        this.entityClass = entityClass;
    }

    /** The graph id of the entity with this id, e.g. COLLATERAL_12. */
    public String getElementId(Object entityId) {
        return name() + SEPARATOR + entityId;
    }

    /** The entity id in a graph id made by {@link #getElementId(Object)}. */
    public Long getEntityId(String elementId) {
        return Long.valueOf(elementId.substring(name().length() + SEPARATOR.length()));
    }

    /** The entity class of the kind, or null for sections and the loan-to-MPL edge. */
    @SuppressWarnings("unchecked")
    public <E> Class<E> getEntityClass() {
        return (Class<E>) entityClass;
    }

    /** The table of the entity kind, or null for sections and edges without a row of their own. */
    public String getTableName() {
        if (entityClass == null) {
            return null;
        }
        Class<?> c = entityClass;
        while (c != null && c.getAnnotation(Table.class) == null) {
            c = c.getSuperclass();
        }
        return c == null ? null : c.getAnnotation(Table.class).name();
    }

    /** Whether the element kind belongs to this one: GRAPH_LOANS holds loans and MPLs. */
    public boolean contains(GraphElement graphElement) {
        if (this == GRAPH_LOANS) {
            return graphElement == LOAN || graphElement == MPL;
        }
        return this == graphElement;
    }

    /** The sections a drawn graph orders its nodes in. */
    public static List<GraphElement> getSections() {
        return Collections.unmodifiableList(Arrays.asList(MPL, LOAN, INDIRECTLY_SECURED_LOANS, DIRECTLY_SECURED_LOANS, COLLATERAL, ASSET));
    }

    /** The element kind of an entity class; MPLs before loans, as an MPL is a loan too. */
    public static GraphElement byEntityClass(Class<?> clazz) {
        for (GraphElement e : Arrays.asList(MPL, LOAN, COLLATERAL, ASSET, LOAN_COLLATERAL_LINK)) {
            if (e.entityClass.isAssignableFrom(clazz)) {
                return e;
            }
        }
        return null;
    }

    public static GraphElement byEntity(BusinessEntityHolder<?> entity) {
        return byEntityClass(Hibernate.getClass(entity));
    }
}
