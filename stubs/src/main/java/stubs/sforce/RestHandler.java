// Stand-in for Salesforce's plain HTTP services beside SOAP: the Bulk API (/services/async/<version>/job: create,
// close or abort, state, CSV batches run at once on the Store, batch state and result CSV) under the
// X-SFDC-Session header, and the report pages under the sid cookie, in the forms the Salesforce driver reads: the
// report list (<reports><report name id parameters/></reports>), a report's form (HTML: hidden inputs, and inputs
// with a title, a date input for a date parameter) and its CSV export, computed from the Store.
package stubs.sforce;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/** The Bulk API and report URLs; SOAP paths are left to the CXF endpoints beside this handler. */
final class RestHandler extends AbstractHandler
{
    private static final String BULK_NS = "http://www.force.com/2009/06/asyncapi/dataload";
    static final String ACCOUNTS_REPORT = "00O000000000001AAA";
    static final String PIPELINE_REPORT = "00O000000000002AAA";

    /** A Bulk API job and its batches. */
    private static final class Job
    {
        final String id, operation, externalIdField, concurrencyMode;
        final Store.Type type;
        final String created = Store.formatInstant(Store.now());
        String state = "Open";
        final LinkedHashMap<String, Batch> batches = new LinkedHashMap<>();

        Job(String id, String operation, Store.Type type, String externalIdField, String concurrencyMode)
        {
            this.id = id;
            this.operation = operation;
            this.type = type;
            this.externalIdField = externalIdField;
            this.concurrencyMode = concurrencyMode;
        }
    }

    /** A batch, run when it was posted: its state and one result row (Id, Success, Created, Error) per row. */
    private static final class Batch
    {
        final String id;
        final String created = Store.formatInstant(Store.now());
        /**
         * Every batch starts out Completed because run executes it inside the POST that creates
         * it. In Salesforce's Bulk API a new batch is Queued and processed later, so a caller
         * polling batch state here never sees Queued or InProgress.
         */
        String state = "Completed";
        String message;
        final List<String[]> results = new ArrayList<>();
        int failed;

        Batch(String id)
        {
            this.id = id;
        }
    }

    /** An error answered with an HTTP status: the Bulk API's exception code, or a report page's text. */
    private static final class HttpError extends Exception
    {
        final int status;
        final String code;

        HttpError(int status, String code, String message)
        {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final SforceStandIn standIn;
    private final Store store;
    private final HashMap<String, Job> jobs = new HashMap<>();
    private int nextJob = 1;
    private int nextBatch = 1;

    RestHandler(SforceStandIn standIn)
    {
        this.standIn = standIn;
        this.store = standIn.store;
    }

    @Override
    public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        String path = request.getRequestURI();
        if (path.startsWith("/services/Soap/"))
            return;
        base.setHandled(true);
        standIn.log(request.getMethod() + " " + path);
        byte[] body = request.getInputStream().readAllBytes();
        try
        {
            synchronized (store)
            {
                if (path.startsWith("/services/async/"))
                    bulk(request, response, path.substring("/services/async/".length()).split("/"), body);
                else
                    report(request, response, path.substring(1), body);
            }
        }
        catch (HttpError e)
        {
            if (e.code == null)
                reply(response, e.status, "text/plain; charset=UTF-8", e.getMessage());
            else
                reply(response, e.status, "application/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<error xmlns=\"" + BULK_NS + "\"><exceptionCode>" + e.code + "</exceptionCode><exceptionMessage>"
                    + escape(e.getMessage()) + "</exceptionMessage></error>");
        }
    }

    private static void reply(HttpServletResponse response, int status, String contentType, String text)
        throws IOException
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        response.setStatus(status);
        response.setContentType(contentType);
        response.setContentLength(bytes.length);
        response.getOutputStream().write(bytes);
    }

    private static String escape(String text)
    {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;");
    }

    // ---- Bulk API ----

    /** Serves job, job/{id}, job/{id}/batch, job/{id}/batch/{id} and job/{id}/batch/{id}/result. */
    private void bulk(HttpServletRequest request, HttpServletResponse response, String[] parts, byte[] body)
        throws IOException, HttpError
    {
        if (!standIn.isSession(request.getHeader("X-SFDC-Session")))
            throw new HttpError(400, "InvalidSessionId", "Invalid session id");
        boolean post = request.getMethod().equals("POST");
        // The version segment in parts[0] is never checked, so any text there is accepted.
        // Salesforce rejects an unsupported API version in the URL.
        if (parts.length < 2 || !parts[1].equals("job") || parts.length > 6 || (parts.length > 3 && !parts[3].equals("batch"))
            || (parts.length == 6 && !parts[5].equals("result")))
            throw new HttpError(404, "InvalidUrl", "Unknown Bulk API URL");
        if (parts.length == 2 && post)
        {
            reply(response, 201, "application/xml; charset=UTF-8", jobInfo(createJob(elements(body))));
            return;
        }
        Job job = parts.length > 2 ? jobs.get(parts[2]) : null;
        if (job == null)
            throw new HttpError(400, "InvalidJob", "Unable to find job: " + (parts.length > 2 ? parts[2] : ""));
        if (parts.length == 3)
        {
            String state = post ? elements(body).get("state") : null;
            if (state != null)
            {
                if (!state.equals("Closed") && !state.equals("Aborted"))
                    throw new HttpError(400, "InvalidJobState", "Invalid state: " + state);
                if (!job.state.equals("Open"))
                    throw new HttpError(400, "InvalidJobState", "Job " + job.id + " is not open: " + job.state);
                job.state = state;
            }
            reply(response, 200, "application/xml; charset=UTF-8", jobInfo(job));
            return;
        }
        if (parts.length == 4 && post)
        {
            if (!job.state.equals("Open"))
                throw new HttpError(400, "InvalidJobState", "Job " + job.id + " is not open: " + job.state);
            Batch batch = new Batch(store.newId("751", nextBatch++));
            job.batches.put(batch.id, batch);
            // The batch runs synchronously on the Store before the reply is written. Salesforce
            // answers the POST at once and processes the batch asynchronously.
            run(job, batch, new String(body, StandardCharsets.UTF_8));
            reply(response, 201, "application/xml; charset=UTF-8", batchInfo(job, batch));
            return;
        }
        Batch batch = parts.length > 4 ? job.batches.get(parts[4]) : null;
        if (batch == null)
            throw new HttpError(400, "InvalidBatch", "Unable to find batch: " + (parts.length > 4 ? parts[4] : ""));
        if (parts.length == 5)
        {
            reply(response, 200, "application/xml; charset=UTF-8", batchInfo(job, batch));
            return;
        }
        if (!batch.state.equals("Completed"))
            throw new HttpError(400, "InvalidBatch", "Batch " + batch.id + " has no results: " + batch.message);
        StringBuilder csv = new StringBuilder("\"Id\",\"Success\",\"Created\",\"Error\"\n");
        for (String[] row : batch.results)
            csv.append(csvLine(row));
        reply(response, 200, "text/csv; charset=UTF-8", csv.toString());
    }

    /** The text of each element of a jobInfo body, by local name. */
    private static Map<String, String> elements(byte[] body) throws HttpError
    {
        HashMap<String, String> elements = new HashMap<>();
        if (body.length == 0)
            return elements;
        try
        {
            XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new ByteArrayInputStream(body));
            reader.nextTag();
            while (reader.next() != XMLStreamConstants.END_DOCUMENT)
                if (reader.isStartElement())
                    elements.put(reader.getLocalName(), reader.getElementText().trim());
            reader.close();
        }
        catch (XMLStreamException e)
        {
            throw new HttpError(400, "InvalidXML", "Unable to parse the jobInfo: " + e.getMessage());
        }
        return elements;
    }

    private Job createJob(Map<String, String> info) throws HttpError
    {
        String operation = info.get("operation");
        Store.Type type = store.type(info.get("object"));
        if (type == null)
            throw new HttpError(400, "InvalidJob", "Unable to find object: " + info.get("object"));
        // Only insert, update, upsert and delete are accepted. Salesforce's Bulk API also takes
        // query and hardDelete, which this stub rejects as an invalid operation.
        if (operation == null || !List.of("insert", "update", "upsert", "delete").contains(operation))
            throw new HttpError(400, "InvalidJob", "Invalid operation: " + operation);
        // Any contentType other than CSV is refused. Salesforce's Bulk API also accepts XML
        // batches.
        if (info.containsKey("contentType") && !info.get("contentType").equals("CSV"))
            throw new HttpError(400, "InvalidJob", "Unsupported content type: " + info.get("contentType"));
        String externalId = info.get("externalIdFieldName");
        Store.Field key = type.field(externalId);
        if (operation.equals("upsert") && (key == null || !(key.externalId || key.type.equals("id"))))
            throw new HttpError(400, "InvalidJob", "Invalid external id field: " + externalId);
        Job job = new Job(store.newId("750", nextJob++), operation, type, key == null ? null : key.name,
            info.getOrDefault("concurrencyMode", "Parallel"));
        jobs.put(job.id, job);
        return job;
    }

    private String jobInfo(Job job)
    {
        int processed = 0;
        int failed = 0;
        int failedBatches = 0;
        for (Batch batch : job.batches.values())
        {
            processed += batch.results.size();
            failed += batch.failed;
            failedBatches += batch.state.equals("Failed") ? 1 : 0;
        }
        // Several values here are fixed rather than tracked. apiVersion is always 30.0 whatever
        // version the URL names. The queued and in-progress batch counts, retries and all
        // processing times are always 0. Salesforce reports the job's own API version and its real
        // counts and times.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><jobInfo xmlns=\"" + BULK_NS + "\"><id>" + job.id + "</id>"
            + "<operation>" + job.operation + "</operation><object>" + job.type.name + "</object><createdById>"
            + store.userId + "</createdById><createdDate>" + job.created + "</createdDate><systemModstamp>" + job.created
            + "</systemModstamp><state>" + job.state + "</state>" + (job.externalIdField == null ? ""
                : "<externalIdFieldName>" + job.externalIdField + "</externalIdFieldName>") + "<concurrencyMode>"
            + escape(job.concurrencyMode) + "</concurrencyMode><contentType>CSV</contentType>"
            + "<numberBatchesQueued>0</numberBatchesQueued><numberBatchesInProgress>0</numberBatchesInProgress>"
            + "<numberBatchesCompleted>" + (job.batches.size() - failedBatches) + "</numberBatchesCompleted>"
            + "<numberBatchesFailed>" + failedBatches + "</numberBatchesFailed><numberBatchesTotal>" + job.batches.size()
            + "</numberBatchesTotal><numberRecordsProcessed>" + processed + "</numberRecordsProcessed>"
            + "<numberRetries>0</numberRetries><apiVersion>30.0</apiVersion><numberRecordsFailed>" + failed
            + "</numberRecordsFailed><totalProcessingTime>0</totalProcessingTime><apiActiveProcessingTime>0"
            + "</apiActiveProcessingTime><apexProcessingTime>0</apexProcessingTime></jobInfo>";
    }

    private static String batchInfo(Job job, Batch batch)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><batchInfo xmlns=\"" + BULK_NS + "\"><id>" + batch.id
            + "</id><jobId>" + job.id + "</jobId><state>" + batch.state + "</state>" + (batch.message == null ? ""
                : "<stateMessage>" + escape(batch.message) + "</stateMessage>") + "<createdDate>" + batch.created
            + "</createdDate><systemModstamp>" + batch.created + "</systemModstamp><numberRecordsProcessed>"
            + batch.results.size() + "</numberRecordsProcessed><numberRecordsFailed>" + batch.failed
            + "</numberRecordsFailed><totalProcessingTime>0</totalProcessingTime><apiActiveProcessingTime>0"
            + "</apiActiveProcessingTime><apexProcessingTime>0</apexProcessingTime></batchInfo>";
    }

    /** Runs a CSV batch on the store: a header of field names (Rel.Field for a parent by external id), then rows. */
    private void run(Job job, Batch batch, String text)
    {
        List<String[]> rows = csv(text);
        if (rows.isEmpty())
        {
            batch.state = "Failed";
            batch.message = "InvalidBatch : Empty batch";
            return;
        }
        String[] header = rows.get(0);
        int idColumn = -1;
        ArrayList<Store.Input> names = new ArrayList<>();
        for (int c = 0; c < header.length; c++)
        {
            int dot = header[c].indexOf('.');
            if (header[c].equalsIgnoreCase("Id"))
                idColumn = c;
            else
                names.add(new Store.Input(dot < 0 ? header[c] : header[c].substring(0, dot), dot < 0 ? null
                    : header[c].substring(dot + 1), ""));
        }
        try
        {
            if ((job.operation.equals("update") || job.operation.equals("delete")) && idColumn < 0)
                throw new Store.Failure("INVALID_FIELD", "Id not specified in the header", "Id");
            if (job.operation.equals("delete") && header.length != 1)
                throw new Store.Failure("INVALID_FIELD", "a delete batch holds only the Id column", null);
            store.resolve(job.type, names, !job.operation.equals("update"));
        }
        catch (Store.Failure e)
        {
            batch.state = "Failed";
            batch.message = "InvalidBatch : " + e.getMessage();
            return;
        }
        for (String[] row : rows.subList(1, rows.size()))
        {
            String id = "";
            boolean created = false;
            try
            {
                if (row.length != header.length)
                    throw new Store.Failure("FIELD_INTEGRITY_EXCEPTION", "the row has " + row.length + " values, the "
                        + "header " + header.length, null);
                ArrayList<Store.Input> inputs = new ArrayList<>();
                for (int c = 0; c < header.length; c++)
                {
                    Store.Input name = c == idColumn ? null : names.get(c < idColumn || idColumn < 0 ? c : c - 1);
                    if (name != null && !row[c].isEmpty())
                        inputs.add(new Store.Input(name.name(), name.refField(), row[c].equals("#N/A") ? null : row[c]));
                }
                String rowId = idColumn < 0 || row[idColumn].equals("#N/A") ? null : row[idColumn];
                if (rowId != null && !rowId.isEmpty() && job.operation.equals("insert"))
                    throw new Store.Failure("INVALID_FIELD", "an insert takes no Id: " + rowId, "Id");
                switch (job.operation)
                {
                    case "insert":
                        id = store.create(job.type, store.resolve(job.type, inputs, true)).id;
                        created = true;
                        break;
                    case "update":
                        Store.Rec rec = store.existing(job.type, rowId);
                        store.update(rec, store.resolve(job.type, inputs, false));
                        id = rec.id;
                        break;
                    case "delete":
                        Store.Rec gone = store.existing(job.type, rowId);
                        store.delete(gone);
                        id = gone.id;
                        break;
                    default:
                        Object[] saved = store.upsert(job.type, job.type.field(job.externalIdField), rowId, inputs);
                        id = (String) saved[0];
                        created = (Boolean) saved[1];
                }
                batch.results.add(new String[] { id, "true", String.valueOf(created), "" });
            }
            catch (Store.Failure e)
            {
                batch.failed++;
                batch.results.add(new String[] { id, "false", "false", e.code + ":" + e.getMessage() + ":"
                    + (e.field == null ? "" : e.field) + " --" });
            }
        }
    }

    /** The rows of CSV text: fields in double quotes may hold commas, line breaks and doubled quotes. */
    private static List<String[]> csv(String text)
    {
        ArrayList<String[]> rows = new ArrayList<>();
        ArrayList<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (quoted)
            {
                if (c != '"')
                    field.append(c);
                else if (i + 1 < text.length() && text.charAt(i + 1) == '"')
                    field.append(text.charAt(++i));
                else
                    quoted = false;
            }
            else if (c == '"')
                quoted = any = true;
            else if (c == ',')
            {
                row.add(field.toString());
                field.setLength(0);
                any = true;
            }
            else if (c == '\n')
            {
                if (any || field.length() > 0)
                {
                    row.add(field.toString());
                    rows.add(row.toArray(new String[0]));
                }
                row.clear();
                field.setLength(0);
                any = false;
            }
            else if (c != '\r')
            {
                field.append(c);
                any = true;
            }
        }
        if (any || field.length() > 0)
        {
            row.add(field.toString());
            rows.add(row.toArray(new String[0]));
        }
        return rows;
    }

    private static String csvLine(String[] values)
    {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.length; i++)
            line.append(i == 0 ? "" : ",").append('"').append(values[i] == null ? "" : values[i].replace("\"", "\"\""))
                .append('"');
        return line.append('\n').toString();
    }

    // ---- reports ----

    /** Serves the report list, a report's form (GET, or POST without export) and its CSV export. */
    private void report(HttpServletRequest request, HttpServletResponse response, String path, byte[] body)
        throws IOException, HttpError
    {
        Cookie[] cookies = request.getCookies();
        String sid = null;
        for (int i = 0; cookies != null && i < cookies.length; i++)
            if (cookies[i].getName().equals("sid"))
                sid = cookies[i].getValue();
        boolean session = standIn.isSession(sid);
        if (path.equals("servlet/servlet.ReportList"))
        {
            reply(response, 200, "text/xml; charset=UTF-8", !session ? "Session timed out. Please log in again."
                : "<?xml version=\"1.0\" encoding=\"UTF-8\"?><reports><report name=\"Accounts by Size\" id=\""
                    + ACCOUNTS_REPORT + "\" parameters=\"false\"/><report name=\"Pipeline\" id=\"" + PIPELINE_REPORT
                    + "\" parameters=\"true\"/></reports>");
            return;
        }
        if (!path.equals(ACCOUNTS_REPORT) && !path.equals(PIPELINE_REPORT))
            throw new HttpError(404, null, "No such page: /" + path);
        if (!session)
            throw new HttpError(401, null, "Session timed out. Please log in again.");
        Map<String, String> query = form(request.getQueryString());
        if (!"1".equals(query.get("export")))
        {
            reply(response, 200, "text/html; charset=UTF-8", "<html><head><title>Report</title></head><body>"
                + "<form action=\"/" + path + "\" method=\"post\"><input type=\"hidden\" name=\"id\" value=\"" + path
                + "\">" + (path.equals(PIPELINE_REPORT) ? "<label>Close Date From <input type=\"date\" name=\"closeFrom\""
                    + " title=\"Close Date From\" value=\"2000-01-01\"></label>" : "")
                + "<input type=\"submit\" value=\"Run Report\"></form></body></html>");
            return;
        }
        if (!"csv".equals(query.get("xf")))
            throw new HttpError(400, null, "Only the CSV export (xf=csv) is served");
        Map<String, String> parameters = form(new String(body, StandardCharsets.UTF_8));
        parameters.putAll(query);
        StringBuilder csv = new StringBuilder();
        if (path.equals(ACCOUNTS_REPORT))
        {
            csv.append(csvLine(new String[] { "Account Name", "Employees", "Industry" }));
            for (Store.Rec rec : live("Account", Comparator.comparing((Store.Rec rec) -> (BigDecimal) rec.get(
                "NumberOfEmployees"), Comparator.nullsLast(Comparator.<BigDecimal>reverseOrder())).thenComparing(
                    rec -> ((String) rec.get("Name")).toLowerCase())))
                csv.append(csvLine(new String[] { (String) rec.get("Name"), show(rec, "NumberOfEmployees"),
                    show(rec, "Industry") }));
        }
        else
        {
            LocalDate from = date(parameters.getOrDefault("closeFrom", "2000-01-01"));
            csv.append(csvLine(new String[] { "Opportunity Name", "Account Name", "Stage", "Amount", "Close Date" }));
            for (Store.Rec rec : live("Opportunity", Comparator.comparing((Store.Rec rec) -> (LocalDate) rec.get(
                "CloseDate"))))
            {
                Store.Rec account = store.live((String) rec.get("AccountId"));
                if (!((LocalDate) rec.get("CloseDate")).isBefore(from))
                    csv.append(csvLine(new String[] { (String) rec.get("Name"), account == null ? ""
                        : (String) account.get("Name"), show(rec, "StageName"), show(rec, "Amount"),
                        show(rec, "CloseDate") }));
            }
        }
        reply(response, 200, "text/csv; charset=UTF-8", csv.toString());
    }

    private List<Store.Rec> live(String typeName, Comparator<Store.Rec> order)
    {
        ArrayList<Store.Rec> rows = new ArrayList<>();
        for (Store.Rec rec : store.records.values())
            if (!rec.deleted && rec.type.name.equals(typeName))
                rows.add(rec);
        rows.sort(order);
        return rows;
    }

    private static String show(Store.Rec rec, String field)
    {
        Object value = rec.get(field);
        return value == null ? "" : Store.text(rec.type.field(field), value);
    }

    /** A date parameter: yyyy-MM-dd, or the short US form the driver writes for an en_US session (M/d/yy). */
    private static LocalDate date(String text) throws HttpError
    {
        for (String pattern : new String[] { "yyyy-MM-dd", "M/d/yy", "M/d/yyyy" })
            try
            {
                return LocalDate.parse(text.trim(), DateTimeFormatter.ofPattern(pattern));
            }
            catch (RuntimeException e)
            {
                // the next form
            }
        throw new HttpError(400, null, "Invalid date: " + text);
    }

    private static Map<String, String> form(String text)
    {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        if (text != null && !text.isEmpty())
            for (String pair : text.split("&"))
            {
                int equals = pair.indexOf('=');
                values.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                    equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        return values;
    }
}
