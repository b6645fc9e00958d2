/*
 * Finds script files under the web root, loads shared library scripts into one base engine, and
 * builds one compiled engine per API script keyed by its relative path. init starts a thread that
 * rescans on file changes, then scans once. scan rebuilds the base engine, sets plugins as
 * globals, evaluates libraries, then creates API engines that copy the base engine's global
 * bindings, so libraries must load first. Each scan also derives a feature code from the API paths
 * and compares its checksum with the configured license key, which isScanned consults after ten
 * hours.
 */
package com.dalleno.jsweb.spring;

import com.dalleno.jsweb.engine.JsCEngine;
import com.dalleno.jsweb.engine.JsEngine;
import com.dalleno.jsweb.utils.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class NashornJsApiScanner implements JsApiScanner{
	
	String jsonScriptRoot="WEB-INF/jsapis";
	/**
	 * An empty value resolves to the web root itself, both for the watch and for library loading.
	 */
	String jsLibRoot="";
	/**
	 * Loaded after the main libraries only when not empty.
	 */
	String jsCustomLibRoot="";
	
	/**
	 * Each entry becomes a global in the base engine before any library runs.
	 */
	Map<String,Object> plugins=new HashMap<>();
	
	String licenseKey="";
	Date initTime=new Date();
	
	boolean throwExceptions=true;
	/**
	 * Time of the last watch-triggered scan, used to drop change events within five seconds of it.
	 */
	Date lastScanTime=new Date();
	
	static byte[] checkBytes="LICENSE_SALT_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);
	
	List<String> libScripts=new ArrayList<>();
	/**
	 * Replaced whole by each scan, so a request reading it while the watch thread rescans sees the
	 * old or the new engines, never a half-filled map.
	 */
	volatile Map<String,JsEngine> jsonEngines=new HashMap<>();
	
	String featureCode="";
	
	boolean scanned=false;
	
	
	/**
	 * Sums the UTF-8 bytes round-robin into size slots modulo 256 and prints each slot as two hex
	 * digits, so the result has 2*size characters. E.g. input AB with size 2 fills slots 65 and
	 * 66, giving 4142; with size 10 the eleventh byte wraps into slot 0 again.
	 */
	private static String checksumHex(String input,int size){
		char[] HEXES = { '0', '1', '2', '3',  
		        '4', '5', '6', '7',  
		        '8', '9', 'A', 'B',  
		        'C', 'D', 'E', 'F' };  
		char[] checkBytes = new char[size];  
		StringBuilder hex = new StringBuilder();  
		byte[] bytes=new byte[0];
		try {
			bytes = input.getBytes("utf-8");
		} catch (Exception e) {
		}  
		for(int i=0;i<bytes.length;i++){  
		    char c=(char)bytes[i];  
		    checkBytes[i%size]=(char) ((checkBytes[i%size]+c)%256);  
		}  
		for (int i = 0; i < size; i++) {  
		    char c=checkBytes[i];  
		    int j = c / 16;  
		    int k = c % 16;  
		    hex.append(HEXES[j]);  
		    hex.append(HEXES[k]);  
		}  
		  
		return (hex.toString());  
	}
	
	@Override
	public boolean isScanned(){
		// During the first ten hours after construction the license result is ignored; after that
		// the last scan must have matched the key.
		boolean licensed=new Date().getTime()-initTime.getTime()<10*60*60*1000? true:this.licensed;
		return scanned && licensed;
	}
	
	public void init()
	{
		
		try {
			// 获取文件系统的WatchService对象
			WatchService watchService = FileSystems.getDefault().newWatchService();
			// Each directory is registered alone, so changes inside its subdirectories raise no
			// events; a null WEBROOTPATH makes this throw, and no watcher starts.
			Paths.get(WebrootListerner.WEBROOTPATH, jsonScriptRoot).register(watchService,
					StandardWatchEventKinds.ENTRY_CREATE,
					StandardWatchEventKinds.ENTRY_DELETE,
					StandardWatchEventKinds.ENTRY_MODIFY);
			
			Paths.get(WebrootListerner.WEBROOTPATH, jsLibRoot).register(watchService,
					StandardWatchEventKinds.ENTRY_CREATE,
					StandardWatchEventKinds.ENTRY_DELETE,
					StandardWatchEventKinds.ENTRY_MODIFY);
			
			Paths.get(WebrootListerner.WEBROOTPATH, jsCustomLibRoot).register(watchService,
					StandardWatchEventKinds.ENTRY_CREATE,
					StandardWatchEventKinds.ENTRY_DELETE,
					StandardWatchEventKinds.ENTRY_MODIFY);

			new Thread(() -> {
				while (true) {
					// 监听是否有文件变化
					WatchKey watchKey;
					try {
						watchKey = watchService.take();

						// 获取具体的文件变化
						for (WatchEvent<?> event : watchKey
								.pollEvents()) {
							// Events within five seconds of the last watch-triggered scan are
							// dropped, not queued, so a burst of saves causes one rescan.
							if(Math.abs(new Date().getTime()-lastScanTime.getTime())>5*1000)
							{
								scan();
								lastScanTime=new Date();
							}
						}
						// reset returns false once the key is no longer valid, such as for a
						// deleted directory, which ends the thread.
						if (!watchKey.reset()) {
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}).start();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		// The first load runs even when the watcher could not be set up.
		scan();
	}

	
	private boolean licensed;
	@Override
	public void scan() {
		
		// Needs WebrootListerner to have run first; without a web root path nothing is scanned.
		if(WebrootListerner.WEBROOTPATH==null || Objects.equals(WebrootListerner.WEBROOTPATH, ""))
			return;
		
		scan(WebrootListerner.WEBROOTPATH);
	}
	
	@Override
	public synchronized void scan(String contextPath){
		try {
			
			long dura=new Date().getTime()-initTime.getTime();
			
			// Marked at the start, so a scan that fails part-way still counts as done.
			scanned=true;
			System.out.println("begin scan");
			File rootPath =new File(contextPath) ;
	
			
			File libPath = new  File(rootPath,jsLibRoot);
			File customLibPath=new  File(rootPath,jsCustomLibRoot);
			File scriptPath = new  File(rootPath,jsonScriptRoot);
			
			// A fresh base engine each time, so globals from removed libraries do not survive a
			// rescan.
			scriptEngine=new ScriptEngineManager().getEngineByName("javascript");
			
			scriptEngine.put("_throwexceptions", throwExceptions);
			
			scanLibJsList(libPath );
			
			if(!"".equals(jsCustomLibRoot))
			{
				scanLibJsList(customLibPath );
			}
			
			// API engines copy the base engine's bindings when created, so the libraries above
			// must already be evaluated.
			scanJsonJsList(scriptPath );
			
			ArrayList<String> arr=new ArrayList<>( jsonEngines.keySet());
			Collections.sort(arr);
			StringBuilder sb=new StringBuilder();
			for(String a:arr)
				sb.append(a);
			
			// Sorted and joined API paths, so the code depends only on the set of paths, not on
			// scan order; it has 20 hex characters.
			featureCode=checksumHex(sb.toString(),10);
			licensed=Objects.equals(checksumHex(featureCode+new String(checkBytes,"utf-8"),10), licenseKey);
			
			// The new engines are already in place when this throws; the exception is caught below
			// and only printed.
			if(dura>10*60*60*1000 && !licensed)
			{
				throw new RuntimeException("license expired!");
			}
			
			
			if(!licensed){
				System.out.println("feature:"+featureCode);
			}
			
			
			System.out.println("end scan");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	

	private ScriptEngine scriptEngine;
	@Override
	public synchronized JsEngine createEngine() {
		
		ScriptEngine se=new ScriptEngineManager().getEngineByName("javascript");
		
		// Requires a completed scan; copying the bindings gives the new engine the plugins and
		// library globals without running the libraries again.
		for(Entry<String, Object> e: scriptEngine.getContext().getBindings(ScriptContext.ENGINE_SCOPE).entrySet()){
			se.put(e.getKey(), e.getValue());
		}
		JsEngine jsEngine=new JsCEngine(se);
		return jsEngine;
	}


	public void scanLibJsList(File libPath)
	{
		libScripts.clear();
		List<File> list=FileUtil.listFiles(libPath, ".js");
		
		for(Entry<String,Object> item:plugins.entrySet())
		{
			String name=item.getKey();
			Object value=item.getValue();
			scriptEngine.put(name, value);
		}
		
		for(File f:list){
			
			String script=f.getAbsolutePath().substring(libPath.getAbsolutePath().length());
			System.out.println("lib script found:"+script);
			String content=FileUtil.readFile(f);
			libScripts.add(content);
			
			Compilable compilable = (Compilable)scriptEngine;
			 
			// Each library is evaluated in the shared base engine; a failing script is printed and
			// the rest still load.
			try {
				CompiledScript compiledScript = compilable.compile(content);
				compiledScript.eval();
			} catch (ScriptException e) {
				e.printStackTrace();
			}  
		}
		
	}
	public void scanJsonJsList(File jsonPath)
	{
		Map<String,JsEngine> engines=new HashMap<>();
		List<File> list=FileUtil.listFiles(jsonPath, ".js");
		String rootPath = jsonPath.getAbsolutePath();
		
		for(File f:list){
			
			String script=f.getAbsolutePath().substring(jsonPath.getAbsolutePath().length());
			String temp=f.getAbsolutePath();
			
			temp=temp.substring(rootPath.length());
			String path=temp.substring(0,temp.length()-3).replaceAll("\\\\", "/");
			
			System.out.println("json api script found:"+path );

			JsEngine jsEngine=createJsEngine(f.getAbsolutePath());
			
			// The name keeps the .js suffix and the platform separators; the controller shows it
			// in script errors.
			jsEngine.setName(temp);
			engines.put(path, jsEngine);
		} 
		jsonEngines=engines;
		
	}
	
	private JsEngine createJsEngine( String path ){
		ScriptEngine se=new ScriptEngineManager().getEngineByName("javascript");
		
		for(Entry<String, Object> e: scriptEngine.getContext().getBindings(ScriptContext.ENGINE_SCOPE).entrySet()){
			se.put(e.getKey(), e.getValue());
		}

		JsCEngine engine=new JsCEngine(se);
		engine.setRunningScript(FileUtil.readFile(path));
		try {
			// A script that fails to compile is still registered; the error is only printed.
			engine.compile();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return engine;
	}
	
	public void setJsonScriptRoot(String jsonScriptRoot) {
		this.jsonScriptRoot = jsonScriptRoot;
	}
	public void setJsLibRoot(String jsLibRoot) {
		this.jsLibRoot = jsLibRoot;
	}
	public void setJsCustomLibRoot(String jsCustomLibRoot) {
		this.jsCustomLibRoot = jsCustomLibRoot;
	}
	public void setPlugins(Map<String, Object> plugins) {
		this.plugins = plugins;
	}
	
	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public void setThrowExceptions(boolean throwExceptions) {
		this.throwExceptions = throwExceptions;
	}
	@Override
	public Map<String, JsEngine> getJsonEngineMap() {
		return jsonEngines;
	}
	
}
