/*
 * Evaluates one expression string by recursive descent, with each operator level a method that
 * calls the next tighter one: or, and, not, cmp, sum, term, unary, then primary. A fresh instance
 * is made per evaluation, holding the text, the optional variables and the cursor p that every
 * step advances. Values flow between levels as Double, Boolean or String, and the helpers at the
 * bottom convert them for arithmetic, comparison and truth tests. eval runs the top level and then
 * requires the cursor to have reached the end of the text.
 */
package bee.tool;

import java.util.Map;

import bee.tool.err.BeeException;

/**
 * 表达式计算（Tool.Calc 与之为同一个类）：
 * 算术 + - * / % 与括号；比较 == = != <> > >= < <=；逻辑 && || ! 及 and/or/not；
 * 字面量：数字、'字符串'、"字符串"、true/false/null；其他单词取变量值（calculate）或按字符串处理。
 * 比较两侧缺失（参数替换为空）时按空字符串处理。
 */
public class Calc {
	private final String s;
	private final Map<String, Double> vars;
	/**
	 * Index of the next unread character; whitespace is skipped lazily by each step before it
	 * looks.
	 */
	private int p;

	protected Calc() {
		this(null, null);
	}

	private Calc(String expr, Map<String, Double> vars) {
		this.s = expr;
		this.vars = vars;
	}

	/** 计算条件表达式的真假；空表达式为真 */
	public static boolean execute(String expression) {
		if (expression == null || expression.trim().isEmpty()) return true;
		return truth(eval(expression, null));
	}

	/** 计算算术表达式并取整 */
	public static int toInt(String expression) {
		Object v = eval(expression, null);
		// intValue truncates toward zero, so "7/2" gives 3 and "-7/2" gives -3; a comparison
		// yields a Boolean and is rejected here.
		if (!(v instanceof Double)) throw new BeeException("表达式[{}]不是数值", expression);
		return ((Double) v).intValue();
	}

	/** 带变量的算术计算 */
	public static Double calculate(String expression, Map<String, Double> variables) {
		Object v = eval(expression, variables);
		// Boolean results become 1.0 or 0.0, so "a > b" with a=3, b=2 returns 1.0; string results
		// are rejected.
		if (v instanceof Boolean) return (Boolean) v ? 1d : 0d;
		if (!(v instanceof Double)) throw new BeeException("表达式[{}]不是数值", expression);
		return (Double) v;
	}

	/** 参数值作为一个字面量写入表达式：数值原样，其他加单引号 */
	public static String literal(Object value) {
		String v = String.valueOf(value);
		// Only an optional minus, digits and an optional fraction stay bare, so "1e5" and ".5" are
		// quoted; a quote is doubled, so O'Brien becomes 'O''Brien', which primary reads back as
		// one string.
		return v.matches("-?\\d+(\\.\\d+)?") ? v : "'" + v.replace("'", "''") + "'";
	}

	private static Object eval(String expr, Map<String, Double> vars) {
		Calc c = new Calc(expr, vars);
		Object v = c.or();
		c.ws();
		// Trailing text means the grammar stopped early, e.g. "1 2" stops after "1" and reports
		// position 2.
		if (c.p < c.s.length()) throw new BeeException("表达式[{}]在位置{}处有多余内容", expr, c.p);
		return v;
	}

	private Object or() {
		Object v = and();
		while (eat("||") || word("or")) {
			Object r = and();
			// The right side is parsed and evaluated before the test, since the cursor must pass
			// it anyway; one operand alone passes through with its own type.
			v = truth(v) || truth(r);
		}
		return v;
	}

	private Object and() {
		Object v = not();
		while (eat("&&") || word("and")) {
			Object r = not();
			v = truth(v) && truth(r);
		}
		return v;
	}

	private Object not() {
		ws();
		// A '!' that begins "!=" is left for cmp, where the missing left side becomes ""; word
		// needs a boundary, so "nothing" stays a plain word.
		if ((peek('!') && !s.startsWith("!=", p) && eat("!")) || word("not")) return !truth(not());
		return cmp();
	}

	private Object cmp() {
		// A missing left side counts as "", so "== x" compares "" with "x"; the same holds on the
		// right before ')', '&', '|' or the end.
		Object l = atEnd() || compareOp(false) != null ? "" : sum();
		String op = compareOp(true);
		if (op == null) return l;
		Object r = atEnd() || peek(')') || peek('&') || peek('|') ? "" : sum();
		int c = compare(l, r);
		switch (op) {
		case "==": case "=": return c == 0;
		case "!=": case "<>": return c != 0;
		case ">": return c > 0;
		case ">=": return c >= 0;
		case "<": return c < 0;
		default: return c <= 0;
		}
	}

	private String compareOp(boolean consume) {
		ws();
		// Two-character operators come first so ">=" is not read as ">" followed by "=".
		for (String op : new String[] { "==", "!=", "<>", ">=", "<=", "=", ">", "<" }) {
			if (s.startsWith(op, p)) {
				if (consume) p += op.length();
				return op;
			}
		}
		return null;
	}

	private Object sum() {
		Object v = term();
		while (true) {
			ws();
			if (peek('+')) {
				p++;
				Object r = term();
				// Adds only when both sides are Double, otherwise concatenates: '2' + 1 gives
				// "21", 1 + 2 gives 3.0.
				v = v instanceof Double && r instanceof Double ? (Double) v + (Double) r : str(v) + str(r);
			} else if (peek('-')) {
				p++;
				// Subtraction is always numeric; '5' - 2 gives 3.0 because num parses numeric
				// text.
				v = num(v) - num(term());
			} else return v;
		}
	}

	private Object term() {
		Object v = unary();
		while (true) {
			ws();
			// Double arithmetic: division by zero yields infinity or NaN rather than an exception.
			if (peek('*')) { p++; v = num(v) * num(unary()); }
			else if (peek('/')) { p++; v = num(v) / num(unary()); }
			else if (peek('%')) { p++; v = num(v) % num(unary()); }
			else return v;
		}
	}

	private Object unary() {
		ws();
		// Recursion allows "--3"; the sign binds tighter than '*', so "-2*3" is (-2)*3.
		if (peek('-')) { p++; return -num(unary()); }
		if (peek('+')) { p++; return num(unary()); }
		return primary();
	}

	private Object primary() {
		ws();
		if (atEnd()) throw new BeeException("表达式[{}]不完整", s);
		char c = s.charAt(p);
		if (c == '(') {
			p++;
			Object v = or();
			if (!eat(")")) throw new BeeException("表达式[{}]缺少右括号", s);
			return v;
		}
		if (c == '\'' || c == '"') {
			StringBuilder v = new StringBuilder();
			int end = s.indexOf(c, p + 1);
			// 字符串中连写两个引号表示引号本身
			while (end >= 0 && end + 1 < s.length() && s.charAt(end + 1) == c) {
				v.append(s, p + 1, end + 1);
				p = end + 1;
				end = s.indexOf(c, p + 1);
			}
			if (end < 0) throw new BeeException("表达式[{}]字符串未结束", s);
			v.append(s, p + 1, end);
			p = end + 1;
			return v.toString();
		}
		int start = p;
		if (Character.isDigit(c) || c == '.') {
			while (p < s.length() && (Character.isDigit(s.charAt(p)) || s.charAt(p) == '.')) p++;
			// Digits followed by a word character are rescanned as a word, so "12ab" becomes the
			// text "12ab".
			if (p >= s.length() || !isWordChar(s.charAt(p))) return Double.valueOf(s.substring(start, p));
		}
		while (p < s.length() && isWordChar(s.charAt(p))) p++;
		if (p == start) throw new BeeException("表达式[{}]在位置{}处无法识别", s, p);
		String w = s.substring(start, p);
		if ("true".equalsIgnoreCase(w)) return Boolean.TRUE;
		if ("false".equalsIgnoreCase(w)) return Boolean.FALSE;
		// null reads as "", which is false and equals ''.
		if ("null".equalsIgnoreCase(w)) return "";
		if (vars != null && vars.containsKey(w)) return vars.get(w);
		// An unknown word is its own text, so "abc == abc" is true.
		return w;
	}

	private static boolean isWordChar(char c) {
		// '.', '$', '@' and ':' join words, so "a.b" and ":p" are single words.
		return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$' || c == '@' || c == ':';
	}

	private static int compare(Object l, Object r) {
		Double a = toDouble(l), b = toDouble(r);
		// Numeric when both sides parse: "10" > "9"; otherwise text order, so "abc" < "abd".
		if (a != null && b != null) return Double.compare(a, b);
		return str(l).compareTo(str(r));
	}

	private static Double toDouble(Object o) {
		if (o instanceof Double) return (Double) o;
		if (o instanceof Boolean) return null;
		try {
			// Text is trimmed first, so " 7 " is 7; Boolean never counts as a number.
			return Double.valueOf(o.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static double num(Object o) {
		Double d = toDouble(o);
		if (d == null) throw new BeeException("[{}]不是数值", o);
		return d;
	}

	private static String str(Object o) {
		// Whole doubles print without ".0", so 'x' + 3 gives "x3"; infinities keep String.valueOf.
		if (o instanceof Double && ((Double) o) == Math.rint((Double) o) && !Double.isInfinite((Double) o))
			return Long.toString(((Double) o).longValue());
		return String.valueOf(o);
	}

	private static boolean truth(Object v) {
		if (v instanceof Boolean) return (Boolean) v;
		if (v instanceof Double) return (Double) v != 0;
		String t = str(v).trim();
		// Text is false only when blank, "0" or "false" in any case; 'no' is true.
		return !t.isEmpty() && !"false".equalsIgnoreCase(t) && !"0".equals(t);
	}

	private void ws() {
		while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++;
	}

	private boolean atEnd() {
		ws();
		return p >= s.length();
	}

	private boolean peek(char c) {
		return p < s.length() && s.charAt(p) == c;
	}

	private boolean eat(String t) {
		ws();
		if (s.startsWith(t, p)) {
			p += t.length();
			return true;
		}
		return false;
	}

	/** 关键字（后面不能紧跟单词字符） */
	private boolean word(String w) {
		ws();
		int e = p + w.length();
		// Case-insensitive and needs a boundary, so "AND" matches but "order" is not "or".
		if (s.regionMatches(true, p, w, 0, w.length()) && (e >= s.length() || !isWordChar(s.charAt(e)))) {
			p = e;
			return true;
		}
		return false;
	}
}
