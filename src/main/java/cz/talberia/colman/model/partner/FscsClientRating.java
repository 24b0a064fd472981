/*
 * Stores rating records for a partner: the rating value, the method and segment it came from, when
 * it was set, when it is next due for review, and a default date. Each row links to one partner
 * lazily, so a partner may have several ratings. No method here picks the latest one or compares
 * the dates.
 */
package cz.talberia.colman.model.partner;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import java.util.Date;
import javax.persistence.*;

@Entity
@Table(name = "CMS_FSCS_CLIENT_RATING")
public class FscsClientRating extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARTNER_ID")
    private Partner partner;

    @Column(name = "CLIENT_RATING", length = 4000)
    private String clientRating;

    /**
     * All three dates are stored with time of day as well as the date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "RATING_DATE")
    private Date ratingDate;

    @Column(name = "RATING_METHOD", length = 4000)
    private String ratingMethod;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "NEXT_REVIEW_DATE")
    private Date nextReviewDate;

    /**
     * Nullable; a null value means no default date is recorded on this row.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DEFAULT_DATE")
    private Date defaultDate;

    /**
     * Free text with no check here; like ratingMethod, it is stored exactly as given.
     */
    @Column(name = "RATING_SEGMENT", length = 4000)
    private String ratingSegment;

    public Partner getPartner() {
        return partner;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    public String getClientRating() {
        return clientRating;
    }

    public void setClientRating(String clientRating) {
        this.clientRating = clientRating;
    }

    public Date getRatingDate() {
        return ratingDate;
    }

    public void setRatingDate(Date ratingDate) {
        this.ratingDate = ratingDate;
    }

    public String getRatingMethod() {
        return ratingMethod;
    }

    public void setRatingMethod(String ratingMethod) {
        this.ratingMethod = ratingMethod;
    }

    public Date getNextReviewDate() {
        return nextReviewDate;
    }

    public void setNextReviewDate(Date nextReviewDate) {
        this.nextReviewDate = nextReviewDate;
    }

    public Date getDefaultDate() {
        return defaultDate;
    }

    public void setDefaultDate(Date defaultDate) {
        this.defaultDate = defaultDate;
    }

    public String getRatingSegment() {
        return ratingSegment;
    }

    public void setRatingSegment(String ratingSegment) {
        this.ratingSegment = ratingSegment;
    }
}
