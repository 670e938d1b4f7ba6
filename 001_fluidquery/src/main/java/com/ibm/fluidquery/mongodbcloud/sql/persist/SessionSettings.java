/*
 * Stores session settings as string properties. The typed put overloads write booleans and ints as
 * text, such as true or 42. get and getProperty are the same lookup and return null for an unset
 * name. The copying constructor takes the initial entries once, so later changes to that object
 * are not seen.
 */
package com.ibm.fluidquery.mongodbcloud.sql.persist;

import java.util.Properties;

/** The settings of a session, by name, as text. */
public class SessionSettings {

    private final Properties properties = new Properties();

    public SessionSettings() {
    }

    public SessionSettings(Properties initial) {
        properties.putAll(initial);
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    public String get(String name) {
        return properties.getProperty(name);
    }

    public void put(String name, String value) {
        properties.setProperty(name, value);
    }

    public void put(String name, boolean value) {
        properties.setProperty(name, Boolean.toString(value));
    }

    public void put(String name, int value) {
        properties.setProperty(name, Integer.toString(value));
    }
}
