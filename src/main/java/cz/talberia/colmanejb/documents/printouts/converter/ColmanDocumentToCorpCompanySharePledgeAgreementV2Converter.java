/*
 * Builds the print model of a corporate company-share pledge agreement from an internal document
 * and the collateral attached to it. The public convert creates an empty root and then fills it in
 * a fixed order: the parties by role, the document flags, the bank address, the agreement number,
 * the secured loans and the penalty. After those come the agreement flags, the pledged company
 * shares with their pledgers, the current contract data and the signatures. The object factories
 * and the partner converter are fields reused across calls. The subjectToContractRegister flag
 * starts false, and the party setters can switch it to true. The template codes CLCD0120 and
 * CLCD0118 each suppress some sections.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import com.google.common.collect.Lists;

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
import cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner.Partner;
import cz.talberia.colman_prnt_prnds0008.printingtemplates.corpcompanysharepledgeagreement.v02_02.CompanyShare;
import cz.talberia.colman_prnt_prnds0008.printingtemplates.corpcompanysharepledgeagreement.v02_02.CorpCompanySharePledgeAgreement;
import cz.talberia.colman_prnt_prnds0008.printingtemplates.corpcompanysharepledgeagreement.v02_02.ObjectFactory;
import cz.talberia.colman_prnt_prnds0008.printingtemplates.corpcompanysharepledgeagreement.v02_02.PledgeShare;
import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.colmanejb.util.MultipleComparator;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanAgreementNumber;
import cz.talberia.colmanejb.util.SecuredLoanComparatorByLoanType;

import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.util.Pair;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;

/**
 * Registered as the converter from InternalDocument to CorpCompanySharePledgeAgreement, and it
 * also serves as a document converter through convertDocument.
 */
@ModelConverter(sourceClass = InternalDocument.class, destinationClass = CorpCompanySharePledgeAgreement.class)
public class ColmanDocumentToCorpCompanySharePledgeAgreementV2Converter extends TemplateConverter
    implements InterfaceConverter<InternalDocument, CorpCompanySharePledgeAgreement> {

  /**
   * Creates the root agreement and its nested containers: company, company shares, pledge shares
   * and the three party lists.
   */
  private ObjectFactory rootObjectFactory = new ObjectFactory();
  private cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.ObjectFactory penaltyDefinitionObjectFactory =
      new cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.penaltydefinition.ObjectFactory();
  private cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.ObjectFactory securedLoansObjectFactory =
      new cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.securedloans.ObjectFactory();
  private cz.talberia.colman_prnt_default.cdm.v02.crossdomain.simpletypes.ObjectFactory simpleTypesFactory =
      new cz.talberia.colman_prnt_default.cdm.v02.crossdomain.simpletypes.ObjectFactory();

  /**
   * The partner converter receives this instance, so each party it builds for the agreement uses
   * this converter as its context.
   */
  private ColmanPartnerRoleToPartnerV2Converter partnerConverter =
      new ColmanPartnerRoleToPartnerV2Converter(this);

  @Override
  public Object convertDocument(InternalDocument colmanDocument) {
    // Untyped entry point; it returns the same fully populated agreement as the typed convert.
    return convert(colmanDocument);
  }

  @Override
  public CorpCompanySharePledgeAgreement convert(InternalDocument colmanDocument) {
    // A new root object is created on every call, so results from separate documents never share
    // state through the agreement.
    CorpCompanySharePledgeAgreement corpCompanySharePledgeAgreement = rootObjectFactory.createCorpCompanySharePledgeAgreement();

    convert(colmanDocument, corpCompanySharePledgeAgreement);

    return corpCompanySharePledgeAgreement;
  }

  @Override
  public void convert(
      InternalDocument colmanDocument,
      CorpCompanySharePledgeAgreement corpCompanySharePledgeAgreement) {

    //from context
    Collateral collateral = getDocumentCollateral(colmanDocument);
    // The inherited helper returns an array whose positions are read by index: 0 holds collateral
    // providers, 1 clients and 2 co-debtors.
    List<PartnerRole>[] partnerRoleLists = getPartnerRoleLists(colmanDocument, collateral);
    List<PartnerRole> collateralProviderList = partnerRoleLists[0];
    List<PartnerRole> clientList = partnerRoleLists[1];
    List<PartnerRole> coDebtorList = partnerRoleLists[2];

    //from document
    //[1] pledgeRank - pořadí
    if(StringUtils.isNotEmpty(colmanDocument.getPrnPledgeRank())) {
      // The rank is copied only when it is non-empty, so an empty value leaves the element unset
      // rather than blank.
      corpCompanySharePledgeAgreement
          .setPrnPledgeRank(colmanDocument.getPrnPledgeRank());
    }

    //[2]  subjectToContractRegister - true/false (viz sekce Smlouvy)
    corpCompanySharePledgeAgreement
        .setSubjectToContractRegister(false);

    //[3]  directSaleClarification - true/false (viz sekce Ujednání o jiném prodeji)
    corpCompanySharePledgeAgreement
        .setDirectSaleClarification(colmanDocument.getDirectSaleClarification());

    //[5]  evaluationDays - lhůta pro zpracování posudku (viz sekce Podmínky pro zastavení a užívání zastavené věci)
    if (!"CLCD0120".equals(colmanDocument.getPrintingTemplateCode())) {
      // Evaluation days are omitted for template CLCD0120, the same template that skips the
      // pledge-agreement flags further down.
      corpCompanySharePledgeAgreement
          .setEvaluationDays(colmanDocument.getEvaluationDays());
    }

    //Collateral provider:
    setCollateralProviders(corpCompanySharePledgeAgreement, collateralProviderList, colmanDocument);

    //Clients:
    setClients(corpCompanySharePledgeAgreement, clientList, colmanDocument);

    //Co-debtors:
    setCoDebtors(corpCompanySharePledgeAgreement, coDebtorList, colmanDocument);

    //[6]  bankAddress - adresa organizační jednotky
    ColmanBankAddressToBankAddressV2Converter bankAddressConverter = new ColmanBankAddressToBankAddressV2Converter();
    // A fresh bank address converter is used per call, and it reads the address from the document
    // itself.
    corpCompanySharePledgeAgreement
        .setBankAddress(bankAddressConverter.convert(colmanDocument));

    //[7]  agreementNumber - číslo smlouvy (viz sekce Smlouvy)
    corpCompanySharePledgeAgreement.setAgreementNumber(getAgreementNumber(colmanDocument));

    //loans
    ColmanPrnSecuredLoanItemToLoanV2Converter prnSecuredLoanItemConverter = new ColmanPrnSecuredLoanItemToLoanV2Converter();
    // The item converter maps each loan line, and the sum converter maps each per-currency total
    // used in setLoans.
    ColmanPrnSecuredLoanSumToTotalAmountV2Converter prnSecuredLoanSumConverter = new ColmanPrnSecuredLoanSumToTotalAmountV2Converter();
    setLoans(prnSecuredLoanItemConverter, prnSecuredLoanSumConverter, corpCompanySharePledgeAgreement, collateral);

    // The penalty must run after the parties; it is independent of them but keeps the element
    // order of the print model stable.
    setPenalty(corpCompanySharePledgeAgreement, colmanDocument);
    // The collateral is reloaded eagerly by id, so its asset and asset items can be walked below
    // without lazy loading of partial data.
    CollateralAsset collateralAsset = collateralManager
        .findCollateralEagerly(collateral.getId()).getCollateralAsset();

    // A proxied asset is unwrapped to its real implementation, so the OtherAsset cast in
    // setPledgeShares and the item checks see the concrete subclass.
    if (collateralAsset instanceof HibernateProxy) {
      collateralAsset =
          (CollateralAsset) ((HibernateProxy) collateralAsset).getHibernateLazyInitializer()
              .getImplementation();
    }
    // Template CLCD0120 leaves the ban and other-pledge flags, statement date and company origin
    // unset.
    if (!"CLCD0120".equals(colmanDocument.getPrintingTemplateCode())) {
      setCorpCompSharePledgeAgrm(corpCompanySharePledgeAgreement, collateral);
    }
    // Can throw ValidationException when a pledged company, an OtherAsset or its owners are
    // missing, which aborts the whole conversion.
    setCompanyShare(corpCompanySharePledgeAgreement, collateralAsset);

    setCurrentContract(corpCompanySharePledgeAgreement, colmanDocument);

    //[10] signatures
    setSignatures(corpCompanySharePledgeAgreement, colmanDocument);
  }

  /**
   * Adds one CompanyShare for each asset item that is a PledgedCompanyShareOAI and ignores all
   * other items. The company element is created once, but each matching item sets the company
   * partner again, so with several items the last item's company is the one kept.
   */
  private void setCompanyShare(
      CorpCompanySharePledgeAgreement corpCompanySharePledgeAgreement,
      CollateralAsset collateralAsset) {

    for (CollateralAssetItem item : collateralAsset.getAssetItems()) {
      // Hibernate.getClass resolves the real class even for an uninitialised proxy, so the filter
      // works before the item is unwrapped.
      if (OtherAssetItem.class.isAssignableFrom(Hibernate.getClass(item))) {

        // Unwrapping is needed because a proxy of the base item type would fail the
        // PledgedCompanyShareOAI instanceof check that follows.
        if (item instanceof HibernateProxy) {
          item =
              (CollateralAssetItem) ((HibernateProxy) item)
                  .getHibernateLazyInitializer()
                  .getImplementation();
        }

        if (item instanceof PledgedCompanyShareOAI) {
          PledgedCompanyShareOAI otherAssetItem = (PledgedCompanyShareOAI) item;

          // A pledged-company item without a company is a hard validation error, not a skipped
          // item.
          if (otherAssetItem.getPledgedCompany() == null) {
            throw new ValidationException("cscollateral/missingPledgedCompanyShare", false);
          }

          // Lazily creates the company and its share list on the first matching item, so an asset
          // with no such items leaves the company null.
          if (corpCompanySharePledgeAgreement.getCompany() == null) {
            corpCompanySharePledgeAgreement.setCompany(rootObjectFactory.createCompany());
          }

          if (corpCompanySharePledgeAgreement.getCompany().getCompanyShares() == null) {
            corpCompanySharePledgeAgreement.getCompany()
                .setCompanyShares(rootObjectFactory.createCompanyShares());
          }

          corpCompanySharePledgeAgreement.getCompany()
              .setCompany(partnerConverter.convert(otherAssetItem.getPledgedCompany(), "CS"));

          CompanyShare companyShare = rootObjectFactory.createCompanyShare();
          companyShare.setCompanyShareAuthorityApproval(
              otherAssetItem.getCompanyShareAuthorityApproval());
          companyShare.setCompanyShareCapital(otherAssetItem.getCompanyShareCapital());
          companyShare.setCompanyShareCapitalCurrency(
              getCdmMappedValue("CBCOL_Currency",
                  otherAssetItem.getCompanyShareCapitalCurrency()));
          // A missing share name becomes an empty string, so the element is always present.
          companyShare
              .setCompanyShareName(otherAssetItem.getCompanyShareName() != null ?
                  otherAssetItem.getCompanyShareName() : "");
          companyShare.setCompanySharePart(otherAssetItem.getCompanySharePart());

          // Pledgers come from the whole asset's owners rather than from the item, so every
          // company share receives the same pledger list.
          setPledgeShares(collateralAsset, companyShare);

          corpCompanySharePledgeAgreement.getCompany().getCompanyShares().getCompanyShare()
              .add(companyShare);
        }
      }
    }
  }

  /**
   * Requires the asset to be an OtherAsset with at least one owner and throws ValidationException
   * otherwise. Each owner becomes one PledgeShare, and every owner gets an equal fraction of 1
   * over the owner count.
   */
  private void setPledgeShares(CollateralAsset collateralAsset, CompanyShare companyShare) {
    if(!OtherAsset.class.isAssignableFrom(Hibernate.getClass(collateralAsset))) {
      throw new ValidationException("cscollateral/collateralAssetIsNotOtherAsset",false);
    }
    OtherAsset otherAsset = (OtherAsset) collateralAsset;

    if(otherAsset.getOtherAssetOwners().size() == 0) {
      throw new ValidationException("cscollateral/missingOtherAssetOwner",false);
    }

    // A new container is set for each company share, so its pledge shares start empty.
    companyShare.setPledgeShares(rootObjectFactory.createPledgeShares());

    for(OtherAssetOwner owner : otherAsset.getOtherAssetOwners()) {

      PledgeShare pledgeShare = rootObjectFactory.createPledgeShare();

      // Each pledge share holds exactly one pledger, a reference built from the owner.
      pledgeShare.getPledger().add(partnerConverter.convertToReferred(owner));
      CSFraction ownerShare = null;
      ownerShare = simpleTypesFactory.createCSFraction();
      ownerShare.setNumerator(1L);
      // The denominator is the owner count: with 3 owners each pledge share gets 1/3, and with a
      // single owner it gets 1/1.
      ownerShare.setDenominator(otherAsset.getOtherAssetOwners().size());

      pledgeShare.setOwnerShare(ownerShare);

      companyShare.getPledgeShares().getPledgeShare().add(pledgeShare);
    }
  }

  /**
   * Copies the agreement flags from the collateral's container. When the container is null, every
   * one of these fields stays at its default.
   */
  private void setCorpCompSharePledgeAgrm(
      CorpCompanySharePledgeAgreement corpCompanySharePledgeAgreement, Collateral collateral) {

    PrnCorpCompSharePledgeAgrmContainer container = collateral
        .getPrnCorpCompSharePledgeAgrmContainer();

    if (container == null) {
      return;
    }

    // A null Boolean in the container is treated as false, so the print model never receives null
    // for these three flags.
    corpCompanySharePledgeAgreement.setBanAlienation(
        container.getBanAlienation() != null && container.getBanAlienation());
    corpCompanySharePledgeAgreement
        .setBanPledge(container.getBanPledge() != null && container.getBanPledge());
    corpCompanySharePledgeAgreement
        .setOtherPledge(container.getOtherPledge() != null && container.getOtherPledge());
    corpCompanySharePledgeAgreement.setStatementData(ConverterUtil.toXMLGregorianCalendar(container.getStatementData()));
    corpCompanySharePledgeAgreement.setCompanyOrigin(container.getCompanyOrigin());
  }

  /**
   * The inherited mandatory check runs before the container is built. Each provider is converted
   * with role code PZ and added in list order.
   */
  private void setCollateralProviders(
      CorpCompanySharePledgeAgreement corpCompanySharePledgeAgreement,
      List<PartnerRole> partnerRoles, InternalDocument colmanDocument) {
    validateMandatoryMultipleCollateralProvider(partnerRoles);
    corpCompanySharePledgeAgreement.setCollateralProviders(rootObjectFactory.createCollateralProviders());
    for (PartnerRole partnerRole : partnerRoles) {
      Partner partner = partnerConverter.convert(partnerRole, "PZ");

      // The contract-register check applies only when the template lists collateralProvider among
      // its relevant roles; the lookup is repeated for each partner.
      if (getRelevantPartnerRolesForSubjectToCR(colmanDocument)
          .contains("collateralProvider")) {
        checkContractRegister(partner, corpCompanySharePledgeAgreement);
      }

      corpCompanySharePledgeAgreement.getCollateralProviders().getCollateralProvider().add(partner);
    }
  }

  /**
   * Same pattern as the providers, but with the mandatory client check and role code CL.
   */
  private void setClients(CorpCompanySharePledgeAgreement corpCompanySharePledgeAgreement,
      List<PartnerRole> partnerRoles, InternalDocument colmanDocument) {
    validateMandatoryMultipleClient(partnerRoles);
    corpCompanySharePledgeAgreement.setClients(rootObjectFactory.createClients());
    for (PartnerRole partnerRole : partnerRoles) {
      Partner partner = partnerConverter.convert(partnerRole, "CL");

      if (getRelevantPartnerRolesForSubjectToCR(colmanDocument)
          .contains("client")) {
        checkContractRegister(partner, corpCompanySharePledgeAgreement);
      }

      corpCompanySharePledgeAgreement.getClients().getClient().add(partner);
    }
  }

  /**
   * Co-debtors are optional. When the inherited check returns false, the co-debtors element stays
   * null instead of becoming an empty list.
   */
  private void setCoDebtors(CorpCompanySharePledgeAgreement corpCompanySharePledgeAgreement,
      List<PartnerRole> partnerRoles, InternalDocument colmanDocument) {
    if (validateOptionalCoDebtor(partnerRoles)) {
      corpCompanySharePledgeAgreement.setCoDebtors(rootObjectFactory.createCoDebtors());
      for (PartnerRole partnerRole : partnerRoles) {
        Partner partner = partnerConverter.convert(partnerRole, "CB");

        if (getRelevantPartnerRolesForSubjectToCR(colmanDocument)
            .contains("coDebtor")) {
          checkContractRegister(partner, corpCompanySharePledgeAgreement);
        }

        corpCompanySharePledgeAgreement.getCoDebtors().getCoDebtor().add(partner);
      }
    }
  }

  /**
   * Loans are filled only when the secured-loan validation passes in non-strict mode; otherwise
   * the loans element stays null.
   */
  private void setLoans(ColmanPrnSecuredLoanItemToLoanV2Converter prnSecuredLoanItemConverter,
      ColmanPrnSecuredLoanSumToTotalAmountV2Converter prnSecuredLoanSumConverter,
      CorpCompanySharePledgeAgreement corpCompanySharePledgeAgreement, Collateral collateral) {
    if (validateSecuredLoans(collateral, false)) {
      corpCompanySharePledgeAgreement.setLoans(securedLoansObjectFactory.createLoans());
      // Sorting a copy leaves the order of the collateral's own item collection unchanged.
      List<PrnSecuredLoanItem> itemList = new ArrayList<>(
          collateral.getPrnSecLoansContainer().getItems());
      // Items are ordered by loan type first and by loan agreement number within the same type.
      Collections.sort(itemList,
          new MultipleComparator(new SecuredLoanComparatorByLoanType(),
              new SecuredLoanComparatorByLoanAgreementNumber()));
      for (PrnSecuredLoanItem item : itemList) {
        // A null deleted flag counts as not deleted, so only items explicitly marked true are
        // dropped.
        if (item.isDeleted() == null || !item.isDeleted()) {
          corpCompanySharePledgeAgreement.getLoans().getLoan().add(prnSecuredLoanItemConverter.convert(item));
        }
      }

      // Totals are not sorted; they keep the container's order and skip deleted entries by the
      // same null-safe rule.
      for (PrnSecuredLoanSum sum :  collateral.getPrnSecLoansContainer().getSums()) {
        if (sum.isDeleted() == null || !sum.isDeleted()) {
          corpCompanySharePledgeAgreement.getLoans().getTotalAmount().add(prnSecuredLoanSumConverter.convert(sum));
        }
      }

      corpCompanySharePledgeAgreement.getLoans().setValidToForFutureReceivables(ConverterUtil.toXMLGregorianCalendar(collateral.getPrnSecLoansContainer()
          .getValidToForFutureReceivables()));
      // This date is read from the collateral itself, while the future-receivables date above
      // comes from the loans container.
      corpCompanySharePledgeAgreement.getLoans().setValidToForOtherFutureRec(ConverterUtil.toXMLGregorianCalendar(collateral.getValidToForOtherFutureRec()));
    }
  }

  /**
   * A penalty element is always created, even when every penalty field on the document is null.
   */
  private void setPenalty(CorpCompanySharePledgeAgreement corpCompanySharePledgeAgreement,
      InternalDocument document) {
    corpCompanySharePledgeAgreement.setPenalty(penaltyDefinitionObjectFactory.createPenaltyDefinition());
    // If reading the amount throws NumberFormatException, the amount falls back to zero instead of
    // failing the conversion.
    try {
      corpCompanySharePledgeAgreement.getPenalty().setAmount(document.getPrnPenaltyAmount());
    } catch (NumberFormatException nfe) {
      corpCompanySharePledgeAgreement.getPenalty().setAmount(BigDecimal.ZERO);
    }
    // A null percent stays null; any other value is multiplied by ONE_HUNDRED before printing.
    corpCompanySharePledgeAgreement.getPenalty()
        .setPercent(document.getPrnPenaltyPercent() == null ? null
            : document.getPrnPenaltyPercent().multiply(ONE_HUNDRED));
    corpCompanySharePledgeAgreement.getPenalty()
        .setCurrency(getCdmMappedValue("CBCOL_Currency", document.getPrnPenaltyCurrency()));
  }

  /**
   * Template CLCD0118 leaves the agreement date and the current contract number unset. The
   * civil-code flag and the contract name are always copied.
   */
  private void setCurrentContract(
      CorpCompanySharePledgeAgreement corpCompanySharePledgeAgreement,
      InternalDocument colmanDocument) {
    if (!"CLCD0118".equals(colmanDocument.getPrintingTemplateCode())) {
      corpCompanySharePledgeAgreement.setAgreementDate(ConverterUtil.toXMLGregorianCalendar(colmanDocument.getPrnCurrentContractSignatureDate()));
      corpCompanySharePledgeAgreement.setCurrentContractAgreementNumber(
          colmanDocument.getPrnCurrentContractAgreementNumber());
    }
    corpCompanySharePledgeAgreement.setNewCivilCode(colmanDocument.getPrnCurrentContractNewCivilCode());
    corpCompanySharePledgeAgreement.setContractName(colmanDocument.getPrnCurrentContractName());
  }

  /**
   * Works as a sticky OR over all checked parties. Once any partner's organisation is flagged, the
   * agreement stays subject to the register, and later partners cannot reset it.
   */
  private void checkContractRegister(Partner partner,
      CorpCompanySharePledgeAgreement corpCompanySharePledgeAgreement) {
    if (!corpCompanySharePledgeAgreement.isSubjectToContractRegister()) {
      // The result is true only when an organisation exists and its flag is non-null and true; an
      // individual without an organisation counts as false.
      Boolean isSubjectToContractRegister = partner.getOrganisation() != null
          && partner.getOrganisation().isSubjectToContractRegister() != null && partner
          .getOrganisation().isSubjectToContractRegister();
      corpCompanySharePledgeAgreement.setSubjectToContractRegister(isSubjectToContractRegister);
    }
  }

  /**
   * When signatures are shown, the collateral-provider key PZ is added only if the non-strict
   * signature validation passes; otherwise convertSignatures is called with an empty key list.
   * When signatures are hidden, the document's stored signatures are reset instead.
   */
  private void setSignatures(CorpCompanySharePledgeAgreement corpCompanySharePledgeAgreement,
      InternalDocument colmanDocument) {
    PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(
        colmanDocument);
    List<Pair<Class<? extends PartnerRole>, String>> signatureKeys = Lists.newArrayList();

    if (showSignatures(colmanDocument)) {
      if (this.validateSignatures(colmanDocument, false)) {
        signatureKeys.add(new Pair<>(CollateralProvider.class, "PZ"));
      }
      corpCompanySharePledgeAgreement.setSignatures(ColmanSignatureToSignatureV2Converter
          .convertSignatures(this, colmanDocument, printingTemplateDefinition, signatureKeys));
    } else {
      ColmanSignatureToSignatureConverter.resetSignatures(colmanDocument);
    }
  }

  /**
   * Falls back to false when the template definition or its flag is missing.
   */
  private boolean getUseNegativePledgeSignatures(InternalDocument colmanDocument) {
    PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(
        colmanDocument);
    boolean useNegativePledgeSignatures;
    if (printingTemplateDefinition != null
        && printingTemplateDefinition.getUseNegativePledgeSignatures() != null) {
      useNegativePledgeSignatures = printingTemplateDefinition.getUseNegativePledgeSignatures();
    } else {
      useNegativePledgeSignatures = false;
    }
    return useNegativePledgeSignatures;
  }

  /**
   * Signatures are hidden only when the template uses negative-pledge signatures and the first
   * collateral requires external registration.
   */
  private boolean showSignatures(InternalDocument colmanDocument) {
    if (getUseNegativePledgeSignatures(colmanDocument)) {
      // Takes the first collateral of the document, so the document must have at least one
      // collateral whenever the template flag is on.
      Collateral collateral = colmanDocument.getCollaterals().iterator().next();
      if (collateral.getExtRegistrNeeded() != null && collateral.getExtRegistrNeeded()) {
        return false;
      }
    }
    return true;
  }
}
