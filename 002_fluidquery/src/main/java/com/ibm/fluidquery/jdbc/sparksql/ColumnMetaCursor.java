/*
 * Reports JDBC getColumns rows for a Spark SQL connection by sending a column request through the
 * statement fetcher on the first next() call and then rewriting the server's rowset column by
 * column. next() sends that request once, binds the resulting rowSet and clears the cached type
 * name, so that getValue() works out the type information again for each new row. When the server
 * rejects the request with an "Invalid primitive type" message, a ColumnsCursor takes over, and
 * every later next(), getValue() and close() is passed to it. init() must run before next(),
 * because it binds the fetcher and creates the reusable value buffers.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.SparkSQLProtocolStatement;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.Arguments;
import com.ibm.fluidquery.jdbc.sparksqlbase.BaseConnectionContext;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnInfo;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class ColumnMetaCursor extends RowCursor{
static private String footprint="$Revision: #5 $";
Arguments args;
/**
 * Shared result buffers: getValue() returns these same objects for many columns, so a caller must
 * read a value before asking for the next one.
 */
ColumnValue constantValue;
ColumnValue typedValue;
SparkSQLImplConnection sparkConnection;
ColumnInfo typeInfo;
/**
 * Lowercased native type name of the current row, with sized varchar and char forms cut to their
 * base name; null means it has not yet been read for this row.
 */
String typeName = null;
ColumnsCursor fallback;
/**
 * True until next() has sent the column request; the rowset is bound only after that.
 */
boolean initPending;

ColumnMetaCursor(Arguments args){
	super();
	fallback=null;
	this.args = args;
	}

@Override
public void init(BaseConnectionContext holder){
	super.init(holder);
	ConnectionContext connectionHolder = (ConnectionContext)holder;
	super.info = connectionHolder.owner;
	super.fetcher = connectionHolder.fetcher;
	this.bindSource(connectionHolder.remaining);
	connectionHolder.resultState=2;
	
	initPending = true;

	constantValue = holder.connection.createBuffer();
	typedValue = holder.connection.createValue();
	sparkConnection = (SparkSQLImplConnection)holder.connection;
	super.type = 4;
	}



@Override
 public ColumnValue getValue(int column, int row) 
	throws SQLException{
	boolean isChar = false;
	if (fallback !=null) return fallback.getValue(column,row);
	super.getValue(column, row);
	ColumnValue output;

	// The type name and registry entry are worked out once and reused for every column until
	// next() clears them; for "varchar(40)", typeName becomes "varchar" and the registry is
	// searched with that name.
	if (null == typeName){
		ColumnValue typeNameHolder = super.getValue(6, row);
		typeName = typeNameHolder.getText(-1, errorFactory).toLowerCase();
		// deal with complicated type names
		if (typeName.startsWith("varchar"))  typeName="varchar";
		else if (typeName.startsWith("char"))  typeName = "char";
		typeInfo = sparkConnection.typeRegistry.find(typeName);
		}
	
	try{
		switch (column){
		case 1: // cat
			constantValue.setNull();
			output=constantValue;
			break;
		case 5: // data type
		case 14: // sql data type
			// Float, varchar/string and boolean get JDBC codes chosen here, and the string types
			// use the connection's configured code; other types keep the server's value.
			if (typeName.startsWith("float")){
				typedValue.setInt(Types.REAL);
				output=typedValue;
				}
			else if (typeName.startsWith("varchar") || typeName.startsWith("string")){
				typedValue.setInt(sparkConnection.stringType);
				output=typedValue;			
				}
			else if (typeName.startsWith("boolean")){
				typedValue.setInt(Types.BOOLEAN);
				output=typedValue;	
				}
			else output=super.getValue(5,row);
			break;
		case 6: // type name
			constantValue.setString(typeName);
			output=constantValue;
			break;	
		case 7: // column size
			output = super.getValue(column, row); // start with native value
			// A native size is kept as is, except for timestamp, whose size is overwritten with 29
			// in the server's own value object.
			if (!output.isNull()) {
				if ("timestamp".equals(typeName))
					output.setInt(29);
				break;
			}
			// isChar is assigned only when the name does not start with varchar, so it stays false
			// for varchar. The size comes from the raw name, e.g. "char(10)" yields 10; without
			// parentheses char gets 255 and varchar 65355. A non-numeric size throws, and the
			// catch below turns the result into null.
			if (typeName.startsWith("varchar") || (isChar = typeName.startsWith("char"))){
				String rawTypeName = super.getValue(6, row).getText(-1, errorFactory).toLowerCase();
				int lis = rawTypeName.indexOf('(');
				int ris = rawTypeName.indexOf(')');
				int size;
				if ((lis==-1) || (ris==-1)){
					size = isChar ? 255 : 65355;
					}
				else {
					String inner = rawTypeName.substring(lis+1,ris);
					size = Integer.parseInt(inner);
					}
				typedValue.setInt(size);
				output=typedValue;
				break;
				}
			else if ("decimal".equals(typeName)){
				ColumnValue rawPrecision = super.getValue(7, row);
				if (rawPrecision.isNull()){
					typedValue.setInt(10);
					}
				else typedValue.setInt(rawPrecision.precision(errorFactory));
				}
			else {
				// Other types take the registry's column size, or 0 when the type is not
				// registered.
				if (null==typeInfo)
					typedValue.setInt(0);
				else
					typedValue.setInt(typeInfo.columnSize.intValue());
				}
			output=typedValue;
			break;
			
		case 8: // buffer length
			// A new value is created on each call here instead of using the shared buffers.
			ColumnValue sz = info.connection.createValue();
			// Buffer length uses the same size parsing as column 7 for char types, the native
			// value or 12 for decimal, fixed byte widths for numeric, boolean and timestamp types,
			// Integer.MAX_VALUE for string and binary, and the registry size otherwise.
			if (typeName.startsWith("varchar") || (isChar = typeName.startsWith("char"))) {
				String rawTypeName = super.getValue(6, row).getText(-1, errorFactory).toLowerCase();
				int lis = rawTypeName.indexOf('(');
				int ris = rawTypeName.indexOf(')');
				int size;
				if ((lis==-1) || (ris==-1)) {
					size = isChar ? 255 : 65355;
					}
				else {
					String inner = rawTypeName.substring(lis+1,ris);
					size = Integer.parseInt(inner);
					}
				sz.setInt(size);
				}
			else if ("decimal".equals(typeName)){
				ColumnValue rawPrecision = super.getValue(8, row);
				if (rawPrecision.isNull()){
					sz.setInt(12);
					}
				else sz.setInt(rawPrecision.precision(errorFactory));
				}
			else if ("string".equals(typeName) || "binary".equals(typeName)){
				sz.setInt(Integer.MAX_VALUE);
				}
			else if ("int".equals(typeName) || "float".equals(typeName)) {
				sz.setInt(4);
				}
			else if ("bigint".equals(typeName) || "double".equals(typeName)) {
				sz.setInt(8);
				}
			else if ("boolean".equals(typeName) || "tinyint".equals(typeName)) {
				sz.setInt(1);
				}
			else if ("smallint".equals(typeName)){
				sz.setInt(2);
				}
			else if ("timestamp".equals(typeName)) {
				sz.setInt(16);
				}
			else if (null==typeInfo){
				sz.setInt(0);
				}
			else {
				sz.setInt(typeInfo.columnSize.intValue());
				}
			output=sz;
			break;
		
		case 2: // schema
		case 3: // table name
		case 4: // column name
		case 20: // scope schema
		case 21: // scope table
		case 19: // scope catalog
		case 17: // ordinal position
			output=super.getValue(column,row);
			break;
			
		case 9: // decimal digits
			// Timestamp reports 9 fractional digits; string, double and float report null; decimal
			// uses the native value or 0; other types keep the native value.
			if ("timestamp".equals(typeName)) {
				typedValue.setInt(9);
				output=typedValue;
				}
			else if ("decimal".equals(typeName)){
				ColumnValue rawPrecision = super.getValue(9, row);
				if (rawPrecision.isNull()){
					typedValue.setInt(0);
					}
				else typedValue.setInt(rawPrecision.precision(errorFactory));
				output=typedValue;
				}
			else if ("string".equals(typeName) || "double".equals(typeName) || "float".equals(typeName)){
				typedValue.setNull();
				output=typedValue;
				}
			else {
				ColumnValue digits = super.getValue(9, row);
				output = digits;
				}
			break;
		case 10: // num prec radix
			// Radix comes only from the registry entry; unregistered types and entries without a
			// radix give null.
			if (null==typeInfo || null==typeInfo.radix){
				typedValue.setNull();
				}
			else typedValue.setInt(typeInfo.radix.intValue());
			output=typedValue;
			break;
		case 11: // nullable
			typedValue.setInt(DatabaseMetaData.columnNullable);
			output=typedValue;
			break;
			
		case 12: // remarks
			ColumnValue remarks = super.getValue(12, row);
			// Missing remarks become an empty string or "None", depending on the connection's
			// emptyRemarks setting.
			if (null==remarks.getText(12,errorFactory)){
				constantValue.setString((sparkConnection.emptyRemarks)?"":"None");
				output = constantValue;
				}
			else output=remarks;
			break;
			

		case 15: // sql datetime sub
			if (typeName.equals("timestamp")){
				typedValue.setInt(3);
			}
			else typedValue.setNull(); 
			output=typedValue;
			break;

		case 13: // column default
			output=super.getValue(column,row);
			break;
		
		case 16: // char octet length
			// Octet length is the parsed size for char and varchar names, the registry size for
			// registered types whose data type is CHAR, CLOB, LONGVARCHAR or VARCHAR, and null
			// otherwise.
			if (typeName.startsWith("varchar") || (isChar = typeName.startsWith("char"))) {
				String rawTypeName = super.getValue(6, row).getText(-1, errorFactory).toLowerCase();
				int lis = rawTypeName.indexOf('(');
				int ris = rawTypeName.indexOf(')');
				int size;
				if ((lis==-1) || (ris==-1)) {
					size = isChar ? 255 : 65355;
					}
				else {
					String inner = rawTypeName.substring(lis+1,ris);
					size = Integer.parseInt(inner);
					}
				typedValue.setInt(size);
			}
			else if (typeInfo ==null || (typeInfo.dataType.shortValue() != Types.CHAR && 
					typeInfo.dataType.shortValue() != Types.CLOB &&
					typeInfo.dataType.shortValue() != Types.LONGVARCHAR &&
					typeInfo.dataType.shortValue() != Types.VARCHAR) ){
				typedValue.setNull();
				}
			else typedValue.setInt(typeInfo.columnSize.intValue());
			output=typedValue;
			break;
		case 18: // is nullable
			constantValue.setString("YES");
			output=constantValue;
			break;
		case 23: // is auto 
			constantValue.setString("NO");
			output=constantValue;
			break;
			
		// Columns with no case of their own, such as 22, report null.
		default:
			constantValue.setNull();
			output=constantValue;
			break;
		}
	}
	catch (Exception ex){
		return null;
		}
	return output;
	}

 
@Override
public boolean next(int maxRows)
	throws SQLException{

	if (fallback !=null) return fallback.next(maxRows);

	if (super.closed) return false;
	
	// The request is sent on the first call only. A failure whose message lacks "Invalid primitive
	// type" is dropped and leaves result false, so the cursor closes and reports no rows.
	if ((initPending)){
		boolean result=false;
		try {
			result = ((SparkSQLProtocolStatement)fetcher).getColumns(args);
			}
		catch (SQLException sqle) {
			if (sqle.getMessage().indexOf("Invalid primitive type")!=-1) {
				fallback = new ColumnsCursor((ConnectionContext)info,args);
				return fallback.next(maxRows);
			}
		}
		if (!result){
			super.closed=true;
			return false;
			}
		else {
			fetcher.reset();
			}
		super.rowSource = ((ConnectionContext)info).rowSet;
		initPending=false;
		}
	// Clearing typeName makes the next getValue() reread the type of the newly positioned row.
	typeName=null; // will cause type info caching to be refreshed
	return super.next(maxRows);
	}

@Override
public void close () throws SQLException{
	// A fallback is closed first; this cursor is then marked closed, and a second call does
	// nothing more.
	if (fallback !=null) fallback.close();
	if (super.closed) return;
	super.closed=true;
	}

}
