/*
 * Converts nodes and edges of a graphstream allocation graph into snapshot graph elements that
 * carry an HTML table label, extra item info and style classes. convertNode reads the DTO stored
 * under the node's "graphElementData" attribute and passes it by type to an asset, collateral or
 * loan builder. Each builder looks up the current user's language, fetches localized labels, and
 * builds an escaped HTML table. Where the permission manager denies a field, the table shows a
 * localized "no permission" text instead of the value. The builder then adds summary values and
 * grey, green or orange classes based on the DTO's actual allocation result. convertEdge rebuilds
 * both endpoint nodes through convertNode and copies the edge state.
 */
package cz.talberia.colmanejb.modeling.snapshot.graph;

import cz.talberia.colman.model.CSCollateralModuleConstant;
import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.dto.AssetAllocationResultDTO;
import cz.talberia.colman.model.dto.AttachableToModelDTO;
import cz.talberia.colman.model.dto.BasicLoanDTO;
import cz.talberia.colman.model.dto.CollateralAllocationResultDTO;
import cz.talberia.colman.model.dto.CollateralAssetDTO;
import cz.talberia.colman.model.dto.CollateralDTO;
import cz.talberia.colman.model.dto.LoanAllocationResultDTO;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import cz.talberia.colman.model.loan.Overdraft;
import cz.talberia.colman.util.NullSafeBigDecimalMethod;
import cz.talberia.colmanapi.graph.shared.AllocationGraphEdge;
import cz.talberia.colmanapi.graph.shared.AllocationGraphElement;
import cz.talberia.colmanapi.graph.shared.SnapshotGraphNode;
import cz.talberia.colmanapi.modeling.snapshot.graph.SnapshotGraphElementConverter;
import cz.talberia.colmanapi.partner.PartnerManager;
import cz.talberia.colmanapi.permission.PermissionManager;
import cz.talberia.colmanejb.allocation.graph.ResultProviderFactory;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.BaseException;
import hu.appello.webdp.util.EJBHelper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.lang3.StringEscapeUtils;
import org.graphstream.graph.Edge;
import org.graphstream.graph.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Implementation for converter between allocation graph and snapshot graph item.
 */
@Stateless
public class SnapshotGraphElementConverterBean implements SnapshotGraphElementConverter {

  /**
   * Used only to warn when the main debtor's partner lookup fails while a loan node is built.
   */
  private static final Logger logger = LoggerFactory.getLogger(SnapshotGraphElementConverter.class);

  /**
   * Gives the descriptor items of allocation results, whose display-name keys become the labels of
   * collateral and loan item info.
   */
  @EJB
  private BusinessEntityManager beBusinessEntityManager;

  /**
   * Read by codeElement to map a code to the display-name key of its code list element.
   */
  @EJB
  private CodeListManager codeListManager;

  /**
   * Field-level and aggregated-XML checks here decide, value by value, whether a field or the
   * noPermission text is rendered.
   */
  @EJB
  private PermissionManager permissionManager;

  /**
   * Turns universal-language keys into labels in the user's language code for every row and item
   * info entry.
   */
  @EJB
  private UniversalLanguageManager universalLanguageManager;

  /**
   * Supplies the main debtor description when the loan DTO does not carry one.
   */
  @EJB
  private PartnerManager partnerManager;

  @EJB
  private ResultProviderFactory resultProviderFactory;

  /**
   * The order of the instanceof checks decides which builder handles a DTO that matches more than
   * one of the types. After the builder returns, the source node's state, layout index and classes
   * are copied onto the result.
   */
  @Override
  public SnapshotGraphNode<?> convertNode(Node sourceNode, MethodExecutionContext ctx, RuleFiringContextImpl ruleFiringContext, Object object) {
    SnapshotGraphNode<?> resultNode = null;
    // A payload that is not an AttachableToModelDTO fails this cast; a missing payload is null,
    // matches no instanceof test and ends in the "Unknown node type!" exception.
    AttachableToModelDTO data = (AttachableToModelDTO) sourceNode.getAttribute("graphElementData");

    if (data instanceof CollateralAssetDTO) {
      resultNode = createAssetNode((CollateralAssetDTO) data, ctx, ruleFiringContext);
    } else if (data instanceof CollateralDTO) {
      resultNode = createCollateralNode((CollateralDTO) data, ctx, ruleFiringContext);
    } else if (data instanceof BasicLoanDTO) {
      resultNode = createLoanNode((BasicLoanDTO) data, ctx, ruleFiringContext);
    } else {
      throw new BaseException("Unknown node type!");
    }

    // State is taken from the source node, not from the DTO, so the snapshot mirrors the graph's
    // current marking.
    resultNode.state = (AllocationGraphElement.State) sourceNode.getAttribute("state");
    // Row index set by the graph organizer, kept so the snapshot node holds its vertical position.
    resultNode.yIdx = (Integer) sourceNode.getAttribute("graph_organizer_y_idx");

    @SuppressWarnings("unchecked")
    List<String> classes = (List<String>) sourceNode.getAttribute("classes");
    // Source classes are appended after those the builder added, so a node can carry both, for
    // example "grey" plus its own classes; a null or empty list adds nothing.
    if (classes != null && !classes.isEmpty()) {
      resultNode.classes.addAll(classes);
    }

    return resultNode;
  }

  /**
   * No permission checks apply to asset rows. Fixed assets show base and realizable value,
   * floating assets show ceiling type, limit percentage and fixed limit, and both show the haircut
   * when it is set.
   */
  private SnapshotGraphNode<CollateralAssetDTO> createAssetNode(CollateralAssetDTO asset, MethodExecutionContext ctx, RuleFiringContextImpl ruleFiringContext) {
    // The user is fetched on every call only to get the language code for label lookups; the
    // collateral and loan builders do the same.
    UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
    User user = userManager.findUserById(ctx.getUserId());
    String languageCode = user.getLanguageCode();

    String baseValue = universalLanguageManager.getValue("cscollateral/CollateralAssetGen/baseValue", languageCode);
    String ceilingType = universalLanguageManager.getValue("cscollateral/CollateralAssetGen/ceilingType", languageCode);
    String limitPercentage = universalLanguageManager.getValue("cscollateral/CollateralAssetGen/limitPercentage", languageCode);
    String limitFixedAmount = universalLanguageManager.getValue("cscollateral/CollateralAssetGen/limitFixedAmount", languageCode);
    String realizableValueBCCY = universalLanguageManager.getValue("cscollateral/CollateralAssetGen/realizableValue", languageCode);
    String actualHaircut = universalLanguageManager.getValue("cscollateral/CollateralAssetGen/actualHaircut", languageCode);

    String template = "<table>";

    // Heading row spanning both columns: the localized name of the asset's collateral code within
    // the CBCOL_CollateralCode code base.
    template += "<tr><td colspan=\"2\">" + StringEscapeUtils.escapeXml(codeElement(asset.getCollateralTypeSettings().getCollateralCode(), "CBCOL_CollateralCode", languageCode)) + "</td></tr>";

    if (!asset.isFloating() && asset.getBaseValue() != null) {
      template += "<tr><td>" + StringEscapeUtils.escapeXml(baseValue) + "</td><td class=\"pull-right\">" + StringEscapeUtils.escapeXml(NullSafeBigDecimalMethod.format(asset.getBaseValue()) + " " + asset.getCurrency()) + "</td></tr>";
    }

    if (asset.isFloating()) {
      if (asset.getCeilingType() != null) {
        template += "<tr><td>" + StringEscapeUtils.escapeXml(ceilingType) + "</td><td class=\"pull-right\">" + StringEscapeUtils.escapeXml(asset.getCeilingType()) + "</td></tr>";
      }
      if (asset.getLimitPercentage() != null) {
        // The percentage is scaled by 100 before formatting, so a stored 0.25 becomes 25 and is
        // shown with a % sign; the haircut row below does the same.
        template += "<tr><td>" + StringEscapeUtils.escapeXml(limitPercentage) + "</td><td class=\"pull-right\">" + StringEscapeUtils.escapeXml(NullSafeBigDecimalMethod.format(NullSafeBigDecimalMethod.multiple(asset.getLimitPercentage(), NullSafeBigDecimalMethod.HUNDRED)) + " %") + "</td></tr>";
      }
      if (asset.getLimitFixedAmount() != null) {
        template += "<tr><td>" + StringEscapeUtils.escapeXml(limitFixedAmount) + "</td><td class=\"pull-right\">" + StringEscapeUtils.escapeXml(NullSafeBigDecimalMethod.format(asset.getLimitFixedAmount()) + " " + asset.getCurrency()) + "</td></tr>";
      }
    }

    if (asset.getActualHaircut() != null) {
      template += "<tr><td>" + StringEscapeUtils.escapeXml(actualHaircut) + "</td><td class=\"pull-right\">" + StringEscapeUtils.escapeXml(NullSafeBigDecimalMethod.format(NullSafeBigDecimalMethod.multiple(asset.getActualHaircut(), NullSafeBigDecimalMethod.HUNDRED)) + " %") + "</td></tr>";
    }

    if (!asset.isFloating() && asset.getRealizableValue() != null) {
      template += "<tr><td>" + StringEscapeUtils.escapeXml(realizableValueBCCY) + "</td><td class=\"pull-right\">" + StringEscapeUtils.escapeXml(NullSafeBigDecimalMethod.format(asset.getRealizableValue()) + " " + asset.getCurrency()) + "</td></tr>";
    }

    template += "</table>";

    // The element id is derived from the asset id through GraphElement.ASSET, and the table markup
    // becomes the node's label.
    SnapshotGraphNode<CollateralAssetDTO> node = new SnapshotGraphNode<>(GraphElement.ASSET.getElementId(asset.getId()), template, asset);

    AssetAllocationResultDTO actualResult = asset.getActualResult();
    // An asset with no actual result is marked grey; otherwise an availability percentage is added
    // for non-floating assets with a realizable value.
    if (null != actualResult) {

      if (asset.getRealizableValue() != null) {
        if (!asset.isFloating()) {
          String availableUniv = universalLanguageManager.getValue("cscollateral/available", languageCode);
          // Availability is the residual value against realizable plus residual, scaled to
          // percent: residual 400 and realizable 600 give 400 over 1000, shown as 40 %.
          BigDecimal availableValue = NullSafeBigDecimalMethod.divideAndMultiple100(actualResult.getResidualValue(), NullSafeBigDecimalMethod.add(asset.getRealizableValue(), actualResult.getResidualValue()));
          node.itemInfo.put(availableUniv, NullSafeBigDecimalMethod.format(availableValue) + " %");

          // Any positive availability marks the asset green; 0 % leaves it without that class.
          if (availableValue.compareTo(BigDecimal.ZERO) > 0) {
            node.classes.add("green");
          }
        }
      }
    } else {
      node.classes.add("grey");
    }

    return node;
  }

  /**
   * The table always has three rows: agreement number, fixed limit and allocated value. Each is
   * checked against the matching Collateral field using the DTO's aggregated attributes XML. Item
   * info is added only when an allocation result exists.
   */
  private SnapshotGraphNode<CollateralDTO> createCollateralNode(CollateralDTO collateral, MethodExecutionContext ctx, RuleFiringContextImpl ruleFiringContext) {

    UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
    User user = userManager.findUserById(ctx.getUserId());

    String limit = universalLanguageManager.getValue("cscollateral/CollateralGen/limitFixedAmount", user.getLanguageCode());
    String agreementNumber = universalLanguageManager.getValue("cscollateral/CollateralGen/agreementNumber", user.getLanguageCode());

    String noPermission = universalLanguageManager.getValue("cscollateral/noPermission", user.getLanguageCode());

    Boolean hasRightLimitFix = permissionManager.hasRightField(Collateral.class, "limitFixedAmount", collateral.getAggregatedAttributesXml(), ruleFiringContext);

    Boolean hasRightAggrementNumber = permissionManager.hasRightField(Collateral.class, "agreementNumber", collateral.getAggregatedAttributesXml(), ruleFiringContext);

    // This label is fetched by universal-language id and then by language, and it serves both the
    // table row and the item info key below.
    String allocatedValueUniv = universalLanguageManager.getValueByLang(universalLanguageManager.getUniversalLanguageById("cscollateral/allocatedValue"), user.getLanguageCode());

    CollateralAllocationResultDTO actualResult = collateral.getActualResult();

    String template = "<table>";

    template += "<tr><td>" + StringEscapeUtils.escapeXml(agreementNumber) + "</td><td class=\"pull-right\">"
        + StringEscapeUtils.escapeXml(hasRightAggrementNumber ? ifNull(collateral.getAgreementNumber(), "") : noPermission) + "</td></tr>";
    // The currency is appended only when a fixed limit exists, so a missing limit never shows a
    // bare currency code.
    template += "<tr><td>" + StringEscapeUtils.escapeXml(limit) + "</td><td class=\"pull-right\">" + StringEscapeUtils.escapeXml(
        hasRightLimitFix ? (NullSafeBigDecimalMethod.format(collateral.getLimitFixedAmount()) + " "
            + (collateral.getLimitFixedAmount() == null ? "" : ifNull(collateral.getCurrency(), ""))) : noPermission)
        + "</td></tr>";
    // Without an allocation result the allocated-value cell stays empty; with one, the
    // allocatedValue field right decides between amount and the noPermission text.
    template += "<tr><td>" + StringEscapeUtils.escapeXml(allocatedValueUniv) + "</td><td class=\"pull-right\">"
        + (actualResult == null ? "" : StringEscapeUtils.escapeXml(permissionManager.hasRightField(Collateral.class, "allocatedValue", collateral.getAggregatedAttributesXml(), ruleFiringContext)
            ? (NullSafeBigDecimalMethod.format(actualResult.getAllocatedValue()) + " " + collateral.getCurrency()) : noPermission)) + "</td></tr>";
    template += "</table>";

    SnapshotGraphNode<CollateralDTO> node = new SnapshotGraphNode<>(GraphElement.COLLATERAL.getElementId(collateral.getId()), template, collateral);

    // A grey node is returned early, so the descriptor and item info steps below run only for
    // collaterals that have an allocation result.
    if (null == actualResult) {
      node.classes.add("grey");
      return node;
    }

    // The acceptable-value label is the display name of the result descriptor's "acceptableValue"
    // item, localized for the user.
    BusinessEntityDescriptorItem acceptableValue = beBusinessEntityManager.getBusinessEntityItemEntity(actualResult.getBusinessEntityDescriptorId(), "acceptableValue");
    beBusinessEntityManager.getBusinessEntityItemEntity(actualResult.getBusinessEntityDescriptorId(), "allocatedValue");
    String acceptableValueUniv = universalLanguageManager.getValueByLang(universalLanguageManager.getUniversalLanguageById(acceptableValue.getDisplayNameUniv()), user.getLanguageCode());
    node.itemInfo.put(acceptableValueUniv, NullSafeBigDecimalMethod.format(actualResult.getAcceptableValue()) + " " + collateral.getCurrency());

    // The allocatedValue right is checked again here for the item info entry, which mirrors the
    // table row.
    Boolean hasAllocatedValue = permissionManager.hasRightField(Collateral.class, "allocatedValue", collateral.getAggregatedAttributesXml(), ruleFiringContext);
    node.itemInfo.put(allocatedValueUniv, hasAllocatedValue ? (NullSafeBigDecimalMethod.format(actualResult.getAllocatedValue()) + " " + collateral.getCurrency()) : noPermission);

    return node;
  }

  /**
   * Rows appear only for non-null DTO values. One aggregated-XML right guards agreement number,
   * name, limit, risk and the coverage info. Loan number and overdraft dates use field-level
   * rights, and the main debtor row has no check.
   */
  private SnapshotGraphNode<BasicLoanDTO> createLoanNode(BasicLoanDTO loan, MethodExecutionContext ctx, RuleFiringContextImpl ruleFiringContext) {

    UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
    User user = userManager.findUserById(ctx.getUserId());

    String loanNumber = universalLanguageManager.getValue("cscollateral/BasicLoanGen/loanNumber", user.getLanguageCode());
    String loanName = universalLanguageManager.getValue("cscollateral/BasicLoanGen/loanName", user.getLanguageCode());
    String riskValue = universalLanguageManager.getValue("cscollateral/BasicLoanGen/riskValue", user.getLanguageCode());
    String agreementNumber = universalLanguageManager.getValue("cscollateral/BasicLoanGen/loanAgreementNumber", user.getLanguageCode());
    String noPermission = universalLanguageManager.getValue("cscollateral/noPermission", user.getLanguageCode());

    Boolean hasRight = permissionManager.hasRightAggregatedXML(loan.getAggregatedAttributesXml(), ruleFiringContext);

    String mainDebtor = universalLanguageManager.getValue("cscollateral/BasicLoanGen/mainDebtor", user.getLanguageCode());

    String limitValue = universalLanguageManager.getValue("cscollateral/BasicLoan/limitValue", user.getLanguageCode());
    universalLanguageManager.getValue("cscollateral/BasicLoan/currency", user.getLanguageCode());
    String validFrom = universalLanguageManager.getValue("cscollateral/BasicLoan/validFrom", user.getLanguageCode());
    String validTo = universalLanguageManager.getValue("cscollateral/BasicLoan/validTo", user.getLanguageCode());

    // The day date format comes from application properties; the formatter is created per call, so
    // it is never shared between invocations.
    String dateFormat = ApplicationProperties.getProperty("date_format_day");
    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);

    String template = "<table>";

    if (loan.getLogicalProductCode() != null) {
      try {
        template += "<tr><td colspan=\"2\">" + StringEscapeUtils.escapeXml(codeElement(loan.getLogicalProductCode(), "CBCOL_LogicalProduct", user.getLanguageCode())) + "</td></tr>";
      } catch (Exception e) {
        // the product row is left out when its code element cannot be resolved
      }
    }

    if (loan.getLoanAgreementNumber() != null) {
      template += "<tr><td>" + StringEscapeUtils.escapeXml(agreementNumber) + "</td><td class=\"pull-right\">" + StringEscapeUtils.escapeXml(hasRight ? loan.getLoanAgreementNumber() : (noPermission)) + "</td></tr>";
    }

    if (loan.getLoanNumber() != null) {
      String number = ifNull(loan.getLoanNumber(), "");
      template += "<tr><td>" + StringEscapeUtils.escapeXml(loanNumber) + "</td><td class=\"pull-right\">"
          + StringEscapeUtils.escapeXml((permissionManager.hasRightField(BasicLoan.class, "loanNumber", loan.getAggregatedAttributesXml(), ruleFiringContext) ? number : noPermission)) + "</td></tr>";
    }

    if (loan.getLoanName() != null) {
      template += "<tr><td>" + StringEscapeUtils.escapeXml(loanName) + "</td><td class=\"pull-right\">" + StringEscapeUtils.escapeXml(hasRight ? loan.getLoanName() : noPermission) + "</td></tr>";
    }

    // The DTO's own debtor description wins; only when it is null is the partner manager asked.
    if (loan.getMainDebtorCluid() != null) {
      String description = "";
      try {
        description = (loan.getMainDebtorDescription() != null) ? loan.getMainDebtorDescription() : partnerManager.getPartner(loan.getMainDebtorCluid()).getDescription();
      } catch (NullPointerException e) {
        logger.warn("Partner already removed with cluid {}", loan.getMainDebtorCluid());
        description = "N/A";
      }

      template += "<tr><td>" + StringEscapeUtils.escapeXml(mainDebtor) + "</td><td class=\"pull-right\">" + StringEscapeUtils.escapeXml(description) + "</td></tr>";
    }

    if (loan.getCurrentLimit() != null) {
      template += "<tr><td>" + StringEscapeUtils.escapeXml(limitValue) + "</td><td class=\"pull-right\">" + StringEscapeUtils.escapeXml(hasRight ? (NullSafeBigDecimalMethod.format(loan.getCurrentLimit()) + " " + loan.getCurrency()) : noPermission) + "</td></tr>";
    }

    if (loan.getRiskValue() != null) {
      template += "<tr><td>" + StringEscapeUtils.escapeXml(riskValue) + "</td><td class=\"pull-right\">" + StringEscapeUtils.escapeXml(hasRight ? (NullSafeBigDecimalMethod.format(loan.getRiskValue()) + " " + loan.getCurrency()) : noPermission) + "</td></tr>";
    }

    // Validity dates are added only for overdrafts, each guarded by its own BasicLoan field right
    // and formatted with the day format.
    if (loan.instanceOf(Overdraft.class)) {
      if (loan.getOvdValidFrom() != null) {
        template += "<tr><td>" + StringEscapeUtils.escapeXml(validFrom) + "</td><td class=\"pull-right\">" + StringEscapeUtils
            .escapeXml((permissionManager.hasRightField(BasicLoan.class, "ovdValidFrom", loan.getAggregatedAttributesXml(), ruleFiringContext) ? sdf.format(loan.getOvdValidFrom()) : noPermission))
            + "</td></tr>";
      }

      if (loan.getOvdValidTo() != null) {
        template += "<tr><td>" + StringEscapeUtils.escapeXml(validTo) + "</td><td class=\"pull-right\">" + StringEscapeUtils
            .escapeXml(permissionManager.hasRightField(BasicLoan.class, "ovdValidTo", loan.getAggregatedAttributesXml(), ruleFiringContext) ? sdf.format(loan.getOvdValidTo()) : noPermission) + "</td></tr>";
      }
    }

    template += "</table>";

    // Loans whose descriptor id equals the MultiPurposeLine descriptor get MPL element ids; all
    // others, including a null descriptor id, get LOAN ids.
    GraphElement element = CSCollateralModuleConstant.getDescriptorId(MultiPurposeLine.class).equals(loan.getBusinessEntityDescriptorId()) ? GraphElement.MPL : GraphElement.LOAN;

    SnapshotGraphNode<BasicLoanDTO> node = new SnapshotGraphNode<>(element.getElementId(loan.getId()), template, loan);

    LoanAllocationResultDTO actualResult = loan.getActualResult();
    // A loan without an allocation result is marked grey and gets no coverage information.
    if (null == actualResult) {
      node.classes.add("grey");
      return node;
    }

    // The covered-risk label is the display name of the result descriptor's "coveredRiskValue"
    // item, localized for the user.
    BusinessEntityDescriptorItem coveredRiskValueDescriptorItem = beBusinessEntityManager.getBusinessEntityItemEntity(actualResult.getBusinessEntityDescriptorId(), "coveredRiskValue");
    String coveredRiskValueUniv = universalLanguageManager.getValueByLang(universalLanguageManager.getUniversalLanguageById(coveredRiskValueDescriptorItem.getDisplayNameUniv()), user.getLanguageCode());

    String coverageUniv = universalLanguageManager.getValue("cscollateral/coverage", user.getLanguageCode());

    // Covered risk is shown in the result's loan currency rather than the DTO's currency.
    node.itemInfo.put(
        coveredRiskValueUniv, hasRight ? (NullSafeBigDecimalMethod.format(actualResult.getCoveredRiskValue()) + " " + actualResult.getLoanCurrency()) : noPermission
    );

    // Coverage is covered risk against covered plus uncovered risk, scaled to percent: covered 750
    // and uncovered 250 give 75 %.
    BigDecimal coverageAmount = NullSafeBigDecimalMethod.divideAndMultiple100(actualResult.getCoveredRiskValue(), 
      NullSafeBigDecimalMethod.add(actualResult.getCoveredRiskValue(), actualResult.getUncoveredRiskValue())
    );
    
    node.itemInfo.put(
        coverageUniv, hasRight ? (NullSafeBigDecimalMethod.format(coverageAmount) + " %") : noPermission
    );

    // Coverage below 100 % marks the loan orange, for example 75 %; exactly 100 % leaves it
    // unmarked. The class is set whether or not the user may see the figure.
    if (coverageAmount.compareTo(NullSafeBigDecimalMethod.HUNDRED) < 0) {
      node.classes.add("orange");
    }

    return node;
  }

  /**
   * Both endpoints are rebuilt through convertNode, so an edge carries its own node instances,
   * label lookups and permission checks. Any exception from a node conversion aborts the edge
   * conversion.
   */
  @Override
  public AllocationGraphEdge convertEdge(Edge edge, MethodExecutionContext ctx, RuleFiringContextImpl ruleFiringContext) {
    AllocationGraphEdge allocationGraphEdge = new AllocationGraphEdge(
        edge.getId(),
        convertNode(edge.getNode0(), ctx, ruleFiringContext, null),
        convertNode(edge.getNode1(), ctx, ruleFiringContext, null)
    );
    // Only the edge state is copied from the source edge; the id comes from the graphstream edge.
    allocationGraphEdge.state = (AllocationGraphElement.State) edge.getAttribute("state");
    return allocationGraphEdge;
  }

  /**
   * Builds the code base id by prefixing "cscollateral/", finds the element by code and localizes
   * its display name key. Failures propagate to the caller, and only the loan builder catches
   * them.
   */
  private String codeElement(String codeElementId, String codeBaseCode, String lang) {
    return universalLanguageManager.getValue(codeListManager.getCodeElementByCodeBaseIdAndCodeElementCode("cscollateral/" + codeBaseCode, codeElementId).getDisplayNameUniv(), lang);
  }

  /**
   * Gives the fallback for null values so escaped cells never contain null strings.
   */
  private String ifNull(String value, String ifNullValue) {
    return (value == null) ? ifNullValue : value;
  }

}
