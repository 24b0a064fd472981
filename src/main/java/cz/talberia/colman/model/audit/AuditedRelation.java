package cz.talberia.colman.model.audit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A relation of the annotated entity whose changes go into the history of the other side. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AuditedRelation {

    /** The field of the annotated entity that holds the related entity. */
    String field();

    /** The field of the related entity that points back. */
    String reverseField();
}
