package cz.talberia.colman_sdms0001.services.documentservice.v02_05;

import cz.talberia.colman_default.bom.v02.service.Paging;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchDocumentsRequest", propOrder = {"paging", "searchCriteria"})
public class SearchDocumentsRequest {

    @XmlElement(name = "paging")
    protected Paging paging;
    @XmlElement(name = "searchCriteria")
    protected DocumentSearchCriteria searchCriteria;

    public Paging getPaging() {
        return paging;
    }

    public void setPaging(Paging value) {
        this.paging = value;
    }

    public DocumentSearchCriteria getSearchCriteria() {
        return searchCriteria;
    }

    public void setSearchCriteria(DocumentSearchCriteria value) {
        this.searchCriteria = value;
    }
}
