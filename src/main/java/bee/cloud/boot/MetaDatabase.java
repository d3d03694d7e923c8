/*
 * Runs once at startup to create missing PostgreSQL databases. createMissing picks the sources
 * whose url matches PG_URL, and create checks pg_database first. The setup script runs only right
 * after a database was created here, so an existing database is never re-scripted. Every failure
 * is logged rather than thrown, so startup continues.
 */
package bee.cloud.boot;

import bee.tool.Tool;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 创建缺失的数据库: for each PostgreSQL source of the meta folder's dbconfig.yml whose database does not
 * exist yet, creates it through the server's "postgres" database and runs &lt;meta&gt;/&lt;source name&gt;.sql
 * (the tables it needs) in it.
 */
final class MetaDatabase {

	/** jdbc:postgresql://host[:port]/database[?params] **/
	private static final Pattern PG_URL = Pattern.compile("(jdbc:postgresql://[^/]*/)([^?]+)(.*)");

	/**
	 * Holds only static methods; it is never instantiated.
	 */
	private MetaDatabase() {
	}

	static void createMissing() {
		File file = new File(Tool.Path.getMetaPath(), "dbconfig.yml");
		if (!file.exists()) {
			return;
		}
		JsonNode dss = Tool.Json.yamlToJson(file).get("datasources");
		if (dss == null) {
			return;
		}
		Iterator<Map.Entry<String, JsonNode>> it = dss.fields();
		while (it.hasNext()) {
			Map.Entry<String, JsonNode> ds = it.next();
			JsonNode url = ds.getValue().get("url");
			// Sources with no url or a non-PostgreSQL url are skipped; a missing username or
			// password is passed as null.
			Matcher m = url == null ? null : PG_URL.matcher(url.asText().trim());
			if (m != null && m.matches()) {
				create(ds.getKey(), m, ds.getValue().path("username").asText(null), ds.getValue().path("password").asText(null));
			}
		}
	}

	private static void create(String dsName, Matcher url, String user, String password) {
		String dbName = url.group(2);
		try (Connection conn = DriverManager.getConnection(url.group(1) + "postgres" + url.group(3), user, password)) {
			try (PreparedStatement ps = conn.prepareStatement("select 1 from pg_database where datname = ?")) {
				ps.setString(1, dbName);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						// The database already exists, so neither creation nor the script runs.
						return;
					}
				}
			}
			try (Statement st = conn.createStatement()) {
				// The name is quoted, with inner double quotes doubled, so it stays one identifier
				// and keeps its case.
				st.execute("CREATE DATABASE \"" + dbName.replace("\"", "\"\"") + "\"");
			}
			Tool.Log.info("已创建数据库{}", dbName);
		} catch (Exception e) {
			Tool.Log.error("检查数据库{}失败：{}", dbName, e.getMessage());
			// When the check or the creation fails, the script is not attempted.
			return;
		}
		File sql = new File(Tool.Path.getMetaPath(), dsName + ".sql");
		if (!sql.exists()) {
			return;
		}
		// group(0) is the full original url, so the script runs inside the new database itself.
		try (Connection conn = DriverManager.getConnection(url.group(0), user, password); Statement st = conn.createStatement()) {
			// The whole file is sent as one statement string in a single execute call.
			st.execute(new String(Files.readAllBytes(sql.toPath()), StandardCharsets.UTF_8));
			Tool.Log.info("已在{}中执行{}", dbName, sql.getName());
		} catch (Exception e) {
			Tool.Log.error("执行{}失败：{}", sql.getName(), e.getMessage());
		}
	}
}
