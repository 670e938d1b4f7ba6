/*
 * Declares no members of its own, so every static method of ErrorFactory is reached through this
 * name.
 */
package com.ibm.fluidquery.sforcecloud.error;

/**
 * The engine's numbered errors, under the name the connection code uses where ErrorFactory names
 * the adapter's own factory.
 */
public final class ErrorUtils extends ErrorFactory {

    private ErrorUtils() {
    }
}
