/*
 * Builds and sends case-creation requests to a dynamic case web service for two purposes: a
 * location check for one collateral and its documents, and a document borrow on behalf of a user.
 * Each public method creates an empty request and attaches a case to it. A private helper fills
 * the case with a flat list of name/type/value attributes, and the public method then stamps a
 * fixed case type and passes the request to getDynamicCaseServiceResponse. That method sets the
 * message header and checks the returned status. Indexed attribute names such as "records.0.duid"
 * encode lists in this flat form, and a Fault from the service reaches the caller.
 */
package cz.talberia.colmanejb.esbintegration.converter;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.documents.Document;
import cz.talberia.colman.model.partner.Partner;
import cz.talberia.colman.model.user.ColmanUser;
import cz.talberia.colman_ssc0001.services.dynamiccaseservice.v02_02.CreateCaseRequest;
import cz.talberia.colman_ssc0001.services.dynamiccaseservice.v02_02.CreateCaseResponse;
import cz.talberia.colman_ssc0001.services.dynamiccaseservice.v02_02.DynamicCaseService;
import cz.talberia.colman_ssc0001.services.dynamiccaseservice.v02_02.DynamicCaseService_Service;
import cz.talberia.colman_ssc0001.services.dynamiccaseservice.v02_02.Fault;
import cz.talberia.colman_ssc0001.services.dynamiccaseservice.v02_02.ObjectFactory;
import cz.talberia.colmanejb.util.CodeBaseUtils;
import cz.talberia.colmanejb.esbintegration.ServiceWrapper;

import hu.appello.webdp.api.systemproperty.SystemPropertyManager;
import hu.appello.webdp.util.EJBHelper;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicCaseServiceWrapper extends ServiceWrapper<DynamicCaseService> {

    private final Logger logger = LoggerFactory.getLogger(DynamicCaseServiceWrapper.class.getName());

    /**
     * JAXB factory shared by all builders here. Each attribute is a fresh object from it, so
     * reusing the local variable attribute after add() does not alter entries already in the list.
     */
    private final ObjectFactory objectFactory = new ObjectFactory();

    /**
     * Every attribute in both requests carries this type, so durations are sent as text as well,
     * for example the SLA as "72h".
     */
    private final String STRING_ATTRIBUTE_TYPE = "STRING";


    public DynamicCaseServiceWrapper() {
        // The service port is created once per wrapper instance and handed to ServiceWrapper
        // together with the interface class.
        super(DynamicCaseService.class, new DynamicCaseService_Service().getDynamicCaseService());
    }

    public void locationCheck(List<Document> colmanDocuments, Collateral collateral, Partner mainDebtor) throws Fault {
        CreateCaseRequest request = objectFactory.createCreateCaseRequest();
        // The case must be set before getCase() is used on the next line, since a fresh request
        // has no case yet.
        request.setCase(objectFactory.createCreateCaseRequestCase());
        request.getCase().setAttributes(createLocationCheckAttributes(colmanDocuments, collateral, mainDebtor));
        request.getCase().setCaseType("CT1685");
        // The response is discarded, so only a Fault or whatever errorHandling raises tells the
        // caller that creation failed.
        getDynamicCaseServiceResponse(request);
    }

    /**
     * collateral and mainDebtor are dereferenced without checks, so both must be non-null.
     * colmanDocuments must be non-null but may be empty, in which case no records attributes are
     * added.
     */
    private CreateCaseRequest.Case.Attributes createLocationCheckAttributes(List<Document> colmanDocuments, Collateral collateral, Partner mainDebtor) {
        CreateCaseRequest.Case.Attributes result = objectFactory.createCreateCaseRequestCaseAttributes();

        CreateCaseRequest.Case.Attributes.Attribute attribute;

        attribute = objectFactory.createCreateCaseRequestCaseAttributesAttribute();
        attribute.setAttributeName("sourceSystem");
        attribute.setAttributeType(STRING_ATTRIBUTE_TYPE);
        attribute.setAttributeValue("COLMAN");
        result.getAttribute().add(attribute);

        attribute = objectFactory.createCreateCaseRequestCaseAttributesAttribute();
        attribute.setAttributeName("cluid");
        attribute.setAttributeType(STRING_ATTRIBUTE_TYPE);
        attribute.setAttributeValue(mainDebtor.getCluid());
        result.getAttribute().add(attribute);

        attribute = objectFactory.createCreateCaseRequestCaseAttributesAttribute();
        attribute.setAttributeName("partyType");
        attribute.setAttributeType(STRING_ATTRIBUTE_TYPE);
        // The debtor's party type is passed through CodeBaseUtils.getUniv with the
        // "CBCOL_PartyType" codebase rather than sent raw.
        attribute.setAttributeValue(CodeBaseUtils.getUniv("CBCOL_PartyType", mainDebtor.getPartyType()));
        result.getAttribute().add(attribute);

        attribute = objectFactory.createCreateCaseRequestCaseAttributesAttribute();
        // Only one agreement and one collateral are sent, so their index is always 0.
        attribute.setAttributeName("agreementNumbers.0");
        attribute.setAttributeType(STRING_ATTRIBUTE_TYPE);
        attribute.setAttributeValue(collateral.getAgreementNumber());
        result.getAttribute().add(attribute);

        attribute = objectFactory.createCreateCaseRequestCaseAttributesAttribute();
        attribute.setAttributeName("collateralNumbers.0");
        attribute.setAttributeType(STRING_ATTRIBUTE_TYPE);
        attribute.setAttributeValue(collateral.getCollateralID());
        result.getAttribute().add(attribute);

        // i numbers the documents in list order: three documents give records.0.duid,
        // records.1.duid and records.2.duid.
        int i = 0;
        for (Document colmanDocument : colmanDocuments) {
            attribute = objectFactory.createCreateCaseRequestCaseAttributesAttribute();
            attribute.setAttributeName(String.format("records.%d.duid", i++));
            attribute.setAttributeType(STRING_ATTRIBUTE_TYPE);
            // The CS document number wins when present, and only documents without one fall back
            // to their duid.
            attribute.setAttributeValue(colmanDocument.getCsDocumentNumber() != null ? colmanDocument.getCsDocumentNumber() : colmanDocument.getDuid());
            result.getAttribute().add(attribute);
        }

        return result;
    }

    public void borrowDocument(Map<Collateral, Set<Document>> borrowed, ColmanUser addressee) throws Fault {
        CreateCaseRequest request = objectFactory.createCreateCaseRequest();
        request.setCase(objectFactory.createCreateCaseRequestCase());
        request.getCase().setAttributes(createBorrowDocumentAttributes(borrowed, addressee));
        request.getCase().setCaseType("CT1474");
        getDynamicCaseServiceResponse(request);
    }

    /**
     * Attributes are added in a fixed order: source system, lease type, the document list, then
     * addressee data and the SLA. addressee must be non-null.
     */
    private CreateCaseRequest.Case.Attributes createBorrowDocumentAttributes(Map<Collateral, Set<Document>> borrowed, ColmanUser addressee) {
        CreateCaseRequest.Case.Attributes result = objectFactory.createCreateCaseRequestCaseAttributes();

        CreateCaseRequest.Case.Attributes.Attribute attribute;

        attribute = objectFactory.createCreateCaseRequestCaseAttributesAttribute();
        attribute.setAttributeName("sourceSystem");
        attribute.setAttributeType(STRING_ATTRIBUTE_TYPE);
        attribute.setAttributeValue("COLMAN");
        result.getAttribute().add(attribute);

        attribute = objectFactory.createCreateCaseRequestCaseAttributesAttribute();
        attribute.setAttributeName("leaseType");
        attribute.setAttributeType(STRING_ATTRIBUTE_TYPE);
        attribute.setAttributeValue("lease");        // value je pro Borrow ('zapujceni') vzdycky lease
        result.getAttribute().add(attribute);

        // Only the map's values are used. Documents from all collaterals are merged into one set,
        // so a document listed under two collaterals is sent once: with {A} and {A, B} the set
        // holds A and B, indexed 0 and 1 in the set's iteration order.
        Set<Document> colmanDocuments = borrowed.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        int i = 0;
        for (Document document : colmanDocuments) {
            attribute = objectFactory.createCreateCaseRequestCaseAttributesAttribute();
            attribute.setAttributeName(String.format("recordsToLease.%d.duid", i++));
            attribute.setAttributeType(STRING_ATTRIBUTE_TYPE);
            attribute.setAttributeValue(document.getCsDocumentNumber() != null ? document.getCsDocumentNumber() : document.getDuid());
            result.getAttribute().add(attribute);
        }

        attribute = objectFactory.createCreateCaseRequestCaseAttributesAttribute();
        attribute.setAttributeName("sendToOther");
        attribute.setAttributeType(STRING_ATTRIBUTE_TYPE);
        attribute.setAttributeValue(addressee.getUsername());
        result.getAttribute().add(attribute);

        attribute = objectFactory.createCreateCaseRequestCaseAttributesAttribute();
        attribute.setAttributeName("userAddress");
        attribute.setAttributeType(STRING_ATTRIBUTE_TYPE);
        // The delivery place is translated with the "CBCOL_DocumentDeliveryPlace" codebase before
        // being sent as the user address.
        attribute.setAttributeValue(CodeBaseUtils.getUniv("CBCOL_DocumentDeliveryPlace", addressee.getDeliveryPlace()));
        result.getAttribute().add(attribute);

        attribute = objectFactory.createCreateCaseRequestCaseAttributesAttribute();
        attribute.setAttributeName("ht01Comment");
        attribute.setAttributeType(STRING_ATTRIBUTE_TYPE);
        attribute.setAttributeValue(addressee.getBorrowComment());
        result.getAttribute().add(attribute);

        attribute = objectFactory.createCreateCaseRequestCaseAttributesAttribute();
        attribute.setAttributeName("slaRequired");
        attribute.setAttributeType(STRING_ATTRIBUTE_TYPE);

        // delivery addition is configured in days, SLA is sent in hours
        Integer addition = getDeliveryDateAddition();
        // With an addition of 3 days the value is "72h", and when the property yields null the SLA
        // is "0h".
        attribute.setAttributeValue(String.format("%dh", addition != null ? 24 * addition : 0));
        result.getAttribute().add(attribute);

        return result;
    }

    /**
     * Looks up the SystemPropertyManager EJB anew on each call and reads the borrow delivery date
     * addition from it. A null result is treated by the caller as zero days.
     */
    private Integer getDeliveryDateAddition() {
        SystemPropertyManager systemPropertyManager = EJBHelper.getInstance().getEjb(SystemPropertyManager.class);

        return systemPropertyManager.getPropertyValueAsInteger("cscollateral", "Document", "borrowDocumentDeliveryDateAddition");
    }


    /**
     * setMessageHeader runs before every call so the header is in place for this request. A null
     * response skips the status check and is returned as is; otherwise errorHandling inspects its
     * status under the operation name "createCase".
     */
    private CreateCaseResponse getDynamicCaseServiceResponse(CreateCaseRequest request) throws Fault {
        logger.info("Sending DynamicCaseRequest...");

        setMessageHeader();
        CreateCaseResponse response = this.getService().createCase(request);
        if (response != null) {
            errorHandling(response.getStatus(), "createCase");
        }

        return response;
    }
}
