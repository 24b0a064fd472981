/*
 * JPA entity for one contract listed in a subordination printout: a contract name and date, linked
 * to its PrnSubordinateDetailsContainer through PRN_SUBORDINATED_CONTAINER_ID. It is the owning
 * side of that parent's prnSubordinateContractsContainers set.
 */
package cz.talberia.colman.model.documents.printoutrelatedentites;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.util.Date;
import javax.persistence.*;

/** Printout values a printing converter reads for a document. */
@Entity
@Table(name = "CMS_PRN_SUBORDINATE_CONTRACTS_CONTAINER")
public class PrnSubordinateContractsContainer extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "CONTRACT_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date contractDate;

    @Column(name = "CONTRACT_NAME")
    private String contractName;

    /**
     * Lazy owning link; the parent's set is mapped by this field.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PRN_SUBORDINATED_CONTAINER_ID")
    private PrnSubordinateDetailsContainer prnSubordinatedContainer;

    public Date getContractDate() {
        return contractDate;
    }

    public String getContractName() {
        return contractName;
    }

    /**
     * Only this call stores the parent link; adding the object to the parent's set alone does not.
     */
    public void setPrnSubordinatedContainer(PrnSubordinateDetailsContainer prnSubordinatedContainer) {
        this.prnSubordinatedContainer = prnSubordinatedContainer;
    }
}
