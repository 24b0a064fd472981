package cz.talberia.colman_prnt_prnds0001.printingtemplates.corpguaranteeagreement.v02_02;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private static final QName _CorpGuaranteeAgreementRoot_QNAME = new QName("http://talberia.cz/colman_prnt_prnds0001/printingtemplates/corpguaranteeagreement/v02_02", "CorpGuaranteeAgreementRoot");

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

    public CorpGuaranteeAgreement createCorpGuaranteeAgreement() {
        return new CorpGuaranteeAgreement();
    }

    @XmlElementDecl(namespace = "http://talberia.cz/colman_prnt_prnds0001/printingtemplates/corpguaranteeagreement/v02_02", name = "CorpGuaranteeAgreementRoot")
    public JAXBElement<CorpGuaranteeAgreement> createCorpGuaranteeAgreementRoot(CorpGuaranteeAgreement value) {
        return new JAXBElement<CorpGuaranteeAgreement>(_CorpGuaranteeAgreementRoot_QNAME, CorpGuaranteeAgreement.class, null, value);
    }
}
