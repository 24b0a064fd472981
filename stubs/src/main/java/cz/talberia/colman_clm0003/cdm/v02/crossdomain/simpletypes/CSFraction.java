package cz.talberia.colman_clm0003.cdm.v02.crossdomain.simpletypes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CSFraction", propOrder = {"denominator", "numerator"})
public class CSFraction {

    @XmlElement(name = "denominator")
    protected Long denominator;
    @XmlElement(name = "numerator")
    protected Long numerator;

    public Long getDenominator() {
        return denominator;
    }

    public void setDenominator(Long value) {
        this.denominator = value;
    }

    public Long getNumerator() {
        return numerator;
    }

    public void setNumerator(Long value) {
        this.numerator = value;
    }
}
