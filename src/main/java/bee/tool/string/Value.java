/*
 * Picks values from varargs: toSingle returns the first value that Format.noEmpty accepts, and
 * min0 the smallest non-negative int, e.g. min0(-1, 5, 3) gives 3.
 */
package bee.tool.string;

/**
 * 取值工具（Tool.Value 与之为同一个类）
 */
public class Value {
	protected Value() {
	}

	/** 第一个非空值（null、空字符串、空集合为空）；都为空时返回 null */
	@SafeVarargs
	public static <T> T toSingle(T... values) {
		if (values == null) return null;
		for (T v : values) if (Format.noEmpty(v)) return v;
		return null;
	}

	/** 最小的非负值；都为负时返回 -1 */
	public static int min0(int... values) {
		int min = -1;
		for (int v : values) if (v >= 0 && (min < 0 || v < min)) min = v;
		return min;
	}
}
