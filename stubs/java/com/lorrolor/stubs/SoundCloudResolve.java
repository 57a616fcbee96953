/*
 * Stand-in for SoundCloud's /resolve endpoint (api.soundcloud.com/resolve?url=...): answers 302
 * with the API address of the user whose permalink_url, in the content folder's
 * users/<id>/index, is the given profile URL (http and https alike); 404 when none is.
 */
package com.lorrolor.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SoundCloudResolve implements WebHost.Route {
    private static final Pattern PERMALINK = Pattern.compile("\"permalink_url\"\\s*:\\s*\"([^\"]*)\"");

    public boolean answer(WebHost.Request request, HttpExchange exchange) throws IOException {
        if (!request.host.equals("api.soundcloud.com") || !request.path.equals("/resolve")) return false;
        String url = "";
        for (String pair : (request.query == null ? "" : request.query).split("&")) {
            if (pair.startsWith("url=")) url = URLDecoder.decode(pair.substring(4), "UTF-8");
        }
        File[] users = request.file("/users").listFiles();
        for (File user : users == null ? new File[0] : users) {
            File index = new File(user, "index");
            if (!index.isFile()) continue;
            Matcher m = PERMALINK.matcher(new String(Files.readAllBytes(index.toPath()), "UTF-8"));
            if (m.find() && m.group(1).replaceFirst("^https?:", "").equals(url.replaceFirst("^https?:", ""))) {
                exchange.getResponseHeaders().set("Location", "https://api.soundcloud.com/users/" + user.getName());
                WebHost.send(exchange, 302, "application/json", new byte[0]);
                return true;
            }
        }
        WebHost.send(exchange, 404, "application/json", "{\"errors\":[{\"error_message\":\"404 - Not Found\"}]}".getBytes("UTF-8"));
        return true;
    }
}
