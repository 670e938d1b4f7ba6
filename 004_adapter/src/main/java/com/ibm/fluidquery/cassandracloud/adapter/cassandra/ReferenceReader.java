/*
 * Reader for a reference node that stands in for a related table's columns but yields no values.
 * getColumn always throws, getChildCount is zero, and getValue returns null. The constructor
 * prefixes each inherited column name with the relationship's name and records whether the node
 * has neither names nor nested columns. The two append methods write a '(REFERENCE:target...)'
 * form, using the relationship target's name followed by either the column names or the current
 * values.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

import com.ibm.fluidquery.cassandracloud.adapter.DataReader;
import com.ibm.fluidquery.cassandracloud.adapter.TableReference;
import com.ibm.fluidquery.cassandracloud.adapter.metadata.ParentRelationship;
import com.ibm.fluidquery.cassandracloud.adapter.query.ReferenceNode;
import com.ibm.fluidquery.cassandracloud.sql.SqlException;
import com.ibm.fluidquery.cassandracloud.sql.types.SqlType;

public class ReferenceReader extends AbstractReader implements TableReference {

	final ParentRelationship table;
	final boolean noColumns;

	ReferenceReader(ReferenceNode reference) {
		super(reference,true);

		this.table=reference.getSource().getTable();

		int nameCount = getNameCount();

		noColumns=(0==nameCount) && (0==getNestedColumnCount());

		// Qualify column names with the table name
		for(int a=0;a<nameCount;a++) {
			// Runs once, in the constructor. For example, 'id' under relationship 'orders' becomes
			// 'orders.id'; running it a second time would add the prefix twice.
			this.names[a]=this.table.getName()+"."+this.names[a];
		}
	}

	@Override
	public DataReader getColumn(int index) throws SqlException {
		throw new IndexOutOfBoundsException();
	}

	@Override
	public int getChildCount() {
		return 0;
	}

	@Override
	public ParentRelationship getTable() {
		return this.table;
	}

	final void appendReference(StringBuilder buffer) {
		buffer.append("(REFERENCE:");
		buffer.append(table.getTarget().getName());
		appendColumns(buffer);

		buffer.append(")");
	}

	final void appendReferenceDetail(StringBuilder buffer) {
		buffer.append("(REFERENCE:");
		buffer.append(table.getTarget().getName());
		appendValues(buffer);

		buffer.append(")");
	}

	@Override
	public Object getValue(String cassandraType, SqlType sqlType) throws SqlException {
		return null;
	}
}
