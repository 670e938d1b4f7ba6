/*
 * A data source that can be stored as a JNDI Reference and opens Salesforce connections. The
 * server, user, password and security token are written into its Reference and listed as
 * name=value text, and SforceDataSourceFactory reads them back under the same lowercase names from
 * ownSettings, so those names must stay in step with it. getConnection hands the token and
 * statement call limits to SforceDriver as connection properties.
 */
package com.ibm.fluidquery.jdbcx.sforce;

import com.ibm.fluidquery.jdbc.sforce.SforceDriver;
import com.ibm.fluidquery.jdbcx.sforcecloud.CloudDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.Reference;
import javax.sql.DataSource;

/** The Salesforce driver's data source: its connections are opened by SforceDriver with these settings. */
public class SforceDataSource extends CloudDataSource implements DataSource {

    private static final long serialVersionUID = 1L;

    String securityToken;

    @Override
    protected String getActualDatabaseName() {
        return "sforce";
    }

    @Override
    protected String getFactoryClassName() {
        return SforceDataSourceFactory.class.getName();
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    /** Its own settings as name=value pairs. */
    private String[][] ownSettings() {
        return new String[][] { {"servername", getServerName()}, {"user", getUser()}, {"password", getPassword()},
            {"securitytoken", securityToken} };
    }

    @Override
    protected void implAddProperties(Reference ref) {
        super.implAddProperties(ref);
        addAll(ref, ownSettings());
    }

    @Override
    protected String implGetPropertyNameValuePairs() throws SQLException {
        return appendAll(super.implGetPropertyNameValuePairs(), ownSettings());
    }

    @Override
    public Connection getConnection(String user, String password) throws SQLException {
        // The user and password come from the arguments, not the stored settings, and the driver
        // property names are mixed case, unlike the Reference names.
        Properties properties = properties(new String[][] { {"user", user}, {"password", password},
            {"SecurityToken", securityToken}, {"StmtCallLimit", String.valueOf(getStmtCallLimit())},
            {"StmtCallLimitBehavior", getStmtCallLimitBehavior()} });
        String host = getServerName() == null ? "" : getServerName();
        return new SforceDriver().connect("jdbc:fluidquery:sforce://" + host, properties);
    }
}
