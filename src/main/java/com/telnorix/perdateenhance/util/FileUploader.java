/*
 * Uploads one file to a URL as a multipart/form-data POST and returns the HTTP response code, with
 * 0 meaning no code was read. The connection and its output stream are kept in instance fields so
 * the finally block can close them. A static retried flag lets a SocketException start one
 * recursive retry.
 */
package com.telnorix.perdateenhance.util;

import android.content.Context;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.UUID;

public class FileUploader {
	 private static final String CHARSET = "utf-8"; 
	 private static final String UPLOAD_TAG = "uploadFile";
	 private static final int TIMEOUT_MS = 6000;
	 public DataOutputStream outputStream;
	 public HttpURLConnection connection;
	 /**
	  * Shared by all instances; it is true only while a retry call is running, which stops a
	  * second failure from retrying again.
	  */
	 public static boolean retried=false;
	 String clentCode="1011";
	 public Context context;
	 
	 public FileUploader(Context ctx){
		context=ctx; 
	 }
	 
	 /**
	  * Returns 0 when file is null, because nothing is connected, or when an exception is caught
	  * before the response code is read.
	  */
	 public int upload(File file,String reqUrl) {
	        // A random UUID is used as the multipart boundary, so it is unlikely to appear inside
	        // the file bytes.
	        String uuid = UUID.randomUUID().toString();
	        int res = 0;
	        try {
	            URL url = new URL(reqUrl); 
	            connection = (HttpURLConnection) url.openConnection();
	            connection.setReadTimeout(TIMEOUT_MS);
	            connection.setConnectTimeout(TIMEOUT_MS);
	            connection.setDoInput(true); 
	            connection.setDoOutput(true); 
	            connection.setUseCaches(false); 
	            connection.setRequestMethod("POST");
	            connection.setRequestProperty("Charset", CHARSET);
	            connection.setRequestProperty("connection", "keep-alive"); 
	            connection.setRequestProperty("enctype", "multipart/form-data"); 
	            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+uuid);
	            if(file!=null){ 
	                connection.connect();
	                outputStream = new DataOutputStream(connection.getOutputStream());
	                // The part header is the boundary line, then Content-Disposition naming the
	                // form field "file" with the file's own name, then a Content-Type line, then a
	                // blank line before the raw bytes.
	                StringBuffer sb = new StringBuffer();
	                sb.append("--");
	                sb.append(uuid);
	                sb.append("\r\n");
	                sb.append("Content-Disposition: form-data; name=\"file\"; filename=\""+file.getName()+"\"\r\n");
	                sb.append("Content-Type:multipart/form-data; charset=utf-8"+"\r\n");
	                sb.append("\r\n"); 
	                outputStream.write(sb.toString().getBytes());
	                InputStream in = new FileInputStream(file); 
	                try {
	                int bytes = 0;
	                byte[] bufferOut = new byte[1024];
	                while ((bytes = in.read(bufferOut)) != -1) {
	                    outputStream.write(bufferOut, 0, bytes);
	                }
	                // CRLF ends the file bytes, and the boundary followed by "--" closes the
	                // multipart body; the response code is read only after the flush.
	                outputStream.write("\r\n".getBytes());
	                byte[] endData = ("--" + uuid + "--\r\n").getBytes(); 
	                outputStream.write(endData);
	                outputStream.flush();
	                res = connection.getResponseCode();
	                } finally {
	                    in.close();
	                }
	                Log.e(UPLOAD_TAG, "response code:" + res);
	                if(res == 200){
	                    Log.e(UPLOAD_TAG, "request success");
	                }else{
	                    Log.e(UPLOAD_TAG, "request error");
	                }
	            }
	        }catch(SocketException e){
	        	 e.printStackTrace();
		    	  // The retry reuses the same file and URL; retried is reset afterwards so a later
		    	  // upload can retry once again.
		    	  if(retried==false)
		    	  {
		    		  retried=true;
		    		  res = upload(file,reqUrl);
		    		  retried=false;
		    	  }
		    	  Log.i("aaaaa", "socketException");
	        }catch(SocketTimeoutException e){
	        	 e.printStackTrace(); 
	        }catch (MalformedURLException e) {
	            e.printStackTrace();
	        }catch (IOException e) {
	            e.printStackTrace();
	        }finally {
	            try { 
	            	if(outputStream!=null)
	            		outputStream.close(); 
	            	if(connection!=null)
	            		connection.disconnect();
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	            Log.i("aaaaa", "ResponseCode:"+res);
	        }
	        return res;
	    }
}
