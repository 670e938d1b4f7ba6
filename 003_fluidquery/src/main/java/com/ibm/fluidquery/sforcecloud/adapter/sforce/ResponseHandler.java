package com.ibm.fluidquery.sforcecloud.adapter.sforce;

/**
 * Told of each field value that a query answers, it turns the value's text into the value of the
 * field's column type.
 */
interface ResponseHandler
{
    /** The value of the text of a field of an object, or null if the field is not known. */
    Object toValue(String objectType, String fieldName, String text);
}
