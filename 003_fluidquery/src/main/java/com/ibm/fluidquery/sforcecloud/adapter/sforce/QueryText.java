/*
 * The fields are set directly by whoever builds the query; the class has no logic.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

/**
 * The SOQL text of a direct query, with the select-list positions of the IsDeleted and
 * LastModifiedDate columns (-1 when not selected).
 */
final class QueryText
{
    String text;

    int isDeletedIndex = -1;

    int lastModifiedIndex = -1;
}
