/*
 * Turns the nodes and edges of a graphstream allocation graph into AllocationGraphNode and
 * AllocationGraphEdge objects for display. convertNode reads the domain object stored under
 * "graphElementData" and dispatches on its type to one of three createNode overloads. Each
 * overload builds an HTML table in the user's language and adds item info, CSS classes and
 * modeling toolbar buttons. convertNode then copies neighbour links, state, vertical index and
 * delete flag from the node's attributes. Most displayed fields are checked through
 * permissionManager and replaced by the localized no-permission text when the right is missing.
 * convertEdge wraps an edge together with its already converted end nodes and picks context-menu
 * labels from the edge state.
 */
package cz.talberia.colmanejb.allocation.graph;

import com.google.common.collect.Lists;

import cz.talberia.colman.model.allocation.AssetAllocationResult;
import cz.talberia.colman.model.allocation.CollateralAllocationResult;
import cz.talberia.colman.model.allocation.LoanAllocationResult;
import cz.talberia.colman.model.allocation.graph.GraphElement;
import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.collateralsandassets.realestate.FunctionalUnit;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.loan.MultiPurposeLine;
import cz.talberia.colman.model.loan.Overdraft;
import cz.talberia.colman.model.modeling.AttachableToModel;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.util.NullSafeBigDecimalMethod;
import cz.talberia.colmanapi.CollateralManager;
import cz.talberia.colmanapi.allocation.AllocationResultProvider;
import cz.talberia.colmanapi.allocation.graph.AllocationGraphElementConverter;
import cz.talberia.colmanapi.asset.CollateralAssetManager;
import cz.talberia.colmanapi.description.AssetDescriptionManager;
import cz.talberia.colmanapi.graph.shared.AllocationGraphEdge;
import cz.talberia.colmanapi.graph.shared.AllocationGraphElement.State;
import cz.talberia.colmanapi.graph.shared.AllocationGraphNode;
import cz.talberia.colmanapi.graph.shared.ModelingNodeToolbarAction;
import cz.talberia.colmanapi.graph.shared.ModelingNodeToolbarButton;
import cz.talberia.colmanapi.modeling.ChangeItemManager;
import cz.talberia.colmanapi.modeling.ModelingManager;
import cz.talberia.colmanapi.permission.PermissionManager;

import hu.appello.webdp.api.businessentity.BusinessEntityManager;
import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.statemachine.StateMachineManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.api.user.UserManager;
import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.rule.RuleFiringContextImpl;
import hu.appello.webdp.model.user.User;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.BaseException;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.lang3.BooleanUtils;
import org.graphstream.graph.Edge;
import org.graphstream.graph.Node;
import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.commons.lang3.StringEscapeUtils.escapeXml;

/**
 * Converter z grafovych elementu do AllocationGraph elementu
 */
@Stateless
public class AllocationGraphElementConverterBean extends AbstractManager implements AllocationGraphElementConverter {

    private static final Logger logger = LoggerFactory.getLogger(AllocationGraphElementConverterBean.class);
    
    /**
     * Maximum displayed length of a word or short name. Truncation keeps 27 characters and appends
     * "...", so a truncated value is exactly 30 characters long. breakAssetName also uses it as
     * the minimum distance between line breaks.
     */
    private static final int LONG_WORD_TRUNCATE_THRESHOLD = 30;
    
    /**
     * Resolves descriptor items of an allocation result, whose display names label the allocated,
     * acceptable and covered-risk values.
     */
    @EJB
    private BusinessEntityManager businessEntityManager;

    /**
     * Reloads assets and loans by id before they are rendered; its entity manager is also used to
     * detach the reloaded loan.
     */
    @EJB
    private CrudManager crudManager;
    
    /**
     * Every visible label is looked up here by key and by the current user's language code.
     */
    @EJB
    private UniversalLanguageManager universalLanguageManager;

    /**
     * Used only by codeElement to turn a logical product code into its localized display name.
     */
    @EJB
    private CodeListManager codeListManager;

    @EJB 
    private ChangeItemManager changeItemManager;
    
    /**
     * Decides per field, per web method or per aggregated XML whether a value is shown or replaced
     * by the no-permission text, and whether toolbar buttons appear.
     */
    @EJB
    private PermissionManager permissionManager;
    
    /**
     * Supplies the partner of a modeling, applies modelled changes to a loan and checks the
     * mark-for-termination precondition.
     */
    @EJB
    private ModelingManager modelingManager;
    
    @EJB
    private CollateralAssetManager collateralAssetManager;

    @EJB
    private CollateralManager collateralManager;

    /**
     * Lists the transitions currently enabled for a collateral; this decides whether the
     * activate-termination button is offered.
     */
    @EJB
    private StateMachineManager stateMachineManager;
    
    /**
     * Receives a node prepared by the graph builder, which must carry "graphElementData",
     * "currentModeling", "state", "graph_organizer_y_idx", "delete_enabled" and a non-null
     * "classes" list. The casts below assume these attributes hold the expected types; otherwise a
     * ClassCastException is thrown. The multipurpose-line branch is tested before the BasicLoan
     * branch, so it wins for any object that matches both.
     */
    @Override
    public AllocationGraphNode convertNode(Node node, MethodExecutionContext ctx, RuleFiringContextImpl ruleFiringContext, Set<Long> collateralsAfterPreactivated, AllocationResultProvider allocationResultProvider) {
        AllocationGraphNode allocationGraphNode;
        Object graphElementData = node.getAttribute("graphElementData");
        // The modeling may be null when the graph shows live data rather than a modeling. It is
        // set on the entity before createNode because every createNode overload reads
        // getCurrentModeling to decide buttons and what to pass to the allocation result provider.
        ModelingEntity currentModeling = node.getAttribute("currentModeling");
        
        if (graphElementData instanceof MultiPurposeLine) {
            MultiPurposeLine mpl = (MultiPurposeLine) graphElementData;
            mpl.setCurrentModeling(currentModeling);
            allocationGraphNode = createNode(mpl, ctx, ruleFiringContext, allocationResultProvider);
            allocationGraphNode.dataAttributes.put("loan-id", mpl.getLoanNumber());
        } else if (graphElementData instanceof BasicLoan) {
            BasicLoan loan = (BasicLoan) graphElementData;
            loan.setCurrentModeling(currentModeling);
            allocationGraphNode = createNode(loan, ctx, ruleFiringContext, allocationResultProvider);
            allocationGraphNode.dataAttributes.put("loan-id", loan.getLoanNumber());
        } else if (graphElementData instanceof Collateral) {
            Collateral collateral = (Collateral) graphElementData;
            collateral.setCurrentModeling(currentModeling);
            allocationGraphNode = createNode(collateral, ctx, ruleFiringContext, allocationResultProvider);
            // The crossed flag is a Boolean attribute; BooleanUtils.isTrue treats a missing
            // attribute as false.
            allocationGraphNode.crossed = BooleanUtils.isTrue((Boolean) node.getAttribute("IS_CROSSED"));
            allocationGraphNode.synched = collateral.getSynchronizationCollateral();
            allocationGraphNode.dataAttributes.put("collateral-id", collateral.getCollateralID());
        } else if (graphElementData instanceof CollateralAsset) {
            CollateralAsset collateralAsset = (CollateralAsset) graphElementData;
            collateralAsset.setCurrentModeling(currentModeling);
            allocationGraphNode = createNode(collateralAsset, ctx, collateralsAfterPreactivated, ruleFiringContext, allocationResultProvider);
            allocationGraphNode.dataAttributes.put("asset-id", collateralAsset.getAssetId());
        } else {
            // Any other data type aborts the whole conversion instead of producing a partial node.
            throw new BaseException("Unknown node type!");
        }
        // Adds the loan-links, collateral-links and asset-links data attributes after the
        // type-specific id attribute has been put in the same map.
        setLinksDataAttributes(node, allocationGraphNode.dataAttributes);
        allocationGraphNode.state = (State) node.getAttribute("state");
        allocationGraphNode.yIdx = (Integer) node.getAttribute("graph_organizer_y_idx");
        allocationGraphNode.deleteEnabled = (Boolean) node.getAttribute("delete_enabled");
        // These two checks run after the stored state is copied, so a loan modified in the
        // modeling or a collateral marked for termination is shown as MODIFIED whatever the
        // "state" attribute held.
        if (graphElementData instanceof BasicLoan && ((BasicLoan) graphElementData).isModifiedInModeling()) {
            allocationGraphNode.state = State.MODIFIED;
        }
        if (graphElementData instanceof Collateral && ((Collateral) graphElementData).isMarkedForTermination()) {
            allocationGraphNode.state = State.MODIFIED;
        }

        // Graph-level classes are appended after those that createNode added, such as "red",
        // "grey" or "green", so both sets end up on the node.
        List<String> classes = node.getAttribute("classes");
        for (String cls : classes) {
            allocationGraphNode.classes.add(cls);
        }

        return allocationGraphNode;
    }

    /**
     * Collects the ids of neighbouring loans, collaterals and assets into comma-separated lists,
     * grouped by type. Example: a collateral linked to loans L1 and L2 first builds "L1, L2, ",
     * and the last two characters are then cut to give "L1, L2". Parallel edges to the same
     * neighbour repeat its id. An attribute is written only when its list is non-empty, so a node
     * without loan neighbours has no "loan-links" key.
     */
    private void setLinksDataAttributes(Node node, Map<String, String> dataAttributes) {
        String loanLinks = "";
        String collateralLinks = "";
        String assetLinks = "";
        for (Edge edge : node.getEachEdge()) {
            Node opposite = edge.getOpposite(node);
            Object oppositeElement = opposite.getAttribute("graphElementData");
            // The opposite != node test leaves out self-loops, whose opposite end is the node
            // itself.
            if (opposite != node && oppositeElement instanceof BasicLoan) {
                loanLinks += ((BasicLoan) oppositeElement).getLoanNumber() + ", ";
            }
            if (opposite != node && oppositeElement instanceof Collateral) {
                collateralLinks += ((Collateral) oppositeElement).getCollateralID() + ", ";
            }
            if (opposite != node && oppositeElement instanceof CollateralAsset) {
                assetLinks += ((CollateralAsset) oppositeElement).getAssetId() + ", ";
            }          
        }
        loanLinks = !loanLinks.isEmpty() ? loanLinks.substring(0, loanLinks.length() - 2) : "";
        collateralLinks = !collateralLinks.isEmpty() ? collateralLinks.substring(0, collateralLinks.length() - 2) : "";
        assetLinks = !assetLinks.isEmpty() ? assetLinks.substring(0, assetLinks.length() - 2) : "";

        if (!loanLinks.isEmpty()) {
            dataAttributes.put("loan-links", loanLinks);
        }
        if (!collateralLinks.isEmpty()) {
            dataAttributes.put("collateral-links", collateralLinks);
        }
        if (!assetLinks.isEmpty()) {
            dataAttributes.put("asset-links", assetLinks);                            
        }
    }

    /**
     * Builds an HTML-escaped, multi-line version of a name for the item info. First it breaks
     * before every ", LV" and keeps the comma at the end of the line: "Parcel 12, LV 345, LV 678"
     * becomes "Parcel 12,<br>LV 345,<br>LV 678". Each piece is escaped on its own, so the inserted
     * "<br>" stays markup while the text itself is escaped. A null name returns null.
     */
    private String breakAssetName(String assetName) {
        if (assetName == null) {
            return null;
        }
        String result = "";
        while (assetName.contains(", LV")) {
            result += escapeXml(assetName.substring(0,assetName.indexOf(", LV") + 1).trim()) + "<br>";
            assetName = assetName.substring(assetName.indexOf(", LV") + 1).trim();
        }
        String rest = assetName.trim();
        StringBuilder sb = new StringBuilder();
        int start = 0;
        int i = 0;
        // Wraps the remainder only at spaces, so words are never split. The search for the next
        // space starts 30 characters after the previous break, which makes every line at least 29
        // characters long. Example: for a 40-character text with spaces at 10, 25 and 33, the
        // search starts at 30 and finds 33. Characters 0 to 32 become one line, and the search
        // from 63 finds nothing, so the remaining 6 characters become the last line.
        while ((i = rest.indexOf(" ", i + LONG_WORD_TRUNCATE_THRESHOLD)) != -1) {
            sb.append(escapeXml(rest.substring(start, i))).append("<br>");
            start = i + 1;
        }
        sb.append(escapeXml(rest.substring(start)));
        result += sb.toString();
        return result;
    }
    
    /**
     * Reloads the asset through crudManager and renders a table with the type code, name, values
     * and haircut. It then adds availability info and colour classes from the allocation result,
     * plus a copy button when a modeling allows it. The modeling is saved before the reload and
     * set again on the reloaded instance because later steps read it from there.
     */
    private AllocationGraphNode createNode(CollateralAsset asset, MethodExecutionContext ctx, Set<Long> collateralsAfterPreactivated, RuleFiringContextImpl ruleFiringContext, AllocationResultProvider allocationResultProvider) {
        UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
        User user = userManager.findUserById(ctx.getUserId());
        String lang = user.getLanguageCode();
        String assetNameUniv = universalLanguageManager.getValue("cscollateral/CollateralAssetGen/assetName", lang);
        String baseValue = universalLanguageManager.getValue("cscollateral/CollateralAssetGen/baseValue", lang);
        String ceilingType = universalLanguageManager.getValue("cscollateral/CollateralAssetGen/ceilingType", lang);
        String limitPercentage = universalLanguageManager.getValue("cscollateral/CollateralAssetGen/limitPercentage", lang);
        String limitFixedAmount = universalLanguageManager.getValue("cscollateral/CollateralAssetGen/limitFixedAmount", lang);
        String realizableValueBCCY = universalLanguageManager.getValue("cscollateral/CollateralAssetGen/realizableValue", lang);
        String actualHaircut = universalLanguageManager.getValue("cscollateral/CollateralAssetGen/actualHaircut", lang);
        String noPermission = universalLanguageManager.getValue("cscollateral/noPermission", lang);
        
        ModelingEntity currentModeling = asset.getCurrentModeling();
        asset = crudManager.find(CollateralAsset.class, asset.getId());
        asset.setCurrentModeling(currentModeling);
        String template = "<table>";
        String code = asset.getCollateralTypeSettings().getCollateralCode();
        // Only the language code "cz" gets the Czech code description; any other language gets the
        // English one.
        String codeDesc = lang.equals("cz") ? asset.getCollateralTypeSettings().getCodeFormDescription() : asset.getCollateralTypeSettings().getCodeFormDescriptionEN(); 
        template += "<tr><td colspan=\"2\">" + escapeXml(String.format("%s - %s", code, codeDesc)) + "</td></tr>";
        // The reloaded asset may be a Hibernate proxy of the base class, which would fail the
        // FunctionalUnit instanceof check, so the real implementation is used for the type test
        // and the name.
        CollateralAsset unproxiedAsset = unproxy(asset);
        
        String assetName = "";
        String assetDescription = "";
        if (unproxiedAsset instanceof FunctionalUnit) {
            AssetDescriptionManager assetDescriptionManager = EJBHelper.getInstance().getEjb(AssetDescriptionManager.class);
            // For functional units the name is built from the property certificates. The
            // collection is initialized first so that it is loaded before the description manager
            // reads it.
            Set<PropertyCertificate> propertyCertificates = ((FunctionalUnit) unproxiedAsset).getPropertyCertificates();
            Hibernate.initialize(propertyCertificates);
            assetName = assetDescriptionManager.getPropertyCertificates(propertyCertificates);
        }
        if (unproxiedAsset.getAssetName() != null) {
            assetDescription = unproxiedAsset.getAssetName();
        }
        
        String assetNameShort = "";
        String assetDescriptionShort = "";
        String assetNameHTML = "";
        // The short name and short description together get a budget of 30 characters. A name
        // longer than 30, or of 27 or more characters when the sum exceeds 30, is cut to 27
        // characters plus "...", and the description is dropped. Example: a 20-character name with
        // a 25-character description sums to 45, so the description is cut to 27 - 20 = 7
        // characters plus "...", giving 30 in total. A name of 28 characters with no description
        // fits and is kept whole.
        if (assetName != null) {
            if (assetName.length() > LONG_WORD_TRUNCATE_THRESHOLD) {
                assetNameShort = assetName.substring(0, LONG_WORD_TRUNCATE_THRESHOLD - 3) + "...";
            } else if (assetName.length() + assetDescription.length() > LONG_WORD_TRUNCATE_THRESHOLD) {
                if (assetName.length() >= LONG_WORD_TRUNCATE_THRESHOLD - 3) {
                    assetNameShort = assetName.substring(0, LONG_WORD_TRUNCATE_THRESHOLD - 3) + "...";
                } else {
                    assetNameShort = assetName;
                    assetDescriptionShort = assetDescription.substring(0, LONG_WORD_TRUNCATE_THRESHOLD - 3 - assetName.length()) + "...";
                }
            } else {
                assetNameShort = assetName;
                assetDescriptionShort = assetDescription;
            }
            // The full, unshortened name and description for the item info are each wrapped by
            // breakAssetName and joined with "<br>" only when the name part is not empty.
            assetNameHTML = breakAssetName(assetName);
            
            if (!StringUtils.isEmpty(assetNameHTML)) {
                assetNameHTML += "<br>";
            }
            assetNameHTML += breakAssetName(assetDescription);
        }
        
        // Table row for the name: the short name and the short description go on separate lines,
        // and each is checked against the "assetNameUniv" field right.
        template += "<tr><td>" + escapeXml(assetNameUniv) + "</td><td class=\"pull-right\">";
        if (!StringUtils.isEmpty(assetNameShort)) {
            template += escapeXml(permissionManager.hasRightField(CollateralAsset.class, "assetNameUniv", asset.getAggregatedAttributesXml(), ruleFiringContext) ? assetNameShort : noPermission);
            if (!StringUtils.isEmpty(assetDescriptionShort)) {
                template += "<br>";
            }            
        }
        if (!StringUtils.isEmpty(assetDescriptionShort)) {
            template += escapeXml(permissionManager.hasRightField(CollateralAsset.class, "assetNameUniv", asset.getAggregatedAttributesXml(), ruleFiringContext) ? assetDescriptionShort : noPermission);
        }
        template += "</td></tr>";
        
        // Floating assets show ceiling type, limit percentage and fixed limit instead of the base
        // value; non-floating assets show the base value rounded to two decimals with the
        // currency.
        if (!asset.isFloatingAsset() && asset.getBaseValue() != null) {
            template += "<tr><td>" + escapeXml(baseValue) + "</td><td class=\"pull-right\">" + escapeXml(permissionManager.hasRightField(CollateralAsset.class, "baseValue", asset.getAggregatedAttributesXml(), ruleFiringContext) ? NullSafeBigDecimalMethod.format(NullSafeBigDecimalMethod.roundTo2Digits(asset.getBaseValue())) + " " + asset.getCurrency() : noPermission) + "</td></tr>";
        }
        if (asset.isFloatingAsset()) {
            if (asset.getCeilingType() != null) {
                template += "<tr><td>" + escapeXml(ceilingType) + "</td><td class=\"pull-right\">" + escapeXml(permissionManager.hasRightField(CollateralAsset.class, "ceilingType", asset.getAggregatedAttributesXml(), ruleFiringContext) ? asset.getCeilingType() : noPermission) + "</td></tr>";
            }
            if (asset.getLimitPercentage() != null) {
                // The limit percentage is stored as a fraction and multiplied by 100 before
                // display, so 0.125 becomes 12.5. The " %" suffix sits outside the permission
                // check and is appended to the no-permission text as well.
                template += "<tr><td>" + escapeXml(limitPercentage) + "</td><td class=\"pull-right\">" + escapeXml(permissionManager.hasRightField(CollateralAsset.class, "limitPercentage", asset.getAggregatedAttributesXml(), ruleFiringContext) ? NullSafeBigDecimalMethod.format(NullSafeBigDecimalMethod.multiple(asset.getLimitPercentage(), NullSafeBigDecimalMethod.HUNDRED, 3)) : noPermission) + " %</td></tr>";
            }
            if (asset.getLimitFixedAmount() != null) {
                template += "<tr><td>" + escapeXml(limitFixedAmount) + "</td><td class=\"pull-right\">" + escapeXml(permissionManager.hasRightField(CollateralAsset.class, "limitFixedAmount", asset.getAggregatedAttributesXml(), ruleFiringContext) ? NullSafeBigDecimalMethod.format(asset.getLimitFixedAmount()) + " " + asset.getCurrency() : noPermission) + "</td></tr>";
            }
        }
        if (asset.getActualHaircut() != null) {
            // The haircut is also a fraction; it is multiplied by 100 and rounded to a whole
            // number, so 0.25 is shown as 25 %.
            template += "<tr><td>" + escapeXml(actualHaircut) + "</td><td class=\"pull-right\">" + escapeXml(permissionManager.hasRightField(CollateralAsset.class, "actualHaircut", asset.getAggregatedAttributesXml(), ruleFiringContext) ? NullSafeBigDecimalMethod.format(NullSafeBigDecimalMethod.roundToWhole(NullSafeBigDecimalMethod.multiple(asset.getActualHaircut(), NullSafeBigDecimalMethod.HUNDRED))) : noPermission) + " %</td></tr>";
        }
        
        if (!asset.isFloatingAsset() && !asset.isFloatingAsset() && asset.getRealizableValue() != null) {
            template += "<tr><td>" + escapeXml(realizableValueBCCY) + "</td><td class=\"pull-right\">" + escapeXml(permissionManager.hasRightField(CollateralAsset.class, "realizableValue", asset.getAggregatedAttributesXml(), ruleFiringContext) ? NullSafeBigDecimalMethod.format(asset.getRealizableValue()) + " " + asset.getCurrency() : noPermission) + "</td></tr>";
        }
                    
        template += "</table>";
        // The node id comes from the ASSET graph element and the asset's database id; the asset
        // itself is attached for modeling.
        final AllocationGraphNode node = new AllocationGraphNode(GraphElement.ASSET.getElementId(asset.getId()), template, (AttachableToModel) asset);

        // Terminated assets are shown in red and returned early, so they get no availability info,
        // no name item info and no copy button.
        if (asset.isTerminated()) {
            node.classes.add("red");
            return node;
        }

        // Outside a modeling, the provider receives a freshly found entity; inside a modeling, it
        // receives the instance that carries the modeling.
        final AssetAllocationResult actualResult = allocationResultProvider.getActualResult(asset.getCurrentModeling() == null?find(CollateralAsset.class, asset.getId()):asset);
        if (null != actualResult) {
            if (asset.getRealizableValue() != null) {
                String availableUniv = universalLanguageManager.getValue("cscollateral/available", lang);
                // Available share = residual value divided by the realizable value of the result,
                // times 100. Example: a residual of 250000 against a realizable value of 1000000
                // gives 25, which is shown as "25 %", and the node turns green because 25 is above
                // zero. A residual of zero shows "0 %" without the green class. Floating assets
                // get neither the figure nor the colour.
                final BigDecimal availableValue = NullSafeBigDecimalMethod.divideAndMultiple100(actualResult.getResidualValue().setScale(6), actualResult.getRealizableValue());
                if (!asset.isFloatingAsset()) {
                    node.itemInfo.put(availableUniv, NullSafeBigDecimalMethod.format(NullSafeBigDecimalMethod.roundToWhole(availableValue)) + " %");

                    if (availableValue.compareTo(BigDecimal.ZERO) > 0) {
                        node.classes.add("green");
                    }
                }
            }
        } else {
            // A missing allocation result makes the node grey; the name info and the copy button
            // are still added below.
            node.classes.add("grey");
        }
        
        // assetNameHTML is added unescaped because breakAssetName has already escaped its parts
        // and its "<br>" tags must stay markup; only the no-permission text is escaped here.
        node.itemInfo.put(assetNameUniv, permissionManager.hasRightField(CollateralAsset.class, "assetNameUniv", asset.getAggregatedAttributesXml(), ruleFiringContext) ? assetNameHTML : escapeXml(noPermission));

        //pridani tlacitka pro kopii assetu v modelingu
        Partner modelingPartner = null;
        if (currentModeling != null) {
            modelingPartner = modelingManager.getPartner(currentModeling);
        }
        // The right is looked up under the modeling state plus "_createCopyAssetButtonRight", for
        // example "approved_createCopyAssetButtonRight". The state must also be one of "CREATED",
        // "proposed" or "approved", compared case-sensitively as written. None of these is
        // "activated", so the last constructor argument is true in every case that reaches the
        // button.
        if (currentModeling != null && modelingPartner != null && permissionManager.hasRightWebMethodAndAggregatedXML(ModelingEntity.class, currentModeling.getState() + "_createCopyAssetButtonRight", modelingPartner.getAggregatedAttributesXml(), ruleFiringContext) && ("CREATED".equals(currentModeling.getState()) || "proposed".equals(currentModeling.getState()) || "approved".equals(currentModeling.getState()))) {
            node.buttons.add(new ModelingNodeToolbarButton(ModelingNodeToolbarAction.COPY_ASSET, "copy-asset", universalLanguageManager.getValue("cscollateral/createCopyAsset", lang), !("activated".equals(currentModeling.getState()))));
        }

        return node;
    }
    
    /**
     * Returns the fallback when the value is null; used to keep nulls out of truncateLongWords and
     * the currency suffix.
     */
    private String ifNull(String value, String ifNullValue) {
        return value == null ? ifNullValue : value;
    }

    /**
     * Renders a collateral from the passed instance without reloading it. The table holds the
     * agreement number, the fixed limit for non-floating collaterals and the allocated value when
     * a result exists. The item info is labelled through the result's descriptor items. Modeling
     * buttons for activation, pending relations and termination are added depending on the
     * modeling state, the collateral state and the user's rights.
     */
    private AllocationGraphNode createNode(Collateral collateral, MethodExecutionContext ctx, RuleFiringContextImpl ruleFiringContext, AllocationResultProvider allocationResultProvider) {
        UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
        User user = userManager.findUserById(ctx.getUserId());
        String lang = user.getLanguageCode();
        String limit = universalLanguageManager.getValue("cscollateral/CollateralGen/limitFixedAmount", lang);
        String agreementNumber = universalLanguageManager.getValue("cscollateral/CollateralGen/agreementNumber", lang);
        String noPermission = universalLanguageManager.getValue("cscollateral/noPermission", lang);

        // As for assets, only a collateral outside any modeling is replaced by a freshly found
        // entity before the result lookup.
        final CollateralAllocationResult actualResult = allocationResultProvider.getActualResult(collateral.getCurrentModeling() == null?find(Collateral.class, collateral.getId()):collateral);
        String acceptableValueUniv = null;
        String allocatedValueUniv = null;
        String template = "<table>";
        template += "<tr><td>" + escapeXml(agreementNumber) + "</td><td class=\"pull-right\">" + escapeXml(permissionManager.hasRightField(Collateral.class, "agreementNumber", collateral.getAggregatedAttributesXml(), ruleFiringContext) ? truncateLongWords(ifNull(collateral.getAgreementNumber(), "")) : noPermission) + "</td></tr>";
        if (!collateral.isFloatingCollateral()) {
            // The currency is added only when a fixed limit exists, so a missing limit does not
            // leave a currency code standing alone.
            template += "<tr><td>" + escapeXml(limit) + "</td><td class=\"pull-right\">" + escapeXml(permissionManager.hasRightField(Collateral.class, "limitFixedAmount", collateral.getAggregatedAttributesXml(), ruleFiringContext) ? NullSafeBigDecimalMethod.format(collateral.getLimitFixedAmount()) + " " + (collateral.getLimitFixedAmount() == null ? "" : ifNull(collateral.getCurrency(), "")) : noPermission) + "</td></tr>";
        }
        if (actualResult != null) {        
            BusinessEntityDescriptorItem acceptableValue = businessEntityManager.getBusinessEntityItemEntity(actualResult.getBusinessEntityDescriptorId(), "acceptableValue");
            BusinessEntityDescriptorItem allocatedValue = businessEntityManager.getBusinessEntityItemEntity(actualResult.getBusinessEntityDescriptorId(), "allocatedValue");
            // The item-info labels come from the display names of the result descriptor's
            // "acceptableValue" and "allocatedValue" items, while the table row below uses the
            // fixed key "cscollateral/allocatedValue".
            acceptableValueUniv = universalLanguageManager.getValueByLang(universalLanguageManager.getUniversalLanguageById(acceptableValue.getDisplayNameUniv()), lang);
            allocatedValueUniv = universalLanguageManager.getValueByLang(universalLanguageManager.getUniversalLanguageById(allocatedValue.getDisplayNameUniv()), lang);

            String allocatedValueUniv2 = universalLanguageManager.getValueByLang(universalLanguageManager.getUniversalLanguageById("cscollateral/allocatedValue"), lang);
            template += "<tr><td>" + escapeXml(allocatedValueUniv2) + "</td><td class=\"pull-right\">" + escapeXml(permissionManager.hasRightField(Collateral.class, "allocatedValue", collateral.getAggregatedAttributesXml(), ruleFiringContext) ? NullSafeBigDecimalMethod.format(actualResult.getAllocatedValue()) + " " + collateral.getCurrency() : noPermission) + "</td></tr>";
        }
        template += "</table>";
        
        final AllocationGraphNode node = new AllocationGraphNode(GraphElement.COLLATERAL.getElementId(collateral.getId()), template, (AttachableToModel) collateral);

        // Terminated collaterals are shown in red and returned early, with no values in the item
        // info and no modeling buttons.
        if (collateral.isTerminated()) {
            node.classes.add("red");
            return node;
        }
        if (actualResult != null) {
            node.itemInfo.put(allocatedValueUniv, permissionManager.hasRightField(Collateral.class, "allocatedValue", collateral.getAggregatedAttributesXml(), ruleFiringContext) ? NullSafeBigDecimalMethod.format(actualResult.getAllocatedValue()) + " " + collateral.getCurrency() : noPermission);
            node.itemInfo.put(acceptableValueUniv, NullSafeBigDecimalMethod.format(actualResult.getAcceptableValue()) + " " + collateral.getCurrency());
        } else {
            node.classes.add("grey");
        }

        final ModelingEntity currentModeling = collateral.getCurrentModeling();
        Partner modelingPartner = null;
        if (currentModeling != null) {
            modelingPartner = modelingManager.getPartner(currentModeling);
        }

        //modeling buttons activate-collateral, activate-pending-relations a activate-termination
        if (currentModeling != null && modelingPartner != null && permissionManager.hasRightAggregatedXML(modelingPartner.getAggregatedAttributesXml(), ruleFiringContext)) {
            // Only an approved modeling offers activation. The activate button is enabled when the
            // collateral itself is "approved". The pending-relations button appears only when such
            // a relation exists and is enabled for a preactivated or activated collateral that is
            // not marked for termination.
            if ("approved".equals(currentModeling.getState())) {
                if (permissionManager.hasRightWebMethod(Collateral.class, "preactivate")) {
                    node.buttons.add(new ModelingNodeToolbarButton(ModelingNodeToolbarAction.ACTIVATE_COLLATERAL, "activate-collateral", universalLanguageManager.getValue("cscollateral/18742202", lang), "approved".equals(collateral.getState())));
                }
                if (permissionManager.hasRightWebMethod(Collateral.class, "activatePendingRelations") && EJBHelper.getInstance().getEjb(ChangeItemManager.class).existsPendingRelation(collateral, currentModeling)) {
                    node.buttons.add(new ModelingNodeToolbarButton(ModelingNodeToolbarAction.ACTIVATE_PENDING_RELATIONS, "activatependingrelations", universalLanguageManager.getValue("cscollateral/activatePendingRelations", lang), Lists.newArrayList("preactivated", "activated").contains(collateral.getState()) && !collateral.isMarkedForTermination()));
                }
                if (Lists.newArrayList("activated", "preactivated").contains(collateral.getState())) {
                    String businessEntityDescriptorId = businessEntityManager.getBusinessEntity((BusinessEntityHolder) collateral).getId();
                    List<String> enabledTransitionIds = stateMachineManager.getEnabledTransitionIds(businessEntityDescriptorId, collateral.getId(), ruleFiringContext);
                    // The termination button needs both the mark and an enabled state-machine
                    // transition named after the current state, for example
                    // "activated-to-terminated".
                    if (collateral.isMarkedForTermination() && enabledTransitionIds.contains(collateral.getState() + "-to-terminated")) {
                        node.buttons.add(new ModelingNodeToolbarButton(ModelingNodeToolbarAction.ACTIVATE_TERMINATION, "activateTermination", universalLanguageManager.getValue("cscollateral/activateTermination", lang), true));
                    }
                }                
            }
            
            //modeling button mark for termination
            if (!("activated".equals(currentModeling.getState())) && Lists.newArrayList("preactivated", "activated").contains(collateral.getState()) && !collateral.isMarkedForTermination() && permissionManager.hasRightWebMethod(Collateral.class, "markForTermination") && modelingManager.preconditionOfMarkForTermination(collateral, currentModeling, modelingPartner)) {
                node.buttons.add(new ModelingNodeToolbarButton(ModelingNodeToolbarAction.MARK_FOR_TERMINATION, "markForTermination", universalLanguageManager.getValue("cscollateral/markForTermination", lang), true));
            }            
        }
        
        return node;
    }

    /**
     * Renders a loan in two stages. The product, agreement number, loan number and name rows come
     * from the passed instance. The rest comes from a reloaded copy with any modelled changes
     * applied. Buttons are added before the termination check, so terminated loans keep their
     * modeling buttons while still being coloured red. Coverage figures and the orange class come
     * from the allocation result.
     */
    AllocationGraphNode createNode(BasicLoan loan, MethodExecutionContext ctx, RuleFiringContextImpl ruleFiringContext, AllocationResultProvider allocationResultProvider) {
        UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
        User user = userManager.findUserById(ctx.getUserId());
        String lang = user.getLanguageCode();
        String loanName = universalLanguageManager.getValue("cscollateral/BasicLoanGen/loanName", lang);
        String loanNumber = universalLanguageManager.getValue("cscollateral/BasicLoanGen/loanNumber", lang);
        String riskValue = universalLanguageManager.getValue("cscollateral/BasicLoanGen/riskValue", lang);
        String agreementNumber = universalLanguageManager.getValue("cscollateral/BasicLoanGen/loanAgreementNumber", lang);
        String noPermission = universalLanguageManager.getValue("cscollateral/noPermission", lang);
        String mainDebtor = universalLanguageManager.getValue("cscollateral/BasicLoan/mainDebtor", lang);
        String limitValue = universalLanguageManager.getValue("cscollateral/BasicLoan/limitValue", lang);
        universalLanguageManager.getValue("cscollateral/BasicLoan/currency", lang);
        String validFrom = universalLanguageManager.getValue("cscollateral/BasicLoan/validFrom", lang);
        String validTo = universalLanguageManager.getValue("cscollateral/BasicLoan/validTo", lang);
        // The day format comes from the "date_format_day" application property. A new
        // SimpleDateFormat is created for each call, so the formatter is never shared between
        // threads.
        String dateFormat = ApplicationProperties.getProperty("date_format_day");
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);

        
        String template = "<table>";
        if (loan.getLogicalProductCode() != null) {
            // Any exception from the product lookup only drops the product row. codeElement itself
            // returns an empty string when the code element is missing, which gives a row with
            // empty text.
            try {
                template += "<tr><td colspan=\"2\">" + escapeXml(codeElement(loan.getLogicalProductCode(), "CBCOL_LogicalProduct", lang)) + "</td></tr>";
            } catch (Exception e) {
                //radek s produktem se pri chybe vynecha
            }
        }
        if (loan.getLoanAgreementNumber() != null) {
            String loanAgreementNumber = truncateLongWords(ifNull(loan.getLoanAgreementNumber(), ""));
            template += "<tr><td>" + escapeXml(agreementNumber) + "</td><td class=\"pull-right\">" + escapeXml(permissionManager.hasRightField(BasicLoan.class, "loanAgreementNumber", loan.getAggregatedAttributesXml(), ruleFiringContext) ? loanAgreementNumber : noPermission) + "</td></tr>";
        }
        if (loan.getLoanNumber() != null) {
            String number = truncateLongWords(ifNull(loan.getLoanNumber(), ""));                
            template += "<tr><td>" + escapeXml(loanNumber) + "</td><td class=\"pull-right\">" + escapeXml(permissionManager.hasRightField(BasicLoan.class, "loanNumber", loan.getAggregatedAttributesXml(), ruleFiringContext) ? number : noPermission) + "</td></tr>";
        }
        if (loan.getLoanName() != null) {
            String name = truncateLongWords(ifNull(loan.getLoanName(), ""));                
            template += "<tr><td>" + escapeXml(loanName) + "</td><td class=\"pull-right\">" + escapeXml(permissionManager.hasRightField(BasicLoan.class, "loanName", loan.getAggregatedAttributesXml(), ruleFiringContext) ? name : noPermission) + "</td></tr>";
        }
        
        ModelingEntity currentModeling = loan.getCurrentModeling();
        // The reloaded loan replaces the passed one. Modelled changes are applied only inside a
        // modeling, and the modeling is set again on the resulting instance afterwards.
        loan = crudManager.find(BasicLoan.class, loan.getId());
        if (currentModeling != null) {
            loan = modelingManager.applyModelledChanges(loan);
        }
        
        loan.setCurrentModeling(currentModeling);
        // The reloaded loan must have a main debtor with a partner; it is compared with the
        // modeling partner below.
        Partner loanMainDebtor = loan.getMainDebtor().getPartner();
        Partner modelingPartner = null;
        if (loan.getCurrentModeling() != null) {
            modelingPartner = modelingManager.getPartner(loan.getCurrentModeling());
        }
        // Detaching stops the persistence context from tracking this instance, so nothing set on
        // it during rendering is written back to the database.
        crudManager.getEntityManager().detach(loan);

        //pokud se hlavni dluznik lisi od partnera modelingu
        if (modelingPartner != null && modelingPartner.getId().longValue() != loanMainDebtor.getId().longValue()) {
            String mainDebtorDescription = truncateLongWords(ifNull(loanMainDebtor.getDescription(), ""));
            
            template += "<tr><td>" + escapeXml(mainDebtor) + "</td><td class=\"pull-right\">" + escapeXml(mainDebtorDescription) + "</td></tr>";
        }
        if (loan.getCurrentLimit() != null) {
            template += "<tr><td>" + escapeXml(limitValue) + "</td><td class=\"pull-right\">" + escapeXml(permissionManager.hasRightField(BasicLoan.class, "currentLimit", loan.getAggregatedAttributesXml(), ruleFiringContext) ? NullSafeBigDecimalMethod.format(NullSafeBigDecimalMethod.roundTo2Digits(loan.getCurrentLimit())) + " " + loan.getCurrency() : noPermission) + "</td></tr>";
        }
        if (loan.getRiskValue() != null) {
            template += "<tr><td>" + escapeXml(riskValue) + "</td><td class=\"pull-right\">" + escapeXml(permissionManager.hasRightField(BasicLoan.class, "riskValue", loan.getAggregatedAttributesXml(), ruleFiringContext) ? NullSafeBigDecimalMethod.format(NullSafeBigDecimalMethod.roundTo2Digits(loan.getRiskValue())) + " " + loan.getCurrency() : noPermission) + "</td></tr>";
        }
        
        // Overdrafts add their validity dates, formatted with the day format read above.
        if (loan instanceof Overdraft) {
            if (((Overdraft)loan).getOvdValidFrom() != null) {
                template += "<tr><td>" + escapeXml(validFrom) + "</td><td class=\"pull-right\">" + escapeXml(permissionManager.hasRightField(BasicLoan.class, "ovdValidFrom", loan.getAggregatedAttributesXml(), ruleFiringContext) ? sdf.format(((Overdraft)loan).getOvdValidFrom()) : noPermission) + "</td></tr>";
            }
            if (((Overdraft)loan).getOvdValidTo() != null) {
                template += "<tr><td>" + escapeXml(validTo) + "</td><td class=\"pull-right\">" + escapeXml(permissionManager.hasRightField(BasicLoan.class, "ovdValidTo", loan.getAggregatedAttributesXml(), ruleFiringContext) ? sdf.format(((Overdraft)loan).getOvdValidTo()) : noPermission) + "</td></tr>";
            }
        }
        template += "</table>";
        // The graph element type comes from the loan itself and decides the id prefix of the node.
        final GraphElement element = loan.getGraphElement();
        final AllocationGraphNode node = new AllocationGraphNode(element.getElementId(loan.getId()), template, (AttachableToModel) loan);

        // Each button's right is looked up under the modeling state plus a suffix, for example
        // "proposed_addExistingCollateralButtonRight". Every button's last argument is true unless
        // the modeling is "activated".
        if (currentModeling != null && modelingPartner != null && permissionManager.hasRightAggregatedXML(modelingPartner.getAggregatedAttributesXml(), ruleFiringContext)) {
            //modeling buttons
            if (permissionManager.hasRightWebMethod(ModelingEntity.class, currentModeling.getState() + "_addExistingCollateralButtonRight")) {
                node.buttons.add(new ModelingNodeToolbarButton(ModelingNodeToolbarAction.LINK_COLLATERAL, "link-collateral", universalLanguageManager.getValue("cscollateral/addExistingCollateral", lang), !"activated".equals(currentModeling.getState())));
            }
            if (permissionManager.hasRightWebMethod(ModelingEntity.class, currentModeling.getState() + "_addExistingAssetButtonRight")) {
                //modeling button list collaterals - existing asset VISIBLE
                node.buttons.add(new ModelingNodeToolbarButton(ModelingNodeToolbarAction.LINK_ASSET, "link-asset", universalLanguageManager.getValue("cscollateral/addExistingAsset", lang), !"activated".equals(currentModeling.getState())));
            }
            if (permissionManager.hasRightWebMethod(ModelingEntity.class, currentModeling.getState() + "_addNewAssetButtonRight")) {
                //modeling button list collaterals - new asset VISIBLE
                node.buttons.add(new ModelingNodeToolbarButton(ModelingNodeToolbarAction.ADD_NEW_ASSET, "add-new-asset", universalLanguageManager.getValue("cscollateral/addNewAsset", lang), !"activated".equals(currentModeling.getState())));
            }            
        }
        if (Boolean.TRUE.equals(loan.getCloned())) {
            node.cloned = true;
        }

        if (loan.isTerminated()) {
            node.classes.add("red");
            return node;
        }

        // Without an allocation result the node is grey and has no coverage info.
        final LoanAllocationResult actualResult = allocationResultProvider.getActualResult(loan.getCurrentModeling() == null?find(BasicLoan.class, loan.getId()):loan);
        if (null == actualResult) {
            node.classes.add("grey");
            return node;
        }

        final BusinessEntityDescriptorItem coveredRiskValueDescriptorItem = businessEntityManager.getBusinessEntityItemEntity(actualResult.getBusinessEntityDescriptorId(), "coveredRiskValue");
        final String coveredRiskValueUniv = universalLanguageManager.getValueByLang(universalLanguageManager.getUniversalLanguageById(coveredRiskValueDescriptorItem.getDisplayNameUniv()), lang);
        final String coverageUniv = universalLanguageManager.getValue("cscollateral/coverage", lang);
        // Coverage is the covered risk as a percentage of covered plus uncovered risk. Example:
        // 600 covered and 400 uncovered give 60, shown as "60 %". Rounding down keeps 99.999 at
        // 99.99 rather than showing 100.
        final BigDecimal coverageAmount = NullSafeBigDecimalMethod.getPercentage(
                actualResult.getCoveredRiskValue(),
                NullSafeBigDecimalMethod.add(actualResult.getCoveredRiskValue(), actualResult.getUncoveredRiskValue())
        );
        // Both coverage values are checked with the aggregated right on the whole loan rather than
        // with field rights.
        node.itemInfo.put(coverageUniv, permissionManager.hasRightAggregatedXML(loan.getAggregatedAttributesXml(), ruleFiringContext) ? NullSafeBigDecimalMethod.format(NullSafeBigDecimalMethod.roundTo2Digits(coverageAmount, RoundingMode.DOWN)) + " %" : noPermission);
        node.itemInfo.put(coveredRiskValueUniv, permissionManager.hasRightAggregatedXML(loan.getAggregatedAttributesXml(), ruleFiringContext) ? NullSafeBigDecimalMethod.format(actualResult.getCoveredRiskValue()) + " " + actualResult.getLoanCurrency() : noPermission);

        // Orange marks partial coverage, but only for loans whose risk value in base currency is
        // above zero; a null risk value counts as zero, so such a loan never turns orange.
        if (coverageAmount.compareTo(NullSafeBigDecimalMethod.HUNDRED) < 0 && BigDecimal.ZERO.compareTo(loan.getRiskValueBCCY() == null ? BigDecimal.ZERO : loan.getRiskValueBCCY()) < 0) {
            node.classes.add("orange");
        }

        return node;
    }

    /**
     * The code base id is "cscollateral/" followed by the given code, so "CBCOL_LogicalProduct"
     * becomes "cscollateral/CBCOL_LogicalProduct". A NullPointerException, for example from a
     * missing code element, yields an empty string.
     */
    private String codeElement(String codeElementId, String codeBaseCode, String lang) {
        try {
            return universalLanguageManager.getValue(codeListManager.getCodeElementByCodeBaseIdAndCodeElementCode("cscollateral/" + codeBaseCode, codeElementId).getDisplayNameUniv(), lang);
        } catch (NullPointerException e) {
            return "";
        }
    }

    /**
     * Returns the label and its confirmation text for an edge action, looked up in the user's
     * language. Example: "markForDeletion" reads
     * "cscollateral/AllocationGraphEdge/markForDeletion" and
     * "cscollateral/AllocationGraphEdge/markForDeletionConfirmation".
     */
    private String[] getUnivsForEdgeContextMenu(MethodExecutionContext ctx, String stateFunction) {
        UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
        User user = userManager.findUserById(ctx.getUserId());

        String univIdBase = "cscollateral/" + AllocationGraphEdge.class.getSimpleName() + "/";
        String univLangId = user.getLanguageCode();

        final String univ = universalLanguageManager.getValue(univIdBase + stateFunction, univLangId);
        final String univConfirm = universalLanguageManager.getValue(univIdBase + stateFunction + "Confirmation", univLangId);
        return new String[]{univ, univConfirm};
    }

    /**
     * Both end nodes must already be converted, because the edge keeps references to them. The
     * "state" attribute must hold a State and "left2right" a String.
     */
    @Override
    public AllocationGraphEdge convertEdge(Edge edge, AllocationGraphNode sourceNode, AllocationGraphNode targetNode, MethodExecutionContext ctx, RuleFiringContextImpl ruleFiringContext) {
        final AllocationGraphEdge allocationGraphEdge = new AllocationGraphEdge(edge.getId(), sourceNode, targetNode);
        allocationGraphEdge.state = (State) edge.getAttribute("state");
        allocationGraphEdge.direction = (String) edge.getAttribute("left2right");

        // An edge without a state offers mark-for-deletion, a DELETED edge offers revert, and a
        // NEW edge offers deletion. Any other state keeps the two empty labels.
        String[] univs = {"", ""};
        if (allocationGraphEdge.state == null) {
            univs = getUnivsForEdgeContextMenu(ctx, "markForDeletion");
        } else if (allocationGraphEdge.state == State.DELETED) {
            univs = getUnivsForEdgeContextMenu(ctx, "revertDeletion");
        } else if (allocationGraphEdge.state == State.NEW) {
            univs = getUnivsForEdgeContextMenu(ctx, "deletion");
        }
        allocationGraphEdge.deletionLabel = univs[0];
        allocationGraphEdge.deletionConfirmationLabel = univs[1];

        return allocationGraphEdge;
    }

    /**
     * Shortens every space-separated word longer than 30 characters to 27 characters plus "...",
     * so a 35-character identifier keeps its first 27 characters. StringTokenizer skips empty
     * tokens, so runs of spaces collapse to one, and leading or trailing spaces disappear. The
     * input must not be null; callers pass values through ifNull.
     */
    private String truncateLongWords(String input) {
        StringTokenizer tokenizer = new StringTokenizer(input, " ");
        StringBuilder sb = new StringBuilder();
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (token.length() > LONG_WORD_TRUNCATE_THRESHOLD) {
                token = token.substring(0, LONG_WORD_TRUNCATE_THRESHOLD - 3) + "...";
            }
            sb.append(token);
            if (tokenizer.hasMoreTokens()) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * Forces Hibernate to load the entity and, when it is a proxy, returns the underlying
     * implementation so that instanceof checks see the real subclass. Null is returned as null,
     * and plain entities are returned unchanged.
     */
    private <T> T unproxy(T entity) {
        if (entity == null) {
            return null;
        }
        Hibernate.initialize(entity);
        if (entity instanceof HibernateProxy) {
            entity = (T) ((HibernateProxy) entity).getHibernateLazyInitializer().getImplementation();
        }
        return entity;
    }
}
