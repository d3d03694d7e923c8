/*
 * Exercises QTool's static helpers: reversible string encryption, default values resolved against
 * a RequestParam, string-to-type conversion, and field lists parsed against the demo table of the
 * sample sqlmap.
 */
package bee.cloud.engine.config.sqlmap;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import bee.cloud.core.db.RequestParam;
import bee.tool.string.MD5;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import java.math.BigDecimal;
import java.util.Map;

/**
 * QTool string encryption, default values and field lists (on the sample sqlmap's t_demo table).
 */
@SpringBootTest(classes = bee.cloud.boot.BeeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
class QToolTest {

	@Test
	void sencSdec() {
		String plain = "13800138000 t1 文本";
		String enc = QTool.senc(plain);
		// The encrypted form is recognised and hides the phone number, and sdec restores the text
		// with its Chinese part; plain text is not recognised and sdec on it throws.
		assertThat(QTool.isSed(enc)).isTrue();
		assertThat(enc).doesNotContain("13800138000");
		assertThat(QTool.sdec(enc)).isEqualTo(plain);
		assertThat(QTool.isSed("plain")).isFalse();
		assertThatThrownBy(() -> QTool.sdec("plain")).isInstanceOf(RuntimeException.class);
	}

	@Test
	void defaults() {
		RequestParam rp = RequestParam.from("{\"pwd\":\"abc\",\"name\":\"n1\"}");
		rp.header.put("org", "o7");
		// With md5 the default is the hash of the field's own value; for an absent field it throws
		// rather than hashing nothing.
		assertThat(QTool.getDefval(rp, "pwd", QEnum.QType.CHARACTER, "md5")).isEqualTo(MD5.encode("abc"));
		assertThatThrownBy(() -> QTool.getDefval(rp, "none", QEnum.QType.CHARACTER, "md5")).isInstanceOf(RuntimeException.class);
		assertThat(QTool.isSed(QTool.getDefval(rp, "pwd", QEnum.QType.CHARACTER, "sed").toString())).isTrue();
		// A field present in the param keeps its value and the default x is ignored; for absent
		// fields the default is used as written, with {org} from the header and {name} from the
		// body.
		assertThat(QTool.getDefval(rp, "name", QEnum.QType.CHARACTER, "x")).isEqualTo("n1");
		assertThat(QTool.getDefval(rp, "status", QEnum.QType.INTEGER, "0")).isEqualTo("0");
		assertThat(QTool.getDefval(rp, "code", QEnum.QType.CHARACTER, "{org}-{name}")).isEqualTo("o7-n1");
		assertThat(QTool.getDefval(rp, "id", QEnum.QType.CHARACTER, "uuid").toString()).hasSizeGreaterThan(30);
		// The time default yields a Long only once the method is POST.
		assertThat(QTool.getDefval(rp, "ct", QEnum.QType.LONG, "time")).isNotInstanceOf(Long.class);
		rp.setMethod("POST");
		assertThat(QTool.getDefval(rp, "ct", QEnum.QType.LONG, "time")).isInstanceOf(Long.class);
	}

	@Test
	void toValue() {
		assertThat(QTool.toValue("5", QEnum.QType.INTEGER)).isEqualTo(5);
		assertThat(QTool.toValue("5", QEnum.QType.LONG)).isEqualTo(5L);
		assertThat(QTool.toValue("1.5", QEnum.QType.BIGDECIMAL)).isEqualTo(new BigDecimal("1.5"));
		assertThat(QTool.toValue("true", QEnum.QType.BOOLEAN)).isEqualTo(true);
		assertThat(QTool.toValue(" a ", QEnum.QType.CHARACTER)).isEqualTo("a");
		// YEAR takes the year from a datetime string; an empty string comes back unchanged.
		assertThat(QTool.toValue("2024-03-05 13:07:09", QEnum.QType.YEAR)).isEqualTo(2024);
		assertThat(QTool.toValue("", QEnum.QType.INTEGER)).isEqualTo("");
	}

	@Test
	void fieldLists() {
		QTable demo = QConfig.getQTable("demo");
		Map<String, QTool.OField> fs = QTool.toFields("name,status", demo);
		// The main table's fields sit under the null key, and the key a.demo_id is added though
		// not asked for. A trailing minus excludes status, leaving name and create_time plus the
		// key.
		assertThat(fs.get(null).getFields().split(",")).containsExactlyInAnyOrder("a.name", "a.status", "a.demo_id");
		fs = QTool.toFields("status-", demo);
		assertThat(fs.get(null).getFields().split(",")).containsExactlyInAnyOrder("a.name", "a.create_time", "a.demo_id");
	}
}
