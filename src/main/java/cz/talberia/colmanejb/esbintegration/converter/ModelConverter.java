package cz.talberia.colmanejb.esbintegration.converter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to identify model converter
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ModelConverter {
    /**
     * source class for convert
     * 
     * @return source class
     */
    Class<?> sourceClass();

    /**
     * destination class for convert
     * 
     * @return destination class
     */
    Class<?> destinationClass();
}
