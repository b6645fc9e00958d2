/*
 * Exposes the current servlet request and response to scripts through small wrappers. Each method
 * looks up the object in the context map with EnginePluginUtils.getJswebVariable under the key
 * "request" or "response". Most methods do nothing, or return "", null or false, when that object
 * is absent, so scripts run outside a request get neutral results.
 */
package com.dalleno.jsweb.engineplugins;

import com.dalleno.jsweb.utils.EnginePluginUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletPlugIn {

	public void httpstatus(Map<String,Object> context,int status) {
		HttpServletResponse response = (HttpServletResponse) EnginePluginUtils.getJswebVariable(context, "response");
		if(response == null){
			return ;
		}
		response.setStatus(status);
	}
	
	public void contenttype(Map<String,Object> context,String contenttype) {
		HttpServletResponse response = (HttpServletResponse) EnginePluginUtils.getJswebVariable(context, "response");
		if(response == null){
			return ;
		}
		response.setContentType(contenttype);
	}	
	
	/**
	 * Has the same effect as contenttype, so scripts can use either name.
	 */
	public void setContenttype(Map<String,Object> context,String contenttype) {
		HttpServletResponse response = (HttpServletResponse) EnginePluginUtils.getJswebVariable(context, "response");
		if(response == null){
			return ;
		}
		response.setContentType(contenttype);
	}	
	
	/**
	 * sendRedirect's IOException is printed, not thrown, so the script carries on after a failed
	 * redirect.
	 */
	public void redirect(Map<String,Object> context,String url) {
		HttpServletResponse response = (HttpServletResponse) EnginePluginUtils.getJswebVariable(context, "response");
		if(response == null){
			return ;
		}
		try {
			response.sendRedirect(url);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns "" when there is no request but null when the header is missing, so callers have to
	 * handle both.
	 */
	public String getheader(Map<String,Object> context,String name) {
		HttpServletRequest request = (HttpServletRequest) EnginePluginUtils.getJswebVariable(context, "request");
		if(request == null){
			return "";
		}
		return request.getHeader(name);
	}
	
	public void setheader(Map<String,Object> context,String name,String value) {
		HttpServletResponse response = (HttpServletResponse) EnginePluginUtils.getJswebVariable(context, "response");
		if(response == null){
			return ;
		}
		response.setHeader(name, value);
	}
	
	/**
	 * getSession() creates a session when none exists, so the value always has a session to go
	 * into.
	 */
	public void setsession(Map<String,Object> context,String name,Object data){
		HttpServletRequest request = (HttpServletRequest) EnginePluginUtils.getJswebVariable(context, "request");
		if(request == null){
			return ;
		}
		request.getSession().setAttribute(name, data);
	}
	
	/**
	 * This also creates a session if none exists, even though it only reads.
	 */
	public Object getsession(Map<String,Object> context,String name){
		HttpServletRequest request = (HttpServletRequest) EnginePluginUtils.getJswebVariable(context, "request");
		if(request == null){
			return null;
		}
		return request.getSession().getAttribute(name);
	}
		
	public boolean writeResponseStream(Map<String,Object> context,InputStream is,int buffersize){
		int readlength = 0;
		// Only zero is replaced by the 4096 default; the value sizes the copy buffer.
		if(buffersize == 0){
			buffersize = 4096;
		}
		HttpServletResponse response = (HttpServletResponse) EnginePluginUtils.getJswebVariable(context, "response");
		if(response == null){
			return false;
		}
		ServletOutputStream os;
		try {
			os = response.getOutputStream();
			byte[] buffer = new byte[buffersize];		
			readlength= is.read(buffer);
			// read returns -1 at the end of the stream, which ends the loop. Neither the input nor
			// the output stream is closed here.
			while(readlength>0){
				os.write(buffer, 0, readlength);
				readlength= is.read(buffer);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}		
	}
	
	public OutputStream getResponseStream(Map<String,Object> context){
		HttpServletResponse response = (HttpServletResponse) EnginePluginUtils.getJswebVariable(context, "response");				
		try {
			return response.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	public void setResponseFilename(Map<String,Object> context,String filename){
		try {
			HttpServletResponse response = (HttpServletResponse) EnginePluginUtils.getJswebVariable(context, "response");
			// Uses the same name encoding as downloadFileServer: the UTF-8 bytes are re-read as
			// ISO-8859-1. Any exception, including a NullPointerException when there is no
			// response, is printed and ignored.
			response.addHeader( "Content-Disposition", "attachment; filename=\""+ new String(filename.getBytes("UTF-8"),"iso8859-1") + "\"" );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String rootPhysicpath(Map<String,Object> context,String url){
		HttpServletRequest request = (HttpServletRequest) EnginePluginUtils.getJswebVariable(context, "request");
		if(request == null){
			return "";
		}
		// A null url means the web root. getRealPath can return null when the container cannot map
		// the path to disk.
		if(url==null){
			url = "/";
		}
		return request.getServletContext().getRealPath(url);		  
	}	
	
	public String contextpath(Map<String,Object> context){
		HttpServletRequest request = (HttpServletRequest) EnginePluginUtils.getJswebVariable(context, "request");
		if(request == null){
			return "";
		}
		return request.getContextPath();
	}
	
	public String getMethod(Map<String,Object> context){
		HttpServletRequest request = (HttpServletRequest) EnginePluginUtils.getJswebVariable(context, "request");
		if(request == null){
			return "";
		}
		return request.getMethod();
	}
	
	
}
