/*
 * Manual load tests for the cache layer. testUcache, run from main, starts 100 threads that each
 * create 100 token-scoped UCache entries, 10,000 writes in all, logging existence, read-back
 * values and elapsed time. threadTest starts 100 Timers, each repeating every 3*60*1000 = 180000
 * ms, that set, expire, read and increment keys in one named group.
 */
package bee.cloud.cache;

import bee.tool.log.Log;

import java.util.Timer;
import java.util.TimerTask;

public class TestCache {
	
	
	static class UcacheThread implements Runnable{
		@Override
		public void run() {
			for(int i=0;i<100;i++){
				String tk = System.currentTimeMillis()+":"+i;
				UCache cache = UCache.instence(tk);
				cache.set(tk, tk);
				Log.info(tk+" is "+UCache.exists(tk));
				Log.info(tk+"="+cache.get(tk));
				// start here is the static field set when the class loads, not testUcache's local.
				Log.info("used:"+(System.currentTimeMillis()-start));
			}
		}
		
	};
	public static void testUcache() {
		Log.info("ok");
		long start = System.currentTimeMillis();
		for(int i=0;i<100;i++) {
			Thread t1 = new Thread(new UcacheThread());
			t1.start();
		}
		Log.info("ok:"+(System.currentTimeMillis()-start));
	}
	
	static final long start = System.currentTimeMillis();
	public static void threadTest() {
		Log.info("ok");
		Cache cache = CacheManage.getCache("kaoqin");
		cache.get("aa1");
		Log.info("sdf");
		Log.info(cache.get("incr"));
		// This local is what the TimerTask captures, so its times count from this call.
		long start = System.currentTimeMillis();
		for(int i=0;i<100;i++) {
			Timer t = new Timer();
			t.schedule(new TimerTask() {
				@Override
				public void run() {
					for(int i=0;i<100;i++){
						Cache cache = CacheManage.getCache("kaoqin");
						cache.set("aa"+i,i+"");
						cache.expire("aa"+i, 50000);
						Log.info("aa"+i+" is "+cache.exists("aa"+i));
						Log.info("aa"+i+"="+cache.get("aa"+i));
						Log.info(cache.incr("incr"));
						Log.info("used:"+(System.currentTimeMillis()-start));
					}
				}
			},0,3*60*1000);
			
		}
		Log.info("ok:"+(System.currentTimeMillis()-start));
	}

	public static void main(String[] args) {
		testUcache();
	}

}
