/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.ejb.businessentity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import hu.appello.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.appello.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.appello.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;

/** Orders business entity descriptors so that a descriptor comes after the descriptors its relations target. */
public class BusinessEntityDependencySorter {

    private final Collection<BusinessEntityDescriptor> descriptors;

    public BusinessEntityDependencySorter(Collection<BusinessEntityDescriptor> descriptors) {
        this.descriptors = descriptors;
    }

    public List<BusinessEntityDescriptor> sort() {
        Map<String, BusinessEntityDescriptor> byId = new LinkedHashMap<>();
        for (BusinessEntityDescriptor d : descriptors) {
            byId.put(d.getId(), d);
        }
        List<BusinessEntityDescriptor> result = new ArrayList<>();
        Set<String> done = new HashSet<>();
        for (BusinessEntityDescriptor d : descriptors) {
            visit(d, byId, done, new HashSet<>(), result);
        }
        return result;
    }

    private void visit(BusinessEntityDescriptor d, Map<String, BusinessEntityDescriptor> byId, Set<String> done, Set<String> path,
            List<BusinessEntityDescriptor> result) {
        if (done.contains(d.getId()) || !path.add(d.getId())) {
            return;
        }
        for (BusinessEntityDescriptorItem item : d.getItems().values()) {
            if (item.getDescriptor() instanceof RelationFieldDescriptor) {
                BusinessEntityDescriptor target = byId.get(((RelationFieldDescriptor) item.getDescriptor()).getTargetBusinessEntityId());
                if (target != null) {
                    visit(target, byId, done, path, result);
                }
            }
        }
        done.add(d.getId());
        result.add(d);
    }
}
