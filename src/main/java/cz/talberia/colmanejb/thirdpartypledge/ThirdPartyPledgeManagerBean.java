/*
 * Loads, completes and saves third-party pledges and builds pledgers from client searches. It
 * loads a pledge together with its property certificate entry, fills in a pledge's pledger or
 * collateral asset when those are not yet initialized, and saves a pledge before linking its entry
 * to it. Both search methods take the same path: they query the partner manager by registration or
 * birth number, take the first hit, load that partner's client data, and wrap the partner in a new
 * pledger that has base fields and a calculated description.
 */
package cz.talberia.colmanejb.thirdpartypledge;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificateEntry;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerSearch;
import cz.talberia.colman.model.partner.ThirdPartyPledger;
import cz.talberia.colmanapi.description.DescriptionManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.thirdpartypledge.ThirdPartyPledgeManager;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.api.authorization.filter.expression.Expression;
import hu.appello.webdp.api.authorization.filter.expression.FieldExpression;
import hu.appello.webdp.api.authorization.filter.expression.OperationExpression;
import hu.appello.webdp.api.authorization.filter.expression.Operator;
import hu.appello.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.hibernate.Hibernate;

@Stateless
public class ThirdPartyPledgeManagerBean extends AbstractManager implements ThirdPartyPledgeManager{

	@EJB PartnerManager partnerManager;
	@EJB DescriptionManager descriptionManager;
	
	/**
	 * Returns null for a null id; otherwise one query loads the pledge with its property
	 * certificate entry fetch-joined.
	 */
	public ThirdPartyPledge loadThirdPartyPledgeWithPCEntry(Long tppId) {
		if(tppId == null){
			return null;
		}
		
		String jpql = "select tpp from ThirdPartyPledge tpp left join fetch tpp.propertyCertificateEntry where tpp.id = ?";
		return runJPQLQueryWithSingleResult(jpql,
				ThirdPartyPledge.class, new Object[] { tppId } );
	}

	@Override
	public ThirdPartyPledge fetchThirdPartyPledge(ThirdPartyPledge thirdPartyPledge) {
		// only the pledger and the collateral asset are fetched
		
		boolean pledgerOk = Hibernate.isInitialized(thirdPartyPledge.getThirdPartyPledger());
		boolean assetOk = Hibernate.isInitialized(thirdPartyPledge.getCollateralAsset());

		// An unsaved pledge has no id to query by, and when both associations are already
		// initialized nothing needs loading; in either case the argument is returned unchanged.
		if(thirdPartyPledge.getId() == null || (pledgerOk && assetOk )
				){
			return thirdPartyPledge;
		}
		
		// Builds the filter id = :thirdPartyPledgeId and joins only the uninitialized
		// associations. For example, an initialized pledger with an uninitialized asset yields the
		// single join collateralAsset.
		Expression filter = new OperationExpression(new FieldExpression("id"),new ParameterExpression("thirdPartyPledgeId"),Operator.EQUAL );
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("thirdPartyPledgeId", thirdPartyPledge.getId());
		
		List<Join> joins = Lists.newArrayList();
		
		if(!pledgerOk){
			joins.add(new Join("thirdPartyPledger"));
		}
		
		if(!assetOk){
			joins.add(new Join("collateralAsset"));
		}
		
					
		List<ThirdPartyPledge> entities = getCrudManager().findByExpression(ThirdPartyPledge.class, filter, null, params, joins, null, null, false);

		// Only the associations that were uninitialized are copied from the first loaded row onto
		// the argument; if no row matches, the argument comes back as it was.
		if(CollectionUtils.isNotEmpty(entities)) {
			if(!pledgerOk){
				thirdPartyPledge.setThirdPartyPledger(entities.get(0).getThirdPartyPledger());
			}
			
			if(!assetOk){
				thirdPartyPledge.setCollateralAsset(entities.get(0).getCollateralAsset());
			}
		}

		return thirdPartyPledge;
	}

	/**
	 * The entry is read before the save and then linked to the pledge instance that save returns.
	 * A pledge without an entry is just saved.
	 */
	public void saveThirdPartyPledge(ThirdPartyPledge pledge, MethodExecutionContext context) {
		
		PropertyCertificateEntry entry = pledge.getPropertyCertificateEntry();
		
		pledge = getCrudManager().save(pledge, context);

		if(entry != null){
			entry.setThirdPartyPledge(pledge);
			getCrudManager().save(entry, context);
		}
	}

	public ThirdPartyPledger searchThirdPartyPledgerOrganization(String registrationNumber, MethodExecutionContext executionContext) {

		if(StringUtils.isEmpty(registrationNumber)){
			return null;
		}
		
		List<PartnerSearch> searchResults = partnerManager.searchOrganizationClients(PartnerManager.SearchOrganizationBy.REGISTRATION_NUMBER, registrationNumber);
		
		if(CollectionUtils.isEmpty(searchResults)){
			return null;
		}
		
		return createThirdPartyPledger(loadPartner(searchResults, executionContext));
	}
	
	

	public ThirdPartyPledger searchThirdPartyPledgerPerson(String birthNumber, MethodExecutionContext executionContext) {
		if(StringUtils.isEmpty(birthNumber)){
			return null;
		}
		
		List<PartnerSearch> searchResults = partnerManager.searchPersonClients(PartnerManager.SearchPersonBy.BIRTH_NUMBER, birthNumber);
		
		if(CollectionUtils.isEmpty(searchResults)){
			return null;
		}
		
		return createThirdPartyPledger(loadPartner(searchResults, executionContext));
	}
	

	/**
	 * Builds a pledger around the loaded partner without saving it; a null partner yields null.
	 */
	private ThirdPartyPledger createThirdPartyPledger(Partner partner){
		if(partner == null){
			return null;
		}
		
		ThirdPartyPledger result = new ThirdPartyPledger();
		EntityUtil.setBaseFields(result);
		result.setPartner(partner);
		descriptionManager.calculateDescription(result);
		return result;
	}
	
	private Partner loadPartner(List<PartnerSearch> searchResult, MethodExecutionContext executionContext){
		
		if(CollectionUtils.isEmpty(searchResult)){
			return null;
		}
		
		// Only the first search result is used; any further matches are ignored.
		PartnerSearch partnerSearch = searchResult.get(0);
			
		// The partner subclass comes from the search result's target class, and only the cluid is
		// set before the instance is passed to loadClientData, whose result is returned.
		Partner partner = BeanUtils.instantiate(partnerSearch.getColmanTargetClass());
		partner.setCluid(partnerSearch.getCluid());
		return partnerManager.loadClientData(partner, executionContext);
	}

}
