/*
 * Looks up one certificate row by serial number through a pooled connection from DbConnection and
 * copies the sign buffer and user id into a CertInfo. A CertInfo is always returned: when no row
 * matches or any exception occurs, its fields stay null and the error is only logged.
 */
package com.obrenor.kingdee.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * CertDao类 
 * 从数据库中通过序列号取证书公钥相关信息
 */

public class CertDao {
	private static final Logger log = Logger.getLogger(CertDao.class);
	
	//根据序列号取证书信息
	 
	public CertInfo findBySerialNumber(String serialNumber){
		
		CertInfo certInfo = new CertInfo();
		Connection conn = null;
		PreparedStatement ps =null;
		ResultSet rs =null;
		try{
			// getConnection may return null; prepareStatement then throws, and the catch below
			// leaves certInfo empty.
			conn = DbConnection.getConnection();
			log.info("conn:"+conn);
			
			
			String userInformation="OBRENOR_CERTINFO";  //证书表名

			String colCertSerialnumber = "CERT_SERIALNUMBER"; //序列号		

			String colCertSignBuf = "CERT_SIGN_BUF"; //证书公钥
			
			String colUserId = "USER_ADDTIONAL_FIELD1";   //用户id	
						
			// Table and column names are fixed in code; only the serial number is bound as a
			// parameter.
			String sql = "select * from " + userInformation+ " where " + colCertSerialnumber + " = ?";

			log.info("Sql:"+sql);

			ps = conn.prepareStatement(sql);
			ps.setString(1, serialNumber);
			rs =ps.executeQuery();
			// Only the first matching row is used.
			if(rs.next()){
				log.info("根据certSerialnumber查找到对应公钥证书，cert has find by certSerialnumber");
				certInfo.setCertSignBuf(rs.getString(colCertSignBuf));
				certInfo.setCertSerialnumber(serialNumber);
        		certInfo.setUserId(rs.getString(colUserId));
        	}else{
        		log.info("没有对应公钥证书，cert not find by certSerialnumber");
			}
        	
		}catch(Exception ex){
			log.error("Exception:"+ex.getMessage());	
		}finally{
			// Each close has its own try, so one failing close does not stop the later ones.
			if(rs !=null){try{rs.close();}catch(SQLException sqe){log.error("SQLException:"+sqe.getMessage());}}
			if(ps !=null){try{ps.close();}catch(SQLException sqe){log.error("SQLException:"+sqe.getMessage());}}
			if(conn!=null){try{conn.close();}catch(SQLException sqe){log.error("SQLException:"+sqe.getMessage());}}
		}
		return certInfo;		
	}
}
