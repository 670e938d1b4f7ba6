/*
 * Describes one aggregate select item as an expression node. The constructor stores the name, the
 * function code and the result type, and makes the operand the node's only child when there is
 * one; the inherited getSource is then read for the argument. accept hands the node to the
 * visitor's column-definition method.
 */
package com.ibm.fluidquery.mongodbcloud.adapter.query;

import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ColumnMetadata;
import com.ibm.fluidquery.mongodbcloud.sql.SqlException;
import com.ibm.fluidquery.mongodbcloud.sql.types.ColumnType;

/**
 * A computed select item under its own name: an aggregate of an operand, by function code: 71
 * COUNT(*), 72 SUM, 73 MIN, 74 MAX, 75 AVG.
 */
public class ColumnDef extends AbstractExpression {

    /**
     * Kind 35 sets column definitions apart from the comparison operators 21 to 26 and from the
     * other node kinds 28 to 36 in this package.
     */
    public static final int KIND = 35;

    public static final int COUNT = 71;
    public static final int SUM = 72;
    public static final int MIN = 73;
    public static final int MAX = 74;
    public static final int AVG = 75;

    private final String name;

    private final int functionCode;

    private final ColumnType columnType;

    public ColumnDef(String name, int functionCode, Expression operand, ColumnType columnType) {
        super(KIND);
        this.name = name;
        this.functionCode = functionCode;
        this.columnType = columnType;
        // COUNT(*) passes a null operand, so its node has no child.
        if (operand != null) {
            addChild(operand);
        }
    }

    public String getName() {
        return name;
    }

    public int getFunctionCode() {
        return functionCode;
    }

    public ColumnType getColumnType() {
        return columnType;
    }

    /** The column the function reads, or null for COUNT(*). */
    public ColumnMetadata getArgument() {
        return getSource();
    }

    /** True when the column read has no native field behind it. */
    public boolean isExcluded() {
        // Without an argument, as for COUNT(*), the item is not excluded.
        ColumnMetadata argument = getSource();
        return argument != null && argument.getColumn().isExcluded();
    }

    @Override
    public void accept(ExpressionVisitor visitor) throws SqlException {
        visitor.visitColumnDef(this);
    }
}
