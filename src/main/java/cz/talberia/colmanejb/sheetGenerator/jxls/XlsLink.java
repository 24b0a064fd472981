/*
 * Builds the target address and display title of a hyperlink cell in the overview reports from a
 * partner, a modeling graph, a loan, an asset, or literal strings. Entity links get their address
 * from PropertyURLUtil using the entity's descriptor id and id. The graph link points at the model
 * display page under the configured application URL. The code list and language managers, looked
 * up once when the class is initialised and shared by every instance, turn a loan's logical
 * product code into a display name.
 */
package cz.talberia.colmanejb.sheetGenerator.jxls;

import cz.talberia.colman.model.collateralsandassets.CollateralAsset;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colmanapi.allocation.graph.AllocationGraph;
import cz.talberia.colmanejb.util.PropertyURLUtil;

import hu.appello.webdp.api.codelist.CodeListManager;
import hu.appello.webdp.api.univ.UniversalLanguageManager;
import hu.appello.webdp.ejb.core.CrudManager;
import hu.appello.webdp.model.CodeElement;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.EJBHelper;
import hu.appello.webdp.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Holder for Jxls generated reports (CollateralOverview)
 */
public class XlsLink {

    public String address;
    public String title;
    public String titleWithoutShortName;

    /**
     * Resolved through EJBHelper during class initialisation, so these beans must be obtainable
     * before the first XlsLink is created. crudManager reloads modeling entities in the graph
     * constructor.
     */
    private static CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
    private static CodeListManager codeListManager = EJBHelper.getInstance().getEjb(CodeListManager.class);
    private static UniversalLanguageManager universalLanguageManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);

    public XlsLink(Partner partner) {
	Map<String, String> urlParams = new HashMap<>();
	urlParams.put("entityDescriptor", partner.getBusinessEntityDescriptorId());
	urlParams.put("entityId", String.valueOf(partner.getId()));
	this.address = PropertyURLUtil.generateEtityUrlWithParameters(urlParams);
	// A partner with symbol ABC and description Foo gets the title "ABC (Foo)".
	this.title = partner.getExportSheetNamingSymbol() + " (" + partner.getDescription() + ")";
    }

    public XlsLink(AllocationGraph graph, Partner partner, XlsLoan.Type type, String lang) {
	String applicationURL = ApplicationProperties.getProperty("applicationURL");
	address = applicationURL + "displayModel?cluid=" + partner.getCluid();
	// The EXIST view links to the legal model. Titles are English when lang equals "EN" in any
	// case, and Czech otherwise.
	if (XlsLoan.Type.EXIST == type) {
	    address += "&modelType=Legal";
	    title = "EN".equalsIgnoreCase(lang) ? "1. EXISTING" : "1. Existující";
	}
	if (XlsLoan.Type.MODELED == type) {
	    String appNumber = null;
	    // The application number comes from the first reloaded modeling entity whose partner
	    // matches this partner.
	    if (graph.getModelingEntitiesWhichCreatedTheGraph() != null) {
		for (ModelingEntity modelingEntity : graph.getModelingEntitiesWhichCreatedTheGraph()) {
		    modelingEntity = crudManager.find(ModelingEntity.class, modelingEntity.getId());
		    if (modelingEntity.getPartner().getId().equals(partner.getId())) {
			appNumber = modelingEntity.getApplicationNumber();
			break;
		    }
		}
		// With no matching partner, the first entity in the graph's iteration order is used,
		// without reloading.
		if (appNumber == null && !graph.getModelingEntitiesWhichCreatedTheGraph().isEmpty()) {
		    appNumber = graph.getModelingEntitiesWhichCreatedTheGraph().iterator().next().getApplicationNumber();
		}
	    }
	    address += "&applicationNumber=" + appNumber;
	    title = "EN".equalsIgnoreCase(lang) ? "2. NEW (after approval)" : "2. Nové";
	}
    }

    public XlsLink(String shortName, BasicLoan loan, String language) {
	// Defaults to the EXIST view, so the title shows the current limit.
	this(shortName, loan, language, XlsLoan.Type.EXIST);
    }

    public XlsLink(String shortName, BasicLoan loan, String language, XlsLoan.Type type) {
	titleWithoutShortName = loan.getLoanNumber() + " - ";
	// The agreement number and its ", " separator are added only when an agreement number exists.
	titleWithoutShortName += loan.getLoanAgreementNumber() == null ? "" : loan.getLoanAgreementNumber() + ", ";
	if (loan.getLogicalProductCode() != null) {
	    String logicalProductName = null;
	    // The logical product code is looked up in the code list and shown by its localized name,
	    // or by the raw code when no element or name is found.
	    CodeElement codeElement = codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode("CBCOL_LogicalProduct", loan.getLogicalProductCode(), "cscollateral");
	    if (codeElement != null) {
		logicalProductName = universalLanguageManager.getValue(codeElement.getDisplayNameUniv(), language);
	    }
	    titleWithoutShortName += (logicalProductName == null ? loan.getLogicalProductCode() : logicalProductName) + ", LIMIT: ";
	} else {
	    titleWithoutShortName += "LIMIT: ";
	}
	// The modelled limit is shown only for the MODELED view when it is set; otherwise the current
	// limit is shown.
	if (loan.getModelledLimit() != null && type == XlsLoan.Type.MODELED) {
	    titleWithoutShortName += loan.getModelledLimit().toString() + " ";
	} else {
	    titleWithoutShortName += loan.getCurrentLimit().toString() + " ";
	}
	titleWithoutShortName += loan.getCurrency();
	titleWithoutShortName += ", Risk value: ";
	titleWithoutShortName += (loan.getRiskValueBCCY() == null ? "" : loan.getRiskValueBCCY().toString()) + " ";
	titleWithoutShortName += loan.getCurrency();
	titleWithoutShortName += ", Maturity Date: ";
	// The maturity date uses the pattern dd-MM-yyyy and is left empty when missing.
	titleWithoutShortName += loan.getMaturityDate() == null ? "" : new SimpleDateFormat("dd-MM-yyyy").format(loan.getMaturityDate());
	// For loans in state CREATED, a non-empty loan name is inserted after the short name, cut to
	// 10 characters. For example, "Construction loan" becomes "Constructi".
	if (loan.getState().equals("CREATED") && StringUtils.isNotEmpty(loan.getLoanName())) {
	    String loanName = loan.getLoanName();
	    if (loan.getLoanName().length() > 10) {
		loanName = loan.getLoanName().substring(0, 10);
	    }

	    title = shortName + " (" + loanName + ", " + titleWithoutShortName + ")";
	} else {
	    title = shortName + " (" + titleWithoutShortName + ")";
	}
	Map<String, String> urlParams = new HashMap<>();
	urlParams.put("entityDescriptor", loan.getBusinessEntityDescriptorId());
	urlParams.put("entityId", String.valueOf(loan.getId()));
	this.address = PropertyURLUtil.generateEtityUrlWithParameters(urlParams);
    }

    /**
     * The report holders use ("", "") as their placeholder link.
     */
    public XlsLink(String address, String title) {
	this.address = address;
	this.title = title;
    }

    /**
     * The title is the asset's own asset id.
     */
    public XlsLink(CollateralAsset asset) {
	Map<String, String> urlParams = new HashMap<>();
	urlParams.put("entityDescriptor", asset.getBusinessEntityDescriptorId());
	urlParams.put("entityId", String.valueOf(asset.getId()));
	this.address = PropertyURLUtil.generateEtityUrlWithParameters(urlParams);
	this.title = asset.getAssetId();
    }
}
