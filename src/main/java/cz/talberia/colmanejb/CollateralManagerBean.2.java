package cz.talberia.colmanejb;

import com.google.common.collect.Sets;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.security.SecurityCustodian;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecurityPledgeContainer;
import cz.talberia.colman.model.partner.AccountOwner;
import cz.talberia.colman.model.partner.BoeAval;
import cz.talberia.colman.model.partner.BoeDebtor;
import cz.talberia.colman.model.partner.BoeEmitter;
import cz.talberia.colman.model.partner.BoeEndorsement;
import cz.talberia.colman.model.partner.BoeRemitter;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.DepositBank;
import cz.talberia.colman.model.partner.FinancialGuaranteeIssuer;
import cz.talberia.colman.model.partner.GuaranteeIssuer;
import cz.talberia.colman.model.partner.InsuranceBeneficiary;
import cz.talberia.colman.model.partner.LifeInsCollector;
import cz.talberia.colman.model.partner.LifeInsInsuranceCompany;
import cz.talberia.colman.model.partner.LifeInsInsuredPerson;
import cz.talberia.colman.model.partner.MovableOwner;
import cz.talberia.colman.model.partner.OtherAssetOwner;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.PledgedCompany;
import cz.talberia.colman.model.partner.PolicyHolder;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colman.model.partner.ReceivableOwner;
import cz.talberia.colman.model.partner.RecievableSubdebtor;
import cz.talberia.colman.model.partner.SecurityAdministrator;
import cz.talberia.colman.model.partner.SecurityEmitter;
import cz.talberia.colman.model.partner.SecurityOwner;
import cz.talberia.colman.model.partner.ThirdPartyPledger;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.PartnerRoleQueryType;
import cz.talberia.colmanejb.util.NullAwareComparator;
import cz.talberia.colmanejb.util.PartnerComparatorByCluid;
import cz.talberia.colmanejb.util.SelfComparator;
import hu.appello.webdp.ejb.core.AbstractManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.ejb.Stateless;
import javax.persistence.NoResultException;

/**
 * Stateless session bean that gathers documents and partner roles for collaterals. Each method
 * works inside the caller's persistence context, and the lazy loads below rely on that context
 * still being open.
 */
@Stateless
public class CollateralManagerBean extends AbstractManager implements CollateralManager {
    /**
     * Returns every document tied to the asset. This covers the asset's own documents, those of
     * each collateral it backs, its PC documents and its insurance documents. A document reached
     * by several paths appears once, as decided by Document equality. The list is sorted newest
     * first.
     */
    public List<Document> getCollateralAssetDocuments(Long collateralAssetId) {
        CollateralAsset asset = find(CollateralAsset.class, collateralAssetId);

        // Guava's newHashSet throws on a null iterable, so getAssetDocuments must return a list,
        // even an empty one.
        Set<Document> collateralAssetDocuments = Sets.newHashSet(getAssetDocuments(collateralAssetId));

        Set<Collateral> collaterals = asset.getCollaterals();
        if (collaterals != null) {
            for (Collateral collateral : collaterals) {
                List<Document> collateralDocuments = getCollateralDocuments(collateral.getId());
                if (collateralDocuments != null) {
                    for (Document doc : collateralDocuments) {
                        if (doc.getOwnerInDms() != null) {
                            // Touching the association while the session is open initialises it,
                            // so callers can read it after the transaction ends.
                            doc.getOwnerInDms().getCluid(); // load lazy association
                        }
                        if (doc.getPrintingTemplateDefinition() != null) {
                            doc.getPrintingTemplateDefinition().getCreateTime(); // load lazy association
                        }
                        collateralAssetDocuments.add(doc);
                    }
                }
            }
        }

        List<Document> pcDocuments = getPCDocuments(collateralAssetId);
        if (pcDocuments != null) {
            collateralAssetDocuments.addAll(pcDocuments);
        }

        List<Document> insuranceDocuments = getInsuranceDocuments(collateralAssetId);
        if (insuranceDocuments != null) {
            for (Document doc : insuranceDocuments) {
                if (doc.getInsurance() != null) {
                    // Insurance documents also have their insurance initialised, in addition to
                    // the owner and template.
                    doc.getInsurance().getCreateTime(); // load lazy association
                }

                if (doc.getOwnerInDms() != null) {
                    doc.getOwnerInDms().getCluid(); // load lazy association
                }
                if (doc.getPrintingTemplateDefinition() != null) {
                    doc.getPrintingTemplateDefinition().getCreateTime(); // load lazy association
                }
                collateralAssetDocuments.add(doc);
            }
            collateralAssetDocuments.addAll(insuranceDocuments);
        }

        List<Document> result = new ArrayList<Document>(collateralAssetDocuments);

        // Newest first. Every document must have a createTime, or the sort throws
        // NullPointerException.
        Collections.sort(result, new Comparator<Document>() {
            @Override
            public int compare(Document o1, Document o2) {
                return o2.getCreateTime().compareTo(o1.getCreateTime());
            }
        });

        return result;
    }
    
	/**
	 * Returns the partners allowed to create external documents for a collateral. These are the
	 * union of the main debtors and borrowers of its linked loans and its collateral providers.
	 * The result is built from a set, so it has no defined order.
	 */
	public List<Partner> getExtDocumentCreateEligiblePartners(Long collateralId) {

		// Client classification and rating are fetch-joined so callers can read them without a
		// further query.
		String jpqlMainDebtor = "select distinct role from Collateral collateral " + "left join collateral.loanCollateralLinks collLink "
				+ " left join collLink.loan basicloan "
				+ " left join basicloan.mainDebtor partnerrole "
				+ " left join partnerrole.partner role "
				+ " left join fetch role.cnbClientClassification "
				+ "left join fetch role.fscsClientRating "
				+ " where collateral.id = ? ";

		String jpqlBorrowers = "select distinct role from Collateral collateral " + "left join collateral.loanCollateralLinks collLink "
				+ " left join collLink.loan basicloan " + " left join basicloan.borrowers partnerrole "
				+ " left join partnerrole.partner role "
				+ " left join fetch role.cnbClientClassification "
				+ "left join fetch role.fscsClientRating "
				+ " where collateral.id = ? ";
		String jpqlCollateralProviders = "select distinct role from Collateral collateral " + "left join collateral.collateralProviders collateralProvider "
				+ " left join collateralProvider.partner role "
				+ " left join fetch role.cnbClientClassification "
				+ "left join fetch role.fscsClientRating "
				+ " where collateral.id = ?";

		// A partner found by more than one query is kept only once, as decided by Partner
		// equality.
		Set<Partner> resultPartners = new HashSet<Partner>();

		List<Partner> mainDebtors = runJPQLQuery(jpqlMainDebtor, Partner.class, collateralId);
		if (mainDebtors != null) {
			resultPartners.addAll(mainDebtors);
		}

		List<Partner> borrowers = runJPQLQuery(jpqlBorrowers, Partner.class, collateralId);
		if (borrowers != null) {
			resultPartners.addAll(borrowers);
		}

		List<Partner> collateralProviders = runJPQLQuery(jpqlCollateralProviders, Partner.class, collateralId);
		if (collateralProviders != null) {
			resultPartners.addAll(collateralProviders);
		}
		return new ArrayList<Partner>(resultPartners);
	}

    
    
	/**
	 * Collects the partner roles linked to any of the given collaterals, running one query per
	 * role type that partnerRoleQueryType includes. Each query inner-joins the partner, so a role
	 * without a partner is never returned. Each query left-joins sjmPartner and fetches both, so
	 * the deduplication below can read them without extra lazy loads.
	 */
	@Override
	public List<PartnerRole> findPartnersForCollaterals(Set<Collateral> collaterals, PartnerRoleQueryType partnerRoleQueryType) {
		List<PartnerRole> ret = new ArrayList<PartnerRole>();
		// A null or empty set returns an empty, mutable list before any query runs. An empty
		// collection bound to an IN parameter is not valid JPQL.
		if(collaterals == null || collaterals.isEmpty()){
			return ret;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("collaterals", collaterals);
		if(partnerRoleQueryType.isIncluded(CollateralProvider.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT cp FROM " + CollateralProvider.class.getSimpleName() + " cp "
					+ " JOIN FETCH cp.partner p "
					+ " LEFT JOIN FETCH cp.sjmPartner sp "
					+ " JOIN cp.collateral coll "
					+ "WHERE coll IN :collaterals", CollateralProvider.class, params));
		}
		// Main-debtor roles are reached through two paths, loanCollateralLinks and
		// relationChangeItems. The same role can come back from both queries and is collapsed by
		// the deduplication at the end.
		if(partnerRoleQueryType.isIncluded(PartnerLoanRole.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct plr FROM " + PartnerLoanRole.class.getSimpleName() + " plr "
					+ " JOIN FETCH plr.partner p "
					+ " LEFT JOIN FETCH plr.sjmPartner sp "
					+ " JOIN plr.loanOfMainDebtor loan "
					+ " JOIN loan.loanCollateralLinks link "
					+ " JOIN link.collateral coll "
					+ "WHERE coll IN :collaterals", PartnerLoanRole.class, params));
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct plr FROM " + PartnerLoanRole.class.getSimpleName() + " plr "
					+ " JOIN FETCH plr.partner p "
					+ " LEFT JOIN FETCH plr.sjmPartner sp "
					+ " JOIN plr.loanOfMainDebtor loan "
					+ " JOIN loan.relationChangeItems link "
					+ " JOIN link.collateral coll "
					+ "WHERE coll IN :collaterals", PartnerLoanRole.class, params));
			// Borrower roles are added only on request. They use the same two paths as main
			// debtors, but go through loanOfBorrower.
			if(partnerRoleQueryType.isIncludeBorrowers()){
				ret.addAll(runJPQLQuery(""
						+ "SELECT distinct plr FROM " + PartnerLoanRole.class.getSimpleName() + " plr "
						+ " JOIN FETCH plr.partner p "
						+ " LEFT JOIN FETCH plr.sjmPartner sp "
						+ " JOIN plr.loanOfBorrower loan "
						+ " JOIN loan.loanCollateralLinks link "
						+ " JOIN link.collateral coll "
						+ "WHERE coll IN :collaterals", PartnerLoanRole.class, params));
				ret.addAll(runJPQLQuery(""
						+ "SELECT distinct plr FROM " + PartnerLoanRole.class.getSimpleName() + " plr "
						+ " JOIN FETCH plr.partner p "
						+ " LEFT JOIN FETCH plr.sjmPartner sp "
						+ " JOIN plr.loanOfBorrower loan "
						+ " JOIN loan.relationChangeItems link "
						+ " JOIN link.collateral coll "
						+ "WHERE coll IN :collaterals", PartnerLoanRole.class, params));
			}
		}
		if(partnerRoleQueryType.isIncluded(AccountOwner.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + AccountOwner.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.deposit a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", AccountOwner.class, params));
		}
		if(partnerRoleQueryType.isIncluded(BoeAval.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + BoeAval.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.billOfExchange a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", BoeAval.class, params));
		}
		if(partnerRoleQueryType.isIncluded(BoeDebtor.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + BoeDebtor.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.billOfExchange a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", BoeDebtor.class, params));
		}
		if(partnerRoleQueryType.isIncluded(BoeEmitter.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + BoeEmitter.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.billOfExchange a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", BoeEmitter.class, params));
		}
		if(partnerRoleQueryType.isIncluded(BoeEndorsement.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + BoeEndorsement.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.billOfExchange a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", BoeEndorsement.class, params));
		}
		if(partnerRoleQueryType.isIncluded(BoeRemitter.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + BoeRemitter.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.billOfExchange a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", BoeRemitter.class, params));
		}
		if(partnerRoleQueryType.isIncluded(FinancialGuaranteeIssuer.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + FinancialGuaranteeIssuer.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.financialGuarantee a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", FinancialGuaranteeIssuer.class, params));
		}
		if(partnerRoleQueryType.isIncluded(DepositBank.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + DepositBank.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.deposit a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", DepositBank.class, params));
		}
		if(partnerRoleQueryType.isIncluded(GuaranteeIssuer.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + GuaranteeIssuer.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.guaranteeAsset a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", GuaranteeIssuer.class, params));
		}
		if(partnerRoleQueryType.isIncluded(LifeInsCollector.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + LifeInsCollector.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.lifeInsurance a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", LifeInsCollector.class, params));
		}
		if(partnerRoleQueryType.isIncluded(LifeInsInsuranceCompany.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + LifeInsInsuranceCompany.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.lifeInsurance a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", LifeInsInsuranceCompany.class, params));
		}
		if(partnerRoleQueryType.isIncluded(LifeInsInsuredPerson.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + LifeInsInsuredPerson.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.lifeInsurance a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", LifeInsInsuredPerson.class, params));
		}
		if(partnerRoleQueryType.isIncluded(MovableOwner.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + MovableOwner.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.movableAsset a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", MovableOwner.class, params));
		}
		if(partnerRoleQueryType.isIncluded(OtherAssetOwner.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + OtherAssetOwner.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.otherAsset a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", OtherAssetOwner.class, params));
		}
		// A pledged company hangs off an asset item rather than the asset, so one extra join step
		// is needed to reach the collaterals.
		if(partnerRoleQueryType.isIncluded(PledgedCompany.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + PledgedCompany.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.otherAssetItem i "
					+ " JOIN i.asset a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", PledgedCompany.class, params));
		}
		if(partnerRoleQueryType.isIncluded(RealEstatePledger.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + RealEstatePledger.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.functionalUnit a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", RealEstatePledger.class, params));
		}
		// A third-party pledger reaches the asset through its pledge rather than directly.
		if(partnerRoleQueryType.isIncluded(ThirdPartyPledger.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + ThirdPartyPledger.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.thirdPartyPledge tpp "
					+ " JOIN tpp.collateralAsset a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", ThirdPartyPledger.class, params));
		}
		if(partnerRoleQueryType.isIncluded(ReceivableOwner.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + ReceivableOwner.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.receivableAsset a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", ReceivableOwner.class, params));
		}
		if(partnerRoleQueryType.isIncluded(RecievableSubdebtor.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + RecievableSubdebtor.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.receivableAsset a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", RecievableSubdebtor.class, params));
		}
		if(partnerRoleQueryType.isIncluded(SecurityCustodian.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + SecurityCustodian.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.securities a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", SecurityCustodian.class, params));
		}
		if(partnerRoleQueryType.isIncluded(SecurityOwner.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + SecurityOwner.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.securitiesToOwner a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", SecurityOwner.class, params));
		}
		if(partnerRoleQueryType.isIncluded(SecurityEmitter.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + SecurityEmitter.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.securityItem i"
					+ " JOIN i.asset a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", SecurityEmitter.class, params));
		}
		// A security administrator is linked to the collateral through its container, with no
		// asset in between.
		if(partnerRoleQueryType.isIncluded(SecurityAdministrator.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + SecurityAdministrator.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.container cont "
					+ " JOIN cont.collateral coll "
					+ "WHERE coll IN :collaterals", SecurityAdministrator.class, params));
		}
		// Policy holders and beneficiaries reach collaterals through every asset their insurance
		// covers.
		if(partnerRoleQueryType.isIncluded(PolicyHolder.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + PolicyHolder.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.insurance i "
					+ " JOIN i.assets a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", PolicyHolder.class, params));
		}
		if(partnerRoleQueryType.isIncluded(InsuranceBeneficiary.class)){
			ret.addAll(runJPQLQuery(""
					+ "SELECT distinct pr FROM " + InsuranceBeneficiary.class.getSimpleName() + " pr "
					+ " JOIN FETCH pr.partner p "
					+ " LEFT JOIN FETCH pr.sjmPartner sp "
					+ " JOIN pr.insurance i "
					+ " JOIN i.assets a "
					+ " JOIN a.collaterals coll "
					+ "WHERE coll IN :collaterals", InsuranceBeneficiary.class, params));
		}
		// Deduplication keeps the first role seen for each partner/sjmPartner pair. Query order
		// therefore decides which role type survives when one pair appears under several types.
		// The nested scan is quadratic in the number of roles, which is fine for the small lists
		// one set of collaterals yields.
		List<PartnerRole> ret2 = new ArrayList<PartnerRole>();
		NullAwareComparator<String> stringComparator = new NullAwareComparator<String>(new SelfComparator<String>());
		PartnerComparatorByCluid partnerComparator = new PartnerComparatorByCluid();
		// remove identical duplicates
		for(PartnerRole item: ret){
			boolean found = false;
			for(PartnerRole item2: ret2){
				if(
						matchesPartnerRole(item, item2, partnerComparator, stringComparator)
				){
					found = true;
					break;
				}
			}
			if(!found){
				ret2.add(item);
			}
		}
		return ret2;
	}

	/**
	 * Attaches the security administrator whose container has this container's id, and returns the
	 * same instance. If no administrator exists, the exception is swallowed and the container is
	 * returned as it was.
	 */
	public PrnSecurityPledgeContainer fetchSecurityAdministratorForContainer(PrnSecurityPledgeContainer container) {
		try{
			String jpql = "select sa from SecurityAdministrator sa where sa.container.id=? ";
			SecurityAdministrator administrator = (SecurityAdministrator) runJPQLQueryWithSingleResult(jpql, container.getId());
			container.setSecurityAdministrator(administrator);
		}catch (NoResultException e){}

		return container;
	}

	/**
	 * Two roles match when both their partner and their sjmPartner compare equal under
	 * PartnerComparatorByCluid. The role type is not compared, so an AccountOwner and a
	 * SecurityOwner with the same partner pair count as one.
	 */
	private boolean matchesPartnerRole(PartnerRole item, PartnerRole item2, PartnerComparatorByCluid partnerComparator, Comparator<String> stringComparator) {
		return partnerComparator.compare(item.getPartner(), item2.getPartner()) == 0
				&& partnerComparator.compare(item.getSjmPartner(), item2.getSjmPartner()) == 0;
		
	}

}
