/*
 * Turns a JNDI data source name into a database type code and, from that, into a SQL fragment that
 * caps how many rows a query returns; a failed lookup yields no limit or type 0.
 */
package de.dalrefen.gov2.server;

import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JDBCHelper {

	protected static final Log LOG = LogFactory.getLog(JDBCHelper.class);
	
	/**
	 * For numberOfLines 100 the result is " LIMIT 100 " for type 0, " AND ROWNUM <= 100 " for type
	 * 1 and " TOP (100) " for type 3; the type 1 form needs an existing WHERE condition before it.
	 * Any other type returns an empty string.
	 */
	public static String getLimitStatement(long numberOfLines, String dataSourceName) {

        DataSource ds = null;
        String limit = "";
        try {
        	ds =(DataSource)ServiceLocator.getInstance("default", null).getInitialContext().lookup(dataSourceName);
        	int dbType = ApplicationServerTools.getDatabaseType(ds);
        	// 0: MySQL, 1: Oracle, 3: MS SQL Server
        	if (dbType == 0) {
        		limit = " LIMIT " + numberOfLines + " ";
        	}
        	else if (dbType == 1) {
        		limit = " AND ROWNUM <= " + numberOfLines +" ";
        	}
        	else if (dbType == 3) {
        		limit = " TOP (" + numberOfLines + ") ";
        	}
		} catch (NamingException e) {
			LOG.error("Could not get Datasource, use no limitation of lines");
		}
        return limit;
	}
	
	public static int getDBType(String dataSourceName) {
		

        DataSource ds = null;
        try {
        	ds =(DataSource)ServiceLocator.getInstance("default", null).getInitialContext().lookup(dataSourceName);
		} catch (NamingException e) {
			LOG.error("Could not get Datasource, use default MySQL");
		}
        // falls back to 0 (MySQL) when no data source is available
        return  ds!=null?ApplicationServerTools.getDatabaseType(ds):0;
	}
}
