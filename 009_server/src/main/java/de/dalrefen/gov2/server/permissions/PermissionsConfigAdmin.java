/*
 * Management bean for editing the roles of one permission configuration. addRole, removeRole,
 * grant and revoke change editableConfig in place, and grant and addRole check against the
 * permission objects and types the declaration supports. activeConfig is only read, so getmodified
 * reports whether the edits differ from it. The other getters pass the declaration's data through.
 */
package de.dalrefen.gov2.server.permissions;

import de.dalrefen.gov2.server.GovManagementException;
import de.dalrefen.gov2.server.admin.configuration.ComponentKey;
import de.dalrefen.gov2.server.constants.admin.AdminGlobals;
import de.dalrefen.gov2.server.constants.admin.GlobalManagementCodes;
import de.dalrefen.gov2.server.constants.admin.WAManagementCodes;
import de.dalrefen.gov2.server.permissions.schema.ObjectFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PermissionsConfigAdmin implements PermissionsConfigAdminMBean{
  
  private final static Log LOG=LogFactory.getLog(PermissionsConfigAdmin.class);

 
  private final SupportedPermissionObjectsAndTypes declaration;
  /**
   * editableConfig is changed in place by every edit and handed out by getActualPermissionConfig;
   * activeConfig serves only as the comparison base for getmodified.
   */
  private final PermissionsConfigDto editableConfig;
  private final PermissionsConfigDto activeConfig;

  public PermissionsConfigAdmin(SupportedPermissionObjectsAndTypes declaration, PermissionsConfigDto editableConfig, PermissionsConfigDto activeConfig){
    this.declaration=declaration;
    this.editableConfig=editableConfig;
    this.activeConfig=activeConfig;
  }
  
  


  @Override
  public void addRole(String roleName) throws GovManagementException {
    // Names in the reserved set or starting with an underscore are refused, and a name already
    // present fails with EC_ELEMENT_EXIST.
    if(AdminGlobals.RESERVED_ROLE_NAMES.contains(roleName)||roleName.startsWith("_"))
      throw new GovManagementException(WAManagementCodes.ERROR_RESERVED_ROLE_NAME.createMessage(roleName));
    if(editableConfig.getRole(roleName) != null) throw new GovManagementException(GlobalManagementCodes.EC_ELEMENT_EXIST.createMessage(roleName));
    PermissionsConfigRoleDto role=new PermissionsConfigRoleDto(new ObjectFactory().createRoleType()); 
    role.setName(roleName);
    // A role named like a permission object gets every declared type on that object. Example: role
    // orders, with declared types read and write, starts with orders mapped to {read, write}.
    if(getPermissionObjects().contains(roleName)){
      role.addPermission(roleName, new HashSet<String>(declaration.getPermissionTypes()));
    }
    editableConfig.addRole(role);
  }

  @Override
  public Map<String, Set<String>> getPermissions(String roleName) throws GovManagementException {
    // A missing role fails with EC_MISSINGCONFIGVALUE. The returned sets are read-only views, so
    // later grant or revoke calls on the same role show through them.
    final PermissionsConfigRoleDto role=editableConfig.getRole(roleName);
    if(role == null) throw new GovManagementException(GlobalManagementCodes.EC_MISSINGCONFIGVALUE.createMessage("role"));
    Map<String, Set<String>> result = new HashMap<String, Set<String>>();
    for(Map.Entry<String, Set<String>> entry: role.getPermissions().entrySet()) { // copy entries, make sets unmodifiable
      result.put(entry.getKey(), Collections.unmodifiableSet(entry.getValue()));
    }
    return Collections.unmodifiableMap(result); // return unmodifiable result
  }

  @Override
  public List<String> getRoles() {
    return Collections.unmodifiableList(new ArrayList<String>(this.editableConfig.getRoleNames()));
  }

  public PermissionsConfigDto getActualPermissionConfig(){
    return editableConfig;
  }
  
  @Override
  public void grant(String roleName, String permissionObject, String permissionType) throws GovManagementException {
    LOG.debug("Entry grant with roleName:"+roleName+" permissionObject: "+permissionObject+"permissionType"+permissionType);
    // Both values must be declared by the application, so granting * works only if * is among the
    // declared types.
    if(!declaration.getPermissionObjects().contains(permissionObject)) throw new GovManagementException(GlobalManagementCodes.EC_INVALIDVALUE_WITH_NAME.createMessage("permissionObject"));
    if(!declaration.getPermissionTypes().contains(permissionType)) throw new GovManagementException(GlobalManagementCodes.EC_INVALIDVALUE_WITH_NAME.createMessage("permissionType"));
    PermissionsConfigRoleDto role = editableConfig.getRole(roleName);
    if(role == null) { throw new GovManagementException(GlobalManagementCodes.EC_INVALIDVALUE_WITH_NAME.createMessage("role")); }
    Set<String> types = role.getPermissions().get(permissionObject);
    // Granting * replaces any existing set: {read, write} on orders becomes {*}. Other types are
    // added to the existing set, or to a new set if the object had none; adding a type already
    // present changes nothing.
    if(types == null || "*".equals(permissionType)) {
      types = new HashSet<String>();
      role.getPermissions().put(permissionObject, types);
    }
    types.add(permissionType);
  }



  @Override
  public void removeRole(String roleName) throws GovManagementException {
    // An unknown role name makes removeRole return false, which is reported as an invalid role.
    boolean result=editableConfig.removeRole(roleName);
    if(!result) throw new GovManagementException(GlobalManagementCodes.EC_INVALIDVALUE_WITH_NAME.createMessage("role"));  
  }
  

  @Override
  public void revoke(String roleName, String permissionObject, String permissionType) throws GovManagementException {
    
    LOG.debug("Entry revoke with roleName:"+roleName+" permissionObject: "+permissionObject+"permissionType"+permissionType);
    PermissionsConfigRoleDto role=editableConfig.getRole(roleName);
    if(role == null) { throw new GovManagementException(GlobalManagementCodes.EC_INVALIDVALUE_WITH_NAME.createMessage("role")); }
    Set<String> types=role.getPermissions().get(permissionObject);
    // Revoking a type that is not granted fails. Once the last type is removed, the object's entry
    // is dropped: revoking read from {read} removes orders from the role entirely.
    if(types==null || !types.contains(permissionType)) { throw new GovManagementException(GlobalManagementCodes.EC_INVALIDVALUE.createMessage());  }
    types.remove(permissionType);
    if(types.isEmpty()){
      role.getPermissions().remove(permissionObject);
    }
  }

  @Override
  public Boolean getmodified() {
    // Relies on PermissionsConfigDto.equals, so any edit that makes the two configs unequal counts
    // as modified.
    return !editableConfig.equals(activeConfig);
  }




  @Override
  public String getApplicationName() {
    return declaration.getApplicationName();
  }




  @Override
  public String getHelpKey() {
    return declaration.getHelpKey();
  }




  @Override
  public String getPermissionObjectDescription() {
    return declaration.getPermissionObjectDescription();
  }




  @Override
  public List<String> getPermissionObjects() {
    return declaration.getPermissionObjects();
  }




  @Override
  public List<String> getPermissionTypes() {
    return declaration.getPermissionTypes();
  }




  @Override
  public ComponentKey getConfigKey() {
    return declaration.getConfigKey();
  }
  
}
