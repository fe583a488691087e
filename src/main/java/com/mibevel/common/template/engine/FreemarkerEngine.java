/*
 * Creates the FreeMarker configuration once, when the class loads, and returns that same instance
 * to every caller.
 */
package com.mibevel.common.template.engine;

import freemarker.template.Configuration;
import freemarker.template.TemplateExceptionHandler;

/** The shared FreeMarker configuration; templates are loaded by their classpath path. */
public class FreemarkerEngine {

	private static final Configuration CONFIG = new Configuration(Configuration.VERSION_2_3_33);

	static {
		CONFIG.setClassForTemplateLoading(FreemarkerEngine.class, "/");
		CONFIG.setDefaultEncoding("UTF-8");
		// Template errors are thrown to the caller rather than handled inside FreeMarker.
		CONFIG.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
	}

	public static Configuration getConfig() {
		return CONFIG;
	}
}
