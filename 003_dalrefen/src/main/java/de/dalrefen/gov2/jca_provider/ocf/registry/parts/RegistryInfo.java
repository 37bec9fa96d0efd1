/*
 * Exposes the fixed configuration of a registry, and the nested Util builds one from persisted
 * content. createRegistryInfo reads the content at the given URL and creates, by reflection, the
 * entry handler named in its Info. It then resolves the stored mode name to a RegistryMode and
 * wraps these values in an anonymous RegistryInfo. Last, it calls the handler's init with that
 * info. The lock passed at creation only decides isLocked.
 */
package de.dalrefen.gov2.jca_provider.ocf.registry.parts;

import de.dalrefen.common.AssertUtil;
import de.dalrefen.common.EnumUtil;
import de.dalrefen.gov2.jca_provider.ocf.registry.entry.EntryHandler;
import de.dalrefen.gov2.jca_provider.ocf.registry.impl.PersistenceUtil;
import de.dalrefen.gov2.jca_provider.ocf.registry.modes.RegistryMode;
import de.dalrefen.gov2.jca_provider.ocf.registry.xml.RegistryContent;

import java.net.URL;

public interface RegistryInfo<E> 
{
  // *********************************************************** Methods
  
  Class<E> getRegistryEntryClass()
      throws IllegalStateException;
  
  RegistryMode getMode()
      throws IllegalStateException;

  EntryHandler<E> getEntryHandler()
       throws IllegalStateException;
  
  URL getPersistenceURL()
      throws IllegalStateException;
  
  RegistryContent.Info getInfo();
  
  boolean isLocked();

  // *********************************************************** Functions
  
  static class Util
  {
    private Util()
    {
      
    }
    
    public static <T> RegistryInfo<T> createRegistryInfo(
      final Object lock,
      final Class<T> registryEntryClass,
      final URL persistenceURL)
        throws IllegalArgumentException, IllegalStateException, IllegalAccessException
    {
      AssertUtil.notNull(registryEntryClass, "entry Class");
      AssertUtil.notNull(persistenceURL, "persistence URL");
      
      // 1) read persistent registry content
      final RegistryContent registryContent = PersistenceUtil.readRegistryContent(persistenceURL);
      
      // 2) determine Info
      final RegistryContent.Info info = registryContent.getInfo();

      // 3) create handler
      EntryHandler<T> instance = null;
      try
      {
        // The handler class is loaded by the name stored in Info and built with its no-argument
        // constructor. The cast checks EntryHandler at runtime but not T, so the handler's entry
        // type is never compared with registryEntryClass.
        final EntryHandler<T> newHandler = (EntryHandler<T>) Class.forName(info.getEntryHandlerClassName()).newInstance();
        instance = newHandler;
      } 
      catch (InstantiationException e)
      {
        // All three reflection failures are rethrown as IllegalArgumentException with the cause
        // kept, so a bad handler class name shows up as a bad argument.
        throw new IllegalArgumentException("handler not instantiated: " + e.getMessage(), e);
      }
      catch (IllegalAccessException e)
      {
        throw new IllegalArgumentException("handler not accessible: " + e.getMessage(), e);
      }
      catch (ClassNotFoundException e)
      {
        throw new IllegalArgumentException("Class of handler not found: " + e.getMessage(), e);
      }
      // Copied into a final local because instance is reassigned, and the anonymous class below
      // can only capture effectively final variables.
      final EntryHandler<T> handler = instance;
      
      // 4) determine registry mode
      final RegistryMode registryMode = EnumUtil.getEnumByName(RegistryMode.class,info.getMode());
      AssertUtil.notNull(registryMode,"mode of registry");
      
      // 5) create registry info
      RegistryInfo<T> result = new RegistryInfo<T>()
      {

        public EntryHandler<T> getEntryHandler() throws IllegalStateException
        {
          return handler;
        }

        public RegistryContent.Info getInfo()
        {
          return info;
        }

        public RegistryMode getMode() throws IllegalStateException
        {
          return registryMode;
        }

        public URL getPersistenceURL() throws IllegalStateException
        {
          return persistenceURL;
        }

        public Class<T> getRegistryEntryClass() throws IllegalStateException
        {
          return registryEntryClass;
        }

        public boolean isLocked()
        {
          // Any non-null lock passed to createRegistryInfo makes this report locked.
          return lock != null;
        }
        
      };
      
      // 6) initialize handler
      if (result != null)
      {
        // The handler gets the finished info and the same lock, so init runs only once every
        // getter returns its final value.
        handler.init(lock, registryMode, result);
      }
      
      return result;
    }
  

  }



  
}
