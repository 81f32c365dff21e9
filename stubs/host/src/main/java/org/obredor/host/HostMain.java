/*
 * Stand-in for the Atlassian host application: a short program that loads the plug-in as the
 * host's plug-in system would (its components in a Spring context beside the host's stand-in
 * services, its filters and servlets from atlassian-plugin.xml) and serves them with plain host
 * pages on 127.0.0.1. Settings, users and the base URL come from the file named on the command
 * line; see sample.properties beside this program.
 */
package org.obredor.host;

import com.atlassian.event.api.LoggingEventPublisher;
import com.atlassian.plugin.webresource.RequestWebResourceManager;
import com.atlassian.plugin.webresource.condition.UrlReadingCondition;
import com.atlassian.sal.api.SimpleApplicationProperties;
import com.atlassian.sal.api.auth.Authenticator;
import com.atlassian.sal.api.auth.SessionAuthenticationListener;
import com.atlassian.sal.api.pluginsettings.MemoryPluginSettingsFactory;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.user.PropertiesUserManager;
import com.atlassian.sal.api.web.context.ThreadLocalHttpContext;
import com.atlassian.seraph.service.rememberme.MemoryRememberMeService;
import com.atlassian.upm.api.license.UnlicensedPluginLicenseManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.text.StringEscapeUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.obredor.atlaskerb.KerbConfManager;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class HostMain {
    private HostMain() {
    }

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args.length > 0 ? args[0] : "stubs/host/sample.properties"))) {
            properties.load(reader);
        }
        URI baseUrl = URI.create(properties.getProperty("baseUrl", "http://127.0.0.1:8080"));
        MemoryPluginSettingsFactory settingsFactory = new MemoryPluginSettingsFactory();
        PluginSettings settings = settingsFactory.createGlobalSettings();
        properties.stringPropertyNames().stream().filter(key -> key.startsWith("setting."))
                .forEach(key -> settings.put(KerbConfManager.PREFIX + key.substring("setting.".length()), properties.getProperty(key)));
        PropertiesUserManager userManager = new PropertiesUserManager(properties);
        SessionAuthenticationListener authenticationListener = new SessionAuthenticationListener();
        ThreadLocalHttpContext httpContext = new ThreadLocalHttpContext();

        AnnotationConfigApplicationContext plugin = new AnnotationConfigApplicationContext();
        plugin.registerBean(MemoryPluginSettingsFactory.class, () -> settingsFactory);
        plugin.registerBean(PropertiesUserManager.class, () -> userManager);
        plugin.registerBean(SimpleApplicationProperties.class, () -> new SimpleApplicationProperties(baseUrl.toString(),
                properties.getProperty("platformId", "jira")));
        plugin.registerBean(SessionAuthenticationListener.class, () -> authenticationListener);
        plugin.registerBean(MemoryRememberMeService.class);
        plugin.registerBean(LoggingEventPublisher.class);
        plugin.registerBean(ThreadLocalHttpContext.class, () -> httpContext);
        plugin.registerBean(RequestWebResourceManager.class, () -> new RequestWebResourceManager(httpContext));
        plugin.registerBean(UnlicensedPluginLicenseManager.class);
        plugin.scan("org.obredor");
        plugin.refresh();

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath(baseUrl.getPath().isEmpty() ? "/" : baseUrl.getPath());
        Filter currentRequest = (request, response, chain) -> {
            ThreadLocalHttpContext.setRequest((HttpServletRequest) request);
            try {
                chain.doFilter(request, response);
            } finally {
                ThreadLocalHttpContext.setRequest(null);
            }
        };
        context.addFilter(new FilterHolder(currentRequest), "/*", EnumSet.of(DispatcherType.REQUEST));
        Map<String, UrlReadingCondition> conditions = loadDescriptor(plugin, context);
        context.addServlet(new ServletHolder(new HostPages(userManager, authenticationListener, conditions)), "/");

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(baseUrl.getPort());
        server.addConnector(connector);
        server.setHandler(context);
        server.start();
        System.out.println("Host running at " + baseUrl);
        server.join();
    }

    /**
     * Creates the filters and servlets that atlassian-plugin.xml declares, with their
     * constructors' components, at their paths; servlets live under /plugins/servlet. Returns the
     * web resources' conditions, created and given their params, by the resources' complete keys.
     */
    private static Map<String, UrlReadingCondition> loadDescriptor(AnnotationConfigApplicationContext plugin, ServletContextHandler context) throws Exception {
        Element root;
        try (InputStream descriptor = HostMain.class.getResourceAsStream("/atlassian-plugin.xml")) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor).getDocumentElement();
        }
        NodeList filters = root.getElementsByTagName("servlet-filter");
        for (int i = 0; i < filters.getLength(); i++) {
            Element element = (Element) filters.item(i);
            FilterHolder holder = new FilterHolder((Filter) create(plugin, element));
            NodeList params = element.getElementsByTagName("init-param");
            for (int p = 0; p < params.getLength(); p++) {
                Element param = (Element) params.item(p);
                holder.setInitParameter(text(param, "param-name"), text(param, "param-value"));
            }
            for (String pattern : patterns(element)) {
                // Every filter is bound for REQUEST and FORWARD at each url-pattern; the
                // descriptor's location, weight and dispatcher settings, which the host product
                // honours, are not read.
                context.addFilter(holder, pattern, EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD));
            }
        }
        NodeList servlets = root.getElementsByTagName("servlet");
        for (int i = 0; i < servlets.getLength(); i++) {
            Element element = (Element) servlets.item(i);
            ServletHolder holder = new ServletHolder((Servlet) create(plugin, element));
            for (String pattern : patterns(element)) {
                context.addServlet(holder, "/plugins/servlet" + pattern);
            }
        }
        Map<String, UrlReadingCondition> conditions = new HashMap<>();
        NodeList resources = root.getElementsByTagName("web-resource");
        for (int i = 0; i < resources.getLength(); i++) {
            Element resource = (Element) resources.item(i);
            // Only the first condition element is created; the host product can also combine
            // several conditions for one resource.
            Element element = (Element) resource.getElementsByTagName("condition").item(0);
            if (element != null) {
                UrlReadingCondition condition = (UrlReadingCondition) create(plugin, element);
                Map<String, String> params = new HashMap<>();
                NodeList paramElements = element.getElementsByTagName("param");
                for (int p = 0; p < paramElements.getLength(); p++) {
                    Element param = (Element) paramElements.item(p);
                    params.put(param.getAttribute("name"), param.getAttribute("value"));
                }
                // addToUrl is never called: instead of parameters read back from a resource URL,
                // shouldDisplay later gets the login page request's own parameters.
                condition.init(params);
                conditions.put(root.getAttribute("key") + ":" + resource.getAttribute("key"), condition);
            }
        }
        return conditions;
    }

    private static Object create(AnnotationConfigApplicationContext plugin, Element element) throws ClassNotFoundException {
        return plugin.getAutowireCapableBeanFactory().createBean(Class.forName(element.getAttribute("class")));
    }

    private static String text(Element element, String tag) {
        return element.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    private static String[] patterns(Element element) {
        NodeList patterns = element.getElementsByTagName("url-pattern");
        String[] result = new String[patterns.getLength()];
        for (int i = 0; i < result.length; i++) {
            result[i] = patterns.item(i).getTextContent().trim();
        }
        return result;
    }

    /**
     * The host's own pages: home (names the user), the login page (a password form, and the web
     * resources required for the request whose condition, if any, displays them), the logout page,
     * and a REST resource naming the user.
     */
    static final class HostPages extends HttpServlet {
        private final PropertiesUserManager userManager;
        private final SessionAuthenticationListener authenticationListener;
        private final Map<String, UrlReadingCondition> conditions;

        HostPages(PropertiesUserManager userManager, SessionAuthenticationListener authenticationListener,
                Map<String, UrlReadingCondition> conditions) {
            this.userManager = userManager;
            this.authenticationListener = authenticationListener;
            this.conditions = conditions;
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String path = req.getRequestURI().substring(req.getContextPath().length());
            String user = userManager.getRemoteUsername(req);
            // Every path under /rest/ gets the same JSON naming the session user, whatever
            // resource the host product would serve there.
            if (path.startsWith("/rest/")) {
                resp.setContentType("application/json");
                resp.getWriter().print(user == null ? "{}" : "{\"name\":\"" + user + "\"}");
            } else if (path.equals("/login.jsp") && "POST".equals(req.getMethod())
                    && userManager.authenticate(req.getParameter("os_username"), req.getParameter("os_password"))) {
                String username = req.getParameter("os_username");
                authenticationListener.authenticationSuccess(new Authenticator.Result.Success(() -> username), req, resp);
                String target = req.getParameter("os_destination");
                resp.sendRedirect(target == null || target.isEmpty() ? req.getContextPath() + "/" : target);
            } else if (path.equals("/login.jsp")) {
                // A failed POST just shows the form again with a message; no failed-login count is
                // recorded, unlike the host product.
                page(resp, "Log in", "<form method=\"post\"><input type=\"hidden\" name=\"os_destination\" value=\""
                        + escape(req.getParameter("os_destination")) + "\"><label>Username <input name=\"os_username\"></label> "
                        + "<label>Password <input type=\"password\" name=\"os_password\"></label> <button>Log in</button></form>"
                        + ("POST".equals(req.getMethod()) ? "<p>Wrong username or password.</p>" : "")
                        + "<p>Web resources required: " + escape(RequestWebResourceManager.getRequiredResources(req).stream()
                                .filter(key -> !conditions.containsKey(key) || conditions.get(key).shouldDisplay(req::getParameter))
                                .collect(Collectors.joining(", "))) + "</p>");
            } else if (path.equals("/logout")) {
                HttpSession session = req.getSession(false);
                if (session != null) {
                    session.invalidate();
                }
                page(resp, "Logged out", "<p>You are logged out. <a href=\"" + req.getContextPath() + "/login.jsp\">Log in</a></p>");
            } else if (user == null) {
                page(resp, "Home", "<p>Not logged in. <a href=\"" + req.getContextPath() + "/login.jsp\">Log in</a></p>");
            } else {
                page(resp, "Home", "<p>Logged in as " + escape(user) + ". <a href=\"" + req.getContextPath() + "/logout\">Log out</a></p>");
            }
        }

        private static String escape(String text) {
            return StringEscapeUtils.escapeHtml4(text == null ? "" : text);
        }

        private static void page(HttpServletResponse resp, String title, String body) throws IOException {
            resp.setContentType("text/html;charset=UTF-8");
            resp.getWriter().print("<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title
                    + "</h1>" + body + "</body></html>");
        }
    }
}
