/*
 * Base for converters that turn an InternalDocument into a print model; subclasses supply
 * convertDocument and use the shared helpers. getPartnerRoleLists gathers the main collateral's
 * providers, loan main debtors and co-debtors into three lists, removes repeated partner pairs and
 * sorts them. The validate methods either throw ValidationException with a "cscollateral/..." key
 * or return a boolean, while addError and addWarning collect results in the instance's errors list
 * without repeats. Each instance looks up its managers through EJBHelper when constructed, and the
 * code table manager is looked up once when the class loads so the static CDM mapping helpers can
 * use it.
 */
package cz.talberia.colmanejb.documents.printouts.converter;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.documents.PrintingTemplateDefinition;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanItem;
import cz.talberia.colman.model.documents.printoutrelatedentites.PrnSecuredLoanSum;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.CollateralProvider;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.partner.PartnerLoanRole;
import cz.talberia.colman.model.partner.PartnerRole;
import cz.talberia.colman.model.partner.RealEstatePledger;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.codetablemap.CodeTableMapManager;
import cz.talberia.colmanapi.documents.CSDocumentManager;
import cz.talberia.colmanejb.util.PartnerRoleComparatorByCluid;

import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.model.validation.ValidationResult;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.hibernate.proxy.HibernateProxy;

public abstract class TemplateConverter {

  public abstract Object convertDocument(InternalDocument colmanDocument);

  protected final CSDocumentManager documentManager;
  protected final CollateralManager collateralManager;
  /**
   * Static and set in the static initializer below, because getCdmMappedValue and getCdmItemValue
   * are static and cannot reach instance fields.
   */
  protected static final CodeTableMapManager codeTableMapManager;
  protected final BigDecimal ONE_HUNDRED = BigDecimal.valueOf(100);
  /**
   * Shared by errors and warnings; addError(ValidationResult) skips any entry equal to one already
   * present.
   */
  private final List<ValidationResult> errors;

  /**
   * Every new converter resolves its managers through EJBHelper, so it can only be built where
   * those EJBs can be looked up.
   */
  public TemplateConverter() {
    errors = new ArrayList<ValidationResult>();
    documentManager = EJBHelper.getInstance().getEjb(CSDocumentManager.class);
    collateralManager = EJBHelper.getInstance().getEjb(CollateralManager.class);
  }

  static {
    codeTableMapManager = EJBHelper.getInstance().getEjb(
        CodeTableMapManager.class);
  }

  protected final Collateral getDocumentCollateral(InternalDocument colmanDocument) {
    return colmanDocument.getMainCollateral();
  }

  /**
   * Returns three lists at fixed indexes: 0 collateral providers, 1 main debtors (clients), 2
   * co-debtors. Each list keeps one role per partner and SJM partner pair. Providers and clients
   * are sorted by cluid, and co-debtors by getOrd. The co-debtor sort casts to PartnerLoanRole,
   * which holds because addMainDebtorsAndBorrowers only adds PartnerLoanRole borrowers to that
   * list.
   */
  protected List<PartnerRole>[] getPartnerRoleLists(InternalDocument colmanDocument,
      Collateral collateral) {
    final PartnerRoleComparatorByCluid partnerRoleComparator = new PartnerRoleComparatorByCluid();

    List<PartnerRole> collateralProviderList = new ArrayList<PartnerRole>();
    List<PartnerRole> clientList = new ArrayList<PartnerRole>();
    List<PartnerRole> coDebtorList = new ArrayList<PartnerRole>();
    addCollateralProviders(collateralProviderList, colmanDocument, collateral);
    addMainDebtorsAndBorrowers(clientList, coDebtorList, collateral);

    List<PartnerRole> collateralProviderNewList = new ArrayList<PartnerRole>();
    List<PartnerRole> clientNewList = new ArrayList<PartnerRole>();
    List<PartnerRole> coDebtorNewList = new ArrayList<PartnerRole>();
    nextCollategeral: for (PartnerRole partnerRole : collateralProviderList) {
      // Pledgers compare against the first kept role with the same pair. If the new one has
      // partner roles and the kept one has none, the kept one is removed and the new one is
      // appended. Otherwise the new one is dropped. Example: A without roles, then A with roles
      // gives [A with roles]. The reverse order keeps A with roles and drops the later one.
      if (partnerRole instanceof RealEstatePledger) {
        // for the same partner pair, a pledger with partner roles replaces one without them
        PartnerRole removeablePledger = null;
        nextPledger: for (PartnerRole partnerRole2 : collateralProviderNewList) {
          if (equalsPartner(partnerRole.getPartner(), partnerRole2.getPartner())
              && equalsPartner(partnerRole.getSjmPartner(), partnerRole2.getSjmPartner())) {
            RealEstatePledger pledger = (RealEstatePledger) partnerRole;
            RealEstatePledger pledger2 = (RealEstatePledger) partnerRole2;
            if (!CollectionUtils.isEmpty(pledger.getPartnerRole())
                && CollectionUtils.isEmpty(pledger2.getPartnerRole())) {
              removeablePledger = partnerRole2;
              break nextPledger;
            } else {
              continue nextCollategeral;
            }
          }
        }
        if (removeablePledger != null) {
          collateralProviderNewList.remove(removeablePledger);
        }
      } else {
        // For other roles the first one kept wins, and any later role with the same pair is
        // skipped.
        for (PartnerRole partnerRole2 : collateralProviderNewList) {
          if (equalsPartner(partnerRole.getPartner(), partnerRole2.getPartner())
              && equalsPartner(partnerRole.getSjmPartner(), partnerRole2.getSjmPartner())) {
            continue nextCollategeral;
          }
        }
      }
      collateralProviderNewList.add(partnerRole);
    }

    // The same main debtor can come from several loans, so repeats are dropped here, keeping the
    // first.
    nextClient: for (PartnerRole partnerRole : clientList) {
      for (PartnerRole partnerRole2 : clientNewList) {
        if (equalsPartner(partnerRole.getPartner(), partnerRole2.getPartner())
            && equalsPartner(partnerRole.getSjmPartner(), partnerRole2.getSjmPartner())) {
          continue nextClient;
        }
      }
      clientNewList.add(partnerRole);
    }

    nextCodebtor: for (PartnerRole partnerRole : coDebtorList) {
      for (PartnerRole partnerRole2 : coDebtorNewList) {
        if (equalsPartner(partnerRole.getPartner(), partnerRole2.getPartner())
            && equalsPartner(partnerRole.getSjmPartner(), partnerRole2.getSjmPartner())) {
          continue nextCodebtor;
        }
      }
      coDebtorNewList.add(partnerRole);
    }

    // Sorting happens after deduplication, so the output order does not depend on which duplicate
    // came first, apart from ties in the comparators.
    Collections.sort(collateralProviderNewList, partnerRoleComparator);
    Collections.sort(clientNewList, partnerRoleComparator);
    Collections.sort(coDebtorNewList, new Comparator<PartnerRole>() {
      @Override
      public int compare(PartnerRole o1, PartnerRole o2) {
        return ((PartnerLoanRole) o1).getOrd().compareTo(((PartnerLoanRole) o2).getOrd());
      }
    });

    return new List[] {collateralProviderNewList, clientNewList, coDebtorNewList};
  }

  /**
   * By default adds all of the collateral's providers in their collection order. Overrides also
   * receive the document.
   */
  protected void addCollateralProviders(List<PartnerRole> partners, InternalDocument colmanDocument,
      Collateral collateral) {
    final Collection<CollateralProvider> collateralProviders = collateral.getCollateralProviders();
    for (CollateralProvider collateralProvider : collateralProviders) {
      partners.add(collateralProvider);
    }
  }

  protected final void addMainDebtorsAndBorrowers(List<PartnerRole> clients,
      List<PartnerRole> coDebtors, Collateral collateral) {
    // The co-debtor loop runs once for each loan and only skips the current loan's main debtor.
    // Example: loans L1 (debtor A) and L2 (debtor B) with co-debtors {A, C}. L1 adds C, and L2
    // adds A and C, giving [C, A, C]. getPartnerRoleLists then reduces this to [C, A].
    Collection<BasicLoan> loans = collateralManager.findAllLoansForCollateral(collateral);
    for (BasicLoan loan : loans) {
      PartnerRole partnerRole = loan.getMainDebtor();
      if (partnerRole != null) {
        clients.add(partnerRole);
      }
      if (collateral.getPrnSecLoansContainer() != null) {
        for (PartnerLoanRole borrower : collateral.getPrnSecLoansContainer().getCodebtors()) {
          Partner borrowerPartner = borrower.getPartner();
          Partner borrowerSjmPartner = borrower.getSjmPartner();
          if (!(partnerRole != null && equalsPartner(borrowerPartner, partnerRole.getPartner())
              && equalsPartner(borrowerSjmPartner, partnerRole.getSjmPartner()))) {
            coDebtors.add(borrower);
          }
        }
      }
    }
  }

  /**
   * Null-safe: two nulls match, one null never matches, otherwise equals decides. This lets roles
   * without an SJM partner count as the same pair.
   */
  protected final boolean equalsPartner(Partner partner1, Partner partner2) {
    if (partner1 == partner2) {
      return true;
    }

    if (partner1 != null && partner2 != null && partner1.equals(partner2)) {
      return true;
    }

    return false;
  }

  /**
   * Throws instead of returning null, so callers can use the definition without checking it.
   */
  protected final PrintingTemplateDefinition getPrintingTemplateDefinition(
      InternalDocument colmanDocument) {
    if (colmanDocument != null && colmanDocument.getPrintingTemplateDefinition() != null) {
      return colmanDocument.getPrintingTemplateDefinition();
    } else {
      throw new ValidationException("cscollateral/missingPrintingTemplateDefinition", false);
    }
  }

  /**
   * Builds prefix/number, adding "/LCD" for corporate owners. Example: prefix "ZA", number "123",
   * corporate owner gives "ZA/123/LCD". StringBuffer appends null parts as the text "null".
   */
  protected final String getAgreementNumber(InternalDocument colmanDocument) {
    StringBuffer sb = new StringBuffer();
    sb.append(colmanDocument.getPrnPrintoutNumberPrefix());
    sb.append('/');
    sb.append(colmanDocument.getAgreementNumber());
    if (isCorporate(colmanDocument)) {
      sb.append("/LCD");
    }
    return sb.toString();
  }

  /**
   * A missing owner or client category counts as not corporate, and the comparison ignores case.
   */
  public static boolean isCorporate(InternalDocument colmanDocument) {
    return colmanDocument.getOwnerInDms() != null
        && colmanDocument.getOwnerInDms().getClientCategory() != null
        && colmanDocument.getOwnerInDms().getClientCategory().equalsIgnoreCase("CORPORATE");
  }

  /**
   * Maps a code table value through the "CDM" mapping. If either argument is null, it returns null
   * without calling the manager.
   */
  public static String getCdmMappedValue(String codeTable, String value) {
    String mappedValue = null;

    if (codeTable != null && value != null) {
      mappedValue = codeTableMapManager.getMappedValue("CDM", codeTable, value);
    }

    return mappedValue;
  }

  /**
   * The reverse of getCdmMappedValue: turns a CDM mapped value back into the code table item name,
   * again returning null for null input.
   */
  public static String getCdmItemValue(String codeTable, String mappedValue) {
    String itemValue = null;

    if (codeTable != null && mappedValue != null) {
      itemValue = codeTableMapManager.getCodeTableItemName("CDM", codeTable,
          mappedValue);
    }

    return itemValue;
  }

  /**
   * Requires exactly one provider, with separate message keys for none and for more than one.
   */
  protected void validateMandatorySingleCollateralProvider(List<PartnerRole> partnerRoles) {
    if (partnerRoles.size() == 0) {
      throw new ValidationException("cscollateral/missingCollateralProvider", false);
    } else if (partnerRoles.size() > 1) {
      throw new ValidationException("cscollateral/tooManyCollateralProvider", false);
    }
  }

  protected void validateMandatoryMultipleCollateralProvider(List<PartnerRole> partnerRoles) {
    if (partnerRoles.size() == 0) {
      throw new ValidationException("cscollateral/missingCollateralProvider", false);
    }
  }

  protected void validateMandatorySingleClient(List<PartnerRole> partnerRoles) {
    if (partnerRoles.size() == 0) {
      throw new ValidationException("cscollateral/missingClient", false);
    } else if (partnerRoles.size() > 1) {
      throw new ValidationException("cscollateral/tooManyClient", false);
    }
  }

  protected void validateMandatoryMultipleClient(List<PartnerRole> partnerRoles) {
    if (partnerRoles.size() == 0) {
      throw new ValidationException("cscollateral/missingClient", false);
    }
  }

  /**
   * The optional checks only report whether the list has entries and never throw.
   */
  protected boolean validateOptionalClient(List<PartnerRole> partnerRoles) {
    return partnerRoles.size() > 0;
  }

  protected boolean validateOptionalCoDebtor(List<PartnerRole> partnerRoles) {
    return partnerRoles.size() > 0;
  }

  protected boolean validateOptionalCoDebtor(Set<PartnerLoanRole> partnerRoles) {
    return partnerRoles.size() > 0;
  }

  /**
   * Checks in a fixed order (container, items, sums) and stops at the first failure, which either
   * throws or returns false depending on exceptionWanted. Only non-null entries whose isDeleted is
   * not TRUE count, so a null flag counts as not deleted.
   */
  protected boolean validateSecuredLoans(final Collateral collateral, boolean exceptionWanted) {
    if (collateral.getPrnSecLoansContainer() == null) {
      return falseOrValidationException("missingPrnSecuredLoansContainer", exceptionWanted);
    }

    if (FluentIterable.from(collateral.getPrnSecLoansContainer().getItems())
        .filter(new Predicate<PrnSecuredLoanItem>() {
          @Override
          public boolean apply(PrnSecuredLoanItem item) {
            return item != null && !Boolean.TRUE.equals(item.isDeleted());
          }
        }).isEmpty()) {
      return falseOrValidationException("missingSecuredLoanItem", exceptionWanted);
    }

    if (FluentIterable.from(collateral.getPrnSecLoansContainer().getSums())
        .filter(new Predicate<PrnSecuredLoanSum>() {
          @Override
          public boolean apply(PrnSecuredLoanSum sum) {
            return sum != null && !Boolean.TRUE.equals(sum.isDeleted());
          }
        }).isEmpty()) {
      return falseOrValidationException("missingSecuredLoanSum", exceptionWanted);
    }

    return true;
  }

  /**
   * Adds the "cscollateral/" prefix, so callers pass only the last part of the message key.
   */
  private boolean falseOrValidationException(String univ, boolean throwException) {
    if (throwException) {
      throw new ValidationException("cscollateral/" + univ, false);
    } else {
      return false;
    }
  }

  /**
   * Unlike validateSecuredLoans, this counts null and deleted entries, so a container whose items
   * are all deleted still passes.
   */
  protected boolean validateOptionalSecuredLoans(Collateral collateral) {
    if (collateral.getPrnSecLoansContainer() == null) {
      return false;
    }

    if (CollectionUtils.isEmpty(collateral.getPrnSecLoansContainer().getItems())) {
      return false;
    }

    if (CollectionUtils.isEmpty(collateral.getPrnSecLoansContainer().getSums())) {
      return false;
    }

    return true;
  }

  /**
   * Passes when there is at least one signature section. Otherwise it throws or returns false
   * depending on throwException.
   */
  protected boolean validateSignatures(InternalDocument colmanDocument, boolean throwException) {
    if (colmanDocument.getPrnSignatureSections() != null
        && colmanDocument.getPrnSignatureSections().size() > 0) {
      return true;
    }

    if (throwException) {
      throw new ValidationException("cscollateral/missingSignatures", false);
    }

    return false;
  }

  /**
   * Unwraps a Hibernate proxy to its real entity, so instanceof checks and subclass casts work on
   * lazily loaded references. The caller chooses S, and the cast to it is unchecked.
   */
  public static <T extends BusinessEntityHolder<?>, S extends T> S getImplementation(T businessEntityHolder) {
    if (businessEntityHolder instanceof HibernateProxy) {
      businessEntityHolder = (T) ((HibernateProxy) businessEntityHolder)
          .getHibernateLazyInitializer().getImplementation();
    }
    return (S) businessEntityHolder;
  }

  public List<ValidationResult> getErrors() {
    return errors;
  }

  /**
   * Errors and warnings go into the same list and differ only by the boolean passed to
   * ValidationResult: false here, true in addWarning.
   */
  public void addError(String univId, Object... params) {
    addError(new ValidationResult(univId, false, params));
  }

  public void addWarning(String univId, Object... params) {
    addError(new ValidationResult(univId, true, params));
  }

  private void addError(ValidationResult vr) {
    for (ValidationResult error : errors) {
      if (equalsValidationResult(error, vr)) {
        return;
      }
    }
    errors.add(vr);
  }

  /**
   * Results are equal when the univ ids match and either both parameter arrays are null or they
   * have the same length with element-wise null-safe equality. A null array never equals an empty
   * one.
   */
  private boolean equalsValidationResult(ValidationResult vr1, ValidationResult vr2) {
    if (vr1.getValidationMessageUnivId().equals(vr2.getValidationMessageUnivId())) {
      Object[] params1 = vr1.getMessageParameters();
      Object[] params2 = vr2.getMessageParameters();
      if (params1 == null && params2 == null) {
        return true;
      } else if ((params1 != null && params2 != null) && params1.length == params2.length) {
        for (int i = 0; i < params1.length; i++) {
          Object o1 = params1[i];
          Object o2 = params2[i];
          // A position where both parameters are null counts as a match; any other mismatch ends
          // the comparison.
          if (!(o1 == null && o2 == null)) {
            if (!(o1 != null && o2 != null && o1.equals(o2))) {
              return false;
            }
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Splits the template's comma-separated role list without trimming, so "A, B" yields "A" and "
   * B". An empty setting gives an empty list, and getPrintingTemplateDefinition throws if the
   * template definition is missing.
   */
  protected List<String> getRelevantPartnerRolesForSubjectToCR(InternalDocument colmanDocument) {
    PrintingTemplateDefinition printingTemplateDefinition = getPrintingTemplateDefinition(colmanDocument);
    List<String> relevantPartnerRolesForSubjectToCR = Lists.newArrayList();
    String relevantRolesForSubjectToCR = printingTemplateDefinition
        .getRelevantPartnerRolesForSubjectToCR();
    if (!StringUtils.isEmpty(relevantRolesForSubjectToCR)) {
      relevantPartnerRolesForSubjectToCR = Arrays.asList(relevantRolesForSubjectToCR.split(","));
    }
    return relevantPartnerRolesForSubjectToCR;
  }

  /**
   * Looks up the page entity whose id is the generated-document page id followed by the template
   * code. Returns true when its structure XML contains componentClassName as a substring, so a
   * class name that appears inside a longer name also matches. A document without a template code
   * returns false without running a query.
   */
  protected boolean isTemplateRelevantComponent(InternalDocument colmanDocument,
      String componentClassName) {
    if (colmanDocument.getPrintingTemplateCode() != null) {
      return CollectionUtils.isNotEmpty(EJBHelper
          .getInstance().getEjb(CrudManager.class).runJPQLQuery(
          "select e.id from PageEntity e where e.id = ?1 and e.structureXml like ?2",
          new Object[] {"cscollateral/InternalDocument/GenerateDocumentPage_"
              + colmanDocument.getPrintingTemplateCode(), "%"
              + componentClassName + "%"}));
    } else {
      return false;
    }
  }
}
