/*
 * Walks the rows of a Cassandra result for the SQL layer and decodes each row's columns into the
 * inherited values array. A top-level reader moves its statement forward, fetching a new batch
 * when the current one is used up and closing the statement when no rows remain. Nested readers,
 * one per child query node, share the statement's reader but never move or close it. reset must
 * run before next: it sets the batch size and offset and resets the children. next then applies
 * the paging offset and limit, and advance decodes one row.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

import com.ibm.fluidquery.cassandracloud.adapter.DataReader;
import com.ibm.fluidquery.cassandracloud.adapter.query.CollectionQueryNode;
import com.ibm.fluidquery.cassandracloud.adapter.query.QueryNode;
import com.ibm.fluidquery.cassandracloud.sql.SqlException;
import com.ibm.fluidquery.cassandracloud.sql.types.SqlType;
import com.ibm.fluidquery.cassandrautil.SessionContext;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ResultReader extends AbstractReader implements DataReader {
	private static String revision = "$Revision: #11 $";

	static final Object[] EMPTY_ARGS = new Object[0];

	/**
	 * Non-null only if FINER logging was enabled when the reader was built; logBuffer is then
	 * reused for every log line.
	 */
	private Logger logger=null;
	private StringBuilder logBuffer;
	/**
	 * Set once the source runs out or the limit is reached; after that, next returns false without
	 * reading.
	 */
	private boolean finished;
	/**
	 * Position within the current batch, starting at -1. With batchSize 2, advance moves it from
	 * -1 to 0 and then to 1; the third call sees 2 == 1 + 1 and fetches a new batch first.
	 */
	private int rowIndex=-1;
	private int batchSize;
	/**
	 * pendingRows -1 means no collection rows are buffered. Otherwise it holds the count from the
	 * last receiveResponse, and pendingPos counts the rows already handed out. With 3 pending
	 * rows, the decoding call and two replays return true, and the fourth call moves on.
	 */
	private int pendingRows;
	private int pendingPos;
	/**
	 * Passed to every receiveResponse call. It is set on the last child, or on a top-level reader
	 * that has no children; other nested readers keep false.
	 */
	private boolean lastInBatch;
	private boolean nested;
	private QueryNode queryNode;
	private AbstractStatement source;
	private ResultReader[] children;
	public SessionContext session;
	private PagingInfo info;
	/**
	 * Both stay 0 without paging info, and a limit of 0 means no limit.
	 */
	private int limit;
	private int offset;
	private int returned=0;

	public ResultReader(CassandraSession connection, AbstractStatement source, QueryNode queryNode, boolean nested) {
		super(queryNode,false);
		this.nested=nested;
		this.queryNode=queryNode;
		this.source=source;
		this.session=connection.connection.sessionContext;

		if(connection.getLogger().isLoggable(Level.FINER)) {
			logger=connection.getLogger();
			logBuffer=new StringBuilder();
		}

		// Only a top-level reader builds children, so nesting is at most one level deep.
		if(!this.nested) {
			int childCount = queryNode.getChildCount();

			if(childCount!=0) {
				children=new ResultReader[childCount];

				for(int a=0;a<childCount;a++) {
					QueryNode child=queryNode.getChild(a);
					children[a]=new ResultReader(connection,this.source,child,true);
				}
				
				children[childCount-1].lastInBatch=true;
			}
		}
		
		// logger being non-null already implies FINER at build time; the level is checked again
		// here, and empty nodes are not logged.
		if(logger!=null && logger.isLoggable(Level.FINER) && !queryNode.isEmpty()) {
			logResult();
		}

		info=(PagingInfo)this.queryNode.getPagingInfo();

		if(info!=null) {
			limit=info.getLimit();
			offset=info.getOffset();
		}
	}

	public void reset(int batchSize, int offset) throws SqlException {
		this.rowIndex=-1;
		this.returned=0;
		// The paging offset is restored so every reset skips again. The offset parameter goes only
		// to prepare and does not touch this field.
		if(info!=null)
			this.offset=info.getOffset();
		// Drops any collection rows buffered by a previous run.
		this.pendingRows=-1;
		this.pendingPos=0;
		this.batchSize=batchSize;
		
		prepare(offset);
		
		this.finished=false;
		
		if(!nested) {
			int childCount = null==children?0:children.length;
			
			if(childCount!=0) {
				for(int a=0;a<childCount;a++) {
					ResultReader child=children[a];
					// Each child gets batch size 1 and, as its prepare argument, the element count
					// of its collection node.
					child.reset(1, ((CollectionQueryNode)child.queryNode).elements.size());
				}
				
				children[childCount-1].lastInBatch=true;
			} else {
				// A top-level reader without children is itself last in its batch.
				this.lastInBatch=true;
			}
		}
	}
	
	private final void logResult() {
		logBuffer.setLength(0);
		appendResult(logBuffer);
		logger.logp(Level.FINER, logger.getName(), "reader", logBuffer.toString());
	}
	
	/**
	 * Produces 'RESULT(name:' followed by the columns and ')'; it is used only for the FINER
	 * construction log.
	 */
	final void appendResult(StringBuilder buffer) {
		buffer.append("RESULT(");
		buffer.append(super.node.getName());
		buffer.append(":");
		appendColumns(buffer);
		buffer.append(")");
	}

	/**
	 * Called only at FINEST, and only when the logger was captured at construction.
	 */
	private final void logRead() {
		logBuffer.setLength(0);

		logBuffer.append("READ(");
		logBuffer.append(super.node.getName());
		logBuffer.append(":");
		logBuffer.append(batchSize);
		appendValues(logBuffer);
		logBuffer.append(")");

		logger.logp(Level.FINER, logger.getName(), "reader", logBuffer.toString());
	}

	public boolean isDone() {
		return this.finished;
	}

	@Override
	public int getChildCount() {
		return null == children ? 0 : children.length;
	}

	@Override
	public DataReader getColumn(int index) throws SqlException {
		// Child readers act as column readers. A reader without children throws
		// NullPointerException, and an index outside the range throws
		// ArrayIndexOutOfBoundsException.
		return  children[index];
	}

	@Override
	public boolean next() throws SqlException {
		if(finished)
			return false;

		// The offset is used up once per reset. With offset 2 and limit 3, advance runs five
		// times and rows 3 to 5 are returned. If the source ends while skipping, false is returned
		// at once.
		while(offset>0) {
			boolean got=advance();

			if(!got)
				return got;
			
			offset--;
		}

		// A limit of 0 skips this block, so rows are read until the source ends.
		if(limit>0) {
			if(returned<limit) {
				boolean got=advance();
			
				if(got)
					returned++;
				
				return got;
			} else {
				// Reaching the limit closes the source early in a top-level reader and marks the
				// reader finished, so later calls return false without reading.
				if(!nested)
					source.close();
				finished=true;
				return false;
			}
		}

		return advance();
	}

	public boolean advance() throws SqlException {
		// Replays buffered collection rows without reading. The first check compares the old
		// pendingPos and then increments it.
		if(-1<pendingRows) {
			if(this.pendingPos++<pendingRows)
				return true;

			// A nested reader ends its run once its buffer is spent, and clears pendingRows so the
			// next run decodes afresh.
			if(nested) {
				pendingRows=-1;
				return false;
			}
		}

		// Only the top level moves the shared source; nested readers decode from the row it is on.
		if(!nested) {
			// The batch is used up, so the next one is fetched. fetchMore returns its row count,
			// and 0 ends the result and closes the statement.
			if(batchSize==rowIndex+1) {
				int more=source.fetchMore();

				if(0==more) {
					source.close();
					finished=true;
					return false;
				}

				rowIndex=-1;
				this.batchSize=more;
			}

			rowIndex++;
			source.nextRow();
		}

		// The column loop restarts from column 0 whenever a complex column yields no rows and the
		// source has moved to a new row.
		boolean done=false;
		
		// Repeat until every column yields a value for the current row
		while(!done) {
			done=true;

			for (int a = 0; a < super.columnCount; a++) {
				CassandraColumn column=super.columns[a];
				int type=column.complexFieldType;

				if(CassandraColumn.COMPLEX_NONE==type) {
					if(column.tupleIndex>0) {
						// buffered is false only when the previous column has the very same
						// dataType object, as for consecutive fields of one tuple.
						boolean buffered=(a==0)||(super.columns[a-1].dataType!=column.dataType);
						super.values[a]=column.dataType.readField(source.reader,column.tupleIndex,buffered);
					} else {
						super.values[a]=column.dataType.decode(source.reader);
					}
				} else if(CassandraColumn.COMPLEX_NESTED==type) {
					// Nested complex values are rendered as CQL text rather than decoded.
					super.values[a]=column.dataType.toCqlString(source.reader);
				} else if(CassandraColumn.COMPLEX_MAP_KEY==type) {
					// Handlers are created on first use and kept in values[a], so later rows reuse
					// them.
					CassandraResponseHandler tuple=(CassandraResponseHandler)super.values[a];

					// A following column of type 16 shares this handler
					if(a+1<super.columnCount && CassandraColumn.COMPLEX_MAP==super.columns[a+1].complexFieldType) {
						if(null==tuple) {
							type = type | CassandraColumn.COMPLEX_MAP;
							column.getSqlType();
							tuple=source.newMapReader(session,column,super.columns[a+1]);
						}

						super.values[a]=tuple;
						// ++a stores the shared handler in the paired column and skips that column
						// in this pass.
						super.values[++a]=tuple;
					} else {
						if(null==tuple) {
							tuple=source.newMapReader(session,column,null);
							super.values[a]=tuple;
						}
					}

					// The returned count is the number of rows this value contributes; 0 means it
					// contributes none.
					pendingRows=tuple.receiveResponse(source.reader.frame, column, lastInBatch);

					// When no rows result, a nested reader reports the end. The top level instead
					// moves to the next source row, fetching a batch if needed, and restarts the
					// column loop.
					if(pendingRows==0) {
						pendingPos=0;

						if(nested) {
							pendingRows=-1;
							return false;
						}

						done=false;

						if(batchSize==rowIndex+1) {
							int more=source.fetchMore();

							if(0==more) {
								this.source.close();
								this.finished=true;
								return false;
							}

							this.rowIndex=-1;
							this.batchSize=more;
						}

						this.rowIndex++;
						
						this.source.nextRow();
						break;
					} else {
						// The current row is the first of the pending rows, so the replay starts
						// at 1.
						pendingPos=1;
					}
				} else if(CassandraColumn.COMPLEX_MAP==type) {
					// Tuple column without a preceding type 8 column
					CassandraResponseHandler tuple=(CassandraResponseHandler)super.values[a];

					if(null==tuple) {
						tuple=source.newMapReader(session,null,super.columns[a]);
						super.values[a]=tuple;
					}

					pendingRows=tuple.receiveResponse(source.reader.frame, column, lastInBatch);

					if(pendingRows==0) {
						pendingPos=0;

						if(nested) {
							pendingRows=-1;
							return false;
						}

						done=false;

						if(batchSize==rowIndex+1) {
							int more=source.fetchMore();

							if(0==more) {
								this.source.close();
								this.finished=true;
								return false;
							}

							this.rowIndex=-1;
							this.batchSize=more;
						}

						this.rowIndex++;

						this.source.nextRow();
						break;
					} else {
						pendingPos=1;
					}
				} else if(CassandraColumn.COMPLEX_LIST==type) {
					// The paging reader is told whether a companion column follows.
					CassandraResponseHandler list=(CassandraResponseHandler)super.values[a];

					// A following column of type 4 shares this handler
					boolean hasTuple = a+1<super.columnCount && CassandraColumn.COMPLEX_LIST_ID==super.columns[a+1].complexFieldType;

					if(hasTuple) {
						if(null==list) {
							type = type | CassandraColumn.COMPLEX_LIST_ID;
							list=source.newPagedReader(session,column,hasTuple);
						}

						super.values[a]=list;
						super.values[++a]=list;
					} else {
						if(null==list) {
							list=source.newPagedReader(session,column,hasTuple);
							super.values[a]=list;
						}
					}

					pendingRows=list.receiveResponse(source.reader.frame, column, lastInBatch);

					if(pendingRows==0) {
						pendingPos=0;

						if(nested) {
							pendingRows=-1;
							return false;
						}

						done=false;

						if(batchSize==rowIndex+1) {
							int more=source.fetchMore();

							if(0==more) {
								this.source.close();
								this.finished=true;
								return false;
							}

							this.rowIndex=-1;
							this.batchSize=more;
						}

						this.rowIndex++;

						this.source.nextRow();
						break;
					} else {
						pendingPos=1;
					}
				} else {
					// Any other complex type uses a row reader, kept per column.
					CassandraResponseHandler list=(CassandraResponseHandler)super.values[a];

					if(null==list) {
						list=source.newRowReader(session,column);
						super.values[a]=list;
					}

					pendingRows=list.receiveResponse(source.reader.frame, column, lastInBatch);

					if(pendingRows==0) {
						pendingPos=0;

						if(nested) {
							pendingRows=-1;
							return false;
						}

						done=false;

						if(batchSize==rowIndex+1) {
							int more=source.fetchMore();

							if(0==more) {
								this.source.close();
								this.finished=true;
								return false;
							}

							this.rowIndex=-1;
							this.batchSize=more;
						}

						this.rowIndex++;
						
						this.source.nextRow();
						break;
					} else {
						pendingPos=1;
					}
				}
			}
		}

		if(logger!=null && logger.isLoggable(Level.FINEST)) {
			logRead();
		}

		return true;
	}
	
	@Override
	public void finish() throws SqlException {
		// A finished reader has already closed its source, and nested readers never own it, so
		// only an unfinished top-level reader closes it here.
		if(!finished && !nested) {
			source.close();
		}
	}
	
	@Override
	public boolean wasNull() throws SqlException {
		// Always false, whatever value was last read.
		return false;
	}

	@Override
	public long getRowsAffected() throws SqlException {
		return 0;
	}

	@Override
	public Object getValue(String cassandraType, SqlType sqlType) throws SqlException {
		return null;
	}
}
