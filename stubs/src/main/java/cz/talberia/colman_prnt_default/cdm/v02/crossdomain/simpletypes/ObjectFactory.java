package cz.talberia.colman_prnt_default.cdm.v02.crossdomain.simpletypes;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public CSFraction createCSFraction() {
        return new CSFraction();
    }
}
