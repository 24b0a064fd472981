package cz.talberia.colman_default.bom.v02.service.operations.cadastreproposal;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConstructionRight", propOrder = {"belongsOnLots", "entityId"})
public class ConstructionRight {

    @XmlElement(name = "belongsOnLots")
    protected List<LotId> belongsOnLots;
    @XmlElement(name = "entityId")
    protected String entityId;

    public List<LotId> getBelongsOnLots() {
        if (belongsOnLots == null) {
            belongsOnLots = new ArrayList<>();
        }
        return this.belongsOnLots;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String value) {
        this.entityId = value;
    }
}
