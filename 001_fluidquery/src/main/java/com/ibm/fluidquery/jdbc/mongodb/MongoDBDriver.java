package com.ibm.fluidquery.jdbc.mongodb;

/**
 * The MongoDB driver. Its package holds the driver's resources, such as mongodb.properties with
 * the build id.
 */
public class MongoDBDriver {
}
