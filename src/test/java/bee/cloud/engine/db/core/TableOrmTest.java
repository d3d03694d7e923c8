/*
 * Runs the table-class ORM against two PostgreSQL tables that are created for this class and
 * dropped after it. The nested classes User, Owner and Order map t2o_user and t2o_order. Each test
 * writes and reads through them and then checks the rows with raw SQL through T2Db.
 * ThreadMonitor.done on the current thread id closes the ORM's work inside the tests before raw
 * reads, and again after each test.
 */
package bee.cloud.engine.db.core;

import static org.junit.jupiter.api.Assertions.*;

import bee.cloud.core.Bee;
import bee.cloud.core.db.BusinessManage;
import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.db.T2Db;
import bee.cloud.engine.db.annotation.Children;
import bee.cloud.engine.db.annotation.Encrypt;
import bee.cloud.engine.db.annotation.Ignore;
import bee.cloud.engine.db.annotation.OutEncrypt;
import bee.cloud.engine.db.annotation.TableName;
import bee.cloud.engine.db.annotation.Tuomin;
import bee.tool.Tool;
import bee.tool.string.Security;
import bee.tool.task.ThreadMonitor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.boot.test.context.SpringBootTest;

import java.util.List;
import java.util.Map;

/**
 * Table-class ORM: @TableName class mapped from the table's DB metadata, insert/load/query/
 * count/update/delete, parent-children relation in load(); on output: @OutEncrypt, @Tuomin,
 * @Encrypt, @Ignore.
 */
@SpringBootTest(classes = bee.cloud.boot.BeeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TableOrmTest {

	/**
	 * orders has no annotation, yet crudOfTableClass expects load() to fill it with the user's two
	 * orders.
	 */
	@TableName(name = "t2o_user", datasource = "main")
	public static class User extends Table {
		private Long userId;
		private String name;
		/**
		 * With "3*4", outMap turns "13812345678" into "138****5678": the first 3 and the last 4
		 * characters are kept, and the 4 between them become stars.
		 */
		@Tuomin("3*4")
		private String mobile;
		/**
		 * outMap gives this value encrypted; the test decrypts it with the request's "token"
		 * header value.
		 */
		@OutEncrypt
		private String code;
		/**
		 * The column holds Tool.Encrypt.encode of the text, and a query hands back the plain text
		 * in this field.
		 */
		@Encrypt
		private String secret;
		/**
		 * outMap leaves this key out even when the column has a value.
		 */
		@Ignore
		private String note;
		private List<Order> orders;

		public Long getUserId() {
			return userId;
		}
	}

	/** the same table with its orders marked as children, with and without a name */
	@TableName(name = "t2o_user", datasource = "main")
	public static class Owner extends Table {
		private Long userId;
		@Children
		private List<Order> orders;
		@Children(name = "t2o_order")
		private List<Order> list;
	}

	@TableName(name = "t2o_order", datasource = "main")
	public static class Order extends Table {
		private Long orderId;
		private Long userId;
		private Integer amount;
	}

	/**
	 * t2o_order is dropped before t2o_user because its user_id references t2o_user.
	 */
	@BeforeAll
	void setUp() {
		T2Db.exec(T2Db.PG, "DROP TABLE IF EXISTS t2o_order", "DROP TABLE IF EXISTS t2o_user",
				"CREATE TABLE t2o_user (user_id bigserial PRIMARY KEY, name varchar(30), mobile varchar(20), code varchar(20), secret varchar(200), note varchar(20))",
				"CREATE TABLE t2o_order (order_id bigserial PRIMARY KEY, user_id bigint REFERENCES t2o_user(user_id), amount int)");
	}

	@AfterAll
	void tearDown() {
		T2Db.exec(T2Db.PG, "DROP TABLE IF EXISTS t2o_order", "DROP TABLE IF EXISTS t2o_user");
	}

	/**
	 * Reports the thread done after every test, so work a failed assertion left open does not
	 * carry into the next test.
	 */
	@AfterEach
	void done() {
		ThreadMonitor.done(Thread.currentThread().getId());
	}

	@Test
	void crudOfTableClass() {
		User u = new User();
		u.name = "ann";
		u.mobile = "13812345678";
		// insert() returns the generated key and also writes it into userId, as the next assertion
		// checks.
		Object id = u.insert();
		assertNotNull(id);
		assertEquals(((Number) id).longValue(), u.getUserId());
		for (int i = 1; i <= 2; i++) {
			Order o = new Order();
			o.userId = u.userId;
			o.amount = i * 10;
			o.insert();
		}
		// Closes the inserts before loading, so load() and the children it reads see both orders.
		ThreadMonitor.done(Thread.currentThread().getId());

		User l = new User();
		// setPK sets the key that load() looks up; load() returns true when the row is found.
		l.setPK(u.userId);
		assertTrue(l.load());
		assertEquals("ann", l.name);
		assertEquals(2, l.orders == null ? 0 : l.orders.size());
		assertEquals(u.userId, l.orders.get(0).userId);
		Owner w = new Owner();
		w.setPK(u.userId);
		assertTrue(w.load());
		assertEquals(2, w.orders.size());
		assertEquals(2, w.list.size());

		Order q = new Order();
		q.userId = u.userId;
		// userId is the only field set on q, and exactly the two orders of this user are expected
		// to match.
		assertEquals(2L, q.count());
		List<Order> orders = q.query();
		assertEquals(2, orders.size());
		assertTrue(orders.get(0) instanceof Order);

		l.name = "bob";
		// update("name") is given the column to write; the raw read below expects "bob".
		assertTrue(l.update("name"));
		Order d = orders.get(0);
		d.delete();
		// Closes the update and delete before checking them with raw SQL on another connection.
		ThreadMonitor.done(Thread.currentThread().getId());
		assertEquals("bob", T2Db.rows(T2Db.PG, "select name from t2o_user where user_id=" + u.userId).get(0).get("name"));
		assertEquals(1L, T2Db.count(T2Db.PG, "select count(*) from t2o_order"));
	}

	@Test
	void outputEncryptionAndMasking() {
		String plain = "s3cret";
		// The row is written directly with an encoded secret, so the ORM query has to decode it.
		T2Db.exec(T2Db.PG, "INSERT INTO t2o_user (name, mobile, code, secret, note) VALUES ('cy', '13812345678', 'C-1', '"
				+ Tool.Encrypt.encode(plain) + "', 'hidden')");
		RequestParam rp = new RequestParam();
		rp.header.put("token", "t2-token");
		// Puts a response context holding the token on the business manager; @OutEncrypt output is
		// later decrypted with that same token.
		BusinessManage.inst().setResponse(new Bee.Resreq(rp, null, null));
		User q = new User();
		q.name = "cy";
		User u = (User) q.<User>query().get(0);
		assertEquals(plain, u.secret);
		Map<String, Object> out = u.outMap();
		assertEquals("138****5678", out.get("mobile"));
		assertEquals("C-1", Security.decrypt(String.valueOf(out.get("code")), "t2-token"));
		assertFalse(out.containsKey("note"));
		assertEquals("cy", out.get("name"));
	}
}
