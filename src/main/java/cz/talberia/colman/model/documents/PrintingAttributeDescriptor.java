package cz.talberia.colman.model.documents;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

/** An attribute a printing template prints. */
@Entity
@Table(name = "CMS_PRINTING_ATTRIBUTE_DESCRIPTOR")
public class PrintingAttributeDescriptor extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /** The printingTemplateDefinitionId of its template definition, as CSDocumentManagerBean queries it. */
    @Column(name = "PR_TEMPLATE_DEFINITION_ID")
    private String prTemplateDefinition;
}
