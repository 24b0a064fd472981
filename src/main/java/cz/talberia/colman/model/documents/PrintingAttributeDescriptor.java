package cz.talberia.colman.model.documents;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

@Entity
@Table(name = "CMS_PRINTING_ATTRIBUTE_DESCRIPTOR")
public class PrintingAttributeDescriptor extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;
}
