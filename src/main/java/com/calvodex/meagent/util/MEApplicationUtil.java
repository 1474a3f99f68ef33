/*
 * Gathers helpers used across the agent server: merging JSON, reading streams and server files
 * into strings, JSON arrays or Properties, SHA-256 file checksums, time formatting, converting
 * persistence rows to JSON, and copying a file from under the server home. File reads check
 * existence with java.io.File, then open through ASFileAccessUtil.readFileFromServer and close the
 * stream in a finally block. Instance methods keep no state, so the instance from getInstance only
 * serves as a handle.
 */
package com.calvodex.meagent.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.me.as.framework.server.factory.ASApiFactoryProvider;
import com.me.as.framework.server.fileaccess.ASFileAccessUtil;
import com.me.as.framework.server.util.ASSystemPropertiesHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MEApplicationUtil {
	
	private static MEApplicationUtil meApplicationUtil = null;
	
	private static final Logger LOGGER = MELoggerHandler.getServerLogger();
	
	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static MEApplicationUtil getInstance()
	{
		if(meApplicationUtil == null){
				meApplicationUtil = new MEApplicationUtil();
		}
		return meApplicationUtil;
	}

    /**
     * Copies obj1's keys, then obj2's, into a new object, so on a shared key the second argument
     * wins: {"a":1} and {"a":2,"b":3} give {"a":2,"b":3}. Neither argument may be null, since
     * keys() is called on each.
     */
    public JSONObject mergeJson(JSONObject obj1, JSONObject obj2) {
        JSONObject merged = new JSONObject();
        JSONObject[] objs = {obj1, obj2};
        for(JSONObject obj : objs) {
            Iterator<String> it = obj.keys();
            while(it.hasNext()) {
                String key = it.next();
                merged.put(key, obj.get(key));
            }
        }
        return merged;
    }

    /**
     * Appends the elements of each array in argument order, and the loop guard skips a null array.
     * Elements are read with optJSONObject, so an element that is not a JSONObject contributes the
     * null that call returns.
     */
    public JSONArray mergeMultiJsonArray(JSONArray ... objs) {
        JSONArray outArray = new JSONArray();
        for(JSONArray array : objs) {
            for(int i=0; array!=null && i<array.length(); i++) {
                outArray.put(array.optJSONObject(i));
            }
        }
        return outArray;
    }
	
	/**
	 * Reads with the platform default charset and closes both reader and stream. On a read error
	 * the exception is logged and the text read so far is returned, never null.
	 */
	public static String readFileToString(InputStream inputStream) {
        StringBuilder content = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, including the last, gets the platform separator, so "a\nb" returns
                // "a", separator, "b", separator.
                content.append(line).append(System.lineSeparator());
            }
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "Caught exception while readFileToString from InputStream: ", ex);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (inputStream != null) {
					inputStream.close();
                }
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, "Caught exception while readFileToString from InputStream: ", ex);
            }
        }
        return content.toString();
    }

    /**
     * Joins lines with no separator and parses them as one JSON array. An IOException is logged
     * and rethrown. A JSONException from parsing is not caught here, and the finally block still
     * closes the stream.
     */
    public JSONArray readJSONArray(InputStream inputStream) throws IOException{
        BufferedReader bufferedReader;
        JSONArray props = null;
            try {
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String line = "";
                StringBuilder responseStrBuilder = new StringBuilder();
                while ((line = bufferedReader.readLine()) != null) {
                    responseStrBuilder.append(line);
                }
                inputStream.close();
                props = new JSONArray(responseStrBuilder.toString());
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, "Caught exception while reading properties from InputStream: ", ex);
                throw ex;
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }

                } catch (Exception ex) {
                    LOGGER.log(Level.WARNING, "Caught exception while reading properties from InputStream: ", ex);
                }
        }
        return props;
    }

    /**
     * Reads and parses like the stream overload. A missing file is not an error: null is returned,
     * so callers must handle that.
     */
    public JSONArray readJSONArray(String confFileName) throws Exception{
        BufferedReader bufferedReader;
        confFileName = confFileName.replace("\\\\", File.separator);
        // The server home is prepended with no separator in between, so the name must begin with
        // one.
        confFileName = ASSystemPropertiesHandler.getServerHome()+confFileName;
        LOGGER.log(Level.FINE, "Config Name: "+confFileName);
        JSONArray props = null;
        InputStream inputStream = null;
        try {
            if (new File(confFileName).exists()) {
                inputStream = ASFileAccessUtil.readFileFromServer(confFileName);
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String line = "";
                StringBuilder responseStrBuilder = new StringBuilder();
                while ((line = bufferedReader.readLine()) != null) {
                    responseStrBuilder.append(line);
                }
                inputStream.close();
                props = new JSONArray(responseStrBuilder.toString());
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Caught exception while reading properties from file: " + confFileName, ex);
            throw ex;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Caught exception while reading properties from file: " + confFileName, ex);
            }
        }
        return props;
    }
	
	/**
	 * The name is used as given, without the server-home prefix. A missing file yields an empty
	 * Properties plus a warning, and open or load failures are logged and rethrown.
	 */
	public Properties readProperties(String confFileName) throws Exception{
        Properties props = new Properties();
        InputStream inputStream = null;
        try {
            if (new File(confFileName).exists()) {
                inputStream = ASFileAccessUtil.readFileFromServer(confFileName);
                props.load(inputStream);
            } else {
                LOGGER.log(Level.WARNING, "File NOT FOUND: " + confFileName);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Caught exception while reading properties from file: " + confFileName, ex);
            throw ex;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Caught exception while reading properties from file: " + confFileName, ex);
            }
        }
        return props;
    }
	
	 /**
	  * Returns the lowercase hex SHA-256 of the file, or null without reading when the path does
	  * not exist. Hashing failures are rethrown, not returned as null.
	  */
	 public String getSHA256CheckSum(String filePath) throws Exception {
        String checksum = null;
        InputStream fis = null;
        
        if (!new File(filePath).exists()) {
            LOGGER.log(Level.WARNING, "File does NOT exist Generating checksum for File {0} failed", filePath);
            return null;
        }
        try {
            StringBuilder sb = new StringBuilder();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            fis = ASFileAccessUtil.readFileFromServer(filePath);
            // The file is hashed in 1024-byte chunks and only nread bytes of a short final chunk
            // are used.
            byte[] dataBytes = new byte[1024];
            int nread = 0;
            while ((nread = fis.read(dataBytes)) != -1) {
                md.update(dataBytes, 0, nread);
            }
          
            byte[] mdbytes = md.digest();
            
            //bytes to hex
            for (int i = 0; i < mdbytes.length; i++) {
                // Adding 0x100 forces three hex digits whose leading 1 is dropped, keeping the
                // zero pad: byte 0x0a gives 266, "10a", then "0a". The 32-byte digest yields 64
                // characters.
                sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            checksum = sb.toString();
            LOGGER.log(Level.INFO, "Generate SHA 256 Checksum for file {0}", filePath);
        } catch (Exception ex) {
            checksum = null;
            LOGGER.log(Level.SEVERE,"Exception in getSHA256CheckSum for filePath: {0} {1}", new Object[] {filePath, ex});
            throw ex;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE,"Exception in getSHA256CheckSum closing for filePath: {0} {1}", new Object[] {filePath, ex});
            }
        }
        return checksum;
    }

    /**
     * Treats time as epoch milliseconds in the default time zone and locale, with a 12-hour clock:
     * 0 in UTC gives "Jan 01, 1970 12:00:00 AM". A formatter is created per call, so no
     * SimpleDateFormat is shared between threads.
     */
    public String getDate(long time){
        SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a");
        return dateFormatter.format(time);
    }

    /**
     * A null string yields null. Invalid JSON raises JSONException.
     */
    public JSONObject convertStringToJSONObject(String str) throws JSONException {
		JSONObject jsonData = null;
        if(str != null){
            jsonData = new JSONObject(str);
        }
        return jsonData;
    }
	
	public JSONArray convertDOtoJSONArray(DataObject dataObject, String tableName) throws DataAccessException {
		JSONArray res = new JSONArray();
		Iterator rowItr = dataObject.getRows(tableName);
		while(rowItr.hasNext()) {
			JSONObject jsonRow = new JSONObject();
			Row row = (Row) rowItr.next();
			for(Object columnName : row.getColumns()) {
				String column = String.valueOf(columnName);
				jsonRow.put(column, row.get(column));
			}
			res.put(jsonRow);
		}
		return res;
    }
	
	/**
	 * Drains the iterator, one entry per row, keeping nulls and duplicates. Any element that is
	 * not a Row causes ClassCastException.
	 */
	public static List getColumnValuesAsList(Iterator itr, String columnName) {
		ArrayList list = new ArrayList();
		while(itr.hasNext()){
			Row row = (Row) itr.next();
			Object key = row.get(columnName);
			list.add(key);
		}
		return list;
	}

    /**
     * Only null, "", "--" and a single space count as empty; two spaces or a tab do not.
     */
    public static boolean isEmptyString(String msg){
        if(msg!=null && !msg.isEmpty() && !msg.equals("--") && !msg.equals(" ")){
            return false;
        }
        return true;
    }
    /**
     * Returns true once copyFile returns. A missing source or an empty or null target logs and
     * returns false, and copy exceptions propagate.
     */
    public static boolean copyFileToMeAgentRootDir(String localFileUrl, String targetFile) throws Exception {
        // Server home is prefixed with a separator. targetFile is used as given.
        localFileUrl = ASSystemPropertiesHandler.getServerHome() + File.separator + localFileUrl;
        if (new File(localFileUrl).exists() && (targetFile != null) && !targetFile.isEmpty()) {
            LOGGER.log(Level.INFO,"copy file from {0} to {1}", new Object[]{ localFileUrl,targetFile});
        	ASApiFactoryProvider.getFileAccessAPI().copyFile(localFileUrl,targetFile);
            return true;
        }
        LOGGER.log(Level.INFO,"copy File To Me Agent Root Directory: " + localFileUrl + " not found or target file path is empty.");
        return false;
    }

    /**
     * Whole seconds, truncated: 1500 ms becomes 1.
     */
    public static Long getCurrentTime(){
        return System.currentTimeMillis()/1000;
    }

}
