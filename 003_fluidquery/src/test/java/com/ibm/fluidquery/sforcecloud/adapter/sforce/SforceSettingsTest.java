/*
 * Checks that SforceSettings parses a semicolon-separated settings string, fills defaults for
 * anything unset, builds connection keys and a loggable name, and refuses bad input with SQLSTATE
 * HY024. The constructor does all of this, so every refusal surfaces as a SforceException when the
 * settings are built.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.fluidquery.sforcecloud.error.SforceException;

import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class SforceSettingsTest {

    private static SforceSettings settings(String text) throws SforceException {
        return new SforceSettings(text, new ErrorFactory(Logger.getLogger("test")));
    }

    @Test
    void defaultsApplyAndSecretsStayOutOfTheName() throws Exception {
        // Only three keys are given, so every other value asserted below is a default.
        SforceSettings s = settings("UserId=Ann;Password=Secret;SecurityToken=TOK");
        assertEquals(2000, s.getWsFetchSize());
        assertEquals(120000, s.timeoutMillis);
        assertEquals("login.salesforce.com", s.getLoginHost());
        assertEquals(1, s.getCompressData());
        assertEquals(SforceSettings.DEFAULT_CONCURRENCY_MODE, s.getConcurrencyMode());
        // The connection key lowercases names and values and leaves out password and token; the
        // full key appends them lowercased, so two users with the same name but different
        // passwords get different full keys.
        assertEquals("loginhost=login.salesforce.com;userid=ann", s.getConnectionKey());
        assertEquals("loginhost=login.salesforce.com;userid=ann;secrettok", s.fullConnectionKey);
        // The connection name shows the password as **** and must contain neither secret value.
        assertTrue(s.getConnectionName().contains("password=****"));
        assertTrue(!s.getConnectionName().contains("Secret") && !s.getConnectionName().contains("TOK"));
    }

    @Test
    void valuesAreReadWhateverTheirCaseOrQuoting() throws Exception {
        // Keys match in any case, spaces around a pair are trimmed, and parentheses quote a value
        // so its semicolon stays inside: the login host reads test.salesforce.com;x.
        SforceSettings s = settings("wsfetchsize=100; LOGINHOST=(test.salesforce.com;x) ;wscompressdata=None;"
                + "enablebulkload=true;bulkloadconcurrencymode=Serial;maxdescribeobjects=20;proxyport=8080");
        assertEquals(100, s.getWsFetchSize());
        assertEquals("test.salesforce.com;x", s.getLoginHost());
        // wscompressdata=None turns compression off, 0 against the default 1.
        assertEquals(0, s.getCompressData());
        assertTrue(s.isBulkLoadEnabled());
        assertEquals(SforceConcurrencyMode.SERIAL, s.getConcurrencyMode());
        assertEquals(20, s.getMaxDescribeObjects());
        assertEquals(8080, s.getProxyPort());
    }

    /**
     * Each string breaks one rule: out of range (wsfetchsize=2001 over the default 2000,
     * maxdescribeobjects 19 and 101 while 20 is accepted), a wrong type, an unknown value or key,
     * or a key with no equals sign.
     */
    @ParameterizedTest
    @ValueSource(strings = { "wsfetchsize=2001", "wsfetchsize=-1", "wstimeout=-1", "wsretrycount=abc",
            "wscompressdata=zip", "bulkloadpollinterval=0", "bulkloadconcurrencymode=fast", "bulkloadthreshold=-5",
            "bulkloadasync=2", "maxdescribeobjects=19", "maxdescribeobjects=101", "proxyport=-1",
            "enablebulkload=maybe", "nosuchkey=1", "userid" })
    void invalidSettingsAreRefused(String text) {
        SforceException e = assertThrows(SforceException.class, () -> settings(text));
        assertEquals("HY024", e.getSqlState());
    }
}
