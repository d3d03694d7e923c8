/*
 * Unchecked exception whose message comes from a template or an error code, and which carries that
 * code and any SQLState from a wrapped exception.
 */
package bee.tool.err;

import java.sql.SQLException;

import bee.tool.log.Log;

/**
 * 非受检业务异常：消息支持 %s 与 {} 占位符；数字代码的消息取自 BeeCode；包装 SQLException 时保留 SQLState
 */
public class BeeException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final int code;
	private final String state;

	public BeeException(String msg, Object... args) {
		// A trailing Throwable is both a format argument and the cause: ("read [{}] failed", path,
		// ioe) gives "read [path] failed" with cause ioe, because Log.format ignores extra
		// arguments.
		super(Log.format(msg, args), cause(args));
		this.code = 0;
		this.state = null;
	}

	public BeeException(int code, Object... args) {
		super(BeeCode.message(code, args), cause(args));
		this.code = code;
		this.state = null;
	}

	public BeeException(Throwable e) {
		super(e == null ? null : e.getMessage(), e);
		this.code = 0;
		// The SQLState carries over from a wrapped SQLException or BeeException, but the code
		// stays 0 here.
		this.state = e instanceof SQLException ? ((SQLException) e).getSQLState()
				: e instanceof BeeException ? ((BeeException) e).getState() : null;
	}

	private static Throwable cause(Object[] args) {
		return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
				? (Throwable) args[args.length - 1] : null;
	}

	/** 错误代码（非代码构造时为0） */
	public int getCode() {
		return code;
	}

	/** 被包装 SQLException 的 SQLState */
	public String getState() {
		return state;
	}
}
