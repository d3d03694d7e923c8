/*
 * Watches one directory with the default WatchService and passes create, modify and delete events
 * to a Listener from a background thread. Registration runs on the caller's thread: a missing
 * directory only logs a warning, and a registration failure is thrown. After that the thread owns
 * the service and loops until the key becomes invalid or the thread is interrupted.
 */
package bee.tool.file;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import bee.tool.err.BeeException;
import bee.tool.log.Log;

/**
 * 目录监控（WatchService）：目录下文件创建、修改、删除时回调监听器
 */
public class FileMonitor {
	public interface Listener {
		void onCreate(File file);

		void onChange(File file);

		void onDelete(File file);
	}

	/**
	 * 监控目录 dir（不含子目录），filter 为 null 时不过滤；在守护线程中运行
	 */
	public static void monitor(File dir, FileFilter filter, Listener listener) {
		if (dir == null || !dir.isDirectory()) {
			Log.warn("监控目录[{}]不存在", dir);
			return;
		}
		WatchService ws;
		try {
			ws = FileSystems.getDefault().newWatchService();
			dir.toPath().register(ws, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY,
					StandardWatchEventKinds.ENTRY_DELETE);
		} catch (IOException e) {
			throw new BeeException(e);
		}
		Thread t = new Thread(() -> {
			try {
				while (true) {
					WatchKey key = ws.take();
					for (WatchEvent<?> ev : key.pollEvents()) {
						// OVERFLOW means events were lost; those changes are not reported.
						if (ev.kind() == StandardWatchEventKinds.OVERFLOW) continue;
						// The event context is relative to the watched directory; for a delete,
						// the file is already gone when the filter sees it.
						File file = dir.toPath().resolve((Path) ev.context()).toFile();
						if (filter != null && !filter.accept(file)) continue;
						try {
							if (ev.kind() == StandardWatchEventKinds.ENTRY_CREATE) listener.onCreate(file);
							else if (ev.kind() == StandardWatchEventKinds.ENTRY_MODIFY) listener.onChange(file);
							else listener.onDelete(file);
						} catch (RuntimeException e) {
							// A failing callback is logged so that the loop keeps running for
							// later events.
							Log.error(e);
						}
					}
					// reset returns false once the directory can no longer be watched, for example
					// after it is deleted, and this ends the thread.
					if (!key.reset()) break;
				}
			} catch (InterruptedException | ClosedWatchServiceException e) {
				Thread.currentThread().interrupt();
			}
		}, "file-monitor-" + dir.getName());
		// As a daemon, the thread does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}
}
