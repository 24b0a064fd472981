/*
 * Maps one row of CMS_CODE_TABLE_MAP, which ties an item of a code list, named by codeTableCode
 * and codeTableItemName, to a mappedValue for one system. It also holds two Boolean flags,
 * IS_PRIMARY_IN and IS_PRIMARY_OUT. Any lookup across rows, and any choice between rows that share
 * a value, happens in code that reads these entities, not here.
 */
package cz.talberia.colman.model.codetablemap;

import cz.talberia.colman.model.CSDynamicBaseEntity;
import javax.persistence.*;

/** Maps a code of an outside system to a code list item of the module. */
@Entity
@Table(name = "CMS_CODE_TABLE_MAP")
public class CodeTableMap extends CSDynamicBaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Plain text, so the mapping does not limit it to the names of CodeTableMapSystem.
     */
    @Column(name = "SYSTEM", length = 4000)
    private String system;

    @Column(name = "CODE_TABLE_CODE", length = 4000)
    private String codeTableCode;

    @Column(name = "CODE_TABLE_ITEM_NAME", length = 4000)
    private String codeTableItemName;

    @Column(name = "MAPPED_VALUE", length = 4000)
    private String mappedValue;

    /**
     * Boolean wrappers map nullable columns, so a row can hold null as well as true or false, and
     * callers must handle null on its own.
     */
    @Column(name = "IS_PRIMARY_IN")
    private Boolean isPrimaryIn;

    @Column(name = "IS_PRIMARY_OUT")
    private Boolean isPrimaryOut;

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public String getCodeTableCode() {
        return codeTableCode;
    }

    public void setCodeTableCode(String codeTableCode) {
        this.codeTableCode = codeTableCode;
    }

    public String getCodeTableItemName() {
        return codeTableItemName;
    }

    public void setCodeTableItemName(String codeTableItemName) {
        this.codeTableItemName = codeTableItemName;
    }

    public String getMappedValue() {
        return mappedValue;
    }

    public void setMappedValue(String mappedValue) {
        this.mappedValue = mappedValue;
    }

    public Boolean getIsPrimaryIn() {
        return isPrimaryIn;
    }

    public void setIsPrimaryIn(Boolean isPrimaryIn) {
        this.isPrimaryIn = isPrimaryIn;
    }

    public Boolean getIsPrimaryOut() {
        return isPrimaryOut;
    }

    public void setIsPrimaryOut(Boolean isPrimaryOut) {
        this.isPrimaryOut = isPrimaryOut;
    }
}
