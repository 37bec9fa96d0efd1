/*
 * Exposes one application's permission configuration as a management MBean. It loads, imports,
 * exports, saves and lists versions of a PermissionsConfigDto kept in a ConfigurationStore under
 * the application's config key. On registration it loads the version valid now. If none is
 * available, it falls back to the holder's current config or an empty one named default. Store
 * calls run with the thread's context class loader switched to the store's own loader and restored
 * afterwards. Role editing is handed to a PermissionsConfigAdmin from getConfigMbeanInstance,
 * which pairs the editable config with the one active in the store.
 */
package de.dalrefen.gov2.server.permissions;

import de.dalrefen.gov2.server.admin.VersionInformationEntry;
import de.dalrefen.gov2.server.admin.configuration.ComponentKey;
import de.dalrefen.gov2.server.admin.configuration.ConfigurationStore;
import de.dalrefen.gov2.server.admin.configuration.ConfigurationStoreException;
import de.dalrefen.gov2.server.admin.configuration.ConfigurationStoreFactory;
import de.dalrefen.gov2.server.admin.mbean.AbstractComponentsMainMBean;
import de.dalrefen.gov2.server.constants.admin.GlobalManagementCodes;
import de.dalrefen.gov2.server.constants.admin.ManagementMessage;
import de.dalrefen.gov2.server.permissions.schema.ObjectFactory;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.xml.bind.JAXBException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PermissionsAdmin extends AbstractComponentsMainMBean<PermissionsConfigDto>{
  
  private final static Log LOG=LogFactory.getLog(PermissionsAdmin.class);
  
  /**
   * Key for every read, write and listing in the store, taken once from the declaration.
   */
  private final ComponentKey configKey;
  private final SupportedPermissionObjectsAndTypes declaration;
  
  /**
   * Stays null when the store factory fails in the constructor; postRegister, getConfigNames and
   * getCurrentConfigInfo check for that case.
   */
  ConfigurationStore store;
  
  private static final String SW_VERSION = "$Name$";
  
  /**
   * For an application named abc, the MBean name is PERM_abc and the object name is
   * GovPermissions:application=abc,service=configuration. Any Throwable from the store factory is
   * only logged, so the bean is still built, just without a store.
   */
  public PermissionsAdmin(SupportedPermissionObjectsAndTypes declaration) throws MalformedObjectNameException{
    super("PERM_"+declaration.getApplicationName(), 
      new ObjectName("GovPermissions:application="+declaration.getApplicationName()+",service=configuration"));
    try{
      this.store=ConfigurationStoreFactory.getConfigurationStore();
    } catch(Throwable t){
      LOG.fatal("cannot reach configuration store", t);
    }
    this.declaration=declaration;
    this.configKey=declaration.getConfigKey();
  }

  
  @Override
  public void postRegister(Boolean registrationDone) {
    super.postRegister(registrationDone);

    // Loads the version valid at the current time, without a name filter; the returned message is
    // ignored here.
    if(store!=null){
      loadConfiguration(new Date(), null);
    }
    
    // If the inherited configuration is still unset (no store, no stored version or a load error),
    // the holder's current config for this key is used. If the holder has none, an empty config
    // carrying the key is used, under the name default.
    if(configuration==null){
     PermissionsConfigDto initialConfig=PermissionsConfigHolder.getInstance(configKey).getCurrentConfig();
     if(initialConfig==null){
       initialConfig=new PermissionsConfigDto(new ObjectFactory().createPermissionsConfigType());
       initialConfig.setConfigKey(configKey);
     }
     replaceConfiguration(initialConfig, "default");
    }
  }
  
  @Override
  public void preDeregister() throws Exception{
    // Unregisters the separate config MBean only while it is registered, since unregisterMBean
    // throws for a name that is gone.
    if(server.isRegistered(configOName)){
      server.unregisterMBean(configOName);
    }
  }

  @Override
  protected ManagementMessage importConfiguration(boolean overwrite, Collection<String> collection) {
    PermissionsConfigDto imported=null;
    PermissionsConfigDto merged;
    // Only elements containing the permissions namespace string are parsed, and only those carrying
    // this application's config key are taken. With several matches the last one wins, and any
    // parse error aborts the whole import without replacing anything.
    for(String element: collection){
      if(element.contains("http:/www.dalrefen.de/GovCommon_Permission/2011/05")){
        try{
          PermissionsConfigDto candidate=PermissionsConfigDto.readFrom(new StringReader(element));
          if(configKey.equals(candidate.getConfigKey())){
            imported=candidate;
          }
        } catch(JAXBException e){
          LOG.error("canot parse "+element, e);
          return GlobalManagementCodes.EC_INVALIDCONFIGURATIONDATA.createMessage();
        }
      }
    }
    // Merge example: current roles A and B, imported roles A and C. With overwrite, the imported A
    // is kept and only B is added. Without overwrite, both A and B from the current config are
    // passed to addRole, so the result for A depends on how addRole treats an existing name.
    if(imported!=null){
      merged=imported;
      if(configuration!=null){
        for(String roleName:this.configuration.getRoleNames()){
          if(overwrite && merged.getRole(roleName)!=null)
            continue;
          
          merged.addRole(configuration.getRole(roleName));
        }
      }
      
      
      // The merged config keeps the currently selected config name, and success is reported as the
      // empty NO_MESSAGE.
      this.replaceConfiguration(merged, this.configName);
      return GlobalManagementCodes.NO_MESSAGE.createMessage();
    }
    // No element matched the permissions namespace and this config key.
    return GlobalManagementCodes.EC_INVALIDCONFIGURATIONDATA.createMessage();
  }

  @Override
  protected String exportConfiguration() {
    // Returns an empty string when nothing is configured. On a JAXB failure it returns the text of
    // an error message instead of XML.
    if(configuration==null)
      return "";
    StringWriter writer=new StringWriter();
    try{
      configuration.writeTo(writer);
    } catch(JAXBException e){
      LOG.error("cannot convert to XML", e);
      return GlobalManagementCodes.EC_UNEXPECTED_ERROR.createMessage(e.getMessage()).toString();
    }
    return writer.toString();
  }

  @Override
  protected String getConfigKey() {
    // Example: domain GovPermissions and config key text K give GovPermissions_K.
    return this.objectName.getDomain()+"_"+this.configKey.toString();
  }

  @Override
  protected List<ManagementMessage> performWarmupTests() {
    throw new UnsupportedOperationException("The Permission Store does not support states");
  }

  @Override
  protected PermissionsConfigDto getNewConfig() {
    // Same empty config as the fallback in postRegister: a schema-generated config type plus this
    // application's key.
    PermissionsConfigDto config=new PermissionsConfigDto(new ObjectFactory().createPermissionsConfigType());
    config.setConfigKey(configKey);
    return config;
  }

  @Override
  protected Object getConfigMbeanInstance(PermissionsConfigDto config) {
    // The active config is read for the current date with replaceConfigName false, so building the
    // admin bean never changes configName. On store or parse errors, or when nothing is stored, an
    // empty keyed config is used instead, so getmodified compares the edits against an empty
    // config.
    PermissionsConfigDto activeConfig=null;
    try{
      activeConfig=getConfiguration(new Date(), null, false);
    } catch(ConfigurationStoreException e){
      LOG.error("config store not working", e);
    } catch(JAXBException e){
      LOG.error("cannot parse configuration", e);
    }
    if(activeConfig==null){
      activeConfig=new PermissionsConfigDto(new ObjectFactory().createPermissionsConfigType());
      activeConfig.setConfigKey(configKey);
    }
    return new PermissionsConfigAdmin(declaration, config, activeConfig);
  }

  @Override
  protected String loadConfigByDate(Date version) {
    return loadConfiguration(version, null);
  }


  @Override
  protected String loadConfigByName(String name) {
    return loadConfiguration(null, name);
  }


  /**
   * Shared by both load variants. Null means success; otherwise it returns message text:
   * CONFIGURATIONDATANOTFOUND when no version matches, UNEXPECTED_ERROR for store or parse
   * failures.
   */
  private String loadConfiguration(Date date, String name) {
    try{      
      PermissionsConfigDto loadedConfig=getConfiguration(date, name, true);
      if(loadedConfig!=null){
        this.replaceConfiguration(loadedConfig, this.configName);
        return null;
      }
      return GlobalManagementCodes.EC_CONFIGURATIONDATANOTFOUND.createMessage().toString();
    } catch(ConfigurationStoreException e){
      return GlobalManagementCodes.EC_UNEXPECTED_ERROR.createMessage(e.getMessage()).toString();
    } catch(JAXBException e){
      return GlobalManagementCodes.EC_UNEXPECTED_ERROR.createMessage(e.getMessage()).toString();
    }
  }

  
  /**
   * Selects by date when name is null, otherwise the latest version with that name. With
   * replaceConfigName true, configName is taken from the found version before its content is
   * parsed.
   */
  private PermissionsConfigDto getConfiguration(Date date, String name, boolean replaceConfigName) throws ConfigurationStoreException, JAXBException{
    // The caller's context class loader is saved and restored in finally, so the thread gets it
    // back even when the store or JAXB throws.
    ClassLoader loader=Thread.currentThread().getContextClassLoader();
    try{
      Thread.currentThread().setContextClassLoader(store.getClass().getClassLoader());

    VersionInformationEntry version=name==null ? store.getVersionInformationByDate(configKey, date) : store.getLatestVersionByName(configKey, name);
    if(version==null){
      return null;
    }
    if(replaceConfigName){
      configName=version.getConfigurationName();
    }
      return PermissionsConfigDto.readFrom(store.getReader(configKey, version));
    } finally{
      Thread.currentThread().setContextClassLoader(loader);
    }
  }



  @Override
  protected String saveConfig(String userName, String userRole, String comment) {
    ClassLoader loader=Thread.currentThread().getContextClassLoader();
    try{
      // A config that was never loaded or named is saved under default.
      if(configName==null)
        configName="default";
      
      Thread.currentThread().setContextClassLoader(store.getClass().getClassLoader());
      // Each save writes a new version stamped with the current time and the given user, role and
      // comment. The writer is closed even if serialising fails, and the config is re-applied only
      // after the write succeeds.
      VersionInformationEntry version=new VersionInformationEntry(new Date(), configName, userName, userRole, comment);
      Writer writer=store.getWriter(configKey, version);
      try{
        configuration.writeTo(writer);
      } finally{
        writer.close();
      }
      replaceConfiguration(configuration, configName);
    } catch(ConfigurationStoreException e){
      LOG.error("no config store reachable", e);
      return GlobalManagementCodes.EC_UNEXPECTED_ERROR.createMessage(e.getMessage()).toString();
    } catch(JAXBException e){
      LOG.error("Cannot create XML", e);
      return GlobalManagementCodes.INTERNAL_ERROR.createMessage().toString();
    } catch(IOException e){
      LOG.error("Cannot write output", e);
      return GlobalManagementCodes.INTERNAL_ERROR.createMessage().toString();
    } finally{
      Thread.currentThread().setContextClassLoader(loader);
    }
    return null;
  }


  @Override
  protected List<String> getConfigNames() {
    List<String> result=new ArrayList<String>();
    // Without a store the empty list is returned; a store error is logged and also yields the
    // still empty list.
    if(store==null)
      return result;
    ClassLoader loader=Thread.currentThread().getContextClassLoader();
    try{
      Thread.currentThread().setContextClassLoader(store.getClass().getClassLoader());

      result.addAll(store.getConfigNames(configKey));
    } catch(ConfigurationStoreException e){
      LOG.error("no config store reachable", e);
      return result;
    } finally{
      Thread.currentThread().setContextClassLoader(loader);
    }
    return result;
  }


  @Override
  protected String getChangeList() {
    return "not supported";
  }

  @Override
  protected VersionInformationEntry getCurrentConfigInfo() {
    // Returns null both when there is no store and when the store call fails.
    if(store==null)
      return null;
    ClassLoader loader=Thread.currentThread().getContextClassLoader();
    try{
      Thread.currentThread().setContextClassLoader(store.getClass().getClassLoader());

      return store.getLatestVersion(configKey);
    } catch(ConfigurationStoreException e){
      LOG.error("no config store reachable", e);
      return null;
    } finally{
      Thread.currentThread().setContextClassLoader(loader);
    }
  }

  @Override
  protected String getSwVersion() {
    return SW_VERSION;
  }

  @Override
  protected String getBuildNr() {
    return "not supported";
  }

  @Override
  protected List<VersionInformationEntry> getConfigHistory() {
    List<VersionInformationEntry> result=new ArrayList<VersionInformationEntry>();
    ClassLoader loader=Thread.currentThread().getContextClassLoader();
    // Any Throwable, not only store errors, is logged and turns into an empty history.
    try{
      Thread.currentThread().setContextClassLoader(store.getClass().getClassLoader());

      result.addAll(store.getConfigHistory(configKey));
    } catch(Throwable e){
      LOG.error("no config history reachable", e);
      return result;
    } finally{
      Thread.currentThread().setContextClassLoader(loader);
    }
    return result;
  }


  @Override
  protected PermissionsConfigDto getConfiguration(VersionInformationEntry version) throws ConfigurationStoreException, JAXBException, IOException {
    return null;
  }

}
