/*
 * Number holding up to 64 bits together with the bit length it was written with. parseBit accepts
 * plain 0/1 text, b'…' literals, 0x hex and true/false, and toString pads the binary form back to
 * that length.
 */
package bee.lang;

/**
 * 位串值（数据库 BIT 类型）：文本为二进制位串，如 "1011"、"b'1011'"；也接受 0x 十六进制与 true/false
 */
public class Bit extends Number {
	private static final long serialVersionUID = 1L;
	private final long value;
	private final int length;

	public Bit(long value, int length) {
		this.value = value;
		this.length = length;
	}

	public static Bit parseBit(String text) {
		if (text == null) throw new NumberFormatException("null");
		String s = text.trim();
		// Example: "b'0101'" is unwrapped to "0101", parsed as 5 with length 4, and printed back
		// as "0101"; "0x0F" gives 15 with length 8, printed "00001111". An empty literal "b''"
		// fails as an illegal bit string. Equality and hash use only the value, not the length.
		if (s.matches("(?i)b'[01]*'")) s = s.substring(2, s.length() - 1);
		if ("true".equalsIgnoreCase(s)) return new Bit(1, 1);
		if ("false".equalsIgnoreCase(s)) return new Bit(0, 1);
		if (s.matches("(?i)0x[0-9a-f]+")) return new Bit(Long.parseUnsignedLong(s.substring(2), 16), (s.length() - 2) * 4);
		if (s.matches("[01]+")) return new Bit(Long.parseUnsignedLong(s, 2), s.length());
		throw new NumberFormatException("非法的位串：" + text);
	}

	public static Bit valueOf(String text) {
		return parseBit(text);
	}

	@Override
	public int intValue() {
		return (int) value;
	}

	@Override
	public long longValue() {
		return value;
	}

	@Override
	public float floatValue() {
		return value;
	}

	@Override
	public double doubleValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Bit && ((Bit) o).value == value;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(value);
	}

	/** 二进制位串 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(Long.toBinaryString(value));
		while (sb.length() < length) sb.insert(0, '0');
		return sb.toString();
	}
}
