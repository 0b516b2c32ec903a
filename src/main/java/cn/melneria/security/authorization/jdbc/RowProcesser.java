/*
 * Callback given a result set and a list, for processing one row.
 */
package cn.melneria.security.authorization.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public interface RowProcesser {
	void processRow(ResultSet rs, List lst) throws SQLException;
}
