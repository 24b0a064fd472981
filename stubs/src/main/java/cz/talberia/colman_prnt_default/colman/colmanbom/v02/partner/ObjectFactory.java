package cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public Address createAddress() {
        return new Address();
    }

    public CommonMaritalAssets createCommonMaritalAssets() {
        return new CommonMaritalAssets();
    }

    public LegalOrgRegistryRecord createLegalOrgRegistryRecord() {
        return new LegalOrgRegistryRecord();
    }

    public Organisation createOrganisation() {
        return new Organisation();
    }

    public Partner createPartner() {
        return new Partner();
    }

    public PartnerReferred createPartnerReferred() {
        return new PartnerReferred();
    }

    public Person createPerson() {
        return new Person();
    }

    public SelfEmployed createSelfEmployed() {
        return new SelfEmployed();
    }
}
