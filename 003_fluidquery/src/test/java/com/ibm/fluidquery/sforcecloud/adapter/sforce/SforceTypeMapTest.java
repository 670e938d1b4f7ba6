/*
 * Checks the mapping of Salesforce field types by building describe results in memory, writing
 * them in the metadata cache format with RelatedObjectWriter and loading that cache into one
 * SforceMetadataAdapter. Every assertion reads the loaded cache, so a type must survive the write
 * and the load as well as the mapping. The parameterized test covers type name, SQL type code,
 * JDBC type and value conversion per field; the other test covers base64 values and the reference
 * link.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataEntity;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Each Salesforce field type as describe gives it, written to the metadata cache and read back:
 * its column type, its JDBC type and the value its text in a query reply becomes.
 */
class SforceTypeMapTest
{
    /**
     * Loaded once in describe and only read afterwards, so the tests may run in any order.
     */
    private static SforceMetadataAdapter adapter;

    /**
     * Every field is nillable and labelled with its own name; only type, length, precision and
     * scale vary between calls.
     */
    private static Field field(String name, String type, int length, int precision, int scale)
    {
        Field field = new Field();
        field.setName(name);
        field.setType(FieldType.fromValue(type));
        field.setLength(length);
        field.setPrecision(precision);
        field.setScale(scale);
        field.setNillable(true);
        field.setLabel(name);
        return field;
    }

    private static DescribeSObjectResult object(String name, Field... fields)
    {
        DescribeSObjectResult object = new DescribeSObjectResult();
        object.setName(name);
        object.setLabel(name);
        object.setRetrieveable(true);
        object.getFields().addAll(Arrays.asList(fields));
        return object;
    }

    /**
     * Settings and connection properties come from empty strings, so the adapter runs on defaults.
     */
    @BeforeAll
    static void describe() throws Exception
    {
        ErrorFactory errors = new ErrorFactory(Logger.getLogger("test"));
        adapter = new SforceMetadataAdapter(new SforceSettings("", errors), new ConnectionProperties("", errors));
        // A string field flagged as auto-number is expected to map to AUTONUMBER rather than TEXT.
        Field autoNumber = field("Num__c", "string", 30, 0, 0);
        autoNumber.setAutoNumber(true);
        // Three textarea fields differ only by length and flags: 255 and filterable gives
        // TEXTAREA, 32000 with HTML gives HTML, and plain 32000 gives LONGTEXTAREA.
        Field shortArea = field("Short", "textarea", 255, 0, 0);
        shortArea.setFilterable(true);
        Field html = field("Rich", "textarea", 32000, 0, 0);
        html.setHtmlFormatted(true);
        // OwnerId names the relationship Owner and points at User, which is why a User object is
        // written alongside Thing.
        Field owner = field("OwnerId", "reference", 18, 0, 0);
        owner.setRelationshipName("Owner");
        owner.getReferenceTo().add("User");
        String[][] plain = {
            { "Name", "string" }, { "Pick", "picklist" }, { "Multi", "multipicklist" }, { "Combo", "combobox" },
            { "Body", "base64" }, { "Paid", "boolean" }, { "Price", "currency" }, { "Qty", "int" },
            { "Pct", "percent" }, { "Phone", "phone" }, { "Id", "id" }, { "Due", "date" }, { "At", "time" },
            { "Stamp", "datetime" }, { "Site", "url" }, { "Mail", "email" }, { "Secret", "encryptedstring" },
            { "Cat", "datacategorygroupreference" }, { "Geo", "location" }, { "Addr", "address" },
            { "Any", "anyType" } };
        // Two double fields split by scale: precision 5 with scale 0 maps to INT, precision 18
        // with scale 2 to NUMBER.
        DescribeSObjectResult thing = object("Thing", autoNumber, shortArea, html, owner,
            field("Long", "textarea", 32000, 0, 0), field("Score", "double", 0, 5, 0),
            field("Ratio", "double", 0, 18, 2));
        // The remaining fields all take length 18 and no precision, so only their describe type
        // decides the mapping.
        for (String[] f : plain)
            thing.getFields().add(field(f[0], f[1], 18, 0, 0));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // User is written in the same call as Thing so the Owner link from Thing has a target in
        // the cache.
        new RelatedObjectWriter(adapter, new HashSet<String>(), errors)
            .write(Arrays.asList(thing, object("User", field("Id", "id", 18, 0, 0))), out);
        adapter.load(new ByteArrayInputStream(out.toByteArray()));
    }

    @ParameterizedTest
    @CsvSource({
        "Name, TEXT, 12, abc", "Num__c, AUTONUMBER, 12, A-0001", "Pick, PICKLIST, 12, Hot",
        "Multi, MULTIPICKLIST, 12, a;b", "Combo, COMBOBOX, 12, x", "OwnerId, REFERENCE, 12, 005000000000001",
        "Paid, CHECKBOX, 16, true", "Price, CURRENCY, 8, 12.5", "Short, TEXTAREA, 12, note",
        "Rich, HTML, -1, <b>x</b>", "Long, LONGTEXTAREA, -1, long", "Qty, INT, 4, 42", "Score, INT, 4, 7",
        "Ratio, NUMBER, 8, 0.25", "Pct, PERCENT, 8, 50.0", "Phone, PHONE, 12, 555", "Id, ID, 12, 001000000000001",
        "Due, DATE, 91, 2024-02-29", "At, TIME, 92, 10:15:30.000Z", "Stamp, DATETIME, 93, 2024-02-29T10:15:30.000Z",
        "Site, URL, 12, http://x", "Mail, EMAIL, 12, a@b.c", "Secret, ENCRYPTEDTEXT, 12, ****",
        "Cat, DATACATEGORYGROUPREFERENCE, 12, g", "Geo, LOCATION, 12, 1 2", "Addr, ADDRESS, 12, street",
        "Any, ANYTYPE, 12, v" })
    void describedTypesMapToColumnsAndValues(String name, String typeName, int jdbcType, String text)
    {
        SforceColumnInfo column = (SforceColumnInfo) adapter.findEntity("Thing").getColumn(name);
        assertEquals(typeName, column.getTypeName());
        // The SQL type code is looked up in TYPE_CODES by the type name just checked, so both must
        // agree.
        assertEquals(SforceTypeMap.TYPE_CODES.get(typeName).intValue(), column.getSqlType());
        // dataType holds java.sql.Types values: 12 VARCHAR, -1 LONGVARCHAR, 4 INTEGER, 8 DOUBLE,
        // 16 BOOLEAN, 91 DATE, 92 TIME, 93 TIMESTAMP.
        assertEquals(jdbcType, column.getDataType());
        Object value = adapter.toValue("Thing", name, text);
        // The expected value is chosen by JDBC type; every text-like type must come back as the
        // reply text unchanged, including ****.
        switch (jdbcType)
        {
            case Types.BOOLEAN: assertEquals(Boolean.TRUE, value); break;
            case Types.INTEGER: assertEquals(Integer.valueOf(text), value); break;
            case Types.DOUBLE: assertEquals(Double.valueOf(text), value); break;
            case Types.DATE: assertEquals(Date.valueOf(text), value); break;
            // 10:15:30 UTC is 10 × 3,600,000 + 15 × 60,000 + 30 × 1,000 = 36,930,000 ms from the
            // epoch.
            case Types.TIME: assertEquals(new Time(36930000L), value); break;
            // The datetime text is parsed as an ISO instant, so 2024-02-29T10:15:30.000Z must
            // become that same point in time.
            case Types.TIMESTAMP: assertEquals(Timestamp.from(java.time.Instant.parse(text)), value); break;
            default: assertEquals(text, value);
        }
    }

    @Test
    void binaryValuesAndReferencesReadBack()
    {
        MetadataEntity thing = adapter.findEntity("Thing");
        // The base64 column text is decoded into a byte array.
        assertArrayEquals(new byte[] { 1, 2 }, (byte[]) adapter.toValue("Thing", "Body", "AQI="));
        SforceColumnInfo owner = (SforceColumnInfo) thing.getColumn("OwnerId");
        // The relationship link is found from the column and carries both the target entity and
        // the Salesforce relationship name.
        SforceMetadataLink link = (SforceMetadataLink) thing.getRelationshipLink(owner);
        assertEquals("User", link.getTarget().getName());
        assertEquals("Owner", link.getSforceName());
        // A reference that may be empty is created as a lookup, not as master-detail.
        assertEquals(com.sforce.soap._2006._04.metadata.FieldType.LOOKUP, owner.getFieldType());
    }
}
