package cz.talberia.colman_default.fault.v01;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public CSFault createCSFault() {
        return new CSFault();
    }
}
