/*
 * Checks how ErrorFactory turns Partner API faults, web service failures, bulk and report errors
 * and per-row status codes into SforceException or RowError values carrying a SQLSTATE and a
 * vendor code. Each fault type has its own code, while the SQLSTATE can vary with the fault's
 * message or cause. One ErrorFactory with a logger named test serves every case.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.fluidquery.sforcecloud.adapter.RowError;
import com.ibm.fluidquery.sforcecloud.error.SforceException;
import com.sforce.soap.partner.Error;
import com.sforce.soap.partner.InvalidFieldFault;
import com.sforce.soap.partner.InvalidIdFault;
import com.sforce.soap.partner.InvalidQueryLocatorFault;
import com.sforce.soap.partner.InvalidSObjectFault;
import com.sforce.soap.partner.LoginFault;
import com.sforce.soap.partner.MalformedQueryFault;
import com.sforce.soap.partner.StatusCode;
import com.sforce.soap.partner.UnexpectedErrorFault;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.logging.Logger;

import javax.xml.ws.WebServiceException;

import org.junit.jupiter.api.Test;

class ErrorFactoryTest
{
    private final ErrorFactory errors = new ErrorFactory(Logger.getLogger("test"));

    /**
     * Compares both parts of a mapping, SQLSTATE first and then the vendor code, so a failure
     * names whichever differs first.
     */
    private static void check(SforceException e, String sqlState, int code)
    {
        assertEquals(sqlState, e.getSqlState());
        assertEquals(code, e.getErrorCode());
    }

    @Test
    void faultsBecomeSqlStatesAndCodes()
    {
        // A login fault maps to 28000; the other faults share HY000 and differ only in their code.
        check(errors.fromLoginFault(new LoginFault("bad")), "28000", 10015);
        check(errors.fromInvalidIdFault(new InvalidIdFault("id")), "HY000", 10016);
        check(errors.fromInvalidFieldFault(new InvalidFieldFault("f")), "HY000", 10017);
        check(errors.fromMalformedQueryFault(new MalformedQueryFault("q")), "HY000", 10018);
        check(errors.fromInvalidSObjectFault(new InvalidSObjectFault("o")), "HY000", 10019);
        check(errors.fromInvalidQueryLocatorFault(new InvalidQueryLocatorFault("l")), "HY000", 10021);
        check(errors.fromUnexpectedFault(new UnexpectedErrorFault("boom")), "HY000", 10014);
        // An invalid session reads as a lost connection, so the adapter logs in again.
        check(errors.fromUnexpectedFault(new UnexpectedErrorFault("INVALID_SESSION_ID: expired")), "08S01", 10014);
    }

    @Test
    void webServiceCausesDecideTheState()
    {
        WebServiceException timeout = new WebServiceException(new SocketTimeoutException("t"));
        // The same timeout cause gives HYT01 or HYT00 depending on the flag, while the code 10023
        // is the same for every web service failure here.
        check(errors.fromWebServiceException(timeout, true), "HYT01", 10023);
        check(errors.fromWebServiceException(timeout, false), "HYT00", 10023);
        // Without a timeout the cause still decides: a socket failure reads as a lost connection,
        // 08S01, and no cause at all gives 08004.
        check(errors.fromWebServiceException(new WebServiceException(new SocketException("s")), true), "08S01", 10023);
        check(errors.fromWebServiceException(new WebServiceException("x"), true), "08004", 10023);
        check(errors.bulkRequestError("InvalidJob", "gone"), "HY000", 10011);
        // A report list error whose text says the session timed out is treated like a lost
        // connection, 08S01.
        check(errors.reportListError("Session timed out"), "08S01", 10012);
    }

    @Test
    void rowStatusCodesBecomeSqlStates()
    {
        // One Error object is reused, its status code replaced on each pass while its message
        // stays dup.
        Error err = new Error();
        err.setMessage("dup");
        String[][] cases = { { "DUPLICATE_VALUE", "23000" }, { "FIELD_INTEGRITY_EXCEPTION", "23000" },
            { "NUMBER_OUTSIDE_VALID_RANGE", "22003" }, { "STRING_TOO_LONG", "22001" }, { "INVALID_FIELD", "HY000" } };
        for (String[] c : cases)
        {
            // StatusCode.fromValue takes the wire name, so each table entry must spell a real
            // status code.
            err.setStatusCode(StatusCode.fromValue(c[0]));
            RowError row = errors.rowChangeError(1, 2, err);
            assertEquals(c[1], row.getSqlState(), c[0]);
            // The static translation must agree with the row error, and the row code stays 10005
            // whatever the status; INVALID_FIELD gets the general HY000.
            assertEquals(c[1], ErrorFactory.translateStatusCode(StatusCode.fromValue(c[0])));
            assertEquals(10005, row.getErrorCode());
        }
    }
}
