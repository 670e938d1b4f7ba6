/*
 * Checks the SOQL text SforceAdapter.getSoql produces for query descriptors built by hand against
 * a small metadata cache of Account and User. The cache is loaded once and wrapped in a schema, so
 * queries are built from SQL table and column metadata while the expected text uses native
 * Salesforce names. Each test fixes one part of the statement: select list with parent columns and
 * ordering, comparison operators and value conversion, date constants and null tests with
 * grouping, and IN lists with bound keys and parent references.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.fluidquery.sforcecloud.adapter.AdapterContext;
import com.ibm.fluidquery.sforcecloud.adapter.CallBudget;
import com.ibm.fluidquery.sforcecloud.adapter.ConnectionInfo;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.BaseMetadataAdapter;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataContext;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.SchemaMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.TableMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.query.AndCondition;
import com.ibm.fluidquery.sforcecloud.adapter.query.ColumnExpression;
import com.ibm.fluidquery.sforcecloud.adapter.query.ComparisonCondition;
import com.ibm.fluidquery.sforcecloud.adapter.query.FromNode;
import com.ibm.fluidquery.sforcecloud.adapter.query.InCondition;
import com.ibm.fluidquery.sforcecloud.adapter.query.IsNotNullCondition;
import com.ibm.fluidquery.sforcecloud.adapter.query.IsNullCondition;
import com.ibm.fluidquery.sforcecloud.adapter.query.NotCondition;
import com.ibm.fluidquery.sforcecloud.adapter.query.OrCondition;
import com.ibm.fluidquery.sforcecloud.adapter.query.ParameterExpression;
import com.ibm.fluidquery.sforcecloud.adapter.query.QueryCondition;
import com.ibm.fluidquery.sforcecloud.adapter.query.QueryDescriptor;
import com.ibm.fluidquery.sforcecloud.adapter.query.ReferenceCondition;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The SOQL text the adapter writes for a query descriptor, through its WhereClauseBuilder. */
class SoqlTextTest {

    /**
     * Cache text in the format the metadata adapter loads: Account has six columns, OwnerId is a
     * reference marked lookup, and one link named Owner runs from OwnerId to User; User has just
     * Id and Name.
     */
    private static final String CACHE = "<objects xmlns:sf='http//datadirect.com/cloud/native/sforce'>"
            + "<object name='Account'>"
            + "<column name='Id' type='ID' dataType='12' length='18' nullable='false'/>"
            + "<column name='Name' type='TEXT' dataType='12' length='255'/>"
            + "<column name='NumberOfEmployees' type='INT' dataType='4' precision='9'/>"
            + "<column name='IsActive__c' type='CHECKBOX' dataType='16' sf:custom='true'/>"
            + "<column name='CreatedDate' type='DATETIME' dataType='93'/>"
            + "<column name='OwnerId' type='REFERENCE' dataType='12' length='18' lookup='true'/>"
            + "<link name='Owner' column='OwnerId' target='User' sf:sforceName='Owner'/>"
            + "</object><object name='User'>"
            + "<column name='Id' type='ID' dataType='12' length='18'/>"
            + "<column name='Name' type='TEXT' dataType='12' length='255'/>"
            + "</object></objects>";

    private static SforceAdapter adapter;
    private static TableMetadata account;
    private static TableMetadata user;

    /**
     * The cache is loaded before the schema is built over it and set on the context, and only then
     * is the adapter created with that context.
     */
    @BeforeAll
    static void loadMetadata() throws Exception {
        ConnectionFactory factory = new ConnectionFactory("Salesforce");
        ConnectionInfo properties = factory.getConnectionInfo("");
        BaseMetadataAdapter metadata = factory.createMetadataAdapter(properties);
        metadata.load(new ByteArrayInputStream(CACHE.getBytes(StandardCharsets.UTF_8)));
        MetadataContext context = new MetadataContext(properties, metadata);
        SchemaMetadata schema = new SchemaMetadata(metadata,
                new SforceNameFilter((ConnectionProperties) properties, factory.errorFactory));
        context.setSchema(schema);
        adapter = (SforceAdapter) factory.createConnection(new AdapterContext(context, null, new CallBudget(0, null)),
                factory.getSettings("userid=u"), context);
        // Tables are found by upper-case SQL names, while the expected SOQL keeps the native case
        // Account and User.
        account = schema.getTable("ACCOUNT");
        user = schema.getTable("USER");
    }

    /**
     * Matches by native column name, scanning in column order; an unknown name throws
     * IllegalArgumentException carrying that name, so a misspelled column fails at setup rather
     * than inside the SOQL.
     */
    private static ColumnMetadata sqlColumn(TableMetadata table, String nativeName) {
        for (int i = 0; i < table.getColumnCount(); i++)
            if (table.getColumn(i).getColumnInfo().getName().equals(nativeName))
                return table.getColumn(i);
        throw new IllegalArgumentException(nativeName);
    }

    private static ColumnExpression column(TableMetadata table, String nativeName) {
        return new ColumnExpression(sqlColumn(table, nativeName));
    }

    /**
     * Selects only Id from Account, so in these tests only the WHERE clause differs between
     * expected strings.
     */
    private static String soql(QueryCondition condition) throws Exception {
        QueryDescriptor query = new QueryDescriptor(account);
        query.addColumn(sqlColumn(account, "Id"));
        query.setCondition(condition);
        return adapter.getSoql(query);
    }

    @Test
    void selectListParentColumnsAndOrderBy() throws Exception {
        QueryDescriptor query = new QueryDescriptor(account);
        query.addColumn(sqlColumn(account, "Id"));
        query.addColumn(sqlColumn(account, "Name"));
        // The two flags add IsDeleted and LastModifiedDate after the chosen columns and before the
        // parent columns, which come last as Owner.Name.
        query.includeDeleted = true;
        query.includeLastModified = true;
        // Account has one reference, so index 0 is the Owner link from the cache.
        FromNode owner = new FromNode(account.getReferences().get(0).getReference(), user);
        owner.addColumn(sqlColumn(user, "Name"));
        query.addFromNode(owner);
        // The flag true asks for descending order, written as DESC; the ORDER BY column is not
        // qualified, unlike WHERE columns.
        query.setOrderBy(new QueryDescriptor.OrderBy(column(account, "Name"), true));
        assertEquals("SELECT Id, Name, IsDeleted, LastModifiedDate, Owner.Name FROM Account ORDER BY Name DESC",
                adapter.getSoql(query));
    }

    @Test
    void comparisonsOfEachOperatorConvertTheirValue() throws Exception {
        // Each comparison becomes a parenthesised term with the column qualified by object name;
        // values are converted to the column type, so the text 10 for an INT is written bare and 1
        // for a CHECKBOX becomes true, while text stays quoted.
        AndCondition and = new AndCondition(
                new ComparisonCondition(QueryCondition.EQUAL, column(account, "Name"), "Acme"),
                new ComparisonCondition(QueryCondition.GREATER_OR_EQUAL, column(account, "NumberOfEmployees"), "10"),
                new ComparisonCondition(QueryCondition.GREATER, column(account, "NumberOfEmployees"), 1),
                new ComparisonCondition(QueryCondition.LESS, column(account, "NumberOfEmployees"), 99),
                new ComparisonCondition(QueryCondition.LESS_OR_EQUAL, column(account, "NumberOfEmployees"), 98),
                new ComparisonCondition(QueryCondition.NOT_EQUAL, column(account, "IsActive__c"), "1"),
                new ComparisonCondition(QueryCondition.LIKE, column(account, "Name"), "A%"));
        assertEquals("SELECT Id FROM Account WHERE (Account.Name = 'Acme') AND (Account.NumberOfEmployees >= 10)"
                + " AND (Account.NumberOfEmployees > 1) AND (Account.NumberOfEmployees < 99)"
                + " AND (Account.NumberOfEmployees <= 98) AND (Account.IsActive__c != true)"
                + " AND (Account.Name LIKE 'A%')", soql(and));
    }

    @Test
    void dateConstantsNullsNegationAndGrouping() throws Exception {
        // With a date flag the value is null and the flag supplies TODAY or NOW; IS NULL and IS
        // NOT NULL are written as = null and != null; a nested AND keeps its own parentheses
        // inside the OR.
        OrCondition or = new OrCondition(
                new ComparisonCondition(QueryCondition.GREATER, column(account, "CreatedDate"), null,
                        ComparisonCondition.FLAG_TODAY),
                new ComparisonCondition(QueryCondition.LESS, column(account, "CreatedDate"), null,
                        ComparisonCondition.FLAG_NOW),
                new AndCondition(new IsNullCondition(column(account, "Name")),
                        new IsNotNullCondition(column(account, "OwnerId"))),
                new NotCondition(new ComparisonCondition(QueryCondition.EQUAL, column(account, "Name"), "x")));
        assertEquals("SELECT Id FROM Account WHERE (Account.CreatedDate > TODAY) OR (Account.CreatedDate < NOW)"
                + " OR ((Account.Name = null) AND (Account.OwnerId != null)) OR (NOT (Account.Name = 'x'))", soql(or));
    }

    @Test
    void inListsBoundKeysAndParentReferences() throws Exception {
        // A parameter expression with bound values is written as an IN list of quoted strings
        // without spaces, here 001A and 001B.
        ParameterExpression keys = new ParameterExpression(column(account, "Id"));
        keys.setValues(new Object[] { "001A", "001B" });
        // IN values are converted to the column type, so 1 and the text 2 both print as bare
        // numbers; an empty list becomes IN (null).
        AndCondition and = new AndCondition(
                new InCondition(column(account, "NumberOfEmployees"), new Object[] { 1, "2" }),
                new InCondition(column(account, "Name"), new Object[0]),
                keys,
                new ComparisonCondition(QueryCondition.EQUAL,
                        new ReferenceCondition(account.getReferences().get(0), column(user, "Name")), "Bo"));
        assertEquals("SELECT Id FROM Account WHERE (Account.NumberOfEmployees IN (1,2))"
                + " AND (Account.Name IN (null)) AND (Account.Id IN ('001A','001B'))"
                + " AND (Account.Owner.Name = 'Bo')", soql(and));
    }
}
