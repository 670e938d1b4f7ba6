/*
 * Translates SQL column definitions into a Salesforce metadata CustomField, and writes stored
 * column metadata back out as SQL text. parseColumnDefinition handles a table definition: a type
 * name, an optional size, then NULL, NOT NULL, EXT_ID, DEFAULT and START WITH.
 * parseAlterColumnDefinition handles the alter form, with LOOKUP or MASTERDETAIL plus a parent
 * table, and REQUIRED, UNIQUE and EXT_ID. Both parsers read options up to a comma, a closing
 * parenthesis or an empty token, then push that token back for the caller. The static FieldType
 * tests decide size, scale, required and uniqueness rules for both parsing and writing. After
 * parsing, linkReference, applyUnique and fixupLookup further adjust the same customField, sqlType
 * and parentMetadata.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.adapter.AdapterConnection;
import com.ibm.fluidquery.sforcecloud.adapter.ErrorUtil;
import com.ibm.fluidquery.sforcecloud.adapter.TypeSpec;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.FilterMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.ReferenceMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.TableMetadata;
import com.ibm.fluidquery.sforcecloud.error.ErrorFactory;
import com.ibm.fluidquery.sforcecloud.error.SforceException;
import com.ibm.fluidquery.sforcecloud.sql.LiteralParser;
import com.ibm.fluidquery.sforcecloud.sql.SqlLiteral;
import com.ibm.fluidquery.sforcecloud.sql.SqlTokenizer;
import com.sforce.soap._2006._04.metadata.CustomField;
import com.sforce.soap._2006._04.metadata.EncryptedFieldMaskChar;
import com.sforce.soap._2006._04.metadata.EncryptedFieldMaskType;
import com.sforce.soap._2006._04.metadata.FieldType;

import java.util.HashMap;

/**
 * Builds a Salesforce custom field from a column definition and writes
 * column definitions back as SQL.
 */

class SforceFieldDefinition extends TypeSpec
{
    /**
     * Hides a field of the same name in the supertype, which is why the hiding warning is
     * suppressed.
     */
    @SuppressWarnings("hiding")
    static String                   revision                              = "$Revision: #2 $";

    /**
     * Option words read by parseAlterColumnDefinition and written by appendAlterColumnSql;
     * appendConstraintSql also writes the UNIQUE word as a table constraint.
     */
    private static final String     requiredKeyword                       = "REQUIRED";
    private static final String     uniqueKeyword                         = "UNIQUE";
    /**
     * Cardinality words that follow type 20 in an alter definition; appendAlterColumnSql writes
     * MASTERDETAIL for a non-nullable lookup and LOOKUP otherwise.
     */
    private static final String     masterDetailKeyword                   = "MASTERDETAIL";
    private static final String     lookupKeyword                         = "LOOKUP";

    /**
     * SQL type words accepted by parseColumnDefinition, which translates them through
     * TYPE_NAME_MAP before looking up the type code.
     */
    private static final String     booleanKeyword                        = "BOOLEAN";
    private static final String     decimalKeyword                        = "DECIMAL";
    private static final String     integerKeyword                        = "INTEGER";
    private static final String     varcharIgnoreCaseKeyword              = "VARCHAR_IGNORECASE";
    private static final String     varcharKeyword                        = "VARCHAR";
    
    /**
     * Largest numeric precision; linkReference also treats a TEXT field of exactly this length as
     * a reference column awaiting its parent.
     */
    final static int                MAX_PRECISION                         = 18;
    /**
     * Same value as MAX_PRECISION, so a field that fixupLookup turns into text has the TEXT length
     * that linkReference checks for.
     */
    final static int                MAX_LOOKUP_LENGTH                     = 18;
    /**
     * Size caps applied by maxLength; a VARCHAR wider than MAX_TEXT_LENGTH is promoted to
     * LONG_TEXT_AREA in parseColumnDefinition instead of failing.
     */
    final static int                MAX_TEXT_LENGTH                       = 255;
    final static int                MAX_ENCRYPTED_TEXT_LENGTH             = 175;
    /**
     * Long text sizes must lie in MIN_LONG_TEXT_LENGTH..MAX_LONG_TEXT_LENGTH inclusive, so
     * VARCHAR(256) is accepted as a long text area while VARCHAR(40000) fails with error 254.
     */
    final static int                MAX_LONG_TEXT_LENGTH                  = 32768;
    final static int                MIN_LONG_TEXT_LENGTH                  = 256;
    
    /**
     * Keys are matched against the exact token, so only these spellings are translated; both
     * VARCHAR words map to the same name, and the difference survives only through the
     * varCharString flag in parseColumnDefinition.
     */
    private final static HashMap<String, String> TYPE_NAME_MAP;
    static {
        TYPE_NAME_MAP = new HashMap<String, String>();
        TYPE_NAME_MAP.put(booleanKeyword, "CHECKBOX");
        TYPE_NAME_MAP.put(decimalKeyword, "NUMBER");
        TYPE_NAME_MAP.put(integerKeyword, "INT");
        TYPE_NAME_MAP.put(varcharIgnoreCaseKeyword, "TEXT");
        TYPE_NAME_MAP.put(varcharKeyword, "TEXT");
    }

    /**
     * Built up by a parse method and later changed by linkReference, applyUnique and fixupLookup;
     * each definition holds its own field.
     */
    private CustomField             customField                           = new CustomField();
    /**
     * Code from SforceTypeMap.TYPE_CODES chosen during parsing; fixupLookup can change it from 20
     * to 21.
     */
    private int                     sqlType;
    /**
     * Set by the parse methods; linkReference derives the relationship name from it, so a parse
     * has to run first.
     */
    private String                  objectName;
    /**
     * These three flags come from the table metadata, looked up by the upper-cased column name
     * during parsing.
     */
    boolean                         foreignKey;
    boolean                         autoNumber;
    boolean                         primaryKey;
    /**
     * Stays null until linkReference runs; fixupLookup uses null to recognize a reference column
     * that has no parent.
     */
    private FilterMetadata          parentMetadata;

    final CustomField getCustomField()
    {
        return this.customField;
    }

    /**
     * PERCENT, NUMBER and CURRENCY take a precision and a scale.
     */
    private static boolean isNumeric(FieldType type)
    {
        if (type == FieldType.PERCENT || type == FieldType.NUMBER || type == FieldType.CURRENCY)
            return true;
        else
            return false;
    }

    /**
     * Text kinds whose length is given in parentheses and stored with setLength.
     */
    private static boolean isTextual(FieldType type)
    {
        if (type == FieldType.TEXT || type == FieldType.ENCRYPTED_TEXT || type == FieldType.LONG_TEXT_AREA || type == FieldType.HTML)
            return true;
        else
            return false;
    }

    /**
     * LONG_TEXT_AREA and HTML cannot be required, unique or external IDs, and their size must be
     * at least MIN_LONG_TEXT_LENGTH.
     */
    private static boolean isLongText(FieldType type)
    {
        if (type == FieldType.LONG_TEXT_AREA || type == FieldType.HTML)
            return true;
        else
            return false;
    }

    /**
     * True for types that accept a size in parentheses; other types, such as CHECKBOX, reject "("
     * during parsing.
     */
    private static boolean isSizedType(FieldType type)
    {
        if (isNumeric(type))
            return true;
        else
            if (isTextual(type))
                return true;
            else
                return false;
    }

    /**
     * Only numeric types accept a second, scale value after the comma.
     */
    private static boolean hasScale(FieldType type)
    {
        if (isNumeric(type))
            return true;
        else
            return false;
    }

    /**
     * Gives the same result as isSizedType; the parsers use it when no "(" follows, so a type for
     * which it is true fails with error 253 when its size is left out.
     */
    private static boolean hasSizeOrScale(FieldType type)
    {
        if (isNumeric(type))
            return true;
        else
            if (isTextual(type))
                return true;
            else
                return false;
    }

    /**
     * A reference states its required state by being MASTER_DETAIL rather than LOOKUP, so it is
     * excluded here together with long text, CHECKBOX and AUTO_NUMBER.
     */
    private static boolean isRequirable(FieldType type)
    {
        if (    isLongText(type)

             || type == FieldType.CHECKBOX

             || type == FieldType.AUTO_NUMBER

             || type == FieldType.MASTER_DETAIL

             || type == FieldType.LOOKUP
        )
            return false;
        return true;
    }

    /**
     * Only long text types refuse UNIQUE; a null type passes because only comparisons are made.
     */
    private static boolean supportsUnique(FieldType type)
    {
        if (isLongText(type))
            return false;
        return true;
    }

    private static boolean supportsExternalId(FieldType type)
    {
        if (isLongText(type))
            return false;
        else
            return true;
    }

    /**
     * Returns the largest size allowed in parentheses, or 0 for a type without one: for example
     * NUMBER gives 18, TEXT 255, ENCRYPTED_TEXT 175 and HTML 32768.
     */
    private static int maxLength(FieldType type)
    {
        int maxLength = 0;
        if (isNumeric(type))
            maxLength = MAX_PRECISION;
        else
            if (type == FieldType.TEXT)
                maxLength = MAX_TEXT_LENGTH;
            else
                if (type == FieldType.ENCRYPTED_TEXT)
                    maxLength = MAX_ENCRYPTED_TEXT_LENGTH;
                else
                    if (isLongText(type))
                        maxLength = MAX_LONG_TEXT_LENGTH;

        return maxLength;
    }

    /**
     * Expects connection to be an SforceAdapter and metadata to hold SforceTableMetadata, since
     * both are cast without a check; reads tokens from the type name up to, but not past, the
     * delimiter that ends the column.
     */
    @Override
    public void parseColumnDefinition(
    	final AdapterConnection connection
    ,	final FilterMetadata metadata
    , 	final String columnName
    , 	final SqlTokenizer parser
    ) throws SforceException
    {
        SforceAdapter adapter = (SforceAdapter)connection;
        SforceTableMetadata sforceMetadata = (SforceTableMetadata)metadata.getAdapterMetadata();

        //  ---------------
        //  Set object name
        //  ---------------
        
        String namespace = adapter.getOrganizationNamespace();
        if ( (namespace != null) && (namespace.length() > 0) )
        {
            // With a namespace the object name becomes "<key>__<object>".
            // parseAlterColumnDefinition uses the unprefixed name.
            this.objectName = namespace + "__" + metadata.getObjectName();
        }
        else { this.objectName = metadata.getObjectName(); }

        // Key flags are looked up with the upper-cased name, while the label and full name keep
        // the spelling the caller gave.
        String tempColumnName = columnName.toUpperCase();
        this.autoNumber = sforceMetadata.isAutoNumberColumn(tempColumnName);
        this.foreignKey = sforceMetadata.isForeignKeyColumn(tempColumnName);
        this.primaryKey = sforceMetadata.isPrimaryKeyColumn(tempColumnName);


        //  ----------------------------------
        //  Set the column name and label name
        //  ----------------------------------

        customField.setLabel(columnName);
        // For example, object Invoice and column Amount give the full name Invoice.Amount__c.
        customField.setFullName(this.objectName + "." + columnName + "__c");
        setColumnName(columnName);

        int maxPrecision = 0;
        int maxScale = 0;
        boolean fixedPrecision = false;
        
        // The original token is kept for error messages, because tokenString may be rewritten
        // through TYPE_NAME_MAP.
        String tokenString = parser.nextToken();
        String originalString = tokenString;
        
        boolean varCharString = false;
        
        // For example, VARCHAR becomes TEXT and sets varCharString, so VARCHAR(1000) can be
        // promoted to a long text area later; a name not in the map is looked up as written and is
        // never promoted.
        if ( (TYPE_NAME_MAP.containsKey(tokenString)) )
        {
            tokenString = TYPE_NAME_MAP.get(tokenString);
            
            if ( (originalString.equals(varcharKeyword)) || (originalString.equals(varcharIgnoreCaseKeyword)) )
            {
                varCharString = true;
            }
        }
    
        //  ---------------------
        //  Check the column type
        //  ---------------------
        
        Integer numType = SforceTypeMap.TYPE_CODES.get(tokenString);
        
        // An unknown type name fails with error 515, carrying the name as the user wrote it.
        if (numType == null) { throw ErrorUtil.adapterError(515, originalString); }

        this.sqlType= numType.intValue();

        // Type 13 has a fixed precision of 9 that cannot be given in parentheses
        if (this.sqlType == 13)
        {
            fixedPrecision = true;
            maxPrecision = 9;
        }

        // toFieldType returns null for codes without a direct field type; only codes 20 and 12 are
        // handled in that case, and every other null fails with 515.
        FieldType fieldType = SforceTypeMap.toFieldType(this.sqlType);

        if (fieldType == null)
        {
            // Type 20 is a reference to another object
            if (this.sqlType == 20) { fieldType = FieldType.LOOKUP; }

            else
            {
                // Type 12 is only allowed for the primary key column
                if (this.sqlType == 12)
                {
                    // Code 12 is rejected on any column the table metadata does not mark as its
                    // primary key, and the error names the key column that is expected.
                    if (this.primaryKey == false) { throw adapter.errors.notPrimaryKeyColumn(sforceMetadata.getPrimaryKeyName()); }

                    // PRIMARY KEY is optional here; after it only a comma or closing parenthesis
                    // may follow.
                    if (parser.accept("PRIMARY")) { parser.expect("KEY"); }

                    tokenString= parser.nextToken();

                    if ( (!tokenString.equals(",")) && (! tokenString.equals(")")) )
                    { throw ErrorFactory.createWithArgument(11, tokenString); }

                    // The delimiter is pushed back for the caller, and the method returns before
                    // any type is set on customField, leaving only its label and full name.
                    parser.pushBack();
                    return;
                }
                else { throw ErrorUtil.adapterError(515, originalString); }
            }
        }


        //  --------------------------------------------------
        //  If the token is "(" extract the precision and/or scale and destination data type
        //  --------------------------------------------------

        if (parser.accept("(") == true) 
        { 
        	// Parentheses are rejected for code 13, whose precision is fixed, and for any type
        	// without a size.
        	if ( (fixedPrecision) || (!isSizedType(fieldType)) ) { throw ErrorFactory.createWithArgument(11, "("); }
        	
            maxPrecision = parser.nextInt();
        	if ( maxPrecision < 0 ) { throw ErrorFactory.create(254); }

        	// VARCHAR(1000): 1000 is above 255, so the type becomes LONG_TEXT_AREA, and 1000 then
        	// passes the 256 to 32768 bounds below; VARCHAR(200) stays TEXT.
        	if ( (varCharString == true) && (maxPrecision > MAX_TEXT_LENGTH) ) { fieldType = FieldType.LONG_TEXT_AREA; }

            int maxlen = maxLength(fieldType);
            // Checked against the possibly promoted type; for example DECIMAL(20,2) fails because
            // 20 is above 18.
            if (maxPrecision > maxlen) { throw ErrorFactory.create(254); }
            
            // Only a long text type can reach this check with a size of 255 or less, for example
            // an HTML column sized 100, which fails.
            if ( (isLongText(fieldType)) && (maxPrecision < MIN_LONG_TEXT_LENGTH) ) { throw ErrorFactory.create(254); }

            if (parser.accept(",") == true)
            {
                // check throws error 11 when a scale is given for a type other than a numeric one.
                ErrorFactory.check(hasScale(fieldType), 11);

                maxScale = parser.nextInt();
            }

            parser.expect(")");
        }
        else if (fixedPrecision == false)
        {
            // Without parentheses a sized type fails with 253, so a bare VARCHAR is an error,
            // while BOOLEAN and code 13 need no size.
            if (hasSizeOrScale(fieldType)) { throw ErrorFactory.create(253); }
        }

        if (isNumeric(fieldType))
        {
            // Scale must be strictly below precision: DECIMAL(10,2) stores precision 10 and scale
            // 2, while DECIMAL(5,5) fails.
            if (maxScale >= maxPrecision) { throw adapter.errors.invalidScale(); }
            customField.setPrecision(maxPrecision);
            customField.setScale(maxScale);
        }
        
        // The stored length is the parsed size, also after promotion to a long text area.
        if (isTextual(fieldType)) { customField.setLength(maxPrecision); }


        //  ------------------------------------------------------------------
        //  Set various defaults before processing column options
        //  ------------------------------------------------------------------

        if (fieldType == FieldType.LONG_TEXT_AREA) { customField.setVisibleLines(3); }

        else if (fieldType == FieldType.HTML) { customField.setVisibleLines(11); }

        else if (fieldType == FieldType.CHECKBOX) { customField.setDefaultValue("false"); }

        else if (fieldType == FieldType.ENCRYPTED_TEXT)
        {
            // Encrypted text is given asterisk masking of all characters before any options are
            // read.
            customField.setMaskChar(EncryptedFieldMaskChar.ASTERISK);
            customField.setMaskType(EncryptedFieldMaskType.ALL);
        }


        //  ------------------------------------------------------------------
        //  Process column options
        //  ------------------------------------------------------------------
            
        tokenString= parser.nextToken();

        // The loop stops at the column's delimiter or at an empty token; any word it does not know
        // fails with error 11.
        while ( (! tokenString.equals(",")) && (! tokenString.equals(")")) && (tokenString.length() != 0) )
        {
            if (tokenString.equals("NULL"))
            {
                // NULL explicitly clears the required flag, so "NOT NULL NULL" ends up not
                // required.
                customField.setRequired(false);
            }
            else if (tokenString.equals("NOT"))
            {
                parser.expect("NULL");

                // NOT NULL turns a reference into MASTER_DETAIL instead of setting required; on
                // CHECKBOX, AUTO_NUMBER or MASTER_DETAIL it is accepted and has no effect, and on
                // long text it fails.
                if (fieldType == FieldType.LOOKUP) { fieldType = FieldType.MASTER_DETAIL; }

                else
                {
                    if (isRequirable(fieldType)) { customField.setRequired(true); }

                    else if (isLongText(fieldType))
                    {
                        throw adapter.errors.unsupportedOption("NOT NULL", originalString);
                    }
                }
            }
            else if (tokenString.equals("EXT_ID"))
            {
                // External IDs are refused only for long text types.
                if (supportsExternalId(fieldType) == false) { throw adapter.errors.unsupportedOption("EXT_ID", originalString); }

                customField.setExternalId(true);
            }

            else if (tokenString.equals("DEFAULT"))
            {
                // The literal is parsed as the literal type mapped from the column's code, limited
                // by the precision and scale parsed above.
                int tempSqlType = SforceTypeMap.toLiteralType(this.sqlType);
                SqlLiteral literal = LiteralParser.parseLiteral(connection.getSessionContext(), parser, tempSqlType, maxPrecision, maxScale);

                int literalSqlType = literal.getLiteralType();

                // String, number and boolean literals are converted and written by the type's
                // handler as the plain default text; a null value keeps any earlier default, such
                // as the CHECKBOX "false".
                if ( (literalSqlType == SqlLiteral.STRING) || (literalSqlType == SqlLiteral.NUMBER) || (literalSqlType == SqlLiteral.BOOLEAN) )
                {
                    FieldHandler literalDataTypeSupport = SforceTypeMap.handlerFor(tempSqlType);
                    Object value = literal.getValue(connection, tempSqlType);
                    if (value != null)
                    {
                        StringBuilder defaultValue = new StringBuilder();
                        literalDataTypeSupport.appendPlain(defaultValue, value);
                        customField.setDefaultValue(defaultValue.toString());
                    }
                }
                else if (literalSqlType == SqlLiteral.CONSTANT)
                {
                    // The TODAY and NOW constants become the TODAY() and NOW() default
                    // expressions; any other constant or literal kind fails with error 46.
                    if (literal.isConstant(SqlLiteral.TODAY)) { customField.setDefaultValue("TODAY()"); }

                    else if (literal.isConstant(SqlLiteral.NOW)) { customField.setDefaultValue("NOW()"); }

                    else { throw ErrorFactory.create(46); }
                }
                else { throw ErrorFactory.create(46); }
            }

            else if (tokenString.equals("START"))
            {
                // The number is read before the type is checked, so START WITH on a column that is
                // not auto-number consumes its number and then fails.
                parser.expect("WITH");
                int autoNumberStart = parser.nextInt();
                if (fieldType != FieldType.AUTO_NUMBER)
                { throw adapter.errors.unsupportedOption("START WITH", originalString); }

                else { customField.setStartingNumber(autoNumberStart); }
            }
            else
            {
                throw ErrorFactory.createWithArgument(11, tokenString);
            }

            tokenString= parser.nextToken();
        }

        // Returns the delimiter or empty token to the tokenizer so the caller's parse of the
        // column list sees it.
        parser.pushBack();

        // The type is stored only here because NOT NULL and VARCHAR promotion can change fieldType
        // up to this point; isAutoNumberLike reads it back from the field.
        customField.setType(fieldType);

        if (this.autoNumber)
        {
            // An auto-number key column has to be AUTO_NUMBER or TEXT of length exactly 80.
            if (this.isAutoNumberLike() == false)
            {
                throw adapter.errors.invalidAutoNumberKey();
            }
        }
        else if (this.foreignKey == true)
        {
            // A foreign key column's code has to equal the code recorded in the table metadata;
            // the error names the expected type.
            int metadataType = sforceMetadata.getForeignKeyType(columnName);
            if (this.sqlType != metadataType)
            {
                throw adapter.errors.foreignKeyTypeMismatch(columnName, SforceTypeMap.getTypeName(metadataType));
            }
        }
    }

    /**
     * Returns true if the field is an auto-number field or an 80-character text field.
     */

    private final boolean isAutoNumberLike()
    {
        // parseColumnDefinition stores a length for every textual type before calling this, so
        // getLength is read only when the type is TEXT.
        FieldType columnType = customField.getType();
        if ( (columnType != FieldType.AUTO_NUMBER) && ( (columnType != FieldType.TEXT) || (customField.getLength().intValue() != 80) ) )
        { return false; }

        return true;
    }

    /**
     * Unlike parseColumnDefinition, this reads type names straight from TYPE_CODES with no SQL
     * name map, keeps the object name without a namespace, requires a cardinality and a parent
     * table after code 20, and accepts REQUIRED, UNIQUE and EXT_ID as options.
     */
    final void parseAlterColumnDefinition(
    	final AdapterConnection connection
    ,   final FilterMetadata metadata
    ,   final String columnName
    , 	final SqlTokenizer parser
    )
    throws SforceException
    {
        SforceTableMetadata sforceMetadata = (SforceTableMetadata)metadata.getAdapterMetadata();
        this.objectName = metadata.getObjectName();

        String tempColumnName = columnName.toUpperCase();

        this.autoNumber = sforceMetadata.isAutoNumberColumn(tempColumnName);
        this.foreignKey = sforceMetadata.isForeignKeyColumn(tempColumnName);
        this.primaryKey = sforceMetadata.isPrimaryKeyColumn(tempColumnName);


        //  ----------------------------------
        //  Set the column name and label name
        //  ----------------------------------

        customField.setLabel(columnName);
        customField.setFullName(this.objectName + "." + columnName + "__c");
        setColumnName(columnName);

        
        //  --------------------------------------------------
        //  Look up the column type and determine the Sforce type
        // ----------------------------------------------------

        SforceAdapter adapter = (SforceAdapter)connection;

        int maxPrecision = 0;
        int maxScale = 0;

        // The type word is looked up exactly as it was read, so a word that exists only as a
        // TYPE_NAME_MAP key is not recognized here.
        String typeName = parser.nextToken();

        Integer typeInteger = SforceTypeMap.TYPE_CODES.get(typeName);
        
        if (typeInteger == null) { throw ErrorUtil.adapterError(515, typeName); }

        this.sqlType= typeInteger.intValue();
        FieldType fieldType;

        // Type 20 is a reference to another object
        if (this.sqlType == 20)
        {
            // Code 20 is followed by LOOKUP or MASTERDETAIL, with any other word failing with
            // error 11, and then by a table name.
            String cardinality = parser.nextToken();

            if (cardinality.equals(lookupKeyword)) { fieldType = FieldType.LOOKUP; }

            else
            {
                if (cardinality.equals(masterDetailKeyword)) { fieldType = FieldType.MASTER_DETAIL; }
                else { throw ErrorFactory.createWithArgument(11, cardinality); }
            }

            // The parent has to exist in the connection's schema; if it does not, the call fails
            // with error 22.
            String referenceTableName = parser.nextName();
            TableMetadata referenceTable = connection.getDatabase().getSchema().getTable(referenceTableName);
            if (referenceTable == null)
            {
                throw ErrorFactory.create(22);
            }
        
            setReferenceTable(referenceTable);
        }
        else
        {
            fieldType = SforceTypeMap.toFieldType(this.sqlType);
            if (fieldType == null) { throw ErrorUtil.adapterError(515, typeName); }
        }

        // The type is fixed before any size is read, and no promotion happens, so a text size
        // above MAX_TEXT_LENGTH fails with 254 here.
        customField.setType(fieldType);

        boolean numericField = isNumeric(fieldType);


        // ------------------------------------------------
        // If we find an open paren, read the precision and scale
        // ------------------------------------------------

        if (parser.accept("(") == true) 
    	{
            // The size is read before checking that the type accepts one, so for an unsized type
            // error 11 comes after the number is consumed.
            maxPrecision = parser.nextInt();

            ErrorFactory.check(isSizedType(fieldType), 11);
            
        	if ( maxPrecision < 0 ) 
        	{ 
        		throw ErrorFactory.create(254); 
        	}

        	int maxlen = maxLength(fieldType);
            if (maxPrecision > maxlen)
                throw ErrorFactory.create(254);
            if ((isLongText(fieldType) == true) && (maxPrecision < MIN_LONG_TEXT_LENGTH) )
            	throw ErrorFactory.create(254);

            if (parser.accept(",") == true)
            {
                ErrorFactory.check(hasScale(fieldType), 11);

                maxScale = parser.nextInt();
            }

            parser.expect(")");
        }
        else                                        
            if (hasSizeOrScale(fieldType) == true) throw ErrorFactory.create(253);


        if (numericField)
        {
            // The same rule as in parseColumnDefinition: scale strictly below precision.
            if (maxScale >= maxPrecision) { throw adapter.errors.invalidScale(); }

            customField.setPrecision(maxPrecision);
            customField.setScale(maxScale);
        }

        if (isTextual(fieldType)) { customField.setLength(maxPrecision); }


        //  ------------------------------------------------------------------
        //  Set various defaults before processing column options
        //  ------------------------------------------------------------------

        if (fieldType == FieldType.LONG_TEXT_AREA) { customField.setVisibleLines(3); }

        else if (fieldType == FieldType.HTML) { customField.setVisibleLines(11); }
        
        else if (fieldType == FieldType.CHECKBOX) { customField.setDefaultValue("false"); }


        //  ------------------------------------------------------------------
        //  Process column constraints.
        //  ------------------------------------------------------------------

        String tokenString = parser.nextToken();

        // Same ending rule as the create path; the options are REQUIRED, UNIQUE and EXT_ID, and
        // any other word fails with error 11.
        while ( (! tokenString.equals(",")) && (! tokenString.equals(")")) && (tokenString.length() != 0) )
        {
            if (tokenString.equals(requiredKeyword))
            {
                // Unlike NOT NULL in the create path, REQUIRED on a type that cannot be required
                // fails instead of being ignored.
                if (! isRequirable(fieldType)) { throw adapter.errors.unsupportedOption(requiredKeyword, typeName); }

                customField.setRequired(true);
            }

            else if (tokenString.equals(uniqueKeyword))
            {
                // UNIQUE is set directly on the field here, while the create path gets it through
                // applyUnique.
                if (! supportsUnique(fieldType)) { throw adapter.errors.unsupportedOption(uniqueKeyword, typeName); }

                customField.setUnique(true);
            }
        
            else if (tokenString.equals("EXT_ID"))
            {
                if (supportsExternalId(fieldType) == false) { throw adapter.errors.unsupportedOption("EXT_ID", typeName); }
                
                customField.setExternalId(true);
            }
        
            else { throw ErrorFactory.createWithArgument(11, tokenString); }

            tokenString= parser.nextToken();
        }

        // Pushes back the ending token so the caller sees the delimiter.
        parser.pushBack();
    }

    /**
     * Appends the SQL for a column definition.
     * @exception SforceException Error creating the SQL
     */

    static void appendColumnSql(
                                    final StringBuilder                             sqlBuffer
                                ,   final ColumnMetadata                            column
                                )
                                throws SforceException
    {
        // Writes "name TYPE[(size[,scale])] [NOT NULL] [EXT_ID] [DEFAULT value]"; for example a
        // required numeric column of precision 10 and scale 2 with default 0 is written as the
        // name, its type name, (10,2) NOT NULL DEFAULT 0.
        sqlBuffer.append(column.getName());
        sqlBuffer.append(" ");
        
        SforceColumnInfo sforceColumn = (SforceColumnInfo)column.getColumnInfo();

        int columnTypeCode = sforceColumn.getTypeCode();

        // Codes 19 and 15 are written under the name of code 22 and then handled as that code.
        if ( (columnTypeCode == 19)
             || (columnTypeCode == 15) ) { columnTypeCode = 22; }

        sqlBuffer.append(SforceTypeMap.getTypeName(columnTypeCode));

        boolean isRequired = (! sforceColumn.isNullable());

        FieldType sforceDataType = SforceTypeMap.toFieldType(columnTypeCode);
        
        if (sforceDataType == null)
        {
            // Code 12 stops after the type name; its PRIMARY KEY clause comes from
            // appendConstraintSql.
            if (columnTypeCode == 12) { return; }

            if (columnTypeCode != 20) { throw ErrorUtil.adapterError(515, sforceColumn.getTypeName()); }

            
            // A non-nullable reference is written with NOT NULL, matching how
            // parseColumnDefinition turns NOT NULL into MASTER_DETAIL; the general NOT NULL step
            // below adds nothing, because reference types are not requirable.
            if (isRequired == true)
            {
                sforceDataType = FieldType.MASTER_DETAIL;
                sqlBuffer.append(" "); sqlBuffer.append("NOT"); sqlBuffer.append(" "); sqlBuffer.append("NULL");
            }
            else                    { sforceDataType = FieldType.LOOKUP; }

        }
        else
        {
            boolean numericField = isNumeric(sforceDataType);

            // Code 13 never gets a size, mirroring its fixed precision during parsing; numeric
            // types write precision and scale, text types their length.
            if ( (columnTypeCode != 13) && (isSizedType(sforceDataType)) )
            {
                sqlBuffer.append("("); 

                int length = sforceColumn.getLength();
                if (numericField == true) { length = sforceColumn.getPrecision(); }

                sqlBuffer.append(length);

                if (hasScale(sforceDataType))
                {
                    sqlBuffer.append(",");
                    sqlBuffer.append(sforceColumn.getScale());
                }

                sqlBuffer.append(")");
            }
        }


        //  ------------------------------------------------------------------
        //  Append column constraints
        //  ------------------------------------------------------------------

        if (isRequired == true && isRequirable(sforceDataType)) { sqlBuffer.append(" "); sqlBuffer.append("NOT"); sqlBuffer.append(" "); sqlBuffer.append("NULL"); }
    
        // EXT_ID is written only when the type supports it.
        if ( (sforceColumn.isExternalId()) && (supportsExternalId(sforceDataType)) )
        { sqlBuffer.append(" "); sqlBuffer.append("EXT_ID"); }


        // The stored default text is appended as it is, without quoting.
        String constraintString = sforceColumn.getDefaultValue();
        if (constraintString != null)
        {
            sqlBuffer.append(" ");
            sqlBuffer.append("DEFAULT");
            sqlBuffer.append(" ");
            
            sqlBuffer.append(constraintString);
        }	
    }


    /**
     * Appends the SQL for the key or unique constraint of a column.
     * @exception SforceException Error creating the SQL
     */

    static void appendConstraintSql(
                                        final StringBuilder                             sqlBuffer
                                    ,   final ColumnMetadata                            column
                                    )
                                    throws SforceException
    {
        // Writes at most one table-level clause, starting with ", ": PRIMARY KEY for code 12,
        // FOREIGN KEY ... REFERENCES for a code 20 column the table does not already mark as a
        // foreign key, or otherwise UNIQUE when the column is flagged unique and its type supports
        // it.
        SforceColumnInfo sforceColumn = (SforceColumnInfo)column.getColumnInfo();
        SforceTableMetadata sforceTable = (SforceTableMetadata)sforceColumn.getTable().getFactory();

        int columnTypeCode = sforceColumn.getTypeCode();

        if (columnTypeCode == 12)
        {
            sqlBuffer.append(", ");
            sqlBuffer.append("PRIMARY"); sqlBuffer.append(" "); sqlBuffer.append("KEY");
            sqlBuffer.append(" (");
            sqlBuffer.append(column.getName());
            sqlBuffer.append(")");
        }
        else
        {
            // Columns that the table metadata marks as foreign keys get no clause here, whatever
            // their type.
            if (! sforceTable.isForeignKeyColumn(column.getName()))
            {
                if (columnTypeCode == 20)
                {
                    sqlBuffer.append(", ");
                    sqlBuffer.append("FOREIGN"); sqlBuffer.append(" "); sqlBuffer.append("KEY");
                    sqlBuffer.append(" (");
                    sqlBuffer.append(column.getName());
                    sqlBuffer.append(") ");
                    sqlBuffer.append("REFERENCES"); sqlBuffer.append(" ");

                    // The parent comes from the table's references, and a missing one fails with
                    // error 265; the column written in parentheses is the primary key name from
                    // this column's own table metadata.
                    ReferenceMetadata ref = column.getTable().getReferences().findReference(column);
                    if (ref == null) { throw ErrorFactory.createWithArgument(265, column.getName()); }
                    
                    sqlBuffer.append(ref.getParentTable().getTableName());
                    sqlBuffer.append(" (");
                    sqlBuffer.append(sforceTable.getPrimaryKeyName());
                    sqlBuffer.append(")");
                }

                else
                {
                    // toFieldType may return null for this code; supportsUnique then still returns
                    // true, so only the column's unique flag decides.
                    if (sforceColumn.isUnique() && supportsUnique(SforceTypeMap.toFieldType(columnTypeCode)))
                    {
                        sqlBuffer.append(", ");
                        sqlBuffer.append(uniqueKeyword); sqlBuffer.append(" (");
                        sqlBuffer.append(column.getName());
                        sqlBuffer.append(")");
                    }
                }
            }
        }
    }

    /**
     * Appends the definition of a column for an alter-column statement.
     * @exception SforceException Error creating the SQL
     */

    static void appendAlterColumnSql(
                                        final StringBuilder                             sqlBuffer
                                    ,   final ColumnMetadata                            column
                                    )
                                    throws SforceException
    {
        // Writes the form read by parseAlterColumnDefinition: name and type, then for a lookup the
        // cardinality word and parent table, an optional size, and REQUIRED, UNIQUE, EXT_ID and
        // DEFAULT when they apply.
        sqlBuffer.append(column.getName());
        sqlBuffer.append(" ");
        
        SforceColumnInfo sforceColumn = (SforceColumnInfo)column.getColumnInfo();

        int columnTypeCode = sforceColumn.getTypeCode();

        // The same 19 and 15 to 22 remapping as in appendColumnSql.
        if ( (columnTypeCode == 19) || (columnTypeCode == 15) ) { columnTypeCode = 22; }

        sqlBuffer.append(SforceTypeMap.getTypeName(columnTypeCode));
        sqlBuffer.append(" ");

        FieldType sforceDataType;

        // Whether the column is a reference comes from the column info's lookup flag, not from the
        // type code as in appendColumnSql.
        boolean isLookup = sforceColumn.isLookup();
        
        boolean isRequired = (! sforceColumn.isNullable());

        // A lookup is written with MASTERDETAIL or LOOKUP and the parent table name, so its
        // required state is carried by that word. REQUIRED is never added for these types.
        if (isLookup == true)
        {
            if (isRequired == true)
            { 
                sforceDataType = FieldType.MASTER_DETAIL; 

                sqlBuffer.append(masterDetailKeyword); 
            }
            else
            { 
                sforceDataType = FieldType.LOOKUP; 
                
                sqlBuffer.append(lookupKeyword); 
            }

            sqlBuffer.append(" ");
            
            // The parent table is found through the table's references; a missing one fails with
            // error 265.
            ReferenceMetadata ref = column.getTable().getReferences().findReference(column);
            if (ref == null)
                throw ErrorFactory.createWithArgument(265, column.getName());
            sqlBuffer.append(ref.getParentTable().getTableName());
        }
        else
        {
            sforceDataType = SforceTypeMap.toFieldType(columnTypeCode);
            
            if (sforceDataType == null) { throw ErrorUtil.adapterError(515, sforceColumn.getTypeName()); }
        }

        boolean numericField = isNumeric(sforceDataType);

        // Same sizing rule as appendColumnSql; a lookup's field type is not sized, so nothing is
        // written after its parent table.
        if ( (columnTypeCode != 13) && (isSizedType(sforceDataType)) )
        {
            sqlBuffer.append("("); 

            int length = sforceColumn.getLength();
            if (numericField == true) { length = sforceColumn.getPrecision(); }

            sqlBuffer.append(length);

            if (hasScale(sforceDataType))
            {
                sqlBuffer.append(",");
                sqlBuffer.append(sforceColumn.getScale());
            }

            sqlBuffer.append(")");
        } 


        //  ------------------------------------------------------------------
        //  Append column constraints
        //  ------------------------------------------------------------------

        if ( (isRequired == true) && (isRequirable(sforceDataType)) )
        { sqlBuffer.append(" "); sqlBuffer.append(requiredKeyword); }

        // UNIQUE is written inline here, while appendColumnSql leaves it to appendConstraintSql.
        if ( (sforceColumn.isUnique()) && (supportsUnique(sforceDataType)) )
        { sqlBuffer.append(" "); sqlBuffer.append(uniqueKeyword); }
    
        if ( (sforceColumn.isExternalId()) && (supportsExternalId(sforceDataType)) )
        { sqlBuffer.append(" "); sqlBuffer.append("EXT_ID"); }

        // The stored default is appended unchanged after DEFAULT.
        String constraintString = sforceColumn.getDefaultValue();
        if (constraintString != null)
        {
            sqlBuffer.append(" ");
            
            sqlBuffer.append("DEFAULT");
            sqlBuffer.append(" ");
            
            sqlBuffer.append(constraintString);
        }	
    }

    /**
     * Returns true if the column this definition defines is part of a primary key.
     */

    @Override
    public boolean isPrimaryKey()
    {
        return this.primaryKey;
    }

    /**
     * Throws an exception if this column definition does not define a column
     * that is part of a primary key.
     * @exception SforceException This column is not part of a primary key
     */

    @Override
    public void requirePrimaryKey()
    throws SforceException
    {
        // Fails with error 515 naming this column's type when it is not the primary key; sqlType
        // is the code set during parsing, or code 21 after fixupLookup.
        if ( this.primaryKey == false ) { throw ErrorUtil.adapterError(515, SforceTypeMap.getTypeName(this.sqlType)); }
    }

    /**
     * Makes this definition point to a parent table.
     * @param parentMetadata The parent table this child will point at
     */

    @Override
    public void linkReference( final FilterMetadata parentMetadata ) throws SforceException
    {
        // Called with the parent table once it is known; the field type must already be set, since
        // it is read below.
        this.parentMetadata= parentMetadata;

        FieldType type= customField.getType();

        // A TEXT field of length 18 is treated as a reference column: its length is cleared and it
        // becomes MASTER_DETAIL if required, otherwise LOOKUP; a type that is neither this nor
        // already a reference fails with 515.
        if ( (type == FieldType.TEXT) && (customField.getLength().intValue() == MAX_PRECISION) )
        {
            customField.setLength(null);

            FieldType fieldType;
            
            Boolean required = customField.isRequired();
            
            if ( (required != null) && (required == true) )
            {
                // A master-detail field gets relationship order 0.
                customField.setRelationshipOrder(0);
                
                fieldType = FieldType.MASTER_DETAIL;
            }
            else { fieldType = FieldType.LOOKUP; }
            
            // Required is cleared because a reference now carries that state through its type.
            customField.setRequired(null);
            customField.setType(fieldType);
        }
        else if ( (type != FieldType.MASTER_DETAIL) && (type != FieldType.LOOKUP) ) { throw ErrorUtil.adapterError(515, type.toString()); }


        // The field is pointed at the parent's object name.
        customField.setReferenceTo(this.parentMetadata.getObjectName());

        // The relationship name is the object name without its "__c" suffix
        // followed by the column name, cut to 40 characters.

        String relationship = this.objectName;
        // For example, object name Invoice__c and column Customer give InvoiceCustomer; an object
        // name without the suffix is used whole.
        if (relationship.endsWith("__c"))
        {
            relationship = relationship.substring(0, (relationship.length()- 3));
        }
        
        relationship = relationship + getColumnName();
        
        // Names longer than 40 characters are cut to their first 40, and the same text is used for
        // both the name and the label.
        if (relationship.length() > 40) { relationship = relationship.substring(0, 40); }

        customField.setRelationshipName(relationship);
        customField.setRelationshipLabel(relationship);
    }

    /**
     * Makes this column unique.
     */

    @Override
    public void applyUnique() throws SforceException
    {
        // Long text types are left unchanged instead of causing an error.
        if (supportsUnique(customField.getType())) { customField.setUnique(true); }       
    }

    /**
     * @return The parent metadata or null if not set
     */

    @Override
    public FilterMetadata getParentMetadata() { return this.parentMetadata; }


    /**
     * Turns a reference column that points to no parent and is not a
     * foreign key into an 18-character text field.
     * @exception SforceException Error fixing the lookup.
     */

    @Override
    public void fixupLookup(final AdapterConnection connection)
    throws SforceException
    {
        // Only code 20 columns are changed, and only when no parent is linked and the column is
        // not a foreign key.
        if (this.sqlType != 20) { return; }

        // ------------------------------------------------
        // A parent has been linked
        // ------------------------------------------------
        
        if (this.parentMetadata != null) { return; }

        if (this.foreignKey == true) { return; }

        // The column becomes TEXT of length 18 with code 21, so later calls such as
        // requirePrimaryKey see the new code.
        customField.setType(FieldType.TEXT);
        this.sqlType = 21;
        customField.setLength(MAX_LOOKUP_LENGTH);
    }
}
