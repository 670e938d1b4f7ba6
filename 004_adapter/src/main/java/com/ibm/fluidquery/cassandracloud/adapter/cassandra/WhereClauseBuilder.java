/*
 * supports checks a filter tree for what can be written, and build checks it again before append
 * walks the tree. append writes each condition, and each literal through the session's appendValue
 * with the column's SQL type. forUpdate decides whether conditions on collection elements are
 * written or dropped.
 */
package com.ibm.fluidquery.cassandracloud.adapter.cassandra;

import com.ibm.fluidquery.cassandracloud.adapter.query.Filter;
import com.ibm.fluidquery.cassandracloud.sql.SqlException;

/**
 * Writes a filter as the text of a CQL WHERE clause: AND of comparisons (=, <, <=, >, >=) and IN
 * lists on columns. An equality on the element of a set, list or map value becomes CONTAINS, on a
 * map key CONTAINS KEY. For an UPDATE or DELETE of list elements, only the conditions on the
 * parent's columns are written; the elements are found by their position.
 */
public class WhereClauseBuilder {

    /**
     * Indexed by filter kind. append only reaches kinds that supports accepted, and each of those
     * has an entry here.
     */
    private static final String[] OPERATORS = {null, null, " = ", null, " < ", " <= ", " > ", " >= ", " IN "};

    private final CassandraSession session;
    private final boolean forUpdate;

    public WhereClauseBuilder(CassandraSession session, boolean forUpdate) {
        this.session = session;
        this.forUpdate = forUpdate;
    }

    /** Whether build can write the filter. */
    public boolean supports(Filter filter) {
        if (filter.kind == Filter.AND) {
            for (Filter operand : filter.operands) {
                if (!supports(operand)) {
                    return false;
                }
            }
            return true;
        }
        // Only kinds from EQ to IN, except NE, count as single comparisons; any other kind fails
        // the whole tree.
        if (filter.kind < Filter.EQ || filter.kind > Filter.IN || filter.kind == Filter.NE) {
            return false;
        }
        CassandraColumn column = (CassandraColumn) filter.column.getNativeColumn();
        // Conditions on tuple fields, user type fields and list element columns are never written.
        if (column.tupleIndex > 0 || column.udtElement != null || column.complexFieldType == CassandraColumn.COMPLEX_LIST_ID) {
            return false;
        }
        // A set or map element column allows only equality: = on a set element passes, while >
        // fails.
        return column.complexFieldType == CassandraColumn.COMPLEX_NONE || filter.kind == Filter.EQ;
    }

    public StringBuilder build(Filter filter) {
        if (!supports(filter)) {
            // SQLSTATE 0A000 reports the filter as not supported.
            throw new SqlException(null, "The condition cannot be sent to Cassandra", "0A000", 0);
        }
        StringBuilder where = new StringBuilder();
        append(filter, where);
        return where;
    }

    /** Writes a filter that supports accepted. */
    private void append(Filter filter, StringBuilder where) {
        if (filter.kind == Filter.AND) {
            for (Filter operand : filter.operands) {
                int mark = where.length();
                // " AND " is written only when the buffer already holds a condition, so the clause
                // never starts with AND.
                if (mark > 0) {
                    where.append(" AND ");
                }
                int start = where.length();
                append(operand, where);
                // An operand that wrote nothing, such as a collection condition in forUpdate mode,
                // is undone along with its " AND ". For example, AND(a = 1, element = 2) gives
                // only the condition on a.
                if (where.length() == start) {
                    where.setLength(mark);
                }
            }
            return;
        }
        CassandraColumn column = (CassandraColumn) filter.column.getNativeColumn();
        int type = column.getSqlType();
        // A collection element column is written as its quoted nativeName with CONTAINS or
        // CONTAINS KEY, compared with the first value only.
        if (column.complexFieldType != CassandraColumn.COMPLEX_NONE) {
            // For an UPDATE or DELETE the collection condition is dropped, so a filter holding
            // only such a condition yields an empty clause.
            if (forUpdate) {
                return;
            }
            where.append('"').append(column.nativeName).append('"')
                 .append(column.complexFieldType == CassandraColumn.COMPLEX_MAP_KEY ? " CONTAINS KEY " : " CONTAINS ");
            session.appendValue(where, type, filter.values[0]);
            return;
        }
        where.append(column.qualifiedName).append(OPERATORS[filter.kind]);
        // IN values go inside parentheses, separated by ", ", after the column's qualifiedName and
        // " IN ", for example "col IN (1, 2)" when appendValue writes plain numbers.
        if (filter.kind == Filter.IN) {
            where.append('(');
            for (int i = 0; i < filter.values.length; i++) {
                if (i > 0) {
                    where.append(", ");
                }
                session.appendValue(where, type, filter.values[i]);
            }
            where.append(')');
        } else {
            // Every other comparison uses only the first value, written after the unquoted
            // qualifiedName and its operator.
            session.appendValue(where, type, filter.values[0]);
        }
    }
}
