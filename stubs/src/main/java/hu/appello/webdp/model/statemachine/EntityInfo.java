/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.statemachine;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a transition knows about its entity besides the entity: free custom parameters and, per
 * to-many composite reference, the infos of the child entities (new, modified, removed).
 */
public class EntityInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum OneToManyCompositeStatus {
        New, Modified, Removed, Generated
    }

    private final Map<String, Object> customParameters = new HashMap<>();

    private final Map<String, Map<Object, EntityInfo>> compositeEntityInfos = new HashMap<>();

    private OneToManyCompositeStatus oneToManyCompositeStatus;

    private boolean modified;

    public Map<String, Object> getCustomParameters() {
        return customParameters;
    }

    public OneToManyCompositeStatus getOneToManyCompositeStatus() {
        return oneToManyCompositeStatus;
    }

    public void setOneToManyCompositeStatus(OneToManyCompositeStatus oneToManyCompositeStatus) {
        this.oneToManyCompositeStatus = oneToManyCompositeStatus;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /** The child infos of one composite reference, by child entity. */
    public Map<Object, EntityInfo> getCompositeEntityInfo(String referenceName) {
        return compositeEntityInfos.computeIfAbsent(referenceName, k -> new LinkedHashMap<>());
    }

    public void addCompositeEntityInfo(String referenceName, Object entity, EntityInfo info) {
        getCompositeEntityInfo(referenceName).put(entity, info);
    }

    public void removeCompositeEntityInfo(String referenceName, Object entity) {
        getCompositeEntityInfo(referenceName).remove(entity);
    }

    public void deleteCompositeEntityInfos(String referenceName) {
        compositeEntityInfos.remove(referenceName);
    }

    /** Drops the child infos of the reference that were generated rather than sent. */
    public void removeAllCompositeGeneratedEntityInfos(String referenceName) {
        Map<Object, EntityInfo> infos = compositeEntityInfos.get(referenceName);
        if (infos != null) {
            infos.values().removeIf(i -> i == null || i.getOneToManyCompositeStatus() == OneToManyCompositeStatus.Generated);
        }
    }

    /** True when the entity or any of its composite children was changed. */
    public boolean hasAnyModification() {
        if (modified) {
            return true;
        }
        for (Map<Object, EntityInfo> infos : compositeEntityInfos.values()) {
            if (!infos.isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
