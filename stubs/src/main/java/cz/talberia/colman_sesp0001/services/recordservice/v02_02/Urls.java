package cz.talberia.colman_sesp0001.services.recordservice.v02_02;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Urls", propOrder = {"url"})
public class Urls {

    @XmlElement(name = "url")
    protected List<Url> url;

    public List<Url> getUrl() {
        if (url == null) {
            url = new ArrayList<>();
        }
        return this.url;
    }
}
