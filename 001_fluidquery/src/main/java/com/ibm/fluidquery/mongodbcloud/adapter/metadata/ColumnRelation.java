package com.ibm.fluidquery.mongodbcloud.adapter.metadata;

/**
 * Structure describing the relationship from a column to a relation
 */

public class ColumnRelation {
	static String revision="$Revision: #1 $";
	private final Relation relation;
	private final ColumnMetadata column;

	/**
	 * Pairs a column with the relation it takes part in. Both references are fixed at
	 * construction.
	 */
	public ColumnRelation(Relation relation,ColumnMetadata column) {
		this.relation=relation;
		this.column=column;
	}

	public ColumnMetadata getColumn() {
		return column;
	}

	public Relation getRelation() {
		return relation;
	}
	
	
}
