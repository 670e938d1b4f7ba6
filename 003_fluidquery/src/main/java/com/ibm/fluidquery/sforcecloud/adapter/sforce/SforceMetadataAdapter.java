/*
 * Describes Sforce objects to the SQL layer. It names and types the ten standard system columns,
 * maps each Sforce field's Apex type to a driver column type index and a JDBC code, and answers
 * per-type-index catalog questions from the SforceTypeMap tables. The naming mode, ROWID or ID, is
 * fixed in the constructor and steers every system-column lookup. fetchRelatedObjects keeps the
 * related-object cache file, describing objects through the connection only when the file is
 * missing or dropped, and then registers this adapter as the connection's listener. Metadata read
 * back is built as SforceObjectMetadata with SforceColumnInfo columns, whose handlers toValue uses
 * to parse record text.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.adapter.AdapterConnection;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.BaseMetadataAdapter;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnInfo;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataEntity;
import com.ibm.fluidquery.sforcecloud.error.ErrorFactory;
import com.ibm.fluidquery.sforcecloud.error.SforceException;
import com.ibm.fluidquery.sforcecloud.sql.SqlContext;
import com.ibm.fluidquery.sforcecloud.sql.lib.SqlFileStore;
import com.ibm.fluidquery.sforcecloud.sql.persist.PersistLog;
import com.sforce.soap.partner.Field;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Metadata adapter for Sforce objects. Maps the Sforce system fields
 * to SQL columns and describes the SQL types of Sforce fields.
 *
 */
public class SforceMetadataAdapter extends BaseMetadataAdapter implements ResponseHandler, SforceTableMetadata
{
    static String revisionTag = "$Revision: #3 $";

    static final int formatVersion = 2;
    /**
     * Namespace under which SforceColumnInfo, SforceObjectMetadata and SforceMetadataLink read the
     * attribute names below from cached metadata XML; a StAX reader finds an attribute only when
     * its namespace equals this string exactly.
     */
    static final String namespaceUri =
        "http//datadirect.com/cloud/native/sforce";
    /**
     * Local attribute names; when absent, audit and custom are read as false and canRetrieve as
     * true by the metadata classes.
     */
    static final String auditAttribute = "audit";
    static final String customAttribute = "custom";
    static final String apexTypeAttribute = "apexType";
    static final String sforceNameAttribute = "sforceName";
    static final String keyPrefixAttribute = "keyPrefix";
    static final String canRetrieveAttribute = "canRetrieve";
    static final String labelAttribute = "label";
    static final String defaultAttribute = "default";

    /**
     * Column names of the system fields in ROWID mode: the key is ROWID and the other nine carry a
     * SYS_ prefix.
     */
    static final String rowIdColumn = "ROWID";
    static final String sysNameColumn = "SYS_NAME";
    static final String sysIsDeletedColumn = "SYS_ISDELETED";
    static final String sysCreatedDateColumn = "SYS_CREATEDDATE";
    static final String sysCreatedByIdColumn = "SYS_CREATEDBYID";
    static final String sysLastModifiedDateColumn = "SYS_LASTMODIFIEDDATE";
    static final String sysLastModifiedByIdColumn = "SYS_LASTMODIFIEDBYID";
    static final String sysSystemModstampColumn = "SYS_SYSTEMMODSTAMP";
    static final String sysLastActivityDateColumn = "SYS_LASTACTIVITYDATE";
    static final String sysOwnerIdColumn = "SYS_OWNERID";

    /**
     * Column names of the same system fields in ID mode, each the uppercase form of its Sforce
     * field name; hasColumn and isRowIdColumn match them case-sensitively.
     */
    static final String idColumn = "ID";
    static final String nameColumn = "NAME";
    static final String isDeletedColumn = "ISDELETED";
    static final String createdDateColumn = "CREATEDDATE";
    static final String createdByIdColumn = "CREATEDBYID";
    static final String lastModifiedDateColumn = "LASTMODIFIEDDATE";
    static final String lastModifiedByIdColumn = "LASTMODIFIEDBYID";
    static final String systemModstampColumn = "SYSTEMMODSTAMP";
    static final String lastActivityDateColumn = "LASTACTIVITYDATE";
    static final String ownerIdColumn = "OWNERID";

    /**
     * Sforce field names of the system fields, used as keys of both name maps; lookups are exact,
     * so "id" or "ID" finds no entry.
     */
    static final String idField = "Id";
    static final String nameField = "Name";
    static final String isDeletedField = "IsDeleted";
    static final String createdDateField = "CreatedDate";
    static final String createdByIdField = "CreatedById";
    static final String lastModifiedDateField = "LastModifiedDate";
    static final String lastModifiedByIdField = "LastModifiedById";
    static final String systemModstampField = "SystemModstamp";
    static final String lastActivityDateField = "LastActivityDate";
    static final String ownerIdField = "OwnerId";

    /**
     * Not a key of either name map, so isMappedField answers false for it and mapFieldName answers
     * null.
     */
    static final String masterRecordIdField = "MasterRecordId";

    final SforceSettings settings;
    /**
     * Connection properties that fix the naming mode here and later supply the varchar length for
     * type index 15 and the integer mapping switch read by isIntegerField.
     */
    final ConnectionProperties describeInfo;

    /**
     * True for ROWID naming; it is assigned only in the constructor, so every mode-dependent
     * lookup on one adapter uses the same column names.
     */
    private boolean rowIdMode;

    /**
     * the column type of each system column in ROWID mode.
     */
    private static final HashMap<String, Integer> rowIdColumnTypes =
        new HashMap<String, Integer>();

    /**
     * Keyed by the exact ROWID-mode column names; getColumnType unboxes the found value, so asking
     * for a name absent from the current mode's map throws NullPointerException.
     */
    static
    {
        // The values match columnTypes entry for entry and only the names differ, so change both
        // maps together.
        rowIdColumnTypes.put(rowIdColumn, 12);
        rowIdColumnTypes.put(sysNameColumn, 21);
        rowIdColumnTypes.put(sysIsDeletedColumn, 4);
        rowIdColumnTypes.put(sysCreatedDateColumn, 8);
        rowIdColumnTypes.put(sysCreatedByIdColumn, 20);
        rowIdColumnTypes.put(sysLastActivityDateColumn, 7);
        rowIdColumnTypes.put(sysLastModifiedDateColumn, 8);
        rowIdColumnTypes.put(sysLastModifiedByIdColumn, 20);
        rowIdColumnTypes.put(sysOwnerIdColumn, 20);
        rowIdColumnTypes.put(sysSystemModstampColumn, 8);
    }

    /**
     * the column type of each system column in ID mode.
     */
    private static final HashMap<String, Integer> columnTypes =
        new HashMap<String, Integer>();

    /**
     * Holds the same ten columns under their ID-mode names; hasColumn and getColumnType choose
     * between this map and rowIdColumnTypes by rowIdMode.
     */
    static
    {
        // The values must stay equal to rowIdColumnTypes for the same column in the other mode.
        columnTypes.put(idColumn, 12);
        columnTypes.put(nameColumn, 21);
        columnTypes.put(isDeletedColumn, 4);
        columnTypes.put(createdDateColumn, 8);
        columnTypes.put(createdByIdColumn, 20);
        columnTypes.put(lastActivityDateColumn, 7);
        columnTypes.put(lastModifiedDateColumn, 8);
        columnTypes.put(lastModifiedByIdColumn, 20);
        columnTypes.put(ownerIdColumn, 20);
        columnTypes.put(systemModstampColumn, 8);
    }

    // maps from Sforce system columns -> SQL
    private static final HashMap<String, String> sforceToSqlNames =
        new HashMap<String, String>();

    /**
     * Both name maps hold the same ten Sforce field keys, which is why isMappedField can consult
     * only this map whatever the mode.
     */
    static
    {
        sforceToSqlNames.put(idField, idColumn);
        sforceToSqlNames.put(nameField, nameColumn);
        sforceToSqlNames.put(isDeletedField, isDeletedColumn);
        sforceToSqlNames.put(createdDateField, createdDateColumn);
        sforceToSqlNames.put(createdByIdField, createdByIdColumn);
        sforceToSqlNames.put(lastModifiedDateField, lastModifiedDateColumn);
        sforceToSqlNames.put(lastModifiedByIdField, lastModifiedByIdColumn);
        sforceToSqlNames.put(systemModstampField, systemModstampColumn);
        sforceToSqlNames.put(lastActivityDateField, lastActivityDateColumn);
        sforceToSqlNames.put(ownerIdField, ownerIdColumn);
    }

    // maps from Sforce system columns -> SQL in ROWID mode
    private static final HashMap<String, String> sqlToSforceNames =
        new HashMap<String, String>();

    /**
     * Values here are the ROWID-mode columns, so mapFieldName("Id") answers ROWID in ROWID mode
     * and ID, from sforceToSqlNames, otherwise.
     */
    static
    {
        sqlToSforceNames.put(idField, rowIdColumn);
        sqlToSforceNames.put(nameField, sysNameColumn);
        sqlToSforceNames.put(isDeletedField, sysIsDeletedColumn);
        sqlToSforceNames.put(createdDateField, sysCreatedDateColumn);
        sqlToSforceNames.put(createdByIdField, sysCreatedByIdColumn);
        sqlToSforceNames.put(lastModifiedDateField, sysLastModifiedDateColumn);
        sqlToSforceNames.put(lastModifiedByIdField, sysLastModifiedByIdColumn);
        sqlToSforceNames.put(systemModstampField, sysSystemModstampColumn);
        sqlToSforceNames.put(lastActivityDateField, sysLastActivityDateColumn);
        sqlToSforceNames.put(ownerIdField, sysOwnerIdColumn);
    }

    // the standard Sforce objects added when they can be described
    private static final String[] standardObjectNames = {
        "Attachment",
        "ContentVersion",
        "EntitySubscription",
        "Event",
        "FeedComment",
        "FeedPost",
        "Group",
        "NewsFeed",
        "Note",
        "ProcessInstance",
        "Task",
        "User",
        "UserProfileFeed"
    };

    /**
     * Create the object, passing in connection settings.
     *
     */
    SforceMetadataAdapter(SforceSettings settings, ConnectionProperties describeInfo)
    {
        this.settings = settings;
        this.describeInfo = describeInfo;
        // Only a row-id mode of exactly 1 selects ROWID naming; any other value, including 0,
        // selects ID naming.
        this.rowIdMode = (describeInfo.getRowIdMode() == 1);
    }

    /**
     * Rewrite the cached related object file if it is missing or a
     * refresh is requested. Answers true if the file was rewritten.
     *
     * @throws SforceException if there is an error writing
     *         the metadata.
     */
    @Override
    public boolean fetchRelatedObjects(AdapterConnection connection,
            String filePath, SqlContext sqlContext, boolean fullRefresh,
            HashMap<String, Integer> cachedTables)
            throws SforceException
    {
        // refreshed becomes true only after the file has been written and closed; cacheValid
        // tracks whether a usable cache file is still on disk.
        boolean refreshed = false, cacheValid;
        SforceAdapter adapter = (SforceAdapter) connection;
        SqlFileStore fileStore = sqlContext.getFileStore();

        // when we're asked to fetch related objects, confirm there is
        // an existing cache file. if not, we'll need to do a full refresh.

        try
        {
            cacheValid = fileStore.exists(filePath);
        }
        catch (IOException e)
        {
            // A failed existence check is logged and treated as a missing file, which forces a
            // describe and rewrite below instead of failing the call.
            PersistLog.logFailure(filePath, e);
            cacheValid = false;
        }

        try
        {
            // if we are doing a full refresh, or if the caller
            // passed table information, drop the cache file so
            // that it is written again.

            if (cacheValid && (fullRefresh||
                    cachedTables != null))
            {
                // A full refresh, or any non-null cachedTables (its contents are not read here),
                // discards an existing file; clearing cacheValid then makes the describe below
                // run.
                fileStore.remove(filePath);
                cacheValid = false;
            }

            // Stays null when the cache file is kept, so the write block is skipped and the method
            // answers false.
            List describeBatch = null;

            // relations omitted from the related object list
            HashSet<String> omittedRelations = new HashSet<String>();
            // The same set is passed both to the describe call and to the writer, so one list of
            // names is left out at both steps.
            omittedRelations.add("ActivityHistory");
            omittedRelations.add("AggregateResult");
            omittedRelations.add("EmailStatus");
            omittedRelations.add("FeedComment");
            omittedRelations.add("FeedPost");
            omittedRelations.add("FeedTrackedChange");
            omittedRelations.add("Name");
            omittedRelations.add("NoteAndAttachment");
            omittedRelations.add("OpenActivity");
            omittedRelations.add("ProcessInstanceHistory");
            omittedRelations.add("UserProfileFeed");
            omittedRelations.add("ContentDocumentLink");
            omittedRelations.add("Vote");
            omittedRelations.add("UserRecordAccess");

            // a describeBatch is required when there is no valid
            // cache file
            if (!cacheValid)
                describeBatch = adapter.describeQueryableObjects(
                        omittedRelations);

            // The write is also skipped if the describe call answers null; after a removal above,
            // that leaves no cache file and refreshed false.
            if (describeBatch != null)
            {
                OutputStream output = null;
                Object xmlReader = null;

                try
                {
                    RelatedObjectWriter writer =
                            new RelatedObjectWriter(this,
                                    omittedRelations, adapter.errors);

                    // open the cache file for writing
                    output = fileStore.openOutput(filePath);

                    // write the described objects to the file
                    writer.write(describeBatch, output);

                    // Closing here and then nulling output marks success, so the finally block
                    // neither closes the stream again nor removes the finished file.
                    output.close();
                    output = null;

                    refreshed = true;
                }
                finally
                {
                    // delete the file if there is an error.
                    if (output != null)
                    {
                        // Reached only when openOutput succeeded but writing or closing then
                        // failed; the partial file is closed and removed before the exception
                        // reaches the catch clauses below.
                        output.close();
                        fileStore.remove(filePath);
                    }
                }
            }
        }
        catch (FileNotFoundException fne)
        {
            // FileNotFoundException must be caught before its superclass IOException, as Java
            // requires; both become an SforceException with error code 98 that wraps the cause.
            throw new SforceException(fne, ErrorFactory.createError(98), 98);
        }
        catch (IOException e)
        {
            throw new SforceException(e, ErrorFactory.createError(98), 98);
        }

        // Runs on every call that gets this far, whether or not the cache was rewritten; a thrown
        // error skips the registration.
        adapter.setConnectionListener(this);

        return refreshed;
    }

    /**
     * The value of a field's text in its column's type, for the records a query answers; null
     * for an object or field the cache does not hold.
     */
    @Override
    public Object toValue(String objectType, String fieldName, String text)
    {
        // A null object type, an object not in the cache, a missing field, or a column that is not
        // an SforceColumnInfo each answer null; otherwise the column's handler, chosen when its
        // attributes were read, parses the text.
        MetadataEntity entity = objectType == null ? null : findEntity(objectType);
        ColumnInfo column = entity == null ? null : entity.getColumn(fieldName);
        if (!(column instanceof SforceColumnInfo))
            return null;
        return ((SforceColumnInfo) column).getHandler().parse(text);
    }

    final boolean isNameColumn(String columnName)
    {
        // Compares case-sensitively against SYS_NAME in ROWID mode or NAME in ID mode; a null
        // columnName throws NullPointerException.
        String testName = rowIdMode ? sysNameColumn : nameColumn;

        if (columnName.equals(testName))
            return true;
        else
            return false;
    }

    /**
     * Answer true if the column is one of the system columns of the
     * current mode.
     *
     */
    final boolean hasColumn(String columnName)
    {
        // Tests only the system columns of the current mode, so "SYS_NAME" answers false in ID
        // mode and "ID" answers false in ROWID mode.
        return (rowIdMode ? rowIdColumnTypes : columnTypes).containsKey(columnName);
    }

    /**
     * Answer true if the column is the PK column (ID or ROWID).
     *
     */
    final boolean isRowIdColumn(String columnName)
    {
        // Uses the same exact, case-sensitive match as isNameColumn, against ROWID or ID depending
        // on the mode.
        String testName = rowIdMode ? rowIdColumn : idColumn;

        if (columnName.equals(testName))
            return true;
        else
            return false;
    }

    final int getColumnType(String columnName)
    {
        // Answers a system column's type index for the current mode, for example 20 for
        // CREATEDBYID in ID mode or SYS_CREATEDBYID in ROWID mode; test hasColumn first, because
        // an absent name unboxes null and throws.
        return (rowIdMode ? rowIdColumnTypes : columnTypes).get(columnName);
    }

    @Override
    public boolean isAutoNumberColumn(String columnName)
    {
        // The name column of the current mode is the one reported as auto-number.
        return isNameColumn(columnName);
    }

    @Override
    public boolean isForeignKeyColumn(String columnName)
    {
        // Every system column of the current mode, the key column included, is reported as a
        // foreign key; no case folding is applied here.
        return hasColumn(columnName);
    }

    @Override
    public boolean isPrimaryKeyColumn(String columnName)
    {
        return isRowIdColumn(columnName);
    }

    @Override
    public String getPrimaryKeyName()
    {
        return getKeyColumnName();
    }

    @Override
    public int getForeignKeyType(String columnName)
    {
        // Uppercases first, so "createdbyid" in ID mode finds CREATEDBYID and answers 20; a name
        // outside the current mode's map throws NullPointerException from getColumnType.
        return getColumnType(columnName.toUpperCase());
    }

    final boolean isMappedField (String sforceName)
    {
        // Checks only sforceToSqlNames, which holds the same keys as the ROWID-mode map, so the
        // answer does not depend on the mode.
        return sforceToSqlNames.containsKey(sforceName);
    }

    final String mapFieldName (String originalName)
    {
        // Example: "OwnerId" becomes OWNERID in ID mode and SYS_OWNERID in ROWID mode; a field
        // that is not a mapped system field answers null.
        return rowIdMode ? sqlToSforceNames.get(originalName) : sforceToSqlNames.get(originalName);
    }

    /**
     * Implement createMetadataFactory.
     *
     */
    @Override
    protected MetadataEntity createMetadataFactory()
    {
        // Each call builds a new SforceObjectMetadata bound to this adapter; its fields become
        // SforceColumnInfo objects and its relationships SforceMetadataLink objects.
        return new SforceObjectMetadata(this);
    }

    /**
     * Add the standard objects that can be described.
     *
     */
    final void addStandardObjects(HashMap<String, Integer> tableMap)
    {
        for (int i = 0; i < standardObjectNames.length; i++)
        {
            String name = standardObjectNames[i];

            // An object for which describeObject answers null is left out; each described one is
            // stored with the value 3, replacing any entry already under that name.
            if (describeObject(name) != null)
                tableMap.put(name, 3);
        }
    }

    @Override
    public Boolean isNullable(int type) {
        // type is a column type index used directly into the SforceTypeMap tables; an
        // out-of-range index throws.
        return SforceTypeMap.NULLABLE[type];
    }

    @Override
    public Boolean isCalculated(int type) {
        // TRUE only when the JDBC code of the type index is LONGVARCHAR; every other index answers
        // FALSE.
        return (getTypeCode(type) == Types.LONGVARCHAR) ? Boolean.TRUE : Boolean.FALSE;
    }

    @Override
    public Boolean isSigned(int type) {
        // FALSE for every type index.
        return Boolean.FALSE;
    }

    @Override
    public int toOrdinal(int type) {
        // Shifts the zero-based type index to a one-based ordinal, for example index 0 becomes 1
        // and index 25 becomes 26.
        return type+1;
    }

    @Override
    public int getColumnTypeCount() {
        return 26;
    }

    @Override
    public String getColumnName(int type) {
        return getDisplayName(type);
    }

    @Override
    public Integer getScaleInfo(int type)
    {
        // BIGINT, INTEGER and TIMESTAMP answer 0, DECIMAL and DOUBLE answer 18, and every other
        // JDBC code answers null.
        switch (getTypeCode(type))
        {
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.TIMESTAMP:
                return com.ibm.fluidquery.sforcecloud.sql.store.SqlTypes.toSqlType(0);
            case Types.DECIMAL:
            case Types.DOUBLE:
                return com.ibm.fluidquery.sforcecloud.sql.store.SqlTypes.toSqlType(18);
        }
        return null;
    }

    @Override
    public Integer getPrecisionInfo(int type)
    {
        // The five numeric and timestamp codes answer 0; other codes answer null.
        switch (getTypeCode(type))
        {
            case Types.BIGINT:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.DOUBLE:
            case Types.TIMESTAMP:
                return com.ibm.fluidquery.sforcecloud.sql.store.SqlTypes.toSqlType(0);
        }
        return null;
    }

    @Override
    public String getDisplayName(int type) {
        return SforceTypeMap.getTypeName(type);
    }

    @Override
    public Integer getMaxLength(int type) {
        // Reads MAX_SIZES at the type index, so an index outside that array throws
        // ArrayIndexOutOfBoundsException.
        return com.ibm.fluidquery.sforcecloud.sql.store.SqlTypes.toSqlType(
                SforceTypeMap.MAX_SIZES[type]);
    }

    @Override
    public Integer getBufferLength(int type) {
        // Only DECIMAL, INTEGER, BIGINT and DOUBLE have a buffer length, fixed at 10; others
        // answer null.
        switch (getTypeCode(type)) {

            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.DOUBLE:
                return com.ibm.fluidquery.sforcecloud.sql.store.SqlTypes.toSqlType(10);
        }
        return null;
    }

    @Override
    public Integer getLength(int type) {
        // type 15 takes its length from the connection properties.
        int length = ((type == 15) ?
                describeInfo.getVarcharLength() :
                    SforceTypeMap.TYPE_SIZES[type]);
        // Example: mapSqlType gives index 15 to fields whose Apex type index is 2, so those
        // columns report the connection's varchar length, while every other index uses its fixed
        // TYPE_SIZES entry.
        return com.ibm.fluidquery.sforcecloud.sql.store.SqlTypes.toSqlType(length);
    }

    @Override
    public Integer getNumericPrecision(int type)
    {
        return com.ibm.fluidquery.sforcecloud.sql.store.SqlTypes.toSqlType(
                SforceTypeMap.TYPE_SCALES[type]);
    }

    @Override
    public int getTypeCode(int type)
    {
        // Most per-type answers in this class switch on this JDBC code rather than on the type
        // index itself.
        return com.ibm.fluidquery.sforcecloud.sql.store.SqlTypes.toSqlType(
                SforceTypeMap.jdbcTypeCode(type));
    }

    @Override
    public Boolean isUnsigned(int type)
    {
        // FALSE for the four numeric codes and null for every other code.
        switch (getTypeCode(type))
        {
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.DOUBLE:
                return Boolean.FALSE;
        }
        return null;
    }

    @Override
    public String getRemarks(int type)
    {
        return SforceTypeMap.TYPE_REMARKS[type];
    }

    @Override
    public int getCatalogKind()
    {
        return 2;
    }

    @Override
    public String getKeyColumnName() {
        // Matches isRowIdColumn, so getPrimaryKeyName and isPrimaryKeyColumn agree on the key
        // column in either mode.
        return rowIdMode ? rowIdColumn : idColumn;
    }

    /**
     * Answer true if this numeric field maps to a Java integer: the
     * integer mapping is enabled, the scale is zero and the precision
     * is at most 9.
     *
     */
    private final boolean isIntegerField (Field field)
    {
        // Example: with integer mapping 0, precision 9 and scale 0 answers true, while precision
        // 10 or scale 2 answers false; any other mapping value answers false. Both type mappers
        // use this test, so index 13 always pairs with INTEGER and index 16 with DOUBLE.
        if (describeInfo.getIntegerMapping() == 0 && field.getScale() == 0 &&
                    field.getPrecision() <= 9)
            return true;
        return false;
    }

    /**
     * Map from the Sforce field type to the driver's column type
     * index.
     *
     */
    final int mapSqlType (Field field)
    {
        int type;

        // Switches on the position of the field's Apex type name in SforceTypeMap, and each case
        // assigns a driver column type index.
        switch (SforceTypeMap.indexOfApexType(field.getType().value()))
        {
            // An unknown index goes to ErrorFactory.check. If that returns, control falls into
            // case 0, and this fall-through also keeps type definitely assigned, as Java requires
            // before the return.
            default:
                // unknown type (shouldn't happen)
                ErrorFactory.check(false, "unexpected apex type");
                // fall through

            case 0:
                // Auto-number fields get index 2; others of this Apex type get 21, the same type
                // the name system column has in both type maps.
                if (field.isAutoNumber())
                    type = 2;
                else
                    type = 21;
                break;

            case 1:
                type = 19;
                break;

            case 2:
                type = 15;
                break;

            case 3:
                type = 5;
                break;

            case 4:
                // Index 20 is also the type the system type maps give the created-by,
                // last-modified-by and owner columns.
                type = 20;
                break;

            case 5:
                type = 3;
                break;

            case 6:
                type = 4;
                break;

            case 7:
                type = 6;
                break;

            case 8:
                // The optimal mapping to SQL will depend on the Sforce
                // definition (length).
                if (field.getLength() == 255)
                    type = 22;
                else
                {
                    // isHtmlFormatted answers a Boolean object, so null is checked before
                    // unboxing. Example: length 32000 with HTML true gets 11, with null or false
                    // gets 14, and length 255 gets 22 whatever its HTML flag.
                    Boolean isHtml = field.isHtmlFormatted();
                    if (isHtml != null && isHtml)
                        type = 11;
                    else
                        type = 14;
                }
                break;

            // Index 13 is shared with the integer-mapped fields of Apex index 10.
            case 9:
                type = 13;
                break;

            case 10:
                // integers are optionally mapped
                if (isIntegerField(field))
                    type = 13;
                else
                    type = 16;
                break;

            case 11:
                type = 17;
                break;

            case 12:
                type = 18;
                break;

            case 13:
                type = 12;
                break;

            case 14:
                type = 7;
                break;

            case 15:
                type = 23;
                break;

            case 16:
                type = 8;
                break;

            case 17:
                type = 24;
                break;

            case 18:
                type = 9;
                break;

            case 19:
                type = 1;
                break;

            case 20:
                type = 10;
                break;

            case 21:
                type = 25;
                break;

            case 22:
                type = 0;
                break;

            case 23:
                type = 26;
                break;
        }
        return type;
    }

    /**
     * Map from the Sforce field type to a JDBC type code (see
     * <code>java.sql.Types</code>).
     *
     */
    final int mapSqlTypeCode (Field field)
    {
        // Uses the same Apex index as mapSqlType; the listed cases get a specific JDBC code and
        // the default handles every other index.
        int apexType = SforceTypeMap.indexOfApexType(field.getType().value());
        int code;

        switch (apexType)
        {
            case 5:
                code = Types.LONGVARBINARY;
                break;

            case 6:
                code = Types.BOOLEAN;
                break;

            // Apex indexes 7 and 11 both become DOUBLE, as do the non-integer fields of index 10.
            case 7:
            case 11:
                code = Types.DOUBLE;
                break;

            case 9:
                code = Types.INTEGER;
                break;

            case 10:
                if (isIntegerField(field))
                    code = Types.INTEGER;
                else
                    code = Types.DOUBLE;
                break;

            case 14:
                code = Types.DATE;
                break;

            case 15:
                code = Types.TIME;
                break;

            case 16:
                code = Types.TIMESTAMP;
                break;

            // Apex index 8 answers LONGVARCHAR when it is not filterable and VARCHAR when it is;
            // every index without its own case, unknown ones included, answers VARCHAR.
            default:
                // strings that cannot be filtered are long text
                if (apexType == 8 && !field.isFilterable())
                    code = Types.LONGVARCHAR;
                else
                    code = Types.VARCHAR;
                break;
        }
        return code;
    }

    /**
     * Answer the length to return for the column, depending on the
     * kind of its type; other kinds return zero.
     *
     */
    @Override
    public Integer getColumnLength(ColumnInfo info)
    {
        int length;
        // For an SforceColumnInfo this is the type index computed when its attributes were read;
        // it indexes TYPE_KINDS and TYPE_SIZES.
        int type = info.getTypeCode();

        switch (SforceTypeMap.TYPE_KINDS[type])
        {
            // Kind 1 reports the precision. Example: an index-13 column with precision 0 reports
            // 10 and one with precision 5 reports 5, while other kind-1 indexes with precision 0
            // keep 0.
            case 1:
                length = info.getPrecision();
                // integer columns without a precision default to 10
                if (length == 0 && type == 13)
                    length = 10;
                break;

            case 2:
                // Kind 2 reports the column's own declared length.
                length = info.getLength();
                break;

            case 3:
                // Kind 3 reports the fixed size of the type index.
                length = SforceTypeMap.TYPE_SIZES[type];
                break;

            default:
                // Any other kind reports 0 rather than null.
                length = 0;
                break;
        }
        return com.ibm.fluidquery.sforcecloud.sql.store.SqlTypes.toSqlType(length);
    }

    @Override
    public Integer getDigits(ColumnInfo info)
    {
        // Switches on the column's JDBC data type; only the five numeric and timestamp codes
        // report the column's digits, and other codes answer null.
        switch (info.getDataType())
        {
            case Types.BIGINT:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.DOUBLE:
            case Types.TIMESTAMP:
                return com.ibm.fluidquery.sforcecloud.sql.store.SqlTypes.toSqlType(info.getDigits());
        }
        return null;
    }


    /**
     * Answer the database name (catalog name)
     *
     */
    @Override
    public String getCatalog()
    {
        // A fixed name from SforceSettings, the same for every connection, like the schema name
        // below.
        return SforceSettings.CATALOG_NAME;
    }

    /**
     * Answer the schema name
     *
     */
    @Override
    public String getSchema()
    {
        return SforceSettings.SCHEMA_NAME;
    }
}
