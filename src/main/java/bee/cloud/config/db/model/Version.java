/*
 * Keeps a process-wide configuration version backed by a counter under one cache key, advancing
 * that counter when a caller presents the version already held.
 */
package bee.cloud.config.db.model;

import bee.cloud.cache.Cache;
import bee.cloud.cache.CacheManage;
import bee.tool.string.Format;

/**
 * 版本管理
 * 
 */
public final class Version {

    private static final String _VERSION_KEY = "version:cfg";

    private Version() {
    }

    private static int curver = 0;

    /**
     * 获取版本号
     * 
     * @param oversion 实体传递的版本号
     * @return 当前版本号
     */
    public final static int version(final int oversion) {
        synchronized (Version.class) {
            if (Version.curver == 0) {
                // Zero marks the value as not yet loaded, so it is read again on any call while it
                // stays zero.
                Version.curver = Format.strToInt(CacheManage.getCache().get(_VERSION_KEY));
            }
            if (oversion == Version.curver) {
                Cache c = CacheManage.getCache();
                // Example: with curver 5, oversion 5 makes incr store 6, and 6 is returned;
                // oversion 3 returns 5 unchanged.
                Version.curver = (int) c.incr(_VERSION_KEY);
            }
            return Version.curver;
        }
    }

}
