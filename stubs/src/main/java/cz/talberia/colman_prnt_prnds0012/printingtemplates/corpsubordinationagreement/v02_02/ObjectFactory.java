package cz.talberia.colman_prnt_prnds0012.printingtemplates.corpsubordinationagreement.v02_02;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private static final QName _CorpSubordinationAgreementRoot_QNAME = new QName("http://talberia.cz/colman_prnt_prnds0012/printingtemplates/corpsubordinationagreement/v02_02", "CorpSubordinationAgreementRoot");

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

    public CorpSubordinationAgreement createCorpSubordinationAgreement() {
        return new CorpSubordinationAgreement();
    }

    @XmlElementDecl(namespace = "http://talberia.cz/colman_prnt_prnds0012/printingtemplates/corpsubordinationagreement/v02_02", name = "CorpSubordinationAgreementRoot")
    public JAXBElement<CorpSubordinationAgreement> createCorpSubordinationAgreementRoot(CorpSubordinationAgreement value) {
        return new JAXBElement<CorpSubordinationAgreement>(_CorpSubordinationAgreementRoot_QNAME, CorpSubordinationAgreement.class, null, value);
    }

    public SubordinateContract createSubordinateContract() {
        return new SubordinateContract();
    }

    public SubordinateContracts createSubordinateContracts() {
        return new SubordinateContracts();
    }
}
