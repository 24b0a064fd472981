/*
 * Builds the company-share pledge agreement print object from an internal document and its
 * collateral. convert(document) creates an empty root and hands it to convert(document, target),
 * which fills it in a fixed order: partner roles, bank address, agreement number, secured loans
 * and penalty first. It then reloads the collateral eagerly and fills the agreement flags, the
 * company share, the pledge shares, the contract data and the signatures. Missing or inconsistent
 * collateral data stops the conversion with a ValidationException carrying a "cscollateral/..."
 * message key. The JAXB object factories and the partner converter are per-instance fields shared
 * by all the setter methods.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.CollateralAssetItem;
import cz.talberia.colman.model.collateralsandassets.other.OtherAsset;
import cz.talberia.colman.model.collateralsandassets.other.OtherAssetItem;
import cz.talberia.colman.model.collateralsandassets.other.PledgedCompanyShareOAI;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.PrintingTemplateDefinition;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnCorpCompSharePledgeAgrmContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanItem;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanSum;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.OtherAssetOwner;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman_prnt_default.cdm.v02.crossdomain.simpletypes.CSFraction;
import cz.talberia.colman_prnt_prnds0008.printingtemplates.corpcompanysharepledgeagreement.v02_01.CorpCompanySharePledgeAgreement;
import cz.talberia.colman_prnt_prnds0008.printingtemplates.corpcompanysharepledgeagreement.v02_01.ObjectFactory;
import cz.talberia.colman_prnt_prnds0008.printingtemplates.corpcompanysharepledgeagreement.v02_01.PledgeShare;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.partnerrole.realestatepledger.PledgerRuleFunctions;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.MultipleComparator;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanAgreementNumber;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanType;

import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.Pair;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;

@ModelConverter(sourceClass = InternalDocument.class, destinationClass = CorpCompanySharePledgeAgreement.class)
public class ColmanDocumentToCorpCompanySharePledgeAgreementConverter extends TemplateConverter implements InterfaceConverter<InternalDocument, CorpCompanySharePledgeAgreement> {

    /**
     * Creates the root agreement and its nested containers (company share, pledge shares,
     * providers, clients, co-debtors); the other factories cover penalty, loans and fraction
     * types.
     */
    private ObjectFactory rootObjectFactory = new ObjectFactory();
    private cz.talberia.colman_prnt_default.colman.colmanbom.v02.penaltydefinition.ObjectFactory penaltyDefinitionObjectFactory =
            new cz.talberia.colman_prnt_default.colman.colmanbom.v02.penaltydefinition.ObjectFactory();
    private cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.ObjectFactory securedLoansObjectFactory =
            new cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.ObjectFactory();
    private cz.talberia.colman_prnt_default.cdm.v02.crossdomain.simpletypes.ObjectFactory simpleTypesFactory =
            new cz.talberia.colman_prnt_default.cdm.v02.crossdomain.simpletypes.ObjectFactory();
    
    /**
     * Used by every partner-related step; the role code passed with each call ("PZ", "CL", "CB",
     * "CS") tells it which party the partner represents.
     */
    private ColmanPartnerRoleToPartnerConverter partnerConverter = new ColmanPartnerRoleToPartnerConverter(this);

    @Override
    public Object convertDocument(InternalDocument colmanDocument) {
    	// Untyped entry point: delegates to the typed convert and returns the same agreement
    	// instance as Object.
    	return convert(colmanDocument);
	}
    
    @Override
    public CorpCompanySharePledgeAgreement convert(InternalDocument colmanDocument) {
        // A fresh root is required because setCompanyShare throws tooManyCompanyShare if the
        // target already has a company share.
        CorpCompanySharePledgeAgreement corpCompanySharePledgeAgreement = rootObjectFactory.createCorpCompanySharePledgeAgreement();
        convert(colmanDocument, corpCompanySharePledgeAgreement);
        return corpCompanySharePledgeAgreement;
    }

    @Override
    public void convert(InternalDocument colmanDocument, CorpCompanySharePledgeAgreement corpCompanySharePledgeAgreement) {
        Collateral collateral = getDocumentCollateral(colmanDocument);
        // The lists are read by position: index 0 holds collateral providers, 1 clients and 2
        // co-debtors, so the order here must match what getPartnerRoleLists returns.
        List<PartnerRole>[] partnerRoleLists = getPartnerRoleLists(colmanDocument, collateral);
        List<PartnerRole> collateralProviderList = partnerRoleLists[0];
        List<PartnerRole> clientList = partnerRoleLists[1];
        List<PartnerRole> coDebtorList = partnerRoleLists[2];
        setCollateralProviders(corpCompanySharePledgeAgreement, collateralProviderList);
        setClients(corpCompanySharePledgeAgreement, clientList);
        setCoDebtors(corpCompanySharePledgeAgreement, coDebtorList);
        ColmanBankAddressToBankAddressConverter bankAddressConverter = new ColmanBankAddressToBankAddressConverter();
        corpCompanySharePledgeAgreement.setBankAddress(bankAddressConverter.convert(colmanDocument));
        corpCompanySharePledgeAgreement.setAgreementNumber(getAgreementNumber(colmanDocument));
        ColmanPrnSecuredLoanItemToLoanConverter prnSecuredLoanItemConverter = new ColmanPrnSecuredLoanItemToLoanConverter();
        ColmanPrnSecuredLoanSumToTotalAmountConverter prnSecuredLoanSumConverter = new ColmanPrnSecuredLoanSumToTotalAmountConverter();
        setLoans(prnSecuredLoanItemConverter, prnSecuredLoanSumConverter, corpCompanySharePledgeAgreement, collateral);
        setPenalty(corpCompanySharePledgeAgreement, colmanDocument);
        
		// The collateral is reloaded by id with eager fetching so that asset items and asset
		// owners can be read in the steps below.
		CollateralAsset collateralAsset = collateralManager.findCollateralEagerly(collateral.getId()).getCollateralAsset();
		// Unwrapping the proxy yields the concrete entity, so the plain cast to OtherAsset in
		// setPledgeShares succeeds.
		if (collateralAsset instanceof HibernateProxy) {
            collateralAsset = (CollateralAsset) ((HibernateProxy) collateralAsset).getHibernateLazyInitializer().getImplementation();
        }
        
        // setCompanyShare must run on this fresh root before setPledgeShares; both throw if the
        // asset lacks the data they need.
        setCorpCompSharePledgeAgrm(corpCompanySharePledgeAgreement, collateral);
        setCompanyShare(corpCompanySharePledgeAgreement, collateralAsset);
        setPledgeShares(corpCompanySharePledgeAgreement, collateralAsset);
        setCurrentContract(corpCompanySharePledgeAgreement, colmanDocument);
        setSignatures(corpCompanySharePledgeAgreement, colmanDocument);
    }
    
	/**
	 * Exactly one PledgedCompanyShareOAI item is accepted. For example, two such items throw
	 * tooManyCompanyShare on the second one, and zero such items throw missingCompanyShare after
	 * the loop. Items of any other class are ignored.
	 */
	private void setCompanyShare(CorpCompanySharePledgeAgreement corpCompanySharePledgeAgreement, CollateralAsset collateralAsset) {
    	for (CollateralAssetItem item : collateralAsset.getAssetItems()) {
            // Hibernate.getClass reports the real entity class even when the item is a lazy proxy,
            // so proxied OtherAssetItems pass this filter.
            if(OtherAssetItem.class.isAssignableFrom(Hibernate.getClass(item))) {
                if (item instanceof HibernateProxy) {
                    // After unwrapping, instanceof can reach the concrete subclass; a proxy of the
                    // base type would fail the PledgedCompanyShareOAI check.
                    item = (CollateralAssetItem)((HibernateProxy)item).getHibernateLazyInitializer().getImplementation();
                }
            	if (item instanceof PledgedCompanyShareOAI) {
            	    PledgedCompanyShareOAI otherAssetItem = (PledgedCompanyShareOAI)item;
            	    // A company share is already set, so this is the second share item in the
            	    // asset.
            	    if(corpCompanySharePledgeAgreement.getCompanyShare() != null) {
            	        throw new ValidationException("cscollateral/tooManyCompanyShare", false);
            	    }
            	    
            	    // The share item exists but names no company, which is reported separately
            	    // from the share being absent.
            	    if(otherAssetItem.getPledgedCompany() == null) {
            	        throw new ValidationException("cscollateral/missingPledgedCompanyShare", false);
            	    }
        	        corpCompanySharePledgeAgreement.setCompanyShare(rootObjectFactory.createCompanyShare());
            	    corpCompanySharePledgeAgreement.getCompanyShare().setCompany(partnerConverter.convert(otherAssetItem.getPledgedCompany(), "CS"));
            	    corpCompanySharePledgeAgreement.getCompanyShare().setCompanyShareAuthorityApproval(otherAssetItem.getCompanyShareAuthorityApproval());
            	    corpCompanySharePledgeAgreement.getCompanyShare().setCompanyShareCapital(otherAssetItem.getCompanyShareCapital());
            	    // The currency code is translated through the "CBCOL_Currency" mapping, the
            	    // same mapping the penalty currency uses.
            	    corpCompanySharePledgeAgreement.getCompanyShare().setCompanyShareCapitalCurrency(getCdmMappedValue("CBCOL_Currency",
            	    		otherAssetItem.getCompanyShareCapitalCurrency()));
            	    // A null share name is printed as an empty string. Capital, approval and part
            	    // are copied as they are, including null values.
            	    corpCompanySharePledgeAgreement.getCompanyShare().setCompanyShareName(otherAssetItem.getCompanyShareName() == null ? "" : otherAssetItem.getCompanyShareName());
            	    corpCompanySharePledgeAgreement.getCompanyShare().setCompanySharePart(otherAssetItem.getCompanySharePart());
        	    }
            }
        }
	
        if(corpCompanySharePledgeAgreement.getCompanyShare() == null) {
            throw new ValidationException("cscollateral/missingCompanyShare", false);
        }
    }
	
	/**
	 * Produces one PledgeShare per asset owner, with that owner as the only pledger. An asset that
	 * is not an OtherAsset, or one with no owners, is rejected before any pledge share is created.
	 */
	private void setPledgeShares(CorpCompanySharePledgeAgreement corpCompanySharePledgeAgreement, CollateralAsset collateralAsset) {
	    if(!OtherAsset.class.isAssignableFrom(Hibernate.getClass(collateralAsset))) {
	        throw new ValidationException("cscollateral/collateralAssetIsNotOtherAsset", false);
	    }

        OtherAsset otherAsset = (OtherAsset)collateralAsset;
        
        if(otherAsset.getOtherAssetOwners().size() == 0) {
            throw new ValidationException("cscollateral/missingOtherAssetOwner", false);
        }
        
        corpCompanySharePledgeAgreement.setPledgeShares(rootObjectFactory.createPledgeShares());
        for(OtherAssetOwner owner: otherAsset.getOtherAssetOwners()) {
            PledgeShare pledgeShare = rootObjectFactory.createPledgeShare();
            pledgeShare.getPledger().add(partnerConverter.convertToReferred(owner));
            
            CSFraction ownerShare = null;
            // The owner share string is parsed into a fraction. Only a two-element result is used,
            // with element 0 as the numerator and element 1 as the denominator. For a null result
            // or any other length, the ownerShare stays unset, but the pledge share is still
            // added.
            BigInteger[] fraction = PledgerRuleFunctions.convertStringToFractionNoReduce(owner.getOwnerShare());
            if(fraction != null && fraction.length == 2)  {
                ownerShare = simpleTypesFactory.createCSFraction();
                ownerShare.setNumerator(fraction[0].longValue());
                ownerShare.setDenominator(fraction[1].longValue());
                pledgeShare.setOwnerShare(ownerShare);
            }
            
            corpCompanySharePledgeAgreement.getPledgeShares().getPledgeShare().add(pledgeShare);
        }
	}
	
    /**
     * With no container, all three ban flags and the statement date stay unset instead of
     * defaulting to false.
     */
    private void setCorpCompSharePledgeAgrm(CorpCompanySharePledgeAgreement corpCompanySharePledgeAgreement, Collateral collateral) {
    	PrnCorpCompSharePledgeAgrmContainer container = collateral.getPrnCorpCompSharePledgeAgrmContainer();
        if (container == null) {
            return;
        }
        // A null Boolean counts as false. For example, getBanAlienation() returning null prints
        // false rather than leaving the flag out.
        corpCompanySharePledgeAgreement.setBanAlienation(container.getBanAlienation() != null && container.getBanAlienation());
        corpCompanySharePledgeAgreement.setBanPledge(container.getBanPledge() != null && container.getBanPledge());
        corpCompanySharePledgeAgreement.setOtherPledge(container.getOtherPledge() != null && container.getOtherPledge());
        // The statement date is read from getStatementData() on the container.
        corpCompanySharePledgeAgreement.setStatementDate(ConverterUtil.toXMLGregorianCalendar(container.getStatementData()));
    }
    
    private void setCollateralProviders(CorpCompanySharePledgeAgreement corpCompanySharePledgeAgreement, List<PartnerRole> partnerRoles) {
    	// Validation runs before the container is created; the inherited validator decides whether
    	// the provider list is acceptable.
    	validateMandatoryMultipleCollateralProvider(partnerRoles);
    	corpCompanySharePledgeAgreement.setCollateralProviders(rootObjectFactory.createCollateralProviders());
    	for(PartnerRole partnerRole: partnerRoles) {
    		corpCompanySharePledgeAgreement.getCollateralProviders().getCollateralProvider().add(partnerConverter.convert(partnerRole, "PZ"));
    	}
    }
    
    private void setClients(CorpCompanySharePledgeAgreement corpCompanySharePledgeAgreement, List<PartnerRole> partnerRoles) {
    	// Clients are validated and mapped with role code "CL" in the same way as collateral
    	// providers.
    	validateMandatoryMultipleClient(partnerRoles);
    	corpCompanySharePledgeAgreement.setClients(rootObjectFactory.createClients());
    	for(PartnerRole partnerRole: partnerRoles) {
    		corpCompanySharePledgeAgreement.getClients().getClient().add(partnerConverter.convert(partnerRole, "CL"));
    	}
    }
    
    private void setCoDebtors(CorpCompanySharePledgeAgreement corpCompanySharePledgeAgreement, List<PartnerRole> partnerRoles) {
    	// Co-debtors are optional. When the validator returns false, the CoDebtors element is
    	// never created and stays null in the output.
    	if(validateOptionalCoDebtor(partnerRoles)) {
            corpCompanySharePledgeAgreement.setCoDebtors(rootObjectFactory.createCoDebtors());
        	for(PartnerRole partnerRole: partnerRoles) {
        		corpCompanySharePledgeAgreement.getCoDebtors().getCoDebtor().add(partnerConverter.convert(partnerRole, "CB"));
        	}    	
    	}
    }

    private void setLoans(ColmanPrnSecuredLoanItemToLoanConverter prnSecuredLoanItemConverter, ColmanPrnSecuredLoanSumToTotalAmountConverter prnSecuredLoanSumConverter,
            CorpCompanySharePledgeAgreement corpCompanySharePledgeAgreement, Collateral collateral) {
        // With the validator returning false, no Loans element is created. In that case neither
        // validity date is set either.
        if(validateSecuredLoans(collateral, false)) {
	        corpCompanySharePledgeAgreement.setLoans(securedLoansObjectFactory.createLoans());
	        
	        // The items are copied before sorting so that the entity's own collection keeps its
	        // order. Loans are printed ordered by loan type, using agreement number as the second
	        // comparator.
	        List<PrnSecuredLoanItem> itemList = new ArrayList<PrnSecuredLoanItem>(collateral.getPrnSecLoansContainer().getItems());
	        Collections.sort(itemList, new MultipleComparator(new SecuredLoanComparatorByLoanType(),
	                                                          new SecuredLoanComparatorByLoanAgreementNumber()));
	        for(PrnSecuredLoanItem item: itemList) {
	        	// A null deleted flag counts as not deleted. Only items explicitly marked deleted
	        	// are left out.
	        	if (item.isDeleted() != null && item.isDeleted()) {
	        		continue;
	        	}
	            corpCompanySharePledgeAgreement.getLoans().getLoan().add(prnSecuredLoanItemConverter.convert(item));
	        }
	        
	        // Sums are not sorted; non-deleted ones keep the container's order.
	        for(PrnSecuredLoanSum sum: collateral.getPrnSecLoansContainer().getSums()) {
	        	if (sum.isDeleted() != null && sum.isDeleted()) {
	        		continue;
	        	}
	            corpCompanySharePledgeAgreement.getLoans().getTotalAmount().add(prnSecuredLoanSumConverter.convert(sum));
	        }
	        // The two validity dates come from different places: future receivables from the loan
	        // container, other future receivables from the collateral itself.
	        corpCompanySharePledgeAgreement.getLoans().setValidToForFutureReceivables(ConverterUtil.toXMLGregorianCalendar(collateral.getPrnSecLoansContainer().getValidToForFutureReceivables()));
	        corpCompanySharePledgeAgreement.getLoans().setValidToForOtherFutureRec(ConverterUtil.toXMLGregorianCalendar(collateral.getValidToForOtherFutureRec()));
        }
    }
    
    private void setPenalty(CorpCompanySharePledgeAgreement corpCompanySharePledgeAgreement, InternalDocument document) {
    	// A penalty element is always created, even when the document carries no penalty values.
    	corpCompanySharePledgeAgreement.setPenalty(penaltyDefinitionObjectFactory.createPenaltyDefinition());
    	try {
    		// If reading the amount throws NumberFormatException, the amount prints as zero
    		// instead of aborting the conversion.
    		corpCompanySharePledgeAgreement.getPenalty().setAmount(document.getPrnPenaltyAmount());
    	} catch (NumberFormatException e) {
    		corpCompanySharePledgeAgreement.getPenalty().setAmount(BigDecimal.ZERO);
    	}
    	// The stored percent is multiplied by the inherited ONE_HUNDRED factor before printing; a
    	// null percent stays null.
    	corpCompanySharePledgeAgreement.getPenalty().setPercent(document.getPrnPenaltyPercent() == null ? null : document.getPrnPenaltyPercent().multiply(ONE_HUNDRED));
    	corpCompanySharePledgeAgreement.getPenalty().setCurrency(getCdmMappedValue("CBCOL_Currency",
                document.getPrnPenaltyCurrency()));
    }
    
    private void setCurrentContract(CorpCompanySharePledgeAgreement corpCompanySharePledgeAgreement, InternalDocument colmanDocument) {
        // The agreement date is the signature date of the current contract, converted to an XML
        // calendar.
        corpCompanySharePledgeAgreement.setAgreementDate(ConverterUtil.toXMLGregorianCalendar(colmanDocument.getPrnCurrentContractSignatureDate()));
        corpCompanySharePledgeAgreement.setNewCivilCode(colmanDocument.getPrnCurrentContractNewCivilCode());
    }
    
    private void setSignatures(CorpCompanySharePledgeAgreement corpCompanySharePledgeAgreement, InternalDocument colmanDocument) {
    	// The template definition is read from the document and passed to the signature converter
    	// together with the keys.
    	PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(colmanDocument);
    	List<Pair<Class<? extends PartnerRole>, String>> signatureKeys = new ArrayList<Pair<Class<? extends PartnerRole>,String>>();
    	// Collateral providers are listed as signers with role code "PZ" only when signature
    	// validation passes. Otherwise an empty key list is still handed to the signature
    	// converter.
    	if(validateSignatures(colmanDocument, false)) {
            signatureKeys.add(new Pair<Class<? extends PartnerRole>, String>(CollateralProvider.class, "PZ"));
        }
    	    
        corpCompanySharePledgeAgreement.setSignatures(ColmanSignatureToSignatureConverter.convertSignatures(
                this, colmanDocument, printingTemplateDefinition, signatureKeys));
    }
    
}
