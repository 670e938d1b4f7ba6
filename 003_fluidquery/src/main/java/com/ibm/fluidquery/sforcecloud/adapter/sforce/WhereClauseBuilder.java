/*
 * Walks a QueryCondition tree as a visitor and appends SOQL-style WHERE text to one StringBuilder.
 * toSql starts the walk and returns the whole buffer. It does not clear the buffer first, so an
 * instance reused for another condition needs reset() in between. Columns are qualified with their
 * table's name, or with a relationship path when reached through a ReferenceCondition. Comparison
 * values are converted through the adapter to the column's data type, and the SforceColumnInfo
 * writes them out.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnSpec;
import com.ibm.fluidquery.sforcecloud.adapter.query.AndCondition;
import com.ibm.fluidquery.sforcecloud.adapter.query.ColumnCondition;
import com.ibm.fluidquery.sforcecloud.adapter.query.ComparisonCondition;
import com.ibm.fluidquery.sforcecloud.adapter.query.ConditionVisitor;
import com.ibm.fluidquery.sforcecloud.adapter.query.InCondition;
import com.ibm.fluidquery.sforcecloud.adapter.query.IsNotNullCondition;
import com.ibm.fluidquery.sforcecloud.adapter.query.IsNullCondition;
import com.ibm.fluidquery.sforcecloud.adapter.query.NotCondition;
import com.ibm.fluidquery.sforcecloud.adapter.query.OrCondition;
import com.ibm.fluidquery.sforcecloud.adapter.query.QueryCondition;
import com.ibm.fluidquery.sforcecloud.adapter.query.ReferenceCondition;
import com.ibm.fluidquery.sforcecloud.error.SforceException;

public class WhereClauseBuilder extends ConditionVisitor {
	static String revision = "$Revision: #1 $";

	/**
	 * Text accumulates here across toSql calls until reset() empties it.
	 */
	private final StringBuilder builder = new StringBuilder();

	/**
	 * Set while a reference's operand is written, so that the column reached through the
	 * relationship is not given its own table prefix.
	 */
	private boolean tablePrefixWritten;

	private SforceAdapter adapter;
	
	/**
	 * Calling this twice without reset() returns the first clause followed directly by the second.
	 */
	final String toSql(QueryCondition c) throws SforceException
	{
		c.accept(this);
		return builder.toString();
	}
	
	WhereClauseBuilder(SforceAdapter adapter)
	{
		this.adapter = adapter;
	}
	
	public void reset() {
		builder.setLength(0);
	}

	@Override
	public void visit(AndCondition t) throws SforceException {
		// Each child is wrapped in parentheses: children a, b, c give "(a) AND (b) AND (c)", one
		// child gives "(a)", and no children append nothing.
		boolean first = true;
		int size = t.size();
		for (int i = 0; i < size; i++) {
			if (!first)
				builder.append(" AND ");

			QueryCondition p = t.get(i);
			builder.append("(");
			p.accept(this);
			builder.append(")");

			first = false;
		}
	}

	@Override
	public void visit(OrCondition t) throws SforceException {
		// Works the same way as the AND case, with " OR " as the separator.
		boolean first = true;
		for (int i = 0; i < t.size(); i++) {
			if (!first)
				builder.append(" OR ");

			QueryCondition p = t.get(i);
			builder.append("(");
			p.accept(this);
			builder.append(")");

			first = false;
		}
	}

	@Override
	public void visit(ComparisonCondition t) throws SforceException {
		QueryCondition p1 = t.getOperand();
		
		p1.accept(this);

		builder.append(operatorSql(t.getOperator()));

		// TODAY and NOW flags write the date literal directly, and no comparand is converted. For
		// example, "Account.CreatedDate >= TODAY".
		if (t.hasFlag(ComparisonCondition.FLAG_TODAY))
			builder.append("TODAY");
		else
			if (t.hasFlag(ComparisonCondition.FLAG_NOW))
				builder.append("NOW");
			else
			{
				// The operand must resolve to an SforceColumnInfo. Its data type decides how the
				// comparand is converted and quoted.
				SforceColumnInfo column = (SforceColumnInfo) p1.getColumnNode().getColumn();
		        
				// The comparand is converted to the column's data type, and appendValue writes it
				// in the form that type needs.
				Object comparand = t.getComparand(adapter, column.getDataType());

				column.appendValue(builder, comparand);
			}
	}

	@Override
	public void visit(InCondition t) throws SforceException {
		QueryCondition p = t.getOperand();
		
		p.accept(this);
		
		SforceColumnInfo column = (SforceColumnInfo) p.getColumnNode().getColumn();
		
		builder.append(" IN (");

		Object[] comparands = t.getComparands(adapter, column.getDataType());

        // An empty list is written as "IN (null)", so the parentheses are never empty.
        if (comparands.length == 0) {
            builder.append("null");
        } else {

            boolean first = true;
            for (int i = 0; i < comparands.length; i++) {
                if (!first)
                    builder.append(",");

                // Values are joined by commas without spaces, for example "Account.Name IN
                // (v1,v2)".
                column.appendValue(builder, comparands[i]);

                first = false;
            }
        }
        builder.append(")");
	}


	@Override
	public void visit(IsNullCondition i) throws SforceException {
		i.getOperand().accept(this);
		// A null test is written as a comparison with null: "x = null" here and "x != null" in
		// IsNotNullCondition.
		builder.append(" = null");
	}

	@Override
	public void visit(NotCondition t) throws SforceException {
		// The operand goes inside parentheses, so any AND or OR within it is negated as a whole.
		builder.append("NOT (");
		t.getOperand().accept(this);
		builder.append(")");
	}

	private static String operatorSql(int op) {
		switch (op) {
		case QueryCondition.EQUAL:
			return " = ";
		case QueryCondition.GREATER_OR_EQUAL:
			return " >= ";
		case QueryCondition.GREATER:
			return " > ";
		case QueryCondition.LESS:
			return " < ";
		case QueryCondition.LESS_OR_EQUAL:
			return " <= ";
		case QueryCondition.NOT_EQUAL:
			return " != ";
		case QueryCondition.LIKE:
			return " LIKE ";
		default:
			return null;
		}
	}

	@Override
	public void visit(ReferenceCondition t) throws SforceException {
		// With source table "Contact", relationship name "Account" and column "Name", the output
		// is "Contact.Account.Name". The column visit sees the flag set and skips its own table
		// name. In a nested reference, the inner one skips the source table and adds only its
		// relationship name.
		SforceMetadataLink ref = (SforceMetadataLink) t.getLink().getReference();
		
		if (!tablePrefixWritten) {
			builder.append(ref.getSourceTable().getName());
			builder.append(".");
			tablePrefixWritten = true;
		}
		
		builder.append(ref.getSforceName());
		builder.append(".");
		t.getOperand().accept(this);
		tablePrefixWritten = false;
	}

	@Override
	public void visit(ColumnCondition t) throws SforceException {
		ColumnSpec columnSpec = t.getColumnNode().getColumn();

		// A column outside a reference gets its own table's name, for example "Account.Name".
		if (!tablePrefixWritten) {
			builder.append(columnSpec.getTable().getName());
			builder.append(".");
		}
		
        builder.append(columnSpec.getName());
	}

	@Override
	public void visit(IsNotNullCondition t) throws SforceException {
		t.getOperand().accept(this);
		builder.append(" != null");
	}

}
