/*
 * Holds the real-estate pledge printout values of one InternalDocument as a row of
 * CMS_PRN_REAL_ESTATE_PLEDGE_CONTAINER. Its scalar fields are flags for pledge, negative pledge,
 * future pledge and alienation ban, each beside a legal-clause text, plus file numbers, change
 * logs and a sequence value. Three collections hang off it: additional descriptions and pledge
 * shares, which point back through their own prnRealEstatePledgeContainer field, and pledgers held
 * through a join table. All three load eagerly, so reading one container also loads them.
 */
package cz.talberia.colman.model.documents.printoutrelatedentites;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.documents.ELNNV;
import cz.talberia.colman.model.documents.InternalDocument;
import cz.talberia.colman.model.partner.RealEstatePledger;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

/** Printout values a printing converter reads for a document. */
@Entity
@Table(name = "CMS_PRN_REAL_ESTATE_PLEDGE_CONTAINER")
public class PrnRealEstatePledgeContainer extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "CADASTRE_TERRITORY")
    private String cadastreTerritory;

    @Column(name = "CHANGE_LOG")
    private String changeLog;

    /**
     * Write-only here; a lazily loaded owning link to the document.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DOCUMENT_ID")
    private InternalDocument document;

    /**
     * Optional link to an ELNNV, settable and loaded lazily.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ELNNV_ID")
    private ELNNV elnnv;

    @Column(name = "FILE_NUMBER")
    private String fileNumber;

    /**
     * Future-debt values are read-only here, while fileNumber and changeLog also have setters.
     */
    @Column(name = "FUTURE_DEBTS_CHANGE_LOG")
    private String futureDebtsChangeLog;

    @Column(name = "FUTURE_DEBTS_FILE_NUMBER")
    private String futureDebtsFileNumber;

    @Column(name = "FUTURE_PLEDGE")
    private Boolean futurePledge;

    @Column(name = "NEGATIVE_PLEDGE")
    private Boolean negativePledge;

    @Column(name = "NEGATIVE_PLEDGE_LEGAL_CLAUSE")
    private String negativePledgeLegalClause;

    @Column(name = "NEW_CIVIL_CODE")
    private Boolean newCivilCode;

    /**
     * Each flag has a matching legal-clause text column, and the class does not tie one to the
     * other. A true flag with a null clause is stored as it is.
     */
    @Column(name = "PLEDGE")
    private Boolean pledge;

    @Column(name = "PLEDGE_LEGAL_CLAUSE")
    private String pledgeLegalClause;

    @Column(name = "PRN_ASSET_INSURANCE_REQUIRED")
    private Boolean prnAssetInsuranceRequired;

    /**
     * Eager and cascaded on remove: deleting this container also deletes its description rows.
     * NotFound IGNORE makes Hibernate skip a dangling reference instead of failing the load.
     */
    @OneToMany(mappedBy = "prnRealEstatePledgeContainer", fetch = FetchType.EAGER, cascade = CascadeType.REMOVE)
    @org.hibernate.annotations.NotFound(action = org.hibernate.annotations.NotFoundAction.IGNORE)
    private Set<PrnRealEstateAdditionalDescContainer> prnRealEstateAdditionalDescContainers = new HashSet<>();

    /**
     * Eager, but with no cascade, so share rows outlive this container unless removed separately.
     * Membership is decided by each share's own container field.
     */
    @OneToMany(mappedBy = "prnRealEstatePledgeContainer", fetch = FetchType.EAGER)
    @org.hibernate.annotations.NotFound(action = org.hibernate.annotations.NotFoundAction.IGNORE)
    private Set<PrnRealEstatePledgeShareContainer> prnRealEstatePledgeShareContainers = new HashSet<>();

    /**
     * Owning many-to-many through the named join table and loaded eagerly; changes to this set
     * rewrite join rows on flush.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "CMS_PRN_REAL_ESTATE_PLEDGE_CON_PRN_REAL_ESTATE_PLEDGER_LINK")
    private Set<RealEstatePledger> prnRealEstatePledgerLinks = new HashSet<>();

    @Column(name = "PROHIBITION_OF_ALIENATION")
    private Boolean prohibitionOfAlienation;

    @Column(name = "PROHIBITION_OF_ALIENATION_LEGAL_CLAUSE")
    private String prohibitionOfAlienationLegalClause;

    /**
     * BigDecimal set by callers; this class assigns no value itself.
     */
    @Column(name = "SEQ_OF_CONTAINER")
    private BigDecimal seqOfContainer;

    public String getCadastreTerritory() {
        return cadastreTerritory;
    }

    public void setCadastreTerritory(String cadastreTerritory) {
        this.cadastreTerritory = cadastreTerritory;
    }

    public String getChangeLog() {
        return changeLog;
    }

    public void setChangeLog(String changeLog) {
        this.changeLog = changeLog;
    }

    public void setDocument(InternalDocument document) {
        this.document = document;
    }

    public ELNNV getElnnv() {
        return elnnv;
    }

    public void setElnnv(ELNNV elnnv) {
        this.elnnv = elnnv;
    }

    public String getFileNumber() {
        return fileNumber;
    }

    public void setFileNumber(String fileNumber) {
        this.fileNumber = fileNumber;
    }

    public String getFutureDebtsChangeLog() {
        return futureDebtsChangeLog;
    }

    public String getFutureDebtsFileNumber() {
        return futureDebtsFileNumber;
    }

    public Boolean getFuturePledge() {
        return futurePledge;
    }

    public Boolean getNegativePledge() {
        return negativePledge;
    }

    public void setNegativePledge(Boolean negativePledge) {
        this.negativePledge = negativePledge;
    }

    public String getNegativePledgeLegalClause() {
        return negativePledgeLegalClause;
    }

    public Boolean getNewCivilCode() {
        return newCivilCode;
    }

    public void setNewCivilCode(Boolean newCivilCode) {
        this.newCivilCode = newCivilCode;
    }

    public Boolean getPledge() {
        return pledge;
    }

    public void setPledge(Boolean pledge) {
        this.pledge = pledge;
    }

    public String getPledgeLegalClause() {
        return pledgeLegalClause;
    }

    public Boolean getPrnAssetInsuranceRequired() {
        return prnAssetInsuranceRequired;
    }

    public void setPrnAssetInsuranceRequired(Boolean prnAssetInsuranceRequired) {
        this.prnAssetInsuranceRequired = prnAssetInsuranceRequired;
    }

    public Set<PrnRealEstateAdditionalDescContainer> getPrnRealEstateAdditionalDescContainers() {
        return prnRealEstateAdditionalDescContainers;
    }

    public Set<PrnRealEstatePledgeShareContainer> getPrnRealEstatePledgeShareContainers() {
        return prnRealEstatePledgeShareContainers;
    }

    public Set<RealEstatePledger> getPrnRealEstatePledgerLinks() {
        return prnRealEstatePledgerLinks;
    }

    /**
     * Replaces the whole set object rather than its contents. On flush the join table is made to
     * match the new set.
     */
    public void setPrnRealEstatePledgerLinks(Set<RealEstatePledger> prnRealEstatePledgerLinks) {
        this.prnRealEstatePledgerLinks = prnRealEstatePledgerLinks;
    }

    public Boolean getProhibitionOfAlienation() {
        return prohibitionOfAlienation;
    }

    public void setProhibitionOfAlienation(Boolean prohibitionOfAlienation) {
        this.prohibitionOfAlienation = prohibitionOfAlienation;
    }

    public String getProhibitionOfAlienationLegalClause() {
        return prohibitionOfAlienationLegalClause;
    }

    public BigDecimal getSeqOfContainer() {
        return seqOfContainer;
    }

    public void setSeqOfContainer(BigDecimal seqOfContainer) {
        this.seqOfContainer = seqOfContainer;
    }
}
