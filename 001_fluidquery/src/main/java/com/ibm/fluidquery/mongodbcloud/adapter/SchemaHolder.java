/*
 * Result source that also carries reference metadata and child holders by index, forming a tree.
 */
package com.ibm.fluidquery.mongodbcloud.adapter;

import com.ibm.fluidquery.mongodbcloud.adapter.metadata.ReferenceMetadata;

public interface SchemaHolder
extends ResultSource
{
    static String revision = "$Revision: #1 $";


    public ReferenceMetadata getMetadata();

    public SchemaHolder getChild(int index);
}
