/*
 * Builds the plug-in's Spring context for a test: host services are registered first, then the
 * org.obredor components are found by the scan and started by refresh. Tests change settings
 * through set(), fetch singletons through bean(), and build filters or servlets through create().
 * The static request() method makes a request under the /app context path and stores it in the
 * ThreadLocalHttpContext, which components that read the current request depend on.
 */
package org.obredor.atlaskerb;

import com.atlassian.event.api.LoggingEventPublisher;
import com.atlassian.plugin.webresource.RequestWebResourceManager;
import com.atlassian.sal.api.SimpleApplicationProperties;
import com.atlassian.sal.api.auth.SessionAuthenticationListener;
import com.atlassian.sal.api.pluginsettings.MemoryPluginSettingsFactory;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.user.PropertiesUserManager;
import com.atlassian.sal.api.web.context.ThreadLocalHttpContext;
import com.atlassian.seraph.service.rememberme.MemoryRememberMeService;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.UnlicensedPluginLicenseManager;

import java.util.Optional;
import java.util.Properties;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The plug-in's components in a Spring context beside the host's stand-ins, as the host joins
 * them. Users alice and bob exist; the base URL is http://127.0.0.1:8080/app.
 */
public class TestPlugin {
    /**
     * A licence manager with a valid licence, which only tests may use.
     */
    public static final PluginLicenseManager LICENSED = () -> Optional.of(() -> true);
    /**
     * The store that set() writes to. Tests also call set() after the context is refreshed and
     * expect the change to show on the next request.
     */
    public final PluginSettings settings;
    public final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();

    /**
     * licensed chooses which licence manager is registered: LICENSED when true, an
     * UnlicensedPluginLicenseManager when false.
     */
    public TestPlugin(boolean licensed) {
        MemoryPluginSettingsFactory settingsFactory = new MemoryPluginSettingsFactory();
        settings = settingsFactory.createGlobalSettings();
        // Each user is a "user." key with a password. The Basic-auth test logs in with alice-pw.
        Properties users = new Properties();
        users.setProperty("user.alice", "alice-pw");
        users.setProperty("user.bob", "bob-pw");
        // One instance is registered as a bean and also handed to RequestWebResourceManager, so
        // both work with the same context object.
        ThreadLocalHttpContext httpContext = new ThreadLocalHttpContext();
        // The supplier returns the factory that created settings, so the context's beans use that
        // same factory.
        context.registerBean(MemoryPluginSettingsFactory.class, () -> settingsFactory);
        context.registerBean(PropertiesUserManager.class, () -> new PropertiesUserManager(users));
        context.registerBean(SimpleApplicationProperties.class, () -> new SimpleApplicationProperties("http://127.0.0.1:8080/app", "jira"));
        context.registerBean(SessionAuthenticationListener.class);
        context.registerBean(MemoryRememberMeService.class);
        context.registerBean(LoggingEventPublisher.class);
        context.registerBean(ThreadLocalHttpContext.class, () -> httpContext);
        context.registerBean(RequestWebResourceManager.class, () -> new RequestWebResourceManager(httpContext));
        context.registerBean(PluginLicenseManager.class, () -> licensed ? LICENSED : new UnlicensedPluginLicenseManager());
        // The scan comes after the host beans are registered, so the scanned components can be
        // injected with them when refresh creates them.
        context.scan("org.obredor");
        context.refresh();
    }

    /**
     * The key is prefixed with KerbConfManager.PREFIX. The method returns this so that calls can
     * be chained onto the constructor.
     */
    public TestPlugin set(String name, Object value) {
        settings.put(KerbConfManager.PREFIX + name, value);
        return this;
    }

    /**
     * As with Spring's getBean, this throws if no bean of the type exists or if more than one
     * matches.
     */
    public <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    /**
     * A filter or servlet, made as the host makes those its descriptor declares.
     */
    public <T> T create(Class<T> type) {
        // Each call builds a new instance with its dependencies autowired, and that instance is
        // not registered as a bean in the context.
        return context.getAutowireCapableBeanFactory().createBean(type);
    }

    /**
     * For "/login.jsp?os_destination=/browse" this makes a request for "/app/login.jsp" with query
     * "os_destination=/browse" and a parameter os_destination set to "/browse". The split limit of
     * 2 keeps any later '?' inside the query. A pair without '=' such as "nosso" gets an empty
     * value. Only values are URL-decoded, not names.
     */
    public static MockHttpServletRequest request(String method, String internalPathAndQuery) {
        String[] parts = internalPathAndQuery.split("\\?", 2);
        MockHttpServletRequest request = new MockHttpServletRequest(method, "/app" + parts[0]);
        request.setContextPath("/app");
        if (parts.length > 1) {
            request.setQueryString(parts[1]);
            for (String pair : parts[1].split("&")) {
                String[] kv = pair.split("=", 2);
                request.addParameter(kv[0], kv.length > 1 ? java.net.URLDecoder.decode(kv[1], java.nio.charset.StandardCharsets.UTF_8) : "");
            }
        }
        // The request made most recently on this thread becomes the current one.
        // LoginScriptConditionTest relies on this and ignores the returned request.
        ThreadLocalHttpContext.setRequest(request);
        return request;
    }
}
