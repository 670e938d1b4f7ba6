/*
 * Holds one collection's table metadata and its columns, indexed three ways: an array by position,
 * and hash maps by column name and by schema key. The constructor fixes the name, metadata and
 * nullability. setColumns must run before any column getter, because until then the array and both
 * maps are null.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.metadata;

import java.util.ArrayList;
import java.util.HashMap;

/**  The representation of a table.  The basic metadata represents a MongoDB
  *  collection.
  */
public class TableDescriptor extends MetaDatabaseBase 
{
  static String revision = "$Revision: #1 $";

  final TableMetadata dbInfo;
  final MetaDataRecord tableInfo;

  private ColumnRef[] columns;

  private HashMap<String,ColumnRef> columnsByName;

  private HashMap<DatabaseSchema,ColumnRef> columnsByKey;

  final boolean nullable;

  public TableDescriptor (String name,
                          TableMetadata dbInfo,
                          MetaDataRecord tableInfo,
                          boolean nullable) {
    super.name = name;
    this.dbInfo = dbInfo;
    this.tableInfo = tableInfo;
    this.nullable = nullable;
  }

  public void setColumns (ArrayList<ColumnRef> list) {
    int count = list.size ();
    // Each call replaces all three indexes. With duplicate names or keys the later column wins in
    // the map while the array keeps both, so getColumnCount can exceed the map sizes.
    columnsByName = new HashMap<String,ColumnRef> (count+30);
    columnsByKey = new HashMap<DatabaseSchema,ColumnRef> (count+30);
    columns = new ColumnRef[count];
    list.toArray (columns);
    for (int ii=0; ii<count; ii++) {
      ColumnRef column = columns[ii];
      columnsByName.put (column.getName(), column);
      columnsByKey.put (column.getSchema(), column);
    }
  }

  public TableMetadata getDbInfo () {
    return dbInfo;
  }

  public int getColumnCount () {
    return columns.length;
  }

  public ColumnRef getColumn (int offset) {
    return columns[offset];
  }

  public ColumnRef getColumnByName (String name) {
    return columnsByName.get (name);
  }

  public ColumnRef getColumnByKey (DatabaseSchema key) {
    return columnsByKey.get (key);
  }

  public MetaDataRecord getTableInfo () {
    return tableInfo;
  }

  public boolean isNullable () {
    return nullable;
  }

}
