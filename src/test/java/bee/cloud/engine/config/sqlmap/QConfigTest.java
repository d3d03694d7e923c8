/*
 * Loads an inline sqlmap once under the id t1qconfig and builds statements from it with
 * QConfig.build, passing an item id, an optional result key and JSON parameters. Each test
 * compares the produced SQL text, with whitespace collapsed, and the bound parameter list, or the
 * error that building raises. The same XML serves every test, and it is removed again after the
 * class.
 */
package bee.cloud.engine.config.sqlmap;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.VSql;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * QConfig.build of one sqlmap item: dynamic conditions, if/else, on, case, error results and the
 * parameter forms (types, defaults, like, arrays, raw text, paging).
 */
@SpringBootTest(classes = bee.cloud.boot.BeeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class QConfigTest {

	static final String ID = "t1qconfig";

	/**
	 * Items in this map: dyn for dynamic conditions and paging, two for keyed results with on and
	 * error, cs for case, arr for arrays and raw text, typed for a sized type, and topif, orc and
	 * ontext for if and isor at top level.
	 */
	static final String XML = "<sqlmap>"
			+ "<item id='dyn' out='list'><![CDATA[select a.* from t1_q a]]>"
			+ "<dynamic perpend='where'>"
			+ "<noempty property='name'>a.name like %#name#%</noempty>"
			+ "<if noempty='mobile' perpend='and'>a.mobile=#mobile#</if>"
			+ "<else perpend='and'>a.status=#status|I|1#</else>"
			+ "<equal property='kind' value='x,y' perpend='and'>a.kind=#kind#</equal>"
			+ "</dynamic>"
			+ "<![CDATA[order by a.id limit #pagesize# offset #pagesize#*(#pageno#-1)]]></item>"
			+ "<item id='two'>"
			+ "<result key='a' out='map' on='#n# rt 1'><![CDATA[select a.* from t1_q a where a.id=#n|L#]]></result>"
			+ "<result key='b' out='number'><![CDATA[select count(1) from t1_q a where a.s=#s|1#]]></result>"
			+ "<result key='c' type='error' on='#n# eq 0'>n #n# is zero</result>"
			+ "</item>"
			+ "<item id='cs' out='list'><case on='#t# eq 1'><![CDATA[select 1 from t1_a]]></case>"
			+ "<case on='#t# eq 2'><![CDATA[select 2 from t1_b]]></case><![CDATA[ where x=#t|I#]]></item>"
			+ "<item id='arr' out='list'><![CDATA[select $col$ from t1_q a where a.id=#ids[]#]]></item>"
			+ "<item id='typed' out='list'><![CDATA[select 1 from t1_q a where a.ref=#ref|C(20)#]]></item>"
			+ "<item id='topif' out='list'><![CDATA[select a.* from t1_q a where 1=1]]><if noempty='name'> and a.name=#name#</if></item>"
			+ "<item id='orc' out='list'><![CDATA[select 1 from t1_q a where 1=1]]><noempty property='p,q' isor='true'> and a.r=1</noempty></item>"
			+ "<item id='ontext' out='list'><![CDATA[select 1 from t1_q a where 1=1]]><if test=\"#name# == 'ann lee'\"> and a.k=1</if></item>"
			+ "</sqlmap>";

	@BeforeAll
	void load() throws Exception {
		// The per-class lifecycle lets this non-static method load the config once for all tests.
		QConfig.getInstance().initConfig(ID, "main", DocumentHelper.parseText(XML).getRootElement(), "t1qconfig", true);
	}

	@AfterAll
	void clear() {
		QConfig.clear(ID);
	}

	static RequestParam rp(String json) {
		return RequestParam.from(json);
	}

	@Test
	void dynamicConditionsAndPaging() {
		// name is wrapped as "%ab%" and bound; mobile is non-empty, so its if applies and the else
		// does not; kind "x" is in the list "x,y"; paging values are written into the text: limit
		// 5 offset 5*(3-1).
		VSql v = QConfig.build(ID, "dyn", null, rp("{\"name\":\"ab\",\"mobile\":\"139\",\"kind\":\"x\",\"pagesize\":5,\"pageno\":3}"));
		assertThat(v.getSql().toString().replaceAll("\\s+", " ").trim())
				.isEqualTo("select a.* from t1_q a where a.name like ? and a.mobile=? and a.kind=? order by a.id limit 5 offset 5*(3-1)");
		assertThat(v.getParams()).containsExactly("%ab%", "139", "x");
		// kind "z" is not in the list, mobile is empty so the else applies with its Integer
		// default 1, and paging falls back to size 20, page 1.
		v = QConfig.build(ID, "dyn", null, rp("{\"kind\":\"z\"}"));
		assertThat(v.getSql().toString().replaceAll("\\s+", " ").trim())
				.isEqualTo("select a.* from t1_q a where a.status=? order by a.id limit 20 offset 20*(1-1)");
		assertThat(v.getParams()).containsExactly(1);
		// isor: one non-empty property is enough, none leaves the text out
		assertThat(QConfig.build(ID, "orc", null, rp("{}")).getSql().toString().trim()).isEqualTo("select 1 from t1_q a where 1=1");
		assertThat(QConfig.build(ID, "orc", null, rp("{\"q\":\"x\"}")).getSql().toString().replaceAll("\\s+", " ").trim())
				.isEqualTo("select 1 from t1_q a where 1=1 and a.r=1");
	}

	@Test
	void resultsOnAndErrors() {
		// n=1 fails the on test, so no statement; n=2 builds and binds Long 2 from the L type.
		assertThat(QConfig.build(ID, "two", "a", rp("{\"n\":\"1\"}"))).isNull();
		VSql v = QConfig.build(ID, "two", "a", rp("{\"n\":\"2\"}"));
		assertThat(v.getParams()).containsExactly(2L);
		// With s absent and no type, the default binds as the text "1".
		v = QConfig.build(ID, "two", "b", rp("{}"));
		assertThat(v.getSql().toString()).contains("a.s=?");
		assertThat(v.getParams()).containsExactly("1");
		// Keys come back in the order they are declared.
		assertThat(QConfig.getResultKeys(ID, "two")).containsExactly("a", "b", "c");
		// The error text has #n# filled in; when on fails, nothing is built or thrown.
		assertThatThrownBy(() -> QConfig.build(ID, "two", "c", rp("{\"n\":\"0\"}"))).hasMessageContaining("n 0 is zero");
		assertThat(QConfig.build(ID, "two", "c", rp("{\"n\":\"3\"}"))).isNull();
		assertThatThrownBy(() -> QConfig.build(ID, "cs", null, rp("{}"))).hasMessageContaining("t");
		// A missing value for a C(20) parameter fails with code 100104.
		assertThatThrownBy(() -> QConfig.build(ID, "typed", null, rp("{}"))).hasFieldOrPropertyWithValue("code", 100104);
		assertThatThrownBy(() -> QConfig.build(ID, "nope", null, rp("{}"))).isInstanceOf(RuntimeException.class);
	}

	@Test
	void caseArrayAndRawText() {
		// t=2 chooses the second case, and the shared tail is appended to it.
		assertThat(QConfig.build(ID, "cs", null, rp("{\"t\":2}")).getSql().toString().replaceAll("\\s+", " ").trim())
				.isEqualTo("select 2 from t1_b where x=?");
		// $col$ is written in as text, and each array element gets its own placeholder.
		VSql v = QConfig.build(ID, "arr", null, rp("{\"col\":\"a.name\",\"ids\":[\"4\",\"5\"]}"));
		assertThat(v.getSql().toString().replaceAll("\\s+", " ").trim()).isEqualTo("select a.name from t1_q a where a.id in(?,?)");
		assertThat(v.getParams()).hasSize(2);
		// raw text takes names and numbers only
		assertThatThrownBy(() -> QConfig.build(ID, "arr", null, rp("{\"col\":\"O'Brien\",\"ids\":[1]}"))).hasMessageContaining("col");
		// a value with a space or a quote is one text in a test
		assertThat(QConfig.build(ID, "ontext", null, rp("{\"name\":\"ann lee\"}")).getSql().toString()).contains("a.k=1");
		assertThat(QConfig.build(ID, "ontext", null, rp("{\"name\":\"O'Brien\"}")).getSql().toString()).doesNotContain("a.k=1");
		v = QConfig.build(ID, "topif", null, rp("{\"name\":\"n\"}"));
		assertThat(v.getSql().toString().replaceAll("\\s+", " ").trim()).isEqualTo("select a.* from t1_q a where 1=1 and a.name=?");
	}
}
