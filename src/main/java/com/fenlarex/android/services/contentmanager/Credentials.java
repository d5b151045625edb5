package com.fenlarex.android.services.contentmanager;

import android.content.Context;

import com.fenlarex.android.services.installation.Installation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Single point for storing and managing the credentials with which this app is performing its
 * communications to the web server.
 */
public class Credentials {

    static char[] hexChar = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    private final String m_svUsername;
    private final String m_svPassword;
    private final String m_svAppIdentifier;
    private final boolean m_bIncludeFreeContent;
    private final String m_svCurrentDeviceHash;

    /**
     * Instantiates a credentials instance which can describe the user settings the app
     * is using for access to topics and datasets.
     *
     * @param svUsername          Web server username credential.
     * @param svPassword          Web server password credential.
     * @param bIncludeFreeContent Whether free content from the server's IP addresses should be incorporated into user's content query.
     * @param svAppIdentifier     Which application on the web server the client is communicating with.
     * @param appContext          Context used to look up the installation id for the device hash.
     */
    public Credentials(String svUsername, String svPassword, boolean bIncludeFreeContent, String svAppIdentifier, Context appContext) {
        // Store information about the user's command to the server.
        m_svUsername = svUsername;
        m_svPassword = svPassword;
        m_bIncludeFreeContent = bIncludeFreeContent;
        m_svAppIdentifier = svAppIdentifier;

        m_svCurrentDeviceHash = calcMD5(Installation.getInstallationId(appContext));
    }

    public String getUsername() {
        return m_svUsername;
    }

    public String getPassword() {
        return m_svPassword;
    }

    public String getCurrentDeviceClass() {
        return "android";
    }

    public String getAppIdentifier() {
        return m_svAppIdentifier;
    }

    public boolean getIncludeFreeContent() {
        return m_bIncludeFreeContent;
    }

    public String getCurrentDeviceHash() {
        return m_svCurrentDeviceHash;
    }

    /**
     * Calculates the MD5 hash of a string.
     * If hashing fails, this throws an IllegalStateException.
     *
     * @param svNoHash The unhashed string.
     * @return A string representation of the hash.
     */
    private static String calcMD5(String svNoHash) {
        try {
            MessageDigest mdigest = MessageDigest.getInstance("MD5");
            ByteArrayInputStream bais = new ByteArrayInputStream(svNoHash.getBytes());
            DigestInputStream dis = new DigestInputStream(bais, mdigest);
            InputStreamReader isr = new InputStreamReader(dis);
            BufferedReader br = new BufferedReader(isr, svNoHash.length());
            while (br.readLine() != null) ;
            br.close();

            return toHexString(mdigest.digest());
        } catch (IOException e) {
            throw new IllegalStateException();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException();
        }
    }

    /** Takes some binary and formats it into a hex string.
     *
     * @param astrBuffer Binary buffer.
     * @return Hex string of buffer.
     */
    private static String toHexString(byte[] astrBuffer) {
        StringBuffer sb = new StringBuffer(astrBuffer.length * 2);
        for (int iElement = 0; iElement < astrBuffer.length; iElement++) {
            sb.append(hexChar[(astrBuffer[iElement] & 0xf0) >>> 4]);
            sb.append(hexChar[(astrBuffer[iElement] & 0x0f)]);
        }

        return sb.toString();
    }
}
