/*
 * Stores the web application's real root path in a static field when the servlet context starts;
 * NashornJsApiScanner reads it to find and watch script directories.
 */
package com.dalleno.jsweb.spring;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class WebrootListerner implements ServletContextListener{
	public static String WEBROOTPATH;  
    @Override  
    public void contextInitialized(ServletContextEvent sce) {  
    	WEBROOTPATH= sce.getServletContext().getRealPath("/");
    	   
    }  
    
    @Override  
    public void contextDestroyed(ServletContextEvent sce) {  
    
    }  
}
