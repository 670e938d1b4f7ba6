/*
 * Holds a relationship from a reference column of one object to another object, read from a link
 * element of the cache. Only the target's name is read. resolve then looks the target up through
 * the owning object's adapter and adds the mirror link to the target's child links, so resolve
 * must run before getTarget or any child links are used.
 */
package com.ibm.fluidquery.sforcecloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A relationship from a reference column of one object to another object, as read back from the
 * metadata cache.
 */
public class MetadataLink {

    private final MetadataEntity parent;

    private final ColumnInfo column;

    /** The relationship name. */
    protected String name;

    /**
     * The native name of the pointed-at object, as read from the target attribute.
     */
    private String targetName;

    /**
     * Null until resolve runs, and still null if the adapter has no object of that name.
     */
    private MetadataEntity target;

    protected MetadataLink(MetadataEntity parent, ColumnInfo column) {
        this.parent = parent;
        this.column = column;
    }

    protected void readAttributes(XMLStreamReader xmlReader) throws XMLStreamException {
        name = xmlReader.getAttributeValue(null, BaseMetadataAdapter.NAME);
        targetName = xmlReader.getAttributeValue(null, BaseMetadataAdapter.TARGET);
    }

    public String getName() {
        return name;
    }

    /** The object holding the reference column. */
    public MetadataEntity getSourceTable() {
        return parent;
    }

    public ColumnInfo getColumn() {
        return column;
    }

    public String getTargetName() {
        return targetName;
    }

    /** The object the link points at, or null when it is not in the cache. */
    public MetadataEntity getTarget() {
        return target;
    }

    /** Finds the target; it lists, among its child links, the link back to this object, whose target is this object. */
    void resolve() {
        // Example: a link on Contact whose target is Account adds a child link to Account, with
        // Account as its source and Contact as its target. Calling resolve again adds a second
        // child link.
        target = parent.getFactory().findEntity(targetName);
        if (target != null) {
            // The mirror link keeps the same ColumnInfo, so its column belongs to its target
            // object rather than to its source object.
            MetadataLink child = new MetadataLink(target, column);
            child.name = name;
            child.targetName = parent.getName();
            child.target = parent;
            target.addChildLink(child);
        }
    }
}
