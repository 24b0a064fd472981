package cz.talberia.colman_sknp0001.services.knproxyservice.v02_01;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ENReportType")
@XmlEnum
public enum ENReportType {

    @XmlEnumValue("PDF_AND_XML")
    PDF_AND_XML("PDF_AND_XML");

    private final String value;

    ENReportType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static ENReportType fromValue(String v) {
        for (ENReportType c : ENReportType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
