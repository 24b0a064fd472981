package cz.talberia.colman_sesp0001.services.recordservice.v02_02;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Records", propOrder = {"record"})
public class Records {

    @XmlElement(name = "record")
    protected List<RecordOverview> record;

    public List<RecordOverview> getRecord() {
        if (record == null) {
            record = new ArrayList<>();
        }
        return this.record;
    }
}
