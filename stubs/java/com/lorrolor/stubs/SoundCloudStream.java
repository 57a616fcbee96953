/*
 * Stand-in for SoundCloud's track streams (api.soundcloud.com/tracks/<id>/stream): answers 302
 * with the address of the track's audio file, tracks/<id>/stream.mp3 in the content folder, and
 * answers a HEAD of that file with the headers the SoundCloud wrapper's stream resolve reads
 * (ETag, Content-Length, Last-Modified, x-amz-meta-duration and -bitrate); 404 when no file is.
 */
package com.lorrolor.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;

public class SoundCloudStream implements WebHost.Route {

    public boolean answer(WebHost.Request request, HttpExchange exchange) throws IOException {
        if (!request.host.equals("api.soundcloud.com") || !request.path.matches("/tracks/\\d+/stream(\\.mp3)?")) return false;
        boolean redirect = request.path.endsWith("/stream");
        File audio = request.file(request.path + (redirect ? ".mp3" : ""));
        if (!audio.isFile()) {
            WebHost.send(exchange, 404, "application/json", "{\"errors\":[{\"error_message\":\"404 - Not Found\"}]}".getBytes("UTF-8"));
        } else if (redirect) {
            exchange.getResponseHeaders().set("Location", "https://api.soundcloud.com" + request.path + ".mp3");
            WebHost.send(exchange, 302, "application/json", new byte[0]);
        } else if (request.method.equals("HEAD")) {
            exchange.getResponseHeaders().set("ETag", "\"" + audio.length() + "\"");
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(audio.length()));
            exchange.getResponseHeaders().set("Last-Modified", "Mon, 01 Dec 2025 10:00:00 GMT");
            exchange.getResponseHeaders().set("x-amz-meta-duration", "0");
            exchange.getResponseHeaders().set("x-amz-meta-bitrate", "128");
            WebHost.send(exchange, 200, "audio/mpeg", new byte[0]);
        } else {
            return false;
        }
        return true;
    }
}
