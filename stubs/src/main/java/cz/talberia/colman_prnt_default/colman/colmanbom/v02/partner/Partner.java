package cz.talberia.colman_prnt_default.colman.colmanbom.v02.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Partner", propOrder = {"commonMaritalAssets", "order", "organisation", "person", "referred", "selfEmployed"})
public class Partner {

    @XmlElement(name = "commonMaritalAssets")
    protected CommonMaritalAssets commonMaritalAssets;
    @XmlElement(name = "order")
    protected Integer order;
    @XmlElement(name = "organisation")
    protected Organisation organisation;
    @XmlElement(name = "person")
    protected Person person;
    @XmlElement(name = "referred")
    protected PartnerReferred referred;
    @XmlElement(name = "selfEmployed")
    protected SelfEmployed selfEmployed;

    public CommonMaritalAssets getCommonMaritalAssets() {
        return commonMaritalAssets;
    }

    public void setCommonMaritalAssets(CommonMaritalAssets value) {
        this.commonMaritalAssets = value;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer value) {
        this.order = value;
    }

    public Organisation getOrganisation() {
        return organisation;
    }

    public void setOrganisation(Organisation value) {
        this.organisation = value;
    }

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person value) {
        this.person = value;
    }

    public PartnerReferred getReferred() {
        return referred;
    }

    public void setReferred(PartnerReferred value) {
        this.referred = value;
    }

    public SelfEmployed getSelfEmployed() {
        return selfEmployed;
    }

    public void setSelfEmployed(SelfEmployed value) {
        this.selfEmployed = value;
    }
}
