/*
 * Renders collateral agreement documents through a remote printing service, choosing for each
 * document how its data is converted and serialized. The constructor fills four maps keyed by
 * printing template code: a converter class, a root content class, a root object factory and an
 * XSD path. Every later lookup reads these maps with the document's template code. The
 * document-based generateDocument creates the registered converter, the private overload builds a
 * request whose data comes from getW3Document, and the request-based generateDocument sends it.
 * Validation results gathered by the converter decide in getW3Document whether the request is sent
 * or a ValidationException is thrown instead.
 */
package cz.talberia.colmanejb.esbintegration.converter;

import com.google.common.collect.Maps;

import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman_prnt_prnds0001.printingtemplates.corpguaranteeagreement.v02_01.CorpGuaranteeAgreement;
import cz.talberia.colman_prnt_prnds0003.printingtemplates.corpblankbillofexchangeagreement.v02_01.CorpBlankBillOfExchangeAgreement;
import cz.talberia.colman_prnt_prnds0004.printingtemplates.corpreceivablespledgeagreement.v02_01.CorpReceivablesPledgeAgreement;
import cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_03.CorpRealEstatePledgeAgreement;
import cz.talberia.colman_prnt_prnds0006.printingtemplates.corpsecuritypledgeagreement.v02_01.CorpSecurityPledgeAgreement;
import cz.talberia.colman_prnt_prnds0007.printingtemplates.financialguaranteeagreement.v02_01.FinancialGuaranteeAgreement;
import cz.talberia.colman_prnt_prnds0008.printingtemplates.corpcompanysharepledgeagreement.v02_01.CorpCompanySharePledgeAgreement;
import cz.talberia.colman_prnt_prnds0009.printingtemplates.corpaccountpledgeagreement.v02_01.CorpAccountPledgeAgreement;
import cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_01.CorpInsurancePledgeAgreement;
import cz.talberia.colman_prnt_prnds0011.printingtemplates.corpmovablepledgeagreement.v02_01.CorpMovablePledgeAgreement;
import cz.talberia.colman_prnt_prnds0012.printingtemplates.corpsubordinationagreement.v02_01.CorpSubordinationAgreement;
import cz.talberia.colman_prnt_prnds0013.printingtemplates.corpbondpledgeagreement.v02_01.CorpBondPledgeAgreement;
import cz.talberia.colman_sprn0001.services.printingservice.DocumentData;
import cz.talberia.colman_sprn0001.services.printingservice.DocumentHeaderAny;
import cz.talberia.colman_sprn0001.services.printingservice.DocumentTemplate;
import cz.talberia.colman_sprn0001.services.printingservice.Fault;
import cz.talberia.colman_sprn0001.services.printingservice.GenerateDocumentRequest;
import cz.talberia.colman_sprn0001.services.printingservice.GenerateDocumentResponse;
import cz.talberia.colman_sprn0001.services.printingservice.ObjectFactory;
import cz.talberia.colman_sprn0001.services.printingservice.PrintingService;
import cz.talberia.colman_sprn0001.services.printingservice.PrintingService_Service;
import cz.talberia.colmanapi.CSTransitionExecutionContextImpl;
import cz.talberia.colmanejb.documents.printouts.converter.ColmanDocumentToCorpAccountPledgeAgreementConverter;
import cz.talberia.colmanejb.documents.printouts.converter.ColmanDocumentToCorpAccountPledgeAgreementV2Converter;
import cz.talberia.colmanejb.documents.printouts.converter.ColmanDocumentToCorpBlankBillOfExchangeAgreementConverter;
import cz.talberia.colmanejb.documents.printouts.converter.ColmanDocumentToCorpBlankBillOfExchangeAgreementV2Converter;
import cz.talberia.colmanejb.documents.printouts.converter.ColmanDocumentToCorpBondPledgeAgreementConverter;
import cz.talberia.colmanejb.documents.printouts.converter.ColmanDocumentToCorpBondPledgeAgreementV2Converter;
import cz.talberia.colmanejb.documents.printouts.converter.ColmanDocumentToCorpCompanySharePledgeAgreementConverter;
import cz.talberia.colmanejb.documents.printouts.converter.ColmanDocumentToCorpCompanySharePledgeAgreementV2Converter;
import cz.talberia.colmanejb.documents.printouts.converter.ColmanDocumentToCorpGuaranteeAgreementConverter;
import cz.talberia.colmanejb.documents.printouts.converter.ColmanDocumentToCorpGuaranteeAgreementV2Converter;
import cz.talberia.colmanejb.documents.printouts.converter.ColmanDocumentToCorpInsurancePledgeAgreementConverter;
import cz.talberia.colmanejb.documents.printouts.converter.ColmanDocumentToCorpInsurancePledgeAgreementV2Converter;
import cz.talberia.colmanejb.documents.printouts.converter.ColmanDocumentToCorpMovablePledgeAgreementConverter;
import cz.talberia.colmanejb.documents.printouts.converter.ColmanDocumentToCorpMovablePledgeAgreementV2Converter;
import cz.talberia.colmanejb.documents.printouts.converter.ColmanDocumentToCorpRealEstatePledgeAgreementConverter;
import cz.talberia.colmanejb.documents.printouts.converter.ColmanDocumentToCorpRealEstatePledgeAgreementV3Converter;
import cz.talberia.colmanejb.documents.printouts.converter.ColmanDocumentToCorpReceivablesPledgeAgreementConverter;
import cz.talberia.colmanejb.documents.printouts.converter.ColmanDocumentToCorpReceivablesPledgeAgreementV2Converter;
import cz.talberia.colmanejb.documents.printouts.converter.ColmanDocumentToCorpSecurityPledgeAgreementConverter;
import cz.talberia.colmanejb.documents.printouts.converter.ColmanDocumentToCorpSecurityPledgeAgreementV2Converter;
import cz.talberia.colmanejb.documents.printouts.converter.ColmanDocumentToCorpSubordinationAgreementConverter;
import cz.talberia.colmanejb.documents.printouts.converter.ColmanDocumentToCorpSubordinationAgreementV2Converter;
import cz.talberia.colmanejb.documents.printouts.converter.ColmanDocumentToFinancialGuaranteeAgreementConverter;
import cz.talberia.colmanejb.documents.printouts.converter.ColmanDocumentToFinancialGuaranteeAgreementV2Converter;
import cz.talberia.colmanejb.documents.printouts.converter.TemplateConverter;
import cz.talberia.colmanejb.esbintegration.ServiceWrapper;
import cz.talberia.colmanejb.util.ConverterUtil;
import cz.talberia.integration.CSIntegrationOperationException;

import hu.appello.webdp.api.businessmethod.MethodExecutionContext;
import hu.appello.webdp.model.validation.ValidationException;
import hu.appello.webdp.model.validation.ValidationResult;
import hu.appello.webdp.util.BaseException;

import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The PrintingService proxy is handed to the base class, and getService, setMessageHeader and
 * errorHandling used below come from ServiceWrapper. The template tables are instance fields
 * filled in the constructor, so each wrapper holds its own copy.
 */
public class PrintingServiceWrapper extends ServiceWrapper<PrintingService> {
	/**
	 * Receives the validation warnings and errors found during conversion, and the full generated
	 * XML once validation has passed.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(PrintingServiceWrapper.class.getName());
	/**
	 * The OOXML word-processing MIME type, that is a .docx file. The private generateDocument sets
	 * it on every request it builds, so every document produced through that path is requested in
	 * this format.
	 */
	public static final String GENERATE_MIME_TYPE = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
	/**
	 * Template codes serve as the map keys and are sent to the service as the template name. In
	 * most pairs, the code with 1 in the hundreds digit, such as CLCD0101 beside CLCD0001, is
	 * registered with the newer schema version, v02_02 or v02_03. CLCD0038 and the CHYP codes do
	 * not follow this pattern, and CLCD0112 has no 00xx partner.
	 */
	private static final String TEMPLATE_CLCD0001 = "CLCD0001";
	private static final String TEMPLATE_CLCD0101 = "CLCD0101";
	private static final String TEMPLATE_CLCD0002 = "CLCD0002";
	private static final String TEMPLATE_CLCD0102 = "CLCD0102";
	private static final String TEMPLATE_CLCD0003 = "CLCD0003";
	private static final String TEMPLATE_CLCD0103 = "CLCD0103";
	private static final String TEMPLATE_CLCD0004 = "CLCD0004";
	private static final String TEMPLATE_CLCD0005 = "CLCD0005";
	private static final String TEMPLATE_CLCD0006 = "CLCD0006";
	
	private static final String TEMPLATE_CLCD0106 = "CLCD0106";
	private static final String TEMPLATE_CLCD0008 = "CLCD0008";
	private static final String TEMPLATE_CLCD0108 = "CLCD0108";
	private static final String TEMPLATE_CLCD0009 = "CLCD0009";
	private static final String TEMPLATE_CLCD0109 = "CLCD0109";
	private static final String TEMPLATE_CLCD0010 = "CLCD0010";
	private static final String TEMPLATE_CLCD0110 = "CLCD0110";
	private static final String TEMPLATE_CLCD0011 = "CLCD0011";
	private static final String TEMPLATE_CLCD0112 = "CLCD0112";
	private static final String TEMPLATE_CLCD0013 = "CLCD0013";
	private static final String TEMPLATE_CLCD0113 = "CLCD0113";
	/**
	 * Unlike the other codes, these two are public, so code outside the class can refer to them.
	 */
	public static final String TEMPLATE_CLCD0014 = "CLCD0014";
	public static final String TEMPLATE_CLCD0114 = "CLCD0114";
	
	
    private static final String TEMPLATE_CLCD0016 = "CLCD0016";
    private static final String TEMPLATE_CLCD0116 = "CLCD0116";
    private static final String TEMPLATE_CLCD0017 = "CLCD0017";
    private static final String TEMPLATE_CLCD0117 = "CLCD0117";
    private static final String TEMPLATE_CLCD0018 = "CLCD0018";
    private static final String TEMPLATE_CLCD0118 = "CLCD0118";
    private static final String TEMPLATE_CLCD0020 = "CLCD0020";
    private static final String TEMPLATE_CLCD0120 = "CLCD0120";
    private static final String TEMPLATE_CLCD0022 = "CLCD0022";
    private static final String TEMPLATE_CLCD0024 = "CLCD0024";
    private static final String TEMPLATE_CLCD0124 = "CLCD0124";
    private static final String TEMPLATE_CLCD0025 = "CLCD0025";
    private static final String TEMPLATE_CLCD0125 = "CLCD0125";
    private static final String TEMPLATE_CLCD0027 = "CLCD0027";
    private static final String TEMPLATE_CLCD0127 = "CLCD0127";
    private static final String TEMPLATE_CLCD0028 = "CLCD0028";
    private static final String TEMPLATE_CLCD0128 = "CLCD0128";
    private static final String TEMPLATE_CLCD0031 = "CLCD0031";
    private static final String TEMPLATE_CLCD0131 = "CLCD0131";
    private static final String TEMPLATE_CLCD0032 = "CLCD0032";
    private static final String TEMPLATE_CLCD0035 = "CLCD0035";
    private static final String TEMPLATE_CLCD0135 = "CLCD0135";
    private static final String TEMPLATE_CLCD0036 = "CLCD0036";
    private static final String TEMPLATE_CLCD0136 = "CLCD0136";
    private static final String TEMPLATE_CLCD0037 = "CLCD0037";
    private static final String TEMPLATE_CLCD0038 = "CLCD0038";
    private static final String TEMPLATE_CLCD0138 = "CLCD0138";
    
    
    /**
     * CMSE codes reuse the converters, root classes, factories and schemas of the matching CLCD
     * agreement types; only the code sent to the service differs.
     */
    private static final String TEMPLATE_CMSE0003 = "CMSE0003";
    private static final String TEMPLATE_CMSE0103 = "CMSE0103";
    private static final String TEMPLATE_CMSE0004 = "CMSE0004";
    private static final String TEMPLATE_CMSE0104 = "CMSE0104";
    private static final String TEMPLATE_CMSE0010 = "CMSE0010";
    private static final String TEMPLATE_CMSE0110 = "CMSE0110";
    private static final String TEMPLATE_CMSE0015 = "CMSE0015";
    private static final String TEMPLATE_CMSE0115 = "CMSE0115";
    
    /**
     * Both CHYP codes go to the real-estate pledge V3 converter at schema v02_03, and neither has
     * an older-version partner.
     */
    private static final String TEMPLATE_CHYP0008 = "CHYP0008";
    private static final String TEMPLATE_CHYP0015 = "CHYP0015";
    /**
     * Maps each template code to its converter class. A missing key and a null value (CLCD0022)
     * both make the document-based generateDocument throw "Not supported template".
     */
    private Map<String, Class<? extends TemplateConverter>> converters = Maps.newHashMap();
    /**
     * Maps each template code to its root content class, which is handed to
     * ConverterUtil.objectToXML with the root object and schema path. Despite the field name, it
     * holds the agreement type, not a converter.
     */
    private Map<String, Class<?>> convertersClass = Maps.newHashMap();
    /**
     * Maps each template code to the factory that wraps converted content in the root element of
     * the right schema version. A null factory makes getW3Document return null.
     */
    private Map<String, RootObjectFactory> rootObjectFactories = Maps.newHashMap();
    /**
     * Maps each template code to the XSD resource path passed to ConverterUtil.objectToXML. Its
     * schema version matches the factory and root class registered under the same code.
     */
    private Map<String, String> schemaNames = Maps.newHashMap();
	
	/**
	 * Creates the service proxy through PrintingService_Service and registers every supported
	 * template. Each addTemplate call writes the same key into all four maps, so repeating a code
	 * would replace the earlier registration in all of them. The codes registered here are all
	 * distinct.
	 */
	public PrintingServiceWrapper() {
		super(PrintingService.class, new PrintingService_Service().getPrintingService());
		// A registration pairs the v02_01 converter, root class, factory and schema, and all four
		// must agree. The factory casts the converter's output to its own version's class, and
		// objectToXML receives the matching class and XSD.
		addTemplate(TEMPLATE_CLCD0001, ColmanDocumentToCorpGuaranteeAgreementConverter.class, CorpGuaranteeAgreement.class, new CorpGuaranteeAgreementRootObjectFactory(),
				    "/xsd/PrintingTemplates/Collaterals/CorpGuaranteeAgreement/v02_01/CorpGuaranteeAgreement.xsd");
		// Newer-version classes are written fully qualified because the simple names imported at
		// the top refer to v02_01. For the real-estate agreement the imported name refers to
		// v02_03 instead.
		addTemplate(TEMPLATE_CLCD0101, ColmanDocumentToCorpGuaranteeAgreementV2Converter.class, cz.talberia.colman_prnt_prnds0001.printingtemplates.corpguaranteeagreement.v02_02.CorpGuaranteeAgreement.class, 
				new CorpGuaranteeAgreementRootObjectV2Factory(), "/xsd/PrintingTemplates/Collaterals/CorpGuaranteeAgreement/v02_02/CorpGuaranteeAgreement.xsd");
		addTemplate(TEMPLATE_CLCD0002, ColmanDocumentToCorpBlankBillOfExchangeAgreementConverter.class, CorpBlankBillOfExchangeAgreement.class,
				    new CorpBlankBillOfExchangeAgreementRootObjectFactory(), "/xsd/PrintingTemplates/Collaterals/CorpBlankBillOfExchangeAgreement/v02_01/CorpBlankBillOfExchangeAgreement.xsd");
		addTemplate(TEMPLATE_CLCD0102, ColmanDocumentToCorpBlankBillOfExchangeAgreementV2Converter.class, cz.talberia.colman_prnt_prnds0003.printingtemplates.corpblankbillofexchangeagreement.v02_02.CorpBlankBillOfExchangeAgreement.class,
				new CorpBlankBillOfExchangeAgreementRootObjectV2Factory(), "/xsd/PrintingTemplates/Collaterals/CorpBlankBillOfExchangeAgreement/v02_02/CorpBlankBillOfExchangeAgreement.xsd");
		// CLCD0003, CLCD0004 and CLCD0005 share the blank bill of exchange converter, root class
		// and schema with CLCD0002; only the template code sent to the service differs.
		addTemplate(TEMPLATE_CLCD0003, ColmanDocumentToCorpBlankBillOfExchangeAgreementConverter.class, CorpBlankBillOfExchangeAgreement.class,
			    new CorpBlankBillOfExchangeAgreementRootObjectFactory(), "/xsd/PrintingTemplates/Collaterals/CorpBlankBillOfExchangeAgreement/v02_01/CorpBlankBillOfExchangeAgreement.xsd");
		addTemplate(TEMPLATE_CLCD0103, ColmanDocumentToCorpBlankBillOfExchangeAgreementV2Converter.class, cz.talberia.colman_prnt_prnds0003.printingtemplates.corpblankbillofexchangeagreement.v02_02.CorpBlankBillOfExchangeAgreement.class,
				new CorpBlankBillOfExchangeAgreementRootObjectV2Factory(), "/xsd/PrintingTemplates/Collaterals/CorpBlankBillOfExchangeAgreement/v02_02/CorpBlankBillOfExchangeAgreement.xsd");
		addTemplate(TEMPLATE_CLCD0004, ColmanDocumentToCorpBlankBillOfExchangeAgreementConverter.class, CorpBlankBillOfExchangeAgreement.class,
			    new CorpBlankBillOfExchangeAgreementRootObjectFactory(), "/xsd/PrintingTemplates/Collaterals/CorpBlankBillOfExchangeAgreement/v02_01/CorpBlankBillOfExchangeAgreement.xsd");
		addTemplate(TEMPLATE_CLCD0005, ColmanDocumentToCorpBlankBillOfExchangeAgreementConverter.class, CorpBlankBillOfExchangeAgreement.class,
			    new CorpBlankBillOfExchangeAgreementRootObjectFactory(), "/xsd/PrintingTemplates/Collaterals/CorpBlankBillOfExchangeAgreement/v02_01/CorpBlankBillOfExchangeAgreement.xsd");
		addTemplate(TEMPLATE_CLCD0006, ColmanDocumentToFinancialGuaranteeAgreementConverter.class, FinancialGuaranteeAgreement.class,
			    new FinancialGuaranteeAgreementRootObjectFactory(), "/xsd/PrintingTemplates/Collaterals/FinancialGuaranteeAgreement/v02_01/FinancialGuaranteeAgreement.xsd");
		addTemplate(TEMPLATE_CLCD0106, ColmanDocumentToFinancialGuaranteeAgreementV2Converter.class, cz.talberia.colman_prnt_prnds0007.printingtemplates.financialguaranteeagreement.v02_02.FinancialGuaranteeAgreement.class, 
				new FinancialGuaranteeAgreementRootObjectV2Factory(), "/xsd/PrintingTemplates/Collaterals/FinancialGuaranteeAgreement/v02_02/FinancialGuaranteeAgreement.xsd");
		
		// The v02_01 security pledge converter backs CLCD0008 through CLCD0011, so a change to it
		// affects all four codes.
		addTemplate(TEMPLATE_CLCD0008, ColmanDocumentToCorpSecurityPledgeAgreementConverter.class, CorpSecurityPledgeAgreement.class,
			    new CorpSecurityPledgeAgreementRootObjectFactory(), "/xsd/PrintingTemplates/Collaterals/CorpSecurityPledgeAgreement/v02_01/CorpSecurityPledgeAgreement.xsd");
		addTemplate(TEMPLATE_CLCD0108, ColmanDocumentToCorpSecurityPledgeAgreementV2Converter.class, cz.talberia.colman_prnt_prnds0006.printingtemplates.corpsecuritypledgeagreement.v02_02.CorpSecurityPledgeAgreement.class, 
				new CorpSecurityPledgeAgreementRootObjectV2Factory(), "/xsd/PrintingTemplates/Collaterals/CorpSecurityPledgeAgreement/v02_02/CorpSecurityPledgeAgreement.xsd");
		
		addTemplate(TEMPLATE_CLCD0009, ColmanDocumentToCorpSecurityPledgeAgreementConverter.class, CorpSecurityPledgeAgreement.class,
			    new CorpSecurityPledgeAgreementRootObjectFactory(), "/xsd/PrintingTemplates/Collaterals/CorpSecurityPledgeAgreement/v02_01/CorpSecurityPledgeAgreement.xsd");
		addTemplate(TEMPLATE_CLCD0109, ColmanDocumentToCorpSecurityPledgeAgreementV2Converter.class, cz.talberia.colman_prnt_prnds0006.printingtemplates.corpsecuritypledgeagreement.v02_02.CorpSecurityPledgeAgreement.class, 
				new CorpSecurityPledgeAgreementRootObjectV2Factory(), "/xsd/PrintingTemplates/Collaterals/CorpSecurityPledgeAgreement/v02_02/CorpSecurityPledgeAgreement.xsd");
		
		addTemplate(TEMPLATE_CLCD0010, ColmanDocumentToCorpSecurityPledgeAgreementConverter.class, CorpSecurityPledgeAgreement.class,
			    new CorpSecurityPledgeAgreementRootObjectFactory(), "/xsd/PrintingTemplates/Collaterals/CorpSecurityPledgeAgreement/v02_01/CorpSecurityPledgeAgreement.xsd");
		addTemplate(TEMPLATE_CLCD0110, ColmanDocumentToCorpSecurityPledgeAgreementV2Converter.class, cz.talberia.colman_prnt_prnds0006.printingtemplates.corpsecuritypledgeagreement.v02_02.CorpSecurityPledgeAgreement.class, 
				new CorpSecurityPledgeAgreementRootObjectV2Factory(), "/xsd/PrintingTemplates/Collaterals/CorpSecurityPledgeAgreement/v02_02/CorpSecurityPledgeAgreement.xsd");
		
		addTemplate(TEMPLATE_CLCD0011, ColmanDocumentToCorpSecurityPledgeAgreementConverter.class, CorpSecurityPledgeAgreement.class,
			    new CorpSecurityPledgeAgreementRootObjectFactory(), "/xsd/PrintingTemplates/Collaterals/CorpSecurityPledgeAgreement/v02_01/CorpSecurityPledgeAgreement.xsd");
		// Here the imported simple name CorpRealEstatePledgeAgreement is the v02_03 class,
		// matching the V3 converter, V3 factory and v02_03 schema. The v02_01 real-estate
		// registrations below spell their class out in full.
		addTemplate(TEMPLATE_CLCD0112, ColmanDocumentToCorpRealEstatePledgeAgreementV3Converter.class, CorpRealEstatePledgeAgreement.class,
				new CorpRealEstatePledgeAgreementRootObjectV3Factory(), "/xsd/PrintingTemplates/Collaterals/CorpRealEstatePledgeAgreement/v02_03/CorpRealEstatePledgeAgreement.xsd");
		addTemplate(TEMPLATE_CLCD0013, ColmanDocumentToCorpBondPledgeAgreementConverter.class, CorpBondPledgeAgreement.class,
			    new CorpBondPledgeAgreementRootObjectFactory(), "/xsd/PrintingTemplates/Collaterals/CorpBondPledgeAgreement/v02_01/CorpBondPledgeAgreement.xsd");
		addTemplate(TEMPLATE_CLCD0113, ColmanDocumentToCorpBondPledgeAgreementV2Converter.class, cz.talberia.colman_prnt_prnds0013.printingtemplates.corpbondpledgeagreement.v02_02.CorpBondPledgeAgreement.class,
				new CorpBondPledgeAgreementRootObjectV2Factory(), "/xsd/PrintingTemplates/Collaterals/CorpBondPledgeAgreement/v02_02/CorpBondPledgeAgreement.xsd");
		addTemplate(TEMPLATE_CLCD0014, ColmanDocumentToCorpRealEstatePledgeAgreementConverter.class, cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_01.CorpRealEstatePledgeAgreement.class,
				new CorpRealEstatePledgeAgreementRootObjectFactory(), "/xsd/PrintingTemplates/Collaterals/CorpRealEstatePledgeAgreement/v02_01/CorpRealEstatePledgeAgreement.xsd");
		addTemplate(TEMPLATE_CLCD0114, ColmanDocumentToCorpRealEstatePledgeAgreementV3Converter.class, CorpRealEstatePledgeAgreement.class,
				new CorpRealEstatePledgeAgreementRootObjectV3Factory(), "/xsd/PrintingTemplates/Collaterals/CorpRealEstatePledgeAgreement/v02_03/CorpRealEstatePledgeAgreement.xsd");
		
		addTemplate(TEMPLATE_CLCD0016, ColmanDocumentToCorpRealEstatePledgeAgreementConverter.class, cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_01.CorpRealEstatePledgeAgreement.class, 
				new CorpRealEstatePledgeAgreementRootObjectFactory(), "/xsd/PrintingTemplates/Collaterals/CorpRealEstatePledgeAgreement/v02_01/CorpRealEstatePledgeAgreement.xsd");
		addTemplate(TEMPLATE_CLCD0116, ColmanDocumentToCorpRealEstatePledgeAgreementV3Converter.class, CorpRealEstatePledgeAgreement.class, 
				new CorpRealEstatePledgeAgreementRootObjectV3Factory(), "/xsd/PrintingTemplates/Collaterals/CorpRealEstatePledgeAgreement/v02_03/CorpRealEstatePledgeAgreement.xsd");
		addTemplate(TEMPLATE_CLCD0017, ColmanDocumentToCorpRealEstatePledgeAgreementConverter.class, cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_01.CorpRealEstatePledgeAgreement.class, 
				new CorpRealEstatePledgeAgreementRootObjectFactory(), "/xsd/PrintingTemplates/Collaterals/CorpRealEstatePledgeAgreement/v02_01/CorpRealEstatePledgeAgreement.xsd");
		addTemplate(TEMPLATE_CLCD0117, ColmanDocumentToCorpRealEstatePledgeAgreementV3Converter.class, CorpRealEstatePledgeAgreement.class, 
				new CorpRealEstatePledgeAgreementRootObjectV3Factory(), "/xsd/PrintingTemplates/Collaterals/CorpRealEstatePledgeAgreement/v02_03/CorpRealEstatePledgeAgreement.xsd");
		
		
		// CLCD0018 and CLCD0020 share the v02_01 company share converter, and CLCD0118 and
		// CLCD0120 share the v02_02 one.
		addTemplate(TEMPLATE_CLCD0018, ColmanDocumentToCorpCompanySharePledgeAgreementConverter.class, CorpCompanySharePledgeAgreement.class, 
				new CorpCompanySharePledgeAgreementRootObjectFactory(), "/xsd/PrintingTemplates/Collaterals/CorpCompanySharePledgeAgreement/v02_01/CorpCompanySharePledgeAgreement.xsd");
		addTemplate(TEMPLATE_CLCD0118, ColmanDocumentToCorpCompanySharePledgeAgreementV2Converter.class, cz.talberia.colman_prnt_prnds0008.printingtemplates.corpcompanysharepledgeagreement.v02_02.CorpCompanySharePledgeAgreement.class,
				new CorpCompanySharePledgeAgreementRootObjectV2Factory(), "/xsd/PrintingTemplates/Collaterals/CorpCompanySharePledgeAgreement/v02_02/CorpCompanySharePledgeAgreement.xsd");
		addTemplate(TEMPLATE_CLCD0020, ColmanDocumentToCorpCompanySharePledgeAgreementConverter.class, CorpCompanySharePledgeAgreement.class, 
				new CorpCompanySharePledgeAgreementRootObjectFactory(), "/xsd/PrintingTemplates/Collaterals/CorpCompanySharePledgeAgreement/v02_01/CorpCompanySharePledgeAgreement.xsd");
		addTemplate(TEMPLATE_CLCD0120, ColmanDocumentToCorpCompanySharePledgeAgreementV2Converter.class, cz.talberia.colman_prnt_prnds0008.printingtemplates.corpcompanysharepledgeagreement.v02_02.CorpCompanySharePledgeAgreement.class, 
				new CorpCompanySharePledgeAgreementRootObjectV2Factory(), "/xsd/PrintingTemplates/Collaterals/CorpCompanySharePledgeAgreement/v02_02/CorpCompanySharePledgeAgreement.xsd");
		// All four entries are registered as null. converters.get therefore returns null, and
		// generateDocument throws the same BaseException as for an unknown code, with the message
		// "Not supported template: CLCD0022".
		addTemplate(TEMPLATE_CLCD0022, null, null, null, null);
		// The receivables V2 factory class puts V2 before RootObjectFactory in its name, unlike
		// most factories here; the registration pattern is otherwise the same.
		addTemplate(TEMPLATE_CLCD0024, ColmanDocumentToCorpReceivablesPledgeAgreementConverter.class, CorpReceivablesPledgeAgreement.class, 
				new CorpReceivablesPledgeAgreementRootObjectFactory(), "/xsd/PrintingTemplates/Collaterals/CorpReceivablesPledgeAgreement/v02_01/CorpReceivablesPledgeAgreement.xsd");
		addTemplate(TEMPLATE_CLCD0124, ColmanDocumentToCorpReceivablesPledgeAgreementV2Converter.class, cz.talberia.colman_prnt_prnds0004.printingtemplates.corpreceivablespledgeagreement.v02_02.CorpReceivablesPledgeAgreement.class, 
				new CorpReceivablesPledgeAgreementV2RootObjectFactory(), "/xsd/PrintingTemplates/Collaterals/CorpReceivablesPledgeAgreement/v02_02/CorpReceivablesPledgeAgreement.xsd");
		
		addTemplate(TEMPLATE_CLCD0025, ColmanDocumentToCorpAccountPledgeAgreementConverter.class, CorpAccountPledgeAgreement.class,
			    new CorpAccountPledgeAgreementRootObjectFactory(), "/xsd/PrintingTemplates/Collaterals/CorpAccountPledgeAgreement/v02_01/CorpAccountPledgeAgreement.xsd");
		addTemplate(TEMPLATE_CLCD0125, ColmanDocumentToCorpAccountPledgeAgreementV2Converter.class, cz.talberia.colman_prnt_prnds0009.printingtemplates.corpaccountpledgeagreement.v02_02.CorpAccountPledgeAgreement.class,
				new CorpAccountPledgeAgreementRootObjectV2Factory(), "/xsd/PrintingTemplates/Collaterals/CorpAccountPledgeAgreement/v02_02/CorpAccountPledgeAgreement.xsd");
		
		addTemplate(TEMPLATE_CLCD0027, ColmanDocumentToCorpInsurancePledgeAgreementConverter.class, CorpInsurancePledgeAgreement.class,
			    new CorpInsurancePledgeAgreementRootObjectFactory(), "/xsd/PrintingTemplates/Collaterals/CorpInsurancePledgeAgreement/v02_01/CorpInsurancePledgeAgreement.xsd");
		addTemplate(TEMPLATE_CLCD0127, ColmanDocumentToCorpInsurancePledgeAgreementV2Converter.class, cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_02.CorpInsurancePledgeAgreement.class,
				new CorpInsurancePledgeAgreementRootObjectV2Factory(), "/xsd/PrintingTemplates/Collaterals/CorpInsurancePledgeAgreement/v02_02/CorpInsurancePledgeAgreement.xsd");
		
		addTemplate(TEMPLATE_CLCD0028, ColmanDocumentToCorpInsurancePledgeAgreementConverter.class, CorpInsurancePledgeAgreement.class,
			    new CorpInsurancePledgeAgreementRootObjectFactory(), "/xsd/PrintingTemplates/Collaterals/CorpInsurancePledgeAgreement/v02_01/CorpInsurancePledgeAgreement.xsd");
		addTemplate(TEMPLATE_CLCD0128, ColmanDocumentToCorpInsurancePledgeAgreementV2Converter.class, cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_02.CorpInsurancePledgeAgreement.class, 
				new CorpInsurancePledgeAgreementRootObjectV2Factory(), "/xsd/PrintingTemplates/Collaterals/CorpInsurancePledgeAgreement/v02_02/CorpInsurancePledgeAgreement.xsd");
		
		addTemplate(TEMPLATE_CLCD0031, ColmanDocumentToCorpMovablePledgeAgreementConverter.class, CorpMovablePledgeAgreement.class,
			    new CorpMovablePledgeAgreementRootObjectFactory(), "/xsd/PrintingTemplates/Collaterals/CorpMovablePledgeAgreement/v02_01/CorpMovablePledgeAgreement.xsd");
		addTemplate(TEMPLATE_CLCD0131, ColmanDocumentToCorpMovablePledgeAgreementV2Converter.class, cz.talberia.colman_prnt_prnds0011.printingtemplates.corpmovablepledgeagreement.v02_02.CorpMovablePledgeAgreement.class,
				new CorpMovablePledgeAgreementRootObjectFactoryV2(), "/xsd/PrintingTemplates/Collaterals/CorpMovablePledgeAgreement/v02_02/CorpMovablePledgeAgreement.xsd");
		
		addTemplate(TEMPLATE_CLCD0032, ColmanDocumentToCorpMovablePledgeAgreementConverter.class, CorpMovablePledgeAgreement.class,
			    new CorpMovablePledgeAgreementRootObjectFactory(), "/xsd/PrintingTemplates/Collaterals/CorpMovablePledgeAgreement/v02_01/CorpMovablePledgeAgreement.xsd");
		// CLCD0035 and CLCD0135 reuse the insurance pledge converters already registered for
		// CLCD0027/CLCD0127 and CLCD0028/CLCD0128.
		addTemplate(TEMPLATE_CLCD0035, ColmanDocumentToCorpInsurancePledgeAgreementConverter.class, CorpInsurancePledgeAgreement.class,
			    new CorpInsurancePledgeAgreementRootObjectFactory(), "/xsd/PrintingTemplates/Collaterals/CorpInsurancePledgeAgreement/v02_01/CorpInsurancePledgeAgreement.xsd");
		addTemplate(TEMPLATE_CLCD0135, ColmanDocumentToCorpInsurancePledgeAgreementV2Converter.class, cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_02.CorpInsurancePledgeAgreement.class,
				new CorpInsurancePledgeAgreementRootObjectV2Factory(), "/xsd/PrintingTemplates/Collaterals/CorpInsurancePledgeAgreement/v02_02/CorpInsurancePledgeAgreement.xsd");
		
		addTemplate(TEMPLATE_CLCD0036, ColmanDocumentToCorpSubordinationAgreementConverter.class, CorpSubordinationAgreement.class,
			    new CorpSubordinationAgreementRootObjectFactory(), "/xsd/PrintingTemplates/Collaterals/CorpSubordinationAgreement/v02_01/CorpSubordinationAgreement.xsd");
		addTemplate(TEMPLATE_CLCD0136, ColmanDocumentToCorpSubordinationAgreementV2Converter.class, cz.talberia.colman_prnt_prnds0012.printingtemplates.corpsubordinationagreement.v02_02.CorpSubordinationAgreement.class, 
				new CorpSubordinationAgreementV2RootObjectFactory(), "/xsd/PrintingTemplates/Collaterals/CorpSubordinationAgreement/v02_02/CorpSubordinationAgreement.xsd");
		// CLCD0037 has only a v02_01 movable pledge registration and no 01xx partner.
		addTemplate(TEMPLATE_CLCD0037, ColmanDocumentToCorpMovablePledgeAgreementConverter.class, CorpMovablePledgeAgreement.class,
			    new CorpMovablePledgeAgreementRootObjectFactory(), "/xsd/PrintingTemplates/Collaterals/CorpMovablePledgeAgreement/v02_01/CorpMovablePledgeAgreement.xsd");
		
		// Unlike the other 00xx codes, CLCD0038 is registered with the V2 security pledge
		// converter and the v02_02 schema, the same as CLCD0138.
		addTemplate(TEMPLATE_CLCD0038, ColmanDocumentToCorpSecurityPledgeAgreementV2Converter.class, cz.talberia.colman_prnt_prnds0006.printingtemplates.corpsecuritypledgeagreement.v02_02.CorpSecurityPledgeAgreement.class, 
				new CorpSecurityPledgeAgreementRootObjectV2Factory(), "/xsd/PrintingTemplates/Collaterals/CorpSecurityPledgeAgreement/v02_02/CorpSecurityPledgeAgreement.xsd");
		addTemplate(TEMPLATE_CLCD0138, ColmanDocumentToCorpSecurityPledgeAgreementV2Converter.class, cz.talberia.colman_prnt_prnds0006.printingtemplates.corpsecuritypledgeagreement.v02_02.CorpSecurityPledgeAgreement.class, 
				new CorpSecurityPledgeAgreementRootObjectV2Factory(), "/xsd/PrintingTemplates/Collaterals/CorpSecurityPledgeAgreement/v02_02/CorpSecurityPledgeAgreement.xsd");
		
		
		// The CMSE bill of exchange codes use exactly the same v02_01 and v02_02 entries as
		// CLCD0002 and CLCD0102.
		addTemplate(TEMPLATE_CMSE0003, ColmanDocumentToCorpBlankBillOfExchangeAgreementConverter.class, CorpBlankBillOfExchangeAgreement.class,
			    new CorpBlankBillOfExchangeAgreementRootObjectFactory(), "/xsd/PrintingTemplates/Collaterals/CorpBlankBillOfExchangeAgreement/v02_01/CorpBlankBillOfExchangeAgreement.xsd");
		addTemplate(TEMPLATE_CMSE0103, ColmanDocumentToCorpBlankBillOfExchangeAgreementV2Converter.class, cz.talberia.colman_prnt_prnds0003.printingtemplates.corpblankbillofexchangeagreement.v02_02.CorpBlankBillOfExchangeAgreement.class, 
				new CorpBlankBillOfExchangeAgreementRootObjectV2Factory(),"/xsd/PrintingTemplates/Collaterals/CorpBlankBillOfExchangeAgreement/v02_02/CorpBlankBillOfExchangeAgreement.xsd");
		
		addTemplate(TEMPLATE_CMSE0004, ColmanDocumentToCorpBlankBillOfExchangeAgreementConverter.class, CorpBlankBillOfExchangeAgreement.class,
			    new CorpBlankBillOfExchangeAgreementRootObjectFactory(), "/xsd/PrintingTemplates/Collaterals/CorpBlankBillOfExchangeAgreement/v02_01/CorpBlankBillOfExchangeAgreement.xsd");
		addTemplate(TEMPLATE_CMSE0104, ColmanDocumentToCorpBlankBillOfExchangeAgreementV2Converter.class, cz.talberia.colman_prnt_prnds0003.printingtemplates.corpblankbillofexchangeagreement.v02_02.CorpBlankBillOfExchangeAgreement.class, 
				new CorpBlankBillOfExchangeAgreementRootObjectV2Factory(), "/xsd/PrintingTemplates/Collaterals/CorpBlankBillOfExchangeAgreement/v02_02/CorpBlankBillOfExchangeAgreement.xsd");
		
		// CMSE0010 and CMSE0110 follow the real-estate pattern: v02_01 with a fully qualified
		// class for the older code, and V3 with the imported v02_03 class for the newer one.
		addTemplate(TEMPLATE_CMSE0010, ColmanDocumentToCorpRealEstatePledgeAgreementConverter.class, cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_01.CorpRealEstatePledgeAgreement.class, 
				new CorpRealEstatePledgeAgreementRootObjectFactory(), "/xsd/PrintingTemplates/Collaterals/CorpRealEstatePledgeAgreement/v02_01/CorpRealEstatePledgeAgreement.xsd");
		addTemplate(TEMPLATE_CMSE0110, ColmanDocumentToCorpRealEstatePledgeAgreementV3Converter.class, CorpRealEstatePledgeAgreement.class, 
				new CorpRealEstatePledgeAgreementRootObjectV3Factory(), "/xsd/PrintingTemplates/Collaterals/CorpRealEstatePledgeAgreement/v02_03/CorpRealEstatePledgeAgreement.xsd");
		
		addTemplate(TEMPLATE_CMSE0015, ColmanDocumentToCorpInsurancePledgeAgreementConverter.class, CorpInsurancePledgeAgreement.class,
			    new CorpInsurancePledgeAgreementRootObjectFactory(), "/xsd/PrintingTemplates/Collaterals/CorpInsurancePledgeAgreement/v02_01/CorpInsurancePledgeAgreement.xsd");
		addTemplate(TEMPLATE_CMSE0115, ColmanDocumentToCorpInsurancePledgeAgreementV2Converter.class, cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_02.CorpInsurancePledgeAgreement.class,
				new CorpInsurancePledgeAgreementRootObjectV2Factory(), "/xsd/PrintingTemplates/Collaterals/CorpInsurancePledgeAgreement/v02_02/CorpInsurancePledgeAgreement.xsd");
		
		// Both CHYP codes register the same V3 real-estate entries as CLCD0112.
		addTemplate(TEMPLATE_CHYP0008, ColmanDocumentToCorpRealEstatePledgeAgreementV3Converter.class, CorpRealEstatePledgeAgreement.class,
				new CorpRealEstatePledgeAgreementRootObjectV3Factory(), "/xsd/PrintingTemplates/Collaterals/CorpRealEstatePledgeAgreement/v02_03/CorpRealEstatePledgeAgreement.xsd");
		addTemplate(TEMPLATE_CHYP0015, ColmanDocumentToCorpRealEstatePledgeAgreementV3Converter.class, CorpRealEstatePledgeAgreement.class,
				new CorpRealEstatePledgeAgreementRootObjectV3Factory(), "/xsd/PrintingTemplates/Collaterals/CorpRealEstatePledgeAgreement/v02_03/CorpRealEstatePledgeAgreement.xsd");
	}
	
	
	/**
	 * Stores one registration under templateName in all four maps, so the maps keep identical key
	 * sets. getW3Document relies on this when it reads the factory, root class and schema for the
	 * same code. HashMap accepts the null values used for CLCD0022, and a later call with the same
	 * name would overwrite all four entries.
	 */
	private void addTemplate(String templateName, Class<? extends TemplateConverter> converter, Class<?> converterClass, RootObjectFactory rootObjectFactory, String schemaName){
		this.converters.put(templateName, converter);
		this.convertersClass.put(templateName, converterClass);
		this.rootObjectFactories.put(templateName, rootObjectFactory);
		this.schemaNames.put(templateName, schemaName);
	}
	
    /**
     * Sends a ready request in three steps: set the message header through the base class, call
     * the service, then pass the response status to errorHandling under the operation name
     * "generateDocument". A null response skips the status check and is returned as null. The
     * private overload catches CSIntegrationOperationException around this call and turns it into
     * a ValidationException.
     */
    public GenerateDocumentResponse generateDocument(GenerateDocumentRequest generateDocumentRequest) throws Fault {
        setMessageHeader();
        GenerateDocumentResponse generateDocumentResponse = this.getService().generateDocument(generateDocumentRequest);
        if (generateDocumentResponse != null) {
        	errorHandling(generateDocumentResponse.getStatus(), "generateDocument");
        }
        return generateDocumentResponse;
    }
    
    /**
     * Entry point for an InternalDocument. The document's printing template code selects the
     * converter class, a new converter instance is created for this call, and the private overload
     * does the rest. Every path that ends without a response throws BaseException with the
     * template code in its message, so the caller gets either a non-null response or an exception.
     */
    public GenerateDocumentResponse generateDocument(final InternalDocument colmanDocument, MethodExecutionContext executionContext) throws Fault {
    	GenerateDocumentResponse response = null;

    	// A null template code is also a valid lookup: HashMap allows a null key and none is
    	// registered, so the call ends in "Not supported template: null".
    	Class<? extends TemplateConverter> converterClass = converters.get(colmanDocument.getPrintingTemplateCode());
		if(converterClass != null){
			try{
				// Class.newInstance needs an accessible no-argument constructor. Instantiation
				// failures are wrapped in BaseException rather than reported as an unsupported
				// template.
				TemplateConverter converter = converterClass.newInstance();
				if(converter != null){
					response = generateDocument(colmanDocument, converter, executionContext);
				}
			}catch(InstantiationException e){
				throw new BaseException(e);
			}catch(IllegalAccessException e){
				throw new BaseException(e);
			}
		}
		// Response is null here when the code is unknown, when it is registered without a
		// converter, or when the service returned a null response. The last case is therefore also
		// reported as "Not supported template".
		if(response == null){
			throw new BaseException("Not supported template: " + colmanDocument.getPrintingTemplateCode());
		}
		return(response);
    }

	/**
	 * Builds the DOM for the request's data part. The factory runs the converter on the document
	 * and wraps the result in the template's root element, and objectToXML serializes it with the
	 * registered root class and XSD. Only after that are the converter's validation results read,
	 * so everything recorded during conversion is seen here. Returns null when no factory is
	 * registered, throws ValidationException on any error or unaccepted warning, and otherwise
	 * parses the XML string back into a Document.
	 */
	private Document getW3Document(InternalDocument colmanDocument, TemplateConverter converter, MethodExecutionContext executionContext) throws Exception {
		String printingTemplateCode = colmanDocument.getPrintingTemplateCode();
		RootObjectFactory factory = rootObjectFactories.get(printingTemplateCode);
		if(factory == null){
			return(null);
		}
		// Serialization runs before the validation check below. An exception from conversion or
		// serialization therefore leaves this method before any ValidationResult is examined, and
		// the private generateDocument wraps it in BaseException.
		String xml = ConverterUtil.objectToXML(factory.getRootObject(colmanDocument, converter),	convertersClass.get(printingTemplateCode), schemaNames.get(printingTemplateCode));
		
		// EOD mode is detected only when the transition context is a
		// CSTransitionExecutionContextImpl. Any other context, or none, leaves isEod false, and
		// warnings can then block generation.
		boolean isEod = false;
		if (executionContext.getTransitionExecutionContext() != null && executionContext.getTransitionExecutionContext() instanceof CSTransitionExecutionContextImpl) {
			isEod = ((CSTransitionExecutionContextImpl) executionContext.getTransitionExecutionContext()).isEodMode();
		} 
		
		boolean hasError = false;
		boolean hasWarning = false;
		// Classifies each result. An error is always logged and sets hasError. A warning sets
		// hasWarning only outside EOD mode, and only when isWarningAccepted returns false for its
		// message id. An accepted warning, or any warning in EOD mode, is neither logged nor
		// counted. Example: results [accepted warning A, new warning B] give hasWarning true and
		// hasError false; once B is accepted too, both flags stay false and the XML is returned.
		for (ValidationResult validationResult : converter.getErrors()) {
			if (validationResult.isWarning() && !isEod && !executionContext.isWarningAccepted(validationResult.getValidationMessageUnivId())) {
				LOGGER.warn(validationResult.toString());
				hasWarning = true;
			} else if (!validationResult.isWarning()) {
				LOGGER.error(validationResult.toString());
				hasError = true;
			}
		}
		
		// Either flag blocks generation: the XML already produced is discarded and nothing is sent
		// to the service.
		if (hasWarning || hasError) 
		{
			// The exception carries every result from getErrors, including warnings skipped above
			// as accepted or in EOD mode, not only those that set the flags.
			List<ValidationResult> errors = converter.getErrors();
			
			// only warnings: ask the user whether to continue
			if (!hasError) {
				// The entry is appended only when no error is present, because isWarningAccepted
				// never lets errors through. It is added to the list object that getErrors
				// returned.
				errors.add(new ValidationResult("cscollateral/doYouContinue", true, (Object[]) null));

			}
			
			// Thrown in both cases. The private generateDocument rethrows ValidationException
			// unchanged, so the caller receives this same list rather than a BaseException.
			throw new ValidationException(errors);
		} else {
// The XML is logged only on the success path, after validation has passed.
LOGGER.info("generateDocument-documentData:\n" + xml);
			// The root element of the parsed Document becomes the content of the request's
			// DocumentData in the private generateDocument.
			Document w3Document = ConverterUtil.loadXMLFromString(xml);
			return w3Document;
		}		
	}
	
	/**
	 * Assembles a GenerateDocumentRequest from three parts, the template, a DOM header and the
	 * document data, then sends it through the public overload. Exceptions are sorted by type. A
	 * ValidationException from getW3Document passes through unchanged, and any other exception
	 * raised while building header or data is wrapped in BaseException. A
	 * CSIntegrationOperationException from the service call is replaced by the ValidationException
	 * it carries.
	 */
	private GenerateDocumentResponse generateDocument(InternalDocument colmanDocument, TemplateConverter converter, MethodExecutionContext executionContext) throws Fault {
		GenerateDocumentRequest generateDocumentRequest = new GenerateDocumentRequest();
		generateDocumentRequest.setGeneratedMimeType(GENERATE_MIME_TYPE);
		
		ObjectFactory printingObjectFactory = new ObjectFactory();
		DocumentTemplate documentTemplate = printingObjectFactory.createDocumentTemplate();
		// The template code serves as both the template identifier and its label; no separate
		// label is looked up.
		documentTemplate.setDocumentTemplate(colmanDocument.getPrintingTemplateCode());
		documentTemplate.setDocumentTemplateLabel(colmanDocument.getPrintingTemplateCode());
		generateDocumentRequest.setDocumentTemplate(documentTemplate);
		
		DocumentData documentData = new DocumentData();
		
		try {
	        // Each request gets a fresh DOM: a templateHeader root holding one generateBlackWhite
	        // element with the text "false", both in the same technical namespace. The root
	        // element is then added to the header's any list.
	        DocumentHeaderAny documentHeaderAny = new DocumentHeaderAny();
	        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
	    	DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
	        org.w3c.dom.Document documentHeader = docBuilder.newDocument();
	        org.w3c.dom.Element documentHeaderRoot = documentHeader.createElementNS("http://talberia.cz/BOM/v02/service/Technical","templateHeader");
	        documentHeader.appendChild(documentHeaderRoot);
	        org.w3c.dom.Element elm = documentHeader.createElementNS("http://talberia.cz/BOM/v02/service/Technical","generateBlackWhite");
	        elm.appendChild(documentHeader.createTextNode("false"));
	        documentHeaderRoot.appendChild(elm);
	        documentHeaderAny.getAny().add(documentHeader.getDocumentElement());
	        generateDocumentRequest.setDocumentHeader(documentHeaderAny);
			
			Document w3Document = getW3Document(colmanDocument, converter, executionContext);
			// With no registered factory, the DocumentData stays empty and the request is still
			// sent with only the template and header.
			if(w3Document != null){
				documentData.getAny().add(w3Document.getDocumentElement());
			}
		} catch (ValidationException e) {
			throw e;
		} catch (Exception e) {
			throw new BaseException(e);
		}
		// Set after the try block, so it is reached only when building header and data did not
		// throw.
		generateDocumentRequest.setDocumentData(documentData);
		GenerateDocumentResponse response = null;
		try {
			// Going through the public overload means the message header is set and the response
			// status is checked for this request as well.
			response = generateDocument(generateDocumentRequest);
		} catch (CSIntegrationOperationException e) {
			// Replaces an integration failure with the ValidationException it carries. Validation
			// problems from local conversion and from the service then reach callers as the same
			// exception type.
			throw e.getValidationException();
		}
		
		return(response);
	}
	
	/**
	 * Wraps converter output in the root element object of one template schema version. Each
	 * implementation calls converter.convertDocument itself and casts the result to its own
	 * version's agreement class, so the converter registered beside it must produce that class. A
	 * mismatch raises ClassCastException inside getW3Document, which the private generateDocument
	 * wraps in BaseException.
	 */
	private static interface RootObjectFactory {
		Object getRootObject(InternalDocument colmanDocument, TemplateConverter converter);
	}
	
	/**
	 * Used only for CLCD0001. Casts the converter output to the imported v02_01 guarantee class
	 * and wraps it with the v02_01 ObjectFactory's root creator.
	 */
	private static final class CorpGuaranteeAgreementRootObjectFactory implements RootObjectFactory{
		@Override
		public Object getRootObject(InternalDocument colmanDocument, TemplateConverter converter) {
			cz.talberia.colman_prnt_prnds0001.printingtemplates.corpguaranteeagreement.v02_01.ObjectFactory objecFactory = new cz.talberia.colman_prnt_prnds0001.printingtemplates.corpguaranteeagreement.v02_01.ObjectFactory();
			Object rootObject = objecFactory.createCorpGuaranteeAgreementRoot((CorpGuaranteeAgreement) converter.convertDocument(colmanDocument));
			return(rootObject);
		}
	}
	
	/**
	 * Used only for CLCD0101, paired with the V2 guarantee converter, and casts to the v02_02
	 * guarantee class.
	 */
	private static final class CorpGuaranteeAgreementRootObjectV2Factory implements RootObjectFactory{
		@Override
		public Object getRootObject(InternalDocument colmanDocument, TemplateConverter converter) {
			cz.talberia.colman_prnt_prnds0001.printingtemplates.corpguaranteeagreement.v02_02.ObjectFactory objecFactory = new cz.talberia.colman_prnt_prnds0001.printingtemplates.corpguaranteeagreement.v02_02.ObjectFactory();
			Object rootObject = objecFactory.createCorpGuaranteeAgreementRoot((cz.talberia.colman_prnt_prnds0001.printingtemplates.corpguaranteeagreement.v02_02.CorpGuaranteeAgreement) converter.convertDocument(colmanDocument));
			return(rootObject);
		}
	}
	
	/**
	 * Shared by CLCD0002 through CLCD0005, CMSE0003 and CMSE0004. Casts to the imported v02_01
	 * blank bill class.
	 */
	private static final class CorpBlankBillOfExchangeAgreementRootObjectFactory implements RootObjectFactory{
		@Override
		public Object getRootObject(InternalDocument colmanDocument, TemplateConverter converter) {
			cz.talberia.colman_prnt_prnds0003.printingtemplates.corpblankbillofexchangeagreement.v02_01.ObjectFactory objecFactory = new cz.talberia.colman_prnt_prnds0003.printingtemplates.corpblankbillofexchangeagreement.v02_01.ObjectFactory();
			Object rootObject = objecFactory.createCorpBlankBillOfExchangeAgreementRoot((CorpBlankBillOfExchangeAgreement) converter.convertDocument(colmanDocument));
			return(rootObject);
		}
	}
	
	/**
	 * Used for CLCD0102, CLCD0103, CMSE0103 and CMSE0104, all paired with the V2 blank bill
	 * converter.
	 */
	private static final class CorpBlankBillOfExchangeAgreementRootObjectV2Factory implements RootObjectFactory{
		@Override
		public Object getRootObject(InternalDocument colmanDocument, TemplateConverter converter) {
			cz.talberia.colman_prnt_prnds0003.printingtemplates.corpblankbillofexchangeagreement.v02_02.ObjectFactory objecFactory = new cz.talberia.colman_prnt_prnds0003.printingtemplates.corpblankbillofexchangeagreement.v02_02.ObjectFactory();
			Object rootObject = objecFactory.createCorpBlankBillOfExchangeAgreementRoot((cz.talberia.colman_prnt_prnds0003.printingtemplates.corpblankbillofexchangeagreement.v02_02.CorpBlankBillOfExchangeAgreement) converter.convertDocument(colmanDocument));
			return(rootObject);
		}
	}
	
	/**
	 * Used only for CLCD0013; casts to the imported v02_01 bond pledge class.
	 */
	private static final class CorpBondPledgeAgreementRootObjectFactory implements RootObjectFactory{
		@Override
		public Object getRootObject(InternalDocument colmanDocument, TemplateConverter converter) {
			cz.talberia.colman_prnt_prnds0013.printingtemplates.corpbondpledgeagreement.v02_01.ObjectFactory objectFactory = new cz.talberia.colman_prnt_prnds0013.printingtemplates.corpbondpledgeagreement.v02_01.ObjectFactory();
			Object rootObject = objectFactory.createCorpBondPledgeAgreementRoot((CorpBondPledgeAgreement) converter.convertDocument(colmanDocument));
			return(rootObject);
		}
	}
	
	/**
	 * Used only for CLCD0113, paired with the V2 bond pledge converter and the v02_02 schema.
	 */
	private static final class CorpBondPledgeAgreementRootObjectV2Factory implements RootObjectFactory{
		@Override
		public Object getRootObject(InternalDocument colmanDocument, TemplateConverter converter) {
			cz.talberia.colman_prnt_prnds0013.printingtemplates.corpbondpledgeagreement.v02_02.ObjectFactory objectFactory = new cz.talberia.colman_prnt_prnds0013.printingtemplates.corpbondpledgeagreement.v02_02.ObjectFactory();
			Object rootObject = objectFactory.createCorpBondPledgeAgreementRoot((cz.talberia.colman_prnt_prnds0013.printingtemplates.corpbondpledgeagreement.v02_02.CorpBondPledgeAgreement) converter.convertDocument(colmanDocument));
			return(rootObject);
		}
	}
	
	/**
	 * Used only for CLCD0006; casts to the imported v02_01 financial guarantee class.
	 */
	private static final class FinancialGuaranteeAgreementRootObjectFactory implements RootObjectFactory{
		@Override
		public Object getRootObject(InternalDocument colmanDocument, TemplateConverter converter) {
			cz.talberia.colman_prnt_prnds0007.printingtemplates.financialguaranteeagreement.v02_01.ObjectFactory objecFactory = new cz.talberia.colman_prnt_prnds0007.printingtemplates.financialguaranteeagreement.v02_01.ObjectFactory();
			Object rootObject = objecFactory.createFinancialGuaranteeAgreementRoot((FinancialGuaranteeAgreement) converter.convertDocument(colmanDocument));
			return(rootObject);
		}
	}
	
	/**
	 * Used only for CLCD0106, paired with the V2 financial guarantee converter.
	 */
	private static final class FinancialGuaranteeAgreementRootObjectV2Factory implements RootObjectFactory{
		@Override
		public Object getRootObject(InternalDocument colmanDocument, TemplateConverter converter) {
			cz.talberia.colman_prnt_prnds0007.printingtemplates.financialguaranteeagreement.v02_02.ObjectFactory objecFactory = new cz.talberia.colman_prnt_prnds0007.printingtemplates.financialguaranteeagreement.v02_02.ObjectFactory();
			Object rootObject = objecFactory.createFinancialGuaranteeAgreementRoot((cz.talberia.colman_prnt_prnds0007.printingtemplates.financialguaranteeagreement.v02_02.FinancialGuaranteeAgreement) converter.convertDocument(colmanDocument));
			return(rootObject);
		}
	}
	
	/**
	 * Used for CLCD0008 through CLCD0011. Unlike most factories here, it calls
	 * createCorpSecurityPledgeAgreement, without the Root suffix, on the v02_01 ObjectFactory.
	 */
	private static final class CorpSecurityPledgeAgreementRootObjectFactory implements RootObjectFactory{
		@Override
		public Object getRootObject(InternalDocument colmanDocument, TemplateConverter converter) {
			cz.talberia.colman_prnt_prnds0006.printingtemplates.corpsecuritypledgeagreement.v02_01.ObjectFactory objectFactory = new cz.talberia.colman_prnt_prnds0006.printingtemplates.corpsecuritypledgeagreement.v02_01.ObjectFactory();
			Object rootObject = objectFactory.createCorpSecurityPledgeAgreement((CorpSecurityPledgeAgreement) converter.convertDocument(colmanDocument));
			return(rootObject);
		}
	}
	
	/**
	 * Used for CLCD0108, CLCD0109, CLCD0110, CLCD0038 and CLCD0138, all paired with the V2
	 * security pledge converter. Like the v02_01 variant, it uses the creator without the Root
	 * suffix.
	 */
	private static final class CorpSecurityPledgeAgreementRootObjectV2Factory implements RootObjectFactory{
		@Override
		public Object getRootObject(InternalDocument colmanDocument, TemplateConverter converter) {
			cz.talberia.colman_prnt_prnds0006.printingtemplates.corpsecuritypledgeagreement.v02_02.ObjectFactory objectFactory = new cz.talberia.colman_prnt_prnds0006.printingtemplates.corpsecuritypledgeagreement.v02_02.ObjectFactory();
			Object rootObject = objectFactory.createCorpSecurityPledgeAgreement((cz.talberia.colman_prnt_prnds0006.printingtemplates.corpsecuritypledgeagreement.v02_02.CorpSecurityPledgeAgreement) converter.convertDocument(colmanDocument));
			return(rootObject);
		}
	}
	
	/**
	 * Used for CLCD0014, CLCD0016, CLCD0017 and CMSE0010. The class is spelled out in full because
	 * the imported simple name refers to v02_03.
	 */
	private static final class CorpRealEstatePledgeAgreementRootObjectFactory implements RootObjectFactory{
		@Override
		public Object getRootObject(InternalDocument colmanDocument, TemplateConverter converter) {
			cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_01.ObjectFactory objectFactory = new cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_01.ObjectFactory();
			Object rootObject = objectFactory.createCorpRealEstatePledgeAgreementRoot((cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_01.CorpRealEstatePledgeAgreement) converter.convertDocument(colmanDocument));
			return(rootObject);
		}
	}
	
	/**
	 * Builds the v02_02 real-estate root. Its cast only succeeds with a converter that produces
	 * the v02_02 CorpRealEstatePledgeAgreement class.
	 */
	private static final class CorpRealEstatePledgeAgreementRootObjectV2Factory implements RootObjectFactory{
		@Override
		public Object getRootObject(InternalDocument colmanDocument, TemplateConverter converter) {
			cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_02.ObjectFactory objectFactory = new cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_02.ObjectFactory();
			Object rootObject = objectFactory.createCorpRealEstatePledgeAgreementRoot((cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_02.CorpRealEstatePledgeAgreement) converter.convertDocument(colmanDocument));
			return(rootObject);
		}
	}
	
	/**
	 * Used for CLCD0112, CLCD0114, CLCD0116, CLCD0117, CMSE0110, CHYP0008 and CHYP0015. The
	 * unqualified cast type here is the imported v02_03 class.
	 */
	private static final class CorpRealEstatePledgeAgreementRootObjectV3Factory implements RootObjectFactory{
		@Override
		public Object getRootObject(InternalDocument colmanDocument, TemplateConverter converter) {
			cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_03.ObjectFactory objectFactory = new cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_03.ObjectFactory();
			Object rootObject = objectFactory.createCorpRealEstatePledgeAgreementRoot((CorpRealEstatePledgeAgreement) converter.convertDocument(colmanDocument));
			return(rootObject);
		}
	}
	
	/**
	 * Used for CLCD0018 and CLCD0020. Its creator has no Root suffix, like those of the security
	 * and insurance pledges.
	 */
	private static final class CorpCompanySharePledgeAgreementRootObjectFactory implements RootObjectFactory{
		@Override
		public Object getRootObject(InternalDocument colmanDocument, TemplateConverter converter) {
			cz.talberia.colman_prnt_prnds0008.printingtemplates.corpcompanysharepledgeagreement.v02_01.ObjectFactory objectFactory = new cz.talberia.colman_prnt_prnds0008.printingtemplates.corpcompanysharepledgeagreement.v02_01.ObjectFactory();
			Object rootObject = objectFactory.createCorpCompanySharePledgeAgreement((CorpCompanySharePledgeAgreement) converter.convertDocument(colmanDocument));
			return(rootObject);
		}
	}
	
	/**
	 * Used for CLCD0118 and CLCD0120, paired with the V2 company share converter.
	 */
	private static final class CorpCompanySharePledgeAgreementRootObjectV2Factory implements RootObjectFactory{
		@Override
		public Object getRootObject(InternalDocument colmanDocument, TemplateConverter converter) {
			cz.talberia.colman_prnt_prnds0008.printingtemplates.corpcompanysharepledgeagreement.v02_02.ObjectFactory objectFactory = new cz.talberia.colman_prnt_prnds0008.printingtemplates.corpcompanysharepledgeagreement.v02_02.ObjectFactory();
			Object rootObject = objectFactory.createCorpCompanySharePledgeAgreement((cz.talberia.colman_prnt_prnds0008.printingtemplates.corpcompanysharepledgeagreement.v02_02.CorpCompanySharePledgeAgreement) converter.convertDocument(colmanDocument));
			return(rootObject);
		}
	}
	
	/**
	 * Used only for CLCD0025; casts to the imported v02_01 account pledge class.
	 */
	private static final class CorpAccountPledgeAgreementRootObjectFactory implements RootObjectFactory{
		@Override
		public Object getRootObject(InternalDocument colmanDocument, TemplateConverter converter) {
			cz.talberia.colman_prnt_prnds0009.printingtemplates.corpaccountpledgeagreement.v02_01.ObjectFactory objectFactory = new cz.talberia.colman_prnt_prnds0009.printingtemplates.corpaccountpledgeagreement.v02_01.ObjectFactory();
			Object rootObject = objectFactory.createCorpAccountPledgeAgreementRoot((CorpAccountPledgeAgreement) converter.convertDocument(colmanDocument));
			return(rootObject);
		}
	}
	
	/**
	 * Used only for CLCD0125, paired with the V2 account pledge converter.
	 */
	private static final class CorpAccountPledgeAgreementRootObjectV2Factory implements RootObjectFactory{
		@Override
		public Object getRootObject(InternalDocument colmanDocument, TemplateConverter converter) {
			cz.talberia.colman_prnt_prnds0009.printingtemplates.corpaccountpledgeagreement.v02_02.ObjectFactory objectFactory = new cz.talberia.colman_prnt_prnds0009.printingtemplates.corpaccountpledgeagreement.v02_02.ObjectFactory();
			Object rootObject = objectFactory.createCorpAccountPledgeAgreementRoot((cz.talberia.colman_prnt_prnds0009.printingtemplates.corpaccountpledgeagreement.v02_02.CorpAccountPledgeAgreement) converter.convertDocument(colmanDocument));
			return(rootObject);
		}
	}
	
	/**
	 * Used for CLCD0027, CLCD0028, CLCD0035 and CMSE0015, through the creator without the Root
	 * suffix.
	 */
	private static final class CorpInsurancePledgeAgreementRootObjectFactory implements RootObjectFactory{
		@Override
		public Object getRootObject(InternalDocument colmanDocument, TemplateConverter converter) {
			cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_01.ObjectFactory objectFactory = new cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_01.ObjectFactory();
			Object rootObject = objectFactory.createCorpInsurancePledgeAgreement((CorpInsurancePledgeAgreement) converter.convertDocument(colmanDocument));
			return(rootObject);
		}
	}
	
	/**
	 * Used for CLCD0127, CLCD0128, CLCD0135 and CMSE0115, all paired with the V2 insurance pledge
	 * converter.
	 */
	private static final class CorpInsurancePledgeAgreementRootObjectV2Factory implements RootObjectFactory{
		@Override
		public Object getRootObject(InternalDocument colmanDocument, TemplateConverter converter) {
			cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_02.ObjectFactory objectFactory = new cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_02.ObjectFactory();
			Object rootObject = objectFactory.createCorpInsurancePledgeAgreement((cz.talberia.colman_prnt_prnds0010.printingtemplates.corpinsurancepledgeagreement.v02_02.CorpInsurancePledgeAgreement) converter.convertDocument(colmanDocument));
			return(rootObject);
		}
	}
	
	/**
	 * Used for CLCD0031, CLCD0032 and CLCD0037; casts to the imported v02_01 movable pledge class.
	 */
	private static final class CorpMovablePledgeAgreementRootObjectFactory implements RootObjectFactory{
		@Override
		public Object getRootObject(InternalDocument colmanDocument, TemplateConverter converter) {
			cz.talberia.colman_prnt_prnds0011.printingtemplates.corpmovablepledgeagreement.v02_01.ObjectFactory objectFactory = new cz.talberia.colman_prnt_prnds0011.printingtemplates.corpmovablepledgeagreement.v02_01.ObjectFactory();
			Object rootObject = objectFactory.createCorpMovablePledgeAgreementRoot((CorpMovablePledgeAgreement) converter.convertDocument(colmanDocument));
			return(rootObject);
		}
	}
	
	/**
	 * Used only for CLCD0131. Its class name puts V2 at the end, unlike the other version-two
	 * factories.
	 */
	private static final class CorpMovablePledgeAgreementRootObjectFactoryV2 implements RootObjectFactory{
		@Override
		public Object getRootObject(InternalDocument colmanDocument, TemplateConverter converter) {
			cz.talberia.colman_prnt_prnds0011.printingtemplates.corpmovablepledgeagreement.v02_02.ObjectFactory objectFactory = new cz.talberia.colman_prnt_prnds0011.printingtemplates.corpmovablepledgeagreement.v02_02.ObjectFactory();
			Object rootObject = objectFactory.createCorpMovablePledgeAgreementRoot((cz.talberia.colman_prnt_prnds0011.printingtemplates.corpmovablepledgeagreement.v02_02.CorpMovablePledgeAgreement) converter.convertDocument(colmanDocument));
			return(rootObject);
		}
	}
	
	/**
	 * Used only for CLCD0024; casts to the imported v02_01 receivables pledge class.
	 */
	private static final class CorpReceivablesPledgeAgreementRootObjectFactory implements RootObjectFactory{
		@Override
		public Object getRootObject(InternalDocument colmanDocument, TemplateConverter converter) {
			cz.talberia.colman_prnt_prnds0004.printingtemplates.corpreceivablespledgeagreement.v02_01.ObjectFactory objectFactory = new cz.talberia.colman_prnt_prnds0004.printingtemplates.corpreceivablespledgeagreement.v02_01.ObjectFactory();
			Object rootObject = objectFactory.createCorpReceivablesPledgeAgreementRoot((CorpReceivablesPledgeAgreement) converter.convertDocument(colmanDocument));
			return(rootObject);
		}
	}
	
	/**
	 * Used only for CLCD0124, paired with the V2 receivables pledge converter.
	 */
	private static final class CorpReceivablesPledgeAgreementV2RootObjectFactory implements RootObjectFactory{
		@Override
		public Object getRootObject(InternalDocument colmanDocument, TemplateConverter converter) {
			cz.talberia.colman_prnt_prnds0004.printingtemplates.corpreceivablespledgeagreement.v02_02.ObjectFactory objectFactory = new cz.talberia.colman_prnt_prnds0004.printingtemplates.corpreceivablespledgeagreement.v02_02.ObjectFactory();
			Object rootObject = objectFactory.createCorpReceivablesPledgeAgreementRoot((cz.talberia.colman_prnt_prnds0004.printingtemplates.corpreceivablespledgeagreement.v02_02.CorpReceivablesPledgeAgreement) converter.convertDocument(colmanDocument));
			return(rootObject);
		}
	}
	
	/**
	 * Used only for CLCD0036; casts to the imported v02_01 subordination class.
	 */
	private static final class CorpSubordinationAgreementRootObjectFactory implements RootObjectFactory{
		@Override
		public Object getRootObject(InternalDocument colmanDocument, TemplateConverter converter) {
			cz.talberia.colman_prnt_prnds0012.printingtemplates.corpsubordinationagreement.v02_01.ObjectFactory objectFactory = new cz.talberia.colman_prnt_prnds0012.printingtemplates.corpsubordinationagreement.v02_01.ObjectFactory();
			Object rootObject = objectFactory.createCorpSubordinationAgreementRoot((CorpSubordinationAgreement) converter.convertDocument(colmanDocument));
			return(rootObject);
		}
	}
	
	/**
	 * Used only for CLCD0136, paired with the V2 subordination converter and the v02_02 schema.
	 */
	private static final class CorpSubordinationAgreementV2RootObjectFactory implements RootObjectFactory{
		@Override
		public Object getRootObject(InternalDocument colmanDocument, TemplateConverter converter) {
			cz.talberia.colman_prnt_prnds0012.printingtemplates.corpsubordinationagreement.v02_02.ObjectFactory objectFactory = new cz.talberia.colman_prnt_prnds0012.printingtemplates.corpsubordinationagreement.v02_02.ObjectFactory();
			Object rootObject = objectFactory.createCorpSubordinationAgreementRoot((cz.talberia.colman_prnt_prnds0012.printingtemplates.corpsubordinationagreement.v02_02.CorpSubordinationAgreement) converter.convertDocument(colmanDocument));
			return(rootObject);
		}
	}

}
