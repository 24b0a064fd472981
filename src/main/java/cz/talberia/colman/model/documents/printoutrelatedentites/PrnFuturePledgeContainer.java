/*
 * Marks a future-pledge printout container in CMS_PRN_FUTURE_PLEDGE_CONTAINER. Its collateral link
 * is the inverse side of Collateral.prnFuturePledgeContainer, so the foreign key lives in the
 * collateral's table.
 */
package cz.talberia.colman.model.documents.printoutrelatedentites;

import cz.talberia.colman.model.AbstractCollateralContainer;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import javax.persistence.*;

/** Printout values a printing converter reads for a document. */
@Entity
@Table(name = "CMS_PRN_FUTURE_PLEDGE_CONTAINER")
public class PrnFuturePledgeContainer extends AbstractCollateralContainer {

    private static final long serialVersionUID = 1L;

    @OneToOne(mappedBy = "prnFuturePledgeContainer", fetch = FetchType.LAZY)
    private Collateral collateral;
}
