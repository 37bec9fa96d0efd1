/*
 * Keeps configuration documents as text through a DatabaseStoreBusiness bean, which is normally
 * found by an EJB lookup. Queries for history, names and versions pass straight to the bean with
 * debug logging. The paging overload of getConfigHistory fetches the full history and cuts the
 * page out locally. load parses a stored string into a DOM and store serialises a DOM back into a
 * string. getWriter instead buffers text in memory until close writes it, and every write, whether
 * from store or close, is followed by fireConfigurationStored, which informs the superclass
 * listeners and then the bean.
 */
package de.dalrefen.gov2.server.admin.configuration.impl.database;

import de.dalrefen.gov2.server.ApplicationServerTools;
import de.dalrefen.gov2.server.CloseableWriter;
import de.dalrefen.gov2.server.ServiceLocator;
import de.dalrefen.gov2.server.admin.VersionInformationEntry;
import de.dalrefen.gov2.server.admin.configuration.ComponentKey;
import de.dalrefen.gov2.server.admin.configuration.ConfigurationEvent;
import de.dalrefen.gov2.server.admin.configuration.ConfigurationStore;
import de.dalrefen.gov2.server.admin.configuration.ConfigurationStoreException;
import de.dalrefen.gov2.server.admin.configuration.LocalConfigurationEvent;
import de.dalrefen.gov2.server.admin.configuration.impl.AbstractConfigurationStore;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.naming.NamingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DatabaseStore extends AbstractConfigurationStore
    implements ConfigurationStore, Closeable
{
  private static final Log LOG = LogFactory.getLog( DatabaseStore.class );

  /**
   * Receives every read, write and notification; it is set either by the package-private
   * constructor or by the bean lookup in the private one.
   */
  DatabaseStoreBusiness aDatabaseStoreBusiness;

  /**
   * Key, version and buffer of the pending write: getWriter fills all three and close reads them,
   * so close only has data to save after getWriter has run, and a second getWriter call replaces
   * the first one's pending values.
   */
  private ComponentKey aComponentKey = null;
  private VersionInformationEntry aVersionInformationEntry = null;
  private StringWriter aStringWriter = null;

  /**
   * Static, and assigned in createDatabaseStore just before the private constructor reads it, so
   * that constructor depends on the factory having run first.
   */
  private static ServiceLocator aServiceLocator = null;
  /**
   * The only public way to build the store; it sets the shared locator again on every call before
   * constructing.
   */
  public static DatabaseStore createDatabaseStore() throws ConfigurationStoreException
  {
    try
    {
      // A NamingException from this lookup, or from the bean lookup in the private constructor, is
      // rethrown as ConfigurationStoreException.
      aServiceLocator = ServiceLocator.getInstance("DatabaseStore",ApplicationServerTools.getDefaultJNDIEnv("GovServerCommon"));
      return new DatabaseStore();
    }
    catch( NamingException e )
    {
      throw new ConfigurationStoreException( e );
    }
  }

  /**
   * Constructor taking the business object directly.
   *
   * @param inpDatabaseStoreBusiness    Overwrites the JEE lookup of the DatabaseStoreBusiness object.
   */
  DatabaseStore( DatabaseStoreBusiness inpDatabaseStoreBusiness )
  {
    this.aDatabaseStoreBusiness = inpDatabaseStoreBusiness;
  }

  private DatabaseStore() throws NamingException
  {
    // Looks the bean up by its global JNDI name through the DatabaseStoreRemote view rather than
    // DatabaseStoreLocal.
    aDatabaseStoreBusiness = aServiceLocator.getEJB3Remote("java:global/05_GovServerCommon/DatabaseStore/DatabaseStoreBean", DatabaseStoreRemote.class);
  }

  public SortedSet<VersionInformationEntry> getConfigHistory(
      ComponentKey inpComponentKey ) throws ConfigurationStoreException
  {
    LOG.debug( "getConfigHistory() starting for ComponentKey: " +
        inpComponentKey );
    // Returned exactly as the bean gives it, unlike the paged overload below, which copies entries
    // into a new set.
    SortedSet<VersionInformationEntry> tmpConfigHistory = aDatabaseStoreBusiness.getConfigHistory( inpComponentKey );
    LOG.debug( "getConfigHistory() ending for ComponentKey: " +
        inpComponentKey );
    return tmpConfigHistory;
  }

  /**
   * Keeps the entries at zero-based positions offset to offset+amount-1 in iteration order; for
   * example, offset 2 and amount 3 over ten entries keep the third, fourth and fifth. An amount of
   * zero or less, or an offset past the end, gives an empty set.
   */
  public SortedSet<VersionInformationEntry> getConfigHistory(
      ComponentKey inpComponentKey, int inpOffset, int inpAmount ) throws ConfigurationStoreException
  {
    LOG.debug( "getConfigHistory() starting for ComponentKey: " +
        inpComponentKey );
    // A TreeSet without a comparator, so the page is ordered by the entries' natural ordering.
    SortedSet<VersionInformationEntry> retConfigHistory = new TreeSet<VersionInformationEntry>();
    SortedSet<VersionInformationEntry> tmpConfigHistory = aDatabaseStoreBusiness.getConfigHistory( inpComponentKey );
    int i = 0;
    for( VersionInformationEntry tmpVersionInformationEntry : tmpConfigHistory )
    {
      if( i < inpOffset )
      {
        i++;
        continue;
      }
      // Stops once the page is full instead of walking the rest of the history.
      if( i >= inpOffset + inpAmount )
      {
        break;
      }
      retConfigHistory.add( tmpVersionInformationEntry );
      i++;
    }
    LOG.debug( "getConfigHistory() ending for ComponentKey: " +
        inpComponentKey );
    return retConfigHistory;
  }

  public SortedSet<String> getConfigNames(
      ComponentKey inpComponentKey ) throws ConfigurationStoreException
  {
    LOG.debug( "getConfigNames() starting for ComponentKey: " +
        inpComponentKey );
    SortedSet<String> tmpConfigNames = aDatabaseStoreBusiness.getConfigNames( inpComponentKey );
    LOG.debug( "getConfigNames() ending for ComponentKey: " +
        inpComponentKey );
    return tmpConfigNames;
  }

  public VersionInformationEntry getLatestVersion( ComponentKey inpComponentKey )
    throws ConfigurationStoreException
  {
    LOG.debug( "getLatestVersion() starting for ComponentKey: " +
        inpComponentKey );
    VersionInformationEntry tmpLatestVersion = aDatabaseStoreBusiness.getLatestVersion( inpComponentKey );
    LOG.debug( "getLatestVersion() ending for ComponentKey: " +
        inpComponentKey );
    return tmpLatestVersion;
  }

  public VersionInformationEntry getLatestVersionByName(
      ComponentKey inpComponentKey, String inpConfigName )
    throws ConfigurationStoreException
  {
    LOG.debug( "getLatestVersionByName() starting for ComponentKey: " +
        inpComponentKey );
    VersionInformationEntry tmpLatestVersionByName = aDatabaseStoreBusiness.getLatestVersionByName( inpComponentKey, inpConfigName );
    LOG.debug( "getLatestVersionByName() ending for ComponentKey: " +
        inpComponentKey );
    return tmpLatestVersionByName;
  }

  public Reader getReader( ComponentKey inpComponentKey,
      VersionInformationEntry inpVersionInformationEntry )
      throws ConfigurationStoreException
  {
    String tmpDocumentString = aDatabaseStoreBusiness.readFromDatabase( inpComponentKey,
        inpVersionInformationEntry );
    // A null from the bean is passed on as null instead of as an empty reader.
    return ( tmpDocumentString == null ) ? null : new StringReader(
        tmpDocumentString );
  }

  public VersionInformationEntry getVersionInformationByDate(
      ComponentKey inpComponentKey, Date inpDate )
    throws ConfigurationStoreException
  {
    LOG.debug( "getVersionInformationByDate() starting for ComponentKey: " +
        inpComponentKey );
    VersionInformationEntry tmpVersionInformationByDate = aDatabaseStoreBusiness.getVersionInformationByDate( inpComponentKey, inpDate );
    LOG.debug( "getVersionInformationByDate() ending for ComponentKey: " +
        inpComponentKey );
    return tmpVersionInformationByDate;
  }

  public VersionInformationEntry getVersionInformationByNameAndDate(
      ComponentKey inpComponentKey, String inpName, Date inpDate )
    throws ConfigurationStoreException
  {
    LOG.debug( "getVersionInformationByNameAndDate() starting for ComponentKey: " +
        inpComponentKey + " and name " +
        inpName );
    VersionInformationEntry tmpVersionInformationByNameAndDate = aDatabaseStoreBusiness.getVersionInformationByNameAndDate( inpComponentKey, inpName, inpDate );
    LOG.debug( "getVersionInformationByNameAndDate() ending for ComponentKey: " +
        inpComponentKey + " and name " +
        inpName );
    return tmpVersionInformationByNameAndDate;
  }

  public Writer getWriter( ComponentKey inpComponentKey,
      VersionInformationEntry inpVersionInformationEntry )
      throws ConfigurationStoreException
  {
    // Only records where to write; nothing reaches the database until close saves the buffered
    // text.
    this.aComponentKey = inpComponentKey;
    this.aVersionInformationEntry = inpVersionInformationEntry;
    aStringWriter = new StringWriter();
    return new CloseableWriter( aStringWriter, this );
  }

  public Document load( ComponentKey inpComponentKey,
      VersionInformationEntry inpVersionInformationEntry,
      DocumentBuilderFactory inpDocumentBuilderFactory )
      throws ConfigurationStoreException
  {
    LOG.debug( "load() starting for ComponentKey: " +
        inpComponentKey );
    // A missing document yields null, as in getReader.
    String tmpDocumentString = aDatabaseStoreBusiness.readFromDatabase( inpComponentKey,
        inpVersionInformationEntry );
    if( tmpDocumentString == null )
    {
      return null;
    }
    DocumentBuilderFactory tmpDocumentBuilderFactory = inpDocumentBuilderFactory;
    if( tmpDocumentBuilderFactory == null )
    {
      tmpDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
    }
    try
    {
      // Tests the argument, not the local variable, so a caller's factory is used as given and
      // these features are set only on the default factory created above.
      if( inpDocumentBuilderFactory == null )
      {
        // the default factory resolves no external entities or DTDs
        tmpDocumentBuilderFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        tmpDocumentBuilderFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        tmpDocumentBuilderFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
      }
      DocumentBuilder tmpDocumentBuilder = tmpDocumentBuilderFactory.newDocumentBuilder();
      Reader tmpReader = new StringReader( tmpDocumentString );
      InputSource tmpInputSource = new InputSource( tmpReader );
      LOG.debug( "load() ending for ComponentKey: " +
          inpComponentKey );
      return tmpDocumentBuilder.parse( tmpInputSource );
    }
    catch( ParserConfigurationException e )
    {
      // Also raised by setFeature when the default factory does not support one of the three
      // features.
      throw new ConfigurationStoreException( e );
    }
    catch( SAXException e )
    {
      throw new ConfigurationStoreException( e );
    }
    catch( IOException e )
    {
      throw new ConfigurationStoreException( e );
    }
  }

  /**
   * Passing null makes load create the default factory, with external entities and external DTD
   * loading switched off.
   */
  public Document load( ComponentKey inpComponentKey,
      VersionInformationEntry inpVersionInformationEntry )
      throws ConfigurationStoreException
  {
    return load( inpComponentKey, inpVersionInformationEntry, null );
  }

  /**
   * Serialises the DOM to a string, writes it through the bean and then fires the stored event;
   * inpConfig must not be null, since getFirstChild is called on it before anything else.
   */
  public void store( ComponentKey inpComponentKey,
      VersionInformationEntry inpVersionInformationEntry, Document inpConfig )
      throws ConfigurationStoreException
  {
    LOG.debug( "store() starting for ComponentKey: " +
        inpComponentKey );
    // TODO remove this debug code
    Node tmpFirstChild = inpConfig.getFirstChild();
    if( tmpFirstChild != null)
    {
      LOG.debug( "store() first child: " +
          tmpFirstChild.getNodeName() );
      NamedNodeMap tmpAttributes = tmpFirstChild.getAttributes();
      // only element nodes have attributes
      if( tmpAttributes != null )
      {
        for( int i = 0; i < tmpAttributes.getLength(); i++ )
        {
          Node tmpNode = tmpAttributes.item( i );
          LOG.debug( "store() node: " +
              tmpNode.getNodeName() + "=" +
              tmpNode.getNodeValue() );
        }
      }
    }
    // TODO end remove this debug code
    DOMSource tmpSource = new DOMSource( inpConfig );
    StringWriter tmpWriter = new StringWriter();
    StreamResult tmpResult = new StreamResult( tmpWriter );
    TransformerFactory tmpTransformerFactory;
    try
    {
      tmpTransformerFactory = TransformerFactory.newInstance();
      LOG.debug( "store() TransformerFactory: " +
          tmpTransformerFactory );
      // newTransformer without a stylesheet gives an identity transform, which copies the DOM
      // unchanged into the string writer.
      Transformer tmpTransformer = tmpTransformerFactory.newTransformer();
      LOG.debug( "store() Transformer: " +
          tmpTransformer );
      // Indentation is off, so the stored text gains no added whitespace.
      tmpTransformer.setOutputProperty(OutputKeys.INDENT, "no");
      tmpTransformer.transform( tmpSource, tmpResult );
    }
    catch( TransformerConfigurationException e )
    {
      throw new ConfigurationStoreException( e );
    }
    catch( TransformerFactoryConfigurationError e )
    {
      // TransformerFactoryConfigurationError is an Error, caught here so that a missing or broken
      // factory also surfaces as ConfigurationStoreException.
      throw new ConfigurationStoreException( e );
    }
    catch( TransformerException e )
    {
      throw new ConfigurationStoreException( e );
    }
    String tmpString = tmpWriter.toString();
    LOG.debug( "store() converted Document to String for ComponentKey: " +
        inpComponentKey + ". Length of String: " +
        tmpString.length() );
    // The event fires only after writeToDatabase returns, so a failed transform or write raises no
    // stored event.
    aDatabaseStoreBusiness.writeToDatabase( inpComponentKey, inpVersionInformationEntry, tmpString );
    fireConfigurationStored(
        inpComponentKey,
        inpVersionInformationEntry,
        new LocalConfigurationEvent(this));
    LOG.debug( "store() ending for ComponentKey: " +
        inpComponentKey );
  }

  /**
   * Saves whatever was written to the writer from getWriter under the key and version recorded
   * there, then fires the same event as store.
   */
  public void close() throws IOException
  {
    aDatabaseStoreBusiness.writeToDatabase( aComponentKey, aVersionInformationEntry, aStringWriter.toString() );
    fireConfigurationStored(
        aComponentKey,
        aVersionInformationEntry,
        new LocalConfigurationEvent(this));
  }

  /**
   * Informs the listeners registered with the superclass first and then hands key and version to
   * the bean, so every write from store or close reaches both.
   */
  @Override
  protected void fireConfigurationStored(
      ComponentKey inpComponentKey,
      VersionInformationEntry inpVersionInformationEntry,
      ConfigurationEvent inpConfigurationEvent )
  {
    LOG.debug("fireConfigurationStored() ComponentKey=" + inpComponentKey + "; Version=" + inpVersionInformationEntry );
    super.fireConfigurationStored(
        inpComponentKey,
        inpVersionInformationEntry,
        inpConfigurationEvent );
    aDatabaseStoreBusiness.fireConfigurationStored(inpComponentKey, inpVersionInformationEntry);
  }

}
