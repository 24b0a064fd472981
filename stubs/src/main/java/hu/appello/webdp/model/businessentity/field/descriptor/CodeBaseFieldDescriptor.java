/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.businessentity.field.descriptor;

import java.io.Serializable;

/** Descriptor of a field whose value is a code of a code list. */
public class CodeBaseFieldDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    private String codeBaseCode;

    public CodeBaseFieldDescriptor() {
    }

    public CodeBaseFieldDescriptor(String codeBaseCode) {
        this.codeBaseCode = codeBaseCode;
    }

    public String getCodeBaseCode() {
        return codeBaseCode;
    }
}
