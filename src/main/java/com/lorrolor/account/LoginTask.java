/*
 * Runs a login off the main thread and records the outcome for the caller. doInBackground takes
 * the login URL as its first argument and gets credentials either from the constructor or, when
 * bUseCurrent is true, from the Login row of the app's SQLite database. It posts them as a form
 * through OAuthRequest, and on a "success" result it writes the user id, token and credentials
 * back under the single key LOGINID. Any failure reason is kept in strMessage, which onPostExecute
 * passes with the boolean result to the delegate on the UI thread, while logout deletes that same
 * row.
 */
package com.lorrolor.account;

import android.app.Activity;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.lorrolor.Connectivity;
import com.lorrolor.OAuthRequest;
import com.lorrolor.R;
import com.soundcloud.api.Http;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

    /** Login Task */
public class LoginTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Used as the Context for the connectivity check and for opening the database named by
     * R.string.dbName.
     */
    private Activity activity;
    private String username;
    private String password;
    private LoginTaskDelegate delegate;
    /**
     * Stays empty on success; each failure path sets text meant for the user, which onPostExecute
     * passes on.
     */
    private String strMessage = "";
    /**
     * Left null by the username/password constructor, which the check in doInBackground treats the
     * same as false.
     */
    private Boolean bUseCurrent;
    /**
     * Key of the one Login row this class reads, replaces and deletes; it is stored as the text
     * "1".
     */
    public final static int LOGINID = 1;

    /**
     * Used to log in again with saved credentials; username and password stay null until
     * doInBackground loads them.
     */
    public LoginTask (Activity activity, LoginTaskDelegate delegate, Boolean bUseCurrent) {
        this.activity = activity;
        this.delegate = delegate;
        this.bUseCurrent = bUseCurrent;
    }

    public LoginTask (Activity activity, LoginTaskDelegate delegate, String username, String password) {
        this.activity = activity;
        this.delegate = delegate;
        this.username = username;
        this.password = password;
    }

    /**
     * Checks network, then the URL, then the credentials, and returns true only when the server
     * answers "success" and the row is written.
     */
    @Override
    protected Boolean doInBackground(String... URL) {
        Boolean bValidLogin = false;    // store login result
        // execute must be given at least one string, since an empty argument array makes this
        // index throw.
        String sURL = URL[0];           // get URL
        InputStream inStream = null;
        int streamFlag = 0;
        SQLiteDatabase appDB = null;

        if (!Connectivity.isNetworkOnline(activity)) {
            Log.i(this.getClass().getSimpleName(), "No Connection");
            strMessage = "No Connection.  Please try again";
        } else if (sURL == null || sURL.equalsIgnoreCase("")) {
            Log.i(this.getClass().getSimpleName(), "No URL");
            strMessage = "An internal error occurred.  Please reset your app (code: 1001)";
        } else {
            if (bUseCurrent != null && bUseCurrent){
                try {
                    // load stored login
                    appDB = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), 0, null);
                    String sql = "SELECT username, password FROM Login where loginId = '" + LOGINID +  "'";
                    Log.i(this.getClass().getSimpleName(), "SQL: " + sql);
                    Cursor rs = appDB.rawQuery(sql, null);
                    // moveToNext on a fresh cursor moves to the first row; with no row the task
                    // returns false at once, and the finally block still closes the database.
                    if (rs != null && rs.moveToNext()) {
                        username = rs.getString(0);
                        password = rs.getString(1);
                    } else {
                        strMessage = "No Login Stored";
                        if (rs != null)
                            rs.close();
                        return false;
                    }
                    if (!rs.isClosed())
                        rs.close();
                }
                catch (SQLException e) {
                    // A read error is only printed; the task goes on, and if the credentials are
                    // still empty the check below reports them missing.
                    e.printStackTrace();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    if (appDB != null)
                        appDB.close();
                }
            }
            // The username is checked first, so when both are empty the message asks for the
            // username.
            if (username == null || username.equalsIgnoreCase("") || password == null || password.equalsIgnoreCase("")) {
                if (username == null || username.equalsIgnoreCase(""))
                    strMessage = "Please enter your username";
                else
                    strMessage = "Please enter your password";
            } else {
                Log.i(this.getClass().getSimpleName(), "Login URL: " + sURL);
                try {
                    // Add your data
                    Map<String,String> postData =new HashMap<>();
                    postData.put("username", username);
                    postData.put("password", password);
                    OAuthRequest oAuthRequest = new OAuthRequest(sURL, "", "", "", postData);
                    oAuthRequest.setRequestMethod("POST");
                    String feedStr = oAuthRequest.sendRequest();

                    // A null or empty body counts as a server error and returns false; the finally
                    // block still runs.
                    if (feedStr == null || feedStr.isEmpty()) {
                        strMessage = "Invalid response from the server.  Please try again. (code: 1002)";
                        return false;
                    } else {
                        feedStr = Http.formatJSON(feedStr);
                    }

                    JSONObject jResp = new JSONObject(feedStr);
                    //  Check for matching user
                    if (jResp != null && jResp.has("result") && jResp.getString("result").equalsIgnoreCase("success")) {
                        Log.i(this.getClass().getSimpleName(), "Login - Success");

                        //Store userid and token
                        String userId = "";
                        String token = "";
                        // ID and token are optional; a missing one is stored as an empty string.
                        if (jResp.has("ID"))
                            userId = jResp.getString("ID");
                        if (jResp.has("token"))
                            token = jResp.getString("token");

                        // Store Username and password
                        appDB = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), 0, null);
                        // The table is created on the first successful login, so it exists for the
                        // later reads and the delete in logout.
                        appDB.execSQL("CREATE TABLE IF NOT EXISTS Login("
                                + "loginId TEXT PRIMARY KEY ASC, "
                                + "userId TEXT, "
                                + "username TEXT, "
                                + "password TEXT, "
                                + "token TEXT);");

                        // Because loginId is the primary key, INSERT OR REPLACE keeps one row, and
                        // a new login overwrites the previous user's row.
                        String sql = "INSERT OR REPLACE INTO Login(loginId, userId, username, password, token) VALUES(?, ?, ?, ?, ?);";
                        Log.i(this.getClass().getSimpleName(), "SQL Insert: " + sql);
                        appDB.execSQL(sql, new Object[] {String.valueOf(LOGINID), userId, username, password, token});
                        bValidLogin = true;
                    } else {
                        Log.i(this.getClass().getSimpleName(), "Login - Failed");
                        strMessage = "Invalid Username/Password. Please try again";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    strMessage = "Invalid response from the server.  Please try again. (code: 1002)";
                } catch (SQLException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    strMessage = "Unable to log in.  Please try again";
                } finally {
                    // Runs on every path, including the early returns, so the database opened for
                    // the insert is always closed here.
                    if (appDB != null)
                        appDB.close();
                    if (streamFlag != 0) {
                        try {
                            inStream.close();
                        } catch (IOException e) {
                            //unable to close stream
                        }
                    }
                }
            }
        }
        return bValidLogin;
    }

    @Override
    protected void onPostExecute(Boolean bValidLogin) {
        // With no delegate the result is dropped.
        if (delegate != null)
            delegate.loginTaskComplete(bValidLogin, strMessage);
    }

    // interface for task delegate
    public interface LoginTaskDelegate
    {
        void loginTaskComplete(Boolean bValidLogin, String strMessage);
    }

    /**
     * Runs synchronously on the calling thread and uses only activity, so it works on a task built
     * with either constructor. After it, a login with bUseCurrent ends with "No Login Stored".
     */
    public void logout () {
        Log.i(this.getClass().getSimpleName(), "Logout");
        SQLiteDatabase appDB=null;
        try
        {
            appDB = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), 0, null);
            String sql = "DELETE from Login where loginId = '" + LOGINID +  "'";
            Log.i(this.getClass().getSimpleName(), "SQL Insert: " + sql);
            appDB.execSQL(sql);
        }
        catch (SQLException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (appDB != null)
                appDB.close();
        }
    }
}
