/*
 * Holds the metadata for one column of a document table: its kind and data type, a link to a
 * parent column, array flags, whether it can be queried, and a UTF-8 encoded name buffer. A column
 * is filled from schema info (applySchemaInfo, initFromSchema, loadColumn), from an XML
 * configuration (readXml), or from another column (copyFrom). initialize then derives the type
 * info and sizes, encodes the name if no earlier step did, and looks up the parent by parentField.
 * resolvePath walks the parent chain to build a dotted full path. getQualifiedName builds and
 * caches a path from field names for array members, and writeXml saves only the values that differ
 * from readXml's defaults.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnDef;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.DatabaseSchema;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.MetaDatabaseBase;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.schemainfo.DocumentTable;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.ByteSlice;
import com.ibm.fluidquery.mongodbcloud.sql.types.BinarySqlType;
import com.ibm.fluidquery.mongodbcloud.sql.types.ColumnType;
import com.ibm.fluidquery.mongodbcloud.sql.types.ScalarTypeInfo;
import com.ibm.fluidquery.mongodbcloud.sql.types.SqlTypeInfo;

import java.io.UnsupportedEncodingException;

public class  MongoColumn extends ColumnDef {

    private static String revision = "$" + "Revision: #6 $";
    
    /**
     * Fixed at construction; it supplies the default size, precision and scale, and the fallback
     * native type that initialize uses when no data type was set.
     */
    final MongoDBColumnType kind;
    /**
     * Null until initFromSchema, copyFrom or initialize sets it, so getTypeName and getConverter
     * need one of those to run first.
     */
    private MongoDataType dataType;

    /**
     * Name of the parent column. loadParent and resolvePathAt look it up in the table when
     * parentColumn is not set, and writeXml saves it.
     */
    String parentField;

    private MongoColumn parentColumn;

    private String fieldName;
    private String mappedName;
    private boolean canQuery;
    private boolean normalArray;
    private boolean arrayMember;
    boolean inherited;
    private String label;
    /**
     * Set together with nameBuffer by encodeName; nameBuffer spans the whole of this array.
     */
    byte[] utf8Name = null;

    // Native encoded name buffer
    ByteSlice nameBuffer = null;

    boolean generated;
    
    private DocumentTable schemaInfo;
    
    String tableName;
    String schemaName;
    
    // Full path built from the parent columns.
    String fullPath;

    /**
     * Filled by getQualifiedName on its first call and not reset anywhere in this class, so later
     * changes to parents or field names do not change it.
     */
    private String qualifiedName;

    /**
     * Seeds size, precision and scale from the kind, and starts the column as searchable and
     * queryable with a maximum length of 1023. initialize may later replace the size, precision
     * and scale from the data type.
     */
    protected MongoColumn(DatabaseSchema table, MongoDBColumnType kind, int ordinal) {
        super(table, kind.nativeName, ordinal);
        this.kind = kind;
        this.displaySize = kind.displayLength;
        this.precision = kind.precision;
        this.scale = kind.scale;
        this.maxLength = 1023;
        this.searchable = true;
        this.canQuery = true;
    }

    public void setGenerated(boolean generated) {
        this.generated = generated;
    }

    public boolean isGenerated() {
        return generated;
    }
    
    
    /**
     * Tells whether this is a special column inherited from the root table.
     */
    public boolean isInherited() {
        return inherited;
    }

    /**
     * Through these two setters, normalArray implies arrayMember: setNormalArray(true) also sets
     * arrayMember, and setArrayMember(false) also clears normalArray. The mutual calls stop after
     * one step, because each calls the other only with the value that does not call back.
     */
    public void setNormalArray(boolean isNormalArray) {
        this.normalArray = isNormalArray;
        if (normalArray) {
            setArrayMember(normalArray);
        }
    }

    public boolean isNormalArray() {
        return this.normalArray;
    }
    
    public void setArrayMember(boolean isArrayMember) {
        this.arrayMember = isArrayMember;
        if (!isArrayMember) {
            setNormalArray(isArrayMember);
        }
    }

    public boolean isArrayMember() {
        return this.arrayMember;
    }

    public void setLabel(String label) {
        this.label = label;
    }
    
    public String getLabel() {
        return this.label;
    }
    
    /**
     * Stores the UTF-8 bytes of name and a slice over all of them, which getNameBuffer returns;
     * name must be non-null.
     */
    public void encodeName(String name) {
        try {
            this.utf8Name  = name.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            // UTF-8 is always available
        }
        this.nameBuffer = new ByteSlice(utf8Name, 0, utf8Name.length);
    }

    public ByteSlice getNameBuffer() {
        return nameBuffer;
    }

    @Override
    public int getSize() {
        return displaySize;
    }

    /**
     * Prefers the schema info's mapped name, then the mapped name read from XML or loadColumn, and
     * falls back to the column name when the chosen source is null.
     */
    public String getDisplayName() {
        String itemName;
        if (schemaInfo != null) {
            itemName = schemaInfo.getMappedName();
        }
        else {
            itemName = this.mappedName;
        }
        return (itemName == null) ? this.name : itemName;
    }

    /**
     * canQuery can veto the column on its own; when it allows the column, schema info, if present,
     * decides.
     */
    final boolean isQueryable() {
        if (!canQuery) {
            return false;
        }
        return (schemaInfo != null) ? schemaInfo.isQueryable() : true;
    }


    public String getFieldName() {
        return fieldName;
    }

    public final String getFullPath() {
        if (fullPath == null) {
            fullPath = getName();
        }
        return fullPath;
    }

    final void resolvePath(MongoDBMetaObject table) {
        resolvePathAt(table, 0);
    }

    /**
     * Builds fullPath with the parents first. headCount is the depth above the column that
     * resolvePath started from. A missing parentField, or a parent name not found in the table,
     * leaves the path as the plain name.
     */
    final void resolvePathAt(MongoDBMetaObject table, int headCount) {

        // If the parent field is not set just use name
        if (null == this.parentField) {
            fullPath = getName();
            return;
        }
        MongoColumn maybeParent = this.parentColumn;
        if (null == maybeParent) {
            maybeParent = (MongoColumn) table.findColumn(parentField);
            if (null == maybeParent) {
                fullPath = getName();
                return;
            }
        }
        // Resolving the parent first means parent.getFullPath() below reads an up-to-date path;
        // only the starting column sees headCount 0.
        maybeParent.resolvePathAt(table, headCount + 1);

        MongoColumn parent = maybeParent;
        
        // The child's name must start with its parent's name. For example, parent "a" with full
        // path "a" and child "a.b" gives "a.b". Under an array parent, only the starting column
        // that is not a normal array keeps that suffix; every other case becomes the parent path
        // plus ".#", e.g. "a.#".
        if (parent.getKind().equals(MongoDBColumnType.ARRAY)) {
            // The head column keeps its own name suffix unless it is a normal array
            if ((0 == headCount) && !normalArray) {
                fullPath = parent.getFullPath() + getName().substring(parent.getName().length());
            } else {
                fullPath = parent.getFullPath() + "." + "#";
            }
        } else {
            fullPath = parent.getFullPath() + getName().substring(parent.getName().length());
        }

    }

    /**
     * Resolves the parent link by name within this column's own table; the link stays null when
     * parentField is null.
     */
    final void loadParent() {
        if (null != this.parentField) {
            parentColumn = (MongoColumn) this.getTable().findColumn(parentField);
        }
    }

    public MongoDBColumnType getKind() {
        return kind;
    }

    public MongoDataType getDataType() {
        return dataType;
    }

    @Override
    public String getTypeName() {
        return dataType.getTypeName();
    }

    /**
     * Tells if the given type code is supported by this implementation.
     */
    @Override
    public boolean isTypeCodeSupported(int typeCode) {
        // Accepts codes 72 through 75, and rejects 71 and every other code.
        switch (typeCode) {
            case 71:
                return false;
            case 72:
            case 73:
            case 74:
            case 75:
                return true;
        }
        return false;
    }

    public MongoColumn getParentColumn() {
        return parentColumn;
    }
    
    /**
     * Keeps parentField in step with the link, so writeXml and describe report the parent's name;
     * parent must be non-null.
     */
    public void setParentColumn(MongoColumn parent) {
        parentColumn = parent;
        this.parentField = parent.getName();
    }
    
    public boolean hasArrayMemberFlag() {
        return this.arrayMember;
    }
    
    public ValueAccessor getConverter() {
        return this.dataType.converter;
    }

    final boolean getCanQuery() {
        return this.canQuery;
    }
    
    public void setCanQuery(boolean canQuery) {
        this.canQuery = canQuery;
    }

    /**
     * Overwrites flags and names from the schema info. arrayMember is set directly, so normalArray
     * keeps its old value. hasQualifier becomes true only when the info has both a table name and
     * a schema name, and a generated root becomes an inherited, non-nullable key column at ordinal
     * 0.
     */
    public void applySchemaInfo(DocumentTable schemaInfo) {

        this.schemaInfo = schemaInfo;
        this.canQuery = schemaInfo.isQueryable();
        this.parentField = schemaInfo.getParentName();
        this.arrayMember = schemaInfo.isArrayMember();
        this.name = schemaInfo.getName();
        if (null != name) {
            encodeName(name);
        }
        this.fieldName = schemaInfo.getFieldName();
        this.hasQualifier = (null != schemaInfo.getTableName()) && (null != schemaInfo.getSchemaName());
        if (schemaInfo.isGeneratedRoot()) {
            // Special column inherited from the root table.
            this.inherited = true;
            this.keyColumn = true;
            this.ordinal = 0;
            this.nullable = false;
        }
    }

    @Override
    protected void copyFrom(MetaDatabaseBase that) {
        // Shares the other column's nameBuffer, dataType and typeInfo references. mappedName,
        // schemaInfo, normalArray, label and parentColumn are not carried over, so initialize
        // looks the parent up again by parentField.
        super.copyFrom(that);
        MongoColumn thatCol = (MongoColumn) that;
        this.canQuery = thatCol.canQuery;
        
        this.parentField = thatCol.parentField;
        this.arrayMember = thatCol.arrayMember;
        this.dataType = thatCol.dataType;
        this.typeInfo = thatCol.typeInfo;
        this.nameBuffer = thatCol.nameBuffer;
        this.fieldName = thatCol.getFieldName();
        this.inherited = thatCol.inherited;
    }
    
    final int loadColumn(DocumentTable columnInfo, int ordinal) {
        // Returns the next free ordinal. For example, with ordinal 3, an "_id" or generated column
        // takes ordinal 3 and 4 is returned; any other column keeps its ordinal and 3 is returned.
        boolean isID = (columnInfo.getName().equals("_id")) || columnInfo.isGenerated();

        this.name = columnInfo.getName();
        this.mappedName = columnInfo.getMappedName();

        encodeName(name);

        if (isID) {
            // Id columns take the next ordinal and are not nullable
            this.ordinal = ordinal++;
            this.nullable = false;
        }

        // Only variable-length kinds accept a display size override from the schema.
        if (kind.variableLength) {
            Integer size = columnInfo.getDisplaySizeOverride();
            if (size != null) {
                displaySize = size; 
            }
        }

        DocumentTable parent = columnInfo.getParent();
        if (parent != null) {
            parentField = parent.getName();
        }
        this.arrayMember = columnInfo.isArrayMember();

        return ordinal;
    }

    /**
     * Apply values from xml schema configuration file.
     */
    @Override
    protected void readXml(XMLStreamReader streamReader) throws XMLStreamException {
        // The attribute defaults here (canQuery true, isArrayMember false) match what writeXml
        // leaves out, so an absent attribute reads back as the same value.
        this.mappedName   = streamReader.getAttributeValue("http://vendor.example/cloud/native/mongodb", "mappedName");
        this.canQuery     = readBooleanAttribute(streamReader, "http://vendor.example/cloud/native/mongodb", "canQuery", true);
        this.parentField  = streamReader.getAttributeValue("http://vendor.example/cloud/native/mongodb", "parentField");
        this.arrayMember  = readBooleanAttribute(streamReader, "http://vendor.example/cloud/native/mongodb", "isArrayMember", false);
        super.readXml(streamReader);
        // Runs after the base class reads its attributes, so the encoded bytes match whatever name
        // that step leaves in place.
        encodeName(name);
    }

    /**
     * Write values to xml schema configuration file.
     */
    @Override
    protected void writeXml(XMLStreamWriter xmlOut) throws XMLStreamException {
        // Writes only values that differ from readXml's defaults.
        if (mappedName != null) {
            xmlOut.writeAttribute("m", "http://vendor.example/cloud/native/mongodb", "mappedName", mappedName);
        }
        if (!canQuery) {
            xmlOut.writeAttribute("m", "http://vendor.example/cloud/native/mongodb", "canQuery", "false");
        }
        if (parentField != null) {
            xmlOut.writeAttribute("m", "http://vendor.example/cloud/native/mongodb", "parentField", parentField);
        }
        if(this.arrayMember) {
            xmlOut.writeAttribute("m", "http://vendor.example/cloud/native/mongodb", "isArrayMember", "true");
        }
                
    }


    @Override
    public void initialize() {
        // Must run before getTypeName and getConverter. When no data type was set, the kind's
        // native type is used.
        if (dataType == null) {
            this.dataType = kind.nativeType; 
        }
        this.typeInfo = dataType.typeInfo;
        // For type group 3, the data type alone fixes size, precision and scale.
        if (dataType.typeGroup == 3) {
            // Type group 3 defines its own size, precision and scale
            displaySize = dataType.byteLength;
            precision = dataType.precisionValue;
            scale     = dataType.dateFraction;
        } else {
            precision = 0;
            scale  = 0;
            // For example, if the type info size is 255 and displaySize is 0, the column takes
            // 255. If displaySize is 100, the type info is rebuilt with size 100: as a varbinary
            // type for binary data, otherwise as scalar info that keeps the old scale.
            if (displaySize == 0) {
                displaySize = (int)((SqlTypeInfo)typeInfo).size;
            }
            else if (displaySize != ((SqlTypeInfo)typeInfo).size) {
                // Override size set for the column
                if (dataType == MongoDataType.BINARY_DATA) {
                    typeInfo = new BinarySqlType(ColumnType.SQL_VARBINARY, displaySize, dataType.typeId);
                } else {
                    // This local shadows the scale field, which stays 0; it only carries the old
                    // scale into the new type info.
                    int scale = ((SqlTypeInfo) typeInfo).scale;
                    typeInfo = new ScalarTypeInfo(dataType.typeCategory, scale, displaySize, dataType.typeId);
                }
            }
        }
        // Covers columns whose name was never encoded by loadColumn, readXml, applySchemaInfo or
        // copyFrom.
        if (nameBuffer == null) {
            encodeName(name);
        }
        if (parentColumn == null) {
            loadParent();
        }
        // The base initialization runs last, so it sees the type info and sizes settled above.
        super.initialize();
    }
    
    /**
     * Chooses the data type by type name plus SQL type when a name is given, otherwise by SQL type
     * alone. Non-generated columns get ordinal 0 if they are id candidates and -1 if not.
     */
    public void initFromSchema(DocumentTable columnTable) {
        this.schemaInfo = columnTable;
        this.fieldName = columnTable.getFieldName();
        
        String dataTypeName = columnTable.getDataTypeName();
        int sqlTypeId = columnTable.getSqlType();
        if (dataTypeName != null) {
            dataType = MongoDataType.fromTypeNameAndSqlType(dataTypeName, sqlTypeId);
        } else {
            dataType = MongoDataType.fromSqlType(sqlTypeId);
        }
        
        Integer sizeOverride = columnTable.getSizeOverride();
        if (sizeOverride != null) {
            displaySize = sizeOverride;  
        }
        
        idCandidate = columnTable.isIdCandidate();
        if (!columnTable.isGenerated()) {
             ordinal = idCandidate ? 0 : -1;
        }
    }

    public void setTableAndSchema(String fullName, String tableName) {
        // For example, fullName "db.coll" with tableName "x" sets tableName to "coll" and
        // schemaName to "x"; a name without a dot is used whole.
        int dotIndex = fullName.indexOf('.');
        if (dotIndex < 0) {
            this.tableName = fullName;
        } else {
            this.tableName = fullName.substring(dotIndex + 1);
        }
        this.schemaName = tableName;
        hasQualifier = (null != fullName) && (null != tableName);
    }
    
    public String getTableName() {
        return this.tableName;
    }
    
    public String getSchemaName() {
        return this.schemaName;
    }
    
    public String describe() {
        // Builds a one-line text of the display name and flags. "visible" reflects canQuery only,
        // not the schema info. After the parent name, "[*]" means the parent link is resolved and
        // "[ ]" means it is not.
        StringBuilder builder = new StringBuilder(256);
        builder.append(this.getDisplayName()).append("  ");
        if (canQuery) {
            builder.append("visible:true ");
        } else {
            builder.append("visible:false ");
        }
        if (this.isRowIdColumn()) {
            builder.append("rowid ");
        }
        if (this.isComputed()) {
            builder.append("gen ");
        }
        if (this.isNormalArray()) {
            builder.append("normarr ");
        }
        if (this.isArrayMember()) {
            builder.append("normarrmem ");
        }
        if (null != parentField) {
            builder.append("parent:" + parentField + ":" + ((null == parentColumn) ? "[ ]" : "[*]"));
        }
        return builder.toString();
    }

    public String getQualifiedName() {
        
        StringBuilder builder = new StringBuilder();
        
        if (qualifiedName == null) {
            
            // For example, take c under b (a normal array) under a (no parent), with field names
            // "c", "b" and "a". c is skipped because its parent is a normal array, b adds "b", and
            // a is prefixed, giving "a.b".
            if (isArrayMember()) {
                MongoColumn current = this;
                while(current != null) {
                    MongoColumn parent = current.getParentColumn();
                    // A column's field name is included only when its parent is missing or is not
                    // a normal array; null field names are skipped.
                    if(parent == null || !parent.isNormalArray()) {
                        String label = current.getFieldName();
                        if (label != null) {
                            // If we have more than one part in the path
                            if (builder.length() != 0) {
                                builder.insert(0, '.');
                            }
                            builder.insert(0, label);
                        }
                    }
                    current =  current.getParentColumn();
                }
                qualifiedName = builder.toString();
            }
            else {
                // Use the column name
                qualifiedName = super.name;
            }
          
        }
        return qualifiedName;
    }
    
}
