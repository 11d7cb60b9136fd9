/*
 * Carries the Firebase token and the optional phone number to the server as attributes of one
 * T_Push_Token element; PushTokenSender builds it and ServerClient sends it. strict = false on the
 * root lets reading ignore XML parts that have no matching field.
 */
package com.obrazo.alarmnew.model.request;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

import privacy.Anonymizer;

/**
 * Maps to a T_Push_Token element, telling the server where to send this phone's pushes.
 */
@Root(name = "T_Push_Token", strict = false)
public class PushTokenRequest {

    @Attribute
    String token;

    @Attribute(required = false)
    String phonenumber;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    /**
     * The token and the phone number go through Anonymizer.
     */
    @Override
    public String toString() {
        return "PushTokenRequest{" +
            "token='" + Anonymizer.anonymize(token) + '\'' +
            ", phonenumber='" + Anonymizer.anonymize(phonenumber) + '\'' +
            '}';
    }
}
