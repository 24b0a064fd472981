package cz.talberia.colman_srev0001.cdm.v02.crossdomain.simpletypes;

import java.math.BigInteger;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CSFraction", propOrder = {"denominator", "numerator"})
public class CSFraction {

    @XmlElement(name = "denominator")
    protected BigInteger denominator;
    @XmlElement(name = "numerator")
    protected BigInteger numerator;

    public BigInteger getDenominator() {
        return denominator;
    }

    public void setDenominator(BigInteger value) {
        this.denominator = value;
    }

    public BigInteger getNumerator() {
        return numerator;
    }

    public void setNumerator(BigInteger value) {
        this.numerator = value;
    }
}
