/*
 * Stand-in for the Jira host, a whole host program that is not rebuilt here: an embedded Jetty on
 * this machine that does Jira's part for the plugin and no more. It logs the users given at start in
 * at /login.jsp, shows /secure/Dashboard.jspa, makes the session's user the request's principal as
 * Jira's login filter does, and loads the plugin from its atlassian-plugin.xml: the tables of the ao
 * entities in H2 through net.java.ao, then the @Named services and the descriptor's servlets and
 * filter, each created through its public constructor with its parameters handed in by type.
 *
 * Start: JiraHost <port> <user>[:admin] ...   (":admin" marks a system administrator)
 */
package com.alsaro.standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Principal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Named;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.DefaultSchemaConfiguration;
import net.java.ao.SchemaConfiguration;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.db.H2DatabaseProvider;
import net.java.ao.schema.CachingNameConverters;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.IndexNameConverter;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.SequenceNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.TriggerNameConverter;
import net.java.ao.schema.UniqueNameConverter;
import net.java.ao.schema.info.EntityInfoResolverFactory;
import net.java.ao.schema.info.SimpleEntityInfoResolverFactory;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.h2.jdbcx.JdbcDataSource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JiraHost {
    private static final String SESSION_USER = "jira.user";

    // user name -> system administrator
    private final Map<String, Boolean> users = new LinkedHashMap<String, Boolean>();
    private final List<Object> components = new ArrayList<Object>();
    private final List<Class<?>> namedClasses = new ArrayList<Class<?>>();

    public static Server start(String... args) throws Exception {
        return new JiraHost().run(args);
    }

    public static void main(String[] args) throws Exception {
        start(args).join();
    }

    private Server run(String[] args) throws Exception {
        for (int i = 1; i < args.length; i++) {
            String[] user = args[i].split(":");
            users.put(user[0], user.length > 1 && user[1].equals("admin"));
        }

        ComponentAccessor.initialise(name -> users.containsKey(name) ? new JiraUser(name) : null);
        components.add(new UserManager() {
            public String getRemoteUsername(HttpServletRequest request) {
                return request.getRemoteUser();
            }

            public boolean isSystemAdmin(String username) {
                return Boolean.TRUE.equals(users.get(username));
            }
        });
        components.add((LoginUriProvider) returnUri -> URI.create("/login.jsp?os_destination=" + encode(returnUri.toString())));
        VelocityEngine velocity = new VelocityEngine();
        velocity.setProperty("resource.loaders", "classpath");
        velocity.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        velocity.init();
        components.add((TemplateRenderer) (name, context, writer) -> velocity.getTemplate(name, "UTF-8").merge(new VelocityContext(context), writer));
        // This is an anonymous class with an empty body, so every settings call falls to the
        // interface's own defaults, while SAL's PluginSettings in Jira stores each value under its
        // key.
        PluginSettings globalSettings = new PluginSettings() { };
        components.add((PluginSettingsFactory) () -> globalSettings);
        components.add(new Events());

        URL descriptor = JiraHost.class.getResource("/atlassian-plugin.xml");
        Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor.openStream()).getDocumentElement();

        // ActiveObjects: the ao module's tables, with the names Jira gives them
        EntityManager entityManager = new EntityManager(new H2DatabaseProvider(new H2DataSource()), new AtlassianNames());
        NodeList entities = plugin.getElementsByTagName("entity");
        Class[] entityClasses = new Class[entities.getLength()];
        for (int i = 0; i < entityClasses.length; i++) {
            entityClasses[i] = Class.forName(entities.item(i).getTextContent().trim());
        }
        entityManager.migrate(entityClasses);
        // Each call goes to the EntityManager method with the same name and parameter types, so a
        // method with no match there fails when called, whereas Jira's ActiveObjects service
        // implements all of its methods.
        components.add(Proxy.newProxyInstance(JiraHost.class.getClassLoader(), new Class<?>[] { ActiveObjects.class },
                (proxy, method, arguments) -> EntityManager.class.getMethod(method.getName(), method.getParameterTypes()).invoke(entityManager, arguments)));

        // the spring scanner's part: the @Named classes beside the descriptor
        Path classes = Paths.get(descriptor.toURI()).getParent();
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList())) {
                String name = classes.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                Class<?> type = Class.forName(name, false, JiraHost.class.getClassLoader());
                if (type.isAnnotationPresent(Named.class)) {
                    namedClasses.add(type);
                }
            }
        }

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addFilter(new FilterHolder(new LoginFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new LoginPage()), "/login.jsp");
        context.addServlet(new ServletHolder(new Dashboard()), "/secure/Dashboard.jspa");
        NodeList servlets = plugin.getElementsByTagName("servlet");
        for (int i = 0; i < servlets.getLength(); i++) {
            Element servlet = (Element) servlets.item(i);
            context.addServlet(new ServletHolder((Servlet) create(Class.forName(servlet.getAttribute("class")))), "/plugins/servlet" + urlPattern(servlet));
        }
        NodeList filters = plugin.getElementsByTagName("servlet-filter");
        for (int i = 0; i < filters.getLength(); i++) {
            Element filter = (Element) filters.item(i);
            context.addFilter(new FilterHolder((Filter) create(Class.forName(filter.getAttribute("class")))), urlPattern(filter), EnumSet.of(DispatcherType.REQUEST));
        }

        Server server = new Server(new InetSocketAddress("localhost", Integer.parseInt(args[0])));
        server.setHandler(context);
        server.start();
        return server;
    }

    private static String urlPattern(Element module) {
        return module.getElementsByTagName("url-pattern").item(0).getTextContent().trim();
    }

    private Object component(Class<?> type) throws Exception {
        for (Object component : components) {
            if (type.isInstance(component)) {
                return component;
            }
        }
        for (Class<?> named : namedClasses) {
            if (type.isAssignableFrom(named)) {
                Object component = create(named);
                components.add(component);
                return component;
            }
        }
        throw new IllegalStateException("No component of type " + type.getName());
    }

    private Object create(Class<?> type) throws Exception {
        Constructor<?> constructor = type.getConstructors()[0];
        Object[] parameters = new Object[constructor.getParameterCount()];
        for (int i = 0; i < parameters.length; i++) {
            parameters[i] = component(constructor.getParameterTypes()[i]);
        }
        return constructor.newInstance(parameters);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void page(HttpServletResponse response, String body) throws IOException {
        response.setContentType("text/html;charset=utf-8");
        response.getWriter().write("<html><body>" + body + "</body></html>");
    }

    /**
     * A user here has only a name, where Jira's ApplicationUser also has a key, a display name and
     * an e-mail address.
     */
    public static class JiraUser implements ApplicationUser {
        private final String name;

        JiraUser(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private static class Events implements EventPublisher {
        private final List<Object> listeners = new CopyOnWriteArrayList<Object>();

        public void publish(Object event) {
            for (Object listener : listeners) {
                for (Method method : listener.getClass().getMethods()) {
                    if (method.isAnnotationPresent(EventListener.class) && method.getParameterTypes()[0].isInstance(event)) {
                        try {
                            method.invoke(listener, event);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }

        public void register(Object listener) {
            listeners.add(listener);
        }

        public void unregister(Object listener) {
            listeners.remove(listener);
        }
    }

    private static class H2DataSource extends JdbcDataSource implements DisposableDataSource {
        H2DataSource() {
            // A fresh in-memory database named by a random UUID, so each host start begins with
            // empty tables and nothing outlives the JVM, unlike Jira's lasting database;
            // DB_CLOSE_DELAY=-1 keeps it open while no connection is.
            setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        }

        /**
         * Does nothing, so the database is never closed while the JVM runs.
         */
        public void dispose() {
        }
    }

    private static class AtlassianNames implements EntityManagerConfiguration, NameConverters {
        public boolean useWeakCache() {
            return false;
        }

        public NameConverters getNameConverters() {
            return new CachingNameConverters(this);
        }

        public SchemaConfiguration getSchemaConfiguration() {
            return new DefaultSchemaConfiguration();
        }

        public EntityInfoResolverFactory getEntityInfoResolverFactory() {
            return new SimpleEntityInfoResolverFactory();
        }

        public TableNameConverter getTableNameConverter() {
            // Tables get the fixed prefix AO_ALSARO_, where Jira's ActiveObjects builds the prefix
            // from a hash of the plugin key.
            return new AtlassianTableNameConverter(name -> "AO_ALSARO_" + name);
        }

        public FieldNameConverter getFieldNameConverter() {
            return new AtlassianFieldNameConverter();
        }

        public SequenceNameConverter getSequenceNameConverter() {
            return new AtlassianSequenceNameConverter();
        }

        public TriggerNameConverter getTriggerNameConverter() {
            return new AtlassianTriggerNameConverter();
        }

        public IndexNameConverter getIndexNameConverter() {
            return new AtlassianIndexNameConverter();
        }

        public UniqueNameConverter getUniqueNameConverter() {
            return new AtlassianUniqueNameConverter();
        }
    }

    // Jira's login filter: the session's user is the request's principal and remote user
    private static class LoginFilter implements Filter {
        public void init(FilterConfig config) {
        }

        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            HttpSession session = ((HttpServletRequest) request).getSession(false);
            String user = session == null ? null : (String) session.getAttribute(SESSION_USER);
            chain.doFilter(user == null ? request : new HttpServletRequestWrapper((HttpServletRequest) request) {
                public String getRemoteUser() {
                    return user;
                }

                public Principal getUserPrincipal() {
                    return () -> user;
                }
            }, response);
        }

        public void destroy() {
        }
    }

    private class LoginPage extends HttpServlet {
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String destination = request.getParameter("os_destination");
            StringBuilder options = new StringBuilder();
            for (String user : users.keySet()) {
                options.append("<option>").append(user).append("</option>");
            }
            page(response, "<h1>Log in</h1><form method='post' action='/login.jsp'><select name='os_username'>" + options + "</select>"
                    + "<input type='hidden' name='os_destination' value='" + (destination == null ? "" : destination.replace("&", "&amp;").replace("'", "&#39;").replace("<", "&lt;"))
                    + "'> <button type='submit'>Log in</button></form>");
        }

        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String user = request.getParameter("os_username");
            // Only the user name is checked, against the list given at start; unlike Jira's login,
            // there is no password.
            if (!users.containsKey(user)) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            // a login starts a new HTTP session, as in Jira
            request.getSession().invalidate();
            request.getSession(true).setAttribute(SESSION_USER, user);
            String destination = request.getParameter("os_destination");
            response.sendRedirect(destination == null || destination.isEmpty() ? "/secure/Dashboard.jspa" : destination);
        }
    }

    private static class Dashboard extends HttpServlet {
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String user = request.getRemoteUser();
            page(response, user == null ? "<p>Not logged in. <a href='/login.jsp'>Log in</a></p>" : "<h1>Dashboard</h1><p>Logged in as " + user + "</p>");
        }
    }
}
