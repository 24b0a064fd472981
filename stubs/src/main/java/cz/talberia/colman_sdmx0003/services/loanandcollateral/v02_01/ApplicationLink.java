package cz.talberia.colman_sdmx0003.services.loanandcollateral.v02_01;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ApplicationLink", propOrder = {"linkLabel", "linkURL", "linkWindowName"})
public class ApplicationLink {

    @XmlElement(name = "linkLabel")
    protected String linkLabel;
    @XmlElement(name = "linkURL")
    protected String linkURL;
    @XmlElement(name = "linkWindowName")
    protected String linkWindowName;

    public String getLinkLabel() {
        return linkLabel;
    }

    public void setLinkLabel(String value) {
        this.linkLabel = value;
    }

    public String getLinkURL() {
        return linkURL;
    }

    public void setLinkURL(String value) {
        this.linkURL = value;
    }

    public String getLinkWindowName() {
        return linkWindowName;
    }

    public void setLinkWindowName(String value) {
        this.linkWindowName = value;
    }
}
