package de.garrinor.kettle;

import lombok.Getter;
import lombok.Setter;

/**
 * JDBC settings for the database connections of Kettle jobs, bound in JNDI under
 * java:comp/env/jdbc/&lt;name&gt;. initialSize and maxActive may be null.
 */
@Getter
@Setter
public class KettleDataSourceSettings {

	private String url;
	private String driverClassName;
	private String username;
	private String password;
	private Integer initialSize;
	private Integer maxActive;
}
