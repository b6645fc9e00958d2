package com.dalleno.jsweb.engineplugins;

import com.dalleno.jsweb.engine.JsEngine;
import com.dalleno.jsweb.spring.JsApiScanner;

import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.PumpStreamHandler;

public class RuntimePlugin {
	private JsApiScanner scanner = null;
	private ExecutorService threadPool = null;
	public void sleep(int msecond) {
		try {
			Thread.sleep(msecond);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Runs the named script engine on the pool thread with the same data map, returning at once.
	 * An unknown name does nothing. Both scanner and the pool must be set first.
	 */
	public void runInBackground(Map<String, Object> data,String apiname){
		JsEngine jsEngine = scanner.getJsonEngineMap().get(apiname);
		if (jsEngine == null) {
			return ;
		}else {
			threadPool.execute(()->{
				try {
					jsEngine.run(data);
				} catch (Exception e) {
					e.printStackTrace();
				}				
			});
		}
	}
	
	
	/**
	 * Blocks until the process exits. A single-string command is split on whitespace, so paths
	 * containing spaces break. The program's output is read and dropped, so it never blocks on a
	 * full pipe.
	 */
	public void runExe(String exepath,String directory){
		Runtime runtime = Runtime.getRuntime();
		try {
			if(directory == null){
				waitFor(runtime.exec(exepath, null, null));
			}else {				
				waitFor(runtime.exec(exepath, null, new File(directory)));				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns the exit code, or -1 on any failure. The watchdog kills the process after 60
	 * seconds. Every exit code counts as a run, so it is returned as is. A null directory throws
	 * NullPointerException from new File.
	 */
	public int runExe(String exepath,List<String> params,String directory){
		CommandLine cl = new CommandLine(exepath);
        for(String item:params){
        	cl.addArgument(item);
        }
        ExecuteWatchdog watchdog = new ExecuteWatchdog(60 * 1000);
        
        Executor executor = new DefaultExecutor();
        executor.setExitValues(null);
        executor.setWorkingDirectory(new File(directory));
        executor.setWatchdog(watchdog);
        try {
			return executor.execute(cl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}	
	
	private void waitFor(Process process) throws Exception {
		PumpStreamHandler streams = new PumpStreamHandler(OutputStream.nullOutputStream());
		streams.setProcessInputStream(process.getOutputStream());
		streams.setProcessOutputStream(process.getInputStream());
		streams.setProcessErrorStream(process.getErrorStream());
		streams.start();
		process.waitFor();
		streams.stop();
	}
	
	public void setJsApiScanner(JsApiScanner scanner){
		this.scanner = scanner;
	}
	
	public void setThreadPoolExecutor(ExecutorService executor){
		threadPool = executor;
	}
}
