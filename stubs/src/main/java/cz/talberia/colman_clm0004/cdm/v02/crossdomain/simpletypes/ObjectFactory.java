package cz.talberia.colman_clm0004.cdm.v02.crossdomain.simpletypes;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public CSCadastreFraction createCSCadastreFraction() {
        return new CSCadastreFraction();
    }

    public CSFraction createCSFraction() {
        return new CSFraction();
    }
}
