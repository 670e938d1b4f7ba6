/*
 * Supplies Cassandra metadata to the generic Metadata base. Per-column answers come from one-based
 * indexes into DataTypes.ALL_TYPES, and the counts come from the DataTypes set that prepare picks
 * by protocol, so prepare must run before getColumnCount or getRowCount. loadSchema reads
 * system.schema_keyspaces, system.schema_columnfamilies and system.schema_columns in that order on
 * one statement, keys tables by keyspace.table, and orders each table's column rows as partition
 * keys, then clustering keys, then regular columns. addColumnsToTables turns those rows into
 * fields and sends every name through the shared NameMapper. Type strings are first rewritten by
 * normalizeType, whose recursive parse methods share a TypeCursor, and each keyspace ends up as a
 * CassandraSchema passed to setSchemas.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import com.ibm.fluidquery.cassandracloud.adapter.ParameterList;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.Metadata;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.MetadataSource;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.NameMapper;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.SchemaMetadata;
import com.ibm.fluidquery.cassandracloud.sql.SqlException;
import com.ibm.fluidquery.cassandracloud.sql.map.SqlTypeMap;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>
 * The implementation of the {@link com.ibm.fluidquery.cassandracloud.adapter.metadata.Metadata} for Cassandra.
 * </p>
 * 
 */
public class CassandraMetadata extends Metadata
{
    private static String revision = "$Revision: #31 $";

    public static final int ROOT_LEVEL = 1;
    /**
     * Empty column list handed to loadTables for keyspaces that end up with no accepted column
     * rows in loadSchema.
     */
    private final static ArrayList < String > emptyColumns = new ArrayList < String > ( );
    private static final int STATE_INITIAL = 0;
    private static final int STATE_SET = 1;
    private static final int STATE_LIST = 2;
    private static final int STATE_MAP = 3;
    private static final int STATE_TUPLE = 4;
    private static final int STATE_UDT = 5;
    private static final int STATE_FROZEN = 6;
    private static final int STATE_REVERSED = 7;
    
    /**
     * Matched against the kind field (slot 4) of each system.schema_columns row. Only the
     * partition and clustering kinds change ordering or key flags; any other value is handled as a
     * regular column.
     */
    public static final String REGULAR_COLUMN_KIND = "regular";
    public static final String PARTITION_KEY_KIND = "partition_key";
    public static final String CLUSTERING_KEY_KIND = "clustering_key";
    

    /**
     * Appended to a set or list column's name to form the native name of the element column in its
     * child table, as the addSimpleField calls in addColumnsToTables do.
     */
    public static final String SET_PREFIX = "$SET";
    public static final String LIST_PREFIX = "$LIST";
    

    /**
     * Namespace and attribute names used when metadata is written as XML; writeNamespaces binds
     * NAMESPACE_PREFIX to NAMESPACE_URI.
     */
    public static final String NAMESPACE_URI = "http://vendor.example/cloud/native/cassandra";
    public static final String KEYSPACE_ATTR = "keyspace";
    public static final String PARENT_TABLE_ATTR = "parentTable";
    public static final String PARENT_OBJECT_ATTR = "parentObject";
    public static final String CAN_RETRIEVE_ATTR = "canRetrieve";
    public static final String NATIVE_NAME_ATTR = "nativeName";
    public static final String IS_INDEXED_ATTR = "isIndexed";
    public static final String TABLE_TYPE_ATTR = "tableType";
    public static final String PARTITION_KEY_ATTR = "partitionKey";
    public static final String TUPLE_INDEX_ATTR = "tupleIndex";
    public static final String NUM_FIELDS_IN_TUPLE_ATTR = "numFieldsInTuple";
    public static final String COMPLEX_FIELD_TYPE_ATTR = "complexFieldType";
    public static final String UDT_ELEMENT_ATTR = "udtElement";
    public static final String NESTED_TYPE_ATTR = "nestedType";

    static String NAMESPACE_PREFIX = "cass";

    CassandraConfig config;
    private ConnectionInfo connection;
    static final int FLAG_ONE = 1;
    static final int FLAG_TWO = 2;
    public static final int FLAG_THREE = 3;
    private boolean useSystemKeyspace;
    private String keyspaceName;
    /**
     * Receives every keyspace, table, column, alias and child-table registration made by
     * loadSchema and addColumnsToTables, and is passed on to each CassandraSchema.loadTables call.
     */
    NameMapper schemaCache;
    /**
     * Assigned only in prepare, so getColumnCount and getRowCount need prepare to have run first.
     */
    DataTypes columnTypes;
    
    public CassandraMetadata ( MetadataSource metadata , CassandraConfig config , ConnectionInfo connection )
    {
        super ( metadata );
        this.config = config;
        this.connection = connection;
        // The keyspace and the system-keyspace flag are read once here and used to build the name
        // mapper, so schemaCache holds the values as they were at construction.
        useSystemKeyspace = connection.usesSystemKeyspace ( );
        keyspaceName = connection.getKeyspace ( );
        schemaCache = new NameMapper ( useSystemKeyspace , this.keyspaceName );
    }

    /**
     * The ParameterList must be a CassandraSession, otherwise the cast throws ClassCastException.
     * The protocol-specific DataTypes set is in place before the base prepare runs.
     */
    @Override
    public void prepare ( ParameterList parms )
    {
        // Protocols 2, 3 and 4 select the matching DataTypes set; any other leaves columnTypes as
        // it was.
        int protocol = ( ( CassandraSession ) parms ).connection.protocol;
        
        if ( protocol == 2 )
            columnTypes = new DataTypes ( 2 );        
        else if ( protocol == 3 )
            columnTypes = new DataTypes ( 3 );
        else if ( protocol == 4 )
            columnTypes = new DataTypes ( 4 );
        
        super.prepare ( parms );
    }

    @Override
    protected void writeNamespaces ( XMLStreamWriter xmlWriter ) throws XMLStreamException
    {
        xmlWriter.writeNamespace ( NAMESPACE_PREFIX , NAMESPACE_URI );
    }

    /**
     * @return the connection information
     */
    public ConnectionInfo getConnection ( )
    {
        return connection;
    }

    @Override
    public int getColumnCount ( )
    {
        // Counts the codecs of the set chosen in prepare; getRowCount returns the same value.
        return columnTypes.codecCount ( );
    }

    /**
     * Turns a zero-based result-set column into the one-based column the other methods take. For
     * example, 0 becomes 1, which they in turn map to ALL_TYPES[0].
     */
    @Override
    public int toColumnIndex ( int rsColumn )
    {
        return rsColumn + 1;
    }
    
    /**
     * Columns here are one-based indexes into DataTypes.ALL_TYPES, one entry per type. Column 1
     * reads ALL_TYPES[0], and a column outside 1..ALL_TYPES.length throws
     * ArrayIndexOutOfBoundsException. getColumnTypeName and getColumnAlias return the same name.
     */
    @Override
    public String getColumnName ( int column )
    {
        return DataTypes.ALL_TYPES [ column - 1 ].getTypeName ( );
    }
    
    @Override
    public int getColumnType ( int column )
    {
        // The entry's type ID is converted through SqlTypeMap.of. isSigned, isSearchable,
        // getNullableFlag and getCharOctetLength all branch on this result.
        return SqlTypeMap.of ( DataTypes.ALL_TYPES [ column - 1 ].getTypeId ( ) );
    }

    @Override
    public Integer getPrecision ( int column )
    {
        return DataTypes.ALL_TYPES [ column - 1 ].getPrecision ( );
    }

    @Override
    public Integer getScale ( int column )
    {
       return DataTypes.ALL_TYPES [ column - 1 ].getScale ( );
    }

    @Override
    public String getRemarks ( int column )
    {
        return null;
    }

    /**
     * The type ID and the flags both come from the same ALL_TYPES entry. Every other combination
     * yields FALSE, never null.
     */
    @Override
    public Boolean isWritable ( int column )
    {        
        // Writable only for type ID 12 when the type's flags are not 9.
        if ( DataTypes.ALL_TYPES [ column - 1 ].getTypeId ( ) == 12 && DataTypes.ALL_TYPES [ column - 1 ].flags != 9 )
            return Boolean.TRUE;
        else
            return Boolean.FALSE;
    }
   
    @Override
    public Boolean isReadOnly ( int column )
    {
    	return Boolean.FALSE;
    }

    /**
     * Returns FALSE for the listed SQL type codes and null for every other code; it never returns
     * TRUE.
     */
    @Override
    public Boolean isSigned ( int column )
    {
        int sqlType = getColumnType ( column );

        switch ( sqlType )
        {
             case -6 :
             case 5 :
             case 4 :
             case 25 :
             case 8 :
             case 7 :
             case 3 :
                 return Boolean.FALSE;
             default :
                 return null;
        }
    }

    @Override
    public String getColumnTypeName ( int column )
    {
        return DataTypes.ALL_TYPES [ column - 1 ].getTypeName ( );
    }

    @Override
    public Integer getDisplaySize ( int column )
    {
        return DataTypes.ALL_TYPES [ column - 1 ].getDisplaySize ( );
    }

    @Override
    public Integer getPrecisionRadix ( int column )
    {
        return DataTypes.ALL_TYPES [ column - 1 ].getPrecisionRadix ( );
    }

    /**
     * Uses the same code list as isSigned, with the same FALSE-or-null outcome.
     */
    @Override
    public Boolean isSearchable ( int column )
    {
        int sqlType = getColumnType ( column );

        switch ( sqlType )
        {
            case -6 :
            case 5 :
            case 4 :
            case 25 :
            case 8 :
            case 7 :
            case 3 :
                return Boolean.FALSE;
            default :
                return null;
        }
    }

    /**
     * For the same code list as isSigned the flag is SqlTypeMap.of(10). Other codes give null
     * rather than falling back to the base class.
     */
    @Override
    public Integer getNullableFlag ( int column )
    {
        int sqlType = getColumnType ( column );

        switch ( sqlType )
        {
            case -6 :
            case 5 :
            case 4 :
            case 25 :
            case 8 :
            case 7 :
            case 3 :
                return SqlTypeMap.of ( 10 );
            default :
                return null;
        }
    }

    /**
     * Only codes -4 and 16 get the fixed value SqlTypeMap.of(2); every other code defers to the
     * base class.
     */
    @Override
    public Integer getCharOctetLength ( int column )
    {
        int sqlType = getColumnType ( column );

        switch ( sqlType )
        {
            case -4 :
            case 16 :
                return SqlTypeMap.of ( 2 );
            default :
                return super.getCharOctetLength ( column );
        }
    }

    @Override
    public Integer getOrdinalPosition ( int column )
    {
        return DataTypes.ALL_TYPES [ column - 1 ].getOrdinalPosition ( );
    }

    /**
     * Branches on the kind of the ALL_TYPES entry for the row's column index. Kind 1 takes the
     * row's precision value and kind 2 its scale value. Kind 3 returns the entry's own precision
     * without conversion, and any other kind passes 0 through SqlTypeMap.of.
     */
    @Override
    public Integer getRowPrecision ( ColumnMetadata columnMetadata )
    {
        int column = columnMetadata.getColumnIndex ( );
        int size = 0;

        switch ( DataTypes.ALL_TYPES [ column - 1 ].getKind ( ) )
        {
        case 1 :
            size = columnMetadata.getPrecisionValue ( );
            break;
        case 2 :
            size = columnMetadata.getScaleValue ( );
            break;
        case 3 :
            return DataTypes.ALL_TYPES [ column - 1 ].getPrecision ( );
        default :
            break;
        }

        return SqlTypeMap.of ( size );
    }

    /**
     * Branches on the row's own SQL type rather than on the ALL_TYPES entry. The listed codes
     * report the row's length as the scale, and all other codes give null.
     */
    @Override
    public Integer getRowScale ( ColumnMetadata columnMetadata )
    {
        int sqltype = columnMetadata.getSqlType ( );
        switch ( sqltype )
        {
        case -5 :
        case 3 :
        case 4 :
        case 8 :
        case 93 :
            return SqlTypeMap.of ( columnMetadata.getLength ( ) );
        default :
            return null;
        }
    }

    /**
     * Always a single table.
     */
    @Override
    public int getTableCount ( )
    {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getKeyName ( )
    {
        return "KEY";
    }

    /**
     * Delegates unchanged to the base class.
     */
    @Override
    public boolean readStream ( String input , InputStream stream , String message ) throws SqlException
    {
        return super.readStream ( input , stream , message );
    }

    /**
     * decodeHex looks each character up here. An uppercase digit, or any other character not in
     * this list, gives indexOf's -1 instead of a digit value.
     */
    private static final String HEX_DIGITS = "0123456789abcdef";
    
    /**
     * Reload the database schema in the driver.
     */
    @Override
    protected void loadSchema ( ParameterList parameters )
    {
        // Builds the whole schema in three passes over one statement. The keyspace rows come
        // first, then the table rows fill the tables map, then the column rows are grouped per
        // table, ordered and expanded by addColumnsToTables, and each finished keyspace becomes a
        // CassandraSchema. The parameters must be a CassandraSession, which supplies both the
        // connection and the session keyspace.
        CassandraSession session = ( CassandraSession ) parameters;
        
        // Add the Tables
        HashMap < String , TableDefinition > tables = new HashMap < String , TableDefinition > ( );
        
        // Create a list to hold the Keyspaces
        ArrayList < String > keyspaces = new ArrayList < String > ( );
        CassandraSchema schema = null;
        ArrayList < CassandraSchema > schemas = new ArrayList < CassandraSchema > ( );
        
        // Create a list of the tables to be added to create the columns metadata
        ArrayList < String > columnList = new ArrayList < String > ( );
        
        // Create a set of the columns that has to be added as metadata columns
        ArrayList < String [ ] > columnsMetadata = new ArrayList < String [ ] > ( );
        // Each accepted column row becomes one 8-slot array: keyspace, table, column, normalized
        // validator, kind, index name, index options, and a sort key in slot 7. columnInfoPrevious
        // is the last accepted row and is used to detect a change of table.
        String [ ] columnInfo = null;
        String [ ] columnInfoPrevious = null;
        TableDefinition table;
        
        // Create a counter of partition keys columns
        int partitionKeyCounter = 0;
        int clusterKeyCounter = 0;
        
        TableDefinition.FieldDefinition column = null;

        // Compared case-insensitively with each keyspace name to tell CassandraSchema whether it
        // is the session keyspace.
        String keyspace = session.getSessionOptions ( ).getKeyspaceName ( );

        // One statement serves all three queries. Each decode call reads the next field of the
        // current row in select-list order, and next moves to the following row, so the decode
        // calls must match each select list in number and order.
        AbstractStatement newStatement = AbstractStatement.create ( session.connection , null );

        ValueFactory stringFactory = newStatement.getStringFactory ( );
        ValueFactory integerFactory = newStatement.getIntegerFactory ( );
        
        // Load the keyspaces.
        int keySpaceCount = newStatement.runQuery ( "SELECT keyspace_name FROM system.schema_keyspaces" );

        // Every keyspace is registered with a null table and column and kept in keyspaces, so it
        // still gets a schema if it has no tables.
        for ( int keyspaceIndex = 0 ; keyspaceIndex < keySpaceCount ; keyspaceIndex++ )
        {
            String keyspaceName = ( String ) stringFactory.decode ( newStatement.reader );
            this.schemaCache.register ( keyspaceName , null , null );
            keyspaces.add ( keyspaceName );
            newStatement.next ( );
        }

        // Loads the tables.
        int tableRowCount = newStatement.runQuery ( "SELECT keyspace_name, columnfamily_name, comment FROM system.schema_columnfamilies" );
        String lastKeySpace = "";
        String lastTable = "";

        // Tables whose remark is "unused" are neither stored nor registered, so their column rows
        // are dropped later by the table == null check. next is called for every row either way.
        for ( int tableCounter = 0 ; tableCounter < tableRowCount ; tableCounter++ )
        {
            String keyspaceName = ( String ) stringFactory.decode ( newStatement.reader );
            
            if ( !keyspaces.contains ( keyspaceName ))
                keyspaces.add ( keyspaceName );
                        
            String tableName = ( String ) stringFactory.decode ( newStatement.reader );
            String tableRemark = ( String ) stringFactory.decode ( newStatement.reader );
            
            if ( !"unused".equals ( tableRemark ))
            {
                String qualifiedName = keyspaceName + '.' + tableName;
                
                table = tables.get ( qualifiedName );
                
                // A repeated keyspace.table pair keeps the first TableDefinition.
                if ( table == null )
                    tables.put ( qualifiedName , ( table = new TableDefinition ( keyspaceName , tableName , tableRemark ) ) );
                
                this.schemaCache.register ( keyspaceName , tableName , null );
            }             
            newStatement.next ( );
        }
        
        lastKeySpace = "";
        lastTable = "";

        // Load the columns.
        newStatement.close ( );
        tableRowCount = newStatement.runQuery ( "SELECT keyspace_name, columnfamily_name, column_name, validator, type, index_name, index_options, component_index FROM system.schema_columns" );

        for ( int tableCounter = 0 ; tableCounter < tableRowCount ; tableCounter++ )
        {               
            // A fresh array per row is needed because rows stay referenced from columnsMetadata
            // and columnInfoPrevious; reusing one array would overwrite earlier rows.
            columnInfo = new String[8];
            columnInfo[0] = ( String ) stringFactory.decode ( newStatement.reader );
         
            if ( !keyspaces.contains ( columnInfo [ 0 ]))
                keyspaces.add ( columnInfo [ 0 ]);
            
            columnInfo[1] = ( String ) stringFactory.decode ( newStatement.reader );
            columnInfo[2] = ( String ) stringFactory.decode ( newStatement.reader );
            columnInfo[3] = ( String ) stringFactory.decode ( newStatement.reader );
            // Normalizing here means every later split and prefix test sees short type names,
            // decoded UDT names and no Frozen or Reversed wrappers.
            columnInfo[3] = normalizeType(columnInfo[3]);
            columnInfo[4] = ( String ) stringFactory.decode ( newStatement.reader );
            columnInfo[5] = ( String ) stringFactory.decode ( newStatement.reader );        
            columnInfo[6] = ( String ) stringFactory.decode ( newStatement.reader );
            
            // component_index is decoded as a nullable Integer; null falls back to the "00" sort
            // key below.
            Integer compinx = ( Integer ) integerFactory.decode ( newStatement.reader );

            String tableName = columnInfo[0] + '.' + columnInfo[1]; // use "." like Cassandra

            table = tables.get ( tableName );
                                  
            // Rows with no column name, or whose table is not in tables, are skipped before
            // columnInfoPrevious, lastKeySpace or the counters change. next must still be called
            // to stay in step with the reader.
            if ( columnInfo[2] == null || columnInfo[2].length ( ) == 0 || table == null )
            {
                newStatement.next ( );
                continue;
            }
            
            // Flush the collected columns when moving to another table.
            if ( columnInfoPrevious != null && ( !columnInfo [ 0 ].equals ( columnInfoPrevious [ 0 ]) || !columnInfo [ 1 ].equals ( columnInfoPrevious [ 1 ])))
            {
                // Grouping relies on all rows of one table arriving together. This flush runs
                // before the keyspace check below, so the last table of a keyspace is complete
                // before that keyspace's schema is built.
                addColumnsToTables ( tables, columnsMetadata );
                columnsMetadata.clear ( );
                partitionKeyCounter = 0;
                clusterKeyCounter = 0;               
            }
            
            // For cases that there are multiple keyspaces
            if ( !lastKeySpace.equals ( columnInfo[0] ) )
            {                                   
                // On the first accepted row lastKeySpace is still "", so nothing is built yet. On
                // later changes the finished keyspace's table list becomes a CassandraSchema, and
                // that keyspace is removed from keyspaces so it is not built again at the end.
                if ( !lastKeySpace.equals ( "" ) )
                {
                    schema = new CassandraSchema ( this , lastKeySpace.equalsIgnoreCase ( keyspace ));
                    schema.loadTables ( lastKeySpace , columnList , tables , schemaCache );
                    schemas.add ( schema );
                    columnList.clear ( );
                    keyspaces.remove ( lastKeySpace );
                }
                
                lastKeySpace = columnInfo[0];
                lastTable = "";
            }
            
           // Add only the tables that we have in the table list.
           if ( !lastTable.equals ( columnInfo[1] ) )
           {
               columnList.add ( columnInfo[1] );
               lastTable = columnInfo[1];
           }
           
           // Takes the leading token before any parenthesis or comma. For example,
           // "MapType(Int32Type,Int32Type)" gives "MapType", while a UDT keeps its bracketed name,
           // as in "UserType[name]".
           String realType = columnInfo[3].split ( "[\\(\\),]" )[0];

           // Register the type according it's nature
           if ( "MapType".equals ( realType ) && !isComplexType ( columnInfo[3] ))
           {
               String tableTable = columnInfo [ 1 ] + "$" + columnInfo [ 2 ];
               String aliasName = columnInfo [ 1 ] + "_" + columnInfo [ 2 ];
               schemaCache.register ( columnInfo [ 0 ], tableTable, aliasName , null);
               schemaCache.register ( columnInfo [ 0 ], tableTable, aliasName , KEY_COLUMN );
               schemaCache.register ( columnInfo [ 0 ], tableTable, aliasName , VALUE_COLUMN );  
               columnList.add ( tableTable );
           }
           
           else if ( "ListType".equals ( realType ) && !isComplexType ( columnInfo[3] ))
           {
               String tableTable = columnInfo [ 1 ] + "$" + columnInfo [ 2 ];
               String aliasName = columnInfo [ 1 ] + "_" + columnInfo [ 2 ];
               schemaCache.register ( columnInfo [ 0 ], tableTable, aliasName , null);
               // A list child registers its element column under the collection's own name, plus
               // LIST_INDEX_COLUMN for the position.
               schemaCache.register ( columnInfo [ 0 ], tableTable, aliasName , columnInfo [ 2 ] );
               schemaCache.register ( columnInfo [ 0 ], tableTable, aliasName , LIST_INDEX_COLUMN );
               columnList.add ( tableTable );
            }
           
           else if ( "SetType".equals ( realType ) && !isComplexType ( columnInfo[3] ) )
           {
              String tableTable = columnInfo [ 1 ] + "$" + columnInfo [ 2 ];
              String aliasName = columnInfo [ 1 ] + "_" + columnInfo [ 2 ];
              schemaCache.register ( columnInfo [ 0 ], tableTable , aliasName , null);
              // A set child registers only its element column, named after the collection.
              schemaCache.register ( columnInfo [ 0 ], tableTable , aliasName , columnInfo [ 2 ] );
              columnList.add ( tableTable );   
           }
           
            else if ( !"TupleType".equals ( realType ) && !realType.startsWith ( "UserType" )  && !isComplexType ( columnInfo[3] ))
            {       
               // Only plain scalar columns are registered on the table here; tuple and UDT columns
               // are registered element by element in addColumnsToTables.
               schemaCache.register ( columnInfo [ 0 ], columnInfo [ 1 ], columnInfo [ 2 ] );
            }
            
            // Regular columns are appended at the end while key columns are inserted in front of
            // them, so the list always reads partition keys, then clustering keys, then regular
            // columns.
            if ( !PARTITION_KEY_KIND.equals ( columnInfo[4] ) && !CLUSTERING_KEY_KIND.equals ( columnInfo[4] ))
            {
                // Regular columns, and static and compact value ones, get an empty index and are
                // always appended after every key column.
                columnInfo[7] = "";
                columnsMetadata.add ( columnInfo );
            }
            else
            {
                // Zero-padding to two digits makes string comparison match numeric order up to 99.
                // For example, index 2 becomes "02" and sorts before "10".
                String compindex = "00"; //default for PartitionKey
                if ( compinx != null )
                {
                    compindex = compinx.toString ( );              
                    compindex = compindex.length ( ) == 1 ? "0" + compindex : compindex;
                    columnInfo[7] = compindex;
                }
                else
                    columnInfo[7] = compindex;                         
            
                // Scans the partition-key prefix and inserts before the first entry with a greater
                // sort key, so equal keys keep their arrival order. For example, with "00" and
                // "02" present, a new "01" lands at position 1 and every later entry shifts right.
                if ( PARTITION_KEY_KIND.equals ( columnInfo[4] ))
                {
                    int count = 0;
                    while ( true )
                    {
                        if ( count >= partitionKeyCounter || columnsMetadata.get ( count )[7].compareTo ( compindex ) > 0 )
                            break;                        
                        count++;
                            
                    }
                    columnsMetadata.add ( count, columnInfo );
                    partitionKeyCounter += 1;
                }
                else
                {  
                    // Clustering keys use the same insertion, but the scan covers only the region
                    // between the partition keys and the regular columns.
                    int count = partitionKeyCounter;
                    while ( true )
                    {
                        if ( count >= partitionKeyCounter + clusterKeyCounter || columnsMetadata.get ( count )[7].compareTo ( compindex ) > 0 )
                            break;                        
                        count++;                   
                    }
                    columnsMetadata.add (count, columnInfo );
                    clusterKeyCounter += 1;
                   
                }
            }         
            // Only accepted rows reach this point, so skipped rows never count as a table change.
            columnInfoPrevious = columnInfo;
            newStatement.next ( );
        }
        
        // The last table's columns are never followed by a table change, so they are flushed here.
        addColumnsToTables ( tables , columnsMetadata );
        newStatement.close ( );
        
        // The keyspace of the last accepted row is still pending, so its schema is built here and
        // the keyspace is dropped from keyspaces.
        schema = new CassandraSchema ( this , lastKeySpace.equalsIgnoreCase ( keyspace ));
        schema.loadTables ( lastKeySpace , columnList , tables , schemaCache );
        
        schemas.add ( schema );
        
        keyspaces.remove ( lastKeySpace );
        
        // Any keyspace left was seen in the keyspace or table rows but had no accepted column row;
        // it still gets a schema, built with the shared empty column list.
        for ( String keyspaceName : keyspaces )
        {
            schema = new CassandraSchema ( this , keyspaceName.equalsIgnoreCase ( keyspace ));
            schema.loadTables ( keyspaceName , emptyColumns , tables , schemaCache );
            schemas.add ( schema );
        }
        
        setSchemas ( schemas );
    }
    
    /**
     * Fixed column names used in map and list child tables; the suffixes below form the native
     * names of the generated columns.
     */
    static final String KEY_COLUMN = "keycol";
    static final String VALUE_COLUMN = "valuecol";
    static String LIST_INDEX_COLUMN = "current_list_index";
    public static final String LIST_ID_SUFFIX = "$LISTID";
    public static final String MAP_KEY_SUFFIX = "$MAPKEY";
    public static final String MAP_VALUE_SUFFIX = "$MAPVALUE";

    /**
     * Turns the ordered rows of one table into fields of its TableDefinition, found from the first
     * row's keyspace and table; an empty list returns at once. Scalar-element maps, lists and sets
     * become child tables, and tuples and UDTs are flattened into one column per element. Complex
     * nesting becomes a single nested field, and anything else a plain field.
     */
    private final void addColumnsToTables ( HashMap < String , TableDefinition > tables , ArrayList < String [ ] > columnsInfo )
    {       
        if ( columnsInfo.isEmpty ( ))
            return;
        
        TableDefinition table = tables.get ( columnsInfo.get ( 0 ) [ 0 ] + '.' + columnsInfo.get ( 0 ) [ 1 ] );
        
        for ( String [ ] tableInfo : columnsInfo ) 
        {                                    
            if ( null != table )
            {                                
                String cat = tableInfo [ 0 ];
                String tab = tableInfo [ 1 ];
                String nam = tableInfo [ 2 ];
                String typ = tableInfo [ 3 ];
                String rtyp = tableInfo [ 3 ];
                
                // Splits on parentheses and commas. For "MapType(Int32Type,Int32Type)", ins is
                // MapType, Int32Type, Int32Type, so ins[1] and ins[2] are the key and value types;
                // rtyp0 then drops anything up to the last '.'.
                String [ ] ins = typ.split ( "[\\(\\),]" );
                String rtyp0 = ins [ 0 ];
                
                rtyp0 = rtyp0.substring ( rtyp0.lastIndexOf ( '.' ) + 1  );
                
                // Tested first, so a collection, tuple or UDT containing another complex type is
                // stored as one field carrying its full type text.
                if ( isComplexType ( rtyp ))
                {
                    // A partition key column is flagged as primary key, and partition and
                    // clustering keys are both non-nullable; the later branches repeat this rule.
                    boolean isPrimaryKey = tableInfo [ 4 ].equals ( "partition_key" );                   
                    boolean isKeyNotNullable = isPrimaryKey || tableInfo [ 4 ].equals ( "clustering_key" );
                                    
                    // Add a referent accessor to a column with required data type.
                    schemaCache.register ( cat , tab , nam );
                    table.addNestedField ( nam , rtyp , tableInfo [ 5 ] , isKeyNotNullable , isPrimaryKey , nam );
                }
                // Add a table when type is a map.
                else if ( "MapType".equals ( rtyp0 ))
                {
                    String tableTable = tab +  "$" + nam;
                     
                    // Register and add a table with the map name, and prepare to add referent columns using the primary key
                    // of the main table.
                    String tname = schemaCache.register ( cat, tableTable );
                    TableDefinition table2 = new TableDefinition ( table, tname , nam, TableDefinition.KIND_MAP );                    
 
                    // Copies the parent's leading key fields as table_field columns. The loop
                    // stops at the first non-key field, relying on loadSchema having put the key
                    // columns first.
                    for (TableDefinition.FieldDefinition f : table.fields )
                    {
                        if ( f.isKey )
                        {
                            String aliasName = tab + "_" + f.name;
                            schemaCache.register ( cat , tableTable , aliasName );
                            table2.addCopiedField ( aliasName , f );
                        }
                        else
                            break;              
                    }
                   
                    tables.put ( cat + '.' + tname , table2 );

                    boolean keysIndexed = false;
                    boolean valuesIndexed = false;

                    // The index options decide which side the index name applies to: "_keys" marks
                    // the key column as indexed and "_values" the value column. With null options
                    // neither is indexed.
                    if ( tableInfo [ 6 ] != null )
                    {
                       keysIndexed = tableInfo [ 6 ].contains ( "_keys" );
                       valuesIndexed = tableInfo [ 6 ].contains ( "_values" );
                    }
                  
                    // In the child table the map key is a key column and the value is not.
                    table2.addSimpleField ( KEY_COLUMN, ins [ 1 ], keysIndexed ? tableInfo [ 5 ] : null, true, false, nam + MAP_KEY_SUFFIX );
                    table2.addSimpleField ( VALUE_COLUMN, ins [ 2 ], valuesIndexed ? tableInfo [ 5 ] : null, false, false, nam + MAP_VALUE_SUFFIX );
                }
                // Add a table when type is a list.
                else if ( "ListType".equals ( rtyp0 ) )
                {
                    String tableTable = tab +  "$" + nam;
                     
                    // Register and add a table with the list name, and prepare to add referent columns using the primary key
                    // of the main table.
                    String tname = schemaCache.register ( cat, tableTable);
                    TableDefinition table2 = new TableDefinition ( table, tname , nam, TableDefinition.KIND_LIST );                    
 
                    for (TableDefinition.FieldDefinition f : table.fields )
                    {
                        if ( f.isKey )
                        {
                            String aliasName = tab + "_" + f.name;
                            schemaCache.register ( cat, tableTable, aliasName );
                            table2.addCopiedField ( aliasName , f );
                        }
                        else
                            break;              
                    }
                   
                    tables.put ( cat + '.' + tname , table2 );
                    // The element column reuses the collection's name and index name.
                    // LIST_INDEX_COLUMN is an Int32Type key column holding the element's position.
                    table2.addSimpleField ( nam, ins [ 1 ], tableInfo [ 5 ], true, false, nam +LIST_PREFIX);
                    table2.addSimpleField ( LIST_INDEX_COLUMN, "Int32Type", null, true, false, nam + LIST_ID_SUFFIX );
                }
                 // Add a table when type is a set.
                else if ( "SetType".equals ( rtyp0 ) )
                {
                    String tableTable = tab +  "$" + nam;
                     
                    // Register and add a table with the set name, and prepare to add referent columns using the primary key
                    // of the main table.
                    String tname = schemaCache.register ( cat, tableTable);
                    TableDefinition table2 = new TableDefinition ( table, tname , nam, TableDefinition.KIND_SET );                    
 
                    for (TableDefinition.FieldDefinition f : table.fields )
                    {
                        if ( f.isKey )
                        {
                            String aliasName = tab + "_" + f.name;
                            schemaCache.register ( cat, tableTable, aliasName );
                            table2.addCopiedField ( aliasName , f );
                        }
                        else
                            break;              
                    }
                   
                    tables.put ( cat + '.' + tname , table2 );
                    // A set child holds a single element column, which is its key.
                    table2.addSimpleField ( nam, ins [ 1 ], tableInfo [ 5 ], true, false, nam + SET_PREFIX );
                }
                // Add one column per element when type is a tuple.
                else if ( "TupleType".equals ( rtyp0 ))
                {                 
                    boolean isPrimaryKey = tableInfo [ 4 ].equals ( "partition_key" );                   
                    boolean isKeyNotNullable = isPrimaryKey || tableInfo [ 4 ].equals ( "clustering_key" );
                    
                    // Adds one column per element, named column_1, column_2 and so on. For
                    // example, "TupleType(Int32Type,Int32Type)" gives two columns, each told its
                    // position i and the total of 2.
                    for ( int i = 1 ; i < ins.length ; i++ )
                    {
                        String columnName = nam + '_' + i;                       
                        
                        schemaCache.register ( cat , tab , columnName );
                        table.addTupleField ( columnName , ins [ i ] , tableInfo [ 5 ] , isKeyNotNullable , isPrimaryKey , nam, i, ins.length - 1 );                        
                    }
                }
                // Add one column per field when type is a UDT
                else if ( rtyp0.startsWith ( "UserType["))
                {
                    boolean isPrimaryKey = tableInfo [ 4 ].equals ( "partition_key" );                   
                    boolean isKeyNotNullable = isPrimaryKey || tableInfo [ 4 ].equals ( "clustering_key" );
                    
                    // Tokens after the first are the name:type pairs produced by parseUserType. A
                    // UDT field f becomes the column column_f, and a token without a colon is
                    // skipped.
                    for ( int i = 1 ; i < ins.length ; i++ )
                    {
                        String iadd = ins [ i ];
                        int colon =  iadd.indexOf ( ':' );
                        
                        if ( colon >= 0 )
                        {                  
                            String elementName = iadd.substring ( 0 , colon );
                            String columnName = nam + '_' + elementName;  
                            schemaCache.register ( cat , tab , columnName );
                            table.addUdtField ( columnName , iadd.substring ( colon + 1 ) , tableInfo [ 5 ] , isKeyNotNullable , isPrimaryKey , elementName, nam );
                        }
                    }
                } 
                else
                {             
                    boolean isPrimaryKey = tableInfo [ 4 ].equals ( "partition_key" );                   
                    boolean isKeyNotNullable = isPrimaryKey || tableInfo [ 4 ].equals ( "clustering_key" );
                     
                    
                    // Plain columns keep only the short type name.
                    table.addField ( nam, rtyp0, tableInfo [ 5 ], isKeyNotNullable, isPrimaryKey, nam );   
                }
            }
        }
    }
 
    /**
     * Strips the two fragments of the marshal package prefix wherever they occur. If the text has
     * a parenthesis, it then rewrites the text with a TypeCursor according to the leading keyword;
     * the numbers passed are those keywords' lengths, such as 7 for SetType or MapType and 12 for
     * ReversedType. Text without a parenthesis, or with another leading word, comes back with the
     * stripping only.
     */
    private final String normalizeType ( String abbreviatedTypeInfo )
    {
        String param = "org.apa";
        String type = "che.cassandra.db.marshal.";

        abbreviatedTypeInfo = abbreviatedTypeInfo.replace ( param , "" );
        abbreviatedTypeInfo = abbreviatedTypeInfo.replace ( type , "" );

        TypeCursor cursor = null;

        if ( -1 != abbreviatedTypeInfo.indexOf ( '(' ))
        {
            if ( abbreviatedTypeInfo.startsWith ( "UserType" ))
            {
                cursor = new TypeCursor ( abbreviatedTypeInfo , 0 , 8 );
                parseUserType ( cursor );
            }
            else if ( abbreviatedTypeInfo.startsWith ( "SetType" ) ||  abbreviatedTypeInfo.startsWith ( "MapType" ))
            {
                cursor = new TypeCursor ( abbreviatedTypeInfo , 0 , 7 );
                parseNestedType ( cursor );
            }
            else if ( abbreviatedTypeInfo.startsWith ( "ListType" ))
            {
                cursor = new TypeCursor ( abbreviatedTypeInfo , 0 , 8 );
                parseNestedType ( cursor );
            }
            else if ( abbreviatedTypeInfo.startsWith ( "TupleType" ))
            {
                cursor = new TypeCursor ( abbreviatedTypeInfo , 0 , 9 );
                parseNestedType ( cursor );
            }
            else if ( abbreviatedTypeInfo.startsWith ( "FrozenType" ))
            {
                cursor = new TypeCursor ( abbreviatedTypeInfo , 0 , 10 );
                parseFrozenType ( cursor );
            }
            else if ( abbreviatedTypeInfo.startsWith ( "ReversedType" ))
            {
                cursor = new TypeCursor ( abbreviatedTypeInfo , 0 , 12 );
                parseFrozenType ( cursor );
            }

            // cursor.text now holds the rewritten form.
            if ( cursor != null )
                abbreviatedTypeInfo = cursor.text;

        }

        return abbreviatedTypeInfo;
    }

    /**
     * Shared parse state. text is rewritten in place as wrappers are removed and names decoded,
     * and position indexes into the current text. tokenLength is the length of the keyword at
     * position, and the caller sets it before each parse call.
     */
    class TypeCursor
    {
        TypeCursor ( String text , int position , int length )
        {
            this.text = text;
            this.position = position;
            this.tokenLength = length;
        }

        String text;

        int position;

        int tokenLength;

        int depth;
    }

    /**
     * Rewrites a UserType so its first argument is dropped and its second, hex-encoded argument
     * becomes a bracketed name: UserType(a,hex,...) becomes UserType[name](...). Each following
     * argument is a hex field name, a colon and a type. The field name is decoded in place, the
     * type is parsed recursively or skipped, and position ends just past the closing parenthesis.
     */
    final void parseUserType ( TypeCursor cursor )
    {
        cursor.position += cursor.tokenLength + 1;
        String text = cursor.text;
        int first = text.indexOf ( ',' , cursor.position ) + 1;
        int next = text.indexOf ( ',' , first );

        String realName = decodeHex ( cursor.text.substring ( first , next ));
        cursor.text = text.substring ( 0 , cursor.position - 1 ) + '[' + realName + "](" + text.substring ( next + 1 );
        // After this step position sits on the '(' that follows the bracketed name, since
        // "UserType[" takes the first nine characters.
        cursor.position += realName.length ( ) + 1;

        // Get the type inside the parenthesis

        do
        {
            ++cursor.position;
            String encodedname = cursor.text;

            int end = cursor.text.indexOf ( ':' , cursor.position );
            String hexString = cursor.text.substring ( cursor.position  , end );
            realName = decodeHex ( hexString );

            // Decoding changes the text length, so position is advanced by the decoded length plus
            // one to skip the ':'. Only the name at position is replaced.
            cursor.text = cursor.text.substring ( 0 , cursor.position ) + realName + cursor.text.substring ( end );

            cursor.position += realName.length ( ) + 1;
            int begin = cursor.position;

            // Find the next type in the parenthesis
            boolean recycle;

            if ( cursor.text.startsWith ( "MapType" , begin ) || cursor.text.startsWith ( "SetType" , begin ))
            {
                cursor.tokenLength = 7;
                recycle = false;
                parseNestedType ( cursor );
            }
            else if ( cursor.text.startsWith ( "ListType" , begin ))
            {
                recycle = false;
                cursor.tokenLength = 8;
                parseNestedType ( cursor );
            }
            else if ( cursor.text.startsWith ( "TupleType" , begin ))
            {
                recycle = false;
                cursor.tokenLength = 9;
                parseNestedType ( cursor );
            }
            else if ( cursor.text.startsWith ( "FrozenType" , begin ))
            {
                recycle = false;
                cursor.tokenLength = 10;
                parseFrozenType ( cursor );
            }
            else if ( cursor.text.startsWith ( "ReversedType" , begin ))
            {
                recycle = false;
                cursor.tokenLength = 12;
                parseFrozenType ( cursor );
            }
            else if ( cursor.text.startsWith ( "UserType" , begin ))
            {
                recycle = false;
                cursor.tokenLength = 8;
                parseUserType ( cursor );
            }
            else
            {
                recycle = true;
            }

            if ( recycle )
            {
                // A scalar type ends at the first "Type" after its start. Position moves past it,
                // onto the ',' that continues the loop or the closing ')'.
                cursor.position = cursor.text.indexOf ( "Type" , begin ) + 4;
            }
        }
        while ( cursor.text.charAt ( cursor.position ) == ',' );

        // Move position to next type in parenthesis
        ++cursor.position;
    }

    /**
     * Walks the comma-separated arguments of a Set, Map, List or Tuple type, recursing into nested
     * types and skipping scalars, and leaves position just after the closing parenthesis. The text
     * changes only where nested Frozen, Reversed or UserType parts are rewritten. For
     * "MapType(Int32Type,Int32Type)", position 7 is the '(', the scalars end at 17 and 27, and
     * position ends at 28, the end of the text.
     */
    final void parseNestedType ( TypeCursor cursor )
    {
        cursor.position += cursor.tokenLength;
        do
        {
            ++cursor.position;
            int begin = cursor.position;
            // text is taken before any recursion, but only the scalar branch reads it afterwards,
            // in a pass where no rewrite has happened.
            String text = cursor.text;

            boolean recycle;

            if ( text.startsWith ( "MapType" , begin ) || text.startsWith ( "SetType" , begin ))
            {
                recycle = false;
                cursor.tokenLength = 7;
                parseNestedType ( cursor );
            }
            else if ( text.startsWith ( "ListType" , begin ))
            {
                recycle = false;
                cursor.tokenLength = 8;
                parseNestedType ( cursor );
            }
            else if ( text.startsWith ( "TupleType" , begin ))
            {
                recycle = false;
                cursor.tokenLength = 9;
                parseNestedType ( cursor );
            }
            else if ( text.startsWith ( "FrozenType" , begin ))
            {
                recycle = false;
                cursor.tokenLength = 10;
                parseFrozenType ( cursor );
            }
            else if ( text.startsWith ( "ReversedType" , begin ))
            {
                recycle = false;
                cursor.tokenLength = 12;
                parseFrozenType ( cursor );
            }
            else if ( text.startsWith ( "UserType" , begin ))
            {
                recycle = false;
                cursor.tokenLength = 8;
                parseUserType ( cursor );
            }
            else
            {
                recycle = true;
            }

            if ( recycle )
            {
                cursor.position = text.indexOf ( "Type" , begin ) + 4;
            }

        }
        while ( cursor.text.charAt ( cursor.position ) == ',' );

        ++cursor.position;
    }

    /**
     * Removes a FrozenType( or ReversedType( wrapper and its matching ')' while parsing what it
     * wrapped. "FrozenType(Int32Type)" becomes "Int32Type" with position 9, just after it, and
     * "FrozenType(ListType(Int32Type))" becomes "ListType(Int32Type)".
     */
    final void parseFrozenType ( TypeCursor cursor )
    {
        String text = cursor.text;
        int begin = cursor.position;
        // Adding one makes the removed span include the '(' after the keyword.
        ++cursor.tokenLength;
        cursor.text = text.substring ( 0 , begin ) + text.substring ( begin + cursor.tokenLength );
        text = cursor.text;
        {
            boolean recycle;

            if ( text.startsWith ( "MapType" , begin ) || text.startsWith ( "SetType" , begin ))
            {
                recycle = false;
                cursor.tokenLength = 7;
                parseNestedType ( cursor );
            }
            else if ( text.startsWith ( "ListType" , begin ))
            {
                recycle = false;
                cursor.tokenLength = 8;
                parseNestedType ( cursor );
            }

            else if ( text.startsWith ( "TupleType" , begin ))
            {
                recycle = false;
                cursor.tokenLength = 9;
                parseNestedType ( cursor );
            }
            else if ( text.startsWith ( "FrozenType" , begin ))
            {
                recycle = false;
                cursor.tokenLength = 10;
                parseFrozenType ( cursor );
            }
            else if ( text.startsWith ( "ReversedType" , begin ))
            {
                recycle = false;
                cursor.tokenLength = 12;
                parseFrozenType ( cursor );
            }
            else if ( text.startsWith ( "UserType" , begin ))
            {
                recycle = false;
                cursor.tokenLength = 8;
                parseUserType ( cursor );
            }
            else
            {
                recycle = true;
            }

            if ( recycle )
            {
                // For a scalar, the wrapper's ')' is the first one after it; after a nested parse,
                // position already sits on that ')'.
                cursor.position = text.indexOf ( ')' , cursor.position );
            }

            // Deletes the character at position, the wrapper's ')', which leaves position just
            // past the unwrapped type.
            cursor.text = cursor.text.substring ( 0 , cursor.position ) + cursor.text.substring ( cursor.position + 1 );
        }
    }
   
    /**
     * Each pair of lowercase hex digits becomes one byte of the UTF-8 name. For example, "4142"
     * becomes "AB".
     * The input is expected to have even length.
     */
    static String decodeHex ( String string )
    {
        int length = string.length ( );
        byte [ ] bytes = new byte [ length / 2 ];

        for ( int ch = 0 ; ch < length ; )
        {
            // For each pair, the first digit gives the high four bits and the second the low four.
            // An odd length makes charAt(ch + 1) throw StringIndexOutOfBoundsException at the last
            // character.
            int add = ( HEX_DIGITS.indexOf ( string.charAt ( ch )) << 4 ) | ( HEX_DIGITS.indexOf ( string.charAt ( ch + 1 )));
            bytes [ ch / 2 ] = ( byte ) add;
            ch += 2;
        }
        // The bytes are the UTF-8 form of the name.
        return new String ( bytes , java.nio.charset.StandardCharsets.UTF_8 );
    }

    @Override
    public String getUrl ( )
    {
        // Delegates to the connection's URL.
        return connection.getUrl ( );
    }

    @Override
    public String getDriverName ( )
    {
        return CassandraConfig.DRIVER_NAME;
    }
    
    /**
     * Batches are reported as unsupported.
     */
    @Override
    public boolean supportsBatch () { return false; }
    
    @Override
    public String getColumnAlias ( int column )
    {
        return DataTypes.ALL_TYPES [ column - 1 ].getTypeName ( );
    }

    @Override
    public int getRowCount ( )
    {
        // Same count as getColumnCount, so prepare must have run first.
        return columnTypes.codecCount ( );
    }
    
    @Override
    protected SchemaMetadata newSchema ( )
    {
        // A schema made here is never marked as the session keyspace.
        return new CassandraSchema ( this, false );
    }
    
    /**
     * True when a Tuple, User, Map, Set or List keyword appears from index 7 on, that is, nested
     * inside the leading type. "ListType(TupleType(Int32Type,Int32Type))" is complex, while
     * "MapType(Int32Type,Int32Type)" and a top-level tuple of scalars are not.
     */
    private final boolean isComplexType ( String abbreviatedTypeInfo )
    {       
        return -1 != abbreviatedTypeInfo.indexOf ( "TupleType" , 7 ) || -1 != abbreviatedTypeInfo.indexOf ( "UserType" , 7 ) ||  
                -1 != abbreviatedTypeInfo.indexOf ( "MapType" , 7 ) || -1 != abbreviatedTypeInfo.indexOf ( "SetType" , 7 ) || -1 != abbreviatedTypeInfo.indexOf ( "ListType" , 7 );
    }
}
