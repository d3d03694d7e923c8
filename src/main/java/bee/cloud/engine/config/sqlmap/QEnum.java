/*
 * Maps loose configuration strings onto the sqlmap enums for operation kinds, HTTP methods, output
 * shapes, parameter sources and column types. Each lookup lowercases its input and matches it in a
 * switch. When nothing matches it falls back to a default constant, or to null in
 * HttpMethod.nameOf and QType.nameOfE. Func.methodOf and HttpMethod.funcOf convert between the two
 * enums, and QType's predicates group its constants into families.
 */
package bee.cloud.engine.config.sqlmap;

import bee.tool.string.Format;

public final class QEnum {

	public static enum Func{
		INSERT,UPDATE,DELETE,SELECT,QUERY,COUNT, AGGREGATE, ALL;
		/**
		 * Matching ignores case but not surrounding spaces, so " insert" gives QUERY. A blank
		 * input is replaced by "QUERY", which misses every case and also yields QUERY. "all" and
		 * "query" end the same way, so ALL is never returned here.
		 */
		public static Func nameOf(String s){
			s = Format.noEmpty(s)?s:QUERY.name();
			switch(s.toLowerCase()){
			case "insert":
				return INSERT;
			case "update":
				return UPDATE;
			case "delete":
				return DELETE;
			case "select":
				return SELECT;
			case "count":
				return COUNT;
			case "aggregate":
				return AGGREGATE;
			}
			return QUERY;
		}
		/**
		 * Unlike nameOf, the input is trimmed, so " Put " gives UPDATE. An unknown verb such as
		 * "patch", or a blank one, gives QUERY.
		 */
		public static Func methodOf(String method){
			method = Format.noEmpty(method)?method:QUERY.name();
			switch(method.trim().toLowerCase()) {
			case "get":
				return SELECT;
			case "post":
				return INSERT;
			case "put":
				return UPDATE;
			case "delete":
				return DELETE;
			}
			return QUERY;
		}
	}
	public static enum HttpMethod{
		/**
		 * Each value is a distinct power of two, so methods can be OR-ed into a mask; GET|POST is
		 * 1|4 = 5.
		 */
		GET(1),PUT(2),POST(4),DELETE(8);
		private int value = 1;
		HttpMethod(int value) {
			this.value = value;
		}
		public int value() {
			return value;
		}
		/**
		 * AGGREGATE has no case of its own and reaches default, so it maps to GET like the read
		 * kinds. A null func makes the enum switch throw NullPointerException.
		 */
		public static HttpMethod funcOf(Func func){
			switch(func) {
			case INSERT:
				return POST;
			case UPDATE:
				return PUT;
			case DELETE:
				return DELETE;
			case ALL:
			case QUERY:
			case COUNT:
			case SELECT:
				return GET;
			default:
				return GET;
			}
		}
		/**
		 * Blank input becomes GET, but an unrecognised name returns null, so callers must check
		 * the result. The input is not trimmed, so "get " also gives null.
		 */
		public static HttpMethod nameOf(String method){
			method = Format.noEmpty(method)?method:GET.name();
			switch(method.toLowerCase()) {
			case "get":
				return GET;
			case "post":
				return POST;
			case "put":
				return PUT;
			case "delete":
				return DELETE;
			}
			return null;
		}
	}

	public static enum QOut{LIST,MAP,NUMBER,LONG,RESULT;
		/**
		 * Every numeric Java type name collapses to LONG (a count, run by Sqlexe's Count) and
		 * "bean" shares MAP. Blank or unknown names give RESULT.
		 */
		public static QOut nameOf(String name){
			if(Format.isEmpty(name)) {
				return RESULT;
			}
			switch(name.toLowerCase()) {
			case "long":
			case "int":
			case "integer":
			case "float":
			case "double":
			case "number":
				return LONG;
			case "list":
				return LIST;
			case "bean":
			case "map":
				return MAP;
			}
			return RESULT;
		}
	}
	public static enum QPSrc{EMPTY,USER,SYS;
		/**
		 * The prefix symbols "@" and "$" select USER and SYS; anything else, including blank,
		 * gives EMPTY.
		 */
		public static QPSrc nameOf(String name){
			if(Format.isEmpty(name)) {
				return EMPTY;
			}
			switch(name.toLowerCase()) {
			case "@":
				return USER;
			case "$":
				return SYS;
			}
			return EMPTY;
		}
	}
	public static enum QType{A,O,I,L,F,N,C,S,SDE,SSE,B,D,E,
		SHORT,BIT,BYTE,BYTES,LBYTES,IBYTES,INTEGER,LONG,FLOAT,DOUBLE,BIGDECIMAL,CHARACTER,TEXT,BOOLEAN,JSON,TIME,YEAR,MONTH,DAY,QUARTER,WEEK,TIMESTAMP,DATE,FILE;
		/**
		 * Returns null for unknown names so isType can tell them apart, while a blank name counts
		 * as CHARACTER. Single-letter codes map onto the long constants, e.g. "e" gives BIGDECIMAL
		 * and "r" gives DAY. No letter constant and not TEXT is ever returned here, so these only
		 * arise through valueOf or direct reference.
		 */
		private static QType nameOfE(String name){
			if(Format.isEmpty(name)) {
				return CHARACTER;
			}
			switch(name.toLowerCase()) {
			case "java.lang.long":
			case "bigint":
			case "int8":
			case "l":
			case "long":
				return LONG;
			case "j":
			case "json":
				return JSON;
			case "java.lang.integer":
			case "int2":
			case "int4":
			case "i":
			case "int":
			case "integer":
			case "java.math.biginteger":
			case "smallint":
				return INTEGER;
			case "java.lang.double":
			case "n":
			case "number":
			case "double":
				return DOUBLE;
			case "java.lang.float":
			case "f":
			case "float":
				return FLOAT;
			case "java.lang.string":
			case "s":
			case "sde":
			case "sse":
			case "text":
			case "string":
			case "c":
			case "character":
				return CHARACTER;
			case "e":
			case "java.math.bigdecimal":
			case "decimal":
			case "bigdecimal":
				return BIGDECIMAL;
			case "lbyte[]":
			case "lbytes":
				return LBYTES;
			case "o":
			case "bytes":
			case "byte[]":
				return BYTES;
			case "b":
			case "boolean":
			case "java.lang.boolean":
				return BOOLEAN;
			case "java.lang.byte":
			case "byte":
			case "a":
				return BYTE;
			case "java.lang.short":
			case "short":
				return SHORT;
			case "d":
			case "java.sql.date":
			case "java.util.date":
			case "localdate":
			case "date":
				return DATE;
			case "t":
			case "java.util.timestamp":
			case "java.sql.timestamp":
			case "offsetdatetime":
			case "localdatetime":
			case "localtime":
			case "timestamp":
				return TIMESTAMP;
			case "y":
			case "year":
				return YEAR;
			case "m":
			case "month":
				return MONTH;
			case "r":
			case "day":
				return DAY;
			case "w":
			case "week":
				return WEEK;
			case "q":
			case "quarter":
				return QUARTER;
			case "now":
			case "time":
				return TIME;
			case "bit":
				return BIT;
			case "ibyte[]":
			case "ibytes":
				return IBYTES;
			}
			return null;
		}
		public boolean isBytes() {
			if(this.equals(BYTES) || this.equals(LBYTES) || this.equals(IBYTES) || this.equals(O)) {
				return true;
			}
			return false;
		}
		public boolean isDatetime() {
			// Only TIMESTAMP, DATE, TIME and D count; YEAR, MONTH, DAY, WEEK and QUARTER are
			// counted by isNumber instead.
			if(this.equals(TIMESTAMP) || this.equals(DATE) || TIME.equals(this) || D.equals(this)) {
				return true;
			}
			return false;
		}
		public boolean isBoolean() {
			if(this.equals(BOOLEAN) || this.equals(B)) {
				return true;
			}
			return false;
		}
		public static QType nameOf(String name){
			QType qtype = nameOfE(name);
			qtype = qtype==null?CHARACTER:qtype;
			return qtype;
		}
		/**
		 * True for a blank name too, since nameOfE maps blank to CHARACTER rather than null.
		 */
		public static boolean isType(String name){
			QType qtype = nameOfE(name);
			return qtype != null;
		}
		public String value() {
			// Lowercased constant name, e.g. BIGDECIMAL gives "bigdecimal", which nameOf maps back
			// to BIGDECIMAL. TEXT gives "text", which nameOf maps to CHARACTER instead.
			return name().toLowerCase();
		}
		public boolean isNumber() {
			if(INTEGER.equals(this) || LONG.equals(this) || SHORT.equals(this) || BYTE.equals(this) || FLOAT.equals(this) || DOUBLE.equals(this) || BIGDECIMAL.equals(this)
					|| YEAR.equals(this) || MONTH.equals(this) || DAY.equals(this) || WEEK.equals(this) || QUARTER.equals(this)
					|| I.equals(this) || F.equals(this) || N.equals(this) || L.equals(this) || E.equals(this)) {
				return true;
			}
			return false;
		}
		/**
		 * A narrower set than isNumber: BYTE and the calendar parts are left out and CHARACTER is
		 * added.
		 */
		public boolean isBase() {
			if(INTEGER.equals(this) || LONG.equals(this) || SHORT.equals(this) || FLOAT.equals(this) || DOUBLE.equals(this) || BIGDECIMAL.equals(this)
					|| CHARACTER.equals(this)) {
				return true;
			}
			return false;
		}
		public boolean isCharacter() {
			if(CHARACTER.equals(this) || TEXT.equals(this) || JSON.equals(this) || C.equals(this) || S.equals(this) || SDE.equals(this) || SSE.equals(this) ) {
				return true;
			}
			return false;
		}
	}
}
