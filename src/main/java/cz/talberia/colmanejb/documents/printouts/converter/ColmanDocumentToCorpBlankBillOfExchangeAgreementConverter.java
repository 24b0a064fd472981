/*
 * Converts an internal document into the printable blank bill of exchange agreement object by
 * filling its sections one after another. The three-argument convert reads the document's
 * collateral and its partner role lists once, then hands them to private setters that each build
 * one part: collateral provider, avalists, bill of exchange collaterals, clients, co-debtors,
 * loans, penalty and signatures. One partner converter, built around this instance, is shared by
 * every partner section and by the bill of exchange collateral converter. The
 * addCollateralProviders override adds the bill's emitter to a list of collateral providers.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.billofexchange.BillOfExchangeAsset;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.PrintingTemplateDefinition;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanItem;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanSum;
import cz.talberia.colman.model.partner.BoeAval;
import cz.talberia.colman.model.partner.BoeEmitter;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman_prnt_prnds0003.printingtemplates.corpblankbillofexchangeagreement.v02_01.CorpBlankBillOfExchangeAgreement;
import cz.talberia.colman_prnt_prnds0003.printingtemplates.corpblankbillofexchangeagreement.v02_01.ObjectFactory;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.batch.CSBatchManager;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.BoeAvalComparatorBySeqOfAval;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.MultipleComparator;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanAgreementNumber;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanType;

import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.Pair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Declares InternalDocument as the source class and CorpBlankBillOfExchangeAgreement as the
 * destination class of this converter.
 */
@ModelConverter(sourceClass = InternalDocument.class, destinationClass = CorpBlankBillOfExchangeAgreement.class)
public class ColmanDocumentToCorpBlankBillOfExchangeAgreementConverter extends TemplateConverter implements
        InterfaceConverter<InternalDocument, CorpBlankBillOfExchangeAgreement> {
    
    /**
     * Builds the root object and its containers: collateral providers, clients, co-debtors,
     * avalists, bill of exchange collaterals and the current contract.
     */
    private ObjectFactory rootObjectFactory = new ObjectFactory();
    //dedicated object factories for colman BOM
    private cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.ObjectFactory securedLoansObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.ObjectFactory();
    /**
     * Creates the penalty section, which setPenalty adds on every conversion.
     */
    private cz.talberia.colman_prnt_default.colman.colmanbom.v02.penaltydefinition.ObjectFactory penaltyDefinitionObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02.penaltydefinition.ObjectFactory();
    /**
     * Gets this instance so it can use the base converter's helpers; the role code passed to each
     * convert call selects how a partner is labelled.
     */
    private ColmanPartnerRoleToPartnerConverter partnerConverter = new ColmanPartnerRoleToPartnerConverter(this);
    
    /**
     * Untyped entry point that delegates to the typed convert and returns its result as Object.
     */
    @Override
    public Object convertDocument(InternalDocument colmanDocument) {
        return this.convert(colmanDocument);
    }
    
    /**
     * Always starts from a fresh root object, so nothing carries over from an earlier conversion.
     */
    @Override
    public CorpBlankBillOfExchangeAgreement convert(InternalDocument colmanDocument) {
        CorpBlankBillOfExchangeAgreement corpBlankBillOfExchangeAgreement = this.rootObjectFactory.createCorpBlankBillOfExchangeAgreement();
        this.convert(colmanDocument, corpBlankBillOfExchangeAgreement);
        return corpBlankBillOfExchangeAgreement;
    }
    
    /**
     * Fills an existing target in a fixed order; colmanDocument.getOwnerInDms() must not be null,
     * because its client category is read without a check.
     */
    @Override
    public void convert(InternalDocument colmanDocument, CorpBlankBillOfExchangeAgreement corpBlankBillOfExchangeAgreement) {
        // initialize collateral providers container
    	if ( corpBlankBillOfExchangeAgreement.getCollateralProviders() == null )
    		corpBlankBillOfExchangeAgreement.setCollateralProviders( rootObjectFactory.createCollatteralProviders() );
    	
    	// Every later section reads this same collateral; setAvals calls getCollateralAsset on it
    	// directly, so it must not be null.
    	Collateral collateral = getDocumentCollateral( colmanDocument );
        
        // Index 0 holds collateral providers, 1 clients and 2 co-debtors, matching how the entries
        // are unpacked below.
        List<PartnerRole>[] partnerRoleLists = getPartnerRoleLists( colmanDocument, collateral );
        List<PartnerRole> collateralProviderList = partnerRoleLists[0];
        List<PartnerRole> clientList = partnerRoleLists[1];
        List<PartnerRole> coDebtorList = partnerRoleLists[2];
        
        // document segment
        corpBlankBillOfExchangeAgreement.setDocumentSegment( colmanDocument.getOwnerInDms().getClientCategory() );
        
        // identification
        corpBlankBillOfExchangeAgreement.setEvidenceNumber( colmanDocument.getEvidenceNumber() );
        
        // collateral providers
        setCollateralProviders( corpBlankBillOfExchangeAgreement, collateralProviderList );
        
        // Reuses the shared partner converter, so partners inside the bill of exchange collaterals
        // are converted the same way as the avalists.
        ColmanBoeAvalToBoeCollateralConverter colmanBoeAvalToBoeCollateralConverter = new ColmanBoeAvalToBoeCollateralConverter( partnerConverter );
        // avals
        setAvals( corpBlankBillOfExchangeAgreement, collateral );
        setBoeCollaterals( corpBlankBillOfExchangeAgreement, collateral, colmanBoeAvalToBoeCollateralConverter );
        
        // clients
        setClients( corpBlankBillOfExchangeAgreement, clientList );
        
        // codebtors
        setCoDebtors( corpBlankBillOfExchangeAgreement, coDebtorList );
        
        // bankaddress
        ColmanBankAddressToBankAddressConverter bankAddressConverter = new ColmanBankAddressToBankAddressConverter();
        // The bank address is built from the whole document rather than from the collateral.
        corpBlankBillOfExchangeAgreement.setBankAddress( bankAddressConverter.convert( colmanDocument ) );

        // agreement number
        corpBlankBillOfExchangeAgreement.setAgreementNumber( getAgreementNumber( colmanDocument) );
        
        // current contract
        setCurrentContract( corpBlankBillOfExchangeAgreement, colmanDocument );
        
        // loans
        ColmanPrnSecuredLoanItemToLoanConverter prnSecuredLoanItemConverter = new ColmanPrnSecuredLoanItemToLoanConverter();
        // The item converter handles individual loans and the sum converter handles total amounts;
        // both are passed to setLoans.
        ColmanPrnSecuredLoanSumToTotalAmountConverter prnSecuredLoanSumConverter = new ColmanPrnSecuredLoanSumToTotalAmountConverter();
        // Loans are filled only when validateSecuredLoans passes.
        setLoans( prnSecuredLoanItemConverter, prnSecuredLoanSumConverter, corpBlankBillOfExchangeAgreement, collateral );
        
        // penalty
        setPenalty( corpBlankBillOfExchangeAgreement, colmanDocument );
        
        // signatures        
        setSignatures( corpBlankBillOfExchangeAgreement, colmanDocument );
    }
    
    /**
     * The mandatory-single check runs before the iterator is read; only the first role in the list
     * is converted, under code "PZ".
     */
    private void setCollateralProviders( CorpBlankBillOfExchangeAgreement corpBlankBillOfExchangeAgreement, List<PartnerRole> partnerRoles ) {
        validateMandatorySingleCollateralProvider( partnerRoles );
        // This relies on the container that convert creates when it is missing, so convert must
        // run that step first.
        corpBlankBillOfExchangeAgreement.getCollateralProviders().setCollateralProvider( partnerConverter.convert( partnerRoles.iterator().next(), "PZ" ) );  
    }
    
    /**
     * The clients container is created only when validateOptionalClient returns true; otherwise
     * the clients field is left untouched. Roles are added in list order under code "CL".
     */
    private void setClients( CorpBlankBillOfExchangeAgreement corpBlankBillOfExchangeAgreement, List<PartnerRole> partnerRoles ) {
        if ( validateOptionalClient( partnerRoles ) ) {
        	corpBlankBillOfExchangeAgreement.setClients( rootObjectFactory.createClients() );
            for ( PartnerRole pr : partnerRoles )
                corpBlankBillOfExchangeAgreement.getClients().getClient().add( partnerConverter.convert( pr, "CL" ) );
        }
    }
    
    /**
     * Follows the same pattern as setClients: the co-debtors container exists only when validation
     * passes, and every role is added under code "CB".
     */
    private void setCoDebtors( CorpBlankBillOfExchangeAgreement corpBlankBillOfExchangeAgreement, List<PartnerRole> partnerRoles ) {
        if ( validateOptionalCoDebtor( partnerRoles ) ) {
        	corpBlankBillOfExchangeAgreement.setCoDebtors( rootObjectFactory.createCoDebtors() );
            for ( PartnerRole pr : partnerRoles )
            	corpBlankBillOfExchangeAgreement.getCoDebtors().getCoDebtor().add( partnerConverter.convert( pr, "CB" ) );
        }
    }

    /**
     * Does nothing unless the resolved asset is a bill of exchange with at least one aval, so a
     * document with no avals gets no avalists container at all.
     */
    private void setAvals( CorpBlankBillOfExchangeAgreement corpBlankBillOfExchangeAgreement, Collateral collateral ) {
    	CollateralAsset collateralAsset = getImplementation( collateral.getCollateralAsset() );
        if ( !(collateralAsset instanceof BillOfExchangeAsset) )
            return;
        BillOfExchangeAsset boeAsset = (BillOfExchangeAsset)collateralAsset;
        if ( boeAsset.getAvals().size() == 0 )
            return;
        corpBlankBillOfExchangeAgreement.setAvalists( rootObjectFactory.createAvalists() );
        // Sorts a copy, so the asset's own aval collection keeps its order.
        List<BoeAval> boeAvalList = new ArrayList<BoeAval>( boeAsset.getAvals() );
        Collections.sort( boeAvalList, new BoeAvalComparatorBySeqOfAval() );
        for ( BoeAval boeAval : boeAvalList )
            corpBlankBillOfExchangeAgreement.getAvalists().getAval().add( partnerConverter.convert( boeAval, "AV" ) );
    }

    /**
     * Uses the same filter, source collection and comparator as setAvals, so the collaterals come
     * out in the same order as the avalists.
     */
    private void setBoeCollaterals( CorpBlankBillOfExchangeAgreement corpBlankBillOfExchangeAgreement, Collateral collateral, ColmanBoeAvalToBoeCollateralConverter colmanBoeAvalToBoeCollateralConverter ) {
    	CollateralAsset collateralAsset = getImplementation( collateral.getCollateralAsset() );
        if ( !(collateralAsset instanceof BillOfExchangeAsset) )
            return;
        BillOfExchangeAsset boeAsset = (BillOfExchangeAsset)collateralAsset;
        if ( boeAsset.getAvals().size() == 0 )
            return;
        corpBlankBillOfExchangeAgreement.setBoeCollaterals( rootObjectFactory.createBoeCollaterals() );
        List<BoeAval> boeAvalList = new ArrayList<BoeAval>( boeAsset.getAvals() );
        Collections.sort( boeAvalList, new BoeAvalComparatorBySeqOfAval() );
        for ( BoeAval boeAval : boeAvalList )
            corpBlankBillOfExchangeAgreement.getBoeCollaterals().getBoeCollateral().add( colmanBoeAvalToBoeCollateralConverter.convert( boeAval ) );
    }
    
    /**
     * The loans container is created only when validateSecuredLoans(collateral, false) returns
     * true; when it returns false the loans field stays unset.
     */
    private void setLoans( ColmanPrnSecuredLoanItemToLoanConverter prnSecuredLoanItemConverter, ColmanPrnSecuredLoanSumToTotalAmountConverter prnSecuredLoanSumConverter, CorpBlankBillOfExchangeAgreement corpBlankBillOfExchangeAgreement, Collateral collateral ) {       
        if ( validateSecuredLoans( collateral, false ) ) {
        	corpBlankBillOfExchangeAgreement.setLoans( securedLoansObjectFactory.createLoans() );

            List<PrnSecuredLoanItem> itemList = new ArrayList<PrnSecuredLoanItem>( collateral.getPrnSecLoansContainer().getItems() );
            // Items are sorted with a combined comparator built from the loan-type comparator and
            // the agreement-number comparator; the sort works on a copy, so the container's own
            // list keeps its order.
            Collections.sort( itemList, new MultipleComparator<PrnSecuredLoanItem>(new SecuredLoanComparatorByLoanType(), new SecuredLoanComparatorByLoanAgreementNumber()) );
            for ( PrnSecuredLoanItem s : itemList ){
                // isDeleted returns a Boolean, so the null check prevents a NullPointerException
                // on unboxing. A null flag counts as not deleted.
                if(s.isDeleted()!=null && s.isDeleted()) continue;
                corpBlankBillOfExchangeAgreement.getLoans().getLoan().add( prnSecuredLoanItemConverter.convert( s ) );}

            // Sums are not sorted and keep the container's order, with deleted ones skipped by the
            // same rule as items.
            for ( PrnSecuredLoanSum s : collateral.getPrnSecLoansContainer().getSums() )
            {
                if(s.isDeleted()!=null && s.isDeleted()) continue;
                corpBlankBillOfExchangeAgreement.getLoans().getTotalAmount().add( prnSecuredLoanSumConverter.convert( s));}

            // The first validity date comes from the loans container and the second from the
            // collateral itself; both pass through ConverterUtil.toXMLGregorianCalendar.
            corpBlankBillOfExchangeAgreement.getLoans().setValidToForFutureReceivables( ConverterUtil.toXMLGregorianCalendar( collateral.getPrnSecLoansContainer().getValidToForFutureReceivables() ) );
            corpBlankBillOfExchangeAgreement.getLoans().setValidToForOtherFutureRec( ConverterUtil.toXMLGregorianCalendar( collateral.getValidToForOtherFutureRec() ) );
        }
    }
    
    /**
     * The section is skipped only when the name and the agreement number are both null or empty
     * and the signature date is null. If only the date is set, the section is still created, with
     * name "" and agreement number null.
     */
    private void setCurrentContract( CorpBlankBillOfExchangeAgreement corpBlankBillOfExchangeAgreement, InternalDocument colmanDocument ) {        
        if ( StringUtils.isEmpty( colmanDocument.getPrnCurrentContractName() ) 
             && StringUtils.isEmpty( colmanDocument.getPrnCurrentContractAgreementNumber() )
             && colmanDocument.getPrnCurrentContractSignatureDate() == null )
            return;
        
        corpBlankBillOfExchangeAgreement.setCurrentContract( rootObjectFactory.createCurrentContract() );
        // Only the name is replaced with "" when null; the agreement number and the date are
        // passed through unchanged.
        corpBlankBillOfExchangeAgreement.getCurrentContract().setAgreementName( colmanDocument.getPrnCurrentContractName() == null ? "" :colmanDocument.getPrnCurrentContractName() );
        corpBlankBillOfExchangeAgreement.getCurrentContract().setAgreementNumber( colmanDocument.getPrnCurrentContractAgreementNumber() );
        corpBlankBillOfExchangeAgreement.getCurrentContract().setSignatureDate( ConverterUtil.toXMLGregorianCalendar( colmanDocument.getPrnCurrentContractSignatureDate() ) );
    }
    
    /**
     * The penalty section is created on every call, even when the document has no penalty data.
     */
    private void setPenalty( CorpBlankBillOfExchangeAgreement corpBlankBillOfExchangeAgreement, InternalDocument colmanDocument ) {
        corpBlankBillOfExchangeAgreement.setPenalty( penaltyDefinitionObjectFactory.createPenaltyDefinition() );
        // A NumberFormatException thrown by the amount getter is caught and the amount is set to
        // zero, so the conversion continues.
        try {
            corpBlankBillOfExchangeAgreement.getPenalty().setAmount( colmanDocument.getPrnPenaltyAmount() );
        } catch ( NumberFormatException nfe ) {
            corpBlankBillOfExchangeAgreement.getPenalty().setAmount( BigDecimal.ZERO );
        }
        // The percent is scaled by ONE_HUNDRED; a null percent stays null instead of causing a
        // failing multiply.
        corpBlankBillOfExchangeAgreement.getPenalty().setPercent( colmanDocument.getPrnPenaltyPercent() == null ? null : colmanDocument.getPrnPenaltyPercent().multiply( ONE_HUNDRED ) );
        // The raw currency value is mapped through the "CBCOL_Currency" mapping before it is
        // stored.
        corpBlankBillOfExchangeAgreement.getPenalty().setCurrency( getCdmMappedValue( "CBCOL_Currency", colmanDocument.getPrnPenaltyCurrency() ) );
    }
    
    /**
     * The signature keys are filled only when validateSignatures passes; otherwise an empty key
     * list still goes to convertSignatures.
     */
    private void setSignatures( CorpBlankBillOfExchangeAgreement corpBlankBillOfExchangeAgreement, InternalDocument colmanDocument ) {        
        PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition( colmanDocument );
        List<Pair<Class<? extends PartnerRole>, String>> signatureKeys = Lists.newArrayList();
        
        if ( validateSignatures( colmanDocument, false ) ) {
            signatureKeys.add( new Pair<Class<? extends PartnerRole>, String>( CollateralProvider.class, "PZ" ) );
            // The bill emitter signs under the same "PZ" code as the collateral providers.
            signatureKeys.add( new Pair<Class<? extends PartnerRole>, String>( BoeEmitter.class, "PZ" ) );
            signatureKeys.add( new Pair<Class<? extends PartnerRole>, String>( BoeAval.class, "AV" ) );            
        }
        
        corpBlankBillOfExchangeAgreement.setSignatures( ColmanSignatureToSignatureConverter.convertSignatures( this, colmanDocument, printingTemplateDefinition, signatureKeys ) );
    }
    
    /**
     * Reloads the collateral eagerly by id before reading its asset. The reassignment is local,
     * but the partners list is changed in place for the caller.
     */
    @Override
	protected void addCollateralProviders( List<PartnerRole> partners, InternalDocument document, Collateral collateral ) {
    	CollateralManager collateralManager = EJBHelper.getInstance().getEjb( CollateralManager.class );
    	CSBatchManager batchManager = EJBHelper.getInstance().getEjb(CSBatchManager.class);
    	collateral = collateralManager.findCollateralEagerly( collateral.getId() );
    	// Resolves the asset through the batch manager's getImplementation rather than the one the
    	// setters use.
    	CollateralAsset asset = batchManager.getImplementation( collateral.getCollateralAsset() );
        if ( !(asset instanceof BillOfExchangeAsset) )
            return;
        
        BoeEmitter boeEmitter = ((BillOfExchangeAsset) asset).getEmitter();
        // Only an emitter that exists and has a linked partner is added; in every other case the
        // list is left unchanged.
        if ( boeEmitter == null || boeEmitter.getPartner() == null )
        	return;
        
        partners.add(boeEmitter);
    }
}
