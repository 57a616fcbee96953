/*
 * Stand-in for the sign-in endpoint (the loginUrl string): checks the posted username and password
 * against the account list kept at the endpoint's own path in stubs/content (one account a line:
 * username, password, user ID, token) and answers the JSON that LoginTask reads: result "success"
 * with the ID and token, or result "failed".
 */
package com.lorrolor.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class SignIn implements WebHost.Route {

    public boolean answer(WebHost.Request request, HttpExchange exchange) throws IOException {
        if (!request.host.equals("accounts.appmaker.example") || !request.path.equals("/login")) return false;
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : request.body().split("&")) {
            String[] field = pair.split("=", 2);
            form.put(URLDecoder.decode(field[0], "UTF-8"), field.length > 1 ? URLDecoder.decode(field[1], "UTF-8") : "");
        }
        String answer = "{\"result\":\"failed\"}";
        for (String line : Files.readAllLines(request.file(request.path).toPath())) {
            String[] account = line.trim().split("\\s+");
            if (account.length == 4 && account[0].equals(form.get("username")) && account[1].equals(form.get("password")))
                answer = "{\"result\":\"success\",\"ID\":\"" + account[2] + "\",\"token\":\"" + account[3] + "\"}";
        }
        WebHost.send(exchange, 200, "application/json", answer.getBytes("UTF-8"));
        return true;
    }
}
