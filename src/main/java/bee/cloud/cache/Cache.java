package bee.cloud.cache;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <B>缓存接口，定义的与缓存交互的方法均是key,value形式的，使用序列化方式实现 <B>
 *
 **/
public interface Cache {
	static final String CACHE = "cache";
	/**
	 * 用户缓存
	 */
	static final String USERCACHE = "user";
	/**
	 * 公共缓存
	 */
	static final String PUBLICCACHE = "public";
	
	/**
	 * Separator placed between the parts of a composed cache key.
	 */
	static final String KEY_SPLIT = ":";
	static final String KEY_TABLENAME = "_tablename";
	static final String KEY_DSNAME= "_dsname";
	static final String KEY_TYPE = "_type";
	static final String KEY_PKNAME = "_pk";
	/**
	 * Format for a table row key built from three parts joined by ":". For example, "a", "b" and
	 * "c" give "a:b:c".
	 */
	static final String KEY_TABLEKEY = "%s"+KEY_SPLIT+"%s"+KEY_SPLIT+"%s";
	/**
	 * Format for the last-update key built from two parts. For example, "a" and "b" give
	 * "a:b:lastupdate".
	 */
	static final String KEY_LASTUPDATE = "%s"+KEY_SPLIT+"%s"+KEY_SPLIT+"lastupdate";
	static final String KEY_TABLE_CLASS = "_class";

	/**
	 * CacheManage falls back to a local in-memory cache when this returns false, unless server
	 * cache mode is enabled.
	 */
	boolean connected();

    String get(final String key);
    
    int getIndex();

    Map<String,String> gets(final Set<String> keys);

    Set<String> keys(final String pattern);

    /**
     * Pattern lookup by pages: one SCAN step from cursor, count keys at a time; the returned cursor is
     * 0 when the walk is over.
     */
    Scan<Set<String>> keys(final String pattern, long cursor, int count);

    /**
     * Reads the fields of a hash by pages, from cursor, count fields at a time.
     */
    Scan<Map<String,String>> hgets(final String key, long cursor, int count);

    /**
     * Same as hgets(key, cursor, count), keeping only the fields whose name or value holds keyword.
     */
    Scan<Map<String,String>> hgets(final String key, String keyword, long cursor, int count);

    /**
     * Type of the value stored at key: string, hash, list, set, zset or none.
     */
    String type(final String key);

    /**
     * Seconds left before key expires: -1 without expiry, -2 when the key does not exist.
     */
    long ttl(final String key);
    
    int count(final String pattern);
    
    void set(final String key,final String value);

    /**
     * Sets the value together with an expiry time.
     */
    void set(final String key,final String value,long time);

    void del(final String... key);

    void del(final Set<String> key);

    /**
     * Deletes every key matching the pattern, whereas del takes exact keys.
     */
    void dels(final String pattern);

    boolean exists(final String key);

    void expire(final String key, final long time);
    
    void expire(final String key, final Date date);
    
    /**
     * Removes any expiry so the key stays until it is deleted.
     */
    void persist(final String key);

    /**
     * Increments by one and returns the new value.
     */
    long incr(final String key);

    long incr(final String key, final long val);

    Set<String> hkeys(final String key);

    boolean hexists(final String key,final String field);

    Map<String,String> hgetAll(final String key);

    <T> T hgetTable(final String key);

    <T> T hgetTable(final String key,Class<T> clazz);

    String hget(final String key,final String field);
    
    Map<String,String> hgets(final String key,final String... field);

    Map<String, Map<String, String>> hgets(final Set<String> keys,final String... field);

    Map<String,String> hgets(final String key, final Set<String> field);

    Map<String, Map<String, String>> hgets(final Set<String> keys, final Set<String> field);

    void hset(final String key,final Map<String,String> map);

    <T> void hset(final String key,final T obj);

    <T> void hset(final T obj);

    <T> String getCacheKey(final T obj);

    <T> String getCacheKeyPrefix(final Class<T> clazz);

    /**
     * Builds the key prefix from a table name and a primary key name, without needing an object.
     */
    String getCacheKeyPrefix(final String tablename, final String pk);

    void hset(final String key,final String filed, final String value);

    /**
     * Sets several fields at once, given as field, value, field, value...
     */
    void hset(final String key, final String... fields_values);

    void hdel(final String key,final String... field);

    void hdel(final String key, final Set<String> fields);

    /**
     * Adds value to a hash field and returns the field's new total.
     */
    long hincrBy(final String key,final String filed, final long value);
    
    long hincrBy(final String key, final String filed);
    
    long hlen(final String key);

    /**
     * Returns a list-backed queue. The no-argument form binds to no explicit key.
     */
    Stack getStack();

    Stack getStack(final String key);

    RSet getRSet(final String key);

    /**
     * Returns the sorted set stored at key.
     */
    ZSet getZSet(final String key);

    long llen(final String key);
    
    String lpop(final String key);

    long lpush(final String key,final String... strings);

    long lpush(final String key, final List<String> val);
   
    String rpop(final String key);
    
    long rpush(final String key,final String... strings);

    long rpush(final String key, final List<String> val);

	void close();

	void flush();
	
	/**
	 * Broadcasts a message to the subscribers of its channel.
	 */
	void publish(final MsgData message);
	
	/**
	 * Registers the listener for every channel given.
	 */
	void subscriber(final RMessageListener listener, final String... channels);

	/**
	 * Callback that receives each message published on a subscribed channel.
	 */
	interface RMessageListener {
		void onMessage(MsgData message);
	}

	/**
	 * One page of a cursor walk: the values read and the cursor to pass for the next page (0 when
	 * the walk is over).
	 */
	class Scan<T> {
		private long cursor;
		private T value;

		public long getCursor() {
			return cursor;
		}

		public void setCursor(long cursor) {
			this.cursor = cursor;
		}

		public T getValue() {
			return value;
		}

		public void setValue(T value) {
			this.value = value;
		}
	}

	/**
	 * 相当于一个不重复的list，排列的好像不是顺序
	 *
	 */
	interface RSet {
        /**
         * 添加成员到集合中
         * @param member
         */
		void add(String... member);

        /**
         * 将Set集合中的元素全部添加到Set中
         * @param member
         */
        void add(Set<String> member);

        /**
         * 移除集合中的元素
         * @param member
         */
        void rem(final String... member);

        /**
         * 移除Set中该集合中的元素
         * @param member
         */
        void rem(Set<String> member);

        /**
         * 获取集合中的所有数据
         * @return
         */
		Set<String> get();

        /**
         * 分页获取集合中的数据，从cursor开始每次约count个
         */
		Scan<Set<String>> get(long cursor, int count);

        /**
         * 分页获取集合中含有keyword的数据
         */
		Scan<Set<String>> get(String keyword, long cursor, int count);

        /**
         * 判断集合中是否含有member
         * @param member
         * @return
         */
		boolean has(final String member);

        /**
         * 获取该Set与key集合的差集
         * @param key
         * @return
         */
		Set<String> diff(final String key);

        /**
         * 获取该Set与keys集合的交集
         * @param keys
         * @return
         */
		Set<String> inter(final String... keys);

        /**
         * 获取该Set与keys集合的并集
         * @param keys
         * @return
         */
		Set<String> union(final String... keys);

        /**
         * 获取该Set与keys集合的并集
         * @param keys
         * @return
         */
		Set<String> union(final Set<String> keys);

        /**
         * 移除并获取该Set中的一个随机成员，移除的一次移除1个
         * @return
         */
		String pop();

        /**
         * 获取Set该集合所有成员个数
         * @return
         */
		long size();
	}

	/**
	 * 相当于一个队列，可以先进后出，先进先出
	 *
	 */
	interface Stack {

        /**
         * 将字符串插入到队列的头部
         * @param strings
         */
        void lpush(final String... strings);

        /**
         * 将字符串插入到队列的尾部
         * @param strings
         */
        void rpush(final String... strings);

        /**
         * 从队列头部移除栈顶的字符串，执行后该字符串则不存在
         * @return
         */
        String lpop();

        /**
         * 从队列尾部移除栈顶的字符串，执行后该字符串则不存在
         * @return
         */
        String rpop();

        /**
         * 从队列的头部移除count个数的字符串，并返回这些字符串的List集合
         * @param count
         * @return
         */
        List<String> lpop(int count);

        /**
         * 从队列尾部移除count个数的字符串，并返回这些字符串的List集合
         * @param count
         * @return
         */
        List<String> rpop(int count);

        /**
         * 获取队列的长度
         * @return
         */
        long llen();

        /**
         * 获取队列从start索引到end索引的数据
         * @param start
         * @param end
         *
         * @return 队列从start索引到end索引的数据
         */
        List<String> lrange(final long start, final long end);

        /**
         * 获取队列从start索引相反的-count的数据
         * @param count
         * @return
         */
        List<String> lrange(final long count);

        /**
         * 获取全部数据
         * @return
         */
        List<String> lrange();

        /**
         * 获取队列从start索引到end索引中含有keyword的数据
         */
        List<String> lrange(String keyword, long start, long end);

        /**
         * 获取队列中指定数据count的个数，计数开始从队列头部开始，计数一次。count>0 从头到尾计数；count<0从尾到头计数；count=0，全部计数
         * @param count
         * @param value
         * @return
         */
        long lrem(final long count, final String value);
        
        /**
         * Keeps only the elements from start to end and removes the rest.
         */
        void ltrim(final long start, final long end);
        
        /**
         * Reads the element at index without removing it.
         */
        public String lindex(final long index);
        
        /**
         * Overwrites the element at index.
         */
        void lset(final long index, final String value);
        
        /**
         * Moves the tail element of this queue to the head of dstKey and returns it.
         */
        public String rpoplpush(final String dstKey);
        
        /**
         * 将对象插入到队列的头部
         * @param obj
         */
        <T> void lpush(final T obj);

        /**
         * 将对象插入到队列的头部
         * @param list
         */
        <T> void lpush(final List<T> list);

        /**
         * 将对象插入到队列的尾部
         * @param obj
         */
        <T> void rpush(final T obj);

        /**
         * 将对象插入到队列的尾部
         * @param list
         */
        <T> void rpush(final List<T> list);

        /**
         * 获取队列从start索引到end索引的数据
         * @param start
         * @param end
         *
         * @return 队列从start索引到end索引的数据
         */
        <T> List<T> lrangeTB(final long start, final long end);

        /**
         * 获取队列从start索引到end索引的数据
         * @param start
         * @param end
         *
         * @return 队列从start索引到end索引的数据
         */
        <T> List<T> lrangeTB(final long start, final long end, Class<T> clazz);

        /**
         * 获取队列从start索引到-1的数据
         *
         * @return 队列从start索引到-1的数据
         */
        <T> List<T> lrangeTB(final long start);

        /**
         * 获取队列从start索引到-1的数据
         *
         * @return 队列从start索引到-1的数据
         */
        <T> List<T> lrangeTB(final long start, Class<T> clazz);

        /**
         * 获取队列从0索引到-1的数据
         *
         * @return 队列从0索引到-1的数据
         */
        <T> List<T> lrangeTB();

        /**
         * 获取队列从0索引到-1的数据
         *
         * @return 队列从0索引到-1的数据
         */
        <T> List<T> lrangeTB(Class<T> clazz);
	    /**
	     * 从队列头部移除栈顶的字符串，执行后该字符串则不存在
	     * @return
	     */
	    <T> T lpopTB();
	    /**
	     * 从队列头部移除栈顶的字符串，执行后该字符串则不存在
	     * @return
	     */
	    <T> T lpopTB(Class<T> clazz);
	    /**
	     * 从队列尾部移除栈顶的字符串，执行后该字符串则不存在
	     * @return
	     */
	    <T> T rpopTB();
	    /**
	     * 从队列尾部移除栈顶的字符串，执行后该字符串则不存在
	     * @return
	     */
	    <T> T rpopTB(Class<T> clazz);
	    /**
	     * 从队列的头部移除count个数的字符串，并返回这些字符串的List集合
	     * @param count
	     * @return
	     */
	    <T> List<T> lpopTB(int count);
	    /**
	     * 从队列的头部移除count个数的字符串，并返回这些字符串的List集合
	     * @param count
	     * @return
	     */
	    <T> List<T> lpopTB(int count, Class<T> clazz);
	    /**
	     * 从队列尾部移除count个数的字符串，并返回这些字符串的List集合
	     * @param count
	     * @return
	     */
	    <T> List<T> rpopTB(int count);
	    /**
	     * 从队列尾部移除count个数的字符串，并返回这些字符串的List集合
	     * @param count
	     * @return
	     */
	    <T> List<T> rpopTB(int count, Class<T> clazz);
    }

	/**
	 * 有序集合，成员按分值排序
	 *
	 */
	interface ZSet {

		/**
		 * 添加成员及其分值，返回新增的成员数
		 */
		long add(String member, double score);

		long add(Map<String, Double> scoreMembers);

		long rem(String... member);

		long rem(Set<String> member);

		/**
		 * 移除排名从start到stop的成员
		 */
		long remRangeByRank(long start, long stop);

		/**
		 * 移除分值在min与max之间的成员
		 */
		long remRangeByScore(double min, double max);

		/**
		 * 成员的分值加上increment，返回新的分值
		 */
		double incrby(String member, double increment);

		/**
		 * 成员按分值从小到大的排名（从0开始）
		 */
		long rank(String member);

		/**
		 * 成员按分值从大到小的排名（从0开始）
		 */
		long revrank(String member);

		Set<String> range(long start, long stop);

		Map<String, Double> rangeWithScores(long start, long stop);

		Map<String, Double> rangeWithScores(String keyword, long start, long stop);

		Set<String> revrange(long start, long stop);

		Map<String, Double> revrangeWithScores(long start, long stop);

		Set<String> rangeByScore(double min, double max);

		Set<String> rangeByScore(double min, double max, int offset, int count);

		Set<String> rangeByScore(String keyword, double min, double max, int offset, int count);

		Map<String, Double> rangeByScoreWithScores(double min, double max);

		Map<String, Double> rangeByScoreWithScores(double min, double max, int offset, int count);

		Map<String, Double> rangeByScoreWithScores(String keyword, double min, double max, int offset, int count);

		/**
		 * 成员个数
		 */
		long size();
	}
}
