/*
 * Declares a resource identified by id and name with an ancestor list, and a shared root resource
 * that has no ancestors.
 */
package cn.melneria.security.authorization;

import java.util.Collections;
import java.util.List;

public interface Resource {
	Resource RootResource = new Resource() {
		public String getId() {
			return "ROOT";
		}

		public String getName() {
			return "\u6574\u4e2a\u7cfb\u7edf";
		}

		// Empty body keeps the root's id fixed at ROOT.
		public void setId(String id) {
		}

		public List getAncestors() {
			return Collections.EMPTY_LIST;
		}
	};

	public void setId(String id);

	public String getId();

	public String getName();

	public List getAncestors();
}
