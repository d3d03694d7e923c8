package bee.cloud.core.db;

import java.io.Serializable;

/**
 * <p>Title: 远程传输数据</p>
 * A RequestParam as JSON bytes ({header, cookie, uri, query, original, root}), for calls between services.
 */
public class RmiData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The getter and setter hand over the same array without copying, so callers share it.
	 */
	private byte[] data;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
