/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.businessentity.field.descriptor;

import java.io.Serializable;

/** Descriptor of a field holding several codes of a code list. */
public class MultiSelectCodeBaseFieldDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    private String codeBaseCode;

    public MultiSelectCodeBaseFieldDescriptor() {
    }

    public MultiSelectCodeBaseFieldDescriptor(String codeBaseCode) {
        this.codeBaseCode = codeBaseCode;
    }

    public String getCodeBaseCode() {
        return codeBaseCode;
    }
}
