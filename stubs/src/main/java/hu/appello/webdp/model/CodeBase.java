/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.CascadeType;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

import java.util.HashSet;
import java.util.Set;

import hu.appello.webdp.model.annotation.WebdpModule;
import hu.appello.webdp.model.common.ModuleSpecificEntity;

/** A code list (code base), e.g. {@code cscollateral/CBCOL_EvaluationType}, with its code elements. */
@Entity
@Table(name = "WDP_CODE_BASE")
@WebdpModule("wdp")
public class CodeBase extends ModuleSpecificEntity {

    private static final long serialVersionUID = 1L;

    @OneToMany(mappedBy = "codeBase", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    private Set<CodeElement> codeElements = new HashSet<>();

    public Set<CodeElement> getCodeElements() {
        return codeElements;
    }

    public void setCodeElements(Set<CodeElement> codeElements) {
        this.codeElements = codeElements;
    }
}
