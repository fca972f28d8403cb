// Stands in for the maker's commons library, which cannot be had: the settings of a data source.
package com.garnolor.dqc.commons.sql;

/**
 * The JDBC URL and credentials a data source connects with.
 */
public class DataSourceConfiguration {

    private final String url;
    private final String user;
    private final String password;

    public DataSourceConfiguration(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
