/*
 * For PostgreSQL and MariaDB in turn, adds a temporary data source and gets its DateFunc. For
 * every pattern in CASES it runs a select of dateFormat over a fixed timestamp literal and
 * compares the database's text with the expected text. The source is removed in finally, and then
 * a name that was never added must make getDateFunc throw.
 */
package bee.cloud.engine.db.pool;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.test.context.SpringBootTest;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * DateFunc builds SQL date formatting that PostgreSQL and MariaDB (mysql paths) evaluate to
 * the Java pattern's text for 2024-03-05 13:07:09 (a Tuesday).
 */
@SpringBootTest(classes = bee.cloud.boot.BeeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
class DateFuncTest {

	/**
	 * Pairs of a Java pattern and its expected text: "hh" is the 12-hour clock, so 13:07 gives
	 * "01:07", and "E" is expected as the number 2, not a day name.
	 */
	static final String[][] CASES = { { "yyyy-MM-dd HH:mm:ss", "2024-03-05 13:07:09" }, { "yyyyMMdd", "20240305" },
			{ "hh:mm", "01:07" }, { "yy/MM", "24/03" }, { "E", "2" }, { "HH", "13" } };

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void formatsOnTheDatabase(boolean pg) throws Exception {
		String ds = pg ? "t1datepg" : "t1datemy";
		Properties p = new Properties();
		p.setProperty("url", pg ? "jdbc:postgresql://127.0.0.1:5432/test" : "jdbc:mysql://127.0.0.1:3306/test?permitMysqlScheme");
		p.setProperty("driverClassName", pg ? "org.postgresql.Driver" : "org.mariadb.jdbc.Driver");
		p.setProperty("username", pg ? "postgres" : "root");
		p.setProperty("password", "");
		ConnectionPoolFactory.addDataSource(ds, p);
		try (Connection c = ConnectionPoolFactory.getConnection(ds); Statement st = c.createStatement()) {
			DateFunc func = DateFunc.getDateFunc(ds);
			// A second call for the same source returns the same instance.
			assertThat(DateFunc.getDateFunc(ds)).isSameAs(func);
			for (String[] cs : CASES) {
				// The subquery aliased x supplies a column, so dateFormat gets a column
				// expression.
				String sql = "select " + func.dateFormat("x.ts", cs[0]) + " from (select timestamp '2024-03-05 13:07:09' as ts) x";
				try (ResultSet rs = st.executeQuery(sql)) {
					// The subquery always yields exactly one row, so the result of next() is not
					// checked.
					rs.next();
					assertThat(rs.getString(1)).as(sql).isEqualTo(cs[1]);
				}
			}
		} finally {
			ConnectionPoolFactory.removeDataSource(ds);
		}
		assertThatThrownBy(() -> DateFunc.getDateFunc("t1nods")).isInstanceOf(RuntimeException.class);
	}
}
