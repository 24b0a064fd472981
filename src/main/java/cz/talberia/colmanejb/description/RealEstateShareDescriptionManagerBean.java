/*
 * Fills the owner identification, description and address of a real estate share from its one or
 * two cadastre owners. calculateDescription works on the object returned by
 * CollateralAssetBatchHelper.getImplementation. fetchRealEstateShare reloads the owners and their
 * postal addresses when needed. The method then copies data from owner 1 and, when both owners are
 * persons, appends owner 2 after ", ". getAddress turns one address of a set into text.
 */
package cz.talberia.colmanejb.description;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREOwnerPostalAddress;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREShareOwnerOrganization;
import cz.talberia.colman.model.collateralsandassets.realestate.CadastreREShareOwnerPerson;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colmanapi.description.RealEstateShareDescriptionManager;
import cz.talberia.colmanejb.asset.CollateralAssetBatchHelper;

import hu.appello.webdp.api.authorization.filter.expression.Expression;
import hu.appello.webdp.api.authorization.filter.expression.FieldExpression;
import hu.appello.webdp.api.authorization.filter.expression.OperationExpression;
import hu.appello.webdp.api.authorization.filter.expression.Operator;
import hu.appello.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.util.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.hibernate.Hibernate;

@Stateless
public class RealEstateShareDescriptionManagerBean implements RealEstateShareDescriptionManager {
	    
	private @EJB CrudManager crudManager;

	@Override
	public void calculateDescription(RealEstateShare realEstateShare) {
		
		realEstateShare = CollateralAssetBatchHelper.getImplementation(realEstateShare);
		
		realEstateShare = fetchRealEstateShare(realEstateShare);
		
		// Owner 2 is read only when owner 1 is a person, and it is ignored when owner 1 is an
		// organization. When owner 1 is null or of neither type, the three owner fields keep their
		// previous values.
		if(realEstateShare.getShareOwner1() instanceof CadastreREShareOwnerPerson) {
			CadastreREShareOwnerPerson owner = (CadastreREShareOwnerPerson) realEstateShare.getShareOwner1();
			
			realEstateShare.setOwnerIdentification(owner.getPersonalId());
			realEstateShare.setOwnerDescription(owner.getDescription());
			realEstateShare.setOwnerAddress(getAddress(owner.getPostalAddresses(), 0));

			if(realEstateShare.getShareOwner2() instanceof CadastreREShareOwnerPerson) {
				CadastreREShareOwnerPerson owner2 = (CadastreREShareOwnerPerson) realEstateShare.getShareOwner2();
				
				// String concatenation turns a null id or description on either side into the text
				// "null", for example "null, 123".
				realEstateShare.setOwnerIdentification(realEstateShare.getOwnerIdentification() + ", " + owner2.getPersonalId());
				realEstateShare.setOwnerDescription(realEstateShare.getOwnerDescription() + ", "  + owner2.getDescription());
				// The second owner's address is taken at index 0 of its own set. If that set is
				// empty, the appended part is "" after the ", ".
				realEstateShare.setOwnerAddress(realEstateShare.getOwnerAddress() + ", " + getAddress(owner2.getPostalAddresses(), 0));
			}
		} else if(realEstateShare.getShareOwner1() instanceof CadastreREShareOwnerOrganization) {
			CadastreREShareOwnerOrganization owner = (CadastreREShareOwnerOrganization) realEstateShare.getShareOwner1();
			
			realEstateShare.setOwnerIdentification(owner.getRegistrationNumber());
			realEstateShare.setOwnerDescription(owner.getDescription());
			realEstateShare.setOwnerAddress(getAddress(owner.getPostalAddresses(), 0));
		}
	}
	
	private String getAddress(Set<CadastreREOwnerPostalAddress> addresses, int idx) {
		// Returns "" for a null or empty set, for an index past the end or for a null element. For
		// example, one address and idx 1 give "".
		String result = "";
		
		if(CollectionUtils.isNotEmpty(addresses)) {
			// The list follows the set's iteration order, so index 0 is whichever address that
			// iteration yields first, and a Set need not guarantee any order.
			List<CadastreREOwnerPostalAddress> addressList = Lists.newArrayList(addresses);
			if(addressList.size() > idx && addressList.get(idx) != null) {
				result = addressList.get(idx).toString();
			}
		}
		
		return result;
	}
    
    private RealEstateShare fetchRealEstateShare(RealEstateShare realEstateShare) {
        // Hibernate.isInitialized returns true for null, which is why the explicit null checks are
        // needed to force a reload. As a result, a persisted share without a second owner is
        // queried on every call. A share with no id is never reloaded.
        if(realEstateShare.getId() != null && (!Hibernate.isInitialized(realEstateShare.getShareOwner1()) || realEstateShare.getShareOwner1() == null ||
        	!Hibernate.isInitialized(realEstateShare.getShareOwner1().getPostalAddresses()) ||
        	!Hibernate.isInitialized(realEstateShare.getShareOwner2()) || realEstateShare.getShareOwner2() == null ||
        	!Hibernate.isInitialized(realEstateShare.getShareOwner2().getPostalAddresses()))) {
            Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("entityId"), Operator.EQUAL);
            Map<String, Object> params = new HashMap<>();
            params.put("entityId", realEstateShare.getId());
            // Both owners and both address sets are fetched in the same query.
            List<Join> joins = Lists.newArrayList(new Join("shareOwner1"), new Join("shareOwner1.postalAddresses"), new Join("shareOwner2"), new Join("shareOwner2.postalAddresses"));
            List<RealEstateShare> entities = crudManager.findByExpression(RealEstateShare.class, filter, null, params, joins, null, null, false);

            if (CollectionUtils.isNotEmpty(entities)) {
            	// Both owners are replaced whenever a row is found, including ones already loaded,
            	// and are set to null where the stored row has none. The other fields of the given
            	// instance keep their values.
            	realEstateShare.setShareOwner1(entities.get(0).getShareOwner1());
            	realEstateShare.setShareOwner2(entities.get(0).getShareOwner2());
            }
        }
        
        return realEstateShare;
    }	
}
