package com.dalleno.jsweb.utils;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

/**
 * Renders Velocity templates. It copies every entry of the source map into a new VelocityContext
 * and evaluates the template text with the static Velocity engine. The resource variant loads the
 * template from the classpath first, so a resource that fails to load renders as an empty string.
 */
public class VelocityRenderer {

	/**
	 * velocity模板渲染
	 * 
	 * @param source
	 * @param template
	 * @return
	 */
	public static String renderTemplate(Map<String, Object> source, String template) {
		VelocityContext context;
		context = new VelocityContext();
		for (String key : source.keySet()) {
			context.put(key, source.get(key));
		}
		StringWriter out = new StringWriter();
		// "template" is only the log tag Velocity uses when it reports errors for this evaluation.
		Velocity.evaluate(context, out, "template", template);
		return out.toString();
	}

	public static String renderTemplateResource(Map<String, Object> source, String templatePath) {
		String template = ResourceReader.readResourceAsString(templatePath);
		return renderTemplate(source, template);
	}

}
