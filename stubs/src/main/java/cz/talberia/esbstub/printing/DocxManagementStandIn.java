package cz.talberia.esbstub.printing;

import cz.talberia.colman_default.bom.v02.service.BusinessError;
import cz.talberia.colman_default.bom.v02.service.BusinessErrors;
import cz.talberia.colman_default.bom.v02.service.CSServiceResult;
import cz.talberia.colman_default.bom.v02.service.Status;
import cz.talberia.colman_sprn0002.services.docxmanagement.Content;
import cz.talberia.colman_sprn0002.services.docxmanagement.DocxManagement;
import cz.talberia.colman_sprn0002.services.docxmanagement.SetFeaturesRequest;
import cz.talberia.colman_sprn0002.services.docxmanagement.SetFeaturesResponse;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.jws.WebService;

/**
 * Part of the ESB stand-in (stubs/): a plain stand-in for the DOCX management service, whose
 * document editing (barcode, watermark, change tracking) is not rebuilt. It stores each document it
 * is given, keyed by the request's barcode value (a new key when there is none), and returns the
 * stored document. A request without document content is answered with an ERR status.
 */
@WebService(serviceName = "DocxManagement", portName = "DocxManagementPort",
        targetNamespace = "http://talberia.cz/colman_sprn0002/services/docxmanagement",
        endpointInterface = "cz.talberia.colman_sprn0002.services.docxmanagement.DocxManagement")
public class DocxManagementStandIn implements DocxManagement {

    private final Map<String, Content> documents = new ConcurrentHashMap<>();

    @Override
    public SetFeaturesResponse setFeatures(SetFeaturesRequest request) {
        SetFeaturesResponse response = new SetFeaturesResponse();
        Status status = new Status();
        response.setStatus(status);
        if (request == null || request.getContent() == null || request.getContent().getBinaryContent() == null
                || request.getContent().getBinaryContent().length == 0) {
            BusinessError error = new BusinessError();
            error.setCode("DOCX001");
            error.setMessage("No document content given");
            status.setErrors(new BusinessErrors());
            status.getErrors().getError().add(error);
            status.setResult(CSServiceResult.ERR);
            return response;
        }
        String key = request.getBarcodeSettings() != null && request.getBarcodeSettings().getBarcodeValue() != null
                ? request.getBarcodeSettings().getBarcodeValue() : UUID.randomUUID().toString();
        Content stored = new Content();
        stored.setBinaryContent(request.getContent().getBinaryContent().clone());
        stored.setMimeType(request.getContent().getMimeType());
        documents.put(key, stored);
        Content returned = new Content();
        returned.setBinaryContent(documents.get(key).getBinaryContent());
        returned.setMimeType(documents.get(key).getMimeType());
        response.setContent(returned);
        status.setResult(CSServiceResult.OK);
        return response;
    }
}
