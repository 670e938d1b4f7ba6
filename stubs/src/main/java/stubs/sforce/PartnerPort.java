// Stand-in for Salesforce's partner SOAP API (the Soap port of partner.wsdl): login, describeGlobal,
// describeSObjects, query, queryAll, queryMore, retrieve, create, update, upsert, delete, convertLead,
// getServerTimestamp, getUpdated and getDeleted, answered from the Store, with the API's faults.
package stubs.sforce;

import java.time.Instant;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import javax.jws.WebService;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import stubs.sforce.fault.ApiFault;
import stubs.sforce.fault.ExceptionCode;
import stubs.sforce.partner.*;
import stubs.sforce.partner.Error;
import stubs.sforce.sobject.SObject;

/** The partner port. Every call but login needs a live session id in its SessionHeader. */
@WebService(endpointInterface = "stubs.sforce.partner.Soap", targetNamespace = "urn:partner.soap.sforce.com",
    serviceName = "SforceService", portName = "Soap")
final class PartnerPort implements Soap
{
    static final String SOBJECT_NS = "urn:sobject.partner.soap.sforce.com";
    private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

    /** The rows of a query still to be read with queryMore. */
    private record Cursor(Soql query, int batchSize)
    {
    }

    private final SforceStandIn standIn;
    private final Store store;
    private final HashMap<String, Cursor> cursors = new HashMap<>();
    private int nextCursor = 1;

    PartnerPort(SforceStandIn standIn)
    {
        this.standIn = standIn;
        this.store = standIn.store;
    }

    // ---- faults ----

    private static <T extends ApiFault> T info(T fault, String code, String message)
    {
        try
        {
            fault.setExceptionCode(ExceptionCode.fromValue(code));
        }
        catch (IllegalArgumentException e)
        {
            fault.setExceptionCode(ExceptionCode.UNKNOWN_EXCEPTION);
        }
        fault.setExceptionMessage(message);
        return fault;
    }

    /** The fault of a failure: the checked fault the operation declares for its code. */
    private static Exception fault(String code, String message)
    {
        String text = code + ": " + message;
        return switch (code)
        {
            case "INVALID_TYPE" -> new InvalidSObjectFault(text, info(new stubs.sforce.fault.InvalidSObjectFault(), code,
                message));
            case "INVALID_FIELD" -> new InvalidFieldFault(text, info(new stubs.sforce.fault.InvalidFieldFault(), code,
                message));
            case "MALFORMED_QUERY" -> new MalformedQueryFault(text, info(new stubs.sforce.fault.MalformedQueryFault(),
                code, message));
            case "INVALID_QUERY_LOCATOR" -> new InvalidQueryLocatorFault(text,
                info(new stubs.sforce.fault.InvalidQueryLocatorFault(), code, message));
            case "INVALID_ID_FIELD" -> new InvalidIdFault(text, info(new stubs.sforce.fault.InvalidIdFault(), code,
                message));
            case "INVALID_LOGIN" -> new LoginFault(text, info(new stubs.sforce.fault.LoginFault(), code, message));
            default -> new UnexpectedErrorFault(text, info(new stubs.sforce.fault.UnexpectedErrorFault(), code,
                message));
        };
    }

    /** Throws a checked fault from a method that declares it (the compiler is not told which). */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException raise(Throwable fault) throws T
    {
        throw (T) fault;
    }

    private static RuntimeException raise(Store.Failure failure)
    {
        return raise(fault(failure.code, failure.getMessage()));
    }

    private void session(SessionHeader header)
    {
        if (header == null || !standIn.isSession(header.getSessionId()))
            throw raise(fault("INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader: Illegal Session"));
    }

    private static Error error(Store.Failure failure)
    {
        Error error = new Error();
        error.setStatusCode(StatusCode.fromValue(failure.code));
        error.setMessage(failure.getMessage());
        if (failure.field != null)
            error.getFields().add(failure.field);
        return error;
    }

    private Store.Type type(String name)
    {
        Store.Type type = store.type(name);
        if (type == null)
            throw raise(fault("INVALID_TYPE", "sObject type '" + name + "' is not supported."));
        return type;
    }

    static XMLGregorianCalendar calendar(Instant instant)
    {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(instant.toEpochMilli());
        try
        {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
        }
        catch (javax.xml.datatype.DatatypeConfigurationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    // ---- login and describe ----

    @Override
    public LoginResult login(String username, String password, LoginScopeHeader scope, CallOptions options)
        throws LoginFault
    {
        String sessionId = standIn.login(username, password);
        if (sessionId == null)
            throw (LoginFault) fault("INVALID_LOGIN", "Invalid username, password, security token; or user locked out.");
        LoginResult result = new LoginResult();
        result.setSessionId(sessionId);
        result.setServerUrl(SforceStandIn.BASE_URL + SforceStandIn.PARTNER_PATH + "/" + Store.ORG_ID);
        result.setMetadataServerUrl(SforceStandIn.BASE_URL + SforceStandIn.METADATA_PATH + "/" + Store.ORG_ID);
        result.setSandbox(false);
        // The user info carries only an organization name and a locale here, whereas the real
        // login also fills the user id, name and email, the organization id, the time zone and
        // more.
        GetUserInfoResult info = new GetUserInfoResult();
        info.setOrganizationName("Stand-in Org");
        info.setUserLocale("en_US");
        result.setUserInfo(info);
        return result;
    }

    @Override
    public DescribeGlobalResult describeGlobal(SessionHeader header, CallOptions options, OptionHeader packageVersion,
        OptionHeader locale)
    {
        session(header);
        DescribeGlobalResult result = new DescribeGlobalResult();
        synchronized (store)
        {
            for (Store.Type type : store.types.values())
            {
                // Every type is marked only as queryable here, and other flags such as createable
                // and the labels are left unset, unlike the real describeGlobal.
                DescribeGlobalSObjectResult object = new DescribeGlobalSObjectResult();
                object.setName(type.name);
                object.setQueryable(true);
                result.getSobjects().add(object);
            }
        }
        return result;
    }

    @Override
    public List<DescribeSObjectResult> describeSObjects(List<String> names, SessionHeader header, CallOptions options,
        OptionHeader packageVersion, OptionHeader locale, OptionHeader mru)
    {
        session(header);
        ArrayList<DescribeSObjectResult> results = new ArrayList<>();
        synchronized (store)
        {
            // Any number of names is taken here, whereas the real describeSObjects accepts at most
            // 100 per call.
            for (String name : names)
                results.add(describe(type(name)));
        }
        return results;
    }

    private DescribeSObjectResult describe(Store.Type type)
    {
        DescribeSObjectResult result = new DescribeSObjectResult();
        result.setName(type.name);
        result.setLabel(type.label);
        result.setCustom(type.custom);
        result.setKeyPrefix(type.keyPrefix);
        // Among the object's flags only retrieveable is set here, and no child relationships are
        // listed, unlike the real describeSObjects, which also reports createable, updateable and
        // the rest.
        result.setRetrieveable(true);
        for (Store.Field source : type.fields.values())
        {
            Field field = new Field();
            field.setName(source.name);
            field.setLabel(source.label);
            field.setType(FieldType.fromValue(source.type));
            field.setLength(source.length);
            field.setPrecision(source.precision);
            field.setScale(source.scale);
            field.setNillable(source.nillable);
            field.setCustom(source.custom);
            field.setExternalId(source.externalId);
            field.setUnique(source.unique);
            field.setAutoNumber(source.autoNumber);
            field.setHtmlFormatted(source.html);
            field.setFilterable(source.filterable);
            field.setDefaultValueFormula(source.defaultFormula);
            if (source.referenceTo != null)
            {
                field.getReferenceTo().add(source.referenceTo);
                field.setRelationshipName(source.relationshipName);
            }
            result.getFields().add(field);
        }
        return result;
    }

    // ---- queries ----

    @Override
    public QueryResult query(String soql, SessionHeader header, CallOptions options, QueryOptions queryOptions,
        OptionHeader mru, OptionHeader packageVersion, OptionHeader conflict)
    {
        return run(soql, header, queryOptions, false);
    }

    @Override
    public QueryResult queryAll(String soql, SessionHeader header, CallOptions options, QueryOptions queryOptions,
        OptionHeader packageVersion)
    {
        return run(soql, header, queryOptions, true);
    }

    private QueryResult run(String soql, SessionHeader header, QueryOptions queryOptions, boolean all)
    {
        session(header);
        synchronized (store)
        {
            Soql query;
            try
            {
                query = new Soql(store, soql, all);
            }
            catch (Store.Failure e)
            {
                throw raise(e);
            }
            if (query.count)
            {
                QueryResult result = new QueryResult();
                result.setDone(true);
                result.setSize(query.rows.size());
                return result;
            }
            Integer size = queryOptions == null ? null : queryOptions.getBatchSize();
            // A requested batch size is clamped to 1 through 2000 here, whereas the real API
            // treats 200 as the least size and raises smaller requests to it; both default to 500.
            return page(new Cursor(query, size == null ? 500 : Math.max(1, Math.min(2000, size))), 0);
        }
    }

    @Override
    public QueryResult queryMore(String locator, SessionHeader header, CallOptions options, QueryOptions queryOptions,
        OptionHeader packageVersion)
    {
        session(header);
        synchronized (store)
        {
            int dash = locator == null ? -1 : locator.lastIndexOf('-');
            Cursor cursor = dash < 0 ? null : cursors.get(locator.substring(0, dash));
            int offset = -1;
            try
            {
                offset = dash < 0 ? -1 : Integer.parseInt(locator.substring(dash + 1));
            }
            catch (NumberFormatException e)
            {
                // reported below
            }
            if (cursor == null || offset <= 0 || offset >= cursor.query().rows.size())
                throw raise(fault("INVALID_QUERY_LOCATOR", "invalid query locator"));
            Integer size = queryOptions == null ? null : queryOptions.getBatchSize();
            return page(size == null ? cursor : new Cursor(cursor.query(), Math.max(1, Math.min(2000, size))), offset);
        }
    }

    /** The page of a query from the offset; a page that is not the last names a locator for the next. */
    private QueryResult page(Cursor cursor, int offset)
    {
        List<Store.Rec> rows = cursor.query().rows;
        int end = Math.min(rows.size(), offset + cursor.batchSize());
        Document document = document();
        QueryResult result = new QueryResult();
        for (Store.Rec rec : rows.subList(offset, end))
            result.getRecords().add(record(document, cursor.query().select, rec));
        result.setSize(rows.size());
        result.setDone(end >= rows.size());
        if (end < rows.size())
        {
            String id = String.format("01g%012d", nextCursor++);
            // Every cursor is kept for the life of the port here, with no limit on how many are
            // open, whereas the real API lets each user hold only a few open cursors and expires
            // idle ones.
            cursors.put(id, cursor);
            result.setQueryLocator(id + "-" + end);
        }
        return result;
    }

    private static Document document()
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().newDocument();
        }
        catch (ParserConfigurationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A record with the selected fields in select order, each parent record at the place of its first
     * field. Its Id comes first, in the sObject's own Id element, then again among the fields when selected.
     */
    private SObject record(Document document, Soql.Node node, Store.Rec rec)
    {
        SObject record = new SObject();
        record.setType(node.type.name);
        record.setId(rec.id);
        for (Object item : node.items)
            record.getAny().add(element(document, item, rec));
        return record;
    }

    private Element element(Document document, Object item, Store.Rec rec)
    {
        Element element;
        Object value;
        if (item instanceof Store.Field field)
        {
            element = document.createElementNS(SOBJECT_NS, "sf:" + field.name);
            value = rec.get(field.name);
            if (value != null)
                element.setTextContent(Store.text(field, value));
        }
        else
        {
            Soql.Node node = (Soql.Node) item;
            element = document.createElementNS(SOBJECT_NS, "sf:" + node.via.relationshipName);
            value = store.live((String) rec.get(node.via.name));
            if (value != null)
            {
                element.setAttributeNS(XMLNS_NS, "xmlns:xsi", XSI_NS);
                element.setAttributeNS(XSI_NS, "xsi:type", "sf:sObject");
                Element type = document.createElementNS(SOBJECT_NS, "sf:type");
                type.setTextContent(node.type.name);
                element.appendChild(type);
                for (Object child : node.items)
                    element.appendChild(element(document, child, (Store.Rec) value));
            }
        }
        element.setAttributeNS(XMLNS_NS, "xmlns:sf", SOBJECT_NS);
        if (value == null)
        {
            element.setAttributeNS(XMLNS_NS, "xmlns:xsi", XSI_NS);
            element.setAttributeNS(XSI_NS, "xsi:nil", "true");
        }
        return element;
    }

    @Override
    public List<SObject> retrieve(String fieldList, String typeName, List<String> ids, SessionHeader header,
        CallOptions options, QueryOptions queryOptions, OptionHeader mru, OptionHeader packageVersion,
        OptionHeader conflict)
    {
        session(header);
        synchronized (store)
        {
            Store.Type type = type(typeName);
            for (String id : ids)
                if (Store.normalizeId(id) == null)
                    throw raise(fault("INVALID_ID_FIELD", "invalid record id: " + id));
            Soql query;
            try
            {
                query = new Soql(store, "SELECT " + fieldList + " FROM " + type.name + " WHERE Id = null", false);
            }
            catch (Store.Failure e)
            {
                throw raise(e);
            }
            Document document = document();
            ArrayList<SObject> records = new ArrayList<>();
            for (String id : ids)
            {
                Store.Rec rec = store.live(id);
                records.add(rec == null || rec.type != type ? null : record(document, query.select, rec));
            }
            return records;
        }
    }

    // ---- writes ----

    /** The inputs of a record: its field elements (a parent by external id as a nested element) and fieldsToNull. */
    private static List<Store.Input> inputs(SObject record)
    {
        ArrayList<Store.Input> inputs = new ArrayList<>();
        for (Object any : record.getAny())
        {
            if (!(any instanceof Element element))
                continue;
            Element nested = null;
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
                if (child instanceof Element e && !e.getLocalName().equals("type"))
                    nested = e;
            boolean nil = "true".equals(element.getAttributeNS(XSI_NS, "nil"));
            if (nested != null)
                inputs.add(new Store.Input(name(element), name(nested), nested.getTextContent()));
            else
                inputs.add(new Store.Input(name(element), null, nil ? null : element.getTextContent()));
        }
        for (String name : record.getFieldsToNull())
            inputs.add(new Store.Input(name, null, null));
        return inputs;
    }

    private static String name(Element element)
    {
        return element.getLocalName() != null ? element.getLocalName() : element.getTagName();
    }

    /** Each record's type and resolved inputs; an unknown type or field fails the whole call. */
    private List<Object[]> prepare(List<SObject> records, boolean create)
    {
        ArrayList<Object[]> prepared = new ArrayList<>();
        for (SObject record : records)
        {
            Store.Type type = type(record.getType());
            try
            {
                prepared.add(new Object[] { type, store.resolve(type, inputs(record), create) });
            }
            catch (Store.Failure e)
            {
                throw raise(e);
            }
        }
        return prepared;
    }

    @Override
    public List<SaveResult> create(List<SObject> records, SessionHeader header, CallOptions options,
        OptionHeader assignmentRule, OptionHeader mru, OptionHeader allowTruncation, OptionHeader disableFeed,
        OptionHeader streaming, OptionHeader allOrNone, OptionHeader duplicateRule, OptionHeader locale,
        OptionHeader debugging, OptionHeader packageVersion, OptionHeader email, OptionHeader ownerChange,
        OptionHeader territoryDelete)
    {
        // The option headers, allOrNone among them, are ignored here, so each record is saved or
        // fails on its own; the real create and update roll back the whole call on any failure
        // when allOrNone is set, and they accept at most 200 records per call.
        return save(records, header, true);
    }

    @Override
    public List<SaveResult> update(List<SObject> records, SessionHeader header, CallOptions options,
        OptionHeader assignmentRule, OptionHeader mru, OptionHeader allowTruncation, OptionHeader disableFeed,
        OptionHeader streaming, OptionHeader allOrNone, OptionHeader duplicateRule, OptionHeader locale,
        OptionHeader debugging, OptionHeader packageVersion, OptionHeader email, OptionHeader ownerChange,
        OptionHeader territoryDelete, OptionHeader conflict)
    {
        return save(records, header, false);
    }

    private List<SaveResult> save(List<SObject> records, SessionHeader header, boolean create)
    {
        session(header);
        ArrayList<SaveResult> results = new ArrayList<>();
        synchronized (store)
        {
            List<Object[]> prepared = prepare(records, create);
            for (int i = 0; i < records.size(); i++)
            {
                SaveResult result = new SaveResult();
                Store.Type type = (Store.Type) prepared.get(i)[0];
                @SuppressWarnings("unchecked")
                List<Object[]> resolved = (List<Object[]>) prepared.get(i)[1];
                try
                {
                    Store.Rec rec = create ? store.create(type, resolved) : store.existing(type, records.get(i).getId());
                    if (!create)
                        store.update(rec, resolved);
                    result.setId(rec.id);
                    result.setSuccess(true);
                }
                catch (Store.Failure e)
                {
                    result.getErrors().add(error(e));
                }
                results.add(result);
            }
        }
        return results;
    }

    @Override
    public List<UpsertResult> upsert(String externalIdField, List<SObject> records, SessionHeader header,
        CallOptions options, OptionHeader assignmentRule, OptionHeader mru, OptionHeader allowTruncation,
        OptionHeader disableFeed, OptionHeader streaming, OptionHeader allOrNone, OptionHeader duplicateRule,
        OptionHeader locale, OptionHeader debugging, OptionHeader packageVersion, OptionHeader email,
        OptionHeader ownerChange, OptionHeader territoryDelete, OptionHeader conflict)
    {
        session(header);
        ArrayList<UpsertResult> results = new ArrayList<>();
        synchronized (store)
        {
            for (SObject record : records)
            {
                Store.Type type = type(record.getType());
                Store.Field key = type.field(externalIdField);
                if (key == null || !(key.externalId || key.type.equals("id")))
                    throw raise(fault("INVALID_FIELD", "Field name provided, " + externalIdField + " is not an External "
                        + "ID or indexed field for " + type.name));
            }
            for (SObject record : records)
            {
                UpsertResult result = new UpsertResult();
                try
                {
                    Store.Type type = type(record.getType());
                    Object[] saved = store.upsert(type, type.field(externalIdField), record.getId(), inputs(record));
                    result.setId((String) saved[0]);
                    result.setCreated((Boolean) saved[1]);
                    result.setSuccess(true);
                }
                catch (Store.Failure e)
                {
                    result.getErrors().add(error(e));
                }
                results.add(result);
            }
        }
        return results;
    }

    @Override
    public List<DeleteResult> delete(List<String> ids, SessionHeader header, CallOptions options,
        OptionHeader assignmentRule, OptionHeader mru, OptionHeader allowTruncation, OptionHeader disableFeed,
        OptionHeader streaming, OptionHeader allOrNone, OptionHeader duplicateRule, OptionHeader locale,
        OptionHeader debugging, OptionHeader packageVersion, OptionHeader email, OptionHeader ownerChange)
    {
        session(header);
        ArrayList<DeleteResult> results = new ArrayList<>();
        synchronized (store)
        {
            for (String id : ids)
            {
                DeleteResult result = new DeleteResult();
                result.setId(id);
                try
                {
                    Store.Rec rec = store.existing(null, id);
                    store.delete(rec);
                    result.setId(rec.id);
                    result.setSuccess(true);
                }
                catch (Store.Failure e)
                {
                    result.getErrors().add(error(e));
                }
                results.add(result);
            }
        }
        return results;
    }

    @Override
    public List<LeadConvertResult> convertLead(List<LeadConvert> converts, SessionHeader header, CallOptions options,
        OptionHeader assignmentRule, OptionHeader mru, OptionHeader allowTruncation, OptionHeader disableFeed,
        OptionHeader streaming, OptionHeader allOrNone, OptionHeader duplicateRule, OptionHeader locale,
        OptionHeader debugging)
    {
        session(header);
        ArrayList<LeadConvertResult> results = new ArrayList<>();
        synchronized (store)
        {
            for (LeadConvert convert : converts)
            {
                LeadConvertResult result = new LeadConvertResult();
                result.setLeadId(convert.getLeadId());
                try
                {
                    String[] ids = store.convertLead(convert.getLeadId(), convert.getAccountId(), convert.getContactId(),
                        convert.getConvertedStatus(), convert.isDoNotCreateOpportunity(), convert.getOpportunityName(),
                        convert.getOwnerId());
                    result.setLeadId(Store.normalizeId(convert.getLeadId()));
                    result.setAccountId(ids[0]);
                    result.setContactId(ids[1]);
                    result.setOpportunityId(ids[2]);
                    result.setSuccess(true);
                }
                catch (Store.Failure e)
                {
                    result.getErrors().add(error(e));
                }
                results.add(result);
            }
        }
        return results;
    }

    // ---- time and replication ----

    @Override
    public GetServerTimestampResult getServerTimestamp(SessionHeader header, CallOptions options,
        OptionHeader packageVersion)
    {
        session(header);
        GetServerTimestampResult result = new GetServerTimestampResult();
        result.setTimestamp(calendar(Store.now()));
        return result;
    }

    @Override
    public GetUpdatedResult getUpdated(String typeName, XMLGregorianCalendar start, XMLGregorianCalendar end,
        SessionHeader header, CallOptions options, OptionHeader packageVersion)
    {
        session(header);
        GetUpdatedResult result = new GetUpdatedResult();
        synchronized (store)
        {
            Store.Type type = type(typeName);
            // The range is not checked here, whereas the real getUpdated and getDeleted reject an
            // end before the start and a start further back than the replication window.
            Instant from = instant(start);
            Instant to = instant(end);
            for (Store.Rec rec : store.records.values())
            {
                Instant stamp = (Instant) rec.get("SystemModstamp");
                if (rec.type == type && !rec.deleted && !stamp.isBefore(from) && stamp.isBefore(to))
                    result.getIds().add(rec.id);
            }
            result.setLatestDateCovered(calendar(to.isAfter(Store.now()) ? Store.now() : to));
        }
        return result;
    }

    @Override
    public GetDeletedResult getDeleted(String typeName, XMLGregorianCalendar start, XMLGregorianCalendar end,
        SessionHeader header, CallOptions options, OptionHeader packageVersion)
    {
        session(header);
        GetDeletedResult result = new GetDeletedResult();
        synchronized (store)
        {
            Store.Type type = type(typeName);
            Instant from = instant(start);
            Instant to = instant(end);
            for (Store.Rec rec : store.records.values())
                if (rec.type == type && rec.deleted && !rec.deletedDate.isBefore(from) && rec.deletedDate.isBefore(to))
                {
                    DeletedRecord deleted = new DeletedRecord();
                    deleted.setId(rec.id);
                    deleted.setDeletedDate(calendar(rec.deletedDate));
                    result.getDeletedRecords().add(deleted);
                }
            result.setEarliestDateAvailable(calendar(store.started));
            result.setLatestDateCovered(calendar(to.isAfter(Store.now()) ? Store.now() : to));
        }
        return result;
    }

    private static Instant instant(XMLGregorianCalendar calendar)
    {
        return calendar.toGregorianCalendar().toInstant();
    }
}
