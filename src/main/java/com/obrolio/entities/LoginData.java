/*
 * Holds login credentials typed by the user. The username is lowercased whenever it is set, and
 * the class builds either a JSON body of username and password or a hash string over both.
 */
package com.obrolio.entities;

import org.json.JSONException;
import org.json.JSONObject;

import app.security.KeyUtil;

public class LoginData {

    private static String TAG = "com.obrolio.entities.LoginData";
    private String username;
    private String password;
    private String nfc;


    public JSONObject UPtoJsonObject()
    {
        JSONObject jsonReturn = new JSONObject();
        try
        {
            jsonReturn.put("username",username);
            jsonReturn.put("password",password);
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }
        return jsonReturn;
    }

    public String getEncryptedUPCredentials() {
        // Returns null unless both parts are set. Otherwise it hashes the concatenation, which
        // uses the lowercased username, so "Bob" with "pw" hashes "bobpw".
        if (username == null || password == null)
            return null;
        else
            return KeyUtil.INSTANCE.sha1Hex(username + password);
    }

    public String getNfc() {
        // Never null: an unset NFC value reads as an empty string.
        return nfc == null ? "" : nfc;
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    public void setNfc(String nfc) {
        this.nfc = nfc;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Sets the username and transforms to lower case.
     */
    public void setUsername(String username) {
        this.username = username!=null?username.toLowerCase():null;
    }

    public LoginData(){

    }

    public LoginData(String username, String password, String nfc) {
        this.username = username!=null?username.toLowerCase():null;
        this.password = password;
        this.nfc = nfc;
    }

    @Override
    public String toString() {
        return new StringBuilder()
        .append("{")
        .append("username='")
        .append(username).append("'")
        .append(", password='")
        .append(password).append("'")
        .append(", nfc='").append(nfc).append("'")
        .append("}")
        .toString();
    }
}
