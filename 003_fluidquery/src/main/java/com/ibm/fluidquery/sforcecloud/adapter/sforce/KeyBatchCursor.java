package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.adapter.Batch;
import com.ibm.fluidquery.sforcecloud.adapter.Cursor;
import com.ibm.fluidquery.sforcecloud.adapter.RowSource;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnInfo;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataEntity;
import com.ibm.fluidquery.sforcecloud.adapter.query.ColumnExpression;
import com.ibm.fluidquery.sforcecloud.adapter.query.ParameterExpression;
import com.ibm.fluidquery.sforcecloud.adapter.query.QueryDescriptor;
import com.ibm.fluidquery.sforcecloud.error.SforceException;
import com.sforce.soap.partner.QueryResult;

import java.util.HashSet;

/**
 * Runs SELECT fields FROM table WHERE key IN (...) in batches, so that no query text exceeds
 * maxQueryLength.
 */
public class KeyBatchCursor implements Cursor, RowSource {
   static String revision = "$Revision: #3 $";

   private final SforceAdapter adapter;

   private final QueryDescriptor queryDescriptor;

   private final SforceColumnInfo[] fields;

   private final QueryResultCursor pager;

   private boolean exhausted;

   /** Holds the current expanding query. */
   private final StringBuilder queryBuilder;

   /** Holds the key field used for key join. */
   private SforceColumnInfo keyField;
   /** Offset of query builder after we have written the constant part. */
   private int keyOffset;
   /** Holds the current key values used for key join. */
   private Object[] keys;
   /** Holds the position in the keys array. */
   private int keyIndex;

   /** Keeps an instance fo the current query associated with our
    * streams. */
   private final QueryHolder holder;

   /**
    * Maximum length of each query text, in characters. Each batch takes as many keys as fit under
    * it.
    */
   private final int maxQueryLength = 9999;

   KeyBatchCursor(SforceAdapter adapter, QueryDescriptor table) {
      this.adapter = adapter;
      this.queryDescriptor = table;
      this.queryBuilder = new StringBuilder();
      this.holder = new QueryHolder();

      this.pager = new QueryResultCursor(adapter, table, holder);

      int count = table.getColumnCount();
      this.fields = new SforceColumnInfo[count];
      for (int i = 0; i < count; i++) {
	 ColumnMetadata column = table.getColumn(i);
	 fields[i] = (SforceColumnInfo) column.getColumnInfo();
      }

   }

   /**
    * Call this once per cursor, before next(). The builder is appended to here without being
    * cleared.
    */
   final void prepareKeys(Object[] keys) throws SforceException {

      // de-duplicate the keys
      boolean needsDedup = false; 
      // Duplicates are collapsed, so [a, b, a] gives two keys. With no duplicates the caller's
      // array is used as is, in its order. Otherwise the order follows the set's iteration.
      HashSet<Object> keySet = new HashSet<Object>();
      for (int i = 0; i < keys.length; i++) {
	 if (!keySet.add(keys[i]))
	    needsDedup = true;
      }
      if (needsDedup) this.keys = keySet.toArray();
      else this.keys = keys;

      // build a new query here
      SforceObjectMetadata table = (SforceObjectMetadata) this.getEntity();
      // Always false, so column names are never prefixed with the table name.
      boolean isQualified = false;

      // SELECT fieldlist FROM table WHERE key IN (v1, v2, ..)
      queryBuilder.append("SELECT ");

      boolean isFirst = true;
      for (int i = 0; i < queryDescriptor.getColumnCount(); i++) {
	 if (!isFirst) queryBuilder.append(", ");

	 ColumnInfo column = queryDescriptor.getColumn(i).getColumnInfo();

	 if (isQualified) {
	    queryBuilder.append(table.getName());
	    queryBuilder.append(".");
	 }

	 String name = column.getName();
	 queryBuilder.append(name);

	 isFirst = false;
      }

      queryBuilder.append(" FROM ");
      queryBuilder.append(table.getName());

      queryBuilder.append(" WHERE ");
      // The where clause must be a ParameterExpression wrapping a ColumnExpression. That column
      // becomes the key field.
      ColumnExpression keyDescriptor = (ColumnExpression) ((ParameterExpression) queryDescriptor.getCondition()).getLeft();
      this.keyField = (SforceColumnInfo) keyDescriptor.getMetadata().getColumnInfo();
      queryBuilder.append(keyField.getName());
      queryBuilder.append(" IN (");

      // Marks the end of "... IN (". Each batch truncates back to here and rewrites only the key
      // list.
      this.keyOffset = queryBuilder.length();
      // With no keys, no query is run and next() returns false.
      if (keys.length == 0) this.exhausted = true;
      else fetchBatch();
   }

   private final void fetchBatch() throws SforceException {

      final String soql;

      // close the current query
      pager.close();
      queryBuilder.setLength(keyOffset);  // reset builder to starting point for a new batch.

      // now add as many as will fit
      boolean first = true;
      while (keyIndex < keys.length) {
	 int start = queryBuilder.length();
	 if (!first) queryBuilder.append(",");
	 keyField.appendValue(queryBuilder, keys[keyIndex]);
	 // On overflow the last key is removed and stays unconsumed for the next batch. The first
	 // key of a batch is always kept, even if it alone exceeds the limit.
	 if (!first && queryBuilder.length() > maxQueryLength) {
	    queryBuilder.setLength(start);       // rollback to last good position        
	    break;                               // break out of loop.
	 }
	 first = false;
	 keyIndex++;
      }

      queryBuilder.append(")");
      // keep the query text with the reader
      soql = queryBuilder.toString();
      // The reader takes the current query text from the holder.
      holder.soql = soql;

      // The second argument is true only when the query mode is 1.
      QueryResult batch = adapter.runQuery(soql, adapter.getConnectionProperties().getQueryMode() == 1);
      // Begin reading the first batch
      pager.load(batch);

   }

   public int getColumnCount() {
      return this.fields.length;
   }

   /**
    * This cursor has no child cursors or batches and reports no row count.
    */
   public int getCursorCount() {
      return 0;
   }

   public int getBatchCount() {
      return 0;
   }

   public Cursor getCursor(int i) throws SforceException {
      return null;
   }

   public Batch getBatch(int i) throws SforceException {
      return null;
   }

   public ColumnInfo getColumn(int i) {
      return fields[i];
   }

   public MetadataEntity getEntity() {
      return queryDescriptor.getFrom().getEntity();
   }
	
   public Object getValue(int i) throws SforceException {
      return pager.getValue(i);
   }

   public boolean next() throws SforceException {
      if(exhausted) {
	 return false;
      }

      // When a batch runs dry, the following batches are fetched until one yields a row or the
      // keys run out. Batches with no matching rows are skipped.
      boolean gotRecord = pager.next();
      if (!gotRecord) {
	 while (keyIndex < keys.length) {
	    fetchBatch();
	    gotRecord = pager.next();
	    if (gotRecord) break;
	 }
	 if (!gotRecord) this.exhausted = true;
      }

      return gotRecord;
   }

   public void close() throws SforceException {
      // After close, next() always returns false.
      this.exhausted = true;

      if(pager != null) {
	 pager.close();
      }
   }

   public boolean hasRowCount() throws SforceException {
      return false;
   }

   public long getRowCount() throws SforceException {
      return 0l;
   }
   
}
