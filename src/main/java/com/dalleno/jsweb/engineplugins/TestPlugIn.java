/*
 * Reports on and runs the script APIs held by the NashornJsApiScanner bean, which each public
 * instance method fetches from the current Spring web application context, so they need a loaded
 * root web context. generateJsApisReport builds one map per registered API, and only for
 * data-source APIs does it run the samples through testSamples. testJsApi runs the samples of one
 * API and turns two of the failure codes into error maps. testJsApi2 runs an API once with a
 * caller's parameter map. The static testSamples calls the script's main function on each element
 * of its inputsamples variable and wraps the outcome in a TestResult.
 */
package com.dalleno.jsweb.engineplugins;

import com.dalleno.jsweb.engine.JsEngine;
import com.dalleno.jsweb.spring.NashornJsApiScanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.ContextLoader;

public class TestPlugIn
{
    /**
     * The three codes are compared against TestResult.getErrorcode; testSamples uses 0 for
     * success.
     */
    public static int NO_SAMPLES_CODE = 1;

    public static int NO_MAIN_CODE = 2;

    public static int EXCEPTION_CODE = 3;

    public TestPlugIn()
    {

    }

    public Object generateJsApisReport()
    {
        NashornJsApiScanner scanner =    ContextLoader.getCurrentWebApplicationContext()
                .getBean(NashornJsApiScanner.class);
        Map<String,JsEngine> engineMap = scanner.getJsonEngineMap();
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        for (Map.Entry<String,JsEngine> item : engineMap.entrySet()) {
            Map<String,Object> apimap = new HashMap<String,Object>();
            String apiname = item.getKey();
            JsEngine engine = item.getValue();
            Object inputsamples = engine.getVar("inputsamples");
            Object metadata = engine.getVar("metadata");
            // The flag is evaluated as a script expression rather than read from the metadata
            // object. Only a Boolean true passes the check below, so a missing value or the string
            // "true" leads to the non-data-source branch.
            Object isdatasource = engine.eval("metadata.isdatasource");
            apimap.put("apiname",apiname);
            // Defaults are filled in after the flag was read, so they never affect which branch is
            // taken.
            if(metadata == null){
                metadata = defaultMetadata();
            }
            if(inputsamples == null){
                inputsamples = new ArrayList();
            }
            if(Objects.equals(true,isdatasource)){
                //测试样例
                TestResult result = testSamples(engine);
                apimap.put("metadata",metadata);
                apimap.put("inputsamples",inputsamples);
                apimap.put("isdatasource",true);
                // Only data-source entries carry a testresult, and it is the TestResult as
                // returned, failure codes included.
                apimap.put("testresult",result);
            }else{
                //直接返回
                apimap.put("metadata",metadata);
                apimap.put("inputsamples",inputsamples);
                apimap.put("isdatasource",false);
            }
            list.add(apimap);
        }
        return list;
    }

    public Object testJsApi(String apiName)
    {
        NashornJsApiScanner scanner =    ContextLoader.getCurrentWebApplicationContext()
                .getBean(NashornJsApiScanner.class);
        Map<String,JsEngine> engineMap = scanner.getJsonEngineMap();
        JsEngine engine = engineMap.get(apiName);
        if(engine == null){
            Map<String,Object> errorresult = new HashMap<String,Object>();
            errorresult.put("errorcode",1);
            errorresult.put("errormessage","未找到api:" + apiName);
            return errorresult;
        }
        //测试样例
        TestResult result = testSamples(engine);
        // The error-map codes differ from the TestResult codes: NO_SAMPLES_CODE (1) becomes
        // errorcode 2 and NO_MAIN_CODE (2) becomes errorcode 3. EXCEPTION_CODE and success fall
        // through and return the TestResult itself, so errorcode 3 means no main in a map but an
        // exception in a TestResult.
        if(result.getErrorcode() == NO_SAMPLES_CODE){
            Map<String,Object> errorresult = new HashMap<String,Object>();
            errorresult.put("errorcode",2);
            errorresult.put("errormessage","无测试数据");
            return errorresult;
        }
        if(result.getErrorcode() == NO_MAIN_CODE){
            Map<String,Object> errorresult = new HashMap<String,Object>();
            errorresult.put("errorcode",3);
            errorresult.put("errormessage","无MAIN函数");
            return errorresult;
        }
        return result;
    }

    public Object testJsApi2(String apiName,Object param){
        NashornJsApiScanner scanner =    ContextLoader.getCurrentWebApplicationContext()
                .getBean(NashornJsApiScanner.class);
        Map<String,JsEngine> engineMap = scanner.getJsonEngineMap();
        JsEngine engine = engineMap.get(apiName);
        if(engine == null){
            Map<String,Object> errorresult = new HashMap<String,Object>();
            errorresult.put("errorcode",1);
            errorresult.put("errormessage","未找到api:" + apiName);
            return errorresult;
        }
        try{
            //调用
            Object result = engine.run((Map)param);
            Map<String,Object> returnresult = new HashMap<String,Object>();
            returnresult.put("errorcode",0);
            returnresult.put("result",result);
            return returnresult;
        }catch (Exception ex){
            ex.printStackTrace();
            Map<String,Object> returnresult = new HashMap<String,Object>();
            returnresult.put("errorcode",2);
            returnresult.put("errormessage","发生了异常:" + ex.getMessage());
            return returnresult;
        }
    }

    public static TestResult testSamples(JsEngine engine){
        try{
            Object samplesObj = engine.getVar("inputsamples");
            // Samples are checked before main, so a script lacking both reports NO_SAMPLES_CODE.
            if(samplesObj == null){
                return new TestResult(NO_SAMPLES_CODE ,null);
            }
            if(engine.getVar("main") == null){
                return new TestResult(NO_MAIN_CODE ,null);
            }
            // A value that is not a java.util.List throws ClassCastException, which the catch
            // below turns into EXCEPTION_CODE.
            List samples = (List)samplesObj;
            List<Object> result = new ArrayList<Object>();
            for (Object sample : samples) {
                // Each sample is passed to main as its single argument. If any call throws, the
                // outputs of earlier samples are discarded and only EXCEPTION_CODE is returned.
                Object output = engine.invoke("main",sample);
                Map<String,Object> sampleResult = new HashMap<String,Object>();
                sampleResult.put("input",sample);
                sampleResult.put("output",output);
                result.add(sampleResult);
            }
            return new TestResult(0,result);
        }catch (Exception ex){
            ex.printStackTrace();
            return new TestResult(EXCEPTION_CODE,null);
        }
    }

    /**
     * Used when a script defines no metadata; isdatasource is false here, matching the branch such
     * an API takes.
     */
    private Map<String,Object> defaultMetadata()
    {
        Map<String,Object> metadata = new HashMap<String,Object>();
        metadata.put("isdatasource",false);
        metadata.put("returntype","result");
        metadata.put("template","result");
        metadata.put("desp", "");
        return metadata;
    }

}
