// Stand-in for the integration server's API (the server is the maker's and can't be had here).
package de.lanritro.integration.adapter.annotations;

import de.lanritro.integration.adapter.core.AdapterParameterDataType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A field of a configuration bean that the server fills through its setter. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AdapterParameter {
    AdapterParameterDataType dataType();

    String description();

    String displayName() default "";

    boolean optional() default false;

    /** Set before the user's value; empty: none. */
    String defaultValue() default "";
}
