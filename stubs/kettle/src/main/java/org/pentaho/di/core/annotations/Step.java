// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a step plugin; name, description and category are message keys of i18nPackageName.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Step {

	String id();

	String image() default "";

	String i18nPackageName() default "";

	String name();

	String description() default "";

	String categoryDescription() default "";
}
