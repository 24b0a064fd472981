/*
 * Terminates or reactivates every partner role tied to a loan, document, insurance, collateral or
 * collateral asset. Each public entry point first gathers the roles into a HashSet, so a role
 * reached by two paths is handled once, then hands each role to terminate or reActivate. Most
 * gatherers reload the owning entity by id with the inherited find and touch its lazy associations
 * before reading them. Insurance and collateral also walk their documents, which adds the future
 * owners and ELNNV participants of those documents. Every state change goes through doTransition,
 * which records the previous and new state, stamps the time and saves the role.
 */
package cz.talberia.colmanejb.partnerrole;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.billofexchange.BillOfExchangeAsset;
import cz.talberia.colman.model.collateralsandassets.deposit.DepositAsset;
import cz.talberia.colman.model.collateralsandassets.financialguarantee.FinancialGuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.guarantee.GuaranteeAsset;
import cz.talberia.colman.model.collateralsandassets.lifeinsurance.LifeInsuranceAsset;
import cz.talberia.colman.model.collateralsandassets.movable.MovableAsset;
import cz.talberia.colman.model.collateralsandassets.other.OtherAsset;
import cz.talberia.colman.model.collateralsandassets.other.PledgedCompanyShareOAI;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableAsset;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAsset;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAssetItem;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.ELNNVParticipant;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.FutureOwner;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.insurance.InsuranceManager;
import cz.talberia.colmanapi.partnerrole.PartnerRoleManager;
import cz.talberia.colmanapi.partnerrole.realestatepledger.RealEstatePledgerManager;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.AuditedEntity;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.hibernate.Hibernate;

@Stateless
public class PartnerRoleManagerBean extends AbstractManager implements PartnerRoleManager {

    @EJB
    private StateMachineManager stateMachineManager;
    /**
     * Used only to load a collateral's documents when that collection is not yet initialized.
     */
    @EJB
    private CollateralManager collateralManager;
    /**
     * Used only to supply an insurance's documents when its collection is not yet initialized.
     */
    @EJB
    private InsuranceManager insuranceManager;
    /**
     * Called after a real estate pledger is moved back to UNIDENTIFIED, so it can be identified
     * again.
     */
    @EJB
    private RealEstatePledgerManager realEstatePledgerManager;


    /**
     * Gathers the main debtor, the codebtors of the main debtor's container and the borrowers,
     * then moves each to TERMINATED.
     */
    @Override
    public void terminatePartnerRoles(BasicLoan loan, MethodExecutionContext context) {
        if (loan == null) {
            return;
        }

        terminate(fetchPartherRoles(loan), context);
    }

    /**
     * Works on the instance returned by find rather than the caller's copy, so the associations
     * read below belong to the reloaded loan. A loan without an id yields an empty set, and
     * nothing is terminated.
     */
    private Set<PartnerRole> fetchPartherRoles(BasicLoan loan) {
        Set<PartnerRole> result = new HashSet<>();

        if (loan == null || loan.getId() == null) {
            return result;
        }

        // The id must resolve to an existing loan; a null result here would make the next call
        // throw NullPointerException.
        loan = find(BasicLoan.class, loan.getId());

        // touch the lazy associations so they are loaded before use
        if (loan.getMainDebtor() != null) {
            loan.getMainDebtor().getId();
            if (loan.getMainDebtor().getContainer() != null) {
                loan.getMainDebtor().getContainer().getId();
                loan.getMainDebtor().getContainer().getCodebtors().size();
            }
        }
        loan.getBorrowers().size();

        // Added even when null, so the set can hold one null entry; terminate(PartnerRole) returns
        // early for it.
        result.add(loan.getMainDebtor());

        // Codebtors hang off the main debtor's container, so they are only collected when both the
        // debtor and its container exist.
        if (loan.getMainDebtor() != null && loan.getMainDebtor().getContainer() != null) {
            result.addAll(loan.getMainDebtor().getContainer().getCodebtors());
        }

        result.addAll(loan.getBorrowers());

        return result;
    }


    /**
     * Public entry point for documents; which roles are gathered depends on the runtime type of
     * the document.
     */
    public void terminatePartnerRoles(Document document, MethodExecutionContext context) {
        if (document == null) {
            return;
        }

        terminate(getPartnerRoles(document), context);
    }

    /**
     * Only InternalDocument and ELNNV contribute roles; any other Document subtype yields an empty
     * set and nothing is changed.
     */
    private Set<PartnerRole> getPartnerRoles(Document document) {
        if (document instanceof InternalDocument) {
            return getPartnerRoles((InternalDocument) document);
        } else if (document instanceof ELNNV) {
            return getPartnerRoles((ELNNV) document);
        } else {
            return new HashSet<>();
        }
    }

    /**
     * An internal document contributes only its future owners.
     */
    private Set<PartnerRole> getPartnerRoles(InternalDocument internalDocument) {
        Set<PartnerRole> result = new HashSet<>();

        if (internalDocument == null) {
            return result;
        }

        result.addAll(fetchFutureOwners(internalDocument));
        return result;
    }

    private Set<FutureOwner> fetchFutureOwners(InternalDocument internalDocument) {
        Set<FutureOwner> result = new HashSet<>();

        // A document that has no id or no future-owner container yields an empty set before any
        // query is run.
        if (internalDocument == null || internalDocument.getId() == null || internalDocument.getPrnFutureOwnerContainer() == null) {
            return result;
        }

        // When both the container and its owner collection are already loaded, the document's own
        // collection is returned and no query runs. Otherwise the owners are read from the
        // database by document id.
        if (Hibernate.isInitialized(internalDocument.getPrnFutureOwnerContainer())
                && Hibernate.isInitialized(internalDocument.getPrnFutureOwnerContainer().getFutureOwners())) {
            return internalDocument.getPrnFutureOwnerContainer().getFutureOwners();
        }

        // The entity name is built from the class's simple name, and the single positional
        // parameter is bound to the document id below.
        String jpql = "select futureOwner " +
                "from " + FutureOwner.class.getSimpleName() + " futureOwner " +
                "where futureOwner.futureOwnerContainer.document.id = ?";

        result.addAll(runJPQLQuery(jpql, FutureOwner.class, new Object[]{internalDocument.getId()}));
        return result;
    }

    private Set<PartnerRole> getPartnerRoles(ELNNV elnnv) {
        Set<PartnerRole> result = new HashSet<>();

        if (elnnv == null) {
            return result;
        }

        result.addAll(fetchParticipants(elnnv));
        // An ELNNV contributes its participants plus the future owners of its internal document; a
        // null internal document adds nothing because of the null check in
        // getPartnerRoles(InternalDocument).
        result.addAll(getPartnerRoles(elnnv.getInternalDocument()));
        return result;
    }

    private Set<ELNNVParticipant> fetchParticipants(ELNNV elnnv) {
        Set<ELNNVParticipant> result = new HashSet<>();

        if (elnnv == null || elnnv.getId() == null || elnnv.getElnnvParticipants() == null) {
            return result;
        }

        // A loaded participant collection is returned as is; only an uninitialized one triggers
        // the query by ELNNV id.
        if (Hibernate.isInitialized(elnnv.getElnnvParticipants())) {
            return elnnv.getElnnvParticipants();
        }

        // The left join reaches the owning ELNNV so the filter can compare its id with the bound
        // parameter.
        String jpql = "select participant from " + ELNNVParticipant.class.getSimpleName() + " participant " +
                "left join participant.elnnv elnnv where elnnv.id = ?";

        result.addAll(runJPQLQuery(jpql, ELNNVParticipant.class, new Object[]{elnnv.getId()}));
        return result;
    }


    /**
     * Reactivates the insurance's own roles together with the roles found on each of its
     * documents.
     */
    @Override
    public void reActivatePartnerRoles(Insurance insurance, MethodExecutionContext context) {
        if (insurance == null) {
            return;
        }

        reActivate(getPartnerRoles(insurance), context);
    }

    @Override
    public void terminatePartnerRoles(Insurance insurance, MethodExecutionContext context) {
        if (insurance == null) {
            return;
        }

        terminate(getPartnerRoles(insurance), context);
    }

    /**
     * Expects a non-null insurance, which both public callers ensure. The direct roles come from a
     * reloaded copy, but the documents are read from the caller's instance.
     */
    private Set<PartnerRole> getPartnerRoles(Insurance insurance) {
        Set<PartnerRole> result = new HashSet<>(fetchPartnerRoles(insurance));
        // An uninitialized documents collection is replaced on the caller's instance with a set
        // built from insuranceManager, so the stream below never touches the lazy proxy.
        if (!Hibernate.isInitialized(insurance.getDocuments())) {
            insurance.setDocuments(new HashSet<>(insuranceManager.getDocumentsForInsurance(insurance)));
        }
        // Each document goes through the type dispatch, so only internal documents and ELNNVs add
        // future owners or participants.
        insurance.getDocuments().stream().forEach(document -> result.addAll(getPartnerRoles(document)));
        return result;
    }

    private Set<PartnerRole> fetchPartnerRoles(Insurance insurance) {
        Set<PartnerRole> result = new HashSet<>();

        if (insurance == null || insurance.getId() == null) {
            return result;
        }

        // Later reads use this reloaded instance; the id must resolve, or the following calls
        // throw NullPointerException.
        insurance = find(Insurance.class, insurance.getId());

        if (insurance.getCoInsurer() != null) {
            insurance.getCoInsurer().getId();
        }
        insurance.getCoOwners().size();
        if (insurance.getInsuranceCompany() != null) {
            insurance.getInsuranceCompany().getId();
        }
        if (insurance.getInsBenefeiciaries() != null) {
            insurance.getInsBenefeiciaries().getId();
        }
        if (insurance.getPolicyHolder() != null) {
            insurance.getPolicyHolder().getId();
        }

        // Single-valued roles are added even when null; at most one null survives in the HashSet,
        // and the transition methods skip it.
        result.add(insurance.getCoInsurer());
        result.addAll(insurance.getCoOwners());
        result.add(insurance.getInsuranceCompany());
        result.add(insurance.getInsBenefeiciaries());
        result.add(insurance.getPolicyHolder());

        return result;
    }


    @Override
    public void reActivatePartnerRoles(Collateral collateral, MethodExecutionContext context) {
        if (collateral == null) {
            return;
        }

        reActivate(getPartnerRoles(collateral), context);
    }

    @Override
    public void terminatePartnerRoles(Collateral collateral, MethodExecutionContext context) {
        if (collateral == null) {
            return;
        }

        terminate(getPartnerRoles(collateral), context);
    }

    /**
     * Expects a non-null collateral. When its documents are not loaded, the local variable is
     * switched to the instance returned by collateralManager, and only that instance's documents
     * are walked.
     */
    private Set<PartnerRole> getPartnerRoles(Collateral collateral) {
        Set<PartnerRole> result = new HashSet<>(fetchPartnerRoles(collateral));
        if (!Hibernate.isInitialized(collateral.getDocuments())) {
            collateral = collateralManager.fetchDocuments(collateral);
        }
        collateral.getDocuments().stream().forEach(document -> result.addAll(getPartnerRoles(document)));
        return result;
    }

    private Set<PartnerRole> fetchPartnerRoles(Collateral collateral) {
        Set<PartnerRole> result = new HashSet<>();

        if (collateral == null || collateral.getId() == null) {
            return result;
        }

        // The collateral is looked up again by id; the syndication agent, syndication partners and
        // collateral providers are read from this copy.
        collateral = find(Collateral.class, collateral.getId());

        if (collateral.getSyndicationAgent() != null) {
            collateral.getSyndicationAgent().getId();
        }
        collateral.getSyndicationPartners().size();
        collateral.getCollateralProviders().size();

        result.add(collateral.getSyndicationAgent());
        result.addAll(collateral.getSyndicationPartners());
        result.addAll(collateral.getCollateralProviders());

        return result;
    }


    @Override
    public void reActivatePartnerRoles(CollateralAsset asset, MethodExecutionContext context) {
        if (asset == null) {
            return;
        }

        reActivate(getPartnerRoles(asset), context);
    }

    @Override
    public void terminatePartnerRoles(CollateralAsset asset, MethodExecutionContext context) {
        if (asset == null) {
            return;
        }

        terminate(getPartnerRoles(asset), context);
    }

    /**
     * Reloading makes the instanceof checks see the stored entity's actual subtype. An asset
     * without an id skips the reload; each typed fetcher then returns an empty set because the id
     * is null. The checks run in order and the first match wins.
     */
    private Set<PartnerRole> getPartnerRoles(CollateralAsset asset) {
        if (asset.getId() != null) {
            asset = find(CollateralAsset.class, asset.getId());
        }

        if (asset instanceof BillOfExchangeAsset) {
            return fetchPartnerRoles((BillOfExchangeAsset) asset);
        }
        if (asset instanceof DepositAsset) {
            return fetchPartnerRoles((DepositAsset) asset);
        }
        if (asset instanceof FinancialGuaranteeAsset) {
            return fetchPartnerRoles((FinancialGuaranteeAsset) asset);
        }
        if (asset instanceof FunctionalUnit) {
            return fetchPartnerRoles((FunctionalUnit) asset);
        }
        if (asset instanceof GuaranteeAsset) {
            return fetchPartnerRoles((GuaranteeAsset) asset);
        }
        if (asset instanceof LifeInsuranceAsset) {
            return fetchPartnerRoles((LifeInsuranceAsset) asset);
        }
        if (asset instanceof MovableAsset) {
            return fetchPartnerRoles((MovableAsset) asset);
        }
        if (asset instanceof OtherAsset) {
            return fetchPartnerRoles((OtherAsset) asset);
        }
        if (asset instanceof ReceivableAsset) {
            return fetchPartnerRoles((ReceivableAsset) asset);
        }
        if (asset instanceof SecurityAsset) {
            return fetchPartnerRoles((SecurityAsset) asset);
        }

        // Asset types not listed above have no partner roles here, so nothing is terminated or
        // reactivated for them.
        return new HashSet<>();
    }

    /**
     * The typed fetchers below share one pattern: reload by the concrete class, touch single roles
     * and collection sizes so they are loaded, then copy them into the result.
     */
    private Set<PartnerRole> fetchPartnerRoles(BillOfExchangeAsset asset) {
        Set<PartnerRole> result = new HashSet<>();

        if (asset == null || asset.getId() == null) {
            return result;
        }

        asset = find(BillOfExchangeAsset.class, asset.getId());

        asset.getAvals().size();
        asset.getDebtors().size();
        asset.getEndorsements().size();
        if (asset.getEmitter() != null) {
            asset.getEmitter().getId();
        }
        if (asset.getRemitter() != null) {
            asset.getRemitter().getId();
        }

        result.addAll(asset.getAvals());
        result.addAll(asset.getDebtors());
        result.addAll(asset.getEndorsements());
        result.add(asset.getEmitter());
        result.add(asset.getRemitter());

        return result;
    }

    private Set<PartnerRole> fetchPartnerRoles(DepositAsset asset) {
        Set<PartnerRole> result = new HashSet<>();

        if (asset == null || asset.getId() == null) {
            return result;
        }

        asset = find(DepositAsset.class, asset.getId());

        if (asset.getAccountOvner() != null) {
            asset.getAccountOvner().getId();
        }
        if (asset.getBank() != null) {
            asset.getBank().getId();
        }

        result.add(asset.getAccountOvner());
        result.add(asset.getBank());

        return result;
    }

    private Set<PartnerRole> fetchPartnerRoles(FinancialGuaranteeAsset asset) {
        Set<PartnerRole> result = new HashSet<>();

        if (asset == null || asset.getId() == null) {
            return result;
        }

        asset = find(FinancialGuaranteeAsset.class, asset.getId());

        // The issuers association is a single role here, touched and added like any other
        // single-valued role.
        if (asset.getIssuers() != null) {
            asset.getIssuers().getId();
        }
        if (asset.getPortfolioGuarantee() != null && asset.getPortfolioGuarantee().getPortfolioGuaranteeIssuer() != null) {
            asset.getPortfolioGuarantee().getPortfolioGuaranteeIssuer().getId();
        }

        result.add(asset.getIssuers());
        // The portfolio guarantee issuer is collected only when a portfolio guarantee exists; the
        // issuer itself may still be null.
        if (asset.getPortfolioGuarantee() != null) {
            result.add(asset.getPortfolioGuarantee().getPortfolioGuaranteeIssuer());
        }

        return result;
    }

    private Set<PartnerRole> fetchPartnerRoles(FunctionalUnit asset) {
        Set<PartnerRole> result = new HashSet<>();

        if (asset == null || asset.getId() == null) {
            return result;
        }

        asset = find(FunctionalUnit.class, asset.getId());

        asset.getRealEstatePledgers().size();
        asset.getThirdPartyPledges().size();

        // A third-party pledge contributes only its pledger; null pledges and pledges without a
        // pledger are skipped.
        for (ThirdPartyPledge pledge : asset.getThirdPartyPledges()) {
            if (pledge == null || pledge.getThirdPartyPledger() == null) {
                continue;
            }

            pledge.getThirdPartyPledger().getId();
            result.add(pledge.getThirdPartyPledger());
        }

        result.addAll(asset.getRealEstatePledgers());

        return result;
    }

    private Set<PartnerRole> fetchPartnerRoles(GuaranteeAsset asset) {
        Set<PartnerRole> result = new HashSet<>();

        if (asset == null || asset.getId() == null) {
            return result;
        }

        asset = find(GuaranteeAsset.class, asset.getId());

        if (asset.getGuaranteeIssuer() != null) {
            asset.getGuaranteeIssuer().getId();
        }

        result.add(asset.getGuaranteeIssuer());

        return result;
    }

    private Set<PartnerRole> fetchPartnerRoles(LifeInsuranceAsset asset) {
        Set<PartnerRole> result = new HashSet<>();

        if (asset == null || asset.getId() == null) {
            return result;
        }

        asset = find(LifeInsuranceAsset.class, asset.getId());

        if (asset.getBlockedFor() != null) {
            asset.getBlockedFor().getId();
        }
        if (asset.getBlockedAt() != null) {
            asset.getBlockedAt().getId();
        }
        if (asset.getInsured() != null) {
            asset.getInsured().getId();
        }

        result.add(asset.getBlockedFor());
        result.add(asset.getBlockedAt());
        result.add(asset.getInsured());

        return result;
    }

    private Set<PartnerRole> fetchPartnerRoles(MovableAsset asset) {
        Set<PartnerRole> result = new HashSet<>();

        if (asset == null || asset.getId() == null) {
            return result;
        }

        asset = find(MovableAsset.class, asset.getId());

        asset.getAssetOwners().size();

        result.addAll(asset.getAssetOwners());

        return result;
    }

    private Set<PartnerRole> fetchPartnerRoles(OtherAsset asset) {
        Set<PartnerRole> result = new HashSet<>();

        if (asset == null || asset.getId() == null) {
            return result;
        }

        asset = find(OtherAsset.class, asset.getId());

        asset.getOtherAssetOwners().size();
        asset.getAssetItems().size();

        // Only PledgedCompanyShareOAI items give a role, their pledged company; other item types
        // and items without a company are skipped.
        for (CollateralAssetItem assetItem : asset.getAssetItems()) {
            if (assetItem == null || !(assetItem instanceof PledgedCompanyShareOAI)) {
                continue;
            }

            PledgedCompanyShareOAI pledgedCompanyShare = (PledgedCompanyShareOAI) assetItem;
            if (pledgedCompanyShare.getPledgedCompany() == null) {
                continue;
            }

            pledgedCompanyShare.getPledgedCompany().getId();
            result.add(pledgedCompanyShare.getPledgedCompany());
        }

        result.addAll(asset.getOtherAssetOwners());

        return result;
    }

    private Set<PartnerRole> fetchPartnerRoles(ReceivableAsset asset) {
        Set<PartnerRole> result = new HashSet<>();

        if (asset == null || asset.getId() == null) {
            return result;
        }

        asset = find(ReceivableAsset.class, asset.getId());

        if (asset.getOwner() != null) {
            asset.getOwner().getId();
        }
        asset.getSubdebtors().size();

        result.add(asset.getOwner());
        result.addAll(asset.getSubdebtors());

        return result;
    }

    private Set<PartnerRole> fetchPartnerRoles(SecurityAsset asset) {
        Set<PartnerRole> result = new HashSet<>();

        if (asset == null || asset.getId() == null) {
            return result;
        }

        asset = find(SecurityAsset.class, asset.getId());

        if (asset.getSecurityCustodian() != null) {
            asset.getSecurityCustodian().getId();
        }
        // Unlike the receivable asset, the owner association here is a collection, so its size is
        // touched and all its members are added.
        asset.getOwner().size();
        asset.getAssetItems().size();

        // Only SecurityAssetItem entries give a role, their item emitter; other items and items
        // without an emitter are skipped.
        for (CollateralAssetItem assetItem : asset.getAssetItems()) {
            if (assetItem == null || !(assetItem instanceof SecurityAssetItem)) {
                continue;
            }

            SecurityAssetItem securityAssetItem = (SecurityAssetItem) assetItem;
            if (securityAssetItem.getItemEmitter() == null) {
                continue;
            }

            securityAssetItem.getItemEmitter().getId();
            result.add(securityAssetItem.getItemEmitter());
        }

        result.add(asset.getSecurityCustodian());
        result.addAll(asset.getOwner());

        return result;
    }


    /**
     * Each role is handled independently. An exception from one save propagates out of forEach,
     * and the roles after it are not processed.
     */
    private void terminate(Set<PartnerRole> partnerRoles, MethodExecutionContext context) {
        partnerRoles.stream().forEach(role -> terminate(role, context));
    }

    /**
     * Moves the role to TERMINATED whatever its current state. A role already terminated is
     * transitioned again, and its last transition then records terminated-to-terminated.
     */
    @Override
    public void terminate(PartnerRole partnerRole, MethodExecutionContext context) {
        if (partnerRole == null) {
            return;
        }

        doTransition(partnerRole, PartnerRole.States.TERMINATED, context);
    }

    private void reActivate(Set<PartnerRole> partnerRoles, MethodExecutionContext context) {
        partnerRoles.stream().forEach(role -> reActivate(role, context));
    }

    // restores the state the role had before it was terminated, judged by its last transition
    private void reActivate(PartnerRole partnerRole, MethodExecutionContext context) {
        // Null entries from the gathered sets end here without effect.
        if (partnerRole == null) {
            return;
        }

        // A real estate pledger goes back to UNIDENTIFIED or IDENTIFIED. After a termination, its
        // last transition reads previous-to-terminated, so the contains checks below find the
        // state the pledger had before.
        if (partnerRole instanceof RealEstatePledger) {
            RealEstatePledger pledger = (RealEstatePledger) partnerRole;
            // With no recorded transition, the state is first forced to TERMINATED, so the
            // recorded transition reads terminated-to-unidentified. The pledger is then handed to
            // identifyPledger.
            if (pledger.getLastTransition() == null) {
                pledger.setState(PartnerRole.States.TERMINATED.getText());
                doTransition(pledger, PartnerRole.States.UNIDENTIFIED, context);
                realEstatePledgerManager.identifyPledger(pledger);
            } else if (pledger.getLastTransition().contains(PartnerRole.States.UNIDENTIFIED.getText())) {
                doTransition(pledger, PartnerRole.States.UNIDENTIFIED, context);
            } else if (pledger.getLastTransition().contains(PartnerRole.States.IDENTIFIED.getText())) {
                doTransition(pledger, PartnerRole.States.IDENTIFIED, context);
            } else {
                doTransition(pledger, PartnerRole.States.UNIDENTIFIED, context);
                realEstatePledgerManager.identifyPledger(pledger);
            }
        } else {
            // Every other role type always goes to CREATED. Forcing TERMINATED when there is no
            // history keeps the recorded transition shaped as terminated-to-created.
            if (partnerRole.getLastTransition() == null) {
                partnerRole.setState(PartnerRole.States.TERMINATED.getText());
            }
            doTransition(partnerRole, PartnerRole.States.CREATED, context);
        }
    }

    private void doTransition(PartnerRole partnerRole, PartnerRole.States toState, MethodExecutionContext context) {
        if (partnerRole == null) {
            return;
        }

        // The transition text must be built before setState, because it reads the current state
        // that the next line overwrites.
        partnerRole.setLastTransition(getStateTransition(partnerRole, toState));
        partnerRole.setState(toState.getText());
        partnerRole.setLastTime(new Date());
        // Every partner role reaching this point must also be an AuditedEntity; otherwise the cast
        // throws ClassCastException before anything is saved.
        save((AuditedEntity) partnerRole, context);
    }

    /**
     * A role in state A moving to a state whose text is B yields "A-to-B". A null current state is
     * concatenated as "null-to-B".
     */
    private String getStateTransition(PartnerRole partnerRole, PartnerRole.States to) {
        return partnerRole.getState() + "-to-" + to.getText();
    }

}
