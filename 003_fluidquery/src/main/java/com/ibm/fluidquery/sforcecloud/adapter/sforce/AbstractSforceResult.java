package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.adapter.NestedResult;
import com.ibm.fluidquery.sforcecloud.adapter.QueryResult;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnInfo;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataEntity;
import com.ibm.fluidquery.sforcecloud.adapter.query.FromNode;
import com.ibm.fluidquery.sforcecloud.adapter.query.QueryRow;
import com.ibm.fluidquery.sforcecloud.error.SforceException;
import com.sforce.soap.partner.sobject.SObject;

import java.util.List;

/**
 * Base class for Sforce query results. It holds the columns, the nested
 * results and the values of the current record; nested results that are done
 * are not loaded again.
 */
public abstract class AbstractSforceResult implements QueryResult {
	/**
	 * The String representation of the current version of this class.
	 */
	static String revision = "$Revision: #1 $"; ////$NON-NLS-1$

	// -------------------------------------------------------------------
	// Member Variable(s)
	// -------------------------------------------------------------------
	protected SforceColumnInfo[] columns;
	protected SforceNestedResult[] nestedResults;
	protected final SforceAdapter connection;

	protected List<Object> row;
	protected MetadataEntity metadata;

	/**
	 * Constructor for a result over the given columns of an object.
	 * 
	 * @param connection
	 *            The Sforce adapter
	 */
	protected AbstractSforceResult(SforceAdapter connection,
			SforceObjectMetadata metadata, SforceColumnInfo[] columns) {
		this.connection = connection;
		this.metadata = metadata;
		this.columns = columns;
		// An empty array rather than null, so the nested loops in setRecord and the append methods
		// do nothing.
		this.nestedResults = new SforceNestedResult[0];
	}

	/**
	 * Constructor for a result built from a query row.
	 * 
	 * @param connection
	 *            The Sforce adapter
	 */
	protected AbstractSforceResult(SforceAdapter connection,
			QueryRow queryDescriptor) {
		this.connection = connection;
		metadata = queryDescriptor.getFrom().getEntity();

		// Columns of the main object
		int colCount = queryDescriptor.getColumnCount();
		columns = new SforceColumnInfo[colCount];
		for (int i = 0; i < colCount; ++i) {
			ColumnMetadata col = queryDescriptor.getColumn(i);
			// Each column's info must be an SforceColumnInfo, or this cast fails with
			// ClassCastException.
			SforceColumnInfo field = (SforceColumnInfo) col.getColumnInfo();
			columns[i] = field;
		}

		// Nested objects
		int numNested = queryDescriptor.getFromCount();
		nestedResults = new SforceNestedResult[numNested];
		for (int i = 0; i < numNested; ++i) {
			FromNode node = queryDescriptor.getFromNode(i);
			nestedResults[i] = new SforceNestedResult(connection, node);
		}
	}

	/**
	 * The record's getAny list holds the column values first, then one SObject per nested result
	 * in order. With 3 columns, nested result 0 reads index 3. A null record clears this row and
	 * every nested result, including those already done. A non-null record skips nested results
	 * marked done, so they keep their state.
	 */
	protected void setRecord(SObject sobj) {
		if (sobj == null) {
			row = null;
			for (int i = 0; i < nestedResults.length; ++i) {
				nestedResults[i].setRecord(null);
			}
		} else {
			row = sobj.getAny();
			// The record's Id is bound to its own element, not to the fields: it goes back at the
			// place of each Id column.
			if (sobj.getId() != null) {
				row = new java.util.ArrayList<Object>(row);
				for (int i = 0; i < columns.length; ++i)
					if (columns[i].getName().equals("Id"))
						row.add(i, sobj.getId());
			}
			for (int i = 0; i < nestedResults.length; ++i) {
				SforceNestedResult result = nestedResults[i];
				if (!result.done) {
					result.setRecord((SObject) row.get(i + columns.length));
				}
			}
		}
	}

	// ---------------------------------------------------------------------
	// ResultData methods implemented
	// ---------------------------------------------------------------------
	/**
	 * Get the object value corresponding to the column.
	 * 
	 * @param column
	 *            The index of the column to retrieve the value for.
	 * 
	 * @return The Object value retrieved for given column, or null when there
	 *         is no current record.
	 */
	@Override
	public Object getValue(int column) throws SforceException {
		// Null comes back both when there is no current record and when the stored value is null.
		if (row == null)
			return null;
		return row.get(column);
	}

	public int getColumnCount() {
		return columns.length;
	}

	public ColumnInfo getColumn(int i) {
		return columns[i];
	}

	public MetadataEntity getMetadata() {
		return metadata;
	}

	public NestedResult getNestedResult(int nest) throws SforceException {
		return nestedResults[nest];
	}

	public int getNestedResultCount() {
		return nestedResults.length;
	}

	protected void appendSummary(StringBuilder buffer) {
		for (int i = 0; i < columns.length; ++i) {
			buffer.append("|"); //$NON-NLS-1$
			buffer.append(i);
			buffer.append("="); //$NON-NLS-1$
			SforceColumnInfo col = columns[i];
			buffer.append(col.getName());
			buffer.append("("); //$NON-NLS-1$
			buffer.append(col.getTypeName());
			buffer.append(")"); //$NON-NLS-1$
		}
		for (int i = 0; i < nestedResults.length; ++i) {
			nestedResults[i].appendResult(buffer);
		}
	}

	protected void appendRecord(StringBuilder buffer) {
		for (int i = 0; i < columns.length; ++i) {
			buffer.append("|"); //$NON-NLS-1$
			buffer.append(i);
			buffer.append("="); //$NON-NLS-1$
			// Without a current record, every column prints as <NULL>.
			if (row == null) {
				buffer.append("<NULL>"); //$NON-NLS-1$
			} else {
				SforceColumnInfo col = columns[i];
				Object val = row.get(i);
				col.handler.appendValue(buffer, val);
			}
		}
		for (int i = 0; i < nestedResults.length; ++i) {
			nestedResults[i].appendRecord(buffer);
		}
	}
}
