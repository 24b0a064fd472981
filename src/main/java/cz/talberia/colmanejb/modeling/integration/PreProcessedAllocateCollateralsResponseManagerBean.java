/*
 * Reads preprocessed allocation responses through the base manager's JPQL helpers and turns the
 * stored XML back into response objects. One JAXB unmarshaller is built in the post-construct hook
 * and reused by every lookup on the same bean instance. findByCluid joins the partner, filters on
 * its CLUID, and parses the stored text with a stream reader that refuses DTDs and external
 * entities.
 */
package cz.talberia.colmanejb.modeling.integration;

import cz.talberia.backendservices.colman.collateralmodellingservice.v02_01.AllocateCollateralsResponse;
import cz.talberia.colman.model.partner.PreProcessedAllocateCollateralsResponse;

import hu.appello.webdp.ejb.core.AbstractManager;

import java.io.StringReader;

import javax.annotation.PostConstruct;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@TransactionManagement(TransactionManagementType.BEAN)
public class PreProcessedAllocateCollateralsResponseManagerBean extends AbstractManager implements PreProcessedAllocateCollateralsResponseManager {

    private static final Logger LOG = LoggerFactory.getLogger(PreProcessedAllocateCollateralsResponseManagerBean.class);

    /**
     * Built once in init. The container gives a stateless instance to one call at a time, which is
     * what lets this single unmarshaller be reused across calls.
     */
    private Unmarshaller jaxbUnmarshaller;

    @PostConstruct
    void init() throws JAXBException {
        JAXBContext jaxbContext = JAXBContext.newInstance(AllocateCollateralsResponse.class);
        jaxbUnmarshaller = jaxbContext.createUnmarshaller();
    }

    @Override
    public PreProcessedAllocateCollateralsResponse findWithPartner(Long responseId) {
        // The fetch join loads the partner eagerly, so it is available to the caller without a
        // further query.
        return runJPQLQueryWithSingleResult("select r from PreProcessedAllocateCollateralsResponse r left join fetch r.partner where r.id = ?", responseId);
    }

    @Override
    public AllocateCollateralsResponse findByCluid(String cluid) throws Throwable {
        PreProcessedAllocateCollateralsResponse response = runJPQLQueryWithSingleResult("select r from PreProcessedAllocateCollateralsResponse r left join fetch r.partner p where p.cluid = ?", cluid);
        // A null result means nothing is stored for this CLUID, and null is returned.
        if (response != null) {
            JAXBElement<AllocateCollateralsResponse> root = null;
            // DTDs and external entities are disabled for the stored XML
            XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(new StringReader(response.getResponse()));
            // Passing the target class lets JAXB bind the root element by declared type instead of
            // requiring a root element mapping.
            root = jaxbUnmarshaller.unmarshal(reader, AllocateCollateralsResponse.class);
            return root.getValue();
        }
        return null;
    }
}
