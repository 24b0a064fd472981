/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.businessentity.field.descriptor;

import java.io.Serializable;

/** Descriptor of a relation field: its kind, cardinality, target entity and the target's back reference. */
public class RelationFieldDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum BusinessEntityRelationType {
        ONE_TO_ONE, ONE_TO_MANY, MANY_TO_ONE, MANY_TO_MANY;

        public static boolean isToManyRelationType(BusinessEntityRelationType type) {
            return type == ONE_TO_MANY || type == MANY_TO_MANY;
        }
    }

    public enum BusinessEntityRelationKind {
        /** The target lives and dies with the owner (cascaded, orphans removed). */
        COMPOSITION,
        ASSOCIATION
    }

    private BusinessEntityRelationType relationType;
    private BusinessEntityRelationKind relationKind;
    private String targetBusinessEntityId;
    private String targetMappedBy;

    public RelationFieldDescriptor() {
    }

    public RelationFieldDescriptor(BusinessEntityRelationType relationType, BusinessEntityRelationKind relationKind,
            String targetBusinessEntityId, String targetMappedBy) {
        this.relationType = relationType;
        this.relationKind = relationKind;
        this.targetBusinessEntityId = targetBusinessEntityId;
        this.targetMappedBy = targetMappedBy;
    }

    public BusinessEntityRelationType getRelationType() {
        return relationType;
    }

    public BusinessEntityRelationKind getRelationKind() {
        return relationKind;
    }

    public String getTargetBusinessEntityId() {
        return targetBusinessEntityId;
    }

    public String getTargetMappedBy() {
        return targetMappedBy;
    }
}
