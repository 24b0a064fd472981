/*
 * Wraps the KN proxy web service port, calling setMessageHeader before each service call. The
 * overridden getCustomHeader supplies a SAML security element only when an integration property
 * enables it. Property certificate lookups build a GetLV request with a configured price limit and
 * oldest download date. They return the converted certificate paired with an optional binary
 * document, and fail on business error 103. Real estate lookups split each pledge registry entry
 * number into procedure fields and query the service once per number. Items sharing a real estate
 * ID are merged, numbers without results are recorded, and the call throws when every number came
 * back empty.
 */
package cz.talberia.colmanejb.esbintegration.converter;

import cz.talberia.colman.integration.utils.RequestIdGenerator;
import cz.talberia.colman.model.collateralsandassets.realestate.PropertyCertificate;
import cz.talberia.colman.model.collateralsandassets.realestate.RealEstateAssetItem;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.PropertyCertificateDocument;
import cz.talberia.colman_default.bom.v02.service.BusinessError;
import cz.talberia.colman_default.bom.v02.service.BusinessErrors;
import cz.talberia.colman_default.bom.v02.service.CSServiceResult;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.CSClient;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.ENReportType;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.Fault;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.GetLVRequest;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.GetLVResponse;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.GetNotificationMessagesRequest;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.GetNotificationMessagesResponse;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.GetRealEstatesByCadastreProcedureRequest;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.GetRealEstatesByCadastreProcedureResponse;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.KNProxyService;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.KNProxyService_Service;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.ObjectFactory;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.OwnershipCertificateSearch;
import cz.talberia.colman_sknp0001.services.knproxyservice.v02_01.RegisterProposalAsyncRequest;
import cz.talberia.colmanapi.ReflectionUtil;
import cz.talberia.colmanapi.exception.CSRefreshFromCadastreEmptyResponse;
import cz.talberia.colmanejb.util.CSCollateralUtils;
import cz.talberia.colmanejb.esbintegration.ModelConversationHandler;
import cz.talberia.colmanejb.esbintegration.ServiceWrapper;
import cz.talberia.colmanejb.util.ConverterUtil;

import hu.appello.webdp.api.exception.ValidationException;
import hu.appello.webdp.api.exception.ValidationMessage;
import hu.appello.webdp.util.ApplicationProperties;
import hu.appello.webdp.util.CollectionUtils;
import hu.appello.webdp.util.Pair;
import hu.appello.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class KNProxyServiceWrapper extends ServiceWrapper<KNProxyService> {

    private static final Logger logger = LoggerFactory.getLogger(KNProxyServiceWrapper.class);

    /**
     * Message key used whenever a cadastre procedure call fails or returns an unaccepted error.
     */
    private static final String INVALID_CADASTRE_PROCEDURE_RESPONSE = "cscollateral/EMSG455";

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance; it formats in UTC
     * and appends a literal Z to the time.
     */
    private static ThreadLocal<DateFormat> messageHeaderDateFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format;
        }
    };

    /**
     * Read once per wrapper instance; Boolean.valueOf yields false for a missing property or any
     * value other than "true" in any case.
     */
    private Boolean samlHeaderEnabled = Boolean.valueOf(ApplicationProperties.getPrefixedProperty("integration", "KNProxyService.samlHeaderEnabled"));

    public KNProxyServiceWrapper() {
        // Creates the port from the generated service class and hands it, with its interface type,
        // to ServiceWrapper.
        super(KNProxyService.class, new KNProxyService_Service().getKNProxyService());
    }

    public GetLVResponse getLV(GetLVRequest getLVRequest) throws Fault {
        setMessageHeader();
        GetLVResponse getLVResponse = getService().getLV(getLVRequest);
        return getLVResponse;
    }

    public GetNotificationMessagesResponse getNotificationMessages(GetNotificationMessagesRequest request) throws Fault {
        setMessageHeader();
        GetNotificationMessagesResponse response = getService().getNotificationMessages(request);
        return response;
    }

    /**
     * Only guid goes into the search criteria, where it becomes the request ID; cluid identifies
     * the client.
     */
    public Pair<PropertyCertificate, PropertyCertificateDocument> getPropertyCertificate(String guid, String cluid, String cadastreTerritory, Integer ownershipCertNumber) throws Fault {

        ObjectFactory of = new ObjectFactory();

        GetLVRequest getLVRequest = of.createGetLVRequest();
        OwnershipCertificateSearch ownershipCertificateSearch = new OwnershipCertificateSearch();
        getLVRequest.setGetCriteria(ownershipCertificateSearch);
        getLVRequest.getGetCriteria().setRequestID(guid);

        getLVRequest.setFormat(ENReportType.PDF_AND_XML);
        // The price limit comes from configuration; new BigDecimal throws if the property is
        // absent or not numeric.
        getLVRequest.setMaxPrice(new BigDecimal(ApplicationProperties.getPrefixedProperty("integration", "KNProxyService.propertyCertificateMaxPrice")));
        getLVRequest.setOldestDownloadDate(calculateOldestDownloadDate());

        CSClient client = new CSClient();
        if (cluid != null) {
            cluid = cluid.trim();
        }
        client.setCluid(cluid);
        getLVRequest.setClient(client);

        GetLVResponse getLVResponse = getLV(getLVRequest);

        PropertyCertificateDocument document = null;
        PropertyCertificate propertyCertificate = null;

        if (getLVResponse != null && getLVResponse.getReport() != null) {
            // Both halves of the pair stay null when the response or its report is missing; the
            // document is built only when binary content is present.
            propertyCertificate = ModelConversationHandler.getInstance().convert(getLVResponse.getReport(), PropertyCertificate.class);
            if (getLVResponse.getReport().getDocument() != null && getLVResponse.getReport().getDocument().getBinaryContent() != null) {
                document = new PropertyCertificateDocument();
                document.setDocumentContent(getLVResponse.getReport().getDocument().getBinaryContent());
            }
        }

        // if error 103 is returned (no PC selected) throw exception
        if (getLVResponse != null && getLVResponse.getStatus() != null && getLVResponse.getStatus().getErrors() != null) {
            BusinessErrors businessErrors = getLVResponse.getStatus().getErrors();
            List<BusinessError> businessErrorList = businessErrors.getError();
            // Every error is scanned, and any code "103" aborts the call even if a certificate was
            // already converted.
            for (BusinessError businessError : businessErrorList) {
                if (businessError.getCode() != null && businessError.getCode().equals("103")) {
                    throw new ValidationException(null, null, "cscollateral/noPCSelected");
                }
            }
        }

        // Either element of the returned pair may be null.
        return new Pair<PropertyCertificate, PropertyCertificateDocument>(propertyCertificate, document);

    }

    /**
     * Adds propertyCertificateMaxAgeSecs seconds to the current time, so a configured value of
     * -3600 yields one hour before now. Integer.valueOf throws if the property is missing or not
     * an integer.
     */
    private XMLGregorianCalendar calculateOldestDownloadDate() {

        String propertyCertificateMaxAgeSecs = ApplicationProperties.getPrefixedProperty("integration", "KNProxyService.propertyCertificateMaxAgeSecs");
        Date sysdate = new Date();
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(sysdate);
        gc.add(Calendar.SECOND, Integer.valueOf(propertyCertificateMaxAgeSecs));
        return ConverterUtil.toXMLGregorianCalendar(gc.getTime());
    }

    @Override
    protected Element getCustomHeader() throws ParserConfigurationException {
        // Returns null when the SAML header is disabled; otherwise it builds a WS-Security
        // Security element wrapping one SAML 1.1 Assertion.
        if (samlHeaderEnabled) {


            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            // root elements
            Document doc = docBuilder.newDocument();
            Element root = doc.createElementNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security");

            Date sysdate = new Date();
            Element assertation = doc.createElementNS("urn: oasis:names:tc:SAML:1.0:assertion", "Assertion");

            // Each call gets a new assertion ID and an issue instant taken from the same sysdate
            // that anchors the validity window.
            assertation.setAttribute("AssertionID", RequestIdGenerator.generate());
            assertation.setAttribute("IssueInstant", messageHeaderDateFormat.get().format(sysdate));
            assertation.setAttribute("Issuer", "colman");
            assertation.setAttribute("MajorVersion", "1");
            assertation.setAttribute("MinorVersion", "1");
            root.appendChild(assertation);

            doc.appendChild(root);

            // The window runs from one hour before sysdate to one hour after it: subtract one
            // hour, then add two. At 12:00 this gives NotBefore 11:00 and NotOnOrAfter 13:00.
            Calendar cal = Calendar.getInstance();
            cal.setTime(sysdate);
            cal.add(Calendar.HOUR, -1);
            // Conditions and its children are created with createElement and so carry no
            // namespace, unlike the Assertion and statement elements.
            Element conditions = doc.createElement("Conditions");
            conditions.setAttribute("NotBefore", messageHeaderDateFormat.get().format(cal.getTime()));
            cal.add(Calendar.HOUR, 2);
            conditions.setAttribute("NotOnOrAfter", messageHeaderDateFormat.get().format(cal.getTime()));

            Element audienceRestrictionCondition = doc.createElement("AudienceRestrictionCondition");
            Element audience = doc.createElement("Audience");
            audience.appendChild(doc.createTextNode("http://www.bank.example"));
            audienceRestrictionCondition.appendChild(audience);
            conditions.appendChild(audienceRestrictionCondition);

            assertation.appendChild(conditions);

            // This AuthenticationStatement holds a Subject whose NameIdentifier names the current
            // user.
            Element attributeStatement = doc.createElementNS("urn: oasis:names:tc:SAML:1.0:assertion", "AuthenticationStatement");
            Element subject = doc.createElementNS("urn: oasis:names:tc:SAML:1.0:assertion", "Subject");
            Element nameIdentifier = doc.createElementNS("urn: oasis:names:tc:SAML:1.0:assertion", "NameIdentifier");
            nameIdentifier.setAttribute("NameQualifier", "www.bank.example/domains");
            nameIdentifier.setAttribute("Format", "urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName");
            // The user name comes from the logging MDC of the calling thread, so the header
            // reflects whatever that thread put there.
            nameIdentifier.appendChild(doc.createTextNode("cn=" + MDC.get("userName")));
            subject.appendChild(nameIdentifier);
            attributeStatement.appendChild(subject);
            assertation.appendChild(attributeStatement);

            return root;
        } else {
            return null;
        }
    }

    /**
     * Errors from header setup, model conversion or the service call are all passed to
     * ReflectionUtil.rethrowRuntimeException, and the method declares no checked exceptions.
     */
    public void registerProposalAsync(ELNNV elnnv) {

        try {
            setMessageHeader();
            RegisterProposalAsyncRequest registerProposalAsyncRequest = ModelConversationHandler.getInstance().convert(elnnv, RegisterProposalAsyncRequest.class);
            getService().registerProposalAsync(registerProposalAsyncRequest);
        } catch (Exception e) {
            ReflectionUtil.rethrowRuntimeException(e);
        }
    }

    /**
     * Dispatches on runtime type: a Set is looked up directly and a Map through its values.
     * Anything else, null included, fails with EMSG454C. The casts are unchecked, so element types
     * are not verified here.
     */
    @SuppressWarnings("unchecked")
    public Set<RealEstateAssetItem> getRealEstatesByRegistrarEntryNumber(Object pledgeRegistryEntryNumbers, Set<String> noResultNumbers) {

        if (pledgeRegistryEntryNumbers instanceof Set<?>) {
            return getRealEstatesByRegistrarEntryNumber((Set<String>) pledgeRegistryEntryNumbers, noResultNumbers);
        } else if (pledgeRegistryEntryNumbers instanceof Map<?, ?>) {
            return getRealEstatesByRegistrarEntryNumber((Map<String, String>) pledgeRegistryEntryNumbers, noResultNumbers);
        } else {
            // This ValidationException comes from the model package, not the API one that the
            // other helpers create.
            throw new hu.appello.webdp.model.validation.ValidationException("cscollateral/EMSG454C", false);
        }
    }

    /**
     * Gets real estate items which are specified by registrar entry numbers. The values of the map are the pledging
     * registry entry numbers which are looked up.
     *
     * @param pledgeRegistryEntryNumbers map whose values are pledging registry entry numbers
     * @param noResultNumbers collects the numbers for which no real estate was returned
     * @return set of real estate items found for the given numbers
     */
    private Set<RealEstateAssetItem> getRealEstatesByRegistrarEntryNumber(Map<String, String> pledgeRegistryEntryNumbers, Set<String> noResultNumbers) {

        // The map's values are checked by CSCollateralUtils, which collects invalid entries into
        // invalidNumbers before throwInvalidPledgeNumberException is called.
        if (CollectionUtils.isEmpty(pledgeRegistryEntryNumbers)) {
            throw new hu.appello.webdp.model.validation.ValidationException("cscollateral/EMSG454C", false);
        }

        Map<String, String> invalidNumbers = new HashMap<>();
        if (!CSCollateralUtils.arePledgeRegistryEntryNumbersValid(pledgeRegistryEntryNumbers, invalidNumbers)) {
            CSCollateralUtils.throwInvalidPledgeNumberException(invalidNumbers);
        }

        // Keys are dropped and values deduplicated, so {a:"X", b:"X"} leads to a single lookup of
        // "X".
        return getRealEstatesByRegistrarEntryNumber(new HashSet<>(pledgeRegistryEntryNumbers.values()), noResultNumbers);
    }

    /**
     * Returns real estate which are specified by registrar entry numbers. Items with the same
     * {@link RealEstateAssetItem#getRealEstateID()} are merged into one.
     *
     * @param pledgeRegistryEntryNumbers pledging registry entry numbers to look up
     * @param noResultNumbers collects the numbers for which no real estate was returned
     * @return set of RealEstateItemAssets filled with new values mainly from ESB response
     */

    private Set<RealEstateAssetItem> getRealEstatesByRegistrarEntryNumber(Set<String> pledgeRegistryEntryNumbers, Set<String> noResultNumbers) {

        if (CollectionUtils.isEmpty(pledgeRegistryEntryNumbers)) {
            throw new hu.appello.webdp.model.validation.ValidationException("cscollateral/EMSG454C", false);
        }

        Set<RealEstateAssetItem> result = new HashSet<>();

        for (String pledgeRegistryEntryNumber : pledgeRegistryEntryNumbers) {

            if (pledgeRegistryEntryNumber == null) {
                continue;
            }
            // construct request
            GetRealEstatesByCadastreProcedureRequest request = createGetRealEstatesByCadastreProcedureRequest(pledgeRegistryEntryNumber);
            // A malformed number aborts the whole lookup with EMSG454, discarding items already
            // gathered for earlier numbers.
            if (request == null) {
                // wrong pledgeRegistryEntryNumber format
                throw createValidationException("cscollateral/EMSG454");
            }
            GetRealEstatesByCadastreProcedureResponse response = getGetRealEstatesByCadastreProcedureResponse(request);

            // The converter returns a collection for this response type, hence the unchecked cast.
            Collection<? extends RealEstateAssetItem> items = (Collection<? extends RealEstateAssetItem>) ModelConversationHandler.getInstance().convert(response, RealEstateAssetItem.class);

            // if collection of items is empty then pledgeRegistryEntryNumber didnt return any item - so save
            // pledgeRegistryEntryNumber
            if (items.size() == 0) {
                noResultNumbers.add(pledgeRegistryEntryNumber);
            }

            // Merges by real estate ID with a linear scan of result. If N1 and N2 both return
            // estate 7, the first item is kept and gains both numbers, and the second copy is
            // dropped.
            for (RealEstateAssetItem newReai : items) {
                boolean found = false;
                for (RealEstateAssetItem reai : result) {
                    if (StringUtils.isEqual(reai.getRealEstateID(), newReai.getRealEstateID())) {
                        reai.addPledgeRegistryEntryNumber(pledgeRegistryEntryNumber);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    newReai.addPledgeRegistryEntryNumber(pledgeRegistryEntryNumber);
                    result.add(newReai);
                }
            }
        }

        // Throws only when the no-result count equals the input count. With three numbers all
        // empty it throws; with two of three empty it returns the third's items and leaves the two
        // numbers in noResultNumbers.
        if (noResultNumbers.size() != 0 && noResultNumbers.size() == pledgeRegistryEntryNumbers.size()) {
            // if all (not only any or few of them) pledgeRegistryEntryNumbers doesn't return any real estate throw
            // exception

            CSRefreshFromCadastreEmptyResponse exception = new CSRefreshFromCadastreEmptyResponse(noResultNumbers);
            exception.addValidationMessage(new hu.appello.webdp.api.exception.ValidationMessage("cscollateral/EMSG467"));
            throw exception;
        }

        return result;
    }

    /**
     * Expects exactly five parts; part 0 is not used, and parts 1 to 4 become the procedure type,
     * order number, created year and cadastre site code. Non-numeric parts make parseLong or
     * parseInt throw NumberFormatException instead of returning null.
     */
    private GetRealEstatesByCadastreProcedureRequest createGetRealEstatesByCadastreProcedureRequest(String pledgeRegistryEntryNumber) {
        GetRealEstatesByCadastreProcedureRequest result = new ObjectFactory().createGetRealEstatesByCadastreProcedureRequest();
        List<String> items = cz.talberia.colmanejb.util.CSCollateralUtils.splitPledgeRegistryEntryNumber(pledgeRegistryEntryNumber);
        if (CollectionUtils.isEmpty(items) || items.size() != 5) {
            return null;
        }
        result.setProcedureType(items.get(1));
        result.setOrderNumber(Long.parseLong(items.get(2)));
        result.setCreatedYear(Integer.parseInt(items.get(3)));
        result.setCadastreSiteCode(Integer.parseInt(items.get(4)));

        return result;
    }

    /**
     * Handles three outcomes. With an ERR status, only the first error code is checked: 392, 505
     * and 592 are accepted and the response is returned unchanged. Any other code is logged and
     * raised as EMSG455 with the formatted errors as its argument. A Fault also becomes EMSG455,
     * without arguments, and a null response yields null.
     */
    private GetRealEstatesByCadastreProcedureResponse getGetRealEstatesByCadastreProcedureResponse(GetRealEstatesByCadastreProcedureRequest request) {

        setMessageHeader();
        try {
            GetRealEstatesByCadastreProcedureResponse response = getService().getRealEstatesByCadastreProcedure(request);
            if (response != null) {
                // check if response has error
                if (response.getStatus() != null && CSServiceResult.ERR.equals(response.getStatus().getResult())) {
                    if (!Arrays.asList("392", "505", "592").contains(response.getStatus().getErrors().getError().get(0).getCode())) {
                        logger.error("GetRealEstatesByCadastreProcedure returned with error(s): " + response.getStatus().getErrors());
                        throw createValidationException(INVALID_CADASTRE_PROCEDURE_RESPONSE, createExceptionMessage(response.getStatus().getErrors()));
                    }
                }
                return response;
            }
        } catch (Fault fault) {
            logger.error("Error during GetRealEstatesByCadastreProcedureResponse: " + fault.getMessage());
            throw createValidationException(INVALID_CADASTRE_PROCEDURE_RESPONSE);
        }
        return null;
    }

    /**
     * Wraps a single validation message, built from the key and optional arguments, in a new API
     * ValidationException.
     */
    private ValidationException createValidationException(String messageUniv, Object... messageArguments) {
        ValidationException result = new ValidationException();
        ValidationMessage vm = new ValidationMessage(messageUniv, messageArguments);
        result.addValidationMessage(vm);

        return result;
    }

    /**
     * Each error adds a line of the form "\n<message> code: <c> domain: <d> severity: <s>"; with
     * no errors the result is an empty string.
     */
    private String createExceptionMessage(BusinessErrors businessErrors) {
        StringBuilder builder = new StringBuilder();
        if (businessErrors != null && businessErrors.getError() != null) {
            List<BusinessError> errors = businessErrors.getError();
            for (BusinessError error : errors) {
                builder.append("\n").append(error.getMessage()).append(" code: ").append(error.getCode()).append(" domain: ").append(error.getDomain()).append(" severity: ").append(error.getSeverity());
            }
            return builder.toString();
        } else {
            return builder.toString();
        }
    }

}
