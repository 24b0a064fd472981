package cz.talberia.colman_sesp0001.services.recordservice.v02_02;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Component", propOrder = {"content"})
public class Component {

    @XmlElement(name = "content")
    protected Content content;

    public Content getContent() {
        return content;
    }

    public void setContent(Content value) {
        this.content = value;
    }
}
