package cz.talberia.colman_sdms0001.bom.v02.service.steering.party;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public CSClientId createCSClientId() {
        return new CSClientId();
    }

    public OrganizationUnitId createOrganizationUnitId() {
        return new OrganizationUnitId();
    }
}
