package cz.talberia.colman_scrm0001.services.personservice.v02_05;

import cz.talberia.colman_default.bom.v02.service.Paging;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchClientsRequest", propOrder = {"paging", "searchCriteria"})
public class SearchClientsRequest {

    @XmlElement(name = "paging")
    protected Paging paging;
    @XmlElement(name = "searchCriteria")
    protected SearchCriteria searchCriteria;

    public Paging getPaging() {
        return paging;
    }

    public void setPaging(Paging value) {
        this.paging = value;
    }

    public SearchCriteria getSearchCriteria() {
        return searchCriteria;
    }

    public void setSearchCriteria(SearchCriteria value) {
        this.searchCriteria = value;
    }
}
