package cz.talberia.colman_prnt_default.cdm.v02.crossdomain.simpletypes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CSFraction", propOrder = {"denominator", "numerator"})
public class CSFraction {

    @XmlElement(name = "denominator")
    protected long denominator;
    @XmlElement(name = "numerator")
    protected long numerator;

    public long getDenominator() {
        return denominator;
    }

    public void setDenominator(long value) {
        this.denominator = value;
    }

    public long getNumerator() {
        return numerator;
    }

    public void setNumerator(long value) {
        this.numerator = value;
    }
}
