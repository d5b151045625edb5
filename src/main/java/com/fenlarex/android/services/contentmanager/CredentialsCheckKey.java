/*
 * Asks the server to check the credentials. The action text carries the device hash from
 * Credentials, a 0 and the literal android, as in checkCredentials.<hash>.0.android, and the reply
 * is returned as untrimmed UTF-8 text.
 */
package com.fenlarex.android.services.contentmanager;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

/**
 * ContentKey subclass representing the command to hit the webserver's <code>checkCredentials</code> method.
 *
 */
public class CredentialsCheckKey extends ContentKeyBase {

    @Override
    public String getURLForSite(Credentials credentials, IConnectionManager icm) {
        return icm.urlForAction("checkCredentials." + credentials.getCurrentDeviceHash() + ".0." + "android", credentials);
    }

    @Override
    public Object interpretData(byte[] data) {
        return StringDecoder.stringFromUTF8Data(data);
    }

    @Override
    public boolean equals(Object o) {
        // All instances are equal, matching the constant hashCode.
        return (o instanceof CredentialsCheckKey);
    }

    @Override
    public int hashCode() {
        return 1;
    }

    @Override
    public String toString() {
        return "CredentialsCheckKey";
    }
}
