package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksql.sparksqlServer2.SparkSQLProtocolStatement;
import com.ibm.fluidquery.jdbc.sparksqlbase.ColumnValue;
import com.ibm.fluidquery.jdbc.sparksqlbase.Arguments;
import com.ibm.fluidquery.jdbc.sparksqlbase.BaseConnectionContext;

import java.sql.SQLException;

/**
 * Passes the server's table rowset through, with the catalog always null, the table types renamed,
 * and empty remarks turned into null. It switches to a TableMetaCursor when the server refuses
 * GetTables.
 */
public class TableTypeMetaCursor extends RowCursor {

static private String footprint="$Revision: #2 $";
Arguments args;
ColumnValue constantValue;
boolean initPending;
TableMetaCursor fallback;

TableTypeMetaCursor(
		Arguments args){
	super();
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
	super.type = 4;
	}



  
@Override
public ColumnValue getValue(int column, int row) 
	throws SQLException{
	if (fallback !=null) return fallback.getValue(column,row);
	ColumnValue output;
	switch (column){
	case 2: // schema
	case 3: // name
		output=super.getValue(column,row);
		break;
	case 1: // catalog
		constantValue.setNull();
		output=constantValue;
		break; 
	case 4: // table type
		ColumnValue typex = super.getValue(column,row);
		String typeText = typex.getText(-1,errorFactory);
		// Only INDEX_TABLE and VIRTUAL_VIEW are renamed. Any other type text is returned exactly
		// as the server sent it.
		if (typeText.equals("INDEX_TABLE")){
			constantValue.setString("SYSTEM TABLE");
			output=constantValue;
			}
		else if (typeText.equals("VIRTUAL_VIEW")){
			constantValue.setString("VIEW");
			output=constantValue;
			}
		else output=typex;
		break;
	case 5: // remarks
		output=super.getValue(column,row);
		String remarksText = output.getText(-1,errorFactory);
		if (remarksText == null || remarksText.length() == 0){
			// empty remarks are reported as null
			constantValue.setNull();
			output=constantValue;
			}
		break;
	default:
		constantValue.setNull();
		output=constantValue;
		break;
		}
	return output;
	}

 
@Override
public boolean next(int maxRows)
	throws SQLException{

	if (fallback !=null) return fallback.next(maxRows);

	if (super.closed) return false;
	
	if ((initPending)){
		boolean result=false;
		try {
			// A request that is not sent (false) closes the cursor, and next() then returns false
			// with no rows. A server that refuses it is asked with show tables and describe.
			result = ((SparkSQLProtocolStatement)fetcher).getTables(args);
			}
		catch (SQLException sqle) {
			fallback = new TableMetaCursor((ConnectionContext)info,args);
			return fallback.next(maxRows);
		}
		if (!result){
			super.closed=true;
			return false;
			}
		else {
			fetcher.reset();
			}
		// The row count is captured once, on the first call.
		super.rowSource = ((ConnectionContext)info).rowSet;
		initPending=false;
		}
	return super.next(maxRows);
	}

@Override
public void close () throws SQLException{
	if (fallback !=null) fallback.close();
	if (super.closed) return;
	super.closed=true;
	}
	


}
