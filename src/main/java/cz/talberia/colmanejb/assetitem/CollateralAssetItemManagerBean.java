/*
 * Stateless EJB service that reads and maintains collateral asset items: real estate items with
 * their pledgers, property certificates and relationships, security items valued from stored
 * prices, and print containers tied to pledgers. Most reads are JPQL queries through inherited
 * helpers, using fetch joins or touching lazy collections so the returned entities already carry
 * the data callers use. Detaching a real estate item goes through disconnectRealEstateItem, which
 * unlinks each related entity on both sides and saves it before the item itself is saved;
 * deleteREAI runs that first and then removes the item from its functional unit. The security
 * valuation reports a failed check as a message key and success as null.
 */
package cz.talberia.colmanejb.assetitem;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.Building;
import cz.talberia.colman.model.collateralsandassets.realestate.BuildingREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.Lot;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateBuildingNumberREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationship;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateRelationshipREAI;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateShare;
import cz.talberia.colman.model.collateralsandassets.security.Bonds;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAssetItem;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstateAdditionalDescContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnRealEstatePledgeShareContainer;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman.model.valuation.KondorSecurityPrice;
import cz.talberia.colmanapi.assetitem.CollateralAssetItemManager;
import cz.talberia.colmanapi.propertycertificate.PropertyCertificateManager;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;

import hu.appello.webdp.api.authorization.filter.expression.Expression;
import hu.appello.webdp.api.authorization.filter.expression.FieldExpression;
import hu.appello.webdp.api.authorization.filter.expression.OperationExpression;
import hu.appello.webdp.api.authorization.filter.expression.Operator;
import hu.appello.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.AuditedEntity;
import hu.appello.webdp.model.filter.Join;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Stateless;
import javax.persistence.Query;

import org.hibernate.Hibernate;

@Stateless
public class CollateralAssetItemManagerBean extends AbstractManager implements CollateralAssetItemManager {

    /**
     * Looks up by the business realEstateID, not the primary key, through the single-result
     * helper.
     */
    public RealEstate getRealEstateByRealEstateID(String realEstateID) {
    	String jpql = "select rs from RealEstate rs where rs.realEstateID = ?";
    	return runJPQLQueryWithSingleResult(jpql, RealEstate.class, new Object[]{realEstateID});
    }

	@Override
	public List<CollateralAssetItem> findCollateralsAssetItemsForCollateralAsset(CollateralAsset asset) {
		Map<String, Object> params = Maps.newHashMap();
		params.put("asset", asset);
		// Compares the asset as an entity, so the passed asset must be one the persistence layer
		// can bind as a parameter.
		return runJPQLQuery("FROM CollateralAssetItem cai WHERE cai.asset=:asset", CollateralAssetItem.class, params);
	}
	
	@Override
	public void disconnectRealEstateItem(RealEstateAssetItem item) {
		// Transient or null items have nothing stored to unlink, so the call does nothing.
		if (null == item || null == item.getId()) {
			return;
		}
		
		// The context comes from the thread-local, so the caller must have set it on this thread
		// before calling; every save below uses it.
		MethodExecutionContext context = MethodExecutionContextTreadLocal.get();
		
		//sort of merge
		item = find(RealEstateAssetItem.class, item.getId());
		// Re-finding by id gives a managed instance whatever state the argument was in; calling
		// size() loads the lazy pledger collection before it is copied and walked.
		item.getRealEstatePledgers().size();
		
		//disconnect pledgers
		if (null != item.getRealEstatePledgers())
		{
			// The loop walks a copy, so removing a pledger from related collections cannot disturb
			// the iteration even if one of them is the item's own set.
			Set<RealEstatePledger> pledgers = Sets.newHashSet(item.getRealEstatePledgers());
			for (RealEstatePledger pledger : pledgers) {
				FunctionalUnit functionalUnit = pledger.getFunctionalUnit();
				
				if (null != functionalUnit && null != functionalUnit.getRealEstatePledgers())
				{
					// Both sides of the link are cleared and both entities saved, so neither the
					// pledger nor the unit keeps pointing at the other.
					functionalUnit.getRealEstatePledgers().remove(pledger);
					pledger.setFunctionalUnit(null);
					
					save(pledger, context);
					save(functionalUnit, context);
				}
				
				RealEstateShare realEstateShare = pledger.getCadastreREShare();
				if (null != realEstateShare)
				{
					realEstateShare.getRealEstatePledgers().remove(pledger);
					pledger.setCadastreREShare(null);
					save(realEstateShare, context);
				}
				
				// The partner reference is cleared only when the partner's role collection is
				// loaded and non-null; otherwise the pledger keeps its partner.
				if (null != pledger.getPartner() && null != pledger.getPartner().getPartnerRoles()) {
					pledger.setPartner(null);
					save(pledger, context);
				}
				if (null != pledger.getSjmPartner() && null != pledger.getSjmPartner().getPartnerRolesSjm()) {
					pledger.getSjmPartner().getPartnerRolesSjm().remove(pledger);
					save(pledger.getSjmPartner(), context);
				}
				if (null != pledger.getSjmPartner() && null != pledger.getSjmPartner().getPartnerRoles()) {
					pledger.setSjmPartner(null);
					save(pledger, context);
				}
				
				// Each collateral provider loses its original role link and is saved before the
				// pledger's role list is emptied.
				if (pledger.getPartnerRole() != null) {
					for (CollateralProvider provider : pledger.getPartnerRole()) {
						provider.setOriginalPartnerRole(null);
						save(provider, context);
					}
					pledger.getPartnerRole().clear();
				}
				
			}
		}

		// The certificate is saved after removing the item from its list, then the item's own
		// reference is dropped and saved at the end.
		if (null != item.getPropertyCertificate() && null != item.getPropertyCertificate().getRealEstateAssetItems())
		{
			PropertyCertificate certificate = item.getPropertyCertificate();
			certificate.getRealEstateAssetItems().remove(item);
			save(certificate, context);
			item.setPropertyCertificate(null);
		}
		
		//disconnect RealEstate
		if (null != item.getRealEstateRelFrom()) {
			for (RealEstateRelationshipREAI reai : item.getRealEstateRelFrom()) {
				RealEstate realEstate = reai.getRealEstateTo();
				if (null != realEstate)
				{
					// Clears the relationship reference on the target real estate rather than
					// deleting the relationship rows; removeRealEstateAssetItemRelationships
					// deletes them.
					realEstate.setRealEstateRelTo(null);
					save(realEstate, context);
				}
			}
		}

		save(item, context);
	}
	
	
    @Override
	public void removeRealEstateAssetItemRelationships(RealEstateAssetItem realEstateAssetItem,
			MethodExecutionContext context) {
		// Runs only when the item's relationship collection is non-null; the rows themselves are
		// read again from the database rather than taken from that collection.
		if (realEstateAssetItem != null && realEstateAssetItem.getRealEstateRelFrom() != null) {
            List<RealEstateRelationshipREAI> relationships = runJPQLQuery(
                    "select reai from RealEstateRelationshipREAI reai " +
                    "where reai.realEstateFrom = ? ",
                    RealEstateRelationshipREAI.class, new Object[]{realEstateAssetItem});
            // Each relationship is detached from both ends, so neither the target nor the source
            // collection still holds it when it is deleted.
            for (RealEstateRelationshipREAI relationship : relationships) {
            	if (relationship.getRealEstateTo() != null && relationship.getRealEstateTo().getRealEstateReaiRelTo() != null) {
            		relationship.getRealEstateTo().getRealEstateReaiRelTo().remove(relationship);
            	}
            	relationship.setRealEstateTo(null);
            	
            	if (relationship.getRealEstateFrom() != null && relationship.getRealEstateFrom().getRealEstateRelFrom() != null) {
            		relationship.getRealEstateFrom().getRealEstateRelFrom().remove(relationship);
            	}
            	relationship.setRealEstateFrom(null);
            	delete(relationship, context);
            }
            // Clearing the item's collection after the deletes keeps the saved item from referring
            // to the removed rows.
            realEstateAssetItem.getRealEstateRelFrom().clear();
            save(realEstateAssetItem, context);
        }
	}   

	    
    @Override
    public RealEstateAssetItem getPopulatedREAsset(Long reAssetItemId) {
        // The property certificate comes in the same query through the fetch join; pledgers and
        // relationships are loaded by the loops below.
        String jpql = "select reAsset from RealEstateAssetItem reAsset left join fetch reAsset.propertyCertificate" +
        				" where reAsset.id = ?";
        RealEstateAssetItem reAsset = runJPQLQueryWithSingleResult(jpql, RealEstateAssetItem.class, new Object[]{reAssetItemId});
        if (reAsset != null) {
            Set<RealEstatePledger> pledgers = reAsset.getRealEstatePledgers();
            // force them to load
            for (RealEstatePledger pledger : pledgers) {
                // Reading each id walks the lazy collection while the persistence context is open,
                // so callers can use the pledgers after the bean returns.
                pledger.getId();
            }
            // repopulate
            reAsset.setRealEstatePledgers(pledgers);
            Set<RealEstateRelationshipREAI> reRelationships = reAsset.getRealEstateRelFrom();
            for (RealEstateRelationshipREAI realEstateRelationshipREAI : reRelationships) {
                // force it to load
                realEstateRelationshipREAI.getId();
            }
            reAsset.setRealEstateRelFrom(reRelationships);
        }
        return reAsset;
    }

    @Override
    public List<RealEstatePledger> getPledgers(Long reAssetItemId) {
        // The inner join returns only pledgers attached to the item; the fetch joins load share,
        // partner and sjm partner in the same query.
        String jpql = "select pledger from RealEstateAssetItem reItem " + 
        					" inner join reItem.realEstatePledgers pledger " + 
        					" left join fetch pledger.cadastreREShare " + 
        					" left join fetch pledger.partner " + 
        					" left join fetch pledger.sjmPartner " + 
        					" where reItem.id = ? ";
        List<RealEstatePledger> pledgers = runJPQLQuery(jpql, RealEstatePledger.class, new Object[]{reAssetItemId});
        return pledgers;
    }

    public List<String> getOrganizationCluidsForPledgers(Long reAssetItemId) {
        // Navigating pledger.partner in the select and where clauses is an inner join, so pledgers
        // without a partner give no cluid; only partners with the organization descriptor id are
        // returned.
        String jpql = "select pledger.partner.cluid from RealEstatePledger pledger " + 
                        " where pledger.realEstateAssetItem.id = ? and pledger.partner.businessEntityDescriptorId = ? ";
        List<String> cluids = runJPQLQuery(jpql, new Object[]{reAssetItemId, "cscollateral/Organization"});
        return cluids;
    }

	@Override
	public List<RealEstateBuildingNumberREAI> fetchBuildingNumberREAIs(BuildingREAI buildingREAI) {
		String jpql = "select buildingNumberREAI from RealEstateBuildingNumberREAI buildingNumberREAI " +
						" where buildingNumberREAI.realEstateAssetItem = ? ";
		// Matches on the building item as an entity, so every building number row referring to it
		// is returned, in no set order.
		return runJPQLQuery(jpql, RealEstateBuildingNumberREAI.class, new Object[]{buildingREAI});
	}

    /**
     * Checks run in a fixed order and the first failure returns its message key: no stored price
     * gives EMSG53, a currency mismatch EMSG52, a missing or below-one item count EMSG51; null
     * means the price and value were set.
     */
    public String calculateSecurityAssetItemValues(SecurityAssetItem securityAssetItem) {
        KondorSecurityPrice kondorSecurityPrice = getKondorSecurityPrice(securityAssetItem.getIsin());
        if (kondorSecurityPrice == null) {
            return "cscollateral/EMSG53";
        }
        if (securityAssetItem.getAsset() != null) {
            // make sure there is asset
            securityAssetItem = fetchSecurityAssetItem(securityAssetItem);
            // The currency check is skipped when the item has no asset.
            if (!kondorSecurityPrice.getCurrency().equals(securityAssetItem.getAsset().getCurrency())) {
                return "cscollateral/EMSG52";
            }
        }
        if(securityAssetItem.getItemNumber() == null || securityAssetItem.getItemNumber().compareTo(BigDecimal.ONE) < 0) {
            return "cscollateral/EMSG51";
        }

        if (kondorSecurityPrice.getPrice() != null && securityAssetItem.getItemNumber() != null) {
            // The price is kept at six decimals and the value at two, both half-up: price
            // 101.2345678 with 3 items gives price 101.234568 and value 303.703704, stored as
            // 303.70.
            securityAssetItem.setPrice(kondorSecurityPrice.getPrice().setScale(6, RoundingMode.HALF_UP));
            securityAssetItem.setValue(securityAssetItem.getPrice().multiply(securityAssetItem.getItemNumber())
                    .setScale(2, RoundingMode.HALF_UP));
        }
        return null;
    }

    private KondorSecurityPrice getKondorSecurityPrice(String isin) {
        // An empty ISIN returns null without querying, which the caller reports as EMSG53.
        if (StringUtils.isEmpty(isin)) {
            return null;
        }
        List<KondorSecurityPrice> list = getCrudManager().runJPQLQuery(
                "SELECT ksp FROM KondorSecurityPrice ksp WHERE ksp.isin = ?",
                KondorSecurityPrice.class, new Object[]{isin});
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        // If several prices share the ISIN, the first row returned is used; the query sets no
        // order.
        return list.get(0);
    }

    private SecurityAssetItem fetchSecurityAssetItem(SecurityAssetItem securityAssetItem) {
        // Reloads only for a stored item whose asset proxy is not initialized; otherwise the
        // argument is returned as it is.
        if (securityAssetItem.getId() != null && !Hibernate.isInitialized(securityAssetItem.getAsset())) {
            Expression filter = new OperationExpression(new FieldExpression("id"), new ParameterExpression("entityId"), Operator.EQUAL);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("entityId", securityAssetItem.getId());
            List<Join> joins = Lists.newArrayList(new Join("asset"));
            // The expression filters on id = :entityId and the join loads the asset in the same
            // query, so getAsset() can be read afterwards.
            final List<SecurityAssetItem> assets = getCrudManager().findByExpression(SecurityAssetItem.class, filter, null,
                    params, joins, null, null, false);
            if (CollectionUtils.isNotEmpty(assets)) {
                return assets.get(0);
            }
        }
        return securityAssetItem;
    }

	@Override
	public Bonds refreshBonds(Bonds item) {
		// Fetch joins load the emitter with its partner and sjm partner, so the returned bonds can
		// be used without further lazy loads.
		return runJPQLQueryWithSingleResult("SELECT bonds FROM Bonds bonds LEFT JOIN FETCH bonds.itemEmitter itemEmitter "
				+ "LEFT JOIN FETCH itemEmitter.partner partner LEFT JOIN FETCH itemEmitter.sjmPartner sjmPartner "
				+ "WHERE bonds = ? ", Bonds.class, new Object[] {item});
	}

	@Override
	public Set<RealEstateRelationshipREAI> fetchRealEstateRelationshipREAIFroms(Long reaiId) {
		// A null id returns null, while an unknown id returns an empty set; callers must handle
		// both.
		if (reaiId == null) {
			return null;
		}
		// Fetching relations and their targets together lets the caller read each relationship's
		// target real estate without more queries.
		RealEstateAssetItem reai = runJPQLQueryWithSingleResult(
						"select reai from " +
						RealEstateAssetItem.class.getSimpleName() + " reai left join fetch reai.realEstateRelFrom relations " +
						"left join fetch relations.realEstateTo where reai.id = ? ",
						new Object[]{reaiId});
		return reai != null ? reai.getRealEstateRelFrom() : new HashSet<RealEstateRelationshipREAI>();
	}

	@Override
	public RealEstateAssetItem getREAIOfRealEstate(RealEstate realEstate) {
		// The asset item is matched to the real estate only through the shared realEstateID within
		// the same property certificate; without either, the result is null.
		String id = realEstate.getRealEstateID();
		PropertyCertificate pc = realEstate.getPropertyCertificate();
		if (id != null && pc != null) {
			PropertyCertificateManager propertyCertificateManager = 
					EJBHelper.getInstance().getEjb(PropertyCertificateManager.class);		
			
			// The first item with an equal realEstateID is returned.
			for (RealEstateAssetItem rEAI : propertyCertificateManager.getRealEstateAssetItems(pc)){
				if (id.equals(rEAI.getRealEstateID())) {
					return rEAI;
				}
			}
		}
		return null;
	}

	@Override
	public Boolean isPartOfBuilding(Long buildingId, Long lotId, String realEstateRelationshipType) {
		// Null when either id is missing, so the result has three states: true, false or null.
		if (buildingId == null || lotId == null) {
			return null;
		}
		List<Object> relationshipCheckParams = Lists.newArrayList();
		// The type condition and its parameter are added together, so placeholders and values
		// always match: with type "X" there are three parameters, with an empty type only the two
		// ids.
		String relationshipCheckJpql = "select relationship from " + RealEstateRelationship.class.getSimpleName()
				+ " relationship where relationship.realEstateFrom.id = ? and relationship.realEstateTo.id = ? "
				+ (StringUtils.isNotEmpty(realEstateRelationshipType) ? "and relationship.realEstateRelationshipType = ? "
						: "");
		relationshipCheckParams.add(buildingId);
		relationshipCheckParams.add(lotId);
		if (StringUtils.isNotEmpty(realEstateRelationshipType)) {
			relationshipCheckParams.add(realEstateRelationshipType);
		}
		List<RealEstateRelationship> relationship = runJPQLQuery(relationshipCheckJpql,
				relationshipCheckParams.toArray());
		if (CollectionUtils.isNotEmpty(relationship)) {
			// A match in RealEstateRelationship returns its partOf flag, which may itself be null,
			// from the first row in no set order.
			return relationship.get(0).getPartOf();
		}
		// RealEstateRelationshipREAI may contain it
		List<Object> relationshipREAICheckParams = Lists.newArrayList();
		String relationshipREAICheckJpql = "select relationship from " + RealEstateRelationshipREAI.class.getSimpleName()
				+ " relationship where relationship.realEstateFrom.id = ? and relationship.realEstateTo.id = ? "
				+ (StringUtils.isNotEmpty(realEstateRelationshipType) ? "and relationship.realEstateRelationshipType = ? "
						: "");
		relationshipREAICheckParams.add(buildingId);
		relationshipREAICheckParams.add(lotId);
		if (StringUtils.isNotEmpty(realEstateRelationshipType)) {
			relationshipREAICheckParams.add(realEstateRelationshipType);
		}
		List<RealEstateRelationshipREAI> relationshipREAI = runJPQLQuery(relationshipREAICheckJpql,
				relationshipREAICheckParams.toArray());
		// A match among item relationships only counts as true; there is no flag read from it.
		return CollectionUtils.isNotEmpty(relationshipREAI);
	}

	@Override
	public PropertyCertificate fetchPropertyCertificate(RealEstateAssetItem reai) {
		// Transient items return null without querying.
		if (reai == null || reai.getId() == null) {
			return null;
		}
		RealEstateAssetItem realEstateAssetItem = null;
		try {
			realEstateAssetItem = runJPQLQueryWithSingleResult(
								"select reai from " +
								RealEstateAssetItem.class.getSimpleName() + " reai left join fetch reai.propertyCertificate where reai.id = ? ",
								new Object[]{reai.getId().longValue()});
		} catch (Exception exception) {
			// the lookup failed, no certificate is returned
			return null;
		}
		// The certificate was fetch-joined, so it is loaded when returned.
		return realEstateAssetItem.getPropertyCertificate();		
	}

	public List<PrnRealEstatePledgeShareContainer> getPrnRealEstatePledgeShareContainersForPledger(RealEstatePledger pledger) {
		// Returns every share container of the pledger regardless of which pledge container it
		// belongs to; the next method narrows to one.
		List<PrnRealEstatePledgeShareContainer> result = runJPQLQuery("select container from " + PrnRealEstatePledgeShareContainer.class.getSimpleName() + 
				" container where container.realEstatePledger = ? ", 
				new Object[]{pledger});
		return result;
	}
	
	@Override
	public List<PrnRealEstatePledgeShareContainer> getPrnRealEstatePledgeShareContainersForPledgerAndContainer(RealEstatePledger pledger, PrnRealEstatePledgeContainer prnRealEstatePledgeContainer) {
		List<PrnRealEstatePledgeShareContainer> result = runJPQLQuery("select container from " + PrnRealEstatePledgeShareContainer.class.getSimpleName() + 
				" container where container.realEstatePledger = ? and container.prnRealEstatePledgeContainer = ?", 
				new Object[]{pledger, prnRealEstatePledgeContainer});
		return result;
	}

	public PrnRealEstatePledgeShareContainer fetchPrnRealEstatePledgeShareContainer(PrnRealEstatePledgeShareContainer prnRealEstatePledgeShareContainer) {
		// The fetch join loads the parent pledge container, so it can be read after the call.
		PrnRealEstatePledgeShareContainer result = runJPQLQueryWithSingleResult("select container from " + PrnRealEstatePledgeShareContainer.class.getSimpleName() + 
				" container " + 
				" left join fetch container.prnRealEstatePledgeContainer "+
				"where container = ? ", 
				new Object[]{prnRealEstatePledgeShareContainer});
		return result;
	}

	public List<PrnRealEstatePledgeShareContainer> getPrnRealEstatePledgeShareContainersForPledgeContainer(PrnRealEstatePledgeContainer container) {
		// Pledger and its asset item come in the same query, so each container can reach the item
		// without lazy loads.
		List<PrnRealEstatePledgeShareContainer> result = runJPQLQuery("select container from " + PrnRealEstatePledgeShareContainer.class.getSimpleName() + 
				" container " + 
				" left join fetch container.realEstatePledger p " + 
				" left join fetch p.realEstateAssetItem i " +
				"where container.prnRealEstatePledgeContainer = ? ", 
				new Object[]{container});
		return result;
	}

	public List<PrnRealEstateAdditionalDescContainer> getPrnRealEstateAdditionalDescContainers(PrnRealEstatePledgeContainer container) {
		// Loads the additional description rows of one pledge container together with their asset
		// items.
		List<PrnRealEstateAdditionalDescContainer> result = runJPQLQuery("select descContainer from " + PrnRealEstateAdditionalDescContainer.class.getSimpleName() + 
				" descContainer " + 
				" left join fetch descContainer.realEstateAssetItem i " +
				"where descContainer.prnRealEstatePledgeContainer = ? ", 
				new Object[]{container});
		return result;
	}

	public List<RealEstatePledger> getRealEstatePledgers(RealEstateAssetItem assetItem) {
		// Matches pledgers by their own asset item reference, not through the item's collection as
		// getPledgers does.
		List<RealEstatePledger> result = runJPQLQuery(
				"select pledger from " + RealEstatePledger.class.getSimpleName() +
				" pledger left join fetch pledger.partner p " +
				"left join fetch pledger.sjmPartner sp " +
				"where pledger.realEstateAssetItem = ? ",
				new Object[]{assetItem});
		return result;
	}
	
	public List<RealEstatePledger> getRealEstatePledgersWithPledgeShare(RealEstateAssetItem assetItem) {
		// The collection fetch join can return the same pledger once per share container, so the
		// list may hold duplicates.
		List<RealEstatePledger> result = runJPQLQuery(
				"select pledger from " + RealEstatePledger.class.getSimpleName() +
				" pledger left join fetch pledger.prnRealEstatePledgeShareContainers share " + 
				"left join fetch pledger.partner p " +
				"left join fetch pledger.sjmPartner sp " +
				"where pledger.realEstateAssetItem = ? ",
				new Object[]{assetItem});
		return result;
	}

	@Override
	public Set<Building> getRelatedBuildings(RealEstateAssetItem reai) {
		// Transient or null items return null; otherwise a set, empty when nothing matches.
		if (reai == null || reai.getId() == null) {
			return null;
		}
		Set<Building> result = new HashSet<>();
		Set<RealEstateRelationshipREAI> relationships = fetchRealEstateRelationshipREAIFroms(reai.getId());
		// Relationship targets of other kinds are skipped by the instanceof test.
		for (RealEstateRelationshipREAI relationshipREAI : relationships) {
			if (relationshipREAI != null && relationshipREAI.getRealEstateTo() != null &&
					relationshipREAI.getRealEstateTo() instanceof Building) {
				result.add((Building)relationshipREAI.getRealEstateTo());
			}
		}
		return result;
	}

	@Override
	public Set<Lot> getRelatedLots(RealEstateAssetItem reai) {
		// Same as getRelatedBuildings but keeps only Lot targets.
		if (reai == null || reai.getId() == null) {
			return null;
		}
		Set<Lot> result = new HashSet<>();
		Set<RealEstateRelationshipREAI> relationships = fetchRealEstateRelationshipREAIFroms(reai.getId());
		for (RealEstateRelationshipREAI relationshipREAI : relationships) {
			if (relationshipREAI != null && relationshipREAI.getRealEstateTo() != null &&
					relationshipREAI.getRealEstateTo() instanceof Lot) {
				result.add((Lot)relationshipREAI.getRealEstateTo());
			}
		}
		return result;
	}

	public void deleteREAI(RealEstateAssetItem reai, MethodExecutionContext context) {
		// The item's asset must be a FunctionalUnit, or the cast throws before anything is
		// changed.
		FunctionalUnit functionalUnit = (FunctionalUnit) reai.getAsset();
		// Disconnecting works on its own reloaded copy, so related entities are unlinked before
		// the item is removed from the unit's list and deleted.
		disconnectRealEstateItem(reai);
		
		functionalUnit.getAssetItems().remove(reai);
		reai.setAsset(null);
		
		delete(reai, context);
		// The unit is saved after the delete so its asset item list no longer holds the removed
		// item.
		save(functionalUnit, context);
	}

	
	@Override
	public Set<RealEstateAssetItem> getREAIsByAutomaticErasureOfItems(String cfr_nnv) {
		Set<RealEstateAssetItem> result = new HashSet<>();

		// An empty search term returns an empty set without running the native query.
		if (StringUtils.isEmpty(cfr_nnv)) {
			return result;
		}
		// used native query, because catsearch should be used which is not speaking JPQL language
		Query query = getEntityManager().createNativeQuery(
				"SELECT id FROM cms_re_asset_item " +
				"WHERE CATSEARCH(item_proposed_for_release, :cfr_nnv, '') > 0");
		query.setParameter("cfr_nnv", cfr_nnv);
		List<Object> queryResults = query.getResultList();
		if (queryResults != null) {
			for (Object queryResult : queryResults) {
				// Ids are taken as Number because the numeric type a native query returns depends
				// on the driver; other values are ignored.
				if (queryResult != null && queryResult instanceof Number) {
					result.add(find(RealEstateAssetItem.class, ((Number) queryResult).longValue()));
				}
			}
		}
		return result;
	}
}
