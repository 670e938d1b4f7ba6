/*
 * Walks the text with one cursor, pos, which nextToken moves past each token; accept, expect,
 * nextName and nextInt are all built on nextToken. Before each token it records the token's start
 * in lastStart and whether it was a double-quoted name in lastQuoted. These let pushBack rewind
 * once, and let accept and expect refuse a quoted name that merely spells a keyword or a
 * punctuation mark.
 */
package com.ibm.fluidquery.sforcecloud.sql;

import com.ibm.fluidquery.sforcecloud.error.ErrorFactory;
import com.ibm.fluidquery.sforcecloud.error.SforceException;

/**
 * Splits SQL text into tokens: names and keywords (unquoted ones in upper case, "quoted" ones as
 * written, without the quotes), 'string' literals with their quotes, numbers, and single
 * punctuation characters. At the end of the text the token is the empty string. The last token
 * read can be pushed back once.
 */
public class SqlTokenizer {

    /** Error code of a syntax error, with the token as its argument. */
    static final int ERR_SYNTAX = 11;

    private final String text;
    private int pos;
    /**
     * Marks where the last token starts, after its leading blanks. pushBack moves pos back here,
     * so a second pushBack without a read in between has no further effect.
     */
    private int lastStart;
    /**
     * Is true when the last token came from double quotes, so callers can tell the quoted name
     * "FROM" from the keyword FROM.
     */
    private boolean lastQuoted;

    public SqlTokenizer(String text) {
        this.text = text;
    }

    /** Reads the next token; "" at the end of the text. */
    public String nextToken() throws SforceException {
        int length = text.length();
        while (pos < length && Character.isWhitespace(text.charAt(pos)))
            pos++;
        lastStart = pos;
        lastQuoted = false;
        if (pos >= length)
            return "";
        char c = text.charAt(pos);
        if (c == '\'' || c == '"') {
            int end = pos + 1;
            while (true) {
                // A doubled quote is an escaped quote, so the search skips both characters and
                // goes on. In 'a''b' the first match is followed by another quote, and the loop
                // continues to the final one.
                end = text.indexOf(c, end);
                if (end < 0)
                    throw ErrorFactory.createWithArgument(ERR_SYNTAX, text.substring(pos));
                if (end + 1 < length && text.charAt(end + 1) == c)
                    end += 2;
                else
                    break;
            }
            String token = text.substring(pos, end + 1);
            pos = end + 1;
            if (c == '\'')
                return token;
            lastQuoted = true;
            // Names lose their quotes and doubled quotes here, while string literals keep them for
            // LiteralParser to strip.
            return token.substring(1, token.length() - 1).replace("\"\"", "\"");
        }
        if (Character.isLetter(c) || c == '_') {
            int end = pos;
            while (end < length && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_'))
                end++;
            String token = text.substring(pos, end).toUpperCase();
            pos = end;
            return token;
        }
        // A dot starts a number only when a digit follows, so ".5" is a number and a lone "." is
        // punctuation. The scan accepts any number of dots, so "1.2.3" is one token.
        if (Character.isDigit(c) || (c == '.' && pos + 1 < length && Character.isDigit(text.charAt(pos + 1)))) {
            int end = pos;
            while (end < length && (Character.isDigit(text.charAt(end)) || text.charAt(end) == '.'))
                end++;
            // An exponent is taken only when digits follow the E and its optional sign. "2e10" is
            // one token, while in "2e" the E is left to start the next name.
            if (end < length && (text.charAt(end) == 'E' || text.charAt(end) == 'e')) {
                int exp = end + 1;
                if (exp < length && (text.charAt(exp) == '+' || text.charAt(exp) == '-'))
                    exp++;
                if (exp < length && Character.isDigit(text.charAt(exp))) {
                    end = exp;
                    while (end < length && Character.isDigit(text.charAt(end)))
                        end++;
                }
            }
            String token = text.substring(pos, end);
            pos = end;
            return token;
        }
        // Any other character, including a sign or an operator, is a token of one character, so
        // ">=" comes back as two tokens.
        pos++;
        return String.valueOf(c);
    }

    /** Un-reads the last token read. */
    public void pushBack() {
        pos = lastStart;
    }

    /** Reads a name: an unquoted one in upper case, a quoted one as written. */
    public String nextName() throws SforceException {
        String token = nextToken();
        if (!lastQuoted && (token.length() == 0 || !(Character.isLetter(token.charAt(0)) || token.charAt(0) == '_')))
            throw ErrorFactory.createWithArgument(ERR_SYNTAX, token);
        return token;
    }

    public int nextInt() throws SforceException {
        String token = nextToken();
        try {
            return Integer.parseInt(token);
        } catch (NumberFormatException e) {
            throw ErrorFactory.createWithArgument(ERR_SYNTAX, token);
        }
    }

    /** Reads the next token if it is the given one; otherwise leaves it and answers false. */
    public boolean accept(String expected) throws SforceException {
        String token = nextToken();
        if (!lastQuoted && token.equals(expected))
            return true;
        pushBack();
        return false;
    }

    /** Reads the given token, or fails with a syntax error naming the token found. */
    public void expect(String expected) throws SforceException {
        String token = nextToken();
        if (lastQuoted || !token.equals(expected))
            throw ErrorFactory.createWithArgument(ERR_SYNTAX, token.length() == 0 ? expected : token);
    }
}
