/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.association;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import hu.appello.webdp.model.common.BusinessEntityHolder;
import hu.appello.webdp.model.statemachine.EntityInfo;

/**
 * The changes a client made to one to-many composite association of an owner entity: the new,
 * modified and removed children.
 */
public class AssociationModificationInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object idOfOwnerEntity;
    private String associationFieldDescriptorOfOwnerEntity;
    private String referenceNameOfAssociationFieldDescriptorOfOwnerEntity;
    private final List<BusinessEntityHolder> newCompositeEntities = new ArrayList<>();
    private final List<BusinessEntityHolder> modifiedCompositeEntities = new ArrayList<>();
    private final Set<Object> removedEntityIds = new HashSet<>();
    private final Map<BusinessEntityHolder, EntityInfo> newEntityInfos = new IdentityHashMap<>();
    private final Map<BusinessEntityHolder, EntityInfo> modifiedEntityInfos = new HashMap<>();

    public Object getIdOfOwnerEntity() {
        return idOfOwnerEntity;
    }

    public void setIdOfOwnerEntity(Object idOfOwnerEntity) {
        this.idOfOwnerEntity = idOfOwnerEntity;
    }

    /** The id of the owner's association field descriptor item. */
    public String getAssociationFieldDescriptorOfOwnerEntity() {
        return associationFieldDescriptorOfOwnerEntity;
    }

    public void setAssociationFieldDescriptorOfOwnerEntity(String associationFieldDescriptorOfOwnerEntity) {
        this.associationFieldDescriptorOfOwnerEntity = associationFieldDescriptorOfOwnerEntity;
    }

    public String getReferenceNameOfAssociationFieldDescriptorOfOwnerEntity() {
        return referenceNameOfAssociationFieldDescriptorOfOwnerEntity;
    }

    public void setReferenceNameOfAssociationFieldDescriptorOfOwnerEntity(String referenceName) {
        this.referenceNameOfAssociationFieldDescriptorOfOwnerEntity = referenceName;
    }

    public List<BusinessEntityHolder> getNewCompositeEntities() {
        return newCompositeEntities;
    }

    public List<BusinessEntityHolder> getModifiedCompositeEntities() {
        return modifiedCompositeEntities;
    }

    public Set<Object> getRemovedEntityIds() {
        return removedEntityIds;
    }

    public Map<BusinessEntityHolder, EntityInfo> getNewEntityInfos() {
        return newEntityInfos;
    }

    public Map<BusinessEntityHolder, EntityInfo> getModifiedEntityInfos() {
        return modifiedEntityInfos;
    }
}
