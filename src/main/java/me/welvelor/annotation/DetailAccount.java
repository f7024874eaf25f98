/*
 * Marks a controller parameter, or another annotation, for filling with the current caller's
 * account; errorOnInvalidType chooses between throwing and yielding null when the principal does
 * not fit.
 */
package me.welvelor.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DetailAccount {
    boolean errorOnInvalidType() default  true;
}
