/*
 * Runs every JDBC statement for the sec_function, sec_role, sec_role_function and sec_acl tables
 * through a JdbcTemplate, which must first receive a DataSource through setDataSource. Each method
 * pairs a SQL string with an anonymous PreparedStatementSetter that binds the ? placeholders in
 * order. Queries also pass a RowProcesser that turns each row into an object and appends it to the
 * result list. The permission check joins ACL, role-function and function rows of one application
 * and counts the matches.
 */
package cn.melneria.security.authorization;

import cn.melneria.security.authorization.jdbc.JdbcTemplate;
import cn.melneria.security.authorization.jdbc.PreparedStatementSetter;
import cn.melneria.security.authorization.jdbc.RowProcesser;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

public class DAO {
	/** 执行基本jdbc操作的模板. */
	private JdbcTemplate template = new JdbcTemplate();
	/** result record processer for acl result. */
	private static final RowProcesser ACL_PROCESSER = new RowProcesser() {
		/*
		 * the record include resourceId,roleId, userId. and it contains some little info of the role: name, description, rank.
		 * but we don't need it now.
		 * @see cn.melneria.security.authorization.jdbc.RowProcesser#processRow(java.sql.ResultSet, java.util.List)
		 */
		public void processRow(ResultSet rs, List result) throws SQLException {
			// One static instance serves both ACL list queries, because the processor holds no
			// state. Each row becomes {resource_id, role_id, user_id} in that order, and
			// Facade.genACL reads them as indexes 0, 1 and 2.
			result.add(new String[] {rs.getString("resource_id"), rs.getString("role_id"), rs.getString("user_id")});
		}
	};
	/**
	 * The text stops at "sec_acl.resource_id " because hasRight appends either "= '<root id>'" or
	 * "IN (...)". The three placeholders are application, user id and function id, bound in that
	 * order. The query counts ACL rows whose role holds the function, where the ACL, role-function
	 * and function rows all belong to the same application.
	 */
	private static final String sqlCheckRight = "SELECT COUNT(*) cc FROM sec_acl, sec_role_function, sec_function "
			+ "WHERE sec_acl.role_id = sec_role_function.role_id "
			+ "AND sec_role_function.function_id = sec_function.id "
			+ "AND sec_acl.application = ? "
			+ "AND sec_role_function.application = sec_acl.application "
			+ "AND sec_function.application = sec_acl.application "
			+ " AND sec_acl.user_id = ? "
			+ "AND sec_function.id = ? "
			+ "AND sec_acl.resource_id ";

	/**
	 * 注入DataSource.
	 * @param dataSource
	 */
	public void setDataSource(DataSource dataSource) {
		// Call this before any query; until then the template has no data source to connect with.
		template.setDataSource(dataSource);
	}

	/**
	 * 获取指定应用的功能列表.
	 * @param application
	 * @return
	 */
	public List getFunctions(final String application) {
		String sql = "select * from sec_function where application = ? order by id";
		PreparedStatementSetter setter = new PreparedStatementSetter() {
			public void setParameter(PreparedStatement ps) throws SQLException {
				ps.setString(1, application);				
			}
		};
		RowProcesser processer = new RowProcesser() {
			public void processRow(ResultSet rs, List result) throws SQLException {
				Function function = new Function();
				function.setId(rs.getInt("id"));
				function.setName(rs.getString("name"));
				function.setRank(rs.getInt("rank"));
				// The application comes from the argument rather than a column; it matches the row
				// because the WHERE clause filters on it.
				function.setApplication(application);
				result.add(function);
			}			
		};
		return template.query(sql, setter, processer);
	}

	/**
	 * 获取下一个roleId.
	 * @return
	 */
	private int getNewRoleId() {
		String sql = "select seq_sec_role.nextval from dual";
		// null is passed instead of a setter because the statement has no placeholders; the
		// sequence's next value becomes the new role id.
		return template.queryForInt(sql, null);
	}

	/**
	 * 创建一个新的Role.
	 * @param role
	 * @return
	 */
	public Role createRole(final Role role) {
	    String sql = "insert into sec_role (id, name, description, rank, application) values(?,?,?,?,?)";
		// The id is drawn before the insert and written into the caller's Role, so the same object
		// is returned with its id set. If the insert fails, the object still holds that id.
		role.setId(getNewRoleId());
		PreparedStatementSetter setter = new PreparedStatementSetter() {
			public void setParameter(PreparedStatement ps) throws SQLException {
				ps.setInt(1, role.getId());
				ps.setString(2, role.getName());
				ps.setString(3, role.getDescription());
				ps.setInt(4, role.getRank());
				ps.setString(5, role.getApplication());
			}			
		};
		template.execute(sql, setter);
		return role;
	}

	/**
	 * 获取指定Id的角色信息.
	 * @param roleId
	 * @return
	 */
	public Role getRole(final int roleId) {
		String sql = "select * from sec_role where id = ? order by id";
		PreparedStatementSetter setter = new PreparedStatementSetter() {
			public void setParameter(PreparedStatement ps) throws SQLException {
				ps.setInt(1, roleId);				
			}
		};
		RowProcesser processer = new RowProcesser() {
			public void processRow(ResultSet rs, List result) throws SQLException {
				Role role = new Role();
				role.setId(rs.getInt("id"));
				role.setName(rs.getString("name"));
				role.setDescription(rs.getString("description"));
				role.setRank(rs.getInt("rank"));
				role.setApplication(rs.getString("application"));
				result.add(role);
			}			
		};
		// The processer maps each row to a Role, and queryForObject returns the single object it
		// yields from those rows.
		return (Role) template.queryForObject(sql, setter, processer);
	}

	/**
	 * 更新一个Role的内容.
	 * @param role
	 */
	public void updateRole(final Role role) {
		// Only name, description and rank are written; the id selects the row, and the stored
		// application is left unchanged.
		String sql = "update sec_role set name = ?, description = ?, rank = ? where id = ?";
		PreparedStatementSetter setter = new PreparedStatementSetter() {
			public void setParameter(PreparedStatement ps) throws SQLException {
				ps.setString(1, role.getName());
				ps.setString(2, role.getDescription());
				ps.setInt(3, role.getRank());
				ps.setInt(4, role.getId());
			}			
		};
		template.execute(sql, setter);
	}

	/**
	 * 删除一个role
	 * @param roleId
	 */
	public void removeRole(final int roleId) {
        //先删除ACL表中对应roleId的记录.
		PreparedStatementSetter setter = new PreparedStatementSetter() {
			public void setParameter(PreparedStatement ps) throws SQLException {
				ps.setInt(1, roleId);	
			}			
		};
		// ACL rows that point at the role are deleted before the role row itself, so no sec_acl
		// entry is left naming a removed role. Both statements bind only the role id at index 1,
		// so one setter serves both.
		template.execute("delete sec_acl where role_id = ?", setter);
		template.execute("delete sec_role where id = ?", setter);
	}

	/**
	 * 获取指定应用下的所有Role列表.
	 * @param application
	 * @return
	 */
	public List getRoles(final String application) {
		String sql = "select * from sec_role where application = ? order by id";
		PreparedStatementSetter setter = new PreparedStatementSetter() { 
			public void setParameter(PreparedStatement ps) throws SQLException {
				ps.setString(1, application);				
			}
		};
		RowProcesser processer = new RowProcesser() {
			public void processRow(ResultSet rs, List result) throws SQLException {
				Role role = new Role();
				role.setId(rs.getInt("id"));
				role.setName(rs.getString("name"));
				role.setDescription(rs.getString("description"));
				role.setRank(rs.getInt("rank"));
				// The application is set from the argument, which equals the filtered column
				// value.
				role.setApplication(application);
				result.add(role);
			}			
		};
		return template.query(sql, setter, processer);
	}

	/**
	 * 为resource、role、user的关系增加一条记录.
	 * @param resource
	 * @param roleId
	 * @param userId
	 */
	public void addACLItem(final Resource resource, final int roleId, final long userId, final String application) {
		String sql = "insert into sec_acl (resource_id, role_id, user_id, application) values (?,?,?,?)";
		PreparedStatementSetter setter = new PreparedStatementSetter() {
			public void setParameter(PreparedStatement ps) throws SQLException {
				// The Resource contributes only its id to the row.
				ps.setString(1, resource.getId());	
				ps.setInt(2, roleId);
				ps.setLong(3, userId);
				ps.setString(4, application);
			}			
		};
		template.execute(sql, setter);
	}

	/**
	 * 删除resource role user的关系中的一条ACL记录.
	 * @param resource
	 * @param roleId
	 * @param userId
	 * @param application
	 */
	public void removeACLItem(final Resource resource, final int roleId, final long userId, final String application) {
		// All four columns must match, so only that exact resource-role-user row of this
		// application is deleted; the user's other roles on the resource remain.
		String sql = "delete sec_acl where resource_id = ? and role_id = ? and user_id = ? and application = ?";
		PreparedStatementSetter setter = new PreparedStatementSetter() {
			public void setParameter(PreparedStatement ps) throws SQLException {
				ps.setString(1, resource.getId());	
				ps.setInt(2, roleId);
				ps.setLong(3, userId);
				ps.setString(4, application);
			}			
		};
		template.execute(sql, setter);
	}

	/**
	 * 删除指定resource和application下的所有acl记录.主要用于删除相关id的acl.
	 * @param resourceId
	 * @param application
	 */
    public void removeACLByResource(final String resourceId, final String application) {
        // Deletes every ACL row of the resource in this application, whatever its role or user.
        String sql = "delete sec_acl where resource_id = ? and application = ? ";
        PreparedStatementSetter setter = new PreparedStatementSetter() {
            public void setParameter(PreparedStatement ps) throws SQLException {
                ps.setString(1, resourceId);
                ps.setString(2, application);
            }           
        };
        template.execute(sql, setter);
    }
	
	/**
	 * 获取指定resource下的所有ACL关系.
	 * @param resourceId
	 * @param application
	 * @return the result records look like String[] {resourceId, roleId, userId}
	 */
	public List listACLOfResource(final String resourceId, final String application) {
		// The inner join with sec_role drops ACL rows whose role_id has no sec_role row. The role
		// columns are selected, but ACL_PROCESSER reads only the three ids.
		String sql = "select a.*, r.name, r.description, r.rank from "
			+ "sec_acl a, sec_role r "
			+ "where a.resource_id = ? and a.application = ?  and r.id = a.role_id";
		PreparedStatementSetter setter = new PreparedStatementSetter() {
			public void setParameter(PreparedStatement ps) throws SQLException {
				ps.setString(1, resourceId);
				ps.setString(2, application);
			}			
		};
		return template.query(sql, setter, ACL_PROCESSER);
	}

	/**
	 * 获取指定用户在指定应用下的所有ACL关系.
	 * @param userId
	 * @param application
	 * @return the result records look like String[] {resourceId, roleId, userId}
	 */
	public List listACLOfUser(final long userId, String application) {
		String sql = "select a.*, r.name, r.description, r.rank from "
		    + "sec_acl a, sec_role r "
		    + " where a.user_id = ? and a.application = ?  and a.role_id = r.id ";
		PreparedStatementSetter setter = new PreparedStatementSetter() {
			public void setParameter(PreparedStatement ps) throws SQLException {
				ps.setLong(1, userId);
				ps.setString(2, application);
			}			
		};
		return template.query(sql, setter, ACL_PROCESSER);
	}
	
	/**
	 * 获取指定应用下的所有ACL含有的User Id.主要用于管理用户关系的使用.
	 * @param application
	 * @return
	 */
	public List listUserInApplication(final String application) {
		// distinct lists each user once even when the user has several ACL rows, and the ids come
		// back as strings.
		String sql = "select distinct user_id from sec_acl where application = ?";
		PreparedStatementSetter setter = new PreparedStatementSetter() {
			public void setParameter(PreparedStatement ps) throws SQLException {
				ps.setString(1, application);
			}			
		};
        RowProcesser processer = new RowProcesser() {
            public void processRow(ResultSet rs, List result) throws SQLException {
                //record look like <user_id>
                result.add(rs.getString("user_id"));
            }            
        };
		return template.query(sql, setter, processer);
	}

	/**
	 * 把list中的字符串转换成一个sql中的in部分.
	 * 字符串中的单引号会被转义.
	 * @param list a list of String.
	 * @return a String like "'value1','value2','value3", the closing quota is not included.
	 */
	private static String list2Sql(List list) {
		// For example, ["a", "b'c"] gives 'a','b''c with the quote doubled, and hasRight adds "')"
		// to form IN ('a','b''c'). An empty list gives a lone quote, which becomes IN (''). A null
		// element is appended as the text null, because the conditional expression has type
		// String.
		StringBuffer sql = new StringBuffer("'");
		int c = list.size();
		for (int i = 0; i < c; i++) {
			String value = (String) list.get(i);
			sql.append(value == null ? null : value.replace("'", "''"));
			if (i < c - 1) {
				sql.append("','");
			}
		}
		return sql.toString();
	}
	
	/**
	 * 判断指定用户是否拥有指定应用的指定资源的指定权限.
	 * @param resource
	 * @param functionId
	 * @param userId
	 * @return
	 */
	public boolean hasRight(Resource resource, final int functionId, final long userId, final String application) {
        StringBuffer sql = new StringBuffer(sqlCheckRight);
        //resource包括根(资源为null)或则明确独立于某个资源.
        if (resource == null || resource == Resource.RootResource) {
            // The root check uses identity with the shared RootResource, so only null or that
            // exact object takes this branch.
            sql.append("= '").append(Resource.RootResource.getId()).append("'");
        } else {
            // The ancestor ids are written into the SQL text rather than bound, so their number
            // can vary per call; only application, user and function are parameters.
            sql.append("IN (").append(list2Sql(resource.getAncestors())).append("')");
        }
        PreparedStatementSetter setter = new PreparedStatementSetter() {
            public void setParameter(PreparedStatement ps) throws SQLException {
               ps.setString(1, application);
               ps.setLong(2, userId);
               ps.setInt(3, functionId);
            }
        };
        // Any positive count grants the right.
        return template.queryForInt(sql.toString(), setter) > 0;
    }
	
	/**
	 * 判断一个登陆用户在应用根资源上是否有某个权限.
	 * @param functionId
	 * @param userId
	 * @param application
	 * @return
	 */
	public boolean hasRight(int functionId, long userId, String application) {
		// Passing null makes the check run against the root resource id only.
		return hasRight(null, functionId, userId, application);
	}

	/**
	 * 根据roleId获取该角色拥有的所有功能函数列表。.
	 * @param roleId
	 * @param application
	 * @return
	 */
	public List listFunctionsInRole(final int roleId, final String application) {
		String sql = "select f.* from sec_function f, sec_role_function rf "
			+ "where f.application = ? and rf.application = f.application  and f.id = rf.function_id and rf.role_id = ? order by id";
		PreparedStatementSetter setter = new PreparedStatementSetter() {
			public void setParameter(PreparedStatement ps) throws SQLException {
				ps.setString(1, application);				
				ps.setInt(2, roleId);				
			}
		};
		RowProcesser processer = new RowProcesser() {
			public void processRow(ResultSet rs, List result) throws SQLException {
				Function function = new Function();
				function.setId(rs.getInt("id"));
				function.setName(rs.getString("name"));
				function.setRank(rs.getInt("rank"));
				function.setApplication(application);
				result.add(function);
			}			
		};
		return template.query(sql, setter, processer);
	}
	
	/**
	 * 为角色添加权限点.
	 * @param roleId
	 * @param functionId
	 * @param application
	 */
	public void addFunctionToRole(final int roleId, final int functionId, final String application) {
	    // Facade clears its right cache after this insert, so earlier cached answers are dropped.
	    String sql = "insert into sec_role_function (role_id, function_id, application) values(?,?,?)";
	    template.execute(sql, new PreparedStatementSetter() {
            public void setParameter(PreparedStatement ps) throws SQLException {
                ps.setInt(1, roleId);
                ps.setInt(2, functionId);
                ps.setString(3, application);
            }            
        });
	}

	/**
	 * 为角色移除权限点.
	 * @param roleId
	 * @param functionId
	 * @param application
	 */
    public void removeFunctionFromRole(final int roleId, final int functionId, final String application) {
        // This removes only the link for this role, function and application; Facade then clears
        // its right cache.
        String sql = "delete sec_role_function where role_id = ? and function_id = ? and application = ?";
        template.execute(sql, new PreparedStatementSetter() {
            public void setParameter(PreparedStatement ps) throws SQLException {
                ps.setInt(1, roleId);
                ps.setInt(2, functionId);
                ps.setString(3, application);
            }            
        });
    }
}
