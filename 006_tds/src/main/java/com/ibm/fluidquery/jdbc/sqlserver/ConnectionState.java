/*
 * Collects what ResponseReader finds in one reply and clears it at the start of each reply;
 * doneStatus keeps only the last DONE-family status, which callers test against the DONE_ bits.
 */
package com.ibm.fluidquery.jdbc.sqlserver;

import java.util.ArrayList;
import java.util.List;

/**
 * What the last reply reported: the status of its final DONE token and its ERROR and INFO tokens.
 */
public class ConnectionState {

    public static final int DONE_ERROR = 0x0002;

    public static final int DONE_ATTN = 0x0020;

    /** A message of an ERROR or INFO token */
    public record Message(int number, int state, int severity, String text) {
    }

    public int doneStatus;

    public final List<Message> errors = new ArrayList<>();

    public final List<Message> infos = new ArrayList<>();

    /** Forgets the previous reply. */
    public void clear() {
        doneStatus = 0;
        errors.clear();
        infos.clear();
    }
}
