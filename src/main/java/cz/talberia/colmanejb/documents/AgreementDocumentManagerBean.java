/*
 * Works out which partners take part in a partner's documents, each mapped to the set of roles
 * that links them, and finds agreement documents owned by a partner. getDocumentRelatedPartners
 * merges three sources. The first is the partner's own roles, gathered by getRolesForSelf with
 * help from getRolesByLinkCollaterals and getMainDebtors. The second is the providers of
 * functional-unit collaterals from the partner's approved or activated models, gathered by
 * getPartnersOfCollateral. The third is the partner's own main debtor role on loans secured by
 * those collaterals. Entities are reloaded with find and unproxied so that instanceof checks and
 * map keys work on the real entity classes.
 */
package cz.talberia.colmanejb.documents;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralFunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.LoanCollateralLink;
import cz.talberia.colman.model.documents.AgreementDocument;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.BasicLoanGen;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.Organization;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.Person;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.documents.AgreementDocumentManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.partnerrole.PartnerRoleManager;
import cz.talberia.colmanejb.util.EntityUtil;

import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.TypedQuery;

@Stateless
public class AgreementDocumentManagerBean extends AbstractManager implements AgreementDocumentManager {

	@EJB
	PartnerRoleManager partnerRoleManager;
	
	@EJB
	PartnerManager partnerManager;
	
	@EJB
	ModelingManager modelingManager;
	
	@EJB
	CollateralManager collateralManager;
	
	/**
	 * A null partner gives an empty map. A partner found by several sources gets one key whose
	 * role set is the union, so merging depends on Partner equality.
	 */
	@Override
	public Map<Partner, Set<PartnerRole>> getDocumentRelatedPartners (Partner partner, boolean forSignatures) {
		Map<Partner,Set<PartnerRole>> result = new HashMap<>();
		if(partner==null) return result;
		partner = EntityUtil.unproxy(find(Partner.class, partner.getId()));
		/* find active modellings */
		Set<ModelingEntity> models = modelingManager.getModelsByPartner(partner);
		// Only models in the approved or activated state count as active; all other models are
		// dropped before anything else uses the set.
		models.removeIf(model -> !model.getState().equals(ModelingEntity.State.approved.name()) && !model.getState().equals(ModelingEntity.State.activated.name()));
		/* related partners for own roles */
		Map<Partner,Set<PartnerRole>> rolesForSelf = getRolesForSelf(partner, CollectionUtils.isEmpty(models),forSignatures);
		for(Partner p : rolesForSelf.keySet()){
			// Keys are re-fetched so the result holds managed entities rather than the instances
			// the helper returned.
			p = find(Partner.class, p.getId());
			if(!result.containsKey(p))
				result.put(p, new HashSet<>());
			result.get(p).addAll(rolesForSelf.get(p));
		}
		// Without active models the result contains only the roles around the partner itself.
		if(CollectionUtils.isEmpty(models)) return result;
		/* active modelling related partners */
		Set<Collateral> collaterals = new HashSet<>();
		for(ModelingEntity model : models){
			collaterals.addAll(modelingManager.getCollateralListForModelingById(model.getId()));
		}
		Set<BasicLoan> loans = new HashSet<>();
		for(Collateral collateral : collaterals){
			collateral = EntityUtil.unproxy(collateral);
			// Collaterals that are not functional units add neither partners nor loans.
			if(!(collateral instanceof CollateralFunctionalUnit)) continue;
			/* get collateral related partners */
			Map<Partner,Set<PartnerRole>> collateralPartners = getPartnersOfCollateral(collateral.getId());
			for(Partner p : collateralPartners.keySet()){
				p = find(Partner.class, p.getId());
				if(!result.containsKey(p))
					result.put(p, new HashSet<>());
				result.get(p).addAll(collateralPartners.get(p));
			}
			loans.addAll(collateralManager.findAllLoansForCollateral(collateral));

		}
		/* if user was also main debtor */
		String ownCluid = partner.getCluid();
		// Looks for a non-terminated main debtor role whose partner has the same cluid as the
		// input partner. If several loans qualify, findAny takes any one of them.
		PartnerRole ownMainDebtorRole = loans.stream()
												.map(BasicLoanGen::getMainDebtor)
												.filter(debtor -> debtor != null && !PartnerRole.States.TERMINATED.getText().equals(debtor.getState()) && StringUtils.isEqual(ownCluid, debtor.getPartner().getCluid()))
												.findAny()
												.orElse(null);
		// The role is stored under the input partner even when the debtor role belongs to another
		// partner record with the same cluid.
		if(ownMainDebtorRole != null){
			if(!result.containsKey(partner))
				result.put(partner,new HashSet<>());
			result.get(partner).add(ownMainDebtorRole);
		}
		return result;
	}
	
	/**
	 * True only for a non-terminated collateral provider role whose collateral, after unproxying,
	 * is a functional unit. A null role gives false.
	 */
	private boolean isValidCollateralProvider(final PartnerRole role){
		if(role!=null && PartnerRole.Types.COLLATERAL_PROVIDER.getText().equals(role.getPartnerRoleType())
				&& !PartnerRole.States.TERMINATED.getText().equals(role.getState())){
			// The role is reloaded as a CollateralProvider because only that type exposes its
			// collateral.
			CollateralProvider provider = find(CollateralProvider.class, role.getId());
			Collateral collateral = EntityUtil.unproxy(provider.getCollateral());
			if(!(collateral instanceof CollateralFunctionalUnit)) return false;
			return true;
		}
		return false;
	}
	
	/**
	 * Builds the map from the partner's own roles. needMainDebtors adds the main debtors of loans
	 * secured by the partner's valid provider roles, and forSignatures is passed on to the
	 * filters.
	 */
	private Map<Partner,Set<PartnerRole>> getRolesForSelf (Partner partner, boolean needMainDebtors, boolean forSignatures) {
		Map<Partner, Set<PartnerRole>> result = new HashMap<>();
		Partner newPartner = EntityUtil.unproxy(find(Partner.class, partner.getId()));
		// A partner that can no longer be found gives an empty map.
		if(newPartner==null)
			return result;
		Set<BasicLoan> providerConnectedLoans = new HashSet<>();
		for(PartnerRole role : partnerManager.getPartnerRoles(newPartner.getId())){
			// Runs for every role before the provider filter, because it deals with main debtor
			// roles, which that filter would skip.
			getRolesByLinkCollaterals(newPartner, forSignatures, result, role);
			if(!isValidCollateralProvider(role))
				continue;
			// A valid provider role is also recorded under the linked party. For an organization
			// that is its person; for a person it is the self employer. Both sides of the pair
			// therefore hold the same role.
			if(newPartner instanceof Organization) {	
				Person person = ((Organization) newPartner).getPerson();
				if(person!=null) {
					person = EntityUtil.unproxy(find(Person.class, person.getId()));
					if(!result.containsKey(person))
						result.put(person, new HashSet<PartnerRole>()); 
					result.get(person).add(role);
				}
			} else if(newPartner instanceof Person) {
				Organization selfEmployer = ((Person) newPartner).getSelfEmployer();
				if(selfEmployer != null) {
					selfEmployer = EntityUtil.unproxy(find(Organization.class, selfEmployer.getId()));
					if(!result.containsKey(selfEmployer))
						result.put(selfEmployer, new HashSet<PartnerRole>());
					result.get(selfEmployer).add(role);
				}
			}
			if(!result.containsKey(newPartner))
				result.put(newPartner, new HashSet<PartnerRole>());
			result.get(newPartner).add(role);
			// Loans are collected only when main debtors are needed, which avoids the lookup
			// otherwise.
			if(needMainDebtors){
				CollateralProvider provider = find(CollateralProvider.class, role.getId());
				Collateral collateral = EntityUtil.unproxy(provider.getCollateral());
				providerConnectedLoans.addAll(collateralManager.findAllLoansForCollateral(collateral));
			}
		}

		if(!needMainDebtors)
			return result;
		/*
		 * Add the main debtors of the loans secured by the partner's collaterals.
		 * For signatures, main debtors who are valid collateral providers themselves are skipped.
		 */
		for(BasicLoan loan : providerConnectedLoans){
			Map<Partner,Set<PartnerRole>> mainDebtors = getMainDebtors(loan.getId());
			// The label lets the inner role loop skip the whole debtor as soon as one valid
			// provider role is found.
			l2: for(Partner mainDebtor : mainDebtors.keySet()){
				if(forSignatures){
					for(PartnerRole role : partnerManager.getPartnerRoles(mainDebtor.getId())){
						if(isValidCollateralProvider(role)){
							continue l2;
						}
					}
				}
				if(!result.containsKey(mainDebtor))
					result.put(mainDebtor, new HashSet<PartnerRole>());
				result.get(mainDebtor).addAll(mainDebtors.get(mainDebtor));
			}
		}
		return result;
	}

	/**
	 * Writes straight into result and returns nothing. Roles that are not PartnerLoanRole
	 * instances add nothing.
	 */
	private void getRolesByLinkCollaterals(Partner partner, boolean forSignatures, Map<Partner, Set<PartnerRole>> result, PartnerRole role) {
		/*
		 * Rule: a partner providing a collateral linked to a loan of his active main debtor role
		 * is added with that collateral provider role (unless collecting for signatures).
		 */
		if(forSignatures || role==null || !PartnerRole.Types.MAIN_DEBTOR.getText().equals(role.getPartnerRoleType())
				|| PartnerRole.States.TERMINATED.getText().equals(role.getState())) return;
		if(role instanceof PartnerLoanRole) {
			BasicLoan loanOfMainDebtor = ((PartnerLoanRole) role).getLoanOfMainDebtor();
			loanOfMainDebtor = EntityUtil.unproxy(loanOfMainDebtor);
			if(loanOfMainDebtor == null) return;
			Set<LoanCollateralLink> loanCollateralLinks = loanOfMainDebtor.getLoanCollateralLinks();
			if(loanCollateralLinks == null) return;

			for (LoanCollateralLink loanCollateralLink : loanCollateralLinks) {
				Collateral collateral = loanCollateralLink.getCollateral();
				collateral = EntityUtil.unproxy(collateral);
				if(collateral == null) continue;
				if(collateral instanceof CollateralFunctionalUnit) {
					for (CollateralProvider provider : collateral.getCollateralProviders()) {
						// A provider is matched by equality with the given partner. The role added
						// is the provider role, not the main debtor role that led here.
						if(provider != null && partner.equals(provider.getPartner())) {
							if(!result.containsKey(partner))
								result.put(partner, new HashSet<PartnerRole>());
							result.get(partner).add(provider);
						}
					}
				}
			}
		}
	}

	/**
	 * Maps each non-terminated provider of the collateral that has a partner to its provider
	 * roles. A null id gives an empty map.
	 */
	private Map<Partner,Set<PartnerRole>> getPartnersOfCollateral (Long collateralId) {
		Map<Partner, Set<PartnerRole>> result = new HashMap<>();
		if(collateralId==null)
			return result;
		Collateral collateral = find(Collateral.class, collateralId);
		// Calling size() makes the provider collection load now, while the persistence context is
		// still open.
		collateral.getCollateralProviders().size();
		for(CollateralProvider provider : collateral.getCollateralProviders()){
			if(provider!=null && !PartnerRole.States.TERMINATED.getText().equals(provider.getState()) && provider.getPartner()!=null){
				Partner partner = find(Partner.class, provider.getPartner().getId());
				// The owned documents are loaded in the same way, so callers can read them from
				// the returned partners.
				partner.getOwnedDocumentsInDms().size();
				if(!result.containsKey(partner)){
					result.put(partner, new HashSet<>());
				}
				result.get(partner).add(provider);
			}
		}
		return result;
	}

	/**
	 * The map holds at most one entry: the loan's main debtor partner with its role, and only when
	 * that role exists and is not terminated.
	 */
	private Map<Partner,Set<PartnerRole>> getMainDebtors (Long loanId) {
		Map<Partner, Set<PartnerRole>> result = new HashMap<>();
		if(loanId==null)
			return result;
		BasicLoan loan = find(BasicLoan.class, loanId);
		if(loan.getMainDebtor()!=null && !PartnerRole.States.TERMINATED.getText().equals(loan.getMainDebtor().getState())){
			Partner mainDebtor = find(Partner.class, loan.getMainDebtor().getPartner().getId());
			mainDebtor.getOwnedDocumentsInDms().size();
			if(!result.containsKey(mainDebtor)){
				result.put(mainDebtor, new HashSet<>());
			}
			result.get(mainDebtor).add(loan.getMainDebtor());
		}
		return result;
	}
	
	/**
	 * The subquery finds the latest createTime among the partner's documents with the given
	 * template codes, and the outer query returns the document with that time. No match, or two
	 * documents sharing the latest time, gives null.
	 */
	public AgreementDocument getActualAgreementDocument (Partner partner, Set<String> types) {
		if(partner==null || partner.getId()==null) return null;
		if(types==null)
			types = new HashSet<>();
		String jpql = "select agreementDocument from " + AgreementDocument.class.getSimpleName() + " agreementDocument where "
						+ "agreementDocument.ownerInDms = :partner and agreementDocument.printingTemplateCode in :types and "
						+ "agreementDocument.createTime = ( select max(ad.createTime) from " + AgreementDocument.class.getSimpleName() + " ad "
						+ "where ad.ownerInDms = :partner and ad.printingTemplateCode in :types )";
		TypedQuery<AgreementDocument> query = getEntityManager().createQuery(jpql, AgreementDocument.class);
		query.setParameter("partner", partner);
		query.setParameter("types", types);
		AgreementDocument result = null;
		try{
			result = query.getSingleResult();
		}catch(NoResultException | NonUniqueResultException e){}
		return result;
	}
	
	/**
	 * Unlike the single-document lookup, this returns every matching document. A null or unsaved
	 * partner gives null rather than an empty set.
	 */
	public Set<AgreementDocument> getAgreementDocuments (Partner partner, Set<String> types) {
		if(partner==null || partner.getId()==null) return null;
		if(types==null)
			types = new HashSet<>();
		String jpql = "select agreementDocument from " + AgreementDocument.class.getSimpleName() + " agreementDocument where "
						+ "agreementDocument.ownerInDms = :partner and agreementDocument.printingTemplateCode in :types";
		TypedQuery<AgreementDocument> query = getEntityManager().createQuery(jpql, AgreementDocument.class);
		query.setParameter("partner", partner);
		query.setParameter("types", types);
		return new HashSet<>(query.getResultList());
	}
	
	@Override
	public String getActualGeneralAgreementState (Partner partner) {
		if(partner==null) return null;
		// Looks at the latest document of this single template code only. The result is null when
		// the partner has no such document.
		AgreementDocument actualAgreementDocument = getActualAgreementDocument(partner, new HashSet<>(Arrays.asList("CLCD0112")));
		if(actualAgreementDocument==null)
			return null;
		return actualAgreementDocument.getState();
	}

	/**
	 * True only when the partner is an organization with a person, both are keys of
	 * relatedPartners, the organization holds a non-terminated main debtor role, and the person
	 * holds a non-terminated collateral provider role. For example, a company that is a main
	 * debtor and whose owner provides collateral gives true.
	 */
	@Override
	public boolean isSelfEmployerSpecialGeneration(Map<Partner, Set<PartnerRole>> relatedPartners, Partner partner) {
		partner = EntityUtil.unproxy(partner);
		if(!relatedPartners.containsKey(partner) || !(partner instanceof Organization) || ((Organization) partner).getPerson() == null)
			return false;
		Person selfEmployee = ((Organization) partner).getPerson();
		if(!relatedPartners.containsKey(selfEmployee))
			return false;
		if (
				relatedPartners.get(partner).stream().anyMatch(role -> PartnerRole.Types.MAIN_DEBTOR.getText().equals(role.getPartnerRoleType()) && !PartnerRole.States.TERMINATED.getText().equals(role.getState()))
						&&
						relatedPartners.get(selfEmployee).stream().anyMatch(role -> PartnerRole.Types.COLLATERAL_PROVIDER.getText().equals(role.getPartnerRoleType()) && !PartnerRole.States.TERMINATED.getText().equals(role.getState()))
				) {
			return  true;
		}
		return false;
	}
}
