/*
 * Keeps a session's row limit state in public fields that callers read and change directly; limit
 * starts at Long.MAX_VALUE.
 */
package com.ibm.fluidquery.mongodbcloud.adapter;

/**
 * The row limit state of a session: in mode 1 there is no limit; otherwise count rows have been
 * handed out of limit.
 */
public class SessionState {

    public int mode;

    public long count;

    public long limit = Long.MAX_VALUE;
}
