/*
 * Rebuilds a data source from a JNDI Reference: it instantiates the class the Reference names
 * through its no-argument constructor, copies the spy attributes, and then lets the subclass read
 * the driver's own settings through implLoadProperties, which can use value to fetch each one.
 */
package com.ibm.fluidquery.jdbcx.base;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Turns the Reference that BaseDataSource.getReference wrote back into a data source of the class it
 * names; a driver's factory reads its own options in implLoadProperties.
 */
public abstract class BaseDataSourceFactory<T extends BaseDataSource> implements ObjectFactory {

    @Override
    @SuppressWarnings("unchecked")
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment)
            throws Exception {
        // Any bound object may reach an ObjectFactory; returning null tells the naming manager
        // that this factory cannot build it.
        if (!(obj instanceof Reference)) {
            return null;
        }
        Reference ref = (Reference) obj;
        Object instance = Class.forName(ref.getClassName()).getDeclaredConstructor().newInstance();
        if (!(instance instanceof BaseDataSource)) {
            return null;
        }
        T ds = (T) instance;
        RefAddr spy = ref.get("spyattributes");
        if (spy != null) {
            ds.setSpyAttributes((String) spy.getContent());
        }
        implLoadProperties(ref, ds);
        return ds;
    }

    /**
     * Copies the driver's own settings from the Reference into ds; for a setting that is absent,
     * value returns null.
     */
    protected abstract void implLoadProperties(Reference ref, T ds);

    /** The text of a setting of the Reference, or null when it has none. */
    protected static String value(Reference ref, String name) {
        RefAddr addr = ref.get(name);
        return addr == null ? null : (String) addr.getContent();
    }
}
