/*
 * Checks the Result container and engine.util.Xml without touching a database. Result holds its
 * first value as data, keeps private entries and dictionaries apart from the rest, and turns rows
 * into tables. Xml turns maps, lists, sets, nulls and table objects into elements and attributes.
 */
package bee.cloud.engine.util;

import static org.junit.jupiter.api.Assertions.*;

import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.db.CommTable;
import bee.cloud.engine.db.annotation.TableName;
import bee.cloud.engine.db.core.Table;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Result: first value as data, private values, dictionaries hoisted to the root, rows as
 * tables; engine.util.Xml: maps, lists, sets, null values and table objects.
 */
@SpringBootTest(classes = bee.cloud.boot.BeeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
class ResultXmlTest {

	@TableName(name = "t2x_note")
	public static class Note extends Table {
		private String title;
		private Integer size;
	}

	@Test
	void resultContainer() {
		Result r = new Result();
		// The first value put in is read back under "data".
		r._put("rows", List.of(1, 2));
		r._put("other", "x");
		assertEquals(List.of(1, 2), r.get("data"));
		assertEquals("x", r.get("other"));
		// A value put with RESULT is hidden from containsKey but still returned by get.
		r.put("secret", "s", QEnum.QOut.RESULT);
		assertFalse(r.containsKey("secret"));
		assertTrue(r.isPrivate("secret"));
		assertEquals("s", r.get("secret"));
		// a child's dictionary moves to the root
		Result child = new Result();
		child.put("dict", new java.util.HashMap<>(Map.of("sex", Map.of("1", "M"))));
		Result mid = new Result();
		// The child joins mid after mid is already under r, yet its dictionary still ends up on r
		// and leaves the child.
		r.put("mid", mid);
		mid.put("child", child);
		assertFalse(child.containsKey("dict"));
		assertTrue(((Map<?, ?>) r.get("dict")).containsKey("sex"));

		CommTable row = new CommTable();
		row.put("name", "ann");
		// a password stays out of the row's JSON
		row.put("password", "pw");
		// toJson leaves out the password entry.
		assertFalse(row.toJson().has("password"));
		Result rows = new Result();
		rows._put("list", Arrays.asList(row));
		List<CommTable> tables = rows.getTables();
		assertEquals("ann", tables.get(0).getValue("name"));
	}

	@Test
	void xmlOfMapsListsSetsAndTables() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("id", 7);
		map.put("none", null);
		map.put("tags", List.of("a", Map.of("k", "v")));
		map.put("set", Set.of("only"));
		// Scalars become attributes, null an empty element, list members item elements, a map
		// inside a list attributes, and a set its text.
		Element root = Xml.instance("root").toXml(map).getRootElement();
		assertEquals("root", root.getName());
		assertEquals("7", root.attributeValue("id"));
		assertEquals("", root.element("none").getText());
		List<Element> items = root.element("tags").elements("item");
		assertEquals("a", items.get(0).getText());
		assertEquals("v", items.get(1).attributeValue("k"));
		assertEquals("only", root.element("set").getText());

		Note note = new Note();
		note.title = "hello";
		// Without a name the root is "content", and a table object becomes an element named for
		// its table, with its fields as attributes.
		Document doc = Xml.instance().toXml(note);
		Element tb = doc.getRootElement().element("t2x_note");
		assertEquals("content", doc.getRootElement().getName());
		assertEquals("hello", tb.attributeValue("title"));
	}
}
