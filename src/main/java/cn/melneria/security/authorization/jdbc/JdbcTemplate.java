/*
 * A small JDBC helper over an injected DataSource, and setDataSource must be called first. Each
 * call borrows a connection and prepares the SQL. An optional PreparedStatementSetter binds the
 * parameters, and for queries a RowProcesser turns each row into list entries.
 */
package cn.melneria.security.authorization.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 执行基本jdbc操作的模板。每次操作取一个连接，操作后关闭；SQLException以RuntimeException抛出.
 */
public class JdbcTemplate {
	private static final Log LOG = LogFactory.getLog(JdbcTemplate.class);
	/**
	 * Reads column 1 of each row as an int; an SQL NULL becomes 0, as ResultSet.getInt defines.
	 */
	private static final RowProcesser INT_PROCESSER = new RowProcesser() {
		public void processRow(ResultSet rs, List result) throws SQLException {
			result.add(new Integer(rs.getInt(1)));
		}
	};

	private DataSource dataSource;

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * 执行查询, 每一行由processer加入结果列表.
	 * @param sql
	 * @param setter 可为null.
	 * @param processer
	 * @return
	 */
	public List query(String sql, PreparedStatementSetter setter, RowProcesser processer) {
		Connection conn = null;
		try {
			conn = dataSource.getConnection();
			ResultSet rs = prepare(conn, sql, setter).executeQuery();
			List result = new ArrayList();
			while (rs.next()) {
				// The processer may add zero, one or several entries per row, so the list size
				// need not match the row count.
				processer.processRow(rs, result);
			}
			return result;
		} catch (SQLException e) {
			// The SQLException is kept as the cause of the unchecked exception.
			throw new RuntimeException(e);
		} finally {
			// This runs on success and on failure alike, so the connection is handed back even
			// when a processer throws.
			close(conn);
		}
	}

	/**
	 * @return 查询结果的第一个对象, 没有结果时返回null.
	 */
	public Object queryForObject(String sql, PreparedStatementSetter setter, RowProcesser processer) {
		List result = query(sql, setter, processer);
		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * @return 第一行第一列的整数值.
	 */
	public int queryForInt(String sql, PreparedStatementSetter setter) {
		// Expects at least one row, and unboxes the first value of that row.
		return ((Integer) queryForObject(sql, setter, INT_PROCESSER)).intValue();
	}

	/**
	 * 执行更新语句.
	 * @param sql
	 * @param setter 可为null.
	 */
	public void execute(String sql, PreparedStatementSetter setter) {
		Connection conn = null;
		try {
			conn = dataSource.getConnection();
			prepare(conn, sql, setter).executeUpdate();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			close(conn);
		}
	}

	private PreparedStatement prepare(Connection conn, String sql, PreparedStatementSetter setter) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		if (setter != null) {
			setter.setParameter(ps);
		}
		return ps;
	}

	private void close(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				// A failed close is logged rather than thrown, so it cannot replace the result or
				// the original exception.
				LOG.error(e);
			}
		}
	}
}
