package cz.talberia.colman_srev0001.cdm.v02.crossdomain.simpletypes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CSCadastreFraction", propOrder = {"denominator", "numerator"})
public class CSCadastreFraction {

    @XmlElement(name = "denominator")
    protected String denominator;
    @XmlElement(name = "numerator")
    protected String numerator;

    public String getDenominator() {
        return denominator;
    }

    public void setDenominator(String value) {
        this.denominator = value;
    }

    public String getNumerator() {
        return numerator;
    }

    public void setNumerator(String value) {
        this.numerator = value;
    }
}
