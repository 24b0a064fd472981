package cz.talberia.colman_sesp0001.bom.v02.service.steering.party;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public OrganizationUnitId createOrganizationUnitId() {
        return new OrganizationUnitId();
    }

    public UserId createUserId() {
        return new UserId();
    }
}
