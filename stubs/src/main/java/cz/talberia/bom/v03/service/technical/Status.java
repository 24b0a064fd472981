package cz.talberia.bom.v03.service.technical;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Status", propOrder = {"errors", "queryLastPage", "result"})
public class Status {

    @XmlElement(name = "errors")
    protected BusinessErrors errors;
    @XmlElement(name = "queryLastPage")
    protected Boolean queryLastPage;
    @XmlElement(name = "result")
    protected ENServiceResult result;

    public BusinessErrors getErrors() {
        return errors;
    }

    public void setErrors(BusinessErrors value) {
        this.errors = value;
    }

    public Boolean isQueryLastPage() {
        return queryLastPage;
    }

    public void setQueryLastPage(Boolean value) {
        this.queryLastPage = value;
    }

    public ENServiceResult getResult() {
        return result;
    }

    public void setResult(ENServiceResult value) {
        this.result = value;
    }
}
