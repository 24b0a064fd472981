/*
 * Carries the criteria of one client search as a plain serializable bean rather than an entity, so
 * nothing in it is stored. All fields start null and the class fills in no defaults.
 */
package cz.talberia.colman.model.partner;

import java.util.Date;

/** What a client search asks the CRM for. */
public class SearchClientAttributes implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Free text; the class does not tie it to which of the other criteria must be set.
     */
    private String searchType;

    private String cluid;

    private String name;

    private Date birthDate;

    private String birthNumberOrRegistrationNumber;

    /**
     * Integer rather than int, so null means no value was given; no range is checked, so zero or
     * negative numbers pass through unchanged.
     */
    private Integer pageSize;

    /**
     * Also nullable and unchecked, like pageSize.
     */
    private Integer maxPageNumber;

    public String getSearchType() {
        return searchType;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    public String getCluid() {
        return cluid;
    }

    public void setCluid(String cluid) {
        this.cluid = cluid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public String getBirthNumberOrRegistrationNumber() {
        return birthNumberOrRegistrationNumber;
    }

    public void setBirthNumberOrRegistrationNumber(String birthNumberOrRegistrationNumber) {
        this.birthNumberOrRegistrationNumber = birthNumberOrRegistrationNumber;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public Integer getMaxPageNumber() {
        return maxPageNumber;
    }

    public void setMaxPageNumber(Integer maxPageNumber) {
        this.maxPageNumber = maxPageNumber;
    }
}
