/*
 * Builds generated source text for one remote API call from a JsEngine's variables and a request
 * path. generateCode first writes a comment line holding the path, then one comment line per input
 * sample serialized as JSON, then the output of the remote-call template. That template receives
 * an inner output snippet chosen by the outputformat prefix: the result-error template, the
 * total-rows template fed by extractSegment, or an empty string when neither prefix matches. Each
 * generated line ends with CRLF.
 */
package com.dalleno.jsweb.codegen;

import com.dalleno.jsweb.engine.JsEngine;
import com.dalleno.jsweb.engineplugins.UtilsPlugIn;
import com.dalleno.jsweb.utils.VelocityRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CodeGenerator {

    public String generateCode(JsEngine engine, String path)
    {
        UtilsPlugIn utils = new UtilsPlugIn();

        String inputformat = (String)engine.getVar("inputformat");
        String outputformat = (String)engine.getVar("outputformat");
        Object samples = engine.getVar("inputsamples");

        if(outputformat == null)
        {
            outputformat = "#totalrows:#entityname#";
        }

        // Copied to a final local because the double-brace map initializers below capture it, and
        // outputformat itself is reassigned above.
        final String outputformat_ = outputformat;

        // For path "/api/orders" the API name becomes "orders"; a path with no slash is used
        // whole.
        String apiname=lastPathSegment(path);

        List<String> sampleLines=new ArrayList<>();

        String rescode = "";

        rescode+=("//path:[" + path + "]\r\n");

        try
        {
            // Samples reach the output only as JSON strings, one per element, and only when the
            // converted value is a List; any other shape adds no sample lines.
            Object jsonobj = utils.convertNashornObj(samples);

            if(jsonobj instanceof List<?>)
            {
                List<Object> lines=(List<Object>) jsonobj;
                for(Object obj: lines)
                {
                    sampleLines.add(utils.jsonStringify(obj));
                }
            }

        }
        catch (Exception e)
        {
        }

        for (int i=0;i<sampleLines.size();i++)
        {
            String m= sampleLines.get(i);
            rescode+=String.format("//%s\r\n",m);
        }

        String returnvaluevar="data";

        String tmpl = "";

        String outtmpl = "";

        // If neither prefix matches, outtmpl stays empty, so the outer template is rendered with
        // an empty output snippet.
        if(outputformat_.startsWith("#resulterror"))
        {
            Map<String,Object> output = new HashMap<String,Object>(){

                {
                    put("resultvar","r");
                    put("returnvaluevar",returnvaluevar);
                    put("errormessagevar","errormessage");
                }
            };

            outtmpl = renderResultError(output);
        }
        else if(outputformat_.startsWith("#totalrows"))
        {
            Map<String,Object> output = new HashMap<String,Object>(){

                {
                    // With the default format "#totalrows:#entityname#" this passes "#entityname#"
                    // as the rows variable.
                    put("rowsvar",extractSegment(outputformat_));
                    put("returnvaluevar",returnvaluevar);
                }
            };

            outtmpl = renderTotalRows(output);
        }

        final String outtemplatestr = outtmpl;

        Map<String, Object> formatMap = new HashMap<String,Object>(){
            {
                put("apiname",apiname);
                put("paramsexp", "params");
                put("returnvaluevar", returnvaluevar);
                put("outtemplatestr",outtemplatestr);
            }
        };

        tmpl = renderRemoteCall(formatMap);

        rescode+=(tmpl);

        return rescode;
    }

    /**
     * Returns the text after the first colon, cut at the first "[" that follows it, so
     * "#totalrows:rows[0]" gives "rows". Without a colon the whole format is returned.
     */
    private String extractSegment(String format)
    {
        int colonIndex = format.indexOf(":");
        int bracketIndex = format.indexOf("[",colonIndex+1);

        if(colonIndex==-1)
        {
            return format;
        }

        if(bracketIndex==-1)
        {
            return format.substring(colonIndex+1);
        }

        return format.substring(colonIndex+1,bracketIndex);
    }

    private String renderRemoteCall(Map<String, Object> data)
    {
        return VelocityRenderer.renderTemplateResource(data, "com/dalleno/jsweb/codetemplates/remotecallasync.vm");
    }

    private String renderResultError(Map<String, Object> data)
    {
        return VelocityRenderer.renderTemplateResource(data, "com/dalleno/jsweb/codetemplates/resulterror.vm");
    }

    private String renderTotalRows(Map<String, Object> data)
    {
        return VelocityRenderer.renderTemplateResource(data, "com/dalleno/jsweb/codetemplates/totalrows.vm");
    }

    private String lastPathSegment(String path)
    {
        int index = path.lastIndexOf("/");
        if(index>=0)
        {
            return path.substring(index+1);
        }
        return path;
    }
}
