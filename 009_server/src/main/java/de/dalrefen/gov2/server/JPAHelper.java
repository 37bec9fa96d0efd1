package de.dalrefen.gov2.server;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers that create named JPA queries, bind named parameters from a map and run them.
 * Every execution path is wrapped by preExecution and postExecution, which write a debug line
 * before the call and one with duration and result size after it.
 */
public final class JPAHelper {

    private static final Log LOG = LogFactory.getLog(JPAHelper.class);

    private JPAHelper() {
        // Utility-Klasse mit ausschliesslich statischen Methoden; nicht
        // instantiieren.
    }

    /**
     * Holt eine JPA-Query und fuehrt sie aus. Diese Methode erwartet keine
     * Parameter als Kriterien der Query. Wenn Parameter noetig sind, muss eine
     * andere Methode gewaehlt werden.
     * 
     * @param inpEntityManager
     *            Der {@link EntityManager} auf dem die {@link Query} ausgefuehrt
     *            werden soll.
     * @param inpQueryName
     *            Der Name der Query.
     * @return Die {@link List Liste} von Entitaeten.
     */
    public static List getResultList(final EntityManager inpEntityManager,
            final String inpQueryName) {
        // A null map means no parameters are bound and the debug line shows no parameter list.
        return getResultList(inpEntityManager, inpQueryName, null);

    }

    /**
     * Holt eine JPA-Query und fuehrt sie aus. Im Kriterium der Query wird ein
     * Parameter genutzt.
     * 
     * @param inpEntityManager
     *            Der {@link EntityManager} auf dem die {@link Query} ausgefuehrt
     *            werden soll.
     * @param inpQueryName
     *            Der Name der Query.
     * @param inpParmName
     *            Der Name des Query-Parameters.
     * @param inpParmValue
     *            Der Wert des Parameters.
     * @return Die {@link List Liste} von Entitaeten.
     */
    public static List getResultList(final EntityManager inpEntityManager,
            final String inpQueryName, final String inpParmName,
            final Object inpParmValue) {
        // Hashtable rejects null keys and null values, so a null parameter name or value throws
        // NullPointerException here, before any query is created. Binding null requires the map
        // overload with a map that accepts null values.
        final Map<String, Object> tmpParms = new Hashtable<String, Object>(1);
        tmpParms.put(inpParmName, inpParmValue);
        return getResultList(inpEntityManager, inpQueryName, tmpParms);
    }

    /**
     * Holt eine JPA-Query und fuehrt sie aus. Im Kriterium der Query werden ein
     * oder mehere Parameter genutzt.
     * 
     * @param inpEntityManager
     *            Der {@link EntityManager} auf dem die {@link Query} ausgefuehrt
     *            werden soll.
     * @param inpQueryName
     *            Der Name der Query.
     * @param inpParms
     *            <p>
     *            Eine {@link Map} mit Eintraegen mit den Query-Parameter-Namen
     *            als {@link String}-Schlussel und Query-Parameter-Werten als
     *            Werte.
     *            </p>
     * @return Die {@link List Liste} von Entitaeten.
     */
    public static List getResultList(final EntityManager inpEntityManager,
            final String inpQueryName, final Map<String, Object> inpParms) {
        // The same map is used twice: to bind the parameters, and, passed on, only to print them
        // in the debug line.
        final Query tmpQuery = getQuery(inpEntityManager, inpQueryName,
                inpParms);
        return getResultList(inpQueryName, tmpQuery, inpParms);
    }

    /**
     * Fuehrt eine vorkonfigurierte JPA-Query aus..
     * 
     * @param inpQueryName
     *            Der Name der Query (fuer Logging/Debugging).
     * @param inpQuery
     *            Die Query zum Ausfuehren.
     * @return Die {@link List Liste} von Entitaeten.
     */
    public static List getResultList(final String inpQueryName,
            final Query inpQuery) {
        // Passing null only suppresses the parameter list in the log; parameters already set on
        // the query still apply.
        return getResultList(inpQueryName, inpQuery, null);
    }

    /**
     * Fuehrt eine vorkonfigurierte JPA-Query aus..
     * 
     * @param inpQueryName
     *            Der Name der Query (fuer Logging/Debugging).
     * @param inpQuery
     *            Die Query zum Ausfuehren.
     * @param inpParms
     *            <p>
     *            Eine {@link Map} mit Eintraegen mit den Query-Parameter-Namen
     *            als {@link String}-Schlussel und Query-Parameter-Werten als
     *            Werte.
     *            </p>
     *            <p>
     *            Dient nur fuer das Logging/Debugging.
     *            </p>
     * @return Die {@link List Liste} von Entitaeten.
     */
    public static List getResultList(final String inpQueryName,
            final Query inpQuery, final Map<String, Object> inpParms) {

        final long tmpQueryStartTime = preExecution("getResultList",
                inpQueryName, inpParms);

        // If getResultList throws, postExecution is skipped and no closing debug line is written;
        // the exception reaches the caller unchanged.
        final List tmpResultList = inpQuery.getResultList();

        postExecution("getResultList", inpQueryName, tmpQueryStartTime,
                tmpResultList.size());

        return tmpResultList;
    }

    /**
     * Hollt eine JPA-Query und fuert sie aus.. Diese Methode erwartet KEINE
     * Parameter als Kriterien der Query. Wenn Parameter noetig sind, muss eine
     * andere Methode gewaehlt werden.
     * 
     * @param inpEntityManager
     *            Der {@link EntityManager} auf dem die {@link Query} ausgefuehrt
     *            werden soll.
     * @param inpQueryName
     *            Der Name der Query.
     * @return Die {@link List Liste} von Entitaeten.
     */
    public static <T> List<T> getTypedResultList(
            final EntityManager inpEntityManager, final Class<T> inpClazz,
            final String inpQueryName) {
        return getTypedResultList(inpEntityManager, inpClazz, inpQueryName,
                null);
    }

    /**
     * Holt eine JPA-Query und fuehrt sie aus. Im Kriterium der Query wird ein
     * Parameter genutzt.
     * 
     * @param inpEntityManager
     *            Der {@link EntityManager} auf dem die {@link Query} ausgefuehrt
     *            werden soll.
     * @param inpQueryName
     *            Der Name der Query.
     * @param inpParmName
     *            Der Name des Query-Parameters.
     * @param inpParmValue
     *            Der Wert des Parameters.
     * @return Die {@link List Liste} von Entitaeten.
     */
    public static <T> List<T> getTypedResultList(
            final EntityManager inpEntityManager, final Class<T> inpClazz,
            final String inpQueryName, final String inpParmName,
            final Object inpParmValue) {
        // As in getResultList, a null name or value fails in Hashtable.put.
        final Map<String, Object> tmpParms = new Hashtable<String, Object>(1);
        tmpParms.put(inpParmName, inpParmValue);
        return getTypedResultList(inpEntityManager, inpClazz, inpQueryName,
                tmpParms);
    }

    /**
     * Holt eine JPA-Query und fuehrt sie aus. Im Kriterium der Query werden ein
     * oder mehere Parameter genutzt.
     * 
     * @param inpEntityManager
     *            Der {@link EntityManager} auf dem die {@link Query} ausgefuehrt
     *            werden soll.
     * @param inpQueryName
     *            Der Name der Query.
     * @param inpParms
     *            <p>
     *            Eine {@link Map} mit Eintraegen mit den Query-Parameter-Namen
     *            als {@link String}-Schlussel und Query-Parameter-Werten als
     *            Werte.
     *            </p>
     * @return Die {@link List Liste} von Entitaeten.
     */
    public static <T> List<T> getTypedResultList(
            final EntityManager inpEntityManager, final Class<T> inpClazz,
            final String inpQueryName, final Map<String, Object> inpParms) {
        final TypedQuery<T> tmpQuery = getTypedQuery(inpEntityManager,
                inpClazz, inpQueryName, inpParms);
        return getTypedResultList(inpQueryName, tmpQuery, inpParms);
    }

    /**
     * Fuehrt eine vorkonfigurierte JPA-Query aus..
     * 
     * @param inpQueryName
     *            Der Name der Query (fuer Logging/Debugging).
     * @param inpQuery
     *            Die Query zum Ausfuehren.
     * @return Die {@link List Liste} von Entitaeten.
     */
    public static <T> List<T> getTypedResultList(final String inpQueryName,
            final TypedQuery<T> inpQuery) {
        // This overload has no parameter map, so the debug line never lists parameters, even if
        // the query has bound ones.
        final long tmpQueryStartTime = preExecution("getResultList",
                inpQueryName, null);

        final List<T> tmpResultList = inpQuery.getResultList();

        postExecution("getResultList", inpQueryName, tmpQueryStartTime,
                tmpResultList.size());

        return tmpResultList;
    }

    /**
     * Fuehrt eine vorkonfigurierte JPA-Query aus..
     * 
     * @param inpQueryName
     *            Der Name der Query (fuer Logging/Debugging).
     * @param inpQuery
     *            Die Query zum Ausfuehren.
     * @param inpParms
     *            <p>
     *            Eine {@link Map} mit Eintraegen mit den Query-Parameter-Namen
     *            als {@link String}-Schlussel und Query-Parameter-Werten als
     *            Werte.
     *            </p>
     *            <p>
     *            Dient nur fuer das Logging/Debugging.
     *            </p>
     * @return Die {@link List Liste} von Entitaeten.
     */
    public static <T> List<T> getTypedResultList(final String inpQueryName,
            final TypedQuery<T> inpQuery, final Map<String, Object> inpParms) {

        final long tmpQueryStartTime = preExecution("getTypedResultList",
                inpQueryName, inpParms);

        final List<T> tmpResultList = inpQuery.getResultList();

        postExecution("getTypedResultList", inpQueryName, tmpQueryStartTime,
                tmpResultList.size());

        return tmpResultList;
    }

    /**
     * Holt eine JPA-Query und fuertk sie aus.. Diese Methode erwartet KEINE
     * Parameter als Kriterien der Query. Wenn Parameter noetig sind, muss eine
     * andere Methode gewaehlt werden.
     * 
     * @param inpEntityManager
     *            Der {@link EntityManager} auf dem die {@link Query} ausgefuehrt
     *            werden soll.
     * @param inpQueryName
     *            Der Name der Query.
     * @return Das (einzige) Ergebnis der Query.
     * @throws NoResultException
     *             Wenn die Query kein Ergebnis liefert.
     */
    public static Object getSingleResult(final EntityManager inpEntityManager,
            final String inpQueryName) {
        return getSingleResult(inpEntityManager, inpQueryName, null);
    }

    /**
     * Hollt eine JPA-Query und fuehrt sie aus. Im Kriterium der Query wird ein
     * Parameter genutzt.
     * 
     * @param inpEntityManager
     *            Der {@link EntityManager} auf dem die {@link Query} ausgefuehrt
     *            werden soll.
     * @param inpQueryName
     *            Der Name der Query.
     * @param inpParmName
     *            Der Name des Query-Parameters.
     * @param inpParmValue
     *            Der Wert des Parameters.
     * @return Das (einzige) Ergebnis der Query.
     * @throws NoResultException
     *             Wenn die Query kein Ergebnis liefert.
     */
    public static Object getSingleResult(final EntityManager inpEntityManager,
            final String inpQueryName, final String inpParmName,
            final Object inpParmValue) {
        // As in getResultList, a null name or value fails in Hashtable.put.
        final Map<String, Object> tmpParms = new Hashtable<String, Object>(1);
        tmpParms.put(inpParmName, inpParmValue);
        return getSingleResult(inpEntityManager, inpQueryName, tmpParms);
    }

    /**
     * Hollt eine JPA-Query und fuehrt sie aus. Im Kriterium der Query werden ein
     * oder mehere Parameter genutzt.
     * 
     * @param inpEntityManager
     *            Der {@link EntityManager} auf dem die {@link Query} ausgefuehrt
     *            werden soll.
     * @param inpQueryName
     *            Der Name der Query.
     * @param inpParms
     *            <p>
     *            Eine {@link Map} mit Eintraegen mit den Query-Parameter-Namen
     *            als {@link String}-Schlussel und Query-Parameter-Werten als
     *            Werte.
     *            </p>
     * @return Das (einzige) Ergebnis der Query.
     * @throws NoResultException
     *             Wenn die Query kein Ergebnis liefert.
     */
    public static Object getSingleResult(final EntityManager inpEntityManager,
            final String inpQueryName, final Map<String, Object> inpParms) {

        final Query tmpQuery = getQuery(inpEntityManager, inpQueryName,
                inpParms);

        return getSingleResult(inpQueryName, tmpQuery, inpParms);
    }

    /**
     * Fuehrt eine vorkonfigurierte JPA-Query aus..
     * 
     * @param inpQueryName
     *            Der Name der Query (fuer Logging/Debugging).
     * @param inpQuery
     *            Die Query zum Ausfuehren.
     * @return Das (einzige) Ergebnis der Query.
     * @throws NoResultException
     *             Wenn die Query kein Ergebnis liefert.
     */
    public static Object getSingleResult(final String inpQueryName,
            final Query inpQuery, final Map<String, Object> inpParms) {

        final long tmpQueryStartTime = preExecution("getSingleResult",
                inpQueryName, inpParms);

        // NoResultException is caught only to log a result size of 0 before rethrowing it. Any
        // other exception, such as NonUniqueResultException for more than one row, leaves without
        // the closing debug line.
        try {
            final Object tmpSingleResult = inpQuery.getSingleResult();
            // A successful single result is always logged as size 1.
            postExecution("getSingleResult", inpQueryName, tmpQueryStartTime,
                    1);
            return tmpSingleResult;
        } catch (final NoResultException nre) {
            postExecution("getSingleResult", inpQueryName, tmpQueryStartTime,
                    0);
            // Rethrowing the caught instance keeps its original stack trace for the caller.
            throw nre;
        }
    }

    /**
     * Holt eine JPA-Query und fuertk sie aus.. Diese Methode erwartet KEINE
     * Parameter als Kriterien der Query. Wenn Parameter noetig sind, muss eine
     * andere Methode gewaehlt werden.
     * 
     * @param inpEntityManager
     *            Der {@link EntityManager} auf dem die {@link Query} ausgefuehrt
     *            werden soll.
     * @param inpQueryName
     *            Der Name der Query.
     * @return Das (einzige) Ergebnis der Query.
     * @throws NoResultException
     *             Wenn die Query kein Ergebnis liefert.
     */
    public static <T> T getSingleResult(final EntityManager inpEntityManager,
            final Class<T> inpClazz, final String inpQueryName) {
        return getSingleResult(inpEntityManager, inpClazz, inpQueryName, null);
    }

    /**
     * Hollt eine JPA-Query und fuehrt sie aus. Im Kriterium der Query wird ein
     * Parameter genutzt.
     * 
     * @param inpEntityManager
     *            Der {@link EntityManager} auf dem die {@link Query} ausgefuehrt
     *            werden soll.
     * @param inpQueryName
     *            Der Name der Query.
     * @param inpParmName
     *            Der Name des Query-Parameters.
     * @param inpParmValue
     *            Der Wert des Parameters.
     * @return Das (einzige) Ergebnis der Query.
     * @throws NoResultException
     *             Wenn die Query kein Ergebnis liefert.
     */
    public static <T> T getSingleResult(final EntityManager inpEntityManager,
            final Class<T> inpClazz, final String inpQueryName,
            final String inpParmName, final Object inpParmValue) {
        final Map<String, Object> tmpParms = new Hashtable<String, Object>(1);
        tmpParms.put(inpParmName, inpParmValue);
        return getSingleResult(inpEntityManager, inpClazz, inpQueryName,
                tmpParms);
    }

    /**
     * Hollt eine JPA-Query und fuehrt sie aus. Im Kriterium der Query werden ein
     * oder mehere Parameter genutzt.
     * 
     * @param inpEntityManager
     *            Der {@link EntityManager} auf dem die {@link Query} ausgefuehrt
     *            werden soll.
     * @param inpQueryName
     *            Der Name der Query.
     * @param inpParms
     *            <p>
     *            Eine {@link Map} mit Eintraegen mit den Query-Parameter-Namen
     *            als {@link String}-Schlussel und Query-Parameter-Werten als
     *            Werte.
     *            </p>
     * @return Das (einzige) Ergebnis der Query.
     * @throws NoResultException
     *             Wenn die Query kein Ergebnis liefert.
     */
    public static <T> T getSingleResult(final EntityManager inpEntityManager,
            final Class<T> inpClazz, final String inpQueryName,
            final Map<String, Object> inpParms) {

        final TypedQuery<T> tmpQuery = getTypedQuery(inpEntityManager,
                inpClazz, inpQueryName, inpParms);

        return getSingleResult(inpQueryName, tmpQuery, inpParms);
    }

    /**
     * Fuehrt eine vorkonfigurierte JPA-Query aus..
     * 
     * @param inpQueryName
     *            Der Name der Query (fuer Logging/Debugging).
     * @param inpQuery
     *            Die Query zum Ausfuehren.
     * @return Das (einzige) Ergebnis der Query.
     * @throws NoResultException
     *             Wenn die Query kein Ergebnis liefert.
     */
    public static <T> T getSingleResult(final String inpQueryName,
            final TypedQuery<T> inpQuery, final Map<String, Object> inpParms) {

        final long tmpQueryStartTime = preExecution("getSingleResult",
                inpQueryName, inpParms);

        try {
            // NoResultException wird gefangen, damit auch in diesem Fall das
            // Debug-Logging geschrieben wird.
            final T tmpSingleResult = inpQuery.getSingleResult();
            postExecution("getSingleResult", inpQueryName, tmpQueryStartTime,
                    1);
            return tmpSingleResult;
        } catch (final NoResultException nre) {
            postExecution("getSingleResult", inpQueryName, tmpQueryStartTime,
                    0);
            throw nre;
        }
    }

    /**
     * Erzeugt eine JPA-Query Objekt.
     * 
     * @param inpEntityManager
     *            Der {@link EntityManager} auf dem die {@link Query} spaeter
     *            ausgefuehrt werden soll. Die Query wird fuer diesen
     *            {@link EntityManager} kreiert.
     * @param inpQueryName
     *            Der Name der Query.
     * @return Die vorbereitete Query.
     */
    public static Query getQuery(final EntityManager inpEntityManager,
            final String inpQueryName) {
        return getQuery(inpEntityManager, inpQueryName, null);
    }

    /**
     * Erzeugt eine JPA-Query Objekt. Die Query erwartet genau einen Parameter.
     * 
     * @param inpEntityManager
     *            Der {@link EntityManager} auf dem die {@link Query} spaeter
     *            ausgefuehrt werden soll. Die Query wird fuer diesen
     *            {@link EntityManager} kreiert.
     * @param inpQueryName
     *            Der Name der Query.
     * @param inpParmName
     *            Der Name des Query-Parameters.
     * @param inpParmValue
     *            Der Wert des Parameters.
     * @return Die vorbereitete Query.
     */
    public static Query getQuery(final EntityManager inpEntityManager,
            final String inpQueryName, final String inpParmName,
            final Object inpParmValue) {
        final Map<String, Object> tmpParms = new Hashtable<String, Object>(1);
        tmpParms.put(inpParmName, inpParmValue);
        return getQuery(inpEntityManager, inpQueryName, tmpParms);
    }

    /**
     * Erzeugt eine JPA-Query Objekt. Die Query erwartet ein oder mehrere
     * Parameter.
     * 
     * @param inpEntityManager
     *            Der {@link EntityManager} auf dem die {@link Query} spaeter
     *            ausgefuehrt werden soll. Die Query wird fuer diesen
     *            {@link EntityManager} kreiert.
     * @param inpQueryName
     *            Der Name der Query.
     * @param inpParms
     *            <p>
     *            Eine {@link Map} mit Eintraegen mit den Query-Parameter-Namen
     *            als {@link String}-Schlussel und Query-Parameter-Werten als
     *            Werte.
     *            </p>
     * @return Die vorbereitete Query.
     */
    public static Query getQuery(final EntityManager inpEntityManager,
            final String inpQueryName, final Map<String, Object> inpParms) {
        // createNamedQuery throws IllegalArgumentException when no query of this name is defined
        // for the persistence unit.
        final Query tmpQuery = inpEntityManager.createNamedQuery(inpQueryName);

        // Query-Parameter setzen...
        if (null != inpParms) {
            // Each map entry becomes one named parameter. The name has to match a parameter in the
            // query, or setParameter throws IllegalArgumentException. Iteration order does not
            // matter because binding is by name, and an empty map binds nothing, the same as null.
            for (Map.Entry<String, Object> tmpParmEntry : inpParms.entrySet()) {
                tmpQuery.setParameter(tmpParmEntry.getKey(),
                        tmpParmEntry.getValue());
            }
        }

        return tmpQuery;
    }

    /**
     * Erzeugt ein Typisirte JPA-Query Objekt.
     * 
     * @param inpEntityManager
     *            Der {@link EntityManager} auf dem die {@link Query} spaeter
     *            ausgefuehrt werden soll. Die Query wird fuer diesen
     *            {@link EntityManager} kreiert.
     * @param inpQueryName
     *            Der Name der Query.
     * @return Die vorbereitete Query.
     */
    public static <T> TypedQuery<T> getTypedQuery(
            final EntityManager inpEntityManager, final Class<T> inpClazz,
            final String inpQueryName) {
        return getTypedQuery(inpEntityManager, inpClazz, inpQueryName, null);
    }

    /**
     * Erzeugt eine Typisirte JPA-Query Objekt. Die Query erwartet genau einen
     * Parameter.
     * 
     * @param inpEntityManager
     *            Der {@link EntityManager} auf dem die {@link Query} spaeter
     *            ausgefuehrt werden soll. Die Query wird fuer diesen
     *            {@link EntityManager} kreiert.
     * @param inpQueryName
     *            Der Name der Query.
     * @param inpParmName
     *            Der Name des Query-Parameters.
     * @param inpParmValue
     *            Der Wert des Parameters.
     * @return Die vorbereitete Query.
     */
    public static <T> TypedQuery<T> getTypedQuery(
            final EntityManager inpEntityManager, final Class<T> inpClazz,
            final String inpQueryName, final String inpParmName,
            final Object inpParmValue) {
        final Map<String, Object> tmpParms = new Hashtable<String, Object>(1);
        tmpParms.put(inpParmName, inpParmValue);
        return getTypedQuery(inpEntityManager, inpClazz, inpQueryName, tmpParms);
    }

    /**
     * Erzeugt eine Typisirte JPA-Query Objekt. Die Query erwartet ein oder
     * mehrere Parameter.
     * 
     * @param inpEntityManager
     *            Der {@link EntityManager} auf dem die {@link Query} spaeter
     *            ausgefuehrt werden soll. Die Query wird fuer diesen
     *            {@link EntityManager} kreiert.
     * @param inpQueryName
     *            Der Name der Query.
     * @param inpParms
     *            <p>
     *            Eine {@link Map} mit Eintraegen mit den Query-Parameter-Namen
     *            als {@link String}-Schlussel und Query-Parameter-Werten als
     *            Werte.
     *            </p>
     * @return Die vorbereitete Query.
     */
    public static <T> TypedQuery<T> getTypedQuery(
            final EntityManager inpEntityManager, final Class<T> inpClazz,
            final String inpQueryName, final Map<String, Object> inpParms) {
        // Besides an unknown name, this call throws IllegalArgumentException if the named query's
        // result type is not assignable to inpClazz.
        final TypedQuery<T> tmpQuery = inpEntityManager.createNamedQuery(
                inpQueryName, inpClazz);

        // Query-Parameter setzen...
        if (null != inpParms) {
            for (Map.Entry<String, Object> tmpParmEntry : inpParms.entrySet()) {
                String tmpParamName = tmpParmEntry.getKey();
                Object tmpParamValue = tmpParmEntry.getValue();
                // Unlike getQuery, the typed variant logs every binding at debug level, printing
                // each value with its toString.
                LOG.debug("Setting parameter '" + tmpParamName + "' to '"
                        + tmpParamValue + "'");
                tmpQuery.setParameter(tmpParamName, tmpParamValue);
            }
        }

        return tmpQuery;
    }

    /**
     * Fuehrt ein UPDATE oder DELETE auf einem JPA {@link Query} aus.. Diese
     * Methode erwartet KEINE Parameter als Kriterien der Query. Wenn Parameter
     * noetig sind, muss eine andere Methode gewaehlt werden.
     * 
     * @param inpEntityManager
     *            Der {@link EntityManager} auf dem die {@link Query} ausgefuehrt
     *            werden soll.
     * @param inpQueryName
     *            Der Name der Query.
     * @return Die Anzahl geaenderter Objekte.
     */
    public static int executeUpdate(final EntityManager inpEntityManager,
            final String inpQueryName) {
        // The query is created without parameters; the map overload receives null, so the log
        // shows none.
        final Query tmpQuery = getQuery(inpEntityManager, inpQueryName);
        return executeUpdate(tmpQuery, inpQueryName, null);
    }

    /**
     * Fuehrt ein UPDATE oder DELETE auf einem JPA {@link Query} aus..
     * 
     * @param inpEntityManager
     *            Der {@link EntityManager} auf dem die {@link Query} ausgefuehrt
     *            werden soll.
     * @param inpQueryName
     *            Der Name der Query.
     * @param inpParmName
     *            Der Name des Query-Parameters.
     * @param inpParmValue
     *            Der Wert des Parameters.
     * @return Die Anzahl geaenderter Objekte.
     */
    public static int executeUpdate(final EntityManager inpEntityManager,
            final String inpQueryName, final String inpParmName,
            final Object inpParmValue) {
        final Map<String, Object> tmpParms = new Hashtable<String, Object>(1);
        tmpParms.put(inpParmName, inpParmValue);
        // Parameters are bound here while the query is created; the map is handed on only for
        // logging.
        final Query tmpQuery = getQuery(inpEntityManager, inpQueryName,
                tmpParms);
        return executeUpdate(tmpQuery, inpQueryName, tmpParms);
    }

    /**
     * Fuehrt ein UPDATE oder DELETE auf einem JPA {@link Query} aus..
     * 
     * @param inpEntityManager
     *            Der {@link EntityManager} auf dem die {@link Query} ausgefuehrt
     *            werden soll.
     * @param inpQueryName
     *            Der Name der Query.
     * @param inpParms
     *            <p>
     *            Eine {@link Map} mit Eintraegen mit den Query-Parameter-Namen
     *            als {@link String}-Schlussel und Query-Parameter-Werten als
     *            Werte.
     *            </p>
     * @return Die Anzahl geaenderter Objekte.
     */
    public static int executeUpdate(final EntityManager inpEntityManager,
            final String inpQueryName, final Map<String, Object> inpParms) {

        final Query tmpQuery = getQuery(inpEntityManager, inpQueryName,
                inpParms);

        return executeUpdate(tmpQuery, inpQueryName, inpParms);
    }

    /**
     * Fuehrt ein UPDATE oder DELETE auf einem JPA {@link Query} aus..
     * 
     * @param inpQuery
     *            Die vorbereitete Query.
     * @param inpQueryName
     *            Der Name der Query.
     * @param inpParms
     *            <p>
     *            Eine {@link Map} mit Eintraegen mit den Query-Parameter-Namen
     *            als {@link String}-Schlussel und Query-Parameter-Werten als
     *            Werte.
     *            </p>
     * @return Die Anzahl geaenderter Objekte.
     */
    public static int executeUpdate(final Query inpQuery,
            final String inpQueryName, final Map<String, Object> inpParms) {

        final long tmpQueryStartTime = preExecution("executeUpdate",
                inpQueryName, inpParms);

        // executeUpdate needs an active transaction, otherwise it throws
        // TransactionRequiredException, and it throws IllegalStateException for a SELECT query.
        // The returned count of updated or deleted entities appears in the log as "Size of
        // result".
        final int tmpNumberOfEntities = inpQuery.executeUpdate();

        postExecution("executeUpdate", inpQueryName, tmpQueryStartTime,
                tmpNumberOfEntities);

        return tmpNumberOfEntities;
    }

    /**
     * Fuehrt ein UPDATE oder DELETE auf einem JPA {@link Query} aus..
     * 
     * @param inpQuery
     *            Die vorbereitete Query.
     * @param inpQueryName
     *            Der Name der Query.
     * @param inpParmName
     *            Der Name des Query-Parameters.
     * @param inpParmValue
     *            Der Wert des Parameters.
     * @return Die Anzahl geaenderter Objekte.
     */
    public static int executeUpdate(final Query inpQuery,
            final String inpQueryName, final String inpParmName,
            final Object inpParmValue) {

        // Unlike the EntityManager overloads, this one does not bind the parameter. The map only
        // feeds the debug line, so the value must already be set on inpQuery.
        final Map<String, Object> tmpParms = new Hashtable<String, Object>(1);
        tmpParms.put(inpParmName, inpParmValue);
        return executeUpdate(inpQuery, inpQueryName, tmpParms);
    }

    /**
     * Fuehrt ein UPDATE oder DELETE auf einem JPA {@link Query} aus..
     * 
     * @param inpQuery
     *            Die vorbereitete Query.
     * @param inpQueryName
     *            Der Name der Query.
     * @return Die Anzahl geaenderter Objekte.
     */
    public static int executeUpdate(final Query inpQuery,
            final String inpQueryName) {

        // Null only suppresses the parameter list in the log.
        return executeUpdate(inpQuery, inpQueryName, null);
    }

    /**
     * Schreibt vor der Ausfuehrung der Anfrage eine Debug-Meldung und liefert
     * den Startzeitpunkt.
     * 
     * @param inpMethodName
     *            Der Name der Methode die die Ausfuehrung begleitet
     * @param inpQueryName
     *            Der Name der Query die ausgefuehrt werden soll.
     * @param inpParms
     *            <p>
     *            Eine {@link Map} mit Eintraegen mit den Query-Parameter-Namen
     *            als {@link String}-Schlussel und Query-Parameter-Werten als
     *            Werte.
     *            </p>
     *            <p>
     *            Dient nur fuer das Logging/Debugging.
     *            </p>
     * @return Ein Zeitstempel vor der Ausfuehrung, um nach der Ausfuehrung die
     *         Zeitdifferenz zu messen.
     */
    private static long preExecution(final String inpMethodName,
            final String inpQueryName, final Map<String, Object> inpParms) {

        // Null and empty maps both take the short branch. This also protects the trailing delete
        // below: on an empty builder, length() - 2 is -2, and delete would throw
        // StringIndexOutOfBoundsException.
        if (inpParms != null && !inpParms.isEmpty()) {

            final StringBuilder tmpParmStringBuilder = new StringBuilder();

            // Builds, for example, "id = '5', name = 'x', " and then cuts the final ", " to give
            // "id = '5', name = 'x'". The order follows the map's iteration, which for a Hashtable
            // is not insertion order.
            for (Map.Entry<String, Object> tmpParmEntry : inpParms
                    .entrySet()) {
                tmpParmStringBuilder.append(tmpParmEntry.getKey());
                tmpParmStringBuilder.append(" = '");
                tmpParmStringBuilder.append(tmpParmEntry.getValue());
                tmpParmStringBuilder.append("', ");
            }

            // Letztes Komma und Blank entfernen...
            tmpParmStringBuilder.delete(tmpParmStringBuilder.length() - 2,
                    tmpParmStringBuilder.length());

            LOG.debug(inpMethodName + "() executing Query "
                    + inpQueryName + " with parms " + tmpParmStringBuilder
                    + " ...");
        } else {
            LOG.debug(inpMethodName + "() executing Query "
                    + inpQueryName + " ...");
        }

        // The start time is taken after the debug message, so the time spent formatting parameters
        // is not counted. currentTimeMillis is wall-clock time, so a clock adjustment during the
        // query shifts the measured duration.
        return System.currentTimeMillis();
    }

    /**
     * Rechnet die vergangene Zeit nach der Ausfuehrung, wie lange die Query
     * gedauert hat und schreibt den Meldung im Debugging-Level in den Logger.
     * 
     * @param inpMethodName
     *            Der Name der Methode die die Ausfuehrung begleitet
     * @param inpQueryName
     *            Der Name der Query die ausgefuehrt wurde.
     * @param inpQueryStartTime
     *            Der Zeitstempel vor der Ausfuehrung.
     * @param inpResultSize
     *            Die Anzahl der von der Query getroffenen Referenzen.
     */
    private static void postExecution(final String inpMethodName,
            final String inpQueryName, final long inpQueryStartTime,
            final int inpResultSize) {
        final long tmpQueryEndTime = System.currentTimeMillis();
        // The long difference is converted to float so that seconds and minutes keep their
        // fractions.
        float tmpDuration = tmpQueryEndTime - inpQueryStartTime;

        String tmpUnit = " milliseconds";
        // For example, 250 ms logs "250.0 milliseconds", 1500 ms logs "1.5 seconds", and 90000 ms
        // is 90 s, which is over 59, so it logs "1.5 minutes". 59500 ms gives 59.5 s, which also
        // exceeds 59 and logs about 0.99 minutes.
        if (tmpDuration > 999) {
            tmpDuration = tmpDuration / 1000;
            tmpUnit = " seconds";
            if (tmpDuration > 59) {
                tmpDuration = tmpDuration / 60;
                tmpUnit = " minutes";
            }
        }

        // inpResultSize is the list size for list queries, 1 or 0 for single results, and the
        // affected count for executeUpdate.
        LOG.debug(inpMethodName + "() executed Query " + inpQueryName
                + ". Duration = " + tmpDuration + tmpUnit
                + ". Size of result = " + inpResultSize);
    }
}
