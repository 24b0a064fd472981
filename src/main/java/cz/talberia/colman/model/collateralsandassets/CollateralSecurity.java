/*
 * Gives Collateral another entity subtype without new fields; Envers records its revisions but
 * does not audit its relation targets.
 */
package cz.talberia.colman.model.collateralsandassets;

import javax.persistence.*;
import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

@Entity
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class CollateralSecurity extends Collateral {

    private static final long serialVersionUID = 1L;
}
