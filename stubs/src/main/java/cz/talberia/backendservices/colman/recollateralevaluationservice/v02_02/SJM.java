/*
 * JAXB-mapped record. isHashId and isSjm return the stored Boolean, which may be null.
 */
package cz.talberia.backendservices.colman.recollateralevaluationservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SJM", propOrder = {"hashId", "sjm", "spouse1", "spouse2"})
public class SJM {

    @XmlElement(name = "hashId")
    protected Boolean hashId;
    @XmlElement(name = "sjm")
    protected Boolean sjm;
    @XmlElement(name = "spouse1")
    protected Person spouse1;
    @XmlElement(name = "spouse2")
    protected Person spouse2;

    public Boolean isHashId() {
        return hashId;
    }

    public void setHashId(Boolean value) {
        this.hashId = value;
    }

    public Boolean isSjm() {
        return sjm;
    }

    public void setSjm(Boolean value) {
        this.sjm = value;
    }

    public Person getSpouse1() {
        return spouse1;
    }

    public void setSpouse1(Person value) {
        this.spouse1 = value;
    }

    public Person getSpouse2() {
        return spouse2;
    }

    public void setSpouse2(Person value) {
        this.spouse2 = value;
    }
}
