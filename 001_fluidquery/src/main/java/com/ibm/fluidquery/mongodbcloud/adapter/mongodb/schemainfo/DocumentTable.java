/*
 * Models one sampled document field as a schema node and derives SQL tables and columns from
 * nested fields. Wire-type statistics go into per-type ColumnSpec slots through markColumn,
 * createColumn and applySizeHint, and inferType turns the slots that have counts into one SQL
 * type, falling back to VARCHAR. Relational mapping starts at addColumns or buildColumns. From
 * there, expandColumns builds one NormalizedNode per nested field, holding the parent's key column
 * and a reference column. expandPrefixed or expandTree then either recurse into deeper fields or
 * flatten them into that table. The recursion shares the growing list of normalized tables, a
 * stack of enclosing fields and a set of column paths; refreshChildren must type every child
 * before any expansion reads those types.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb.schemainfo;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.ibm.fluidquery.mongodbcloud.adapter.BaseSession;
import com.ibm.fluidquery.mongodbcloud.adapter.metadata.IndentingXmlWriter;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoDBColumnType;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.MongoDBSession;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.ByteSlice;
import com.ibm.fluidquery.mongodbcloud.adapter.mongodb.wireprotocol.WireTypes;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.ColumnSchema;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.ColumnSpec;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.IndexSchema;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.MappedSchema;
import com.ibm.fluidquery.mongodbcloud.adapter.schematool.SchemaNode;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbcloud.sql.types.ColumnType;
import com.ibm.fluidquery.mongodbcloud.sql.types.SqlTypes;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * Type statistics live in the inherited columns array, indexed by WireTypes.typeIndexes of a wire
 * code, so one node can record several types seen for the same field.
 */
public class DocumentTable extends IndexSchema {

        static String REVISION = "$Revision: #7 $";

        /**
         * Child fields keyed by their raw name bytes; it stays null until getNestedTables creates
         * it, and refreshChildren skips nodes where it is still null.
         */
        protected HashMap<ByteSlice, DocumentTable> nestedTables;

        /**
         * Set by setParent. When it is null, updateQualifiedName looks the parent up by name
         * instead.
         */
        private DocumentTable parentTable;

        /**
         * True for key columns made by createGeneratedIdColumn. linkTo copies it, and it is
         * written to XML only when true.
         */
        private boolean generated;

        /**
         * Set during expansion to the name of the field whose rows a key column refers to, and
         * persisted as the normalBase attribute when not null.
         */
        private String normalBase;

        /**
         * inferType gives DATE fields this same type name, using the literal string rather than
         * this constant.
         */
        public static final String TIMESTAMP_TYPE = "TIMESTAMP";

        public DocumentTable(String name, String alias, boolean upper) throws SqlException {
                super(name, alias, 21, upper);
        }

        @Override
        public void linkTo(SchemaNode source, boolean copyAll) {
                super.linkTo(source, copyAll);
                // The superclass copy does not carry the generated flag, so it is copied here;
                // source must be a DocumentTable or the cast throws ClassCastException.
                this.generated = ((DocumentTable) source).generated;
        }

        @Override
        protected int mapTypeIndex(int typeCode) {
                // Masking with 255 keeps the index in 0..255 even for a negative byte code: a code
                // of -1 becomes 255 instead of an out-of-range negative index.
                return WireTypes.typeIndexes[typeCode & 255];
        }

        @Override
        protected void clearColumns() {
                // Only the first columnCount slots are nulled; createColumn later puts fresh
                // ColumnSpec objects in any slot that is needed again.
                for (int index = 0; index < this.columnCount; index++) {
                        this.columns[index] = null;
                }
        }

        @Override
        protected ColumnSpec createColumn(int typeIndex) {
                // Any existing slot is replaced. The native type name goes index to code to name,
                // so fromNativeName and codeOf can later map the slot back to its code.
                this.columns[typeIndex] = new ColumnSpec();
                this.columns[typeIndex].setNativeType(WireTypes.getTypeName(WireTypes.typeCodes[typeIndex]));
                return this.columns[typeIndex];
        }

        // Widens the column's size and scale so that a value of the given wire type fits.
        @Override
        protected void applySizeHint(int typeIndex, ColumnSpec column, int length) {
                // Each case picks a candidate size and scale; indexes not listed keep both at 0,
                // which leaves the column unchanged.
                int precision = 0;
                int scale = 0;
                switch (typeIndex) {
                                case -1:
                                        precision = 11;
                                        scale = 0;
                                        break;
                                case 1:
                                        precision = 53;
                                        scale = 8;
                                        break;
                                case 2:
                                        precision = length - 4;
                                        scale = length;
                                        break;
                                case 4:
                                case 5:
                                case 17:
                                        // For these indexes the size is twice the reported length,
                                        // so a length of 6 asks for a size of 12 and a scale of 6.
                                        precision = length << 1;
                                        scale = length;
                                        break;
                                case 3:
                                        precision = length << 1;
                                        scale = length;
                                        break;

                                case 6:
                                        precision = 0;
                                        scale = 0;
                                        break;
                                case 7:
                                        precision = 24;
                                        scale = 12;
                                        break;
                                case 8:
                                        precision = 5;
                                        scale = 1;
                                        break;
                                case 9:
                                        precision = 23;
                                        scale = 8;
                                        break;
                                case 10:
                                        precision = 0;
                                        scale = 0;
                                        break;
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                        precision = 0;
                                        scale = 0;
                                        break;
                                case 16:
                                        precision = 10;
                                        scale = 4;
                                        break;
                                case 18:
                                        precision = 19;
                                        scale = 8;
                                        break;
                                case 127:
                                        precision = 11;
                                        scale = 0;
                                        break;
                }
                // Size and scale only grow: with column.size 25 and a candidate of 12 the size
                // stays 25, so repeated hints keep the largest value seen.
                if (column.size < precision) {
                        column.size = precision;
                }
                if (column.scale < scale) {
                        column.scale = scale;
                }
        }

        @Override
        protected int nativeTypeFor(int sqlType) {
                // Maps a java.sql.Types value back to a native type code; inferType uses it for
                // the VARCHAR fallback, where it yields 2.
                switch (sqlType) {
                                case Types.LONGVARBINARY:
                                        return 5;
                                case Types.LONGVARCHAR:
                                        return 2;
                                case Types.CHAR:
                                        return 2;
                                case Types.DOUBLE:
                                        return 1;
                                case Types.BOOLEAN:
                                        return 8;
                                case Types.INTEGER:
                                        return 16;
                                case Types.VARCHAR:
                                        return 2;
                                case ColumnType.SQL_BIGINT:
                                        return 18;
                                case 50:
                                        return 4;
                                case ColumnType.SQL_VARBINARY:
                                        return 5;
                                case Types.DATE:
                                case Types.TIMESTAMP:
                                        return 9;
                }
                // SQL types not listed get native type code 2.
                return 2;
        }

        /**
         * Called by inferType when the single observed type maps to VARCHAR. Only sqlType,
         * typeName and precision change; typeCode keeps whatever the caller set.
         */
        public void setFallbackType(MongoDBSession session) {
                // Below the threshold the column becomes sqlType -1 with a fixed precision of
                // 16777204. Otherwise it becomes sqlType 12, with its precision taken from the
                // session's default VARCHAR size.
                if (session.getDefaultVarcharSize() < getThreshold()) {
                        sqlType = Types.LONGVARCHAR;
                        typeName = SqlTypes.typeName(sqlType);
                        precision = precisionObject = 16777204;
                } else {
                        sqlType = Types.VARCHAR;
                        typeName = SqlTypes.typeName(sqlType);
                        precision = precisionObject = new Integer(session.getDefaultVarcharSize());
                }
        }

        /**
         * Merges the candidate slots into one numeric type. INTEGER widens to DOUBLE or BIGINT,
         * DOUBLE and BIGINT conflict, and a non-numeric type is accepted only when it is the sole
         * candidate. For example, INTEGER then DOUBLE gives DOUBLE. INTEGER, BIGINT, DOUBLE fails
         * at DOUBLE. STRING followed by anything fails.
         */
        public boolean tryNumericType(ArrayList<Integer> numbers) {
                boolean inferred = true;
                boolean nonNumbers = false;
                MongoDBColumnType current = null;
                int sz = numbers.size();
                // The loop stops at the first conflict, because inferred turning false ends the
                // condition.
                for (int i = 0; inferred && i < sz; i++) {
                        int index = numbers.get(i).intValue();
                        MongoDBColumnType type = MongoDBColumnType.fromNativeName(this.columns[index].getNativeType());
                        switch (type) {
                                        case DOUBLE:
                                                if (nonNumbers || current == MongoDBColumnType.BIGINT) {
                                                        inferred = false;

                                                        break;
                                                }
                                                // A DOUBLE after DOUBLE or INTEGER leaves or makes
                                                // current DOUBLE; it never narrows back.
                                                if (current == null || current == MongoDBColumnType.INTEGER)
                                                        current = type;

                                                break;
                                        case INTEGER:
                                                if (nonNumbers) {
                                                        inferred = false;

                                                        break;
                                                }
                                                // INTEGER only sets current when nothing was seen
                                                // yet, so an INTEGER after DOUBLE or BIGINT keeps
                                                // the wider type.
                                                if (current == null) {
                                                        current = type;
                                                        break;
                                                }
                                                break;
                                        case BIGINT:
                                                if (nonNumbers || current == MongoDBColumnType.DOUBLE) {
                                                        inferred = false;

                                                        break;
                                                }
                                                if (current == null || current == MongoDBColumnType.INTEGER) {
                                                        current = type;
                                                        break;
                                                }
                                                break;
                                        default:
                                                // The flag makes any later numeric slot fail. A
                                                // non-numeric slot after any earlier slot fails at
                                                // once through the else path.
                                                nonNumbers = true;
                                                if (current == null) {
                                                        current = type;
                                                        break;
                                                }
                                                inferred = false;
                                                break;
                                }

                }
                // An empty candidate list leaves current null, so it reports failure and inferType
                // falls back to VARCHAR.
                if (current == null)
                        inferred = false;
                // On success, the type code, SQL type, name and precision all come from the merged
                // MongoDBColumnType, so they stay consistent with one another.
                if (inferred) {

                        this.typeCode = WireTypes.codeOf(current.getNativeName());
                        this.sqlType = current.getSqlType();
                        this.typeName = SqlTypes.typeName(this.sqlType);
                        this.precision = current.getColumnSize();
                        this.precisionObject = new Integer(this.precision);
                }
                return inferred;
        }

        @Override
        public void inferType(BaseSession base) {
                MongoDBSession session = (MongoDBSession) base;
                ArrayList<Integer> typeNumbers = new ArrayList<Integer>();
                for (int index = 0; index < this.columns.length; index++) {
                        ColumnSpec column = this.columns[index];
                        // Slots never created or with zero counts take no part in the choice.
                        if (null != column && column.getCount() > 0) {

                                if (column.getNativeType() != WireTypes.getTypeName((byte) 10))

                                        typeNumbers.add(new Integer(index));
                        }
                }
                // A single observed type needs no merging; typeCode comes straight from its native
                // name.
                if (typeNumbers.size() == 1) {

                        int itemIndex = ((Integer) typeNumbers.get(0)).intValue();
                        String nativeType = this.columns[itemIndex].getNativeType();
                        this.typeCode = WireTypes.codeOf(nativeType);
                        MongoDBColumnType type = MongoDBColumnType.fromNativeName(nativeType);
                        this.sqlType = type.getSqlType();
                        // DATE keeps the enum's SQL type but is reported under the TIMESTAMP name
                        // with the enum's column size.
                        if (MongoDBColumnType.DATE == type) {
                                this.typeName = "TIMESTAMP";
                                this.precision = this.precisionObject = type.getColumnSize();
                        } else if (MongoDBColumnType.OBJECT_ID == type) {

                                this.typeName = SqlTypes.typeName(this.sqlType);
                                this.precision = this.precisionObject = type.getColumnSize();
                        } else if (Types.VARCHAR == this.sqlType) {
                                setFallbackType(session);
                        } else {
                                this.typeName = SqlTypes.typeName(this.sqlType);
                                this.precision = this.precisionObject = type.getColumnSize();
                        }
                        return;
                }
                // Reached with zero candidates or several. For example, STRING plus INTEGER fails
                // the merge and ends here as VARCHAR with typeCode 2 from nativeTypeFor.
                if (!tryNumericType(typeNumbers)) {
                        this.typeName = "VARCHAR";
                        this.sqlType = Types.VARCHAR;
                        this.typeCode = nativeTypeFor(this.sqlType);
                        this.precision = session.getDefaultVarcharSize();
                        this.precisionObject = new Integer(this.precision);
                }
        }

        @Override
        public void setNameFor(String rawName, BaseSession base) {
                // The alias follows the session's naming rules; the raw name is left unchanged.
                setAlias(columnNameFor(rawName, base));
        }

        /**
         * The session's leading-underscore rule is applied first, then the whole name is
         * upper-cased in strict mode. The cast requires a MongoDBSession.
         */
        private static String columnNameFor(String raw, BaseSession base) {
                String alias = applyNameRules(raw, ((MongoDBSession) base).getLeadingUnderscoreReplacement());
                if (((MongoDBSession) base).isStrictMode())
                        alias = alias.toUpperCase();
                return alias;
        }

        @Override
        public void refreshChildren(BaseSession base) {
                // The loop runs over a snapshot of the values, so changes to nestedTables during
                // it do not affect iteration. Each child is typed before its own children are
                // refreshed, then registered.
                if (null != this.nestedTables) {
                        ArrayList<DocumentTable> children = new ArrayList<DocumentTable>(this.nestedTables.values());
                        for (DocumentTable child : children) {
                                child.inferType(base);
                                child.refreshChildren(base);

                                registerChild(child);
                        }
                }
        }

        @Override
        public void setParent(IndexSchema parent) {
                this.parentTable = (DocumentTable) parent;
        }

        @Override
        public DocumentTable getParent() {
                return this.parentTable;
        }

        public void setNormalBase(String name) {
                this.normalBase = name;
        }

        public String getNormalBase() {
                return this.normalBase;
        }

        /**
         * Creates the map on first use, so callers always get a map they can add children to.
         */
        public HashMap<ByteSlice, DocumentTable> getNestedTables() {
                if (null == this.nestedTables) {
                        this.nestedTables = new HashMap<ByteSlice, DocumentTable>();
                }
                return this.nestedTables;
        }

        /**
         * arraySeen is set by markColumn when a value with wire code 4 is recorded.
         */
        public boolean hasArrayValues() {
                return this.arraySeen;
        }

        /**
         * True only when an array (wire code 4) was seen and no other type slot has counts.
         */
        public boolean hasOnlyArrayValues() {
                if (!hasArrayValues())
                        return false;
                for (int typeIndex = 0; typeIndex < this.columnCount; typeIndex++) {
                        // Slots are compared by index, so wire code 4 is mapped through
                        // mapTypeIndex before the comparison.
                        if (typeIndex != mapTypeIndex(4) && null != this.columns[typeIndex] && 0 < this.columns[typeIndex].getCount())
                                return false;
                }
                return true;
        }

        /**
         * True when any slot other than those for wire codes 4 and 3 has counts. expandColumns
         * hides the reference column when this is false.
         */
        public boolean hasDataColumns() {
                for (int typeIndex = 0; typeIndex < this.columnCount; typeIndex++) {
                        if (typeIndex != mapTypeIndex(4) && typeIndex != mapTypeIndex(3) && null != this.columns[typeIndex] && 0 < this.columns[typeIndex].getCount())
                                return true;
                }
                return false;
        }

        @Override
        public void markColumn(int columnTypecode, int shape) {
                // Wire type code 4 marks the table as holding arrays.
                if (4 == columnTypecode)
                        this.arraySeen = true;
                super.markColumn(columnTypecode, shape);
        }

        @Override
        public boolean isNullable() {
                // expandColumns uses this flag to choose the key column: the first nullable column
                // of the parent table becomes the key copied into each normalized table.
                return this.nullable;
        }

        public boolean isGenerated() {
                return this.generated;
        }

        public void setGenerated(boolean value) {
                this.generated = value;
        }

        /**
         * True only for nodes that are both generated and nullable.
         */
        public boolean isGeneratedRoot() {
                return (this.generated && this.nullable);
        }

        // Adds a generated key column named after this field to the given table.
        private final IndexSchema createGeneratedIdColumn(MongoDBSession session, ColumnSchema parent) throws SqlException {
                // For a field whose raw name is "items", the key is named "ITEMS_GENERATED_ID". It
                // is marked required, unique and indexed, hidden from selection, and typed before
                // being added to the table.
                String rawName = getRawName().toUpperCase() + "_" + "GENERATED_ID";
                DocumentTable column = (DocumentTable) session.getSchemaIndex(rawName, rawName);
                column.setGenerated(true);
                column.setNameFor(rawName, session);
                column.setRequired(true);
                column.setSelectable(false);
                column.setUnique(true);
                column.setIndexed(true);
                column.inferType((BaseSession) session);
                parent.addColumn(column);
                return column;
        }

        @Override
        public ArrayList<ColumnSchema> buildColumns(BaseSession base, MappedSchema source, ColumnSchema parent, List<IndexSchema> roots, int maxDepth, HashSet<String> columnSet) throws SqlException {
                ArrayList<ColumnSchema> normals = new ArrayList<ColumnSchema>();

                expandColumns(normals, maxDepth, 0, (MongoDBSession) base, source, parent, roots, new Stack<IndexSchema>(), columnSet);

                return normals;
        }

        // Builds (or reuses) the normalized table for this nested field and fills it with
        // the parent's key column, the field itself and its nested columns.
        public void expandColumns(ArrayList<ColumnSchema> list, int maxDepth, int depth, MongoDBSession source, MappedSchema database, ColumnSchema parent, List<IndexSchema> children, Stack<IndexSchema> adjacent, HashSet<String> columnSet) throws SqlException {

                // depth counts nesting including this field and is compared with maxDepth below,
                // where -1 means no limit. With maxDepth 2 this field is at depth 1, a nested
                // child gets its own table at depth 2, and fields under that child are flattened.
                depth++;
                // The table alias joins the parent alias and this field's alias form. For parent
                // "ORDERS" and field "items" it is "ORDERS_items" when the name rules leave it
                // unchanged, or "ORDERS_ITEMS" after upper-casing.
                String prefix = parent.getAlias() + '_' + columnNameFor(getRawName(), source);

                if (this.upperCase)
                        prefix = prefix.toUpperCase();
                DocumentTable idColumn = null;

                // Only the first nullable column of the parent is copied as the key. Its source
                // path uses the parent's name for a root table, and for other tables the parent's
                // alias, pointing at the key's alias when generated and at its name otherwise.
                for (IndexSchema schema : parent.getColumns()) {
                        if (!schema.isNullable())
                                continue;
                        idColumn = (DocumentTable) source.getSchemaIndex(schema.getName(), schema.getRawName());
                        idColumn.linkTo(schema, true);

                        if (parent.isRoot()) {
                                idColumn.setSourcePath(database.getName() + "." + parent.getName(), schema.getName());
                        } else if (idColumn.isGenerated()) {
                                idColumn.setSourcePath(database.getName() + "." + parent.getAlias(), schema.getAlias());
                        } else {
                                idColumn.setSourcePath(database.getName() + "." + parent.getAlias(), schema.getName());
                        }
                        break;
                }
                // A parent without a nullable key column gets no normalized table for this field.
                if (idColumn == null)
                        return;

                // "_ID" passes through the naming rules. If the result still starts with an
                // underscore it is appended directly, so "ORDERS" gives "ORDERS_ID"; otherwise an
                // underscore is inserted between the two parts.
                String rawName = columnNameFor("_ID", source);
                if (rawName.charAt(0) == '_') {
                        idColumn.setAlias(parent.getAlias() + rawName);
                } else {
                        idColumn.setAlias(parent.getAlias() + '_' + rawName);
                }
                // A generated key's index name is set to its new alias.
                if (idColumn.isGenerated())
                        idColumn.setIndexName(idColumn.getAlias(), false);
                idColumn.setSelectable(false);
                idColumn.setRequired(true);
                boolean makeNew = true;

                ColumnSchema normal = null;

                // An existing table is found by alias, so two fields that build the same prefix
                // resolve to the same candidate.
                for (ColumnSchema candidate : list) {
                        if (candidate.getAlias().equals(prefix)) {

                                normal = candidate;
                                break;
                        }
                }
                if (null != normal) {
                        List<IndexSchema> columns = normal.getColumns();

                        String tableName = idColumn.getSourceName();
                        String sourceKey = idColumn.getSourceKey();

                        // The candidate is reused only when it already holds a column with the
                        // same source name and source key as this key column; otherwise makeNew
                        // stays true and a new table is built.
                        if (null != tableName && null != sourceKey) {

                                for (IndexSchema column : columns) {

                                        if (tableName.equals(column.getSourceName()) && sourceKey.equals(column.getSourceKey())) {

                                                makeNew = false;
                                                break;
                                        }
                                }
                        }
                }
                DocumentTable referenceColumn = null;
                // When reusing, the reference column is the existing column whose alias equals
                // this field's raw name. It stays null when none matches, and the later steps
                // check for that.
                if (!makeNew) {

                        List<IndexSchema> columns = normal.getColumns();

                        String baseName = getRawName();

                        if (this.upperCase)
                                baseName = baseName.toUpperCase();
                        for (IndexSchema column : columns) {

                                if (baseName.equals(column.getAlias())) {

                                        referenceColumn = (DocumentTable) column;
                                        break;
                                }
                        }
                } else {
                        // The new table is named after the parent and holds the key column as its
                        // first column before anything else is added.
                        normal = new NormalizedNode(parent.getName(), database, null, this.upperCase);
                        normal.setAlias(columnNameFor(prefix, source));
                        normal.setRoot(false);
                        normal.setMultiple(false);
                        normal.addColumn(idColumn);

                        list.add(normal);
                        // The reference column copies this field without its full data and is
                        // required and hidden from selection.
                        referenceColumn = (DocumentTable) source.getSchemaIndex(getName(), getRawName());
                        referenceColumn.linkTo(this, false);
                        referenceColumn.setNameFor(getRawName(), source);
                        referenceColumn.setRequired(true);

                        referenceColumn.setSelectable(false);
                        // The stack holds the enclosing fields pushed by expandPrefixed and
                        // expandTree. Each gets an optional hidden column named uniquely with a
                        // "_NEST" suffix, and relation type 4 makes it an outer column.
                        if (!adjacent.isEmpty()) {

                                for (IndexSchema schema : adjacent) {
                                        DocumentTable adjacentClustering = (DocumentTable) source.getSchemaIndex(schema.getName(), schema.getRawName());

                                        adjacentClustering.linkTo(schema, false);

                                        adjacentClustering.setNameFor(normal.uniqueName(columnNameFor(schema.getRawName() + "_NEST", source)), source);

                                        adjacentClustering.setRequired(false);
                                        adjacentClustering.setHidden(true);

                                        adjacentClustering.setSelectable(false);

                                        if (4 == schema.getRelationType())
                                                adjacentClustering.setOuter(true);

                                        normal.addColumn(adjacentClustering);

                                        if (null != columnSet)
                                                columnSet.add(adjacentClustering.getPath());
                                }
                        }
                }

                // This branch handles a field whose documents show only type-4 arrays. Its
                // table base ends in ".#", it gets normType 2, and a generated id column takes the
                // key role, so the parent key loses its index and unique flags.
                if (hasOnlyArrayValues()) {
                        // Only a newly built table gets the generated key and reference column; a
                        // reused one just has its children expanded again.
                        if (makeNew) {

                                ((NormalizedNode) normal).setNormalBase(getPath() + ".#");
                                ((NormalizedNode) normal).setNormType(2);

                                ((DocumentTable) createGeneratedIdColumn(source, normal)).setNormalBase(getName());

                                // The generated key takes over as the unique indexed key, so the
                                // copied parent key loses both flags.
                                idColumn.setIndexed(false);
                                idColumn.setUnique(false);

                                // The reference column takes over this field's children and is
                                // typed only after adopting them.
                                referenceColumn.adoptChildren(this);
                                referenceColumn.inferType((BaseSession) source);

                                referenceColumn.setOuter(true);

                                // When every child of this field has children of its own, or there
                                // are no children, the reference column becomes optional and
                                // hidden.
                                boolean allGenerated = true;
                                for (IndexSchema newChild : getChildren()) {
                                        if (!newChild.hasChildren()) {
                                                allGenerated = false;
                                                break;
                                        }
                                }
                                if (allGenerated) {
                                        referenceColumn.setRequired(false);
                                        referenceColumn.setHidden(true);
                                }
                                normal.addColumn(referenceColumn);

                                if (null != columnSet)
                                        columnSet.add(referenceColumn.getPath());
                        }

                        // Only children with nested fields are expanded here. Prefix is null and
                        // this field is the registered node, so copied columns take names relative
                        // to their enclosing field.
                        for (IndexSchema child : children) {

                                if (child.hasChildren())
                                        expandTree(list, maxDepth, depth, source, database, normal, (DocumentTable) child, child.getChildren(), null, this, adjacent, columnSet);
                        }

                        List<IndexSchema> columns = normal.getColumns();

                        // Any column named "_id" in this table loses its unique and index flags,
                        // leaving the generated key as the only unique indexed column added here.
                        for (IndexSchema schema : columns) {
                                if (schema.getName().equals("_id")) {
                                        schema.setUnique(false);
                                        schema.setIndexed(false);
                                }
                        }
                        // The field is marked outer and expansion ends; the normal-base and
                        // reference steps below apply only to other fields.
                        setOuter(true);
                        return;
                }
                ((NormalizedNode) normal).setNormalBase(getPath());
                ((NormalizedNode) normal).setNormType(1);
                // For other fields the table's base is this field's own path with normType 1.
                if (null != referenceColumn) {

                        // Walks up from the reference column to the first ancestor with relation
                        // type 4 and records its name as the key's normalBase. If none is found,
                        // normalBase is left unchanged.
                        IndexSchema referenced = referenceColumn;
                        while (null != referenced) {
                                if (4 == referenced.getRelationType()) {

                                        idColumn.setNormalBase(referenced.getName());
                                        break;
                                }
                                referenced = referenced.getParent();
                        }
                } else {
                        // Without a reference column the key's normalBase is this field's own
                        // name.
                        idColumn.setNormalBase(getName());
                }
                // A field with no data types beyond codes 4 and 3 keeps its reference column only
                // as an optional hidden link.
                if (null != referenceColumn && !hasDataColumns()) {

                        referenceColumn.setRequired(false);
                        referenceColumn.setHidden(true);
                }
                // Nested children are placed before the reference column is added below, so it
                // ends up after them.
                expandNested(list, source, database, normal, this, children, maxDepth, depth, adjacent, columnSet);

                // The reference column is added only if the table has no column of that name, and
                // its alias is made unique within the table first.
                IndexSchema match = null == referenceColumn ? null : normal.findColumn(referenceColumn.getName());
                if (null != referenceColumn && null == match) {
                        referenceColumn.setAlias(normal.uniqueName(referenceColumn.getAlias()));
                        normal.addColumn(referenceColumn);

                        if (null != columnSet)
                                columnSet.add(referenceColumn.getPath());
                }
        }

        private final void expandNested(ArrayList<ColumnSchema> list, MongoDBSession source, MappedSchema database, ColumnSchema parent, DocumentTable nullable, List<IndexSchema> children, int maxDepth, int depth, Stack<IndexSchema> adjacent, HashSet<String> columnSet) throws SqlException {

                // Flattened names are computed relative to this field's own name, which serves as
                // both the nullable node and the prefix.
                expandPrefixed(list, source, database, parent, nullable, children, nullable.getName(), maxDepth, depth, adjacent, columnSet);
        }

        // Nested fields within the depth limit get their own normalized table; the rest are
        // flattened into the given table with names relative to the prefix.
        private final void expandPrefixed(ArrayList<ColumnSchema> list, MongoDBSession source, MappedSchema database, ColumnSchema parent, DocumentTable nullable, List<IndexSchema> children, String prefix, int maxDepth, int depth, Stack<IndexSchema> adjacent, HashSet<String> columnSet) throws SqlException {

                // Children with nested fields within the depth limit get their own table. The rest
                // become columns of this table, with their subfields flattened the same way.
                for (IndexSchema child : children) {

                        if (child.hasChildren() && (-1 == maxDepth || depth < maxDepth)) {

                                // The push and pop bracket the recursive call, so the stack lists
                                // exactly the enclosing fields for the nested expansion.
                                adjacent.push(this);

                                ((DocumentTable) child).expandColumns(list, maxDepth, depth, source, database, parent, child.getChildren(), adjacent, columnSet);
                                adjacent.pop();
                        } else {
                                // The last argument, true, is passed on to setRequired for the
                                // flattened column.
                                addPrefixedColumn(source, nullable, child, parent, prefix, columnSet, true);

                                // A flattened field's subfields are flattened too, with that field
                                // as the new nullable node so their names grow by one segment.
                                if (child.hasChildren())
                                        expandPrefixed(list, source, database, parent, (DocumentTable) child, child.getChildren(), prefix, maxDepth, depth, adjacent, columnSet);
                        }
                }
        }

        /**
         * nullable's name must start with prefix plus a dot. With prefix "a", nullable "a.b.c" and
         * child "d" the name is "b_c_d"; when nullable's name is not longer than the prefix it is
         * just "d". columnSet must not be null.
         */
        static void addPrefixedColumn(MongoDBSession source, DocumentTable nullable, IndexSchema child, ColumnSchema parent, String prefix, HashSet<String> columnSet, boolean optional) {
                DocumentTable uniquelyNamed = (DocumentTable) source.getSchemaIndex(child.getName(), child.getRawName());
                uniquelyNamed.linkTo(child, true);
                uniquelyNamed.setRequired(optional);
                uniquelyNamed.setSelectable(false);
                String nullableName = nullable.getName();
                String prefixedName;
                if (nullableName.length() > prefix.length()) {
                        prefixedName = nullableName.substring(prefix.length() + 1).replace(".", "_");

                        prefixedName = prefixedName + "_" + child.getRawName();
                } else {
                        prefixedName = child.getRawName();
                }
                uniquelyNamed.setNameFor(prefixedName, source);

                // A column is skipped when the table already has one with the same alias and raw
                // name, so repeated expansion adds no duplicates.
                boolean makeNew = true;
                List<IndexSchema> columns = parent.getColumns();
                for (IndexSchema column : columns) {
                        if (column.getAlias().equals(uniquelyNamed.getAlias())) {
                                if (column.getRawName().equals(uniquelyNamed.getRawName())) {
                                        makeNew = false;
                                        break;
                                }
                        }
                }
                if (makeNew) {
                        parent.addColumn(uniquelyNamed);
                        columnSet.add(uniquelyNamed.getPath());
                }
        }

        /**
         * The column name is the child's path relative to nullable's path with dots turned into
         * underscores. With nullable "a.b" and child "a.b.c.d" it is "c_d", or "p_c_d" with prefix
         * "p". The copy is marked nested, resolved against registered, typed, then deduplicated.
         */
        static void addColumnCopy(DocumentTable nullable, IndexSchema clusterChild, String prefix, MongoDBSession source, DocumentTable registered, ColumnSchema parent, HashSet<String> columnSet, boolean optional) {
                String nullablePath = nullable.getPath();

                int nullableLength = nullablePath.length();
                String name = clusterChild.getPath();

                String colName = name.substring(nullableLength + 1).replace(".", "_");
                if (null != prefix)
                        colName = prefix + "_" + colName;
                IndexSchema column = source.getSchemaIndex(clusterChild.getName(), clusterChild.getRawName());
                column.linkTo(clusterChild, false);
                String newName = colName;
                column.setSelectable(false);
                column.setNameFor(newName, source);
                column.setRequired(optional);
                column.setNested(true);

                ((DocumentTable) column).resolvePaths(registered);
                column.inferType(source);

                boolean makeNew = true;
                List<IndexSchema> columns = parent.getColumns();
                for (IndexSchema alias : columns) {
                        if (alias.getAlias().equals(column.getAlias())) {
                                if (alias.getRawName().equals(column.getRawName())) {
                                        makeNew = false;
                                        break;
                                }
                        }
                }
                if (makeNew) {
                        parent.addColumn(column);
                        columnSet.add(column.getPath());
                }
        }

        // Copies the nested member and every field below it into the table, as expandTree does
        // for the fields of a table whose documents show only arrays.
        static void resolveNested(DocumentTable nullable, IndexSchema clusterChild, String prefix, MongoDBSession source, DocumentTable registered, ColumnSchema parent, HashSet<String> columnSet, boolean optional) throws SqlException {
                addColumnCopy(nullable, clusterChild, prefix, source, registered, parent, columnSet, optional);
                // The recursion is depth-first, so each column is added before the columns of its
                // subfields.
                for (IndexSchema child : clusterChild.getChildren())
                        resolveNested(nullable, child, prefix, source, registered, parent, columnSet, optional);
        }

        // Flattens the nested member and every field below it into the table, named relative to
        // the prefix, as expandPrefixed does for fields past the depth limit.
        static void resolveNested(MongoDBSession source, DocumentTable nullable, IndexSchema child, ColumnSchema parent, String prefix, HashSet<String> columnSet, boolean optional) throws SqlException {
                addPrefixedColumn(source, nullable, child, parent, prefix, columnSet, optional);
                // The current child becomes the nullable node for its members, so each level adds
                // one more segment to their names.
                for (IndexSchema member : child.getChildren())
                        resolveNested(source, (DocumentTable) child, member, parent, prefix, columnSet, optional);
        }

        /**
         * Works like expandPrefixed, but shallow fields are copied with path-based names and an
         * optional prefix, and their types are re-resolved against the registered node.
         */
        private final void expandTree(ArrayList<ColumnSchema> list, int maxDepth, int depth, MongoDBSession source, MappedSchema database, ColumnSchema parent, DocumentTable nullable, List<IndexSchema> children, String prefix, DocumentTable registered, Stack<IndexSchema> adjacent, HashSet<String> columnSet) throws SqlException {

                for (IndexSchema child : children) {

                        if (child.hasChildren() && (-1 == maxDepth || depth < maxDepth)) {

                                adjacent.push(this);

                                ((DocumentTable) child).expandColumns(list, maxDepth, depth, source, database, parent, child.getChildren(), adjacent, columnSet);
                                adjacent.pop();
                        } else {
                                addColumnCopy(nullable, child, prefix, source, registered, parent, columnSet, true);

                                // The check tests for an empty child list rather than calling
                                // hasChildren.
                                if (!child.getChildren().isEmpty())
                                        expandTree(list, maxDepth, depth, source, database, parent, (DocumentTable) child, child.getChildren(), prefix, registered, adjacent, columnSet);
                        }
                }
        }

        @Override
        public void resolvePaths(IndexSchema parent) {
                // Sizes of existing slots are reset to 0 first. For each child of the parent, the
                // parent name and dot are stripped from this name. With parent "a" and this
                // "a.b.c", the rest splits into "b" and "c", and "c" is searched for under that
                // child.
                int index;
                for (index = 0; index < this.columnCount; index++) {
                        if (null != columnAt(index))
                                columnAt(index).setSize(0);
                }
                DocumentTable registered = (DocumentTable) parent;
                for (IndexSchema child : registered.getChildren()) {
                        int selfLength = registered.getName().length();

                        int basicOffset = selfLength + 1;
                        String name = getName();
                        name = name.substring(basicOffset);

                        // The limit of 2 keeps the rest together, so "b.c.d" yields "b" and "c.d".
                        String[] names = name.split("\\.", 2);
                        if (2 == names.length) {

                                List<IndexSchema> columns = child.getChildren();

                                for (IndexSchema column : columns)
                                        ((DocumentTable) column).attachIfMatches(basicOffset, names[1], this);
                        }
                }
        }

        public void attachIfMatches(int matchOffset, String target, IndexSchema clusterChild) {
                // Finds the first dot at or after matchOffset. With offset 2 and name "a.x.c" the
                // dot is at 3 and the remainder "c" matches target "c", so this node is attached
                // to clusterChild.
                int position = getName().indexOf('.', matchOffset);

                if (0 <= position) {

                        position++;
                        if (getName().length() - position == target.length() && getName().endsWith(target)) {

                                clusterChild.attach(this);

                                return;
                        }
                        // Without a match the search continues into this node's children with the
                        // same offset and target.
                        if (hasChildren()) {

                                List<IndexSchema> myChildren = this.children;
                                for (IndexSchema myChild : myChildren)
                                        ((DocumentTable) myChild).attachIfMatches(matchOffset, target, clusterChild);
                        }
                }
        }

        @Override
        public void adoptChildren(IndexSchema registered) throws SqlException {
                // Slot sizes are reset to 0, then every child of registered is attached to this
                // node, in iteration order.
                for (int index = 0; index < this.columnCount; index++) {
                        if (null != columnAt(index))
                                columnAt(index).setSize(0);
                }
                Iterator<IndexSchema> kids = registered.getChildren().iterator();
                while (kids.hasNext()) {
                        IndexSchema child = kids.next();
                        attach(child);
                }
        }

        @Override
        public void readAttributes(XMLStreamReader reader) throws XMLStreamException {
                // A missing generated attribute reads as false and a missing normalBase as null,
                // matching writeAttributes, which leaves both out in that state.
                this.generated = readBooleanProperty(reader, null, "generated", false);

                this.normalBase = reader.getAttributeValue(null, "normalBase");
        }

        @Override
        public void writeAttributes(IndentingXmlWriter writer) throws XMLStreamException {
                if (this.generated)
                        writer.booleanAttribute("generated", true);
                if (null != this.normalBase)
                        writer.attribute("normalBase", this.normalBase);
        }

        @Override
        protected void updateQualifiedName(ColumnSchema parents) {
                // The stored parent is preferred. Otherwise it is looked up by name, and a missing
                // name, missing columns or a failed lookup all leave the raw name as the qualified
                // name.
                DocumentTable parent = this.parentTable;

                if (null == parent) {

                        String parentTableName = getParentName();

                        if (null == parentTableName || null == parents) {

                                this.qualifiedName = getRawName();

                                return;
                        }
                        try {
                                parent = (DocumentTable) parents.lookupColumn(parentTableName, true);
                        } catch (SqlException se) {
                                this.qualifiedName = getRawName();

                                return;
                        }
                }
                if (null != parent) {

                        // A parent holding only arrays is addressed as "<path>.#", which
                        // matches the normal base expandColumns gives such tables.
                        if (parent.hasOnlyArrayValues()) {
                                this.qualifiedName = parent.getPath() + "." + '#';
                        } else {
                                this.qualifiedName = parent.getPath() + "." + getRawName();
                        }
                } else {
                        this.qualifiedName = getRawName();
                }
        }

        @Override
        public void addColumns(BaseSession base, MappedSchema db, ColumnSchema root, int depth, ArrayList<ColumnSchema> columns, HashSet<String> selectables) {
                // The field itself is never selectable; its path is still recorded in selectables
                // at the end.
                setSelectable(false);

                // A null set is replaced, because the column-adding helpers reached through
                // buildColumns add to it without checking.
                if (null == selectables)
                        selectables = new HashSet<String>();

                if (!getChildren().isEmpty()) {

                        // The field's children are the roots, and depth is passed as the maximum
                        // nesting depth.
                        ArrayList<ColumnSchema> normed = buildColumns(base, db, root, getChildren(), depth, selectables);
                        if (null != normed) {
                                Iterator<ColumnSchema> normSet = normed.iterator();
                                while (normSet.hasNext()) {

                                        ColumnSchema normalized = normSet.next();

                                        // Normalized tables stay optional only when both the
                                        // schema and the root are nested; otherwise they are made
                                        // non-optional.
                                        if (!db.isNested() || !root.isNested())
                                                normalized.setOptional(false);
                                        columns.add(normalized);
                                }
                        }
                        setRequired(false);

                        // Once their columns are placed in normalized tables, the field's children
                        // are cleared and the field becomes optional.
                        clearChildren();
                }
                if (null != selectables)
                        selectables.add(getPath());
        }
}
