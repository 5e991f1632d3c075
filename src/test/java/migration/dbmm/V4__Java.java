package migration.dbmm;

import com.googlecode.flyway.core.api.migration.jdbc.JdbcMigration;

import java.sql.Connection;

/**
 * Java migration of the schema "dbmm", found only when the Java-migration switch is on.
 */
public class V4__Java implements JdbcMigration {

	/**
	 * The 'java' row lets tests tell whether this migration ran.
	 */
	public void migrate(Connection connection) throws Exception {
		connection.createStatement().execute("INSERT INTO dbmm.item VALUES ('java')");
	}

}
