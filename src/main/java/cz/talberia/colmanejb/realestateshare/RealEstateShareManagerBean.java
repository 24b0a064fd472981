package cz.talberia.colmanejb.realestateshare;

import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colmanapi.realestateshare.RealEstateShareManager;

import hu.appello.webdp.ejb.core.AbstractManager;

import javax.ejb.Stateless;

/**
 * EJB for managing real estate share actions.
 */
@Stateless
public class RealEstateShareManagerBean extends AbstractManager implements RealEstateShareManager {

    /**
     * {@inheritDoc}
     */
    @Override
    public RealEstateShare getRealEstateShare(Long realEstateShareId) {
        // The fetch joins load both share owners and the property certificate in the same query,
        // so they can be read from the returned share.
        String jpql

            = "select reShare from RealEstateShare reShare "
            + " left join fetch reShare.shareOwner1 "
            + " left join fetch reShare.shareOwner2 "
            + " left join fetch reShare.propertyCertificate "
            + " where reShare.id = ?";

        RealEstateShare reShare = runJPQLQueryWithSingleResult(jpql, RealEstateShare.class, realEstateShareId);

        if (reShare != null) {
            // The size is discarded; the collection is touched only to load it, while
            // still inside the bean and before the share is returned.
            reShare.getRealEstatePledgers().size();
        }

        return reShare;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RealEstateShare getRealEstateShareFromPledger(Long pledgerId) {
        // Starts from the pledger and selects the share it points to through cadastreREShare; the
        // share's owners and property certificate are fetch-joined.
        String jpql

            = "select reShare from RealEstatePledger pledger "
            + "left join pledger.cadastreREShare reShare "
            + " left join fetch reShare.shareOwner1 "
            + " left join fetch reShare.shareOwner2 "
            + " left join fetch reShare.propertyCertificate "
            + " where pledger.id = ?";

        RealEstateShare reShare = runJPQLQueryWithSingleResult(jpql, RealEstateShare.class, pledgerId);

        if (reShare != null) {
            // Same as in getRealEstateShare: the collection is touched only to load it, before
            // returning.
            reShare.getRealEstatePledgers().size();
        }

        return reShare;
    }

}
