package cz.talberia.colmanapi.graph.shared;

import cz.talberia.colman.model.modeling.AttachableToModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of a drawn allocation graph: its HTML template, labelled values, CSS classes, toolbar
 * buttons and data attributes, and the entity it stands for.
 */
public class AllocationGraphNode extends AllocationGraphElement {

    private static final long serialVersionUID = 1L;

    public String template;
    public final List<String> classes = new ArrayList<String>();
    public final List<ModelingNodeToolbarButton> buttons = new ArrayList<ModelingNodeToolbarButton>();
    /** Label to value, in the order shown. */
    public final Map<String, String> itemInfo = new LinkedHashMap<String, String>();
    public final Map<String, String> dataAttributes = new LinkedHashMap<String, String>();
    public Integer yIdx;
    public Boolean deleteEnabled;
    public boolean crossed;
    public Boolean synched;
    public boolean cloned;
    /** Class name and id of the entity behind the node, or null. */
    public String entityClass;
    public Long entityId;

    public AllocationGraphNode(String id, String template, AttachableToModel<?> entity) {
        super(id);
        this.template = template;
        if (entity != null) {
            this.entityClass = entity.getJpaClass().getName();
            this.entityId = entity.getId();
        }
    }
}
