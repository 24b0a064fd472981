package cz.talberia.colman.model.audit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The history entity that records the changes of the annotated entity. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AuditedBusinessHistory {

    Class<? extends BusinessHistoryInterface> value();
}
