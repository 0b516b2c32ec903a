/*
 * Callback that binds parameters onto a prepared statement and may throw SQLException.
 */
package cn.melneria.security.authorization.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface PreparedStatementSetter {
	void setParameter(PreparedStatement ps) throws SQLException;
}
