// Stand-in for the integration server (the maker's, which can't be had here): an example host that does the
// server's part for one adapter: create it, fill its configuration bean, init, call operations, show the results.
package de.lanritro.integration.server;

import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AdapterParameterIdOverride;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExampleHost {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExampleHost.class);

    private final Adapter adapter;
    private final Status status = new Status();

    /**
     * Loads the adapter class as the server does: the licence check, each parameter's default and then the given
     * values ({@code Name=value}) set on the configuration bean, then {@code init}.
     */
    public ExampleHost(String adapterClass, long actionId, String... parameters) throws Exception {
        Class<?> type = Class.forName(adapterClass);
        RequiresLicense licence = type.getAnnotation(RequiresLicense.class);
        if (licence != null) {
            // no licence is ever granted here: the adapter's violation reaction decides
            if (licence.violationReaction() != Reaction.Log) {
                throw new IllegalStateException("No licence for " + adapterClass);
            }
            LOGGER.warn("Licence violation: no licence for {}, going on (reaction Log).", adapterClass);
        }
        adapter = (Adapter) type.getDeclaredConstructor().newInstance();
        Object bean = adapter.getConfigurationBean();
        for (Class<?> c = bean.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                AdapterParameter parameter = field.getAnnotation(AdapterParameter.class);
                if (parameter != null && !parameter.defaultValue().isEmpty()) {
                    AdapterParameterIdOverride id = field.getAnnotation(AdapterParameterIdOverride.class);
                    String name = id != null ? id.value()
                            : Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1);
                    setParameter(bean, name, parameter.defaultValue());
                }
            }
        }
        for (String parameter : parameters) {
            int eq = parameter.indexOf('=');
            setParameter(bean, parameter.substring(0, eq), parameter.substring(eq + 1));
        }
        adapter.init(status, actionId, null);
    }

    private static void setParameter(Object bean, String name, String value) throws Exception {
        for (Method setter : bean.getClass().getMethods()) {
            if (setter.getName().equals("set" + name) && setter.getParameterCount() == 1) {
                Class<?> type = setter.getParameterTypes()[0];
                setter.invoke(bean, type == int.class ? Integer.valueOf(value)
                        : type == long.class ? Long.valueOf(value)
                        : type == boolean.class ? Boolean.valueOf(value) : value);
                return;
            }
        }
        throw new IllegalArgumentException("No parameter " + name + " in " + bean.getClass().getName());
    }

    /** Calls the operation of that name with the input; {@link #status()} then holds the status it set. */
    public X4Document call(String operation, X4Document input) throws Exception {
        for (Method method : adapter.getClass().getMethods()) {
            AdapterOperation op = method.getAnnotation(AdapterOperation.class);
            if (op != null && op.name().equals(operation)) {
                status.setOk();
                return (X4Document) method.invoke(adapter, input);
            }
        }
        throw new IllegalArgumentException("No operation " + operation + " in " + adapter.getClass().getName());
    }

    public int status() {
        return status.getStatus();
    }

    /** Arguments: {@code <adapter class> <operation>[,<operation>...] <input.xml> [Name=value ...]}. */
    public static void main(String[] args) throws Exception {
        String[] parameters = Arrays.copyOfRange(args, 3, args.length);
        ExampleHost host = new ExampleHost(args[0], 1, parameters);
        X4Document input;
        try (InputStream in = new FileInputStream(args[2])) {
            input = X4DocumentFactory.createX4Document(DOM4jUtils.readDocument(in));
        }
        for (String operation : args[1].split(",")) {
            X4Document output = host.call(operation, input);
            System.out.println("== " + operation + ": status " + host.status());
            System.out.println(output);
        }
        host.adapter.cleanup();
    }
}
