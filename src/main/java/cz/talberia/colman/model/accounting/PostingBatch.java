package cz.talberia.colman.model.accounting;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import cz.talberia.colman.model.allocation.AllocationRunBatch;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

/** One run of the accounting postings. */
@Entity
@Table(name = "CMS_POSTING_BATCH")
public class PostingBatch extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ALLOCATION_RUN_BATCH_ID")
    private AllocationRunBatch allocationRunBatch;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "POSTING_DATE")
    private Date postingDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "START_OF_PROCESSING")
    private Date startOfProcessing;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "END_OF_PROCESSING")
    private Date endOfProcessing;

    @OneToMany(mappedBy = "postingBatch")
    private Set<PostingRecord> postingRecords = new HashSet<>();

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CALCULATION_DATE")
    private Date calculationDate;

    public AllocationRunBatch getAllocationRunBatch() {
        return allocationRunBatch;
    }

    public void setAllocationRunBatch(AllocationRunBatch allocationRunBatch) {
        this.allocationRunBatch = allocationRunBatch;
    }

    public Date getPostingDate() {
        return postingDate;
    }

    public void setPostingDate(Date postingDate) {
        this.postingDate = postingDate;
    }

    public Date getStartOfProcessing() {
        return startOfProcessing;
    }

    public void setStartOfProcessing(Date startOfProcessing) {
        this.startOfProcessing = startOfProcessing;
    }

    public Date getEndOfProcessing() {
        return endOfProcessing;
    }

    public void setEndOfProcessing(Date endOfProcessing) {
        this.endOfProcessing = endOfProcessing;
    }

    public Set<PostingRecord> getPostingRecords() {
        return postingRecords;
    }

    public void setPostingRecords(Set<PostingRecord> postingRecords) {
        this.postingRecords = postingRecords;
    }

    public Date getCalculationDate() {
        return calculationDate;
    }

    public void setCalculationDate(Date calculationDate) {
        this.calculationDate = calculationDate;
    }
}
