package cz.talberia.esbstub.printing;

import cz.talberia.colman_default.bom.v02.service.CSServiceResult;
import cz.talberia.colman_default.bom.v02.service.Status;
import cz.talberia.colman_default.fault.v01.CSFault;
import cz.talberia.colman_sprn0001.services.printingservice.Document;
import cz.talberia.colman_sprn0001.services.printingservice.Fault;
import cz.talberia.colman_sprn0001.services.printingservice.GenerateDocumentRequest;
import cz.talberia.colman_sprn0001.services.printingservice.GenerateDocumentResponse;
import cz.talberia.colman_sprn0001.services.printingservice.PrintingService;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.jws.WebService;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Part of the ESB stand-in (stubs/): a plain stand-in for the printing service, a document renderer
 * that is not rebuilt. It hands back a document made from the data it receives: the template code
 * as a first line, then the document data and header elements serialized as XML, in the requested
 * MIME type. A request without a template or without data gets the contract's fault.
 */
@WebService(serviceName = "PrintingService", portName = "PrintingServicePort",
        targetNamespace = "http://talberia.cz/colman_sprn0001/services/printingservice",
        endpointInterface = "cz.talberia.colman_sprn0001.services.printingservice.PrintingService")
public class PrintingServiceStandIn implements PrintingService {

    @Override
    public GenerateDocumentResponse generateDocument(GenerateDocumentRequest request) throws Fault {
        if (request == null || request.getDocumentTemplate() == null || request.getDocumentTemplate().getDocumentTemplate() == null) {
            throw fault("PRN001", "No document template given");
        }
        if (request.getDocumentData() == null || request.getDocumentData().getAny().isEmpty()) {
            throw fault("PRN002", "No document data given for template " + request.getDocumentTemplate().getDocumentTemplate());
        }
        StringBuilder text = new StringBuilder();
        text.append("template: ").append(request.getDocumentTemplate().getDocumentTemplate()).append('\n');
        if (request.getDocumentHeader() != null) {
            for (Element e : request.getDocumentHeader().getAny()) {
                text.append(serialize(e)).append('\n');
            }
        }
        for (Element e : request.getDocumentData().getAny()) {
            text.append(serialize(e)).append('\n');
        }
        Document document = new Document();
        document.setBinaryContent(text.toString().getBytes(StandardCharsets.UTF_8));
        Status status = new Status();
        status.setResult(CSServiceResult.OK);
        GenerateDocumentResponse response = new GenerateDocumentResponse();
        response.setDocument(document);
        response.setStatus(status);
        return response;
    }

    private static String serialize(Element element) throws Fault {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(element), new StreamResult(out));
            return out.toString();
        } catch (TransformerException e) {
            throw fault("PRN003", "Document data cannot be rendered: " + e.getMessage());
        }
    }

    private static Fault fault(String code, String message) {
        CSFault info = new CSFault();
        info.setErrorCode(code);
        info.setErrorMessage(message);
        info.setErrorReason(message);
        return new Fault(message, info);
    }
}
