/*
 * Reads datasource.properties and returns driver, URL, user, password and the Encryption flag in a
 * five-slot array. On the first read, when Encryption is missing or empty, the plaintext password
 * is encrypted with DESedeUtil and written back with Encryption=true. Later reads decrypt it.
 * DbConnection calls this once from its static initializer.
 */
package com.obrenor.kingdee.util;

import com.obrenor.kingdee.ServerCAConstant;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class FilePath {
	private static final Logger log = Logger.getLogger(FilePath.class);
	/**
	 * Static and shared: every call overwrites the same array and returns it.
	 */
	static String[] dbconfig = new String[5];
	
	public String[] getDbConfig(){
		Properties  prop = new Properties();
		String datasourceConfigFilePath = ServerCAConstant.DBCONFIG;

		log.info("datasourceConfigFilePath:"+datasourceConfigFilePath);

		try {
			InputStream in = new FileInputStream(datasourceConfigFilePath);
			try {
				prop.load(in); 
			} finally {
				in.close(); 
			}

			dbconfig[0]=prop.getProperty("driverclass");
			dbconfig[1]=prop.getProperty("dburl");
			dbconfig[2]=prop.getProperty("user");
			dbconfig[3]=prop.getProperty("password");
			dbconfig[4]=prop.getProperty("Encryption");

			/**密码第一次运行时加密写回配置文件，以后读取时解密*/
			if(dbconfig[4]==null || dbconfig[4].equals("") ){
				String newpwd =DESedeUtil.encrymessage(dbconfig[3]);
				prop.setProperty("password", newpwd);

				prop.put("Encryption","true");
				// store rewrites the whole file from prop, adding a header comment and a timestamp
				// line.
				OutputStream outputFile = new FileOutputStream( datasourceConfigFilePath );
				try {
					prop.store(outputFile,"update datasourceConfig");
				} finally {
					outputFile.close();     
				}
			}else{
				// Turns the stored Base64 ciphertext back into the plaintext password.
				dbconfig[3]= DESedeUtil.decrymessage(dbconfig[3]);
			}
		} catch (FileNotFoundException e) {
			log.error("FileNotFoundException:"+e.getMessage());
		} catch (IOException e) {
			log.error("IOException:"+e.getMessage());
		}
			
		return dbconfig;
	}
	
	public static void main(String[] args){
	}
}
