package cz.talberia.colman_sprn0001.services.printingservice;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public DocumentTemplate createDocumentTemplate() {
        return new DocumentTemplate();
    }
}
