package de.dalrefen.gov2.server.admin.mbean.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * Sets the parameter name for an MBean method parameter
 * 
 * 
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface PName {

    // Name reported for the annotated parameter; readable at runtime because retention is RUNTIME.
    String value();
}
