/*
 * Drives a bulk load job over a text XML protocol: create sends a jobInfo request naming the
 * object, operation, optional external id field, concurrency mode and CSV content type. addBatch
 * turns each BatchRequest into a CSV body and registers it as a Batch, and finish sends a Closed
 * or Aborted state. Unless it aborts or runs in async mode, finish polls job and batch status
 * until they settle. It then reads per-row results into RowErrors and, with keepResults, into
 * record ids for getResults. parseJobInfo and parseError read the XML replies into the fields and
 * into SforceExceptions.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.ibm.fluidquery.sforcecloud.adapter.AdapterConnection;
import com.ibm.fluidquery.sforcecloud.adapter.AdapterQueryPlan;
import com.ibm.fluidquery.sforcecloud.adapter.BatchRequest;
import com.ibm.fluidquery.sforcecloud.adapter.ErrorUtil;
import com.ibm.fluidquery.sforcecloud.adapter.RowError;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnMapping;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.sforcecloud.error.SforceException;
import com.sforce.soap.partner.StatusCode;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BulkJob extends AdapterQueryPlan
{
	static String revision = "$Revision: #3 $"; //$NON-NLS-1$

	/**
	 * Row cap reported by getBatchSizeLimit, so no BatchRequest passed to addBatch should exceed
	 * 10000 rows.
	 */
	static final int MAX_BATCH_RECORDS = 10000;

	/**
	 * Local names of the jobInfo children and error elements that readJobInfo and readError match;
	 * namespaces are not compared.
	 */
	static final String idElement = "id"; //$NON-NLS-1$

	static final String jobInfoElement = "jobInfo"; //$NON-NLS-1$

	static final String batchInfoElement = "batchInfo"; //$NON-NLS-1$

	static final String operationElement = "operation"; //$NON-NLS-1$

	static final String objectElement = "object"; //$NON-NLS-1$

	static final String createdByIdElement = "createdById"; //$NON-NLS-1$

	static final String createdDateElement = "createdDate"; //$NON-NLS-1$

	static final String systemModstampElement = "systemModstamp"; //$NON-NLS-1$

	static final String stateElement = "state"; //$NON-NLS-1$

	static final String concurrencyModeElement = "concurrencyMode"; //$NON-NLS-1$

	static final String contentTypeElement = "contentType"; //$NON-NLS-1$

	static final String numberBatchesQueuedElement = "numberBatchesQueued"; //$NON-NLS-1$

	static final String numberBatchesInProgressElement = "numberBatchesInProgress"; //$NON-NLS-1$

	static final String numberBatchesCompletedElement = "numberBatchesCompleted"; //$NON-NLS-1$

	static final String numberBatchesFailedElement = "numberBatchesFailed"; //$NON-NLS-1$

	static final String numberBatchesTotalElement = "numberBatchesTotal"; //$NON-NLS-1$

	static final String numberRecordsProcessedElement = "numberRecordsProcessed"; //$NON-NLS-1$

	static final String numberRetriesElement = "numberRetries"; //$NON-NLS-1$

	static final String apiVersionElement = "apiVersion"; //$NON-NLS-1$

	static final String stateMessageElement = "stateMessage"; //$NON-NLS-1$

	static final String jobIdElement = "jobId"; //$NON-NLS-1$

	static final String externalIdFieldNameElement = "externalIdFieldName"; //$NON-NLS-1$

	static final String numberRecordsFailedElement = "numberRecordsFailed"; //$NON-NLS-1$

	static final String totalProcessingTimeElement = "totalProcessingTime"; //$NON-NLS-1$

	static final String apiActiveProcessingTimeElement = "apiActiveProcessingTime"; //$NON-NLS-1$

	static final String apexProcessingTimeElement = "apexProcessingTime"; //$NON-NLS-1$

	static final String errorElement = "error"; //$NON-NLS-1$

	static final String exceptionCodeElement = "exceptionCode"; //$NON-NLS-1$

	static final String exceptionMessageElement = "exceptionMessage"; //$NON-NLS-1$

	final ErrorFactory errorFactory;

	private String jobId;

	private Date createdDate;

	private Date systemModstamp;

	private int numberRecordsProcessed;

	private String objectName;

	private JobOperation operation;

	private ContentType contentType;

	private String createdById;

	private JobState state;

	private SforceConcurrencyMode concurrencyMode;

	private int numberBatchesQueued;

	private int numberBatchesInProgress;

	private int numberBatchesCompleted;

	private int numberBatchesFailed;

	private int numberBatchesTotal;

	private int numberRetries;

	private String apiVersion;

	private String externalIdFieldName;

	/**
	 * This and the three processing-time fields below are kept as the raw element text, not parsed
	 * as numbers.
	 */
	private String numberRecordsFailed;

	private String totalProcessingTime;

	private String apiActiveProcessingTime;

	private String apexProcessingTime;

	/**
	 * Every batch created by addBatch, in order; finish polls them in this order and uses the list
	 * index as the batch number in RowError.
	 */
	private final ArrayList<Batch> batches = new ArrayList<Batch>();

	/**
	 * Record ids collected by finish when keepResults is set, in result order across all batches.
	 */
	private final ArrayList<Object> results = new ArrayList<Object>();

	/**
	 * Job timeout in milliseconds; zero or less turns off checkTimeout.
	 */
	private long timeoutMillis;
	/**
	 * Set once in finish after the state change is sent; checkTimeout measures all later polling
	 * from this instant.
	 */
	private long lastActivityTime;

	/**
	 * Prefix for every request body; each builder appends its elements and closes with
	 * JOB_INFO_END.
	 */
	private static final String JOB_INFO_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><jobInfo xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\">"; //$NON-NLS-1$

	private static final String JOB_INFO_END = "</jobInfo>"; //$NON-NLS-1$

	BulkJob(SforceAdapter connection, JobOptions options)
	{
		super(connection, options);
		errorFactory = connection.errors;
		// Seconds to milliseconds, e.g. 120 becomes 120000.
		timeoutMillis = options.timeoutSeconds * 1000;
	}

	/**
	 * Sends the job creation request. finish sets open back to false.
	 */
	@Override
	public void create() throws SforceException
	{
		// open is set only after the send returns, so a send that throws leaves the plan closed.
		SforceAdapter conn = (SforceAdapter) this.connection;
		conn.sendTextCommand(this,
				buildCreateXml(conn.settings, this.options.operationCode));

		this.open = true;
	}

	/**
	 * Reads a jobInfo reply into this job's fields. Any top-level start element other than jobInfo
	 * makes require throw, and every XMLStreamException is converted to an SforceException.
	 */
	final void parseJobInfo(InputStream is) throws SforceException
	{
		XMLInputFactory xif = AdapterConnection.xmlInputFactory();

		try
		{
			XMLStreamReader reader = xif.createXMLStreamReader(is,
					"UTF-8"); //$NON-NLS-1$

			for (int n = reader.next(); n != XMLStreamReader.END_DOCUMENT; n = reader.next())
			{
				if (n == XMLStreamReader.START_ELEMENT)
				{
					reader.require(XMLStreamReader.START_ELEMENT, null,
							jobInfoElement);

					readJobInfo(reader);
				}
			}
			reader.close();
		}
		catch (XMLStreamException e)
		{
			throw ErrorUtil.toSforceException(e);
		}
	}

	private final void readJobInfo(XMLStreamReader reader)
			throws XMLStreamException
	{
		// A new formatter on each call, so no SimpleDateFormat instance is shared between calls.
		// The 'Z' is matched as a literal, so the time is read in the JVM default time zone.
		DateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); //$NON-NLS-1$

		// Each child's text is read with getElementText, which also consumes its end tag, so the
		// first END_ELEMENT seen here is jobInfo's own. getElementText throws XMLStreamException
		// if a child holds nested elements.
		for (int n = reader.next(); n != XMLStreamReader.END_ELEMENT; n = reader
				.next())
		{
			if (n == XMLStreamReader.START_ELEMENT)
			{
				String l = reader.getLocalName();

				if (l.compareTo(idElement) == 0)
				{
					jobId = reader.getElementText();
				}
				else if (l.compareTo(operationElement) == 0)
				{
					operation = JobOperation.fromString(reader.getElementText());
				}
				else if (l.compareTo(objectElement) == 0)
				{
					objectName = reader.getElementText();
				}
				else if (l.compareTo(createdByIdElement) == 0)
				{
					createdById = reader.getElementText();
				}
				else if (l.compareTo(createdDateElement) == 0)
				{
					// An unparseable date is ignored and createdDate keeps its earlier value.
					try
					{
						createdDate = dateFormat.parse(reader.getElementText());
					}
					catch (ParseException e)
					{
					}
				}
				else if (l.compareTo(systemModstampElement) == 0)
				{
					try
					{
						systemModstamp = dateFormat.parse(reader
								.getElementText());
					}
					catch (ParseException e)
					{
					}
				}
				else if (l.compareTo(stateElement) == 0)
				{
					// fromString returns null for text it does not recognise, so state can become
					// null.
					state = JobState.fromString(reader.getElementText());
				}
				else if (l.compareTo(concurrencyModeElement) == 0)
				{
					concurrencyMode = SforceConcurrencyMode.fromString(reader
							.getElementText());
				}
				else if (l.compareTo(contentTypeElement) == 0)
				{
					contentType = ContentType.fromString(reader
							.getElementText());
				}
				else if (l.compareTo(numberBatchesQueuedElement) == 0)
				{
					// A non-numeric count throws NumberFormatException, which parseJobInfo does
					// not catch.
					numberBatchesQueued = Integer.parseInt(reader
							.getElementText());
				}
				else if (l.compareTo(numberBatchesCompletedElement) == 0)
				{
					numberBatchesCompleted = Integer.parseInt(reader
							.getElementText());
				}
				else if (l.compareTo(numberBatchesFailedElement) == 0)
				{
					numberBatchesFailed = Integer.parseInt(reader
							.getElementText());
				}
				else if (l.compareTo(numberBatchesInProgressElement) == 0)
				{
					numberBatchesInProgress = Integer.parseInt(reader
							.getElementText());
				}
				else if (l.compareTo(numberBatchesTotalElement) == 0)
				{
					numberBatchesTotal = Integer.parseInt(reader
							.getElementText());
				}
				else if (l.compareTo(numberRecordsProcessedElement) == 0)
				{
					numberRecordsProcessed = Integer.parseInt(reader
							.getElementText());
				}
				else if (l.compareTo(numberRetriesElement) == 0)
				{
					numberRetries = Integer.parseInt(reader.getElementText());
				}
				else if (l.compareTo(apiVersionElement) == 0)
				{
					apiVersion = reader.getElementText();
				}
				else if (l.compareTo(externalIdFieldNameElement) == 0)
				{
					externalIdFieldName = reader.getElementText();
				}
				else if (l.compareTo(numberRecordsFailedElement) == 0)
				{
					numberRecordsFailed = reader.getElementText();
				}
				else if (l.compareTo(totalProcessingTimeElement) == 0)
				{
					totalProcessingTime = reader.getElementText();
				}
				else if (l.compareTo(apiActiveProcessingTimeElement) == 0)
				{
					apiActiveProcessingTime = reader.getElementText();
				}
				else if (l.compareTo(apexProcessingTimeElement) == 0)
				{
					apexProcessingTime = reader.getElementText();
				}
				else
				{
					// Unknown elements are read and dropped to move the reader past them.
					reader.getElementText();
				}
			}
		}
	}

	final String getObject()
	{
		return objectName;
	}

	final JobOperation getOperation()
	{
		return operation;
	}

	final ContentType getContentType()
	{
		return contentType;
	}

	final String getCreatedById()
	{
		return createdById;
	}

	final JobState getState()
	{
		return state;
	}

	final SforceConcurrencyMode getConcurrencyMode()
	{
		return concurrencyMode;
	}

	final int getNumberBatchesQueued()
	{
		return numberBatchesQueued;
	}

	final int getNumberBatchesInProgress()
	{
		return numberBatchesInProgress;
	}

	final int getNumberBatchesCompleted()
	{
		return numberBatchesCompleted;
	}

	final int getNumberBatchesFailed()
	{
		return numberBatchesFailed;
	}

	final int getNumberBatchesTotal()
	{
		return numberBatchesTotal;
	}

	final int getNumberRetries()
	{
		return numberRetries;
	}

	final String getApiVersion()
	{
		return apiVersion;
	}

	final Date getCreatedDate()
	{
		return createdDate;
	}

	final Date getSystemModstamp()
	{
		return systemModstamp;
	}

	final int getNumberRecordsProcessed()
	{
		return numberRecordsProcessed;
	}

	/**
	 * Takes the object name from the target table's entity and the external id field, if any, from
	 * the options. The content type is always CSV, which matches the CSV that addBatch writes.
	 */
	final String buildCreateXml(SforceSettings settings, int operationCode)
	{
		// Codes map through fromCode, e.g. 4 gives upsert, and an unknown code gives insert.
		JobOperation operation = JobOperation.fromCode(operationCode);
		String objectString = ((SforceObjectMetadata)this.options.table.getEntity()).getName();

		String externalIdFieldName = null;
		if (this.options.externalIdColumn != null)
		{
			externalIdFieldName = this.options.externalIdColumn.getColumnInfo().getName();
		}

		return buildJobXml(objectString, operation, ContentType.CSV, settings
				.getConcurrencyMode(), externalIdFieldName);
	}

	/**
	 * Appends elements in a fixed order: operation, object, the optional externalIdFieldName,
	 * concurrencyMode and contentType. Values come from the enums' toString and are inserted
	 * as-is. For example, insert on Account without an external id gives
	 * <operation>insert</operation><object>Account</object> followed by the concurrency and
	 * content type elements.
	 */
	static String buildJobXml(String objectName, JobOperation operation,
			ContentType contentType, SforceConcurrencyMode concurrencyMode,
			String externalIdFieldName)
	{

		String requestString = JOB_INFO_START;

		requestString += "<operation>" + operation + "</operation>"; //$NON-NLS-1$ //$NON-NLS-2$

		requestString += "<object>" + objectName + "</object>"; //$NON-NLS-1$ //$NON-NLS-2$

		if (externalIdFieldName != null)
		{
			requestString += "<externalIdFieldName>" + externalIdFieldName //$NON-NLS-1$
					+ "</externalIdFieldName>"; //$NON-NLS-1$
		}

		requestString += "<concurrencyMode>" + concurrencyMode //$NON-NLS-1$
				+ "</concurrencyMode>"; //$NON-NLS-1$

		requestString += "<contentType>" + contentType + "</contentType>"; //$NON-NLS-1$ //$NON-NLS-2$

		requestString += JOB_INFO_END;

		return requestString;
	}

	/**
	 * Wraps a single state element, e.g. CLOSED becomes <state>Closed</state> inside jobInfo.
	 */
	final String buildStateXml(JobState state)
	{
		String requestString = JOB_INFO_START;

		requestString += "<state>" + state + "</state>"; //$NON-NLS-1$ //$NON-NLS-2$

		requestString += JOB_INFO_END;

		return requestString;
	}

	@Override
	@SuppressWarnings("resource")
	public void addBatch(BatchRequest request) throws SforceException
	{
		// columnOffset stays -1 for every request kind, and since c is never -1 no column is
		// skipped.
		int columnOffset = -1;
		int columnCount = this.options.columns.length;

		// Per-column field info captured while writing the header and reused to format every row
		// value in the same column position.
		SforceColumnInfo[] mappedFields = new SforceColumnInfo[columnCount];

		if (request.kind == 1)
		{
			columnOffset = -1;
		}

		boolean first = true;

		// Collects the CSV text; it is closed in the finally block even when writing or
		// createRecordSet throws.
		BatchContent content = new BatchContent(errorFactory);

		try
		{
			StringBuilder sb = new StringBuilder();

			for (int c = 0; c < columnCount; c++)
			{
				if (c == columnOffset)
					continue;
				if (!first)
				{
					sb.append(","); //$NON-NLS-1$
				}

				ColumnMetadata column = this.options.columns[c];

				// An unmapped column writes its own field name. A mapped column writes relation
				// name, a dot and field name, e.g. Owner.Email, and its values are formatted with
				// the related field's info.
				ColumnMapping mapping = this.options.columnMapping == null ? null
						: this.options.columnMapping.findMapping(column);
				if (mapping == null)
				{
					SforceColumnInfo sforceColumn = (SforceColumnInfo) column.getColumnInfo();
					sb.append(sforceColumn.getName());
					mappedFields[c] = sforceColumn;
				}
				else
				{
					SforceMetadataLink relatedObject = (SforceMetadataLink) mapping
							.getRelation();
					SforceColumnInfo sforceColumn = (SforceColumnInfo) mapping
							.getFieldColumn().getColumnInfo();

					sb.append(relatedObject.getSforceName());
					sb.append("."); //$NON-NLS-1$
					sb.append(sforceColumn.getName());
					mappedFields[c] = sforceColumn;
				}

				first = false;
			}

			// The header line ends with a newline like every data row, so the body is one CSV
			// record per line.
			sb.append("\n"); //$NON-NLS-1$

			content.write(sb);
			// The builder is reused for every line, so it must be emptied after each write.
			sb.setLength(0);

			int rowCount = request.rows.length;

			for (int r = 0; r < rowCount; r++)
			{
				first = true;

				Object[] row = request.rows[r];

				for (int c = 0; c < columnCount; c++)
				{
					if (c == columnOffset)
						continue;
					if (!first)
					{
						sb.append(","); //$NON-NLS-1$
					}

					SforceColumnInfo column = mappedFields[c];

					// Rows are read by the same column index as options.columns, so each row must
					// hold at least columnCount values.
					Object value = row[c];

					column.appendFormattedValue(
							(SforceAdapter) this.connection, sb, value);

					first = false;
				}

				sb.append("\n"); //$NON-NLS-1$

				content.write(sb);
				sb.setLength(0);
			}

			content.flush();

			// The finished content becomes a Batch that finish polls later; a batch that fails to
			// be created is not recorded.
			Batch batch = ((SforceAdapter) this.connection).createRecordSet(this, content);
			this.batches.add(batch);

		}
		finally
		{
			content.close();
		}
	}

	private final void checkTimeout() throws SforceException
	{
		if (this.timeoutMillis > 0)
		{
			// For example, with a 60000 ms timeout, polling that goes on 61 seconds after the
			// close request throws jobTimeout.
			long waitTime = System.currentTimeMillis() - this.lastActivityTime;
			if (waitTime > this.timeoutMillis)
			{
				throw this.errorFactory.jobTimeout(this.jobId);
			}
		}
	}

	@Override
	public int finish(int operation, ArrayList<RowError> errors)
			throws SforceException
	{
		this.open = false;

		// Operation code 2 aborts the job, and any other code closes it.
		JobState newState = operation == 2 ? JobState.ABORTED
				: JobState.CLOSED;

		SforceAdapter conn = (SforceAdapter) this.connection;

		conn.sendTextCommand(this, buildStateXml(newState));

		this.lastActivityTime = System.currentTimeMillis();

		// Seconds to milliseconds, e.g. a setting of 5 sleeps 5000 ms between polls.
		int pollInterval = conn.settings.getBulkPollInterval() * 1000;

		boolean pollForResults = true;

		if (newState == JobState.ABORTED)
		{
			pollForResults = false;
		}
		else if (this.options.batchLimit != -1
				&& conn.settings.getBulkAsyncMode() == SforceSettings.ASYNC_ENABLED)
		{
			// In async mode with a batch limit set, the job is closed and finish returns 0 without
			// waiting for batches.
			pollForResults = false;
		}

		// Counts result rows read across all batches without resetting per batch; it stays 0 when
		// no results are read.
		int processedCount = 0;

		if (pollForResults)
		{
			// The loop never assigns state itself, so it ends only once a reply refreshes state,
			// as parseJobInfo does.
			while (this.state == JobState.OPEN)
			{
				checkTimeout();

				this.errorFactory.logger.finer("Waiting for bulk job to complete: " + this.jobId); //$NON-NLS-1$

				try
				{
					Thread.sleep(pollInterval);
				}
				catch (InterruptedException ex)
				{
				}

				// A null body asks for the job's current status without changing it.
				conn.sendTextCommand(this, null);
			}

			for (int i = 0; i < this.batches.size(); i++)
			{
				Batch batch = this.batches.get(i);

				// Each batch's status is fetched once before the loop, so a batch that is already
				// done is not slept on.
				conn.sendCommand(batch);

				BulkBatchState batchState = batch.getState();

				while (batchState == BulkBatchState.QUEUED || batchState == BulkBatchState.INPROGRESS)
				{
					checkTimeout();

					try
					{
						Thread.sleep(pollInterval);
					}
					catch (InterruptedException ex)
					{
					}

					conn.sendCommand(batch);

					batchState = batch.getState();
				}

				boolean checkResults = false;

				// A failed batch throws at once, and no later batch in the list is checked.
				if (batchState == BulkBatchState.FAILED)
				{
					throw this.errorFactory.batchFailed(batch.getErrorMessage());
				}

				if (batchState == BulkBatchState.COMPLETED)
				{
					// Results are read when ids must be kept or when some rows failed; with
					// neither, the batch is skipped. Any final state other than COMPLETED also
					// reads no results.
					checkResults = this.options.keepResults ? true : batch.getFailedCount() != 0 ? true
							: false;
				}

				if (checkResults)
				{
					ResultTable batchResult = conn.executeCommandWithResult(batch);

					while (batchResult.next())
					{
						// column 1 holds the success flag, column 3 the error text, column 0 the record id
						if (((String)batchResult.getValue(1)).compareTo("false") == 0)  //$NON-NLS-1$
						{
							// The batch position in the list and the running row count across all
							// batches locate the failed row.
							RowError error = new RowError(i, processedCount);
							error.setErrorCode(ErrorFactory.ERR_ROW_CHANGE);

							String fault = (String)batchResult.getValue(3);

							if (fault != null)
							{
								error.setMessage(fault);

								// the status code precedes the first ':' of the error text
								int closing = fault.indexOf(':');

								// For fault text "CODE:text" the part before the first ':' is
								// looked up as a status code and translated to an SQL state.
								error.setSqlState(ErrorFactory.translateStatusCode(StatusCode.fromValue(fault.substring(0, closing))));
							}

							errors.add(error);
						}

						// Ids of rows that failed are added too, so results has one entry per
						// result row read.
						if (this.options.keepResults)
						{
							Object id = batchResult.getValue(0);
							results.add(id);
						}

						++processedCount;
					}
				}
			}
		}

		// Number of result rows read, including failed ones, not the number of rows sent.
		return processedCount;
	}

	@Override
	public int getBatchSizeLimit()
	{
		return MAX_BATCH_RECORDS;
	}

	@Override
	public Object[] getResults()
	{
		// Each id is wrapped in a one-element array, so callers receive one single-column row per
		// record.
		int size = results.size();

		Object[] loaded = new Object[size];

		for (int i = 0; i < size; i++)
		{
			loaded[i] = new Object[]
			{ results.get(i) };
		}

		return loaded;
	}

	@Override
	public String getJobId()
	{
		return jobId;
	}

	/**
	 * Always returns an exception. A parsed error reply is preferred; with no stream, a parse
	 * failure or no error element, it falls back to unknownError with the given code.
	 */
	final SforceException buildError(int code, InputStream is)
	{
		SforceException exception = null;

		if (is != null)
		{
			try
			{
				exception = parseError(is);
			}
			catch (SforceException ex)
			{
			}
		}

		if (exception == null)
		{
			exception = this.errorFactory.unknownError(code);
		}

		return exception;
	}

	private final SforceException parseError(InputStream is)
			throws SforceException
	{
		XMLInputFactory xif = AdapterConnection.xmlInputFactory();

		SforceException ex = null;

		try
		{
			XMLStreamReader reader = xif.createXMLStreamReader(is,
					"UTF-8"); //$NON-NLS-1$

			// Every top-level element must be error, or require throws; if several appear, the
			// last one read is returned.
			for (int n = reader.next(); n != XMLStreamReader.END_DOCUMENT; n = reader.next())
			{
				if (n == XMLStreamReader.START_ELEMENT)
				{
					reader.require(
							XMLStreamReader.START_ELEMENT, null, errorElement);

					ex = readError(reader);
				}
			}
			reader.close();
		}
		catch (XMLStreamException e)
		{
			throw ErrorUtil.toSforceException(e);
		}

		return ex;

	}

	private final SforceException readError(XMLStreamReader reader)
			throws XMLStreamException
	{
		SforceException ex = null;

		// A missing code or message element leaves its empty default in the built exception.
		String errorCode = ""; //$NON-NLS-1$
		String errorMesage = ""; //$NON-NLS-1$

		for (int n = reader.next(); n != XMLStreamReader.END_ELEMENT; n = reader.next())
		{
			if (n == XMLStreamReader.START_ELEMENT)
			{
				String l = reader.getLocalName();

				if (l.compareTo(exceptionCodeElement) == 0)
				{
					errorCode = reader.getElementText();
				}
				else if (l.compareTo(exceptionMessageElement) == 0)
				{
					errorMesage = reader.getElementText();
				}
				else
				{
					// Other children are read and dropped so the loop can reach error's end tag.
					reader.getElementText();
				}
			}
		}

		ex = this.errorFactory.bulkRequestError(errorCode, errorMesage);

		return ex;
	}
}
