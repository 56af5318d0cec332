/*
 * Performs blocking HTTP GET and POST requests and turns the responses into readers, streams or
 * text. The open methods send the request, choose a charset from the response Content-Type through
 * extractCharset, and return a reader or stream, or null when an exception is caught. readAll
 * drains a reader into one string. The fetch methods chain the two, so callers get the body text,
 * or an empty string on failure.
 */
package com.telnorix.perdateenhance.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpTextFetcher {
  	
  	private String extractCharset(String contentType){//从服务器返回的content type中提取charset，如果没有找到，则返回gbk
  			String charset="gbk";
  			try{
  					// A null content type makes matcher throw, which is caught, so the result is
  					// "gbk" in that case too; for "text/html; charset=UTF-8" the lookbehind yields
  					// "UTF-8".
  					Pattern p = Pattern.compile("(?<=charset=)([\\w-]*)", Pattern.CASE_INSENSITIVE);
	  				Matcher m = p.matcher(contentType);
	  				if (m.find()) {
	  					charset = m.group(); 
	  				}
				}
	  			catch(Exception e)
	  			{}
  			return charset;
  	}
  	
  	/**
  	 * Reads line by line, ends each line with CRLF and trims the whole result, so trailing line
  	 * breaks disappear. A null reader makes the BufferedReader constructor throw, so a failed open
  	 * call comes back as an empty string; both readers are closed in finally.
  	 */
  	public String readAll(InputStreamReader isr)
	{
		  		StringBuilder sb = new StringBuilder();
		  		String line = "";
		  		BufferedReader  br = null;
		  			
		  		try
		  		{
			  		br= new BufferedReader(isr);
				  	while ((line = br.readLine()) != null)
					{
		  				sb.append(line).append("\r\n");
					}
					
					br.close();
		  		}
		  		catch(Exception e)
		  		{
		  			Log.i("Util4Request","string4StreamReader:"+ e.getMessage());
		  			return "";
		  		}
		  		finally
		  		{
		  			try{
		  			if (br != null)
		  				br.close();
		  			if (isr != null)
		  				isr.close();
		  			}
		  			catch(IOException ei)
		  			{
		  				ei. printStackTrace();
		  				Log.i("Util4Request","string4StreamReader:"+ ei.getMessage());
		  			}
		  			
		  		}
		  		return sb.toString().trim();
	}
  	
  	
    public InputStreamReader openPostReaderFromUrl(String url)
    {
    		InputStreamReader isr=null;
    		try
    		{
    			int pos=url.indexOf("?");
    			String baseUrl=pos<0 ? url : url.substring(0, pos);
    			String para=pos<0 ? "" : url.substring(pos+1);
    			isr=openPostReader( baseUrl,para);
    		}
    		catch(Exception ei)
    		{
    			ei.printStackTrace();
    			Log.i("Util4Request","post4StreamReader1:"+ ei.getMessage());
    		}
    		
    		return isr;
    }
  	
  	public InputStreamReader openPostReader(String url, String params)
  	{
  				InputStreamReader isr = null;
  				HttpURLConnection web = null;
  				
				try
				{
						Log.i("Util4Request",url+"  "+params);
				
						String  temp = params.replaceAll("\\s", "%20"); 
						
						URL urlCon = new URL(url);
						web = (HttpURLConnection) urlCon.openConnection();
						web.setRequestProperty("User-agent", "Mozilla/5.0");
						web.setDoInput(true);
						// Enabling output makes HttpURLConnection send the request as POST; only a
						// 30-second connect timeout is set, so reads use the default timeout.
						web.setDoOutput(true);
						web.setUseCaches(false);
						web.setConnectTimeout(3000*10); 
						OutputStreamWriter os = new OutputStreamWriter(web.getOutputStream(), "utf-8");
						os.write(temp);
						os.flush();
						os.close();
						
						
						// getContentType makes the request complete and the response headers
						// arrive, so it must follow the body write.
						String  charset= extractCharset(web.getContentType());
						if(charset!=null)
							isr = new InputStreamReader(web.getInputStream(), charset); 
						else
							isr = new InputStreamReader(web.getInputStream());
						
				}
				catch(Exception e)
				{
						e.printStackTrace();
						Log.i("Util4Request","post4StreamReader2:"+ e.getMessage()+"："+url);
				}
			
				return isr;
		}
    
    public InputStreamReader openGetReader(String Url)
	{
		InputStreamReader isr = null;
		HttpURLConnection web = null;
		try
		{
			// Whitespace in the URL is encoded as %20 before parsing; the getContentType call
			// below is what actually performs the GET.
			Url = Url.replaceAll("\\s", "%20"); 
			
			URL urlCon = new URL(Url);
			web = (HttpURLConnection) urlCon.openConnection();
			web.setRequestProperty("User-agent", "Mozilla/5.0");
			web.setConnectTimeout(3000*10);
			
			String  charset = extractCharset(web.getContentType());
			if(charset == null)
			{
				isr = new InputStreamReader(web.getInputStream());
			}
			else
			{
				isr = new InputStreamReader(web.getInputStream(), charset);
			} 
		}
		catch(Exception e)
		{ 
			Log.i("Util4Request","get4StreamReader:"+e.getMessage()+"："+Url);
		}
		
		
		return isr;
	}
    
    /**
     * Sends the same request as openGetReader but returns the raw byte stream, for callers that
     * read binary data.
     */
    public InputStream openGetStream(String Url)
   	{
   		InputStream is = null;
   		HttpURLConnection web = null;
   		try 
   		{
   			Url = Url.replaceAll("\\s", "%20"); 
   			
   			URL urlCon = new URL(Url);
   			web = (HttpURLConnection) urlCon.openConnection();
   			web.setRequestProperty("User-agent", "Mozilla/5.0");
   			web.setConnectTimeout(3000*10);
   			
   			String  charset = extractCharset(web.getContentType());
   			if(charset == null)
   			{
   				is = web.getInputStream();
   			}
   			else
   			{
   				is = web.getInputStream();
   			} 
   		}
   		catch(Exception e)
   		{ 
   			Log.i("Util4Request","get4StreamReader:"+e.getMessage()+"："+Url);
   		}
   		
   		
   		return is;
   	}

    
    public String fetchGetText(String Url)//同步操作，用于GET
	{
		return readAll(openGetReader(Url));
	}
    
    public String fetchPostWithBody(String Url, String postbody)//同步,发送post到，获取返回的text
	{
		return readAll(openPostReader(Url,postbody));
	}
    
    public String fetchPostText(String Url)//同步,发送post到，获取返回的text
   	{
   		return readAll(openPostReaderFromUrl(Url));
   	}

}
