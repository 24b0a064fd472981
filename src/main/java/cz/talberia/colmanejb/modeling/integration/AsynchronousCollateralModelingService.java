/*
 * Tracks asynchronous allocate-collaterals calls by UUID in a persisted pending-request row.
 * saveRequest creates the row as IN_PROGRESS. saveResponse later stores the response as XML and
 * marks it FINISHED, while saveThrowable stores a Base64 Java-serialized throwable as
 * SYSTEM_ERROR. loadResponse reads the row back and turns each state into an error response, a
 * rethrown throwable or the unmarshalled response. Every public method runs in its own
 * REQUIRES_NEW transaction, so each state change commits on its own whatever the caller's
 * transaction does.
 */
package cz.talberia.colmanejb.modeling.integration;

import com.google.common.collect.Lists;

import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.AllocateCollateralsResponse;
import cz.talberia.colman.model.modeling.AllocateCollateralsPendigRequest;
import cz.talberia.colman_default.bom.v02.service.BusinessError;
import cz.talberia.colmanapi.thread.MethodExecutionContextTreadLocal;

import hu.appello.webdp.ejb.core.AbstractManager;
import hu.appello.webdp.model.common.AuditedEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@LocalBean
public class AsynchronousCollateralModelingService extends AbstractManager {

    /**
     * Root element name used when the response is wrapped in a JAXBElement for marshalling.
     */
    private static final QName RESPONSE_QNAME = new QName("cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.AllocateCollateralsResponse", "response");

    /**
     * The single positional parameter is the request UUID.
     */
    private static final String GET_REQUEST_BY_UUID = "SELECT request FROM AllocateCollateralsPendigRequest request WHERE request.requestUUID=?";

    private static final Logger logger = LoggerFactory.getLogger(AsynchronousCollateralModelingService.class);

    /**
     * Both are built once in init and reused by every call on this bean instance.
     */
    private Marshaller jaxbMarshaller;
    private Unmarshaller jaxbUnmarshaller;

    @PostConstruct
    void init() throws JAXBException {
        // The marshaller and unmarshaller each get their own JAXB context, both bound only to
        // AllocateCollateralsResponse, and the output XML is indented.
        jaxbMarshaller = JAXBContext.newInstance(AllocateCollateralsResponse.class).createMarshaller();
        jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        jaxbUnmarshaller = JAXBContext.newInstance(AllocateCollateralsResponse.class).createUnmarshaller();
    }

    /**
     * Needs a row created earlier by saveRequest. If getPendigRequest returns null, the setter
     * call throws, the outer catch only logs, and nothing is saved or reported to the caller.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void saveResponse(String uuid, AllocateCollateralsResponse response) throws Exception {
        try {
            AllocateCollateralsPendigRequest pendigRequest = getPendigRequest(uuid);
            try {
                // The JAXBElement supplies RESPONSE_QNAME as the root element of the written XML.
                JAXBElement<AllocateCollateralsResponse> root = new JAXBElement<>(RESPONSE_QNAME, AllocateCollateralsResponse.class, response);
                StringWriter xml = new StringWriter();
                jaxbMarshaller.marshal(root, xml);
                pendigRequest.setResponse(xml.toString());
                pendigRequest.setState("FINISHED");
            } catch (JAXBException e) {
                logger.error("Error during marshal AllocateCollateralsResponse with UUID: " + uuid, e);
                pendigRequest.setState("SYSTEM_ERROR");
                pendigRequest.setErrorDescription(serialize(e));
            }
            // This save runs in both the FINISHED and the SYSTEM_ERROR case, using the execution
            // context held by the thread-local.
            save((AuditedEntity) pendigRequest, MethodExecutionContextTreadLocal.get());
        } catch (Exception e) {
            logger.error("Error during add new pending response with UUID: " + uuid, e);
        }
    }

    
    /**
     * Until saveResponse or saveThrowable updates this row, loadResponse answers with
     * PROCESSING_NOT_FINISHED. Failures are only logged.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void saveRequest(String uuid) {
        try {
            AllocateCollateralsPendigRequest pendigRequest = new AllocateCollateralsPendigRequest();
            pendigRequest.setRequestUUID(uuid);
            pendigRequest.setState("IN_PROGRESS");
            save((AuditedEntity) pendigRequest, MethodExecutionContextTreadLocal.get());
        } catch (Exception e) {
            logger.error("Error during create new AllocateCollateralsPendigRequest with UUID: " + uuid, e);
        }
    }
    
    /**
     * No row gives UNKNOWN_REQUEST_UUID and IN_PROGRESS gives PROCESSING_NOT_FINISHED.
     * SYSTEM_ERROR rethrows the stored throwable, and any other state falls through to unmarshal
     * the stored XML.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public AllocateCollateralsResponse loadResponse(String uuid) throws Throwable {
        AllocateCollateralsPendigRequest pendigRequest = getPendigRequest(uuid);
        if (pendigRequest == null) {
            return createErrorResponse("UNKNOWN_REQUEST_UUID");
        } else {
            if ("IN_PROGRESS".equals(pendigRequest.getState())) {
                return createErrorResponse("PROCESSING_NOT_FINISHED");
            } else if ("SYSTEM_ERROR".equals(pendigRequest.getState())) {
                // loadThrowable queries the row again rather than reusing pendigRequest.
                throw loadThrowable(uuid);
            }
        }
        // Reads back the XML that saveResponse wrote, binding it to AllocateCollateralsResponse
        // explicitly.
        JAXBElement<AllocateCollateralsResponse> root = jaxbUnmarshaller.unmarshal(new StreamSource(new StringReader(pendigRequest.getResponse())), AllocateCollateralsResponse.class);
        return root.getValue();
    }

    /**
     * Returns a row only when exactly one matches. Zero rows or duplicate UUIDs give null, which
     * loadResponse reports as an unknown UUID.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public AllocateCollateralsPendigRequest getPendigRequest(String uuid) {
        List<AllocateCollateralsPendigRequest> list = runJPQLQuery(GET_REQUEST_BY_UUID, AllocateCollateralsPendigRequest.class, new Object[]{uuid});
        if (list != null && list.size() == 1) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * As with saveResponse, a missing row makes the setter throw, and the catch only logs it.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void saveThrowable(String uuid, Throwable throwable) {
        try {
            AllocateCollateralsPendigRequest pendigRequest = getPendigRequest(uuid);
            pendigRequest.setState("SYSTEM_ERROR");
            pendigRequest.setErrorDescription(serialize(throwable));
            save((AuditedEntity) pendigRequest, MethodExecutionContextTreadLocal.get());
        } catch (Exception e) {
            logger.error("Error during add new pending response with UUID: " + uuid, e);
        }

    }

    private Throwable loadThrowable(String uuid) throws IOException, ClassNotFoundException {
        AllocateCollateralsPendigRequest pendigRequest = getPendigRequest(uuid);
        // Reverses serialize on the text that saveThrowable or saveResponse stored.
        return (Throwable) deserialize(pendigRequest.getErrorDescription());
    }

    private AllocateCollateralsResponse createErrorResponse(String code) throws Exception {
        // Builds a response holding a single business error with only its code set.
        return PDBServiceExecutor.createErrorResponse(Lists.newArrayList(new BusinessError[]{PDBServiceExecutor.createBusinessError(code, null, null, null, null)}));
    }

    private String serialize(Serializable obj) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Java serialization turns the object into bytes, and Base64 makes them storable through
        // the String error field.
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        objectOutputStream.writeObject(obj);
        // Closing before toByteArray flushes the object stream's buffer, so the captured bytes are
        // complete.
        objectOutputStream.close();
        return Base64.encodeBase64String(byteArrayOutputStream.toByteArray());
    }

    private Object deserialize(String encodedData) throws IOException, ClassNotFoundException {
        // Mirrors serialize: Base64-decode, then read back one object.
        byte[] data = Base64.decodeBase64(encodedData);
        ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(data));
        Object obj = objectInputStream.readObject();
        objectInputStream.close();
        return obj;
    }

}
