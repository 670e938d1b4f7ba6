/*
 * Holds one user read from a User element: four optional attributes and the list of schema names
 * it may use. readFrom fills the fields, and the getters and setters expose them afterwards.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.util.ArrayList;

/** A user of the config file: its role, credentials, default schema and the schemas it may use. */
public class MetaUser extends MetaDatabaseBase {

    private String role;

    private String credentials;

    private String defaultSchema;

    private final ArrayList<String> schemas = new ArrayList<String>();

    /** Reads the User element the reader stands on, up to its end tag. */
    public void readFrom(XMLStreamReader in) throws XMLStreamException {
        // getAttributeValue gives null for an absent attribute, so any of these four fields can
        // stay null.
        name = in.getAttributeValue(null, "name");
        role = in.getAttributeValue(null, "role");
        credentials = in.getAttributeValue(null, "credentials");
        defaultSchema = in.getAttributeValue(null, "defaultSchema");
        int event = in.next();
        while (event != XMLStreamReader.END_ELEMENT) {
            if (event == XMLStreamReader.START_ELEMENT) {
                // Other child elements are tolerated and skipped. schemas is never cleared, so a
                // second readFrom call appends to the first call's list.
                if ("UseSchema".equals(in.getLocalName())) {
                    schemas.add(in.getAttributeValue(null, "name"));
                }
                // Moves past the whole child element, so its content is never read as a sibling.
                skipElement(in);
            }
            event = in.next();
        }
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getCredentials() {
        return credentials;
    }

    public void setCredentials(String credentials) {
        this.credentials = credentials;
    }

    public String getDefaultSchema() {
        return defaultSchema;
    }

    /**
     * Returns the live list, so callers' changes show up here.
     */
    public ArrayList<String> getSchemas() {
        return schemas;
    }
}
