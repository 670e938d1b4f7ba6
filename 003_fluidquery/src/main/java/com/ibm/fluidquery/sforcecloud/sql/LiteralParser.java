/*
 * Reads the next literal from a SqlTokenizer and decides its kind from the token's first character
 * or keyword. Strings and numbers are checked against the target column's JDBC type, precision and
 * scale before they are wrapped in an SqlLiteral. A leading sign uses up a second token, and a
 * constant may be followed by empty parentheses. Conversion to a Java value happens later, in
 * SqlLiteral.getValue.
 */
package com.ibm.fluidquery.sforcecloud.sql;

import com.ibm.fluidquery.sforcecloud.error.ErrorFactory;
import com.ibm.fluidquery.sforcecloud.error.SforceException;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * Reads one literal from a tokenizer and checks it against the column it is meant for.
 */
public final class LiteralParser {

    private LiteralParser() {
    }

    /**
     * Reads a literal: 'string', a number with an optional sign, TRUE or FALSE, NULL, or one of the
     * constants TODAY, CURRENT_DATE (TODAY) and NOW, CURRENT_TIMESTAMP (NOW), each
     * with an optional "()". A string longer than
     * a non-zero precision, or a number with more digits than the precision and scale allow, is an
     * error.
     */
    public static SqlLiteral parseLiteral(SqlContext context, SqlTokenizer parser, int sqlType, int precision,
            int scale) throws SforceException {
        String token = parser.nextToken();
        SqlLiteral literal;
        if (token.startsWith("'")) {
            // The tokenizer keeps a string's quotes and doubled quotes, so they are stripped here:
            // the token 'it''s' becomes it's, and the length check then counts four characters.
            String value = token.substring(1, token.length() - 1).replace("''", "'");
            if (precision > 0 && isCharacterType(sqlType) && value.length() > precision)
                throw ErrorFactory.create(SqlLiteral.ERR_INVALID_LITERAL);
            literal = new SqlLiteral(SqlLiteral.STRING, value, 0);
        } else if (token.equals("-") || token.equals("+") || (token.length() > 0
                && (Character.isDigit(token.charAt(0)) || token.charAt(0) == '.'))) {
            String number = token;
            if (token.equals("-") || token.equals("+"))
                number = (token.equals("-") ? "-" : "") + parser.nextToken();
            BigDecimal value;
            try {
                value = new BigDecimal(number);
            } catch (NumberFormatException e) {
                throw ErrorFactory.createWithArgument(SqlTokenizer.ERR_SYNTAX, number);
            }
            // A precision of 0 skips both checks. For DECIMAL(5,2), 123.45 passes, 1.234 fails on
            // scale 3 > 2, and 1234.5 fails because its 4 integer digits exceed 5 - 2 = 3.
            if (precision > 0 && !isCharacterType(sqlType) && value.scale() > scale)
                throw ErrorFactory.create(SqlLiteral.ERR_INVALID_LITERAL);
            if (precision > 0 && !isCharacterType(sqlType)
                    && value.precision() - value.scale() > precision - scale)
                throw ErrorFactory.create(SqlLiteral.ERR_INVALID_LITERAL);
            // The text is stored as written, not as the parsed BigDecimal, so 1.50 keeps its
            // trailing zero.
            literal = new SqlLiteral(SqlLiteral.NUMBER, number, 0);
        } else if (token.equals("TRUE") || token.equals("FALSE")) {
            literal = new SqlLiteral(SqlLiteral.BOOLEAN, token.toLowerCase(), 0);
        } else if (token.equals("NULL")) {
            literal = new SqlLiteral(SqlLiteral.NULL, null, 0);
        } else if (token.equals("TODAY") || token.equals("CURRENT_DATE")) {
            literal = new SqlLiteral(SqlLiteral.CONSTANT, token, SqlLiteral.TODAY);
        } else if (token.equals("NOW") || token.equals("CURRENT_TIMESTAMP")) {
            literal = new SqlLiteral(SqlLiteral.CONSTANT, token, SqlLiteral.NOW);
        } else
            throw ErrorFactory.createWithArgument(SqlTokenizer.ERR_SYNTAX, token);
        // Only a constant may take parentheses, and they must be empty, so NOW() and NOW both
        // parse.
        if (literal.getLiteralType() == SqlLiteral.CONSTANT && parser.accept("("))
            parser.expect(")");
        return literal;
    }

    private static boolean isCharacterType(int sqlType) {
        return sqlType == Types.CHAR || sqlType == Types.VARCHAR || sqlType == Types.LONGVARCHAR
                || sqlType == Types.NCHAR || sqlType == Types.NVARCHAR || sqlType == Types.CLOB;
    }
}
