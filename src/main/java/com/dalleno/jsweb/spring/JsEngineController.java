/*
 * Serves each request ending in the configured suffix by running the script engine registered
 * under its path and writing the result as JSON. handleRequest triggers a scan when the scanner
 * reports none is in effect, looks the engine up by path, then merges context, session and request
 * attributes, parameters and a JSON body into one map for the script. An optional guard function
 * runs before the script and an optional hook after it. The script can switch the reply to a
 * Spring view. The private helpers rebuild bracketed parameter names into nested maps and lists.
 */
package com.dalleno.jsweb.spring;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalleno.jsweb.engine.JsEngine;
import com.dalleno.jsweb.utils.StreamUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.script.ScriptException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class JsEngineController implements Controller {

	
	/**
	 * Suffix cut from the servlet path to get the engine key; its length must match the real
	 * suffix.
	 */
	private String urlEndWith=".form";
	
	private JsApiScanner scanner;
	
	/**
	 * When true, script errors propagate with file name and line; when false they become a 500
	 * status.
	 */
	private boolean debug=true;
	
	/**
	 * Names of script functions invoked around the main run; an empty or null name skips that
	 * step.
	 */
	private String beforeExecFunc="";
	private String afterExecFunc="";
	
	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Assumes the servlet path ends with urlEndWith: /user/list.form with .form gives the key
		// /user/list, the form scanJsonJsList stores.
		String path=request.getServletPath().substring(0,request.getServletPath().length()-urlEndWith.length());
		
		// Lazy scan from the context's real path; the scanner may also report false later, which
		// makes every such request rescan first.
		if(!scanner.isScanned())
			scanner.scan(request.getServletContext().getRealPath("/"));
		
		// Read once so the containsKey check and the get below use the same map even if a rescan
		// swaps it meanwhile.
		Map<String, JsEngine> engineMap=scanner.getJsonEngineMap();
		
		if(!engineMap .containsKey(path)){
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			response.getWriter().write("json api not found");
			return null;
		}
		
		Map<String, Object> attributes = collectAttributes(request);
		
		Map<String, Object> jswebMap=new HashMap<>();
		
		
		jswebMap.put("request",request);
		jswebMap.put("response", response);
		// getSession() creates a session when the request has none.
		jswebMap.put("session", request.getSession());
		// Request URI without the context path, e.g. /app/user/list.form under context /app gives
		// /user/list.form.
		jswebMap.put("requesturi",request.getRequestURI().substring( request.getContextPath().length()));
		// Added after collection, so it replaces any attribute, parameter or JSON field named
		// $jsweb.
		attributes.put("$jsweb", jswebMap);
		
		response.setContentType("application/json;charset=utf-8");
		Object result=null;
		
		JsEngine eng = engineMap.get(path);
		
		if(beforeExecFunc!=null && !"".equals(beforeExecFunc))
		{
			try {
				Object r= eng.invoke(beforeExecFunc, attributes);
				
				// Only a result equal to Boolean.TRUE lets the call go on; any other value, null
				// included, ends the request with nothing more written.
				if(!Objects.equals(r, Boolean.TRUE)){
					return null;
				}
			} catch (Exception e1) {
				// A guard that fails refuses the call, as one that returns false does.
				e1.printStackTrace();
				return null;
			}
		}
		
		if(debug){
			try {
				// Only ScriptException is wrapped, with the engine name and script line number in
				// the message; other exceptions propagate unchanged.
				result=eng.run( attributes);
			} catch (ScriptException e) {
				int lineNum=e.getLineNumber();
				throw new Exception("filename="+eng.getName()+"\r\n"+"linenum="+lineNum+"\r\n"+e.getMessage());
			}
		}else{
			try {
				result=eng.run( attributes);
			} catch (Exception e) {
				// Without debug the details stay on the server; the client sees the failure status.
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
		
		if(afterExecFunc!=null && !"".equals(afterExecFunc))
		{
			try {
				// Runs even when the main run failed in non-debug mode; its return value is unused
				// and its failures are printed and ignored.
				eng.invoke(afterExecFunc, attributes);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		
		
		// A script can set this key in the $jsweb map to render a view instead; the result must
		// then be a Map, since it is cast for the model.
		if(jswebMap.containsKey("__modelandview_view"))
		{
			response.setContentType("text/html;charset=utf-8");
			String view=(String)jswebMap.get("__modelandview_view");
			ModelAndView mav=new ModelAndView();
			mav.setViewName(view);
			mav.addAllObjects((Map<String,Object>)result);
			return mav;
		}
		// A null result leaves the body empty, though the JSON content type is already set.
		if(result==null){
			
		}else{
			ObjectMapper mapper = new ObjectMapper();
			// Null-valued properties are left out of the JSON.
			mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			
			String json=mapper.writeValueAsString(result);
			response.getWriter().write(json);
		}
		return null;
	}
	
	public void setScanner(NashornJsApiScanner scanner) {
		this.scanner = scanner;
	}
	
	public void setUrlEndWith(String urlEndWith) {
		this.urlEndWith = urlEndWith;
	}

	/**
	 * Builds the script's input map in rising priority: context, then session, then request
	 * attributes, each replacing same-named keys before it. Parameters and JSON body fields are
	 * added only under names no attribute uses; because the check is against attributes alone, a
	 * JSON field replaces a parameter of the same name.
	 */
	private Map<String, Object> collectAttributes(HttpServletRequest req) {
		Map<String, Object> map = new HashMap<String, Object>();

		Enumeration<String> e = req.getServletContext().getAttributeNames();

		while (e.hasMoreElements()) {
			String key = e.nextElement();
			map.put(key, req.getServletContext().getAttribute(key));
		}

		e = req.getSession().getAttributeNames();

		while (e.hasMoreElements()) {
			String key = e.nextElement();
			map.put(key, req.getSession().getAttribute(key));
		}

		e = req.getAttributeNames();

		while (e.hasMoreElements()) {
			String key = e.nextElement();
			map.put(key, req.getAttribute(key));
		}
		// Parameters and JSON fields never replace a context, session or request attribute.
		Set<String> attributeNames = new HashSet<String>(map.keySet());

		Map<String, Object> paramTree = buildParamTree(req.getParameterMap());

		for (String key : paramTree.keySet()) {
			if (!attributeNames.contains(key))
				map.put(key, paramTree.get(key));
		}
		
		
		
		try {
			
			String contentType=req.getHeader("content-type");
			
			  // Only a content type containing json, such as application/json, is read; the body
			  // must be one JSON object, otherwise parsing throws, the error is printed and the
			  // map is returned without body fields.
			  if(contentType !=null && contentType.contains("json"))
			  {
				  
					InputStream is=req.getInputStream();
					String json=StreamUtils.readAsString(is);
					Map<String, Object> jm = jsonToMap(new JSONObject(json));
					for (String key : jm.keySet()) {
						if (!attributeNames.contains(key))
							map.put(key, jm.get(key));
					}
				  
			  }

			
		
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return map;

	}

	private boolean isFlat(List<ParamEntry> params) {

		for (ParamEntry a : params) {
			if (a.path.size() != 1)
				return false;
		}
		return true;
	}

	private List<Object> collectValues(List<ParamEntry> params) {
		List<Object> list = new ArrayList<Object>();
		for (ParamEntry a : params) {
			list.add(a.value);
		}
		return list;
	}

	/**
	 * Converts a JSON object into nested HashMaps; arrays become lists whose object elements are
	 * converted, while arrays nested in arrays stay JSONArray and other values stay as org.json
	 * returns them.
	 */
	private Map<String, Object> jsonToMap(JSONObject json) {
		Map<String, Object> map = new HashMap<String, Object>();

		for (String key : json.keySet()) {
			Object v = json.get(key);
			if (v instanceof JSONObject) {
				map.put(key, jsonToMap((JSONObject) v));
			} else {
				if (v instanceof JSONArray) {
					JSONArray arr = (JSONArray) v;
					List<Object> list = new ArrayList<Object>();

					for (int i = 0; i < arr.length(); i++) {
						Object t = arr.get(i);
						if (t instanceof JSONObject) {
							list.add(jsonToMap((JSONObject) t));
						} else {
							list.add(t);
						}
					}
					map.put(key, list);
				} else
					map.put(key, v);
			}
		}

		return map;
	}

	/**
	 * Folds bracketed parameter paths up one level per pass until every path has one segment. E.g.
	 * user[name]=a, ids[0]=1, ids[1]=2: [user,name] has parent [user] and a non-numeric last key,
	 * so its siblings become the map {name=a}; [ids,0] ends in a number, so its siblings become a
	 * list of the values 1 and 2; the result maps user and ids to these.
	 */
	private Map<String, Object> buildParamTree(Map<String, String[]> params) {
		List<ParamEntry> paramsList = toParamList(params);
		while (!isFlat(paramsList)) {
			// Longest paths first, so children are folded before their parents are looked at.
			Collections.sort(paramsList, (ParamEntry a1, ParamEntry a2) -> {
				if (a1.path.size() > a2.path.size()) {
					return -1;
				} else if (a1.path.size() < a2.path.size()) {
					return 1;
				}
				return 0;
			});

			ParamEntry a = paramsList.get(0);
			List<String> path = parentPath(a.path);
			// All entries sharing a's parent, a included, so each pass removes at least one entry
			// and adds one with a shorter path, which ends the loop.
			List<ParamEntry> filtered = filterByPath(path, paramsList);

			// The list-or-map choice rests on a's last key alone; siblings with other last keys
			// follow it.
			if (isIndexKey(a)) {
				List<Object> values = collectValues(filtered);
				paramsList.removeAll(filtered);
				paramsList.add(new ParamEntry(path, values));

			} else {
				// Siblings with the same last key collapse to one entry, the later one winning.
				Map<String, Object> localMap = flattenByLastKey(filtered);
				paramsList.removeAll(filtered);
				paramsList.add(new ParamEntry(path, localMap));

			}
		}

		Map<String, Object> map = new HashMap<String, Object>();
		for (ParamEntry e : paramsList) {
			// After the loop every path has exactly one segment, the top-level name.
			map.put(e.path.get(0), e.value);
		}

		return map;
	}

	private Map<String, Object> flattenByLastKey(List<ParamEntry> params) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (ParamEntry a : params) {
			map.put(a.path.get(a.path.size() - 1), a.value);
		}
		return map;
	}

	/**
	 * Any last key that Integer.parseInt accepts counts as an index, e.g. 0 or 12; an empty path
	 * never does.
	 */
	private boolean isIndexKey(ParamEntry a) {
		if (a.path.size() == 0) {
			return false;
		}
		String lastKey = a.path.get(a.path.size() - 1);
		try {
			Integer.parseInt(lastKey);
			return true;
		} catch (Exception e) {

		}
		return false;
	}

	private List<ParamEntry> filterByPath(List<String> path,
			List<ParamEntry> params) {
		List<ParamEntry> list = new ArrayList<ParamEntry>();
		for (ParamEntry a : params) {
			if (samePath(parentPath(a.path), path)) {
				list.add(a);
			}
		}
		return list;
	}

	private boolean samePath(List<String> path1, List<String> path2) {
		if (path1.size() != path2.size())
			return false;
		for (int i = 0; i < path1.size(); i++) {
			if (!Objects.equals(path1.get(i), path2.get(i)))
				return false;
		}
		return true;
	}

	/**
	 * Copies the path without its last segment; a path of one segment or none gives an empty list,
	 * as top-level names have no parent.
	 */
	private List<String> parentPath(List<String> src) {
		if (src.size() > 1) {
			List<String> nlist = new ArrayList<String>(src);
			nlist.remove(src.size() - 1);
			return nlist;
		}
		return new ArrayList<String>();
	}

	/**
	 * Path segments from a parameter name plus the value at that point: a String, a String array,
	 * or a list or map built by folding.
	 */
	public class ParamEntry {
		public ParamEntry(List<String> path, Object value) {
			this.path = path;
			this.value = value;
		}

		public List<String> path = new ArrayList<String>();
		public Object value;
	}

	/**
	 * A name ending in [] keeps every submitted value as a String array under the path without the
	 * brackets; other names keep only the first value, or null when none was sent.
	 */
	private List<ParamEntry> toParamList(Map<String, String[]> params) {
		List<ParamEntry> l = new ArrayList<ParamEntry>();
		for (String key : params.keySet()) {
			if (key.endsWith("[]")) {
				String[] vals = params.get(key);
				ParamEntry a = new ParamEntry(
						splitPath(key.substring(0, key.length() - 2)), vals);
				l.add(a);
				continue;
			} else {
				String[] vals = params.get(key);
				String v = null;
				if (vals.length > 0) {
					v = vals[0];
				}
				ParamEntry a = new ParamEntry(splitPath(key), v);
				l.add(a);
				continue;
			}
		}
		return l;
	}

	/**
	 * Splits a bracketed name into segments: a[b][c] gives [a, b, c] and a plain name gives
	 * itself; the text between each [ and the following ] becomes one segment.
	 */
	private List<String> splitPath(String path) {
		List<String> list = new ArrayList<String>();
		int i = path.indexOf('[');
		if (i == -1) {
			list.add(path);
		} else {
			list.add(path.substring(0, i));
			path = path.substring(i);

			int s = 0;
			for (int j = 0; j < path.length(); j++) {
				char c = path.charAt(j);
				if (c == '[') {
					s = j;
				} else {
					if (c == ']') {
						list.add(path.substring(s + 1, j));
					}
				}
			}
		}
		return list;

	}
	/**
	 * The bean property names are beforeexecfunc and afterexecfunc, all lowercase.
	 */
	public void setBeforeexecfunc(String beforeexecfunc) {
		this.beforeExecFunc = beforeexecfunc;
	}
	
	public void setAfterexecfunc(String afterexecfunc) {
		this.afterExecFunc = afterexecfunc;
	}
	
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
}
