/*
 * Stand-in for the AlsaRo web service, a sign-in service that is not rebuilt here: one account,
 * its users' tokens and passcodes given at start, listening on this machine only.
 *
 * Wire form: POST /session (user_id, ip, login) and POST /verify (selector, row, col, phc, user_id,
 * ip) take form fields, each call with public_key, timestamp (seconds) and signature, the
 * HMAC-SHA256 hex of the other fields as key=value joined by '&' in key order, keyed with the
 * private key (AlsaRoUtils.sign). The answer is key=value lines: valid=true|false, and error=
 * incorrect-api-request, incorrect-signature, incorrect-timestamp or ip-not-allowed (with deniedIP);
 * a session adds id and token. GET /show_my_ip answers the caller's address.
 *
 * Start: AlsaRoServer <port> <publicKey> <privateKey> <allowed caller addresses, comma-separated, or any> [<userId>=<passcode> ...]
 */
package com.alsaro.standin;

import com.alsaro.plugin.AlsaRoUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class AlsaRoServer extends HttpServlet {
    private static final long TIMESTAMP_WINDOW_SECONDS = 300;

    private final String publicKey;
    private final String privateKey;
    private final List<String> allowedAddresses;
    private final Map<String, String> passcodes = new HashMap<String, String>();
    private final Map<String, String> sessionUsers = new ConcurrentHashMap<String, String>();

    private AlsaRoServer(String[] args) {
        publicKey = args[1];
        privateKey = args[2];
        allowedAddresses = args[3].equals("any") ? null : Arrays.asList(args[3].split(","));
        for (int i = 4; i < args.length; i++) {
            String[] user = args[i].split("=", 2);
            passcodes.put(user[0], user[1]);
        }
    }

    public static Server start(String... args) throws Exception {
        Server server = new Server(new InetSocketAddress("localhost", Integer.parseInt(args[0])));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new AlsaRoServer(args)), "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(args).join();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!"/show_my_ip".equals(request.getPathInfo())) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        response.getWriter().println(request.getRemoteAddr());
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, String> fields = new TreeMap<String, String>();
        for (String name : request.getParameterMap().keySet()) {
            fields.put(name, request.getParameter(name));
        }
        String signature = fields.remove("signature");
        String method = request.getPathInfo();
        String userId = fields.get("user_id");
        String caller = request.getRemoteAddr();

        Map<String, String> answer = new TreeMap<String, String>();
        answer.put("valid", "false");
        if (!("/session".equals(method) || "/verify".equals(method)) || signature == null || userId == null
                || !publicKey.equals(fields.get("public_key")) || !fields.getOrDefault("timestamp", "").matches("\\d+")) {
            answer.put("error", "incorrect-api-request");
        } else if (!AlsaRoUtils.sign(privateKey, fields).equals(signature)) {
            answer.put("error", "incorrect-signature");
        } else if (Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(fields.get("timestamp"))) > TIMESTAMP_WINDOW_SECONDS) {
            answer.put("error", "incorrect-timestamp");
        } else if (allowedAddresses != null && !allowedAddresses.contains(caller)) {
            answer.put("error", "ip-not-allowed");
            answer.put("deniedIP", caller);
        } else if (method.equals("/session")) {
            String id = UUID.randomUUID().toString();
            sessionUsers.put(id, userId);
            answer.put("valid", "true");
            answer.put("id", id);
            answer.put("token", String.valueOf(passcodes.containsKey(userId)));
        } else {
            boolean valid = userId.equals(sessionUsers.get(fields.get("selector")))
                    && passcodes.get(userId) != null && passcodes.get(userId).equals(fields.get("phc"));
            answer.put("valid", String.valueOf(valid));
        }

        response.setContentType("text/plain;charset=utf-8");
        for (Map.Entry<String, String> field : answer.entrySet()) {
            response.getWriter().println(field.getKey() + "=" + field.getValue());
        }
    }
}
