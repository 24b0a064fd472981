package cz.talberia.colman_default.bom.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Paging", propOrder = {"pageNumber", "pageSize"})
public class Paging {

    @XmlElement(name = "pageNumber")
    protected Integer pageNumber;
    @XmlElement(name = "pageSize")
    protected Integer pageSize;

    public Integer getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Integer value) {
        this.pageNumber = value;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer value) {
        this.pageSize = value;
    }
}
