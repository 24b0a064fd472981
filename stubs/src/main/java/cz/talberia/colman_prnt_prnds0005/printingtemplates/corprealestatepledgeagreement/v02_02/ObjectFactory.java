package cz.talberia.colman_prnt_prnds0005.printingtemplates.corprealestatepledgeagreement.v02_02;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private static final QName _CorpRealEstatePledgeAgreementRoot_QNAME = new QName("http://talberia.cz/colman_prnt_prnds0005/printingtemplates/corprealestatepledgeagreement/v02_02", "CorpRealEstatePledgeAgreementRoot");

    public ObjectFactory() {
    }

    public Clients createClients() {
        return new Clients();
    }

    public CoDebtors createCoDebtors() {
        return new CoDebtors();
    }

    public CollateralProviders createCollateralProviders() {
        return new CollateralProviders();
    }

    public CorpRealEstatePledgeAgreement createCorpRealEstatePledgeAgreement() {
        return new CorpRealEstatePledgeAgreement();
    }

    @XmlElementDecl(namespace = "http://talberia.cz/colman_prnt_prnds0005/printingtemplates/corprealestatepledgeagreement/v02_02", name = "CorpRealEstatePledgeAgreementRoot")
    public JAXBElement<CorpRealEstatePledgeAgreement> createCorpRealEstatePledgeAgreementRoot(CorpRealEstatePledgeAgreement value) {
        return new JAXBElement<CorpRealEstatePledgeAgreement>(_CorpRealEstatePledgeAgreementRoot_QNAME, CorpRealEstatePledgeAgreement.class, null, value);
    }

    public CurrentContract createCurrentContract() {
        return new CurrentContract();
    }

    public PropertyCertificate createPropertyCertificate() {
        return new PropertyCertificate();
    }

    public PropertyCertificateEntry createPropertyCertificateEntry() {
        return new PropertyCertificateEntry();
    }

    public PropertyCertificates createPropertyCertificates() {
        return new PropertyCertificates();
    }
}
