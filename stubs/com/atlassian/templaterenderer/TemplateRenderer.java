// Stand-in for com.atlassian.templaterenderer.TemplateRenderer (atlassian-template-renderer-api is not served here).
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateRenderer {
    /** Renders the template of that classpath name with the context into the writer. */
    void render(String templateName, Map<String, Object> context, Writer writer) throws IOException;
}
