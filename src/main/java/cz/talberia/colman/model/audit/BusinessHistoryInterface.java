package cz.talberia.colman.model.audit;

import hu.appello.webdp.model.common.BaseEntity;

/** One record of a business history: which entity changed, how and between which revisions. */
public interface BusinessHistoryInterface<T extends BaseEntity> {

    Long getId();

    Boolean isDeleted();

    T getEntity();

    void setEntity(T entity);

    void setTransition(String transition);

    void setTargetId(Long targetId);

    void setTargetDescription(String targetDescription);

    void setCurrentRevision(Long currentRevision);

    void setPreviousRevision(Long previousRevision);

    void setSourceEntity(String sourceEntity);

    void setTargetEntity(String targetEntity);
}
