package com.lorrolor;

import static org.junit.Assert.assertEquals;

import com.lorrolor.stubs.WebHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebHostTest {
    @Test
    public void oauthRequestFetchesAFileOverHttpsFromTheWebHost() throws Exception {
        WebHost.start();
        String body = new OAuthRequest("https://www.appmaker.example/test/hello.json", "", "", "").sendRequest();
        assertEquals("{\"answer\":\"from the web host\"}", body);
    }
}
