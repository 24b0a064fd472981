/*
 * Builds a CorpBondPledgeAgreement printout object from an InternalDocument and the collateral
 * attached to it. The entry convert(document) creates the root through the ObjectFactory and fills
 * it in a fixed order: collateral providers, clients and co-debtors, bank address, penalty,
 * secured loans, signatures, bond details, evidence, the bond block with owner shares, and finally
 * third-party pledges. The subjectToContractRegister flag starts as false and is raised by
 * checkContractRegister when a converted partner in a relevant role belongs to an organisation
 * subject to the register. Once raised, the flag never returns to false. Missing or invalid bond
 * data stops the conversion with a ValidationException.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge;
import cz.talberia.colman.model.collateralsandassets.security.Bonds;
import cz.talberia.colman.model.collateralsandassets.security.SecurityAsset;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.PrintingTemplateDefinition;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnBondDetailsContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanItem;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanSum;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.SecurityOwner;
import cz.talberia.colman_prnt_default.cdm.v02.crossdomain.simpletypes.CSFraction;
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Partner;
import cz.talberia.colman_prnt_prnds0013.printingtemplates.corpbondpledgeagreement.v02_02.Bond;
import cz.talberia.colman_prnt_prnds0013.printingtemplates.corpbondpledgeagreement.v02_02.BondPledgeShare;
import cz.talberia.colman_prnt_prnds0013.printingtemplates.corpbondpledgeagreement.v02_02.BondPledgeShareBlock;
import cz.talberia.colman_prnt_prnds0013.printingtemplates.corpbondpledgeagreement.v02_02.CorpBondPledgeAgreement;
import cz.talberia.colman_prnt_prnds0013.printingtemplates.corpbondpledgeagreement.v02_02.ObjectFactory;
import cz.talberia.colmanapi.assetitem.CollateralAssetItemManager;
import cz.talberia.colmanapi.util.ColmanFraction;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.partnerrole.realestatepledger.PledgerRuleFunctions;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.MultipleComparator;
import cz.talberia.colmanejb.util.PartnerRoleComparatorByCluid;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanAgreementNumber;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanType;

import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.Pair;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Registered as the model converter from InternalDocument to CorpBondPledgeAgreement. Helpers
 * called here without a local definition, such as getDocumentCollateral, getPartnerRoleLists, the
 * validate methods, getCdmMappedValue and collateralManager, come from TemplateConverter.
 */
@ModelConverter(sourceClass = InternalDocument.class, destinationClass = CorpBondPledgeAgreement.class)
public class ColmanDocumentToCorpBondPledgeAgreementV2Converter extends TemplateConverter implements InterfaceConverter<InternalDocument, CorpBondPledgeAgreement> {
    /**
     * Creates every element of the agreement template (root, bond block, bonds, pledge shares,
     * partner containers, third-party pledges); other schema packages use their own factories
     * created locally.
     */
    private final ObjectFactory rootObjectFactory;

    /**
     * Shared by all partner conversions; it receives this converter so it can use the same helper
     * methods while converting partner roles.
     */
    private final ColmanPartnerRoleToPartnerV2Converter partnerConverter;

    /**
     * Used to reload Bonds items before their fields are read, both for the registrar lookup and
     * for the bond block.
     */
    private final CollateralAssetItemManager collateralAssetItemManager;
    /**
     * The code list and language managers together turn a security registrar code into its display
     * name in the default language.
     */
    private final CodeListManager codeListManager;
    private final UniversalLanguageManager universalLanguageManager;

    /**
     * Each EJB is fetched once through EJBHelper when the converter is built, so an instance has
     * to be created inside a container where these beans can be looked up.
     */
    public ColmanDocumentToCorpBondPledgeAgreementV2Converter() {
        this.rootObjectFactory = new ObjectFactory();

        this.partnerConverter = new ColmanPartnerRoleToPartnerV2Converter(this);

        this.collateralAssetItemManager = EJBHelper.getInstance().getEjb(CollateralAssetItemManager.class);
        this.codeListManager = EJBHelper.getInstance().getEjb(CodeListManager.class);
        this.universalLanguageManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
    }

    /**
     * Generic entry point used by the printing framework; it only delegates to the typed convert
     * so both paths produce the same result.
     */
    @Override
    public Object convertDocument(InternalDocument colmanDocument) {
        return convert(colmanDocument);
    }

    /**
     * Creates an empty root and fills it through the two-argument convert.
     */
    @Override
    public CorpBondPledgeAgreement convert(InternalDocument colmanDocument) {

        CorpBondPledgeAgreement cbpa =  rootObjectFactory.createCorpBondPledgeAgreement();
        
        convert(colmanDocument, cbpa);
        
        return cbpa;        
    }
    
    /**
     * Fills an existing root. The order matters: the register flag is cleared before any partner
     * is converted, because each setter below may raise it. A collateral with no bond items, no
     * emitter, no owner or no owner share aborts with a ValidationException.
     */
    @Override
    public void convert(InternalDocument colmanDocument, CorpBondPledgeAgreement cbpa) {

        Collateral collateral = getDocumentCollateral(colmanDocument);

        // Must run before the partner setters and setBondBlock; checkContractRegister only ever
        // changes this flag from false to true.
        cbpa.setSubjectToContractRegister(false);

        cbpa.setAgreementNumber(getAgreementNumber(colmanDocument));

        List<PartnerRole> collateralProviderList= null;
        List<PartnerRole> clientList= null;
        List<PartnerRole> coDebtorList= null;


        // The helper returns the roles grouped by position: index 0 holds the collateral
        // providers, index 1 the clients and index 2 the co-debtors.
        List<PartnerRole>[] partnerRoleLists = getPartnerRoleLists(colmanDocument, collateral);
              collateralProviderList = partnerRoleLists[0];
                         clientList  = partnerRoleLists[1];
                        coDebtorList = partnerRoleLists[2];

        setCollateralProviders(cbpa, collateralProviderList, colmanDocument);

        setClients(cbpa, clientList, colmanDocument);

        setCoDebtors(cbpa, coDebtorList, colmanDocument);

        // The bank address comes from its own converter and depends only on the document.
        cbpa.setBankAddress(new ColmanBankAddressToBankAddressV2Converter().convert(colmanDocument));

        setPenalty(cbpa, colmanDocument);

        setLoans(cbpa, collateral);

        setSignatures(cbpa, colmanDocument);
        
                
        // All three bond-detail fields are skipped when the collateral has no details container. A
        // null Boolean for emitter consent or for earnings is printed as false.
        if (collateral.getPrnBondDetailsContainer() != null) {
            //V prípade , že mám v popisnom kontajneri informácie o dlhopise
            cbpa.setAccountNumber(collateral.getPrnBondDetailsContainer().getAccountNumber());
            cbpa.setEmittersConsentRequired(collateral.getPrnBondDetailsContainer() != null 
                    && collateral.getPrnBondDetailsContainer().getEmitterConsentRequired() != null  
                    && collateral.getPrnBondDetailsContainer().getEmitterConsentRequired());
            cbpa.setIncludingEarning(collateral.getPrnBondDetailsContainer().getIncludingEarning()!= null  &&  collateral.getPrnBondDetailsContainer().getIncludingEarning());     
        }

        cbpa.setPrnPledgeRank(colmanDocument.getPrnPledgeRank());
        cbpa.setDirectSaleClarification(colmanDocument.getDirectSaleClarification());
        
        // When the document has no evaluation days, the root keeps whatever value it had before.
        if (colmanDocument.getEvaluationDays()!= null) {
            cbpa.setEvaluationDays(colmanDocument.getEvaluationDays());
        }
                
        // The collateral is reloaded eagerly by id, so the asset and its items can be read from
        // that copy even if the document's collateral does not have them loaded.
        CollateralAsset collateralAsset = collateralManager.findCollateralEagerly(collateral.getId()).getCollateralAsset();
        
        setEvidences(cbpa, collateral.getPrnBondDetailsContainer(),  collateralAsset);

        setBondBlock(cbpa, collateralAsset, colmanDocument);
        
        setOtherPledges(cbpa, collateralAsset);
    }
    

    /**
     * Fills the evidence text from the security registrar of the first asset item only. If that
     * first item is not a Bonds item, a ValidationException is thrown. If the asset has no items
     * or the registrar is null, evidence stays unset.
     */
    private void setEvidences(CorpBondPledgeAgreement cbpa, PrnBondDetailsContainer prnBondDetailsContainer, CollateralAsset collateralAsset) {
    	
        String securityRegistrar = null;
        for (CollateralAssetItem assetItem : collateralAsset.getAssetItems()) {
            if (!(assetItem instanceof Bonds)) throw new ValidationException("cscollateral/mustHaveBond", false, new Object[0]);            
            // The item is refreshed through the manager before its registrar is read; the loop
            // then stops after this first item.
            Bonds bonds = collateralAssetItemManager.refreshBonds((Bonds) assetItem);
            securityRegistrar = bonds.getSecurityRegistrar();
            break;
        }
    	
        if (securityRegistrar == null)  {
            return;
        }
                        
        // Registrar code "19" leaves evidence unset.
        if (securityRegistrar.equals("19")) { //  Nie je súčasťou zmluvy,
            return;
        }
        // For registrar code "18", the evidence text is taken from the bond details container, or
        // set to null when there is no container.
        if (securityRegistrar.equals("18")) { //Dlhopisy | Evidence bezzapísaných cenných papierov | Evidenciu dlhopisov vedie emitent 
            cbpa.setEvidence(prnBondDetailsContainer == null ? null : prnBondDetailsContainer.getEvidence());       
        }
        else {
            // Any other registrar code is looked up in the CBCOL_SecurityRegistrar code base of
            // the cscollateral domain. Its display name, in the language from the default_language
            // property, becomes the evidence text.
            CodeElement ce = codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode("CBCOL_SecurityRegistrar", securityRegistrar, "cscollateral");
            String dn = universalLanguageManager.getValue(ce.getDisplayNameUniv(), ApplicationProperties.getProperty("default_language"));
            cbpa.setEvidence(dn); //  Evidence dlhopisov   vedie    { Centrálny depozitár CP | Konsolidátor | Emitent}
        }        
    }
    
        
    /**
     * Builds the bond block in two passes. The first pass turns each Bonds item of the asset into
     * a Bond; other item types are skipped. The second pass turns each owner of the security asset
     * into a pledge share, with owners sorted by cluid so the printed order is stable. It fails if
     * no bond was produced, if the asset is not a SecurityAsset, if it has no owners, or if any
     * owner has no share.
     */
    private void setBondBlock(CorpBondPledgeAgreement cbpa, CollateralAsset collateralAsset, InternalDocument colmanDocument) {

        BondPledgeShareBlock bondPledgeShareBlock = rootObjectFactory.createBondPledgeShareBlock();
        // The block is attached to the root before it is filled, so it is already in place when a
        // validation error stops the loop midway.
        cbpa.setBondBlock(bondPledgeShareBlock);

        for (CollateralAssetItem item : collateralAsset.getAssetItems()) {

        	if (item instanceof Bonds) {				
        		Bonds bonds = collateralAssetItemManager.refreshBonds((Bonds) item);
        		
        		Bond bond = rootObjectFactory.createBond();

        		bondPledgeShareBlock.getBond().add(bond);
        		
        		bond.setSecurityName(bonds.getSecurityName());
        		// Bond type and currency are printed as CDM-mapped values of the stored codes, not
        		// as the raw codes.
        		bond.setBondType(getCdmMappedValue("CBCOL_BondType", bonds.getBondType()));

                if (bonds.getItemEmitter() == null) {
                    throw new ValidationException("cscollateral/missingBondItemEmitter", false, new Object[0]);
                }

        		// The emitter is converted with role code "VY"; the null check just above keeps a
        		// null from reaching the partner converter.
        		Partner partner= partnerConverter.convert(bonds.getItemEmitter(), "VY");

        		// The emitter only affects the register flag when the document lists "emitter"
        		// among the relevant roles; the partner is set on the bond either way.
        		if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("emitter")) {
        			checkContractRegister(partner, cbpa);
        		}

                bond.setEmitter(partner);

        		bond.setCurrency(getCdmMappedValue("CBCOL_Currency", bonds.getAsset().getCurrency()));

        		// An ISIN longer than 12 characters is rejected, with the limit passed as a
        		// message argument. For example, a 13-character ISIN throws
        		// tooLongSecurityItemIsin with "12". A null ISIN is printed as an empty string.
        		final int ISIN_MAX_LENGTH = 12;
        		if (bonds.getIsin() != null && bonds.getIsin().length() > ISIN_MAX_LENGTH) {
        			throw new ValidationException("cscollateral/tooLongSecurityItemIsin", false, new Object[]{"" + ISIN_MAX_LENGTH});
        		}

        		bond.setIsin(bonds.getIsin() == null ? "" : bonds.getIsin());
        		bond.setSecurityPubliclyTraded(bonds.getSecurityPubliclyTraded() != null && 
                                               bonds.getSecurityPubliclyTraded());
        		bond.setNominalValue(bonds.getNominalValue());
        		bond.setItemNumber(bonds.getItemNumber());
        	}
        }
        
        if (bondPledgeShareBlock.getBond().size() == 0) {
            throw new ValidationException("cscollateral/missingBond", false, new Object[0]);
        }
        

        // The asset is resolved through getImplementation before the SecurityAsset check, so the
        // check and the cast below apply to the resolved object.
        collateralAsset = getImplementation((BusinessEntityHolder) collateralAsset);
    	
        if (!(collateralAsset instanceof SecurityAsset)) {
             throw new ValidationException("cscollateral/collateralAssetIsNotSecurityAsset", false, new Object[0]);
        }
        
        cz.talberia.colman_prnt_default.cdm.v02.crossdomain.simpletypes.ObjectFactory simpleObjectFactory = new cz.talberia.colman_prnt_default.cdm.v02.crossdomain.simpletypes.ObjectFactory();
        
        SecurityAsset securityAsset = (SecurityAsset) collateralAsset;
        
        if (securityAsset.getOwner().size() == 0) {
            throw new ValidationException("cscollateral/missingSecurityAssetOwner", false, new Object[0]);
        }
        
        bondPledgeShareBlock.setPledgeShares(rootObjectFactory.createBondPledgeShares());
        
        // The owners are copied into a new list before sorting, so the asset's own collection is
        // not reordered.
        List<SecurityOwner> owners = new ArrayList<SecurityOwner>( securityAsset.getOwner());
        Collections.sort(owners, new PartnerRoleComparatorByCluid());
        
        for (SecurityOwner owner:owners ) {
        
        	BondPledgeShare bondPledgeShare = rootObjectFactory.createBondPledgeShare();
        	bondPledgeShareBlock.getPledgeShares().getPledgeShare().add(bondPledgeShare);

            // The textual owner share is parsed into a fraction. Its numerator and denominator are
            // copied as long values, so numerator 1 and denominator 3 become a CSFraction of 1/3.
            // A share that yields no fraction throws missingSecurityOwnerOwnerShare.
            ColmanFraction fraction = PledgerRuleFunctions.convertStringToFraction(owner.getOwnerShare());
            
            if (fraction != null) {
                CSFraction ownerShare = simpleObjectFactory.createCSFraction();
                ownerShare.setNumerator(fraction.getNumerator().longValue());
                ownerShare.setDenominator(fraction.getDenominator().longValue());
                
                bondPledgeShare.setOwnerShare(ownerShare);
                
                // The owner is added as a referred partner through convertToReferred, not as a
                // full partner record like the emitter.
                bondPledgeShare.getPledger().add(
                		partnerConverter.convertToReferred(owner));
            }
            else {
                throw new ValidationException("cscollateral/missingSecurityOwnerOwnerShare", false, new Object[0]);
            }
        }  
    }  

    /**
     * Validates the secured loans first, then copies the loan items sorted by loan type and then
     * by loan agreement number. The totals are copied in container order. Deleted entries are
     * skipped; a null deleted flag counts as not deleted.
     */
    private void setLoans(CorpBondPledgeAgreement cbpa, Collateral collateral) {
    	
    	validateSecuredLoans(collateral, true);
    	
    	cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.ObjectFactory slof = new cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.ObjectFactory();
        cbpa.setLoans(slof.createLoans());
        
        ColmanPrnSecuredLoanItemToLoanV2Converter prnSecuredLoanItemConverter = new ColmanPrnSecuredLoanItemToLoanV2Converter();
        ColmanPrnSecuredLoanSumToTotalAmountV2Converter prnSecuredLoanSumConverter = new ColmanPrnSecuredLoanSumToTotalAmountV2Converter();
        
        List<PrnSecuredLoanItem> itemList = new ArrayList<PrnSecuredLoanItem>(collateral.getPrnSecLoansContainer().getItems());
        Collections.sort(itemList, new MultipleComparator( new SecuredLoanComparatorByLoanType(), new SecuredLoanComparatorByLoanAgreementNumber() ));
        
        for (PrnSecuredLoanItem item : itemList) {
        	
            if (item.isDeleted() != null && item.isDeleted()) {
            	continue;
            }
            
            cbpa.getLoans().getLoan().add(prnSecuredLoanItemConverter.convert(item));
        }        
        
        for (PrnSecuredLoanSum sum: collateral.getPrnSecLoansContainer().getSums()) {
            if (sum.isDeleted() != null && sum.isDeleted()) {
                continue;
            }
            cbpa.getLoans().getTotalAmount().add(prnSecuredLoanSumConverter.convert(sum));
        }
        
        // The date for future receivables comes from the loans container, while the date for other
        // future receivables comes from the collateral itself.
        cbpa.getLoans().setValidToForFutureReceivables(ConverterUtil.toXMLGregorianCalendar(collateral.getPrnSecLoansContainer().getValidToForFutureReceivables()));
        cbpa.getLoans().setValidToForOtherFutureRec(ConverterUtil.toXMLGregorianCalendar(collateral.getValidToForOtherFutureRec()));
    }
    
    /**
     * Leaves otherPledges unset when the asset has no third-party pledges. Otherwise the pledges
     * are printed ordered by effectiveness date, earliest first, and pledges with equal dates are
     * ordered by id.
     */
    private void setOtherPledges(CorpBondPledgeAgreement cbpa, CollateralAsset collateralAsset) {
        
        if (collateralAsset.getThirdPartyPledges().isEmpty()) {
            return;
        }
        
        cbpa.setOtherPledges(rootObjectFactory.createThirdPartyPledges());
        
        // Sorting a copy keeps the asset's pledge collection unchanged.
        List<ThirdPartyPledge> pledgeList = new ArrayList<ThirdPartyPledge>(collateralAsset.getThirdPartyPledges());
        Collections.sort(pledgeList, new Comparator<ThirdPartyPledge>() {
            public int compare(ThirdPartyPledge o1, ThirdPartyPledge o2) {
                if (o1.getEffectivenessDate().before(o2.getEffectivenessDate()))
                    return -1;
                if (o1.getEffectivenessDate().after(o2.getEffectivenessDate()))
                    return 1;
                return o1.getId().compareTo(o2.getId());
            }
        });
        
    	for (cz.talberia.colman.model.collateralsandassets.ThirdPartyPledge pledgeFrom : pledgeList) {
    		cz.talberia.colman_prnt_prnds0013.printingtemplates.corpbondpledgeagreement.v02_02.ThirdPartyPledge pledgeTo = rootObjectFactory.createThirdPartyPledge();

            pledgeTo.setContractIdentification(pledgeFrom.getContractIdentification());

            // The signature date is converted at day precision with a time zone, unlike the other
            // dates, and is left unset when it is missing.
            if (pledgeFrom.getContractSignatureDate() != null) {
                pledgeTo.setContractSignatureDate(ConverterUtil.toXMLGregorianCalendarDayPrecisionWithTimeZone(pledgeFrom.getContractSignatureDate()));    		    
            }
            pledgeTo.setPledgeRegistryRecordNumber(pledgeFrom.getPledgeRegistryRecordNumber());
            pledgeTo.setValidTo(ConverterUtil.toXMLGregorianCalendar(pledgeFrom.getValidTo()));
    		pledgeTo.setEffectivenessDate(ConverterUtil.toXMLGregorianCalendar(pledgeFrom.getEffectivenessDate()));
            pledgeTo.setForcedEffectivenessDate(ConverterUtil.toXMLGregorianCalendar(pledgeFrom.getForcedEffectivenessDate()));
            
            pledgeTo.setLimitFixedAmountBCCY(pledgeFrom.getLimitFixedAmountBCCY());
            pledgeTo.setLimitFixedAmount(pledgeFrom.getLimitFixedAmount());
            pledgeTo.setNote(pledgeFrom.getNote());
            // An empty or null other pledge holder is printed as an empty string.
            pledgeTo.setOtherPledgeHolder(StringUtils.isEmpty(pledgeFrom.getOtherPledgeHolder())   ? "" : pledgeFrom.getOtherPledgeHolder());
            pledgeTo.setRank(pledgeFrom.getRank());
            pledgeTo.setReducedLimitFixedAmount(pledgeFrom.getReducedLimitFixedAmount());
            pledgeTo.setReducedlimitFixedAmountBCCY(pledgeFrom.getReducedlimitFixedAmountBCCY());
            pledgeTo.setCurrency(getCdmMappedValue("CBCOL_Currency", pledgeFrom.getCurrency()));
            
            // The third-party pledger is optional; when present it is converted with role code
            // "TSZ".
            if (pledgeFrom.getThirdPartyPledger() != null) {
                pledgeTo.setPledger(partnerConverter.convert(pledgeFrom.getThirdPartyPledger(), "TSZ"));
            }
            
            cbpa.getOtherPledges().getPledge().add(pledgeTo);
    	}
    }
	
    /**
     * Checks the provider list first; the container is then always created and filled with each
     * provider converted under role code "PZ".
     */
    private void setCollateralProviders(CorpBondPledgeAgreement cbpa, List<PartnerRole> partnerRoles, InternalDocument colmanDocument) {    	

        validateMandatoryMultipleCollateralProvider(partnerRoles);
        
        cbpa.setCollateralProviders(rootObjectFactory.createCollateralProviders());

        for (PartnerRole partnerRole : partnerRoles) {

            Partner partner = partnerConverter.convert(partnerRole, "PZ");
            
            // The relevant-role list is fetched again for each partner; providers affect the
            // register flag only when "collateralProvider" is in that list.
            if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("collateralProvider")) {
                checkContractRegister(partner, cbpa);
            }

            cbpa.getCollateralProviders().getCollateralProvider().add(partner);
        }
    }

    /**
     * Clients, converted under role code "CL", are added only when validateOptionalClient accepts
     * the list. Otherwise the clients container stays unset.
     */
    private void setClients(CorpBondPledgeAgreement cbpa, List<PartnerRole> partnerRoles, InternalDocument colmanDocument) {

        if (validateOptionalClient(partnerRoles)) {
            cbpa.setClients(rootObjectFactory.createClients());

            for (PartnerRole partnerRole : partnerRoles) {
                Partner partner = partnerConverter.convert(partnerRole, "CL");

                if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("client")) {
                    checkContractRegister(partner, cbpa);
                }

                cbpa.getClients().getClient().add(partner);
            }
        }
    }

    /**
     * Co-debtors, converted under role code "CB", follow the same pattern as clients: nothing is
     * set unless validateOptionalCoDebtor returns true.
     */
    private void setCoDebtors(CorpBondPledgeAgreement cbpa, List<PartnerRole> partnerRoles, InternalDocument colmanDocument) {

        if (validateOptionalCoDebtor(partnerRoles)) {
            cbpa.setCoDebtors(rootObjectFactory.createCoDebtors());

            for (PartnerRole partnerRole : partnerRoles) {
                Partner partner = partnerConverter.convert(partnerRole, "CB");

                if (getRelevantPartnerRolesForSubjectToCR(colmanDocument).contains("coDebtor")) {
                    checkContractRegister(partner, cbpa);
                }

                cbpa.getCoDebtors().getCoDebtor().add(partner);
            }
        }
    }

    /**
     * The penalty is always created. Its amount falls back to zero when reading it throws a
     * NumberFormatException. The percent stays null when absent and is otherwise multiplied by the
     * inherited ONE_HUNDRED constant; the currency is CDM-mapped.
     */
    private void setPenalty(CorpBondPledgeAgreement cbpa, InternalDocument document) {

        cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.ObjectFactory pdof = new  cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.ObjectFactory();
        
        cbpa.setPenalty(pdof.createPenaltyDefinition());

        try {
            cbpa.getPenalty().setAmount(document.getPrnPenaltyAmount());
        } catch (NumberFormatException e) { //Pokud PP amount neni nastaved, nastavime 0
            cbpa.getPenalty().setAmount(BigDecimal.ZERO);
        }

        cbpa.getPenalty().setPercent(document.getPrnPenaltyPercent() == null ? null : document.getPrnPenaltyPercent().multiply(ONE_HUNDRED));
        cbpa.getPenalty().setCurrency(getCdmMappedValue("CBCOL_Currency", document.getPrnPenaltyCurrency()));
    }

    /**
     * The collateral-provider signature key ("PZ") is passed only when validateSignatures accepts
     * the document; otherwise the signature converter gets an empty key list.
     */
    private void setSignatures(CorpBondPledgeAgreement cbpa, InternalDocument colmanDocument) {
        PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(colmanDocument);
        List<Pair<Class<? extends PartnerRole>, String>> signatureKeys = Lists.newArrayList();
        if (validateSignatures(colmanDocument, false)) {
            signatureKeys.add(new Pair<Class<? extends PartnerRole>, String>(CollateralProvider.class, "PZ"));
        }
        cbpa.setSignatures(ColmanSignatureToSignatureV2Converter.convertSignatures(this, colmanDocument, printingTemplateDefinition, signatureKeys));
    }
        
    /**
     * Raises the agreement's register flag when the partner's organisation is marked as subject to
     * the contract register. A missing organisation or a null marker leaves the flag as it is, and
     * an already-raised flag is never changed.
     */
    private void checkContractRegister(Partner partner, CorpBondPledgeAgreement corpBondPledgeAgreement) {

        if (!corpBondPledgeAgreement.isSubjectToContractRegister()) {
            Boolean isSubjectToContractRegister = (partner.getOrganisation() != null) && (partner.getOrganisation().isSubjectToContractRegister() != null) && partner.getOrganisation().isSubjectToContractRegister();
            corpBondPledgeAgreement.setSubjectToContractRegister(isSubjectToContractRegister);
        }        
    }
}
