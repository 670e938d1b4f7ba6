/*
 * Represents a schema column node that carries a normalization base name and a normalization kind
 * (none, partial or full), saves both as XML attributes, and turns its index entries into columns
 * while the schema is built. expandChildren resolves columns for the indexes of mandatory nodes.
 * resolveReferences gathers the field names of visible indexes and builds a lookup of nodes keyed
 * by name or by name plus normal base. It then either resolves each field directly or hands it to
 * the matching node's resolveFields, which recurses through container members. That lookup map and
 * the knownFields set are shared by the whole recursion.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.schemainfo;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.ibm.fluidquery.mongodbcloud.adapter.BaseSession;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.IndentingXmlWriter;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoDBSession;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.WireTypes;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.ColumnDefinition;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.ColumnSchema;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.IndexSchema;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.MappedSchema;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.NameUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class NormalizedNode extends ColumnSchema {
  /**
   * Written only when non-null; a non-inline node is keyed in the lookup map as its name, a dot
   * and this value.
   */
  private String normalBase;

  public static final String NORM_TYPE_ATTRIBUTE = "normType";
  /**
   * Defaults to TYPE_NONE (0), which is never written and is the default when read back, so a
   * missing attribute and 0 round-trip the same way.
   */
  private int normType;
  private static final int TYPE_NONE = 0;
  static final int TYPE_PARTIAL = 1;
  static final int TYPE_FULL = 2;

  public NormalizedNode(String name, MappedSchema schema, ColumnDefinition owner, boolean mandatory) {
    super(name, schema, owner, mandatory);
  }

  public String getNormalBase() {
    return this.normalBase;
  }

  public void setNormalBase(String value) {
    this.normalBase = value;
  }

  public boolean isFull() {
    return this.normType == TYPE_FULL;
  }

  @Override
  public void copyFrom(NameUtil object) {
    super.copyFrom(object);
    // Throws ClassCastException unless the source is also a NormalizedNode.
    NormalizedNode source = (NormalizedNode) object;
    this.normalBase = source.normalBase;
    this.normType = source.normType;
  }

  @Override
  public void writeAttributes(IndentingXmlWriter xmlWriter) throws XMLStreamException {
    if (null != this.normalBase) {
      xmlWriter.attribute("normalBase", this.normalBase);
    }
    if (TYPE_NONE != this.normType) {
      xmlWriter.intAttribute(NORM_TYPE_ATTRIBUTE, this.normType);
    }
  }

  @Override
  public void readAttributes(XMLStreamReader reader) throws XMLStreamException {
    // getAttributeValue gives null when the attribute is absent, so writeAttributes will skip it
    // again.
    this.normalBase = reader.getAttributeValue(null, "normalBase");
    this.normType = readIntAttribute(reader, null, NORM_TYPE_ATTRIBUTE, TYPE_NONE);
  }

  @Override
  public void expandChildren(BaseSession baseSession, MappedSchema schema, int mandatoryIndexField,
      ArrayList<ColumnSchema> children) {
    // A node named system.indexes is skipped outright, before it is marked non-inline.
    if (getName().equals("system.indexes")) {
      return;
    }

    // Non-inline nodes are keyed by name plus normal base in buildLookupMap.
    setInline(false);
    // Build index columns for mandatory indexes

    if (isMandatory()) {
      ArrayList<IndexSchema> indexes = getChildren();
      if (null != indexes) {
        for (IndexSchema index : indexes) {
          index.resolveColumn(baseSession, schema, this, mandatoryIndexField, children, null);
        }
      }
    }
  }

  @Override
  public void resolveReferences(BaseSession baseSession, MappedSchema schema, ArrayList<ColumnSchema> children) {
    HashSet<String> knownFields = new HashSet<String>();
    HashMap<String, ColumnSchema> normalBases = buildLookupMap(schema, children);

    // Hidden indexes get state 2 and add no field name, so a field named only by hidden indexes
    // takes the else branch below.
    for (IndexSchema index : getIndexes()) {
      if (index.isHidden()) {
        index.setIndexState(2);
      } else {
        knownFields.add(index.getFieldName());
      }
    }

    ArrayList<IndexSchema> allFields = getChildren();

    for (IndexSchema indexField : allFields) {
      DocumentTable field = (DocumentTable) indexField;
      // The type code is narrowed to a byte before the WireTypes checks.
      byte wireType = (byte) field.getTypeCode();

      if (knownFields.contains(field.getFieldName())) {
        if ((WireTypes.isFixedType(wireType)) || (field.isKeyColumn())) {
          // Only for fixed wiretypes or keyFields
          NormalizedNode sourceField = (NormalizedNode) normalBases.get(getName() + "." + field.getFieldName());

          if (null == sourceField) {
            field.resolveColumn(baseSession, schema, this, -1, children, knownFields);
          } else {
            // The field is passed as both root and container, so the recursion starts from it.
            sourceField.resolveFields(baseSession, schema, children, field, field, normalBases,
                knownFields);
          }
        }
      } else {
        // Fields outside every visible index are resolved directly if fixed-type; otherwise they
        // are marked and recorded as known.
        if (WireTypes.isFixedType(wireType)) {
          field.resolveColumn(baseSession, schema, this, -1, children, knownFields);
        } else {
          field.setOptional(isMandatory()); // Any field is optional that is not part of any
                                            // index.

          knownFields.add(field.getFieldName());
        }
      }
    }
  }

  private final HashMap<String, ColumnSchema> buildLookupMap(MappedSchema schema, ArrayList<ColumnSchema> children) {
    HashMap<String, ColumnSchema> normalBases = new HashMap<String, ColumnSchema>();

    // Schema columns go in first, so a child with the same key replaces the schema entry; every
    // entry must be a NormalizedNode or the cast throws.
    for (ColumnSchema child : schema.getColumns()) {
      NormalizedNode asNormChild = (NormalizedNode) child;

      if (asNormChild.isInline()) {
        normalBases.put(child.getName(), child);
      } else {
        normalBases.put(child.getName() + "." + asNormChild.getNormalBase(), child);
      }
    }

    for (ColumnSchema child : children) {
      NormalizedNode asNormChild = (NormalizedNode) child;

      if (asNormChild.isInline()) {
        normalBases.put(child.getName(), child);
      } else {
        normalBases.put(child.getName() + "." + asNormChild.getNormalBase(), child);
      }
    }
    return normalBases;
  }

  public void resolveFields(BaseSession session, MappedSchema schema, ArrayList<ColumnSchema> children,
      DocumentTable rootField, DocumentTable containerField, HashMap<String, ColumnSchema> normalBases,
      HashSet<String> knownFields) {

    // Members that are neither hidden nor fixed-type are left untouched.
    for (IndexSchema index : containerField.getMembers()) {
      DocumentTable field = (DocumentTable) index;
      byte wireType = (byte) field.getTypeCode();

      if (field.isHidden()) {
        if (WireTypes.isFixedType(wireType)) {
          field.resolveColumn(session, schema, this, -1, children, knownFields);
        } else {
          // The lookup uses this node's own normal base, not the member's field name.
          NormalizedNode sourceField = (NormalizedNode) normalBases.get(getName() + "." + getNormalBase());
          // Full normalization and partial normalization call different resolveNested overloads
          // with different argument orders.
          if (TYPE_FULL == this.normType) {
            DocumentTable.resolveNested(containerField, index, null, (MongoDBSession) session, containerField,
                sourceField, knownFields, isMandatory());
          } else {
            DocumentTable.resolveNested((MongoDBSession) session, containerField, index, sourceField,
                containerField.getName(), knownFields, isMandatory());
          }
        }
      } else {
        if (WireTypes.isFixedType(wireType)) {
          String sourceName = getName() + "." + field.getFieldName();
          // Array elements are looked up with a ".#" suffix, for example "orders.items.#".
          if (field.isArrayElement()) {
            sourceName += ".#";
          }
          NormalizedNode sourceField = (NormalizedNode) normalBases.get(sourceName);
          // With full normalization the original root is kept through the recursion; otherwise the
          // current field becomes the new root.
          if (TYPE_FULL == this.normType && null != sourceField) {
            sourceField.resolveFields(session, schema, children, rootField, field, normalBases, knownFields);

          } else if (null == sourceField) {
            field.resolveColumn(session, schema, this, -1, children, knownFields);
          } else {
            sourceField.resolveFields(session, schema, children, field, field, normalBases, knownFields);
          }
        }
      }
    }
  }

  public void setNormType(int type) {
    this.normType = type;
  }
}
