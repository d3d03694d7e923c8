/*
 * Runs raw SQL from a VSql on the connection that Sqlexe supplies for the VSql's data source:
 * queries, single and batch inserts that return generated keys, updates, and bulk imports.
 * Parameters are bound by position through setStatement or batchStatement, which convert Boolean,
 * Bit and plain java.util.Date values before binding. When a query or insert fails because its
 * table is missing and the table is a split table, copyTable creates it from the base table's
 * structure and the statement is run once more. The write methods set sqlexe.isWrite to true;
 * update(List) does so only for a non-empty list.
 */
package bee.cloud.engine.db;

import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.db.pool.ConnectionPoolFactory;
import bee.cloud.engine.db.pool.DatabaseSqls;
import bee.lang.Bit;
import bee.tool.Tool;
import bee.tool.err.BeeException;
import bee.tool.log.Log;
import bee.tool.string.Format;

import com.alibaba.druid.util.JdbcUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 执行原生SQL语句 a.查询 b.新增 c.更新 d.导入
 * 
 */
public class Execute implements SqlMap.Commit {
	
	/**
	 * Supplies a connection for each data source name and holds the isWrite flag that the write
	 * methods raise.
	 */
	private Sqlexe sqlexe;
	
	/**
	 * Captures the first double-quoted span of a driver message, quotes included; findNoTableName
	 * uses it to name the missing table in warnings.
	 */
	private final static Pattern patternNoTable = Pattern.compile("\"(.*?)\"");//无表的正则
	
	/**
	 * Matches a single- or double-quoted token whose text ends in digits; group 1 is the prefix
	 * and group 2 the trailing digits, so 't_user12' gives t_user and 12.
	 */
	private final static Pattern patternNoSplitTable = Pattern.compile("[\"'](.*?)(\\d+)[\"']");//无分表的正则
	
	/**
	 * Matches integer expressions of the form (a-b)*c or c*(a-b), with optional whitespace around
	 * most tokens, such as "( 3 - 1 ) * 10" or "10*(3-1)".
	 */
	private final static Pattern patternLimit = Pattern.compile("\\((\\s+)?\\d+(\\s+)?-(\\s+)?\\d+(\\s+)?\\)(\\s+)?\\*(\\s+)?\\d+|\\d+(\\s+)?\\*(\\s+)?\\((\\s+)?\\d+(\\s+)?-(\\s+)?\\d+\\)");//Limit语句
	
	/**
	 * Connections are fetched from this Sqlexe on every call and are not closed by any method
	 * here.
	 */
	protected Execute(final Sqlexe sqlexe){
		this.sqlexe = sqlexe;
	}

	/**
	 * 批量处理SQL
	 * 
	 * @param st
	 * @param list
	 */
	private void batchStatement(PreparedStatement st, List<List<Object>> list) {
		try {
			for(int k = 0; k < list.size(); k++){
				List<Object> row = (List<Object>) list.get(k);
				for (int i = 1; i <= row.size(); i++) {
					Object o = row.get(i - 1);
					if (o == null) {
						st.setObject(i, o);
					} else if (o instanceof Boolean) {
						st.setBoolean(i, (boolean) o);
					} else if (o instanceof Bit) {
						st.setObject(i, ((Bit) o).intValue());
					} else if (Date.class.equals(o.getClass())) {
						st.setTimestamp(i, new java.sql.Timestamp(((Date) o).getTime()));
					} else {
						st.setObject(i, o);
					}
				}				
				st.addBatch();//批量处理

				// Sends the batch every 500 rows: with 1200 rows, sends follow rows 500 and 1000.
				if((k + 1) % 500 == 0){//满500条才执行
					st.executeBatch();
					st.clearBatch();
				}
			}

			// Sends the remainder, the last 200 rows in that example; when the size is a multiple
			// of 500, an empty list included, nothing is left to send.
			if(list.size() % 500 != 0){
				st.executeBatch();
				st.clearBatch();
			}
		} catch (SQLException e) {
			Log.error(e);
			throw new BeeException(e);
		}
	}
	
	/**
	 * 处理参数
	 * 
	 * @param st
	 * @param statement
	 */
	@SuppressWarnings("unchecked")
	private void setStatement(PreparedStatement st, Object... statement){
		// A VSql with null params arrives here as one null argument, and nothing is bound.
		if(statement.length ==1 && statement[0] == null){//单个null参数时不做设置
			return;
		}
		
		List<Object> list = null;
		// A lone List argument is unpacked so its elements become parameters 1..n; callers pass
		// vsql.getParams() or one batch row this way. Any other arguments are bound one per
		// position, with the same conversions as batchStatement.
		if(statement.length ==1 && (statement[0] instanceof List)){
			list = (List<Object>)statement[0];
		}

		try {	
			if(list != null){
				int l = list.size();
				for(int i = 0; i < l; i++){
					if(list.get(i) == null){
						st.setObject(i + 1, list.get(i));
					}else if(list.get(i) instanceof Boolean){
						st.setBoolean(i + 1, (Boolean) list.get(i));
					}else if(list.get(i) instanceof Bit){
						st.setObject(i + 1, ((Bit)list.get(i)).intValue());
					}else if(Date.class.equals(list.get(i).getClass())){
						st.setTimestamp(i + 1, new java.sql.Timestamp(((Date) list.get(i)).getTime()));
					}else{
						st.setObject(i + 1, list.get(i));
					}
				}
			}else{
				int l = statement.length;
				for(int i = 0; i < l; i++){
					if(statement[i] == null){
						st.setObject(i + 1, statement[i]);
					}else if(statement[i] instanceof Boolean){
						st.setBoolean(i + 1, (Boolean) statement[i]);
					}else if(statement[i] instanceof Bit){
						st.setObject(i + 1, ((Bit)statement[i]).intValue());
					}else if(Date.class.equals(statement[i].getClass())){
						st.setTimestamp(i + 1, new java.sql.Timestamp(((Date) statement[i]).getTime()));
					}else{
						st.setObject(i + 1, statement[i]);
					}
				}
			}
		} catch (SQLException e) {
			Log.error(e);
			throw new BeeException(e);
		}
	}
	
	/**
	 * 获取没有相关数据表名称
	 * 
	 * @param errinfo
	 */
	private String findNoTableName(final String errinfo){
		// For a message containing relation "t_user_3" the result is "t_user_3" with the quote
		// marks kept; a message without quotes gives null.
		Matcher matcher = patternNoTable.matcher(errinfo);
		if (matcher.find()) {  
		   return matcher.group(0);  
		}  
		return null;
	}
	
	/**
	 * 执行查询
	 * 
	 * @param vsql
	 * @return
	 */
	public ResultSet query (final VSql vsql) {
		Connection conn = sqlexe.getConnection(vsql.getDS());
		// The state is written back in finally, whichever path the query takes, the retry
		// included.
		boolean autoCommit = getAutoCommit(conn);//记录原始状态
		String sql = vsql.getSql().toString();
		PreparedStatement stmt= null;
		try {
			// On MySQL and MariaDB each matched expression is replaced by its computed value before
			// the statement is prepared, e.g. "(3-1)*10" becomes "20".
			String product = conn.getMetaData().getDatabaseProductName();
			if("mysql".equalsIgnoreCase(product) || "mariadb".equalsIgnoreCase(product)) {
				StringBuffer sb = new StringBuffer();
				Matcher matcher = patternLimit.matcher(sql);
				while (matcher.find()) {  
				   String group = matcher.group(0);
				   matcher.appendReplacement(sb, Tool.Calc.toInt(group) + "");  
				}  
				matcher.appendTail(sb);
				sql = sb.toString();
			}
			
			// Forward-only, read-only cursor with a fetch size hint of 100 rows. The statement is
			// not closed here: under JDBC closing a statement closes its result set, so the
			// returned ResultSet stays open and belongs to the caller.
			stmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
	                 ResultSet.CONCUR_READ_ONLY);
			stmt.setFetchSize (100);
			
			setStatement(stmt, vsql.getParams());
			
			ResultSet rs = stmt.executeQuery();
		
			return rs;
		} catch (SQLException e) {
			Sqlexe.printSql(vsql, true);
			// 42P01 (PostgreSQL) and 42S02 (MySQL/MariaDB) are the SQL states for an undefined
			// table; if a split table can be created, the query is run again once.
			if("42P01".equals(e.getSQLState()) || "42S02".equals(e.getSQLState())){//pgsql/mysql
				// copyTable answers true only for SQL beginning with "INSERT INTO " on a split
				// table; for other text the method logs the warning and returns null. On true the
				// query is run again by recursion.
				if(copyTable(vsql, e.getMessage())) {//复制数据标
					return query(vsql);
				}else {
					Log.warn("数据库[{}]中表[{}]不存在！", vsql.getDS(), findNoTableName(e.getMessage()));
					return null;
				}
			}else{
				throw new BeeException(e);
			}
		} finally{
			setAutoCommit(conn, autoCommit);//重置原始
		}
	}
	
	/**
	 * 执行插入
	 * 
	 * @param vsql
	 * @return
	 */
	public Set<Object> insert(final VSql vsql) {
		try{
			// The flag is raised on the shared Sqlexe before the insert runs.
			sqlexe.isWrite = true;
			return insertTmp(vsql);
		} catch(BeeException e){
			//42P01:表的状态码
			//d存储单个数据,S0002:批量存储
			//42000:SQLServer没有表
			//42S02:MySQL/MariaDB没有表
			if("42P01".equals(e.getState()) || "S0002".equals(e.getState()) || "42000".equals(e.getState())
					|| "42S02".equals(e.getState())){//pgsql/SQLServer/mysql
				// The retry calls insertTmp directly, so a second failure propagates instead of
				// looping; null is returned when no split table can be created.
				if(copyTable(vsql, e.getMessage())) {//复制数据表,有分表时启用
					return insertTmp(vsql);
				}else {
					Log.warn("数据库[{}]中表[{}]不存在！", vsql.getDS(), findNoTableName(e.getMessage()));
					return null;
				}
			}else{
				Sqlexe.printSql(vsql, true);
				Log.error(e);
				throw e;
			}
		}
	}

	/**
	 * 插入数据逻辑
	 * 
	 * @param vsql
	 * @return
	 */
	private Set<Object> insertTmp(final VSql vsql) {
		// Params whose first element is a List are batch rows and go to insertBatch; otherwise the
		// params form one row for a single INSERT whose generated keys are the result.
		List<Object> statement = vsql.getParams();
		if(Format.noEmpty(statement) && (statement.get(0) instanceof List)){
			return insertBatch(vsql);
		}

		Connection conn = sqlexe.getConnection(vsql.getDS());
		PreparedStatement st= null;
		ResultSet rs = null;
		try {
			st = prepareInsert(conn, vsql);
			setStatement(st, statement);
			st.executeUpdate();
			rs = st.getGeneratedKeys();
			return getIds(rs);//返回主键
		} catch (SQLException e) {
			Log.error(vsql.toString());
			Log.error(e.getMessage());
			// The database type given to error() is the QTable's datatype when the VSql has one,
			// otherwise the data source's type.
			throw error(e, vsql.getQTable() != null ? vsql.getQTable().datatype : ConnectionPoolFactory.getDatabaseType(vsql.getDS()), vsql);
		} finally {
			// The result set is closed before the statement that produced it.
			close(rs);//先关闭结果集
			close(st);
		} 
	}
	
	
	/**
	 * PostgreSQL returns every column of the new row as generated keys, so the key column is named
	 * there and comes back first; other drivers return the auto-increment value.
	 */
	private PreparedStatement prepareInsert(Connection conn, VSql vsql) throws SQLException {
		String pk = vsql.getPK();
		if(Format.noEmpty(pk) && "postgresql".equalsIgnoreCase(ConnectionPoolFactory.getDatabaseType(vsql.getDS()))) {
			return conn.prepareStatement(vsql.toString(), new String[]{pk});
		}
		return conn.prepareStatement(vsql.toString(), Statement.RETURN_GENERATED_KEYS);
	}
	
	private BeeException error(final SQLException e, final String db, final VSql vsql) {
		// 19 is SQLite's constraint-violation result code; it is reported as "数据已经存在！" ("the data
		// already exists") instead of the raw SQLException.
		if("sqlite".equalsIgnoreCase(db) && 19 == e.getErrorCode()){//19:(column tel is not unique) (SQL error or missing database)
			return new BeeException("数据已经存在！");
		}
		return new BeeException(e);
	}
	
	private Set<Object> getIds(ResultSet rs) {
		// A LinkedHashSet keeps keys in the order the driver returns them and drops duplicates;
		// the first column of each row is taken as the key, and a null result set yields an empty
		// set.
		Set<Object> ids = new LinkedHashSet<Object>();
		if(rs == null){
			return ids;
		};
		
		try {
			while(rs.next()){
				ids.add(rs.getObject(1));
			}
			return ids;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return ids;
	}

	/**
	 * 批量插入
	 * 
	 * @param vsql
	 */
	private Set<Object> insertBatch(VSql vsql) {	
		Connection conn = sqlexe.getConnection(vsql.getDS());
		PreparedStatement st = null;
		ResultSet rs = null;
		boolean autoCommit = false;
        try {
        	Set<Object> ids = new LinkedHashSet<Object>();        	
        	// When the connection is in auto-commit mode it is switched off so all rows commit
        	// together, then restored after the commit; when the caller already holds a
        	// transaction, commit and rollback are left to that caller. If getAutoCommit itself
        	// throws, autoCommit stays false and no rollback is attempted.
        	autoCommit = conn.getAutoCommit();
	        if(autoCommit){
	        	conn.setAutoCommit(false);
	        }

        	st = prepareInsert(conn, vsql);
			
			List<Object> stms = vsql.getParams();
			for(Object obj : stms) {
				// Each element is one row list, which setStatement unpacks into parameters.
				setStatement(st, obj);
				st.addBatch();
			}
			
			st.executeBatch();//空数组:java.sql.BatchUpdateException: Method Not Supported:insert into kvs(skey,svalue) values(?,?)
			// Generated keys are collected once, after the whole batch has run.
			rs = st.getGeneratedKeys();
			ids.addAll(getIds(rs));
			 
			st.clearBatch();
			
			if(autoCommit){
				conn.commit();
				conn.setAutoCommit(autoCommit);
			}
			
			return ids;
		} catch (SQLException e) {
			Sqlexe.printSql(vsql, true);
			Log.error(e);
			// Rollback and re-enabling auto-commit happen only when this method turned auto-commit
			// off.
			if(autoCommit){
				rollback(conn);
				setAutoCommit(conn, true);
			}
			throw new BeeException(e);
		} finally{
			close(rs);
			close(st);
		}
	}
	
	/**
	 * 数据更新
	 * 
	 * @param vsql
	 * @return
	 */
	public int update(final VSql vsql) {
		sqlexe.isWrite = true;
		return updateTmp(vsql);
	}
	
	private int updateTmp(final VSql vsql) {
		Connection conn = sqlexe.getConnection(vsql.getDS());
		PreparedStatement st = null;
		try {
			st = conn.prepareStatement(vsql.toString());

			setStatement(st, vsql.getParams());

			// Returns the affected-row count; an SQLException is wrapped in BeeException without
			// being logged.
			return st.executeUpdate();
		} catch (SQLException e) {
			throw new BeeException(e);
		} finally {
			close(st);
		}
	}
	
	/**
	 * 批量更新
	 * 
	 * @param vsqls
	 * @return
	 */
	public int update(final List<VSql> vsqls) {
		// An empty list returns 0 before isWrite is set.
		if(Format.isEmpty(vsqls)){
			return 0;
		}

		sqlexe.isWrite = true;
		PreparedStatement st= null;
		int count = 0;
		try {
			for(VSql vsql : vsqls){
				// Each VSql fetches the connection for its own data source, so one call may run
				// statements on several databases, each under that connection's commit mode.
				Connection conn = sqlexe.getConnection(vsql.getDS());
				st = conn.prepareStatement(vsql.getSql().toString());
				List<Object> stms = vsql.getParams();				
				setStatement(st, stms);//设置参数				
				st.addBatch();
				// Each statement's batch is executed in its own pass and its counts are added to
				// the total.
				int[] num = st.executeBatch();
				st.clearBatch();
				for(int i: num){
					count += i;
				}
				// Closing and clearing st here keeps finally from closing it twice; finally closes
				// only the statement in progress when an exception left the loop.
				close(st);
				st = null;
			}
	        
	        return count;
		} catch(SQLException e){
			Log.error("批量更新", e);
			throw new BeeException(e);
		} finally{
			close(st);
		}
	}
	
	/**
	 * 导入数据
	 * 
	 * @param vsql
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public int importData(final VSql vsql) {
		Connection conn = sqlexe.getConnection(vsql.getDS());
		PreparedStatement st = null;
		try {
			sqlexe.isWrite = true;
			// The statement is prepared before params are checked, so empty params still prepare
			// it, return 0 and leave finally to close it.
			st = conn.prepareStatement(vsql.toString());
			
			List<Object> params = vsql.getParams();
			if(params == null || params.isEmpty()){
				return 0;
			}
			
			List<List<Object>> list = new ArrayList<List<Object>>();
			// When the first element is a List every element is a row: [[1,"a"],[2,"b"]] becomes
			// two rows and returns 2.
			if(params.get(0) instanceof List){
				for(Object o : params){
					list.add((List<Object>) o);
				}
			}else{
				list.add(params);
			}
			batchStatement(st, list);
			
			// the number of rows: a single flat row counts as one
			return list.size();
		} catch (SQLException e) {
			throw new BeeException(e);
		} finally {
			close(st);
		}
	}
	
	/**
	 * 复制表格数据用于分表场景
	 * 
	 * @param vsql
	 * @param errinfo
	 */
	private boolean copyTable(VSql vsql, String errinfo){
		// Only a VSql whose QTable has split set can trigger creation; false sends callers to the
		// missing-table warning.
		if(vsql.getQTable() == null || vsql.getQTable().split == null) {
			return false;
		}
		
		// The base table, in its database key form, is the structure source for the copy.
		String tbName = vsql.getQTable().toDBKeyName(vsql.getQTable().name);
		
		String sql = vsql.getSql().toString();
		if(!sql.startsWith("INSERT INTO ")) {
			return false;
		}
		sql = sql.replace("INSERT INTO ", "");
		// The new table is the first word after "INSERT INTO ": "INSERT INTO t_user_3 (id,name)
		// VALUES (?,?)" gives t_user_3. An SQLException while creating it propagates as
		// BeeException rather than returning false.
		final String newTbName = sql.substring(0, sql.indexOf(" "));//新表名
		
		copyTable(tbName, newTbName, vsql.getDS());//复制数据表结构
		
		Tool.Log.info("复制分表【{}】", newTbName);
		return true;
	}
	
	/**
	 * 复制表格数据结构
	 * 
	 * @param tbName
	 * @param newTbName
	 * @param dsName
	 */
	private void copyTable(final String tbName, final String newTbName, final String dsName){
		Connection conn = sqlexe.getConnection(dsName);
		
		String dbtype = ConnectionPoolFactory.getDatabaseType(dsName);
		boolean autoCommit = getAutoCommit(conn);//记录原始状态
		// Auto-commit is forced on so the copy statement takes effect at once; the recorded state
		// is put back in finally.
		setAutoCommit(conn, true);

		// The database-specific template receives the new table name first and the base table name
		// second.
		String sql = String.format(DatabaseSqls.Copy.getSQL(dbtype), newTbName, tbName);
		PreparedStatement st = null;
		try {
			st = conn.prepareStatement(sql);
			st.execute();			
			// The pool records the new split table only after the copy statement succeeded.
			ConnectionPoolFactory.getPool(dsName).addSplitTableName(tbName, newTbName);
		} catch (SQLException e) {
			throw new BeeException(e);
		} finally {
			close(st);
			setAutoCommit(conn, autoCommit);//重置原始
		}
	}
	
	/**
	 * 获取Connection事务状态
	 * 
	 * @param conn
	 * @return
	 */
	private boolean getAutoCommit(Connection conn){
		// A state that cannot be read is treated as auto-commit on.
		try {
			return conn.getAutoCommit();
		} catch (SQLException e) {
			return true;
		}
	}
	
	/**
	 * 设置Connection事务
	 * 
	 * @param conn
	 * @param autoCommit
	 */
	private void setAutoCommit(Connection conn, boolean autoCommit){
		try {
			// A failure to change the mode is printed and not thrown, so callers carry on.
			conn.setAutoCommit(autoCommit);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void rollback(Connection conn){
		try {
			// A rollback failure is logged and swallowed, so the caller still throws its own
			// exception.
			conn.rollback();
		} catch (SQLException e) {
			Log.error(e);
		}
	}

	/**
	 * 关闭操作
	 * 
	 * @param st
	 */
	private void close(Statement st){
		// Null is skipped; closing goes through Druid's JdbcUtils.
		if(st == null){
			return;
		}
		
		try {
			JdbcUtils.close(st);
		} finally {
			st = null;
		}
		
	}
	
	/**
	 * 关闭操作
	 * 
	 * @param rs
	 */
	private void close(ResultSet rs){
		// Null is skipped; closing goes through Druid's JdbcUtils.
		if(rs == null){
			return;
		}
		
		try {
			JdbcUtils.close(rs);
		} finally {
			rs = null;
		}
		
	}
}
