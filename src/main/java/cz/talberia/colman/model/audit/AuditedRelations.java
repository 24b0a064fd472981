/*
 * Groups several AuditedRelation entries on one entity type, kept at runtime so reflection can
 * read them.
 */
package cz.talberia.colman.model.audit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AuditedRelations {

    AuditedRelation[] value();
}
