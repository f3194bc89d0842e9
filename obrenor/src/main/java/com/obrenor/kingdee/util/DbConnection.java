/*
 * Builds one DBCP BasicDataSource at class load from the settings FilePath reads, with the
 * password already decrypted. getConnection hands out pooled connections. shutdownDataSource
 * closes the pool. Configuration errors are logged rather than thrown, so failures surface later
 * as null connections.
 */
package com.obrenor.kingdee.util;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;

public class DbConnection {
	private static final Logger log = Logger.getLogger(DbConnection.class);
	static DataSource dataSource = null ;
	static {
		try {
			String dbDrv=null;
			String dbUrl=null;
			String dbUser=null;
			String dbPwd=null;

			FilePath fp = new FilePath();

			String[] read =fp.getDbConfig();

			// Indexes 0 to 3 are driver, URL, user and password; if nothing was read, nulls are
			// passed on to the data source.
			if(read!=null && read.length>0){
				dbDrv=read[0];
				dbUrl=read[1];
				dbUser=read[2];
				dbPwd=read[3];
				
				log.info("driverClass:" + dbDrv);
			}
			dataSource = setupDataSource(dbDrv,dbUser, dbPwd,dbUrl);
		} catch (Exception e) {
			// On failure dataSource may stay null.
			log.error("DBConnect.java => Unable to load driver."+e.getMessage());
		}
	}
	
	/** 设置数据源 */
	private static DataSource setupDataSource(String dbDrv,String dbUser, String dbPwd,String dbUrl) {
		BasicDataSource bds = new BasicDataSource();
		/** 设置驱动 */
		bds.setDriverClassName(dbDrv);
		bds.setUsername(dbUser);
		bds.setPassword(dbPwd);
		bds.setUrl(dbUrl);
		// Up to 50 active and 10 idle connections; a borrow waits at most 10000 ms.
		bds.setMaxActive(50);
		bds.setMaxIdle(10);
		bds.setMaxWait(10000);
		
		return bds;
	}

	/**
	 * 获得Connection
	 * 
	 * @return
	 * @throws SQLException
	 */
	public static Connection getConnection() throws SQLException, ClassNotFoundException {
		Connection temp = null;
		try{
			BasicDataSource bds = (BasicDataSource)dataSource;
			System.out.println("NumActive: " + bds.getNumActive() + "," + "NumIdle: " + bds.getNumIdle());
			// Any error is logged and null is returned instead of throwing.
			temp = dataSource.getConnection();
		}catch (Exception e){
			log.error("Err:"+e.getMessage());
		}
		return temp;
	}

	/**
	 * 关闭DateSource
	 * @throws java.sql.SQLException
	 */
	public static void shutdownDataSource() throws SQLException {
		BasicDataSource bds = (BasicDataSource) dataSource;
		// Closes the pool; connections borrowed after this fail.
		bds.close();
	}
}
