/*
 * Stand-in for the WebDP framework (hu.appello.webdp, by Appello), which no registry serves.
 * Written for this module: only the members its code calls.
 */
package hu.appello.webdp.model.annotation;

import hu.appello.webdp.model.common.BusinessMethodType;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method of a {@link BusinessMethodContainer} that returns the business method {@code methodKey}. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface BusinessMethodDescriptor {

    String methodKey();

    BusinessMethodType type() default BusinessMethodType.OPERATION;

    String nameUniv() default "";

    boolean confirmationRequired() default false;

    String confirmationMessageUniv() default "";

    String functionParameterProviderClassName() default "";
}
