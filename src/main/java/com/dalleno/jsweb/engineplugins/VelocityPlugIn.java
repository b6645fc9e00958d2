/*
 * Lets scripts render a Velocity template with a variable map through VelocityRenderer, which
 * takes its two arguments in reverse order.
 */
package com.dalleno.jsweb.engineplugins;

import com.dalleno.jsweb.utils.VelocityRenderer;

import java.util.Map;

public class VelocityPlugIn
{
    public VelocityPlugIn(){

    }

    public String velocitytemplate(String template,Map<String,Object> variables){
        return VelocityRenderer.renderTemplate(variables,template);
    }
}
