package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.adapter.BatchState;
import com.ibm.fluidquery.sforcecloud.adapter.Cursor;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.query.QueryDescriptor;
import com.ibm.fluidquery.sforcecloud.error.SforceException;
import com.sforce.soap.partner.sobject.SObject;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides the cursor implementation for a Sforce query. The cursor
 * iterates over SObjects that are retrieved in chunks of ids, requesting only
 * the fields of its columns.
 */
public class SforceResultCursor extends AbstractSforceResult implements Cursor,
		BatchState {
	/**
	 * The String representation of the current version of this class.
	 */
	static String revision = "$Revision: #1 $"; ////$NON-NLS-1$

	/**
	 * Largest number of ids sent in one retrieve call; nextChunk never takes more than this.
	 */
	private static final int BATCH_SIZE = 2000;
	private Object[] values;
	private boolean closed;
	/**
	 * Starts before the first row so that the first advance reads index 0 of a freshly retrieved
	 * batch.
	 */
	private int rowIndex = -1;
	private int retrieveCount;
	private int readCount;
	/**
	 * Set once the ids run out or the connection reports finished; from then on advance keeps
	 * returning false.
	 */
	private boolean exhausted;
	private Logger logger;
	private final ErrorFactory errors;
	private StringBuilder logBuffer;
	private final String fieldList;
	private List<SObject> currentBatch = SforceSession.emptyRecords;
	private int batchOffset;
	private ColumnMetadata[] columnMetadata;

	SforceResultCursor(SforceAdapter connection, SforceObjectMetadata metadata,
			SforceColumnInfo[] columns, ColumnMetadata[] columnMetadata) {
		super(connection, metadata, columns);
		this.columnMetadata = columnMetadata;

		this.errors = connection.errors;
		this.logBuffer = new StringBuilder();
		if (connection.getLogger().isLoggable(Level.FINER)) {
			this.logger = connection.getLogger();
		}
		// The field list is kept as a String here, before logResultFiner clears logBuffer for its
		// own message.
		this.fieldList = buildFieldList();

		// The logger is only kept when FINER was loggable at construction, so turning the level up
		// later does not enable these messages.
		if (logger != null && logger.isLoggable(Level.FINER)) {
			logResultFiner();
		}
	}

	SforceResultCursor(SforceAdapter connection, QueryDescriptor query) {
		super(connection, query);

		this.errors = connection.errors;
		this.logBuffer = new StringBuilder();
		if (connection.getLogger().isLoggable(Level.FINER)) {
			this.logger = connection.getLogger();
		}

		// Taken as a String before logResultFiner reuses logBuffer, as in the other constructor.
		this.fieldList = buildFieldList();

		if (logger != null && logger.isLoggable(Level.FINER)) {
			logResultFiner();
		}
	}

	/**
	 * Joins the column names with commas: columns Id and Name give "Id,Name". It writes into
	 * logBuffer, which must still be empty when this runs.
	 */
	private final String buildFieldList() {
		boolean first = true;

		for (int i = 0; i < columns.length; ++i) {
			SforceColumnInfo column = columns[i];
			if (!first) {
				logBuffer.append(","); //$NON-NLS-1$
			} else {
				first = false;
			}
			logBuffer.append(column.getName());
		}

		return logBuffer.toString();
	}

	/**
	 * Takes the next slice of at most BATCH_SIZE ids and moves batchOffset past it. With 4500 ids,
	 * successive calls return 2000, 2000 and 500 ids. Once batchOffset reaches values.length the
	 * list is empty. Every element of values must be a String.
	 */
	final List<String> nextChunk() {
		int size = values.length - batchOffset;
		size = size > BATCH_SIZE ? BATCH_SIZE : size;

		ArrayList<String> batch = new ArrayList<String>(size);
		for (int i = 0; i < size; ++i) {
			batch.add((String) (values[i + batchOffset]));
		}
		batchOffset = batchOffset + size;
		return batch;
	}

	/**
	 * Must be called before advance, which reads values.length. It also clears the current record.
	 */
	final void setValues(Object[] values) throws SforceException {
		this.values = values;
		setRecord((SObject) null);
	}

	// ---------------------------------------------------
	// Cursor interface implementation
	// ---------------------------------------------------

	/**
	 * <p>
	 * Closes this <code>Cursor</code> and clears the current record.
	 * </p>
	 * 
	 * <p>
	 * It is not an error to close an already closed <code>Cursor</code>.
	 * </p>
	 */
	public void close() throws SforceException {
		this.closed = true;
		setRecord((SObject) null);
	}

	public long getRowCount() throws SforceException {
		return 0;
	}

	public boolean isUpdatable() throws SforceException {
		return false;
	}

	/**
	 *
	 * <p>
	 * Advances this <code>Cursor</code> to the next row of data and returns
	 * true if there are more rows of data available, or false if there are no
	 * more rows of data.
	 * </p>
	 * 
	 * <p>
	 * The first row of information is available after the first call to
	 * <code>#advance</code>.
	 * </p>
	 * <p>
	 * Once <code>#advance</code> returns <code>false</code>, further calls
	 * keep returning <code>false</code>.
	 * </p>
	 *
	 * @return true if there are more rows of data, false otherwise.
	 *
	 * @exception SforceException
	 *                if an error occurs while advancing this
	 *                <code>Cursor</code>
	 */
	public boolean advance() throws SforceException {
		if (exhausted) {
			return false;
		}

		++rowIndex;
		// Batch exhausted move to next
		if (rowIndex >= this.currentBatch.size()) {
			// Keeps going past chunks whose retrieve returns no records, so an empty chunk does
			// not end the cursor while ids remain.
			do {
				if (batchOffset >= this.values.length || connection.isFinished()) {
					this.exhausted = true;
					setRecord((SObject) null);
					return false;
				}

				// Retrieve next set of rows
				++retrieveCount;
				if (logger != null && logger.isLoggable(Level.FINE)) {
					logRetrieveFine();
				}

				List<String> nextIds = nextChunk();

				this.currentBatch = connection.retrieveRecords(fieldList,
						metadata.getName(), nextIds);
			} while (this.currentBatch.size() == 0);
			// The loop only exits with a non-empty batch, so index 0 is always valid here.
			rowIndex = 0;
		}

		// Update row
		SObject sobj = currentBatch.get(rowIndex);
		setRecord(sobj);

		++readCount;
		if (logger != null && logger.isLoggable(Level.FINEST)) {
			logReadFiner();
		}
		return true;
	}

	/**
	 *
	 * {@inheritDoc}
	 * 
	 */
	public Cursor getChild(int i) throws SforceException {
		return null;
	}

	/**
	 *
	 * {@inheritDoc}
	 * 
	 */
	public int getSize() {
		return 0;
	}

	// ---------------------------------------------------------------------
	// Methods for logging
	// ---------------------------------------------------------------------

	private final void logResultFiner() {
		logBuffer.setLength(0);
		appendResult(logBuffer);
		logger.finer(logBuffer.toString());
	}

	private final void appendResult(StringBuilder out) {
		out.append("RESULT("); //$NON-NLS-1$
		out.append(metadata.getName());
		out.append(":"); //$NON-NLS-1$
		appendSummary(out);
		out.append(")"); //$NON-NLS-1$
	}

	private final void logReadFiner() {
		logBuffer.setLength(0);
		logBuffer.append("READ("); //$NON-NLS-1$
		logBuffer.append(metadata.getName());
		logBuffer.append(":"); //$NON-NLS-1$
		logBuffer.append(readCount);
		appendRecord(logBuffer);
		logBuffer.append(")"); //$NON-NLS-1$
		logger.finer(logBuffer.toString());
	}

	private final void logRetrieveFine() {
		logBuffer.setLength(0);
		logBuffer.append("RETRIEVE("); //$NON-NLS-1$
		logBuffer.append(metadata.getName());
		logBuffer.append(":"); //$NON-NLS-1$
		logBuffer.append(retrieveCount);
		logBuffer.append(")"); //$NON-NLS-1$
		logger.fine(logBuffer.toString());
	}

	// --- Query set methods ---

	@Override
	public int getColumnType(int i) {
		return getColumn(i).getDataType();
	}

	@Override
	public int getColumnDisplaySize(int index) {
		return getColumn(index).getDisplaySize();
	}

	@Override
	public int getColumnPrecision(int index) {
		return getColumn(index).getPrecision();
	}

	@Override
	public int getColumnScale(int index) {
		return getColumn(index).getScale();
	}

	@Override
	public String getColumnName(int i) {
		// Names from columnMetadata take precedence. The query-based constructor leaves it null,
		// so the field names are used there.
		if (columnMetadata != null)
			return columnMetadata[i].getName();
		else
			return getColumn(i).getName();
	}

}
