/*
 * The static entry point for authorization. init stores the application name, an optional resource
 * class, a DAO and a right cache, and every other method reads that shared state, so init must run
 * first. Role and function reads pass the stored application to DAO. ACL reads build ACLItem
 * objects from DAO records, looking up each role in the database and each user through Client.
 * hasRight lets administrators through at once and caches every other Boolean answer.
 * Role-function and ACL writes clear the whole cache.
 */
package cn.melneria.security.authorization;

import cn.melneria.common.cache.Cache;
import cn.melneria.common.cache.OSCacheBuilder;
import cn.melneria.security.authentication.Client;
import cn.melneria.security.authentication.UserInfo;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

public class Facade {

    /**
     * Set by init, passed to Client, and added to every DAO call.
     */
    private static String application;
    //指定资源类,该类必须由有一个无参数构造函数.通常该类提供一个方便的得到该资源唯一Id的方式.
    private static Class resourceClass;
    private static DAO dao;
    /**
     * Holds Boolean answers under keys of the form resourceId-functionId-userId or
     * functionId-userId. It is built by init from the cn.melneria.security.authorization.Right
     * region using Client's configuration.
     */
    private static Cache rightCache;

    public static void init(String application, DataSource dataSource) {
        init(application, null, dataSource);
    }

    /**
     * 初始化应用相关信息，包括应用名，权限管理的数据库配置等。
     * @param application 应用名.
     * @param dataSource The dataSource to set.
     * @param resourceClass The class of resource.
     */
    public static void init(String application, Class resourceClass, DataSource dataSource) {
        // The checks run before any field is assigned, so a rejected call leaves the earlier state
        // as it was.
        if (application == null || dataSource == null) {
            throw new IllegalArgumentException("application and dataSource must not be null!");
        }
        Facade.application = application;
        Client.setApplication(application);
        Facade.resourceClass = resourceClass;
        
        Facade.dao = new DAO();
        dao.setDataSource(dataSource);

        OSCacheBuilder cacheBuilder = new OSCacheBuilder(Client.getConfig());
        rightCache = cacheBuilder.buildCache("cn.melneria.security.authorization.Right");
    }
    
    /**
     * 获取当前应用名.
     * @return Returns the application.
     */
    public static String getApplication() {
        return application;        
    }

    /**
     * 根据resourceId生成一个Resource适应对象.
     * @param resourceId the resourceId.
     * @return
     */
    private static Resource createResource(String resourceId) {
        Resource resource;
        try { 
            // Returns the shared RootResource when no resource class is configured or the id is
            // the root id; otherwise it creates a new instance through the no-argument
            // constructor. setId is then applied to whichever object was chosen. Reflection errors
            // are rethrown as RuntimeException.
            if (resourceClass == null || Resource.RootResource.getId().equals(resourceId)) {
                //如果资源类为空或方法参数为根资源ID,则生成一个根资源对象
                resource = Resource.RootResource;
            } else {
                resource = (Resource) resourceClass.newInstance();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        resource.setId(resourceId);
        return resource;
    }

    //************ Function Operation. ****************/
    public static List/*<Function>*/ getFunctions() {
        return dao.getFunctions(application);
    }

    //************ Role Operation. **********************/

    public static Role createRole(Role role) {
        role.setApplication(application);
        return dao.createRole(role);
    }

    public static Role getRole(int roleId) {
        return dao.getRole(roleId);
    }

    public static void updateRole(Role role) {
        dao.updateRole(role);
    }

    public static void removeRole(int roleId) {
        dao.removeRole(roleId);
        // Cached keys do not record which role produced an answer, so any such change empties the
        // whole cache.
        rightCache.clear();
    }

    public static List/*<Role>*/ getRoles() {
        return dao.getRoles(application);
    }

    public static List listFunntionsInRole(int roleId) {
        return dao.listFunctionsInRole(roleId, application);
    }

    public static void addFunctionToRole(int roleId, int functionId) {
        dao.addFunctionToRole(roleId, functionId, application);
        rightCache.clear();
    }

    public static void removeFunctionFromRole(int roleId, int functionId) {
        dao.removeFunctionFromRole(roleId, functionId, application);
        rightCache.clear();
    }
    
    //************ ACL Operation. **********************/
    
    /**
     * 为指定的资源和用户增加一个权限纪录.
     * @param resourceId
     * @param roleId
     * @param userId
     */
    public static void addACLItem(String resourceId, int roleId, long userId) {
        // createResource turns the id into the Resource object that DAO expects; clearing the
        // cache afterwards lets hasRight see the new row.
        dao.addACLItem(createResource(resourceId), roleId, userId, application);
        //FIXME: 需要实现根据资源清空rightCache.
        rightCache.clear();
    }
    
    /**
     * 删除指定资源的用户指定的权限.
     * @param resourceId
     * @param roleId
     * @param userId
     */
    public static void removeACLItem(String resourceId, int roleId, long userId) {
        dao.removeACLItem(createResource(resourceId), roleId, userId, application);
        //FIXME: 需要实现根据资源清空rightCache.
        rightCache.clear();
    }
    
    /**
     * 删除指定资源的所有权限纪录.
     * @param resourceId
     */
    public static void removeACLByResource(String resourceId) {
        dao.removeACLByResource(resourceId, application);
        //FIXME: 需要实现根据资源清空rightCache.
        rightCache.clear();
    }
    
    /**
     * 向应用根添加一个权限纪录.
     * @param roleId
     * @param userId
     */
    public static void addACLItem(int roleId, long userId) {
        addACLItem(Resource.RootResource.getId(), roleId, userId);
    }
    
    /**
     * 删除应用根的权限纪录.
     * @param roleId
     * @param userId
     */
    public static void removeACLItem(int roleId, long userId) {
        removeACLItem(Resource.RootResource.getId(), roleId, userId);
    }
    
    /**
     * 获取对指定资源有权限的ACLItem列表.
     * @param resourceId the resourceId
     * @return List<ACLItem>
     */
    public static List/*<ACLItem>*/ listACLOfResource(String resourceId) {
        return genACL(dao.listACLOfResource(resourceId, application));
    }
    
    /**
     * 列出对应用根拥有权限的ACLItem列表.
     * @return
     */
    public static List/*<ACLItem>*/ listACLOfRoot() {
        return listACLOfResource(Resource.RootResource.getId());
    }
    
    /**
     * 获取指定用户在当前应用中的所有ACLItem信息.
     * @param userId
     * @return List<ACLItem>
     */
    public static List/*<ACLItem>*/ listACLOfUser(long userId) {
        return genACL(dao.listACLOfUser(userId, application));
    }

    /*
     * 根据ACL记录生成相应的ACLItem列表.
     * @param aclKeyList List<String[resourceId,roleId,userId]
     * @return List<ACLItem>
     */
    private static List/*<ACLItem>*/ genACL(List aclKeyList) {
        // An empty input is returned as the same list object rather than as a new list.
        if (aclKeyList.size() == 0) {
            return aclKeyList;
        }
        List/*<ACLItem>*/ result = new ArrayList();
        int c = aclKeyList.size();
        for (int i = 0; i < c; i++) {
            ACLItem item = new ACLItem();
            item.setApplication(application);
            // rec holds {resourceId, roleId, userId} as built by DAO's ACL_PROCESSER. Each record
            // costs one getRole query and one Client.getUser call, and a role id that is not
            // numeric raises NumberFormatException.
            String[] rec = (String[]) aclKeyList.get(i);
            item.setResource(Facade.createResource(rec[0]));
            item.setRole(Facade.getRole(Integer.parseInt(rec[1])));
            item.setUser(Client.getUser(rec[2]));
            result.add(item);
        }
        return result;
    }
    
    public static List/*<UserInfo>*/ listUsersInApplication() {
        // DAO returns distinct user ids as strings, and Client turns them into UserInfo objects.
        return Client.getUsers(dao.listUserInApplication(application));
    }

    //******************** Right Check Operation. *******************/
    
    /**
     * 判断指定用户是否有在某个应用中有某种权限.
     * @param resourceId resource's id. 
     * @param functionId 功能项Id.
     * @param userId 用户Id.
     * @return boolean
     * @see Right
     */
    public static boolean hasRight(String resourceId, int functionId, long userId) {
        //admin 有最大的权限，直接返回true.
        if (isAdmin(userId)) {
            return true;
        }
        
        // For example, resource "42", function 3 and user 7 give the key 42-3-7, and a null
        // resourceId gives null-3-7. Admins return before this point, so their answers are never
        // cached.
        String key = new StringBuffer(String.valueOf(resourceId))
            .append('-').append(functionId).append('-').append(userId).toString();
        //注意这里应该缓存的是权限值，而不是实例，更新了任何权限都可以到时立即更新权限明细列表。        
        Boolean has = (Boolean) rightCache.get(key);
        // On a miss, the DAO answer is stored whether it is true or false, so denials are also
        // cached until the next clear.
        if (has == null) {
            has = dao.hasRight(createResource(resourceId), functionId, userId, application);
            rightCache.put(key, has);
        }
        return has.booleanValue();
    }
    
    /**
     * 检查指定用户在指定资源上有某种权限，如没有则抛出一个SecurityException.
     * @param resourceId
     * @param functionId 功能项Id.
     * @param userId 用户Id.
     * @see Right
     */
    public static void checkRight(String resourceId, int functionId, long userId) {
        if (!hasRight(resourceId, functionId, userId)) {
            // The message has the form resourceId.functionId.userId, for example 42.3.7.
            throw new SecurityException(new
                    StringBuffer(String.valueOf(resourceId)).append(".").append(functionId).append(".").append(userId).toString());
        }
    }

    /**
     * 判断指定用户是否有在某个应用中有某种权限.
     * @param functionId
     * @param userId
     * @return boolean
     */
    public static boolean hasRight(int functionId, long userId) {
        //admin 有最大的权限，直接返回true.
        if (isAdmin(userId)) {
            return true;
        }
        
        // For example, function 3 and user 7 give the key 3-7.
        String key = new StringBuffer().append(functionId).append('-').append(userId).toString();
        //注意这里应该缓存的是权限值，而不是实例，更新了任何权限都可以到时立即更新权限明细列表。        
        Boolean has = (Boolean) rightCache.get(key);
        if (has == null) {
            // This DAO overload checks only against the root resource id.
            has = dao.hasRight(functionId, userId, application);
            rightCache.put(key, has);
        }
        return has.booleanValue();
    }

    /**
     * 检查指定用户在应用中是否有某种权限，如没有则抛出一个SecurityException.
     * @param functionId
     * @param userId
     */
    public static void checkRight(int functionId, long userId) {
        if (!hasRight(functionId, userId)) {
            // Root checks report 0 in place of a resource id, for example 0.3.7.
            throw new SecurityException(new
                    StringBuffer("0").append(".").append(functionId).append(".").append(userId).toString());
        }
    }
    
    public static boolean isAdmin(long userId) {
        return Client.isAdmin(userId);
    }

    public static void checkAdmin(long userId) {
        if (!isAdmin(userId)) {
            throw new SecurityException("this function need administrator!");
        }
    }
    
    public static boolean isApplicationUser(long userId) {
        boolean result = false;
        // Administrators count as application users without a query. For anyone else, every call
        // loads the application's full user list and scans it until the id matches.
        if (!isAdmin(userId)) {//非管理员
            List users = listUsersInApplication();
            for (int i = 0, c = users.size(); i < c; i++) {
                UserInfo userInfo = (UserInfo)users.get(i);
                if (userInfo.getId() == userId) {//在应用中
                    result = true;
                    break;//已找到
                }
            }    
        } else {//管理员
            result = true;
        }
        return result;
    }
    
    /**
     * 清除资源权限缓存.
     */
    public static void clearCache() {
        // Empties all cached answers. The facade's own role-function and ACL writes already do
        // this, so call it for rights changed by other means.
        rightCache.clear();
    }
}
