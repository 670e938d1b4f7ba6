/*
 * Checks CustomObjectTable by parsing SQL column lists through an adapter built from the
 * Salesforce ConnectionFactory with empty connection and settings strings, then reading the custom
 * object and custom fields it builds. Every case goes through the one parse helper, so all full
 * names derive from the object name Invoice. Refused definitions are recognised by a fragment of
 * the SforceException message, so the message wording is part of what these tests hold.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.fluidquery.sforcecloud.adapter.AdapterContext;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataContext;
import com.ibm.fluidquery.sforcecloud.error.SforceException;
import com.ibm.fluidquery.sforcecloud.sql.SqlTokenizer;
import com.sforce.soap._2006._04.metadata.CustomField;
import com.sforce.soap._2006._04.metadata.CustomObject;
import com.sforce.soap._2006._04.metadata.FieldType;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * CREATE TABLE column lists parsed into the custom object and custom fields the Metadata API
 * creates, and the definitions they refuse.
 */
class CustomObjectTableTest
{
    /**
     * Builds metadata, connection and table from one factory; the connection and the table both
     * take the same metadata context. The AdapterContext gets only the metadata, its other two
     * arguments null, so these cases run with metadata alone.
     */
    private static CustomObjectTable parse(String columns) throws SforceException
    {
        ConnectionFactory factory = new ConnectionFactory("Salesforce");
        ConnectionProperties properties = (ConnectionProperties) factory.getConnectionInfo("");
        SforceSettings settings = (SforceSettings) factory.getSettings("");
        MetadataContext metadata = new MetadataContext(properties, factory.createMetadataAdapter(properties));
        SforceAdapter adapter = (SforceAdapter) factory.createConnection(new AdapterContext(metadata, null, null),
            settings, metadata);
        CustomObjectTable table = (CustomObjectTable) factory.createTableAdapter(metadata);
        // The object name is set before parsing; the asserted names Invoice__c, Invoices and
        // Invoice__c.AMOUNT__c all come from it.
        table.setObjectName("Invoice");
        table.parseColumns(adapter, new SqlTokenizer(columns));
        return table;
    }

    @Test
    void columnsBecomeTheObjectAndItsCustomFields() throws Exception
    {
        // Eight columns: ID is the key, NAME with START WITH becomes the auto-number name field
        // counting from 100, EXT_ID marks CODE as an external id, and OWNERID is declared as a
        // reference.
        CustomObjectTable table = parse("(ID ID PRIMARY KEY, NAME AUTONUMBER START WITH 100, "
            + "AMOUNT DECIMAL(10, 2) NOT NULL, NOTE VARCHAR(300), CODE VARCHAR(20) EXT_ID, PAID BOOLEAN, "
            + "OWNERID REFERENCE, DUE DATE)");

        CustomObject object = table.buildCustomObject();
        assertEquals("Invoice__c", object.getFullName());
        assertEquals("Invoices", object.getPluralLabel());
        assertEquals(FieldType.AUTO_NUMBER, object.getNameField().getType());
        assertEquals(100, object.getNameField().getStartingNumber().intValue());

        // The key, the name and the columns Salesforce keeps itself are not custom fields.
        List<CustomField> fields = table.getCustomFields();
        // Eight columns less ID, NAME and OWNERID leave five, kept in declaration order: AMOUNT,
        // NOTE, CODE, PAID, DUE.
        assertEquals(5, fields.size());
        CustomField amount = fields.get(0);
        assertEquals("Invoice__c.AMOUNT__c", amount.getFullName());
        assertEquals(FieldType.NUMBER, amount.getType());
        // DECIMAL(10, 2) gives precision 10 and scale 2, and NOT NULL becomes required.
        assertEquals(10, amount.getPrecision().intValue());
        assertEquals(2, amount.getScale().intValue());
        assertEquals(Boolean.TRUE, amount.isRequired());
        CustomField note = fields.get(1);
        // VARCHAR(300) is created as a long text area while CODE's VARCHAR(20) stays plain text,
        // so the text type depends on the declared size.
        assertEquals(FieldType.LONG_TEXT_AREA, note.getType());
        assertEquals(300, note.getLength().intValue());
        assertEquals(Boolean.TRUE, fields.get(2).isExternalId());
        assertEquals(FieldType.TEXT, fields.get(2).getType());
        // PAID BOOLEAN has no DEFAULT clause yet still gets the default value false.
        assertEquals("false", fields.get(3).getDefaultValue());
        assertEquals(FieldType.DATE, fields.get(4).getType());
    }

    /**
     * Each row is a column list and a fragment its refusal message must contain, split at the bar:
     * bad types, sizes and clauses, and the reserved columns ID, NAME and OWNERID used wrongly.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "(X BLOB)|Unsupported data type", "(X VARCHAR)|needs a size", "(X VARCHAR(40000))|out of range",
        "(X BOOLEAN(1))|Syntax error", "(X INT FOO)|Syntax error", "(X DECIMAL(5, 5))|scale",
        "(X ID)|primary key column ID", "(NAME VARCHAR(40))|name column", "(OWNERID VARCHAR(18))|REFERENCE",
        "(X LONGTEXTAREA(1000) NOT NULL)|NOT NULL", "(X INT START WITH 5)|START WITH" })
    void refusedDefinitionsSayWhy(String columns, String reason)
    {
        String message = assertThrows(SforceException.class, () -> parse(columns)).getMessage();
        // The message is passed as the failure text, so a mismatch shows what was actually
        // reported.
        assertTrue(message.contains(reason), message);
    }
}
