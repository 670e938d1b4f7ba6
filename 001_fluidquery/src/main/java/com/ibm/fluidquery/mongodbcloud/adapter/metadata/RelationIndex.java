/*
 * Maps the columns of one owning table to the relations they take part in, with lookup by column
 * or by position through the owner. keys lists the mapped columns' indexes in hash-map order and
 * caches them until the next put clears the cache; callers share the cached array.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.metadata;

import java.util.HashMap;
import java.util.Set;

/**
 * Computes all relationships active for a set of columns
 */

public class RelationIndex {
	static String revision="$Revision: #1 $";

	private final ColumnRef owner;
	private final HashMap<ColumnMetadata,ColumnRelation> entries= new HashMap<ColumnMetadata,ColumnRelation>();
	private int[] keyCache;
	
	public RelationIndex(ColumnRef owner) {
		this.owner=owner;
	}
	
	public void put(ColumnMetadata column,ColumnRelation relation) {
		keyCache=null;
		entries.put(column,relation);
	}
	
	public ColumnRelation get(ColumnMetadata column) {
		return entries.get(column);
	}

	public ColumnRelation getAt(int i) {
		ColumnMetadata column=owner.getColumnAt(i);
		return entries.get(column);
	}

	public int[] keys() {
		if(keyCache==null) {
			Set<ColumnMetadata> keys=entries.keySet();
			keyCache=new int[keys.size()];
			int i=0;
			for(ColumnMetadata key:keys) {
				keyCache[i++]=key.getIndex();				
			}			
		}
		return keyCache;
	}
	
	public int size() {
		return entries.size();
	}
}
