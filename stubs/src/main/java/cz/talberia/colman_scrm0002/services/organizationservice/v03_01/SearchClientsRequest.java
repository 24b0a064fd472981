package cz.talberia.colman_scrm0002.services.organizationservice.v03_01;

import cz.talberia.bom.v03.service.technical.OffsetBasedPaging;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchClientsRequest", propOrder = {"paging", "searchCriteria"})
public class SearchClientsRequest {

    @XmlElement(name = "paging")
    protected OffsetBasedPaging paging;
    @XmlElement(name = "searchCriteria")
    protected SearchCriteria searchCriteria;

    public OffsetBasedPaging getPaging() {
        return paging;
    }

    public void setPaging(OffsetBasedPaging value) {
        this.paging = value;
    }

    public SearchCriteria getSearchCriteria() {
        return searchCriteria;
    }

    public void setSearchCriteria(SearchCriteria value) {
        this.searchCriteria = value;
    }
}
