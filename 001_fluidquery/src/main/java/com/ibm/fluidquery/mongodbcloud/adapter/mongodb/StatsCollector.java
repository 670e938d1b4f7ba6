/*
 * Counts native rows read and rows returned, which callers update through the public fields, and
 * reports them as a two-column STAT/VALUE table; reset zeroes both counters.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.mongodb;

import com.ibm.fluidquery.mongodbcloud.sql.SqlException;

public class StatsCollector
{
  private static String revision = "$Revision: #1 $";

  public int nativeRows;
  public int rowsReturned;

  public void reset () {
    nativeRows = 0;
    rowsReturned = 0;
  }

  public ResultTable toTable (boolean showStats) throws SqlException {
    ResultTable rt = new ResultTable (new String[]{"STAT", "VALUE"});
    if (showStats) {
      rt.addRow (new String[]{"Native Rows From Server", Integer.toString (nativeRows)});
      rt.addRow (new String[]{"Rows Returned To HSQL", Integer.toString (rowsReturned)});
    } else {
      rt.addRow (new String[]{"GatherStats", "Disabled"});
    }
    // Runs after all rows are added, so the widths cover every value.
    rt.computeColumnWidths ();
    return rt;
  } // end of toTable ()

} // end of class StatsCollector
