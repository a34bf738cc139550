// Stand-in for the integration server's API (the server is the maker's and can't be had here).
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AllowedPropertyValue {
    String displayName();

    String value();
}
