package cz.talberia.colman.model.loan;

import cz.talberia.colman.model.VisibleEntityIdOwner;
import cz.talberia.colman.model.allocation.graph.AllocationClusteredEntity;
import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colman.model.modeling.LoanChangeItem;
import javax.persistence.*;
import org.hibernate.Hibernate;

/** A loan product of a client, secured by collaterals through loan-collateral links. */
@Entity
@Table(name = "CMS_BASIC_LOAN")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "LOAN_KIND", length = 100)
@DiscriminatorValue("BASIC_LOAN")
public class BasicLoan extends BasicLoanGen implements AttachableToModel<LoanChangeItem>, AllocationClusteredEntity, VisibleEntityIdOwner {

    private static final long serialVersionUID = 1L;

    /** A loan in state "active". */
    public boolean isActive() {
        return "active".equals(getState());
    }

    /** A loan in state "terminated". */
    public boolean isTerminated() {
        return "terminated".equalsIgnoreCase(getState());
    }

    public boolean isMultiPurposeLine() {
        return Hibernate.unproxy(this) instanceof MultiPurposeLine;
    }

    @Override
    public GraphElement getGraphElement() {
        return isMultiPurposeLine() ? GraphElement.MPL : GraphElement.LOAN;
    }

    @Override
    public Class<LoanChangeItem> getChangeItemClass() {
        return LoanChangeItem.class;
    }

    @Override
    public String getAttrNameInChangeItem() {
        return "loan";
    }

    /** Loan id and MPL id, in the column order of the cluster queries. */
    @Override
    public Object[] getObjectArrayRepresentation() {
        return new Object[] {getId(), getMpl() == null ? null : getMpl().getId()};
    }

    @Override
    public String getVisibleEntityId() {
        return getLoanNumber();
    }
}
