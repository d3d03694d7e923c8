/*
 * Immutable holder for an uploaded file's field name, file name, content type and bytes.
 */
package bee.tool.file;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * 上传的文件：文件名、表单字段名、内容类型与内容
 */
public class FileItem {
	private final String name;
	private final String fieldName;
	private final String contentType;
	private final byte[] content;

	public FileItem(String name, String contentType, byte[] content) {
		this(null, name, contentType, content);
	}

	public FileItem(String fieldName, String name, String contentType, byte[] content) {
		this.fieldName = fieldName;
		this.name = name;
		this.contentType = contentType;
		// Null content becomes an empty array, so getInputStream never wraps null.
		this.content = content == null ? new byte[0] : content;
	}

	public String getName() {
		return name;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getContentType() {
		return contentType;
	}

	public InputStream getInputStream() {
		// Each call returns a new stream at the first byte, so the content can be read repeatedly.
		return new ByteArrayInputStream(content);
	}
}
