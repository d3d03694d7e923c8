/*
 * Prints the Tool.MD5 encoding of a fixed sample string.
 */
package bee.cloud.test;

import bee.tool.Tool;

public class TestMD5 {
	public static void main(String[] args) {
		String originString = "123456";
		String md5Str = Tool.MD5.encode(originString);
		System.out.println(md5Str);
	}
}
