/*
 * Stand-in for a Shoutcast/Icecast (ICY) stream's metadata: a request that asks for it with
 * "Icy-MetaData: 1", at a path whose content file "<path>.icy" exists, is answered with an
 * icy-metaint header, that many bytes of (silent) audio, then one metadata block holding the
 * file's text (StreamTitle='...';), its length in 16-byte units first.
 */
package com.lorrolor.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class IcyStream implements WebHost.Route {

    private static final int METAINT = 16;

    public boolean answer(WebHost.Request request, HttpExchange exchange) throws IOException {
        File title = request.file(request.path + ".icy");
        if (!"1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData")) || !title.isFile()) return false;
        byte[] meta = new String(Files.readAllBytes(title.toPath()), "UTF-8").trim().getBytes("UTF-8");
        int blocks = (meta.length + 15) / 16;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(new byte[METAINT]);
        body.write(blocks);
        body.write(meta);
        body.write(new byte[blocks * 16 - meta.length]);
        exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        WebHost.send(exchange, 200, "audio/mpeg", body.toByteArray());
        return true;
    }
}
