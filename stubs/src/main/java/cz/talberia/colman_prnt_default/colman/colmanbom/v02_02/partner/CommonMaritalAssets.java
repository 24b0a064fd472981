package cz.talberia.colman_prnt_default.colman.colmanbom.v02_02.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommonMaritalAssets", propOrder = {"person1", "person2", "sjm"})
public class CommonMaritalAssets {

    @XmlElement(name = "person1")
    protected Person person1;
    @XmlElement(name = "person2")
    protected Person person2;
    @XmlElement(name = "sjm")
    protected Boolean sjm;

    public Person getPerson1() {
        return person1;
    }

    public void setPerson1(Person value) {
        this.person1 = value;
    }

    public Person getPerson2() {
        return person2;
    }

    public void setPerson2(Person value) {
        this.person2 = value;
    }

    public Boolean isSjm() {
        return sjm;
    }

    public void setSjm(Boolean value) {
        this.sjm = value;
    }
}
