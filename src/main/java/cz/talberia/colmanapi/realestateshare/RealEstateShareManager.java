/*
 * Local EJB business interface that looks up a RealEstateShare either by its own id or by the id
 * of a pledger.
 */
package cz.talberia.colmanapi.realestateshare;

import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;

import javax.ejb.Local;

/**
 * Business interface of {@code RealEstateShareManagerBean}.
 */
@Local
public interface RealEstateShareManager {

    RealEstateShare getRealEstateShare(Long realEstateShareId);

    RealEstateShare getRealEstateShareFromPledger(Long pledgerId);
}
