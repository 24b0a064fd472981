/*
 * Builds the CorpReceivablesPledgeAgreement print-template object from an InternalDocument. The
 * one-argument convert creates an empty root through the object factory, and the three-argument
 * convert fills it in place. It takes the document's collateral and three partner-role lists, then
 * writes the partners, subdebtors, signatures, agreement number, bank address, pledge-agreement
 * container fields, secured loans and penalty in a fixed order. Code-list values go through
 * getCdmMappedValue, and fractions are scaled by ONE_HUNDRED into percentages. The object
 * factories and the partner converter are fields, so all calls on one instance share them.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.receivable.ReceivableAsset;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.PrintingTemplateDefinition;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnCorpRecPledgeAgrmContainer;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanItem;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanSum;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.RecievableSubdebtor;
import cz.talberia.colman_prnt_prnds0004.printingtemplates.corpreceivablespledgeagreement.v02_01.CorpReceivablesPledgeAgreement;
import cz.talberia.colman_prnt_prnds0004.printingtemplates.corpreceivablespledgeagreement.v02_01.ObjectFactory;
import cz.talberia.colman_prnt_prnds0004.printingtemplates.corpreceivablespledgeagreement.v02_01.ReceivablesSubdebtors;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.MultipleComparator;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanAgreementNumber;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanType;

import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.Pair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Převod InternalDocument -> Service verze tiskové šablony CorpReceivablesPledgeAgreement-v02
 */
@ModelConverter(sourceClass=InternalDocument.class, destinationClass=cz.talberia.colman_prnt_prnds0004.printingtemplates.corpreceivablespledgeagreement.v02_01.CorpReceivablesPledgeAgreement.class) 
public class ColmanDocumentToCorpReceivablesPledgeAgreementConverter 
    extends TemplateConverter implements InterfaceConverter<InternalDocument, cz.talberia.colman_prnt_prnds0004.printingtemplates.corpreceivablespledgeagreement.v02_01.CorpReceivablesPledgeAgreement> 
{

  /**
   * Továrna pro dokumentovou šablonu
   */
  private ObjectFactory rootObjectFactory = new ObjectFactory();
  
  /**
   * Továrna pro kolekce typu PenaltyDefinition
   */
  private cz.talberia.colman_prnt_default.colman.colmanbom.v02.penaltydefinition.ObjectFactory penaltyDefinitionObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02.penaltydefinition.ObjectFactory();
  /**
   * Factory for the Loans container that setLoans creates when the secured loans pass validation.
   */
  private cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.ObjectFactory securedLoansObjectFactory = new cz.talberia.colman_prnt_default.colman.colmanbom.v02.collateral.securedloans.ObjectFactory();
  
  /**
   * Převaděč pro partnery
   */
  private ColmanPartnerRoleToPartnerConverter partnerConverter = new ColmanPartnerRoleToPartnerConverter(this);
  
  /**
   * Looked up through EJBHelper once, when the converter instance is constructed.
   */
  protected final CollateralAssetManager collateralAssetManager = EJBHelper.getInstance()
      .getEjb(CollateralAssetManager.class);
  
  /**
   * {@inheritDoc} 
   */
  @Override
  public Object convertDocument(InternalDocument colmanDocument) {    
    // Delegates to the typed convert, so callers of the untyped entry point get the same fully
    // populated template object.
    return convert(colmanDocument);
  }

  /**
   * {@inheritDoc} 
   */
  @Override
  public CorpReceivablesPledgeAgreement convert(InternalDocument colmanDocument) {    
    // Each call gets a fresh root object, so nothing carries over from earlier conversions.
    CorpReceivablesPledgeAgreement dest = rootObjectFactory.createCorpReceivablesPledgeAgreement();
    convert(colmanDocument, dest);
    return dest;
  }

  /**
   * {@inheritDoc} 
   */
  @Override
  public void convert(InternalDocument colmanDocument, CorpReceivablesPledgeAgreement dest) {
    Collateral collateral = getDocumentCollateral(colmanDocument);
    // The array is read by position: index 0 holds the collateral providers, 1 the clients and 2
    // the co-debtors.
    List<PartnerRole>[] partnerRoleLists = getPartnerRoleLists(colmanDocument, collateral);
    List<PartnerRole> collateralProviderList = partnerRoleLists[0];
    List<PartnerRole> clientList = partnerRoleLists[1];
    List<PartnerRole> coDebtorList = partnerRoleLists[2];
    
    setCollateralProviders(dest, collateralProviderList);
    setClients(dest, clientList);
    setCoDebtors(dest, coDebtorList);
    // Runs before setReceivablePledgeAgreementData, which installs a new Subdebtors container
    // whenever the pledge-agreement container lists subdebtors, so in that case the entries added
    // here are replaced.
    setSubdebtors(dest, collateral);
    setSignatures(dest, colmanDocument);
    
    dest.setAgreementNumber(getAgreementNumber(colmanDocument));
    
    ColmanBankAddressToBankAddressConverter bankAddressConverter = new ColmanBankAddressToBankAddressConverter();
    dest.setBankAddress(bankAddressConverter.convert(colmanDocument));
    
    // The container is dereferenced without a null check inside setReceivablePledgeAgreementData,
    // so the collateral must carry one.
    setReceivablePledgeAgreementData(dest, collateral.getPrnRecPAgContainer());
    
    ColmanPrnSecuredLoanItemToLoanConverter prnSecuredLoanItemConverter = new ColmanPrnSecuredLoanItemToLoanConverter();
    ColmanPrnSecuredLoanSumToTotalAmountConverter prnSecuredLoanSumConverter = new ColmanPrnSecuredLoanSumToTotalAmountConverter();
    // New item and sum converters are created on each call and passed into setLoans rather than
    // kept as fields.
    setLoans(prnSecuredLoanItemConverter, prnSecuredLoanSumConverter, dest, collateral);
    
    setPenalty(dest, colmanDocument);
  }

  /**
   * Metoda, která mapuje do atributů šablony subdlužníky
   * @param dest
   * @param collateral
   */
  private void setSubdebtors(CorpReceivablesPledgeAgreement dest, Collateral collateral) {
    // The collateral asset is unwrapped through its holder, because only a ReceivableAsset
    // implementation carries subdebtors and any other asset type leaves the template's subdebtors
    // unset.
    CollateralAsset implementation = getImplementation((BusinessEntityHolder) collateral.getCollateralAsset());
    if (!(implementation instanceof ReceivableAsset))
      return;
    ReceivableAsset receivableAsset = (ReceivableAsset) implementation;
    // An empty subdebtor list returns early, so the template gets no Subdebtors element at all
    // rather than an empty one.
    if (receivableAsset.getSubdebtors().isEmpty())
      return;
    ReceivablesSubdebtors subdebtors = rootObjectFactory.createReceivablesSubdebtors();
    dest.setSubdebtors(subdebtors);

    for (RecievableSubdebtor s : receivableAsset.getSubdebtors()) 
    {
      // Asset subdebtors are converted without a fixed role code, unlike the container subdebtors,
      // which are tagged "SB".
      subdebtors.getSubdebtor().add(partnerConverter.convert(s));
    }
  }

  /**
   * Metoda, která mapuje do atributů šablony vlastnosti zástavní smlouvy na pohledávky
   * @param dest
   * @param src
   */
  private void setReceivablePledgeAgreementData(CorpReceivablesPledgeAgreement dest, PrnCorpRecPledgeAgrmContainer src)
  {
    // Copied only when non-null, so a null source leaves the template's own value untouched.
    if (src.getAccountPledge() != null)
      dest.setAccountPledge(src.getAccountPledge());
    dest.setAgreementType(getCdmMappedValue("CBCOL_PRReceivablesAgrType", src.getAgreementType()));
    // The stored fraction becomes a percentage, for example 0.25 times ONE_HUNDRED gives 25, while
    // null stays null.
    dest.setBbPledgeValue(src.getBbPledgeValue()==null ? null : src.getBbPledgeValue().multiply(ONE_HUNDRED));
    dest.setBbProductType(getCdmMappedValue("CBCOL_PRBorBaseProd", src.getBbProductType()));
    // intValue drops any fractional part of the period, so 12.7 becomes 12.
    dest.setMaxMaturityPeriod(src.getMaxMaturityPeriod() == null ? null : src.getMaxMaturityPeriod().intValue());
    dest.setMinMaturityPeriod(src.getMinMaturityPeriod() == null ? null : src.getMinMaturityPeriod().intValue());
    dest.setNominalCurrency(getCdmMappedValue("CBCOL_Currency", src.getNominalCurrency()));
    dest.setNominalValue(src.getNominalValue());
    dest.setOpenPledge(src.getOpenPledge());
    dest.setProposalDay(src.getProposalDay());
    if (src.getReceivablesPledged() != null)
      dest.setReceivablesPledged(src.getReceivablesPledged());
    dest.setTerm(getCdmMappedValue("CBCOL_PRReceivablesTerm", src.getTerm()));
    
    /* BB amount */
    if (src.getBbAmountSet() != null && src.getBbAmountSet())
    {
      // Amount and currency are written only when the BbAmountSet flag is TRUE; a null flag counts
      // as not set.
      dest.setBbAmount(src.getBbAmount());
      dest.setBbCurrency(getCdmMappedValue("CBCOL_Currency", src.getBbCurrency()));
    }
    
    /* BB suplies */
    if (src.getBbSuppliesSet() != null && src.getBbSuppliesSet())
    {
      // Same fraction-to-percent scaling as the pledge value, so 0.4 becomes 40.
      dest.setBbSuppliesPercent(src.getBbSuppliesPercent() == null ? null : src.getBbSuppliesPercent().multiply(ONE_HUNDRED));
      dest.setBbSuppliesPledgeType(getCdmMappedValue("CBCOL_PRSupPledge",src.getBbSuppliesPledgeType()));
      // This Boolean is unboxed directly, so when the supplies flag is set, this flag must be
      // non-null.
      if (src.getBbSuppliesMaxSet())
      {
        dest.setBbSuppliesMaxValue(src.getBbSuppliesMaxValue());
        dest.setBbSuppliesCurrency(getCdmMappedValue("CBCOL_Currency", src.getBbSuppliesCurrency()));
      }
    }
   
    /* BB real estate */
    if (src.getBbRealEstateSet() != null && src.getBbRealEstateSet())
    {
      // Written only when BbRealEstateSet is TRUE, scaled from a fraction to a percentage.
      dest.setBbRealEstatePercent(src.getBbRealEstatePercent() == null ? null : src.getBbRealEstatePercent().multiply(ONE_HUNDRED));
    }
    
    // A non-empty list replaces any container set earlier by setSubdebtors with a new one, and
    // each entry is tagged with the fixed role code "SB".
    if (src.getSubdebtors().size() > 0)
    {
      dest.setSubdebtors(rootObjectFactory.createReceivablesSubdebtors());
      for (RecievableSubdebtor s : src.getSubdebtors())
      {
        dest.getSubdebtors().getSubdebtor().add(partnerConverter.convert(s, "SB"));
      }
    }
  }  
  
  /**
   * Metoda, která mapuje do atributů šablony zástavce
   * @param dest
   * @param src
   */
  private void setCollateralProviders(CorpReceivablesPledgeAgreement dest, List<PartnerRole> src) {
    // Validation runs before the container is created, so a failing provider list stops the
    // conversion before any providers are written.
    validateMandatoryMultipleCollateralProvider(src);
    dest.setCollateralProviders(rootObjectFactory.createCollatteralProviders());
    // Providers keep their list order and each is converted with the fixed name "PZ".
    for(PartnerRole colmanPartnerRole : src) 
    {
      //nastavuje se i fixedname pro účely default value:
      dest.getCollateralProviders().getCollateralProvider().add(partnerConverter.convert(colmanPartnerRole, "PZ"));
    }
  }
  
  /**
   * Metoda, která mapuje do atributů šablony klienty
   * @param dest
   * @param src
   */
  private void setClients(CorpReceivablesPledgeAgreement dest, List<PartnerRole> src) {
    // Clients are mandatory like providers; each is then converted with the fixed name "CL".
    validateMandatoryMultipleClient(src);   
    dest.setClients(rootObjectFactory.createClients());
    for(PartnerRole colmanPartnerRole : src) 
    {
      //nastavuje se i fixedname pro účely default value:
      dest.getClients().getClient().add(partnerConverter.convert(colmanPartnerRole, "CL"));
    }
  }

  /**
   * Metoda, která mapuje do atributů šablony spoludlužníky
   * @param dest
   * @param src
   */
  private void setCoDebtors(CorpReceivablesPledgeAgreement dest, List<PartnerRole> src) {
    // Co-debtors are optional, and the container is created only when validation returns true;
    // otherwise the template has no CoDebtors element. Each entry is tagged "CB".
    if (validateOptionalCoDebtor(src)) {
      dest.setCoDebtors(rootObjectFactory.createCoDebtors());
      for(PartnerRole colmanPartnerRole : src) {
        //nastavuje se i fixedname pro účely default value:
        dest.getCoDebtors().getCoDebtor().add(partnerConverter.convert(colmanPartnerRole, "CB"));
      }
    }
  }
  
  /**
   * Metoda, která mapuje do atributů šablony úvěry zajišťované zástavní smlouvou
   * @param prnSecuredLoanItemConverter
   * @param prnSecuredLoanSumConverter
   * @param dest
   * @param collateral
   */
  private void setLoans(ColmanPrnSecuredLoanItemToLoanConverter prnSecuredLoanItemConverter,
      ColmanPrnSecuredLoanSumToTotalAmountConverter prnSecuredLoanSumConverter,
      CorpReceivablesPledgeAgreement dest, Collateral collateral) 
  {
    // When validation returns false, the Loans element is left unset and none of the dates below
    // are written.
    if (validateSecuredLoans(collateral, false))
    {
      dest.setLoans(securedLoansObjectFactory.createLoans());
      
      // The items are copied into a new list, so sorting does not reorder the collateral's own
      // collection. They are sorted by a MultipleComparator built from the loan-type and
      // agreement-number comparators.
      List<PrnSecuredLoanItem> itemList = new ArrayList<PrnSecuredLoanItem>(collateral.getPrnSecLoansContainer().getItems());
      Collections.sort(itemList, new MultipleComparator(new SecuredLoanComparatorByLoanType(), new SecuredLoanComparatorByLoanAgreementNumber()));
      for (PrnSecuredLoanItem item : itemList)
      { 
        // A null deleted flag counts as not deleted, so only items explicitly marked TRUE are
        // skipped.
        if (item.isDeleted() != null && item.isDeleted())
          continue;
        dest.getLoans().getLoan().add(prnSecuredLoanItemConverter.convert(item));
      }
      
      // Sums are not sorted and keep the container's order; those marked deleted are skipped the
      // same way as items.
      for (PrnSecuredLoanSum sum : collateral.getPrnSecLoansContainer().getSums())
      {
        if (sum.isDeleted() != null && sum.isDeleted())
          continue;
        dest.getLoans().getTotalAmount().add(prnSecuredLoanSumConverter.convert(sum));
      }
      
      // The future-receivables date comes from the loans container, but the
      // other-future-receivables date comes from the collateral itself. Both are converted to
      // XMLGregorianCalendar.
      dest.getLoans().setValidToForFutureReceivables(ConverterUtil.toXMLGregorianCalendar(collateral.getPrnSecLoansContainer().getValidToForFutureReceivables()));
      dest.getLoans().setValidToForOtherFutureRec(ConverterUtil.toXMLGregorianCalendar(collateral.getValidToForOtherFutureRec()));
    }
  }
  
  /**
   * Metoda, která mapuje do atributů šablony vlastnosti sankce z úvěrů
   * @param dest
   * @param src
   */
  private void setPenalty(CorpReceivablesPledgeAgreement dest, InternalDocument src) {
    // The penalty element is always created, even when every penalty value is null.
    dest.setPenalty(penaltyDefinitionObjectFactory.createPenaltyDefinition());
    try
    {
      // If reading the amount throws NumberFormatException, the amount falls back to zero instead
      // of failing the whole conversion.
      dest.getPenalty().setAmount(src.getPrnPenaltyAmount());
    } catch (NumberFormatException e)
    {
      dest.getPenalty().setAmount(BigDecimal.ZERO);
    }
    // The penalty percent is scaled from a fraction, so 0.05 becomes 5.
    dest.getPenalty().setPercent(src.getPrnPenaltyPercent() == null ? null : src.getPrnPenaltyPercent().multiply(ONE_HUNDRED));    
    dest.getPenalty().setCurrency(getCdmMappedValue("CBCOL_Currency", src.getPrnPenaltyCurrency()));
  }

  /**
   * Podpisové schéma
   * @param dest
   * @param colmanDocument
   */
  private void setSignatures(CorpReceivablesPledgeAgreement dest, InternalDocument colmanDocument) 
  {
    // The template definition is resolved before the signature keys are built, and both are passed
    // to the signature converter.
    PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(colmanDocument);
    List<Pair<Class<? extends PartnerRole>, String>> signatureKeys = Lists.newArrayList();
    // Only the collateral-provider signature, keyed "PZ", is requested, and only when
    // validateSignatures returns true; otherwise an empty key list is passed.
    if (validateSignatures(colmanDocument, false)) {
      signatureKeys.add(new Pair<Class<? extends PartnerRole>, String>(CollateralProvider.class, "PZ"));
    }
    // The converter is passed in as context, together with the document, the template definition
    // and the chosen keys.
    dest.setSignatures(ColmanSignatureToSignatureConverter.convertSignatures(this, colmanDocument,
        printingTemplateDefinition, signatureKeys));
  }
}
