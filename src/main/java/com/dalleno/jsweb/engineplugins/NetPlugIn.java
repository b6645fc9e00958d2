/*
 * Gives scripts HTTP access in two directions: moving files between the servlet request or
 * response and disk, and making outgoing GET and POST calls with Apache HttpClient. The
 * server-side methods take the current request and response from the script context map under the
 * keys "request" and "response", and return without action if they are absent. With bWebRoot set,
 * file paths go through resolveInWebRoot so they stay inside the web application's real root. Each
 * outgoing call creates its own client, times the exchange with a StopWatch and closes the client
 * in finally. postForm, postString, postFile and getForm return a map with status, content and
 * responseduration in milliseconds, or, after an IOException, a map with error set to true.
 */
package com.dalleno.jsweb.engineplugins;

import com.dalleno.jsweb.utils.EnginePluginUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.time.StopWatch;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

public class NetPlugIn {
	/**
	 * Turns every map entry into a form pair, so a null value is sent as an empty field ("k=")
	 * rather than dropped. The charset controls how non-ASCII characters are percent-encoded.
	 */
	private UrlEncodedFormEntity toFormEntity(Map<String,Object> param,Charset charset){
		List<NameValuePair> list = new ArrayList<NameValuePair>(); 
		for(Map.Entry<String, Object> item:param.entrySet()){
			String key = item.getKey();
			Object value = item.getValue();
			if(value == null){
				value = "";
			}
			NameValuePair nvp = new BasicNameValuePair(key,value.toString());
			list.add(nvp);
		}
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(list, charset); 
		return entity;
	}
	
	/**
	 * Splits on "&" only, then at the first "=", so "a=b=c" gives a -> "b=c". Items without "=",
	 * or starting with it, map whole to null: "e" gives e -> null and "=x" gives "=x" -> null. An
	 * empty query yields one entry with the empty key, repeated keys keep the last value, and the
	 * HashMap keeps no order.
	 */
	private Map<String,Object> parseQuery(String query){
		Map<String,Object> ret = new HashMap<>();
		String[] query_array = query.split("(&)");		
		for(String item:query_array ){
			int idx = item.indexOf("=");
			if(idx>0){				
				ret.put(item.substring(0,idx), item.substring(idx+1));
			}else {
				ret.put(item, null);
			}
		}
		return ret;
	}
	
	private String appendQuery(String url,Map<String,Object> param){
		// With no params the URL is returned untouched, which also means the reduce calls below
		// always have at least one element, so get() cannot fail.
		if(param.isEmpty()){
			return url;
		}
		int idx_question = url.indexOf("?");
		if(idx_question >0){
			String query = url.substring(idx_question+1);
			Map<String,Object> q = parseQuery(query);
			q.putAll(param);
			String path = url.substring(0,idx_question);
			String query_ext = q.entrySet()
					.stream()
					.map((e)->{
						// Keys whose value is null are written bare, so "e" round-trips as "e" and
						// not "e=null".
						if(e.getValue()==null){
							return e.getKey();
						}else {
							return e.getKey()+"="+e.getValue().toString();
						}						
					} )
					.reduce((prev,next)-> prev+"&"+next).get();
				return path+"?"+query_ext;
		}else {
			String query_ext = param.entrySet()
					.stream()
					.map((e)->{
						if(e.getValue()==null){
							return e.getKey();
						}else {
							return e.getKey()+"="+e.getValue().toString();
						}						
					} )
					.reduce((prev,next)-> prev+"&"+next).get();
			return url+"?"+query_ext;
		}		
	}
	
	/**
	 * Both paths are made absolute and normalized before they are compared, so ".." segments are
	 * resolved first. With root /srv/app, "img/a.png" gives /srv/app/img/a.png, while "../etc/x"
	 * gives /srv/etc/x, which fails startsWith and yields null. Path.startsWith compares whole
	 * name elements, so /srv/app2 does not count as inside /srv/app.
	 */
	private String resolveInWebRoot(String root, String filePath){
		Path base = Paths.get(root).toAbsolutePath().normalize();
		Path target = Paths.get(root, filePath).toAbsolutePath().normalize();
		if(!target.startsWith(base)){
			return null;
		}
		return target.toFile().getAbsolutePath();
	}
	
	public void uploadFileServer(Map<String,Object> context,String filePath,boolean bWebRoot) {
		HttpServletRequest request = (HttpServletRequest) EnginePluginUtils.getJswebVariable(context, "request");
		if(request == null){
			return ;
		}
		String destfile = filePath;
		if(bWebRoot){
			// getRealPath("/") supplies the web root, and a null result from resolveInWebRoot
			// means the path left it, so nothing is written.
			destfile = resolveInWebRoot(request.getServletContext().getRealPath("/"), filePath);
			if(destfile == null){
				return ;
			}
		}
		
		// Parent directories must exist before the factory uses them as its temp repository and
		// before the write. A bare file name has the working folder as its parent.
		destfile = new File(destfile).getAbsolutePath();
		new File(destfile).getParentFile().mkdirs();
		
		try {
			DiskFileItemFactory factory = new DiskFileItemFactory();
			// Items up to 4096 bytes stay in memory; larger ones are buffered as temp files in the
			// target's folder before they are written.
			factory.setSizeThreshold(4096);		
			factory.setRepository(new File(destfile).getParentFile());
			ServletFileUpload servletFileUpload = new ServletFileUpload(factory);
			// A request body over 1,000,000,000 bytes makes parseRequest throw, which the catch
			// below prints, so nothing is written.
			servletFileUpload.setSizeMax(1000000000);
			List<FileItem> filelist = servletFileUpload.parseRequest(request);
			for(FileItem item:filelist){				
				// Items without a content type are ordinary form fields and are skipped. Every
				// file item is written to the same destfile, so with several files the last one
				// written is what remains.
				if(item.getContentType()==null || Objects.equals(item.getContentType(), "")){
				}else {
					item.write(new File(destfile)); 
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void downloadFileServer(Map<String,Object> context,String filePath,boolean bWebRoot,String redirFileName,String contentType) {
		HttpServletRequest request = (HttpServletRequest) EnginePluginUtils.getJswebVariable(context, "request");
		HttpServletResponse response = (HttpServletResponse) EnginePluginUtils.getJswebVariable(context, "response");
		if(request == null || response == null){
			return ;
		}
		
		
		try {
			// The given contentType stays only when a download name is supplied; otherwise it is
			// replaced by application/octet-stream.
			response.setContentType(contentType);
			if(redirFileName!=null && !"".equals(redirFileName)) {
				// The UTF-8 bytes of the name are re-read as ISO-8859-1 so that the header carries
				// them byte for byte.
				response.addHeader( "Content-Disposition", "attachment; filename=\""+ new String(redirFileName.getBytes("UTF-8"),"iso8859-1") + "\"" );
			}else {
				response.setContentType( "application/octet-stream" );
			}
			
			String destfile = "";					
			if(bWebRoot){
				destfile = resolveInWebRoot(request.getServletContext().getRealPath("/"), filePath);
				if(destfile == null){
					return ;
				}
			}else {
				// A relative path is resolved against the process working directory.
				destfile = Paths.get(filePath).toFile().getAbsolutePath();
			}
			
			
			// A missing file returns with the headers already set but no body.
			if(!new File(destfile).exists()){
				return ;
			}
			FileInputStream fileInputStream = new FileInputStream(destfile);
			// The true flag makes the copy close the response output stream when it is done.
			Streams.copy(fileInputStream, response.getOutputStream(), true);
			fileInputStream.close();			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Caller headers are applied after the form content type, so a Content-type entry in header
	 * replaces it. encoding both encodes the form and decodes the reply, and an unknown name makes
	 * Charset.forName throw before any request is sent.
	 */
	public Object postForm(String path,Map<String,Object> param,Map<String,String> header,String encoding){
		StopWatch watch = new StopWatch();
		watch.start();
		CloseableHttpClient httpclient = HttpClients.createDefault(); 
		HttpPost httppost = new HttpPost(path); 
		httppost.setHeader("Content-type", "application/x-www-form-urlencoded");
		httppost.setEntity(toFormEntity(param, Charset.forName(encoding))); 
		for(Map.Entry<String, String> item:header.entrySet()){
			httppost.setHeader(item.getKey(), item.getValue());
		}
		// Closing the client in finally also closes the response's connection.
		CloseableHttpResponse response = null; 
		try {
			response = httpclient.execute(httppost); 
			String content = IOUtils.toString(response.getEntity().getContent(),encoding);
			watch.stop();
			Map<String,Object> ret = new HashMap<>();
			ret.put("status", response.getStatusLine().getStatusCode());
			ret.put("content", content);
			ret.put("responseduration", watch.getTime());
			return ret;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(httpclient);
		}
		// Reached only after an IOException. status is present only if the server answered and the
		// failure came while reading the body. The watch was never stopped, so getTime reports the
		// time up to this point.
		Map<String,Object> ret = new HashMap<>();
		if(response!=null){
			ret.put("status", response.getStatusLine().getStatusCode());
		}
		ret.put("responseduration", watch.getTime());
		ret.put("error", true);
		return ret;		
	}
	
	/**
	 * The request body is always encoded as UTF-8; encoding only decodes the reply. The result map
	 * has the same shape as the one from postForm.
	 */
	public Object postString(String path,String content,Map<String,String> header,String encoding){
		StopWatch watch = new StopWatch();
		watch.start();
		CloseableHttpClient httpclient = HttpClients.createDefault(); 
		StringEntity entity = new StringEntity(content,"UTF-8");		
		HttpPost httppost = new HttpPost(path); 
		httppost.setEntity(entity); 
		for(Map.Entry<String, String> item:header.entrySet()){
			httppost.setHeader(item.getKey(), item.getValue());
			System.out.println(item.getKey());
		}
		CloseableHttpResponse response = null; 
		try {
			response = httpclient.execute(httppost); 
			String responseContent = IOUtils.toString(response.getEntity().getContent(),encoding);
			watch.stop();
			Map<String,Object> ret = new HashMap<>();
			ret.put("status", response.getStatusLine().getStatusCode());
			ret.put("content", responseContent);
			ret.put("responseduration", watch.getTime());
			return ret;
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(httpclient);
		}
		Map<String,Object> ret = new HashMap<>();
		if(response!=null){
			ret.put("status", response.getStatusLine().getStatusCode());
		}
		ret.put("responseduration", watch.getTime());
		ret.put("error", true);
		return ret;
	}
	
	public Object postFile(String path,String filePath,Map<String,String> header,String encoding){
		StopWatch watch = new StopWatch();
		watch.start();
		CloseableHttpClient httpclient = HttpClients.createDefault(); 
		// The file is streamed as the body with no content type of its own. A missing file
		// surfaces as an IOException from execute and yields the error map.
		FileEntity entity = new FileEntity(new File(filePath));		
		HttpPost httppost = new HttpPost(path); 
		httppost.setEntity(entity); 
		for(Map.Entry<String, String> item:header.entrySet()){
			httppost.setHeader(item.getKey(), item.getValue());
		}
		CloseableHttpResponse response = null; 
		try {
			response = httpclient.execute(httppost); 
			String content = IOUtils.toString(response.getEntity().getContent(),encoding);
			watch.stop();
			Map<String,Object> ret = new HashMap<>();
			ret.put("status", response.getStatusLine().getStatusCode());
			ret.put("content", content);
			ret.put("responseduration", watch.getTime());
			return ret;
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(httpclient);
		}
		Map<String,Object> ret = new HashMap<>();
		if(response!=null){
			ret.put("status", response.getStatusLine().getStatusCode());
		}
		ret.put("responseduration", watch.getTime());
		ret.put("error", true);
		return ret;
	}
	
	/**
	 * Params are appended to the URL without encoding; with none the URL is used as given.
	 */
	public Object getForm(String path,Map<String,Object> param,Map<String,String> header,String encoding){
		StopWatch watch = new StopWatch();
		watch.start();
		CloseableHttpClient httpclient = HttpClients.createDefault(); 
		path = appendQuery(path, param);
		HttpGet httpget = new HttpGet(path);
		for(Map.Entry<String, String> item:header.entrySet()){
			httpget.setHeader(item.getKey(), item.getValue());
		}
		CloseableHttpResponse response = null; 
		try {
			response = httpclient.execute(httpget); 
			String content = IOUtils.toString(response.getEntity().getContent(),encoding);
			watch.stop();
			Map<String,Object> ret = new HashMap<>();
			ret.put("status", response.getStatusLine().getStatusCode());
			ret.put("content", content);
			ret.put("responseduration", watch.getTime());
			return ret;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(httpclient);
		}
		Map<String,Object> ret = new HashMap<>();
		if(response!=null){
			ret.put("status", response.getStatusLine().getStatusCode());
		}
		ret.put("responseduration", watch.getTime());
		ret.put("error", true);
		return ret;		
	}
	
	public void downloadFile(String path,String method,Map<String,Object> param,Map<String,String> header,String encoding,String destfile){
		StopWatch watch = new StopWatch();
		watch.start();
		CloseableHttpClient httpclient = HttpClients.createDefault(); 
		HttpUriRequest request = null;
		// A null method means GET. Any value other than "get", ignoring case, is sent as a POST
		// with param as a urlencoded form, and param is not used for GET.
		if(method==null){
			method="get";
		}
		if("get".equals(method.toLowerCase())){
			request = new HttpGet(path);
		}else {
			request = new HttpPost(path); 
			request.setHeader("Content-type", "application/x-www-form-urlencoded");
			((HttpPost)request).setEntity(toFormEntity(param, Charset.forName(encoding))); 
		}
				
		for(Map.Entry<String, String> item:header.entrySet()){
			request.setHeader(item.getKey(), item.getValue());
		}
		CloseableHttpResponse response = null;
		FileOutputStream fos = null;
		try {
			response = httpclient.execute(request);							
			InputStream is = response.getEntity().getContent();					
			// The reply body is written whatever the status code, so an error page also lands in
			// destfile, and an existing file is overwritten.
			fos =  new FileOutputStream(destfile);
			IOUtils.copy(is, fos);
			fos.flush();fos.close();					
			watch.stop();					
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			// fos is closed again here to cover the exception path; a second close after the
			// normal one does nothing.
			if(fos!=null){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			IOUtils.closeQuietly(httpclient);
		}
		Map<String,Object> ret = new HashMap<>();
		if(response!=null){
			ret.put("status", response.getStatusLine().getStatusCode());
		}
		ret.put("responseduration", watch.getTime());
		ret.put("error", true);
	}
	
	/**
	 * Prints the appendQuery result for a URL with an existing query, including the bare key e,
	 * and for one without a query.
	 */
	public static void main(String[] args) {
		NetPlugIn netPlugIn = new NetPlugIn();
		Map<String,Object> ret = new HashMap<>();
		
		ret.put("a", "f");
		ret.put("a2", "f2");ret.put("a3", "f3");ret.put("g", "f3");
		
		String s = netPlugIn.appendQuery("http://www.baidu.com/ss.form?a=b&c=d&e&f=2", ret);
		System.out.println(s);
		s = netPlugIn.appendQuery("http://www.baidu.com", ret);
		System.out.println(s);
	}		
}
