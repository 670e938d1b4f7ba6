// Stand-in for the data of a Salesforce org: its objects (sObject types with their fields, standard and custom)
// and their records in memory, with the record ids, the typed values, the writes (create, update, delete with
// cascade, lead conversion) and the row errors that the partner, bulk and report services of SforceStandIn share.
package stubs.sforce;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The objects and records of one org. Callers hold the store's lock around each call they serve. */
final class Store
{
    static final String ORG_ID = "00D000000000001";
    private static final String SUFFIX = "ABCDEFGHIJKLMNOPQRSTUVWXYZ012345";
    private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        .withZone(ZoneOffset.UTC);

    /** A field as describe answers it, and the rules a write follows. */
    static final class Field
    {
        final String name;
        final String type;
        String label, referenceTo, relationshipName, defaultFormula;
        Object defaultValue;
        int length, precision, scale, nextNumber;
        boolean nillable = true, custom, externalId, unique, autoNumber, html, filterable = true;
        boolean createable = true, updateable = true, cascadeDelete;

        Field(String name, String type, int length, int precision, int scale)
        {
            this.name = name;
            this.type = type;
            this.label = name;
            this.length = length;
            this.precision = precision;
            this.scale = scale;
        }

        boolean isText()
        {
            switch (type)
            {
                case "boolean": case "int": case "double": case "currency": case "percent": case "date": case "datetime":
                case "time":
                    return false;
                default:
                    return true;
            }
        }
    }

    /** An sObject type: its fields in describe order (keyed by lower-case name) and its id prefix. */
    static final class Type
    {
        final String name;
        final String keyPrefix;
        final boolean custom;
        String label;
        int nextId = 1;
        final LinkedHashMap<String, Field> fields = new LinkedHashMap<>();

        Type(String name, String keyPrefix, boolean custom)
        {
            this.name = name;
            this.keyPrefix = keyPrefix;
            this.custom = custom;
            this.label = custom ? name.substring(0, name.length() - 3) : name;
        }

        Field field(String fieldName)
        {
            return fieldName == null ? null : fields.get(fieldName.toLowerCase(Locale.ROOT));
        }

        Field add(Field field)
        {
            fields.put(field.name.toLowerCase(Locale.ROOT), field);
            return field;
        }

        /** The reference field whose relationship name is the given one. */
        Field relationship(String relationshipName)
        {
            for (Field field : fields.values())
                if (field.relationshipName != null && field.relationshipName.equalsIgnoreCase(relationshipName))
                    return field;
            return null;
        }
    }

    /** A record; values are keyed by field name and typed (String, BigDecimal, Boolean, LocalDate, Instant, LocalTime). */
    static final class Rec
    {
        final Type type;
        final String id;
        final HashMap<String, Object> values = new HashMap<>();
        boolean deleted;
        Instant deletedDate;

        Rec(Type type, String id)
        {
            this.type = type;
            this.id = id;
        }

        Object get(String field)
        {
            return values.get(field);
        }
    }

    /** A failed write or lookup: a partner status or exception code, a message and the field it concerns. */
    static final class Failure extends Exception
    {
        final String code;
        final String field;

        Failure(String code, String message, String field)
        {
            super(message);
            this.code = code;
            this.field = field;
        }
    }

    /** One value given to a write: a field by name, or (refField set) a parent found by its external id. */
    record Input(String name, String refField, String text)
    {
    }

    final LinkedHashMap<String, Type> types = new LinkedHashMap<>();
    final LinkedHashMap<String, Rec> records = new LinkedHashMap<>();
    final Instant started = now();
    final String userId;
    private int nextCustomPrefix;

    Store(String username)
    {
        Type profile = type("Profile", "00e", false);
        head(profile);
        add(profile, "Name", "string", 255, 0, 0).nillable = false;
        tail(profile, false);

        Type user = type("User", "005", false);
        head(user);
        add(user, "Username", "string", 80, 0, 0).nillable = false;
        add(user, "FirstName", "string", 40, 0, 0);
        add(user, "LastName", "string", 80, 0, 0).nillable = false;
        readOnly(add(user, "Name", "string", 121, 0, 0));
        add(user, "Email", "email", 80, 0, 0);
        add(user, "IsActive", "boolean", 0, 0, 0).defaultValue = Boolean.TRUE;
        ref(user, "ProfileId", "Profile", "Profile").nillable = false;
        tail(user, false);

        Type account = type("Account", "001", false);
        head(account);
        add(account, "Name", "string", 255, 0, 0).nillable = false;
        add(account, "Type", "picklist", 40, 0, 0);
        add(account, "Industry", "picklist", 40, 0, 0);
        add(account, "NumberOfEmployees", "int", 0, 8, 0);
        add(account, "AnnualRevenue", "currency", 0, 18, 0);
        add(account, "Phone", "phone", 40, 0, 0);
        add(account, "Website", "url", 255, 0, 0);
        tail(account, true);
        Field extId = add(account, "ExtId__c", "string", 20, 0, 0);
        extId.custom = extId.externalId = extId.unique = true;
        extId.label = "External Id";

        Type contact = type("Contact", "003", false);
        head(contact);
        ref(contact, "AccountId", "Account", "Account").cascadeDelete = true;
        add(contact, "FirstName", "string", 40, 0, 0);
        add(contact, "LastName", "string", 80, 0, 0).nillable = false;
        readOnly(add(contact, "Name", "string", 121, 0, 0));
        add(contact, "Email", "email", 80, 0, 0);
        add(contact, "Phone", "phone", 40, 0, 0);
        add(contact, "Birthdate", "date", 0, 0, 0);
        tail(contact, true);

        Type opportunity = type("Opportunity", "006", false);
        head(opportunity);
        ref(opportunity, "AccountId", "Account", "Account").cascadeDelete = true;
        add(opportunity, "Name", "string", 120, 0, 0).nillable = false;
        add(opportunity, "StageName", "picklist", 40, 0, 0).nillable = false;
        add(opportunity, "Amount", "currency", 0, 18, 2);
        add(opportunity, "Probability", "percent", 0, 3, 0);
        add(opportunity, "CloseDate", "date", 0, 0, 0).nillable = false;
        tail(opportunity, true);

        Type lead = type("Lead", "00Q", false);
        head(lead);
        add(lead, "FirstName", "string", 40, 0, 0);
        add(lead, "LastName", "string", 80, 0, 0).nillable = false;
        readOnly(add(lead, "Name", "string", 121, 0, 0));
        add(lead, "Company", "string", 255, 0, 0).nillable = false;
        Field status = add(lead, "Status", "picklist", 40, 0, 0);
        status.nillable = false;
        status.defaultValue = "Open - Not Contacted";
        add(lead, "Email", "email", 80, 0, 0);
        readOnly(add(lead, "IsConverted", "boolean", 0, 0, 0)).defaultValue = Boolean.FALSE;
        readOnly(add(lead, "ConvertedDate", "date", 0, 0, 0));
        readOnly(ref(lead, "ConvertedAccountId", "Account", "ConvertedAccount"));
        readOnly(ref(lead, "ConvertedContactId", "Contact", "ConvertedContact"));
        readOnly(ref(lead, "ConvertedOpportunityId", "Opportunity", "ConvertedOpportunity"));
        tail(lead, true);

        // A custom object with a master-detail child, as the metadata API makes them.
        Type box = type("Box__c", customPrefix(), true);
        head(box);
        add(box, "Name", "string", 80, 0, 0).nillable = false;
        tail(box, true);
        Type item = type("Item__c", customPrefix(), true);
        head(item);
        add(item, "Name", "string", 80, 0, 0).nillable = false;
        Field inBox = ref(item, "Box__c", "Box__c", "Box__r");
        inBox.custom = inBox.cascadeDelete = true;
        inBox.nillable = false;
        tail(item, true);

        String admin = seed(profile, "Name", "System Administrator");
        seed(profile, "Name", "Standard User");
        userId = seed(user, "Username", username, "FirstName", "Admin", "LastName", "User", "Email", "admin@example.com",
            "ProfileId", admin);
        String acme = seed(account, "Name", "Acme", "NumberOfEmployees", "120", "Industry", "Manufacturing", "Type",
            "Customer", "AnnualRevenue", "5000000", "ExtId__c", "ACME");
        String globex = seed(account, "Name", "Globex", "NumberOfEmployees", "50", "Industry", "Technology", "Type",
            "Prospect", "AnnualRevenue", "1200000", "ExtId__c", "GLOBEX");
        String initech = seed(account, "Name", "Initech", "NumberOfEmployees", "10", "Industry", "Technology", "Type",
            "Customer", "AnnualRevenue", "300000", "ExtId__c", "INITECH");
        seed(contact, "AccountId", acme, "FirstName", "Wile", "LastName", "Coyote", "Email", "wile@acme.example");
        seed(contact, "AccountId", globex, "FirstName", "Hank", "LastName", "Scorpio", "Email", "hank@globex.example");
        seed(contact, "AccountId", initech, "FirstName", "Peter", "LastName", "Gibbons", "Email", "peter@initech.example");
        seed(lead, "FirstName", "Ada", "LastName", "Lovelace", "Company", "Analytical Engines", "Email",
            "ada@engines.example");
        seed(opportunity, "AccountId", acme, "Name", "Acme Anvils", "StageName", "Closed Won", "Amount", "25000",
            "CloseDate", "2025-11-15");
        seed(opportunity, "AccountId", globex, "Name", "Globex Expansion", "StageName", "Negotiation/Review", "Amount",
            "120000", "CloseDate", "2026-03-31");
        seed(opportunity, "AccountId", initech, "Name", "Initech Printers", "StageName", "Prospecting", "Amount",
            "8000", "CloseDate", "2026-06-30");
    }

    private String seed(Type type, String... pairs)
    {
        ArrayList<Input> inputs = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2)
            inputs.add(new Input(pairs[i], null, pairs[i + 1]));
        try
        {
            return create(type, resolve(type, inputs, true), userId == null ? newId("005", 1) : userId).id;
        }
        catch (Failure e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    static Instant now()
    {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS);
    }

    Type type(String name, String keyPrefix, boolean custom)
    {
        Type type = new Type(name, keyPrefix, custom);
        types.put(name.toLowerCase(Locale.ROOT), type);
        return type;
    }

    /** A custom object's key prefix: a00, a01, ... */
    String customPrefix()
    {
        return String.format("a%02d", nextCustomPrefix++);
    }

    Type type(String name)
    {
        return name == null ? null : types.get(name.toLowerCase(Locale.ROOT));
    }

    static Field add(Type type, String name, String fieldType, int length, int precision, int scale)
    {
        Field field = new Field(name, fieldType, length, precision, scale);
        if (fieldType.equals("boolean"))
        {
            field.nillable = false;
            field.defaultValue = Boolean.FALSE;
        }
        return type.add(field);
    }

    static Field ref(Type type, String name, String target, String relationship)
    {
        Field field = add(type, name, "reference", 18, 0, 0);
        field.referenceTo = target;
        field.relationshipName = relationship;
        return field;
    }

    static Field readOnly(Field field)
    {
        field.createable = field.updateable = false;
        return field;
    }

    /** The fields every object starts with. */
    static void head(Type type)
    {
        Field id = readOnly(add(type, "Id", "id", 18, 0, 0));
        id.nillable = false;
        id.label = "Record ID";
        readOnly(add(type, "IsDeleted", "boolean", 0, 0, 0));
    }

    /** The owner and audit fields every object ends with. */
    static void tail(Type type, boolean owner)
    {
        if (owner)
            ref(type, "OwnerId", "User", "Owner").nillable = false;
        readOnly(add(type, "CreatedDate", "datetime", 0, 0, 0)).nillable = false;
        readOnly(ref(type, "CreatedById", "User", "CreatedBy")).nillable = false;
        readOnly(add(type, "LastModifiedDate", "datetime", 0, 0, 0)).nillable = false;
        readOnly(ref(type, "LastModifiedById", "User", "LastModifiedBy")).nillable = false;
        readOnly(add(type, "SystemModstamp", "datetime", 0, 0, 0)).nillable = false;
    }

    // ---- ids ----

    static String suffix(String id15)
    {
        StringBuilder suffix = new StringBuilder(3);
        for (int chunk = 0; chunk < 3; chunk++)
        {
            int flags = 0;
            for (int i = 0; i < 5; i++)
            {
                char c = id15.charAt(chunk * 5 + i);
                if (c >= 'A' && c <= 'Z')
                    flags |= 1 << i;
            }
            suffix.append(SUFFIX.charAt(flags));
        }
        return suffix.toString();
    }

    /** The 18-character form of an id, or null when the text is no id. */
    static String normalizeId(String text)
    {
        if (text == null)
            return null;
        String id = text.trim();
        if ((id.length() != 15 && id.length() != 18) || !id.chars().allMatch(Character::isLetterOrDigit))
            return null;
        return id.length() == 15 ? id + suffix(id) : id;
    }

    String newId(String keyPrefix, int number)
    {
        // The id body here is the key prefix followed by a zero-padded decimal count taken from
        // the type's nextId. Salesforce ids carry other characters in that part, so ids from this
        // store only look like real ones in form.
        String id15 = keyPrefix + String.format("%012d", number);
        return id15 + suffix(id15);
    }

    /** A record that is not deleted, by id in either form. */
    Rec live(String id)
    {
        Rec rec = records.get(normalizeId(id));
        return rec == null || rec.deleted ? null : rec;
    }

    // ---- values ----

    /** The value of a field's text; the target of a reference is checked when writing. */
    Object parse(Field field, String text, boolean write) throws Failure
    {
        try
        {
            switch (field.type)
            {
                case "boolean":
                    if (text.equalsIgnoreCase("true") || text.equals("1"))
                        return Boolean.TRUE;
                    if (text.equalsIgnoreCase("false") || text.equals("0"))
                        return Boolean.FALSE;
                    throw new IllegalArgumentException(text);
                case "int":
                case "double":
                case "currency":
                case "percent":
                    BigDecimal number = new BigDecimal(text.trim());
                    if (field.type.equals("int") && number.stripTrailingZeros().scale() > 0)
                        throw new IllegalArgumentException(text);
                    number = number.setScale(field.type.equals("int") ? 0 : field.scale, RoundingMode.HALF_UP);
                    if (write && field.precision > 0 && number.precision() - number.scale() > field.precision - field.scale)
                        throw new Failure("NUMBER_OUTSIDE_VALID_RANGE", field.label + ": value outside of valid range on "
                            + "numeric field: " + text, field.name);
                    return number;
                case "date":
                    return LocalDate.parse(text.length() > 10 ? text.substring(0, 10) : text);
                // Only this one status is accepted here; Salesforce accepts any lead status that
                // the org marks as converted.
                case "datetime":
                    return instant(text);
                case "time":
                    return LocalTime.parse(text.endsWith("Z") ? text.substring(0, text.length() - 1) : text);
                case "id":
                case "reference":
                    String id = normalizeId(text);
                    if (id == null)
                        throw new Failure("MALFORMED_ID", field.label + ": id value of incorrect type: " + text, field.name);
                    Rec target = live(id);
                    if (write && field.type.equals("reference")
                        && (target == null || !target.type.name.equalsIgnoreCase(field.referenceTo)))
                        throw new Failure("INVALID_CROSS_REFERENCE_KEY", field.label + ": invalid cross reference id",
                            field.name);
                    return id;
                default:
                    if (write && field.length > 0 && text.length() > field.length)
                        throw new Failure("STRING_TOO_LONG", field.label + ": data value too large: " + text
                            + " (max length=" + field.length + ")", field.name);
                    return text;
            }
        }
        catch (RuntimeException e)
        {
            throw new Failure("FIELD_INTEGRITY_EXCEPTION", field.label + ": value not of required type: " + text, field.name);
        }
    }

    static Instant instant(String text)
    {
        String value = text.trim();
        if (value.length() == 10)
            return LocalDate.parse(value).atStartOfDay(ZoneOffset.UTC).toInstant();
        if (value.endsWith("Z") || value.matches(".*[+-]\\d\\d:\\d\\d"))
            return OffsetDateTime.parse(value).toInstant();
        return LocalDateTime.parse(value).toInstant(ZoneOffset.UTC);
    }

    static String formatInstant(Instant instant)
    {
        return DATETIME.format(instant);
    }

    /** A value as the SOAP and CSV replies write it. */
    static String text(Field field, Object value)
    {
        if (value instanceof Instant instant)
            return formatInstant(instant);
        if (value instanceof LocalTime time)
            return time.format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS")) + "Z";
        if (value instanceof BigDecimal number)
            return field.type.equals("int") ? number.toBigInteger().toString() : number.toPlainString();
        return value.toString();
    }

    // ---- writes ----

    /**
     * Resolves the inputs of a write against the object's fields. An unknown field or relationship, or a field
     * the write may not set, is a call-level INVALID_FIELD failure.
     */
    List<Object[]> resolve(Type type, List<Input> inputs, boolean create) throws Failure
    {
        ArrayList<Object[]> resolved = new ArrayList<>();
        for (Input input : inputs)
        {
            if (input.refField() != null)
            {
                Field ref = type.relationship(input.name());
                Type target = ref == null ? null : type(ref.referenceTo);
                Field key = target == null ? null : target.field(input.refField());
                if (key == null || !(key.externalId || key.type.equals("id")))
                    throw new Failure("INVALID_FIELD", "No such column '" + input.name() + "." + input.refField()
                        + "' on entity '" + type.name + "', or it is no external id", input.name());
                resolved.add(new Object[] { ref, input.text(), key });
                continue;
            }
            Field field = type.field(input.name());
            if (field == null)
                throw new Failure("INVALID_FIELD", "No such column '" + input.name() + "' on entity '" + type.name + "'",
                    input.name());
            if (!(create ? field.createable : field.updateable))
                throw new Failure("INVALID_FIELD", "Unable to " + (create ? "create" : "update") + " the field '"
                    + field.name + "' of entity '" + type.name + "'", field.name);
            resolved.add(new Object[] { field, input.text(), null });
        }
        return resolved;
    }

    /** The typed changes of resolved inputs: parent references found, values parsed and checked. */
    private LinkedHashMap<Field, Object> values(List<Object[]> resolved) throws Failure
    {
        LinkedHashMap<Field, Object> changes = new LinkedHashMap<>();
        for (Object[] item : resolved)
        {
            Field field = (Field) item[0];
            String text = (String) item[1];
            if (text == null)
                changes.put(field, null);
            else if (item[2] == null)
                changes.put(field, parse(field, text, true));
            else
            {
                Field key = (Field) item[2];
                List<Rec> parents = find(type(field.referenceTo), key, parse(key, text, false));
                if (parents.size() != 1)
                    throw new Failure(parents.isEmpty() ? "INVALID_CROSS_REFERENCE_KEY" : "DUPLICATE_VALUE", "Foreign key "
                        + "external ID: " + text + (parents.isEmpty() ? " not found" : " matches several records")
                        + " for field " + key.name + " in entity " + field.referenceTo, field.name);
                changes.put(field, parents.get(0).id);
            }
        }
        return changes;
    }

    /** The live records of a type whose field holds the value. */
    List<Rec> find(Type type, Field field, Object value)
    {
        ArrayList<Rec> found = new ArrayList<>();
        for (Rec rec : records.values())
            if (!rec.deleted && rec.type == type && value != null && equal(rec.get(field.name), value))
                found.add(rec);
        return found;
    }

    private static boolean equal(Object a, Object b)
    {
        if (a instanceof BigDecimal x && b instanceof BigDecimal y)
            return x.compareTo(y) == 0;
        if (a instanceof String x && b instanceof String y)
            return x.equalsIgnoreCase(y);
        return a != null && a.equals(b);
    }

    Rec create(Type type, List<Object[]> resolved) throws Failure
    {
        return create(type, resolved, userId);
    }

    private Rec create(Type type, List<Object[]> resolved, String owner) throws Failure
    {
        LinkedHashMap<Field, Object> changes = values(resolved);
        Rec rec = new Rec(type, newId(type.keyPrefix, type.nextId));
        for (Field field : type.fields.values())
        {
            if (field.autoNumber)
                rec.values.put(field.name, String.format("%s-%05d", type.label.toUpperCase(Locale.ROOT), field.nextNumber));
            else if (field.defaultValue != null)
                rec.values.put(field.name, field.defaultValue);
            else if ("TODAY()".equals(field.defaultFormula))
                rec.values.put(field.name, LocalDate.now(ZoneOffset.UTC));
            else if ("NOW()".equals(field.defaultFormula))
                rec.values.put(field.name, now());
        }
        if (type.field("OwnerId") != null)
            rec.values.put("OwnerId", owner);
        for (Map.Entry<Field, Object> change : changes.entrySet())
            rec.values.put(change.getKey().name, change.getValue());
        check(rec);
        type.nextId++;
        for (Field field : type.fields.values())
            if (field.autoNumber)
                field.nextNumber++;
        Instant now = now();
        rec.values.put("Id", rec.id);
        rec.values.put("IsDeleted", Boolean.FALSE);
        rec.values.put("CreatedDate", now);
        rec.values.put("CreatedById", owner);
        stamp(rec, now, owner);
        records.put(rec.id, rec);
        return rec;
    }

    void update(Rec rec, List<Object[]> resolved) throws Failure
    {
        if (rec.deleted)
            throw new Failure("ENTITY_IS_DELETED", "entity is deleted", null);
        LinkedHashMap<Field, Object> changes = values(resolved);
        HashMap<String, Object> before = new HashMap<>(rec.values);
        for (Map.Entry<Field, Object> change : changes.entrySet())
            rec.values.put(change.getKey().name, change.getValue());
        try
        {
            check(rec);
        }
        catch (Failure e)
        {
            rec.values.clear();
            rec.values.putAll(before);
            throw e;
        }
        stamp(rec, now(), userId);
    }

    private void stamp(Rec rec, Instant now, String by)
    {
        rec.values.put("LastModifiedDate", now);
        rec.values.put("LastModifiedById", by);
        rec.values.put("SystemModstamp", now);
    }

    /** Fills the derived Name, then checks the required and unique fields of a record about to be saved. */
    private void check(Rec rec) throws Failure
    {
        if (rec.type.field("FirstName") != null && rec.type.field("Name") != null && !rec.type.field("Name").createable)
        {
            Object first = rec.get("FirstName");
            Object last = rec.get("LastName");
            rec.values.put("Name", ((first == null ? "" : first + " ") + (last == null ? "" : last)).trim());
        }
        for (Field field : rec.type.fields.values())
        {
            Object value = rec.get(field.name);
            if (value == null && !field.nillable && field.createable)
                throw new Failure("REQUIRED_FIELD_MISSING", "Required fields are missing: [" + field.name + "]", field.name);
            if (value != null && field.unique)
                for (Rec other : find(rec.type, field, value))
                    if (other != rec)
                        throw new Failure("DUPLICATE_VALUE", "duplicate value found: " + field.name
                            + " duplicates value on record with id: " + other.id, field.name);
        }
    }

    /** The record an update or delete names, live or deleted, of the type when one is given. */
    Rec existing(Type type, String id) throws Failure
    {
        String normalized = normalizeId(id);
        if (normalized == null)
            throw new Failure("MALFORMED_ID", "malformed id: " + id, "Id");
        Rec rec = records.get(normalized);
        if (rec == null || (type != null && rec.type != type))
            throw new Failure("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id: " + id, "Id");
        return rec;
    }

    /**
     * Creates or updates the record whose external id field (or Id) holds the inputs' value for it. Answers the
     * record's id and whether it was created.
     */
    Object[] upsert(Type type, Field key, String id, List<Input> inputs) throws Failure
    {
        String value = key.type.equals("id") ? id : null;
        ArrayList<Input> rest = new ArrayList<>();
        for (Input input : inputs)
            if (input.refField() == null && input.name().equalsIgnoreCase(key.name))
                value = input.text();
            else
                rest.add(input);
        if (value == null)
            throw new Failure("REQUIRED_FIELD_MISSING", "Missing value of the external id field " + key.name, key.name);
        List<Rec> matches = find(type, key, parse(key, value, false));
        // Several matches fail here with DUPLICATE_VALUE, while a Salesforce upsert reports
        // DUPLICATE_EXTERNAL_ID for this case.
        if (matches.size() > 1)
            throw new Failure("DUPLICATE_VALUE", matches.size() + " records match the external id " + value + " of "
                + key.name, key.name);
        if (matches.isEmpty())
            return new Object[] { create(type, resolve(type, key.type.equals("id") ? rest : inputs, true)).id, true };
        update(matches.get(0), resolve(type, rest, false));
        return new Object[] { matches.get(0).id, false };
    }

    /** Deletes a live record and, through cascading references, its children. */
    void delete(Rec rec) throws Failure
    {
        if (rec.deleted)
            throw new Failure("ENTITY_IS_DELETED", "entity is deleted", null);
        Instant now = now();
        rec.deleted = true;
        rec.deletedDate = now;
        rec.values.put("IsDeleted", Boolean.TRUE);
        stamp(rec, now, userId);
        for (Rec child : new ArrayList<>(records.values()))
        {
            if (child.deleted)
                continue;
            for (Field field : child.type.fields.values())
                if (field.type.equals("reference") && rec.id.equals(child.get(field.name)))
                {
                    if (field.cascadeDelete)
                    {
                        delete(child);
                        break;
                    }
                    if (field.nillable && field.updateable)
                        child.values.put(field.name, null);
                }
        }
    }

    /**
     * Converts a lead: an account, a contact and (unless left out) an opportunity are made or taken, and the lead
     * is marked converted. Answers the account, contact and opportunity ids.
     */
    String[] convertLead(String leadId, String accountId, String contactId, String status, boolean noOpportunity,
        String opportunityName, String ownerId) throws Failure
    {
        Rec lead = live(leadId);
        if (lead == null || !lead.type.name.equals("Lead"))
            throw new Failure("INVALID_CROSS_REFERENCE_KEY", "invalid lead id: " + leadId, "LeadId");
        if (Boolean.TRUE.equals(lead.get("IsConverted")))
            throw new Failure("FIELD_INTEGRITY_EXCEPTION", "the lead has already been converted", "LeadId");
        if (status == null || !status.equals("Closed - Converted"))
            throw new Failure("FIELD_INTEGRITY_EXCEPTION", "invalid converted status: " + status, "ConvertedStatus");
        String owner = ownerId == null ? userId : ownerId;
        Rec ownerRec = live(owner);
        if (ownerRec == null || !ownerRec.type.name.equals("User"))
            throw new Failure("INVALID_CROSS_REFERENCE_KEY", "invalid owner id: " + ownerId, "OwnerId");
        String company = (String) lead.get("Company");
        Rec account = accountId == null ? create(type("Account"), resolve(type("Account"),
            List.of(new Input("Name", null, company)), true), owner) : live(accountId);
        if (account == null || !account.type.name.equals("Account"))
            throw new Failure("INVALID_CROSS_REFERENCE_KEY", "invalid account id: " + accountId, "AccountId");
        Rec contact = contactId == null ? create(type("Contact"), resolve(type("Contact"), List.of(
            new Input("FirstName", null, (String) lead.get("FirstName")), new Input("LastName", null, (String) lead
                .get("LastName")), new Input("Email", null, (String) lead.get("Email")), new Input("AccountId", null,
                    account.id)), true), owner) : live(contactId);
        if (contact == null || !contact.type.name.equals("Contact"))
            throw new Failure("INVALID_CROSS_REFERENCE_KEY", "invalid contact id: " + contactId, "ContactId");
        Rec opportunity = noOpportunity ? null : create(type("Opportunity"), resolve(type("Opportunity"), List.of(
            new Input("Name", null, opportunityName == null ? company + "-" : opportunityName), new Input("AccountId",
                null, account.id), new Input("StageName", null, "Prospecting"), new Input("CloseDate", null, LocalDate
                    .now(ZoneOffset.UTC).plusDays(30).toString())), true), owner);
        lead.values.put("IsConverted", Boolean.TRUE);
        lead.values.put("Status", status);
        lead.values.put("ConvertedDate", LocalDate.now(ZoneOffset.UTC));
        lead.values.put("ConvertedAccountId", account.id);
        lead.values.put("ConvertedContactId", contact.id);
        lead.values.put("ConvertedOpportunityId", opportunity == null ? null : opportunity.id);
        stamp(lead, now(), userId);
        return new String[] { account.id, contact.id, opportunity == null ? null : opportunity.id };
    }
}
