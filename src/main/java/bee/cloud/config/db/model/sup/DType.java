package bee.cloud.config.db.model.sup;

import bee.tool.string.Format;

/**
 * Maps database column type names, as used by several SQL dialects, to the Java-side type keywords
 * used by the model layer.
 */
public class DType {

	/**
	 * Matching is case-insensitive. Empty or null input gives null, but any unrecognised type
	 * falls through to "string", so a new column type is silently read as text until a case is
	 * added.
	 */
	public static String toJType(String dtype) {
		if(Format.isEmpty(dtype)) {
			return null;
		}
		switch(dtype.toLowerCase()) {
			//整形
			case "integer":
			case "serial": // 1、2、4 字节有符号整数
			case "smallint": // 1、2、4 字节有符号整数
			case "int": // 1、2、4 字节有符号整数
			case "int2": // 1、2、4 字节有符号整数
			case "int4": // 1、2、4 字节有符号整数
				return "int";
			
			//长整型
			case "bigint": // 8 字节有符号整数
			case "bigserial": // 8 字节有符号整数
			case "int8":
				return "long";
			
			//单精度
			case "real": // 4 字节单精度浮点数
			case "float": // 4 字节单精度浮点数
			case "float4": // 4 字节单精度浮点数
				return "float";
			
			//双精度
			case "double": // 8 字节双精度浮点数
			case "float8":
			// numeric is mapped to double, not bigdecimal, so exact decimal precision is lost for
			// that type.
			case "numeric":
				return "double";
			//decimal，精确
			case "bigdecimal":
			case "decimal":
				return "bigdecimal";
			
			//布尔型
			case "bool": // 逻辑型(真/假)
				return "boolean";
			
			//字符串
			case "char": // 定长字符类型，不足用空格补至声明的长度
			case "varchar": //可变长度
			case "clob": // 字符大对象
			case "text":
			case "longvarchar":
				return "string";
			
			//bit
			case "bit":
			case "varbit": // 可变长位串
				return "bit";
			
			//日期
			case "date":
				return "date";
			case "time": // 一天中的时间
				return "time";
			//日期和时间
			case "datetime":
			case "timestamp":
				return "timestamp";
			case "timestamp without time zone":
			case "timestamp without timezone":
			case "timestamp with time zone":
			case "timestamp with timezone":
			case "timestamptz":
				return "timestamp";
			
			//二进制类型
			case "blob": // 二进制大对象
			case "binary": // 用来定义固定长度的二进制字节字符串
			case "varbinary": // 用来定义可变长度的二进制字节字符串
				return "byte[]";
			case "tinyblob":
				// The tinyblob and longblob keywords differ from plain "byte[]" and must match
				// whatever consumer reads them.
				return "ibyte[]";
			case "longblob":
				return "lbyte[]";
			case "longvarbinary":
				return "byte[]";
			
			//字节数组
			case "bytea":
				return "byte[]";
			
			//byte
			case "tinyint":
				return "byte";
		}
		return "string";
	}

	/**
	 * Like toJType(dtype), with the declared length deciding the width of number/numeric types
	 * (Oracle NUMBER(n)): up to 9 digits int, up to 18 long. An empty name gives "string".
	 */
	public static String toJType(String dtype, int length) {
		if(Format.isEmpty(dtype)) {
			return "string";
		}
		String name = dtype.toLowerCase();
		if(length > 0 && ("number".equals(name) || "numeric".equals(name))) {
			if(length <= 9) {
				return "int";
			}
			if(length <= 18) {
				return "long";
			}
		}
		if("number".equals(name)) {
			return "double";
		}
		return toJType(dtype);
	}

}
