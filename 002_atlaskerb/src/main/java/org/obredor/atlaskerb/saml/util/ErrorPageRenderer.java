/*
 * Writes a small HTML error page straight into a servlet response, for callers such as the websudo
 * servlet.
 */
package org.obredor.atlaskerb.saml.util;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.stereotype.Component;

@Component
public class ErrorPageRenderer {
    /**
     * Answers with the status and a page naming the error, HTML-escaped.
     */
    public void renderError(Response.Status status, String error, String requestUri, HttpServletResponse resp)
            throws IOException {
        resp.setStatus(status.getStatusCode());
        // The content type is set before getWriter because a charset set after the writer is
        // obtained has no effect on its encoding.
        resp.setContentType("text/html;charset=UTF-8");
        // Only the caller's error text and URI are escaped, since the status code and reason
        // phrase come from the Response.Status enum.
        resp.getWriter().print("<!DOCTYPE html><html><head><title>" + status.getReasonPhrase() + "</title></head><body>"
                + "<h1>" + status.getStatusCode() + " " + status.getReasonPhrase() + "</h1>"
                + "<p>" + StringEscapeUtils.escapeHtml4(error) + "</p>"
                + "<p>" + StringEscapeUtils.escapeHtml4(requestUri) + "</p></body></html>");
    }
}
