/*
 * Reads the current title of a Shoutcast/Icecast (ICY) stream: the request asks for metadata with
 * "Icy-MetaData: 1", the answer's icy-metaint header gives the number of audio bytes before each
 * metadata block, whose first byte times 16 is its length and whose text holds
 * StreamTitle='...';. refreshMeta reads one block; getStreamTitle returns its title ("" when none).
 */
package com.lorrolor.music;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetadataRetriever {

    private URL streamUrl;
    private String streamTitle = null;

    public void setStreamUrl(URL streamUrl) {
        this.streamUrl = streamUrl;
        this.streamTitle = null;
    }

    public String getStreamTitle() throws IOException {
        if (streamTitle == null)
            refreshMeta();
        return streamTitle;
    }

    public void refreshMeta() throws IOException {
        URLConnection con = streamUrl.openConnection();
        con.setRequestProperty("Icy-MetaData", "1");
        con.setRequestProperty("Connection", "close");
        con.connect();

        int metaDataOffset = 0;
        String metaInt = con.getHeaderField("icy-metaint");
        if (metaInt != null)
            metaDataOffset = Integer.parseInt(metaInt.trim());

        streamTitle = "";
        InputStream stream = new BufferedInputStream(con.getInputStream());
        try {
            if (metaDataOffset == 0)
                return;     // the stream carries no metadata

            for (long skipped = 0; skipped < metaDataOffset; skipped++) {
                if (stream.read() < 0)
                    return;
            }
            int metaDataLength = stream.read() * 16;
            StringBuilder metaData = new StringBuilder();
            for (int i = 0, b; i < metaDataLength && (b = stream.read()) >= 0; i++) {
                metaData.append((char) b);
            }

            Matcher m = Pattern.compile("StreamTitle='(.*?)';").matcher(metaData.toString().trim());
            if (m.find())
                streamTitle = m.group(1);
        } finally {
            stream.close();
        }
    }
}
