// Stand-in for the integration server's API (the server is the maker's and can't be had here).
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AdapterDescription {
    Class<?> configurationBeanClass();

    String description();

    String category();

    String displayName();

    String version();
}
