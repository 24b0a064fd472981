/*
 * Serializable holder with no logic that callers fill through setters and pass to the
 * CSDocumentIndexingManager search methods. Every collection field starts as an empty mutable
 * ArrayList or LinkedHashSet. Getters therefore return a non-null collection until a setter
 * replaces it, and callers may add to that collection in place. Enum, entity and string fields
 * start null and the boolean flag starts false, which marks them unset.
 */
package cz.talberia.colmanapi.documents;

import cz.talberia.colman.model.collateralsandassets.Collateral;
import cz.talberia.colman.model.insurance.Insurance;
import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.modeling.ModelingEntity;
import cz.talberia.colman.model.partner.Partner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A search for documents of the document management system to index in the module: the
 * repository to search, what to search by (partner, its models or its loans), the document
 * types, actors and collateral states that narrow it, and what the found documents are attached
 * to (owner, domain, operation, collaterals, insurance). A DUID asks for one document.
 */
public class SearchDocumentsRequest implements Serializable {

    /**
     * Fixed at 1 so serialized requests stay readable after recompiling, as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /** Repository of the document management system. */
    public enum Repository {
        RETAIL,
        MSE,
        CORPORATE
    }

    /** What the documents are searched by. */
    public enum SearchBy {
        PARTNER,
        MODEL,
        LOAN
    }

    private Partner partner;
    private String domain;
    /**
     * LinkedHashSet keeps the order collaterals were added and drops a second collateral that is
     * equal by equals/hashCode.
     */
    private Set<Collateral> collaterals = new LinkedHashSet<Collateral>();
    private String operation;
    /**
     * An ArrayList keeps order and duplicates, so adding the same type twice leaves two entries.
     */
    private List<String> documentTypes = new ArrayList<String>();
    private Repository repository;
    private Collection<String> preparedByActors = new ArrayList<String>();
    private Collection<String> collateralStates = new ArrayList<String>();
    private List<String> retailRepositoryNames = new ArrayList<String>();
    private SearchBy searchBy;
    /**
     * Primitive boolean, so it can't be unset; it reads false until set.
     */
    private boolean searchByEsso;
    private Collection<ModelingEntity> models = new ArrayList<ModelingEntity>();
    private Collection<BasicLoan> loans = new ArrayList<BasicLoan>();
    private Insurance insurance;
    /**
     * Set only when a single document is wanted; otherwise it stays null.
     */
    private String duid;

    public Partner getPartner() {
        return partner;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public Set<Collateral> getCollaterals() {
        return collaterals;
    }

    /**
     * Like every collection setter here, this stores the given reference as is. Later changes the
     * caller makes to that set show through, and passing null makes the getter return null instead
     * of an empty set.
     */
    public void setCollaterals(Set<Collateral> collaterals) {
        this.collaterals = collaterals;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public List<String> getDocumentTypes() {
        return documentTypes;
    }

    public void setDocumentTypes(List<String> documentTypes) {
        this.documentTypes = documentTypes;
    }

    public Repository getRepository() {
        return repository;
    }

    public void setRepository(Repository repository) {
        this.repository = repository;
    }

    public Collection<String> getPreparedByActors() {
        return preparedByActors;
    }

    public void setPreparedByActors(Collection<String> preparedByActors) {
        this.preparedByActors = preparedByActors;
    }

    public Collection<String> getCollateralStates() {
        return collateralStates;
    }

    public void setCollateralStates(Collection<String> collateralStates) {
        this.collateralStates = collateralStates;
    }

    public List<String> getRetailRepositoryNames() {
        return retailRepositoryNames;
    }

    public void setRetailRepositoryNames(List<String> retailRepositoryNames) {
        this.retailRepositoryNames = retailRepositoryNames;
    }

    public SearchBy getSearchBy() {
        return searchBy;
    }

    public void setSearchBy(SearchBy searchBy) {
        this.searchBy = searchBy;
    }

    /**
     * Uses the is prefix because the field is a primitive boolean, matching bean property
     * conventions.
     */
    public boolean isSearchByEsso() {
        return searchByEsso;
    }

    public void setSearchByEsso(boolean searchByEsso) {
        this.searchByEsso = searchByEsso;
    }

    public Collection<ModelingEntity> getModels() {
        return models;
    }

    public void setModels(Collection<ModelingEntity> models) {
        this.models = models;
    }

    public Collection<BasicLoan> getLoans() {
        return loans;
    }

    public void setLoans(Collection<BasicLoan> loans) {
        this.loans = loans;
    }

    public Insurance getInsurance() {
        return insurance;
    }

    public void setInsurance(Insurance insurance) {
        this.insurance = insurance;
    }

    public String getDuid() {
        return duid;
    }

    public void setDuid(String duid) {
        this.duid = duid;
    }
}
