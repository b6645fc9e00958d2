/*
 * Forces a full rescan from the servlet context's real path on every request, replacing all API
 * engines, then replies with a plain confirmation text.
 */
package com.dalleno.jsweb.spring;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class JsEngineRefreshController implements Controller {

	private JsApiScanner scanner;
	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		scanner.scan(request.getServletContext().getRealPath("/"));
		
		
		response.getWriter().write("js api refresh complete!");
		return null;
	}

	public void setScanner(JsApiScanner scanner) {
		this.scanner = scanner;
	}
}
