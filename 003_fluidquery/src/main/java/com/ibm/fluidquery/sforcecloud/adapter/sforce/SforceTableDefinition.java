/*
 * Holds one report's paths, parameters and prepared flag. TypeSpecLoader creates it from the
 * report list with a name, an id and a follow-up flag. ReportPrepareRequest later fills in the
 * fallback path and both parameter arrays and then sets the flag, and ReportGetRequest reads the
 * paths to build its URL. The report's procedure arguments are its input parameters, so before
 * preparing it reports no arguments.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.adapter.metadata.ArgumentMetadata;
import com.ibm.fluidquery.sforcecloud.adapter.metadata.MetadataColumnList;

/**
 * A report, called as a procedure. Its CSV export is read at its primary path (the report id) or
 * at the fallback path of its form. Preparing it reads that form: the input parameters become
 * the procedure's arguments, and the hidden (output) parameters are posted back with it.
 */
final class SforceTableDefinition extends MetadataColumnList
{
    private final String primaryPath;

    /**
     * Null until a prepared page supplies a form action.
     */
    private String fallbackPath;

    /** True when the report's parameters come from a second request to its form. */
    private final boolean followUp;

    private boolean prepared;

    private ProcedureParameter[] inputs;

    private ProcedureParameter[] outputs;

    SforceTableDefinition(String name, String primaryPath, boolean followUp)
    {
        // name is a field of the base class.
        this.name = name;
        this.primaryPath = primaryPath;
        this.followUp = followUp;
    }

    String getPrimaryPath()
    {
        return primaryPath;
    }

    String getFallbackPath()
    {
        return fallbackPath;
    }

    /**
     * Strips only one leading slash, e.g. "/a" becomes "a" and "//a" becomes "/a";
     * ReportPrepareRequest passes only non-null actions.
     */
    void setFallbackPath(String path)
    {
        // Paths are appended to the server's base URL, which ends in '/'.
        fallbackPath = path.startsWith("/") ? path.substring(1) : path;
    }

    boolean hasFollowUp()
    {
        return followUp;
    }

    @Override
    public boolean isPrepared()
    {
        return prepared;
    }

    void setPrepared()
    {
        // One-way: nothing here resets it.
        prepared = true;
    }

    /** The input parameters, or with false the hidden ones; null before they are read. */
    ProcedureParameter[] getParameters(boolean input)
    {
        return input ? inputs : outputs;
    }

    void setInputParameters(ProcedureParameter[] parameters)
    {
        inputs = parameters;
    }

    void setOutputParameters(ProcedureParameter[] parameters)
    {
        outputs = parameters;
    }

    @Override
    public int getArgumentCount()
    {
        // Zero before the parameters are read.
        return inputs == null ? 0 : inputs.length;
    }

    @Override
    public ArgumentMetadata getArgument(int i)
    {
        // Unlike getArgumentCount, this does not check for null inputs, so callers keep within the
        // count.
        return inputs[i];
    }
}
