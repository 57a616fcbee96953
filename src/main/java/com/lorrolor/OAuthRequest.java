/*
 * Sends one HTTPS request signed with an OAuth 1.0 HMAC-SHA1 Authorization header and returns the
 * response body as a single string. A constructor fixes the URL, consumer key, secret and token,
 * plus either form fields or a raw body. setRequestMethod may change the verb from the default GET
 * before sendRequest is called. sendRequest sorts the parameters, signs them with a fresh nonce
 * and timestamp, writes any body, then reads the reply. A missing URL, key or secret, or any
 * exception, yields an empty string rather than an exception.
 */
package com.lorrolor;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

public class OAuthRequest {
	
	private String mURL = null;
	private String mKey = null;
	private String mSecret = null;
	private String mToken =	null;
	private String strMethod = "GET";
	/**
	 * Form fields are signed and sent only when the method is POST; with GET they are ignored.
	 */
	private Map<String, String> postData = null;
	private String bodyText = null;
    private final String oauth_version = "1.0";
    private final Random random;
	    
    //Class Constructor
	public OAuthRequest(String sslurl, String key, String secret, String token)
	{
        // Seeding from nanoTime gives each instance its own nonce sequence.
        this.random = new Random (System.nanoTime());
		this.mURL = sslurl;
		this.mKey = key;
		this.mSecret = secret;
		this.mToken = token;
	}
	
	//Class Constructor with Body Text
	public OAuthRequest(String sslurl, String key, String secret, String token, String bodyText)
	{
        this.random = new Random (System.nanoTime());
		this.mURL = sslurl;
		this.mKey = key;
		this.mSecret = secret;
		this.mToken = token;
		this.bodyText =bodyText;
	}
	
	//Class Constructor with Post Data
	public OAuthRequest(String sslurl, String key, String secret, String token, Map<String, String> postData)
	{
        this.random = new Random (System.nanoTime());
		this.mURL = sslurl;
		this.mKey = key;
		this.mSecret = secret;
		this.mToken = token;
		this.postData = postData;
	}
	
	//Send Web Request
	public String sendRequest()
	{
		String feedStr = "";
		
		// The token is not checked, so a null token still signs with the secret followed by
		// "&null".
		if (mURL == null || mKey == null || mSecret == null)
			return feedStr;
		
		InputStream inStream = null;
		
		try
		{
	        String nonce = this.generateNonce();
	        String timestamp = this.generateTimestamp();
	        
	        // A TreeMap keeps parameters sorted by key, which fixes the order in the signed
	        // string.
	        TreeMap<String, String> params = new TreeMap<String, String>();
	        params.put("oauth_consumer_key", this.mKey);
	        params.put("oauth_nonce", nonce);
	        params.put("oauth_signature_method", "HMAC-SHA1");
	        params.put("oauth_timestamp", timestamp);
	        params.put("oauth_version", this.oauth_version);
	        // Form keys and values are percent-encoded before insertion, so sorting uses the
	        // encoded keys.
	        if (this.postData!=null && strMethod.equalsIgnoreCase("POST")) {
	        	for (Map.Entry<String, String> entry : postData.entrySet())
	        		params.put(percentEncode(entry.getKey()), percentEncode(entry.getValue()));
	        }
	        // Joins the sorted pairs, for example {a=1, b=2} becomes "a=1&b=2".
	        StringBuilder paramStr = new StringBuilder();
	        for (Map.Entry<String, String> entry : params.entrySet()) {
	        	if (paramStr.length() > 0) paramStr.append("&");
	        	paramStr.append(entry.getKey()).append("=").append(entry.getValue());
	        }
	        // The string to sign is the method, the encoded URL and the encoded parameter string,
	        // joined by "&"; the parameter string is encoded a second time as a whole.
	        String data = this.strMethod + "&" + URLEncoder.encode(mURL,"utf-8") + "&" + percentEncode(paramStr.toString());
	        
	        // The signing key is the secret and the token joined by "&".
	        String strSig = generateSignature(data, this.mSecret + "&" + this.mToken);
	        // A 20-byte HMAC-SHA1 encodes to 28 Base64 characters on one line; URL-encoding then
	        // turns '+', '/' and '=' into %2B, %2F and %3D for the header.
	        strSig = strSig.replace("\n", "");
	        strSig = URLEncoder.encode(strSig,"utf-8");
	        
	        // The cast below throws for a plain http URL; the catch then makes sendRequest return
	        // an empty string.
	        URL sslURL = new URL(this.mURL);
	        // Only HTTPS connections are accepted
			HttpURLConnection request = (HttpsURLConnection) sslURL.openConnection(); 
			request.setRequestMethod(this.strMethod);
			// Output is enabled for POST or whenever a raw body was given.
			request.setDoOutput(this.strMethod.equalsIgnoreCase("POST") || this.bodyText != null);
		    // The header repeats the same nonce, timestamp and method used in the signed string,
		    // so the server can rebuild and check the signature.
		    request.setRequestProperty( "Authorization","OAuth oauth_consumer_key=\"" + this.mKey + "\", " + 
		                                   "oauth_nonce=\"" + nonce + "\", " +
		                                   "oauth_signature=\"" + strSig + "\", " +
		                                   "oauth_signature_method=\"" + "HMAC-SHA1" + "\", " +
		                                   "oauth_timestamp=\"" + timestamp + "\", " +
		                                   "oauth_version=\"" + this.oauth_version + "\""  );
		    
	        // Logs every request header, including the Authorization value.
	        for (String key : request.getRequestProperties().keySet()) {
	            if (key != null) {
	                for (String val : request.getRequestProperties().get(key)) {
	                    Log.i(this.getClass().getSimpleName(), key + ":" + val);
	                }
	            }
	        }
	        
	        // Form fields win over bodyText: with non-empty POST data the raw body is never
	        // written.
	        if (this.postData!=null && postData.size()>0 && strMethod.equalsIgnoreCase("POST")){
				Uri.Builder builder = new Uri.Builder();
			    for(Map.Entry<String, String> entry : postData.entrySet()){
			    	builder.appendQueryParameter(entry.getKey(), entry.getValue());
			    }
			    String query = builder.build().getEncodedQuery();

			    OutputStream os = request.getOutputStream();
			    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			    writer.write(query);
			    writer.flush();
			    writer.close();
			    os.close();				
			}
			else if (this.bodyText!=null) {
			    // The raw body is written as UTF-8 regardless of the request method.
			    OutputStream os = request.getOutputStream();
			    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			    writer.write(bodyText);
			    writer.flush();
			    writer.close();
			    os.close();	
			}
		    
		    request.connect();
	        Log.i(this.getClass().getSimpleName(), "" + request.getResponseCode() + " " + request.getResponseMessage());
	
	        // HttpURLConnection throws here for error statuses such as 404, which ends in an empty
	        // result.
	        inStream = request.getInputStream();
	        BufferedReader in = new BufferedReader(new InputStreamReader(inStream));
	            
	        String str = "";
	        // readLine drops line breaks, so a two-line reply "a" and "b" comes back as "ab".
	        while ((str = in.readLine()) != null) {
	        	feedStr += str;
	        }
	        in.close();
	            
	        return feedStr;            

		}
        catch (Exception e) 
        {
        	e.printStackTrace();
        }
		finally
		{
			if(inStream != null)
				try
				{
					inStream.close();
				}
				catch (IOException e5) 
					{ }
		}
		return feedStr;
	}
	
	//Generate seconds since Jan 1st, 1970 timestamp
	protected String generateTimestamp() {
        // Integer division truncates, so 5999 ms yields "5".
        return Long.toString (System.currentTimeMillis() / 1000);
	}	
	
	//Generate random nonce
	protected String generateNonce() {
        // The nonce can be negative, for example "-42".
        return Long.toString (random.nextLong());
	}

	//RFC 3986 percent encoding
	private static String percentEncode(String s) throws UnsupportedEncodingException {
		// URLEncoder leaves '*' and encodes space as '+' and '~' as "%7E"; the replacements turn
		// "a b*~" into "a%20b%2A~".
		return URLEncoder.encode(s, "utf-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	// Generates an RFC 2104-compliant HMAC signature.
	private static String generateSignature(String data, String key)
	        throws GeneralSecurityException {
	        String result;
	        // Base64.DEFAULT appends a newline, which trim removes.
	        try {
	                // get an hmac_sha1 key from the raw key bytes
	                SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1");
	                
	                // get an hmac_sha1 Mac instance and initialize with the signing key
	                Mac mac = Mac.getInstance("HmacSHA1");
	                mac.init(signingKey);
	                
	               // compute the hmac on input data bytes
	                byte[] rawHmac = mac.doFinal(data.getBytes("UTF-8"));
	                
	                // base64-encode the hmac by using the utility in the SDK
	                result = Base64.encodeToString(rawHmac,Base64.DEFAULT).trim();
	        }
	        catch (UnsupportedEncodingException ex) {
	               // A missing UTF-8 charset is rethrown as a GeneralSecurityException, which
	               // sendRequest's catch absorbs.
	               throw new GeneralSecurityException (ex);
	        }
	        return result;
	}	
	
	//Get the page request method
	public String getRequestMethod()
	{
		return strMethod;
	}	
	
	//Set the page request method
	public void setRequestMethod(String strMethod)
	{
		this.strMethod = strMethod;
	}	
	
}
