package cz.talberia.colman_sdms0001.services.documentservice.v02_05;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Categories", propOrder = {"category"})
public class Categories {

    @XmlElement(name = "category")
    protected List<Category> category;

    public List<Category> getCategory() {
        if (category == null) {
            category = new ArrayList<>();
        }
        return this.category;
    }
}
