package cz.talberia.colman_scrm0007.services.personservicingservice;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Positions", propOrder = {"position"})
public class Positions {

    @XmlElement(name = "position")
    protected List<Position> position;

    public List<Position> getPosition() {
        if (position == null) {
            position = new ArrayList<>();
        }
        return this.position;
    }
}
