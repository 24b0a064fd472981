package cz.talberia.colman_scrm0007.services.personservicingservice;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Employees", propOrder = {"employee"})
public class Employees {

    @XmlElement(name = "employee")
    protected List<CSEmployee> employee;

    public List<CSEmployee> getEmployee() {
        if (employee == null) {
            employee = new ArrayList<>();
        }
        return this.employee;
    }
}
