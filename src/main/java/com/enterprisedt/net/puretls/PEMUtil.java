/*
 * Reads PEM blocks: finds the next block with a given label, keeps its RFC 1421 header lines
 * (such as Proc-Type and DEK-Info) and Base64-decodes its body.
 */
package com.enterprisedt.net.puretls;

import org.bouncycastle.util.encoders.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * PEM reading helpers
 */
public class PEMUtil
{
    /**
     * A decoded PEM block with its header lines
     */
    public static class PEMData
    {
        /** Decoded body */
        public byte[] data;

        // header name -> value
        private Map headers = new HashMap();

        /**
         * Return true if the Proc-Type header marks the block as encrypted
         */
        public boolean isEncrypted()
        {
            String procType = getHeader("Proc-Type");
            return procType != null && procType.replaceAll("\\s", "").equals("4,ENCRYPTED");
        }

        /**
         * Get a header value
         *
         * @param name header name, e.g. "DEK-Info"
         * @return value, or null if the block has no such header
         */
        public String getHeader(String name)
        {
            return (String)headers.get(name);
        }
    }

    /**
     * Read on to the next block with the given label and decode its body
     *
     * @param reader reader positioned anywhere before the block
     * @param label label of the block, e.g. "CERTIFICATE"
     * @return decoded body, or null if no such block is left
     * @throws IOException on a read error or a block without its END line
     */
    public static byte[] loadObject(BufferedReader reader, String label) throws IOException
    {
        PEMData pem = loadObjectWithHeaders(reader, label);
        return pem == null ? null : pem.data;
    }

    /**
     * Read on to the next block with the given label and decode it, keeping its header lines
     *
     * @param reader reader positioned anywhere before the block
     * @param label label of the block, e.g. "RSA PRIVATE KEY"
     * @return the block, or null if no such block is left
     * @throws IOException on a read error or a block without its END line
     */
    public static PEMData loadObjectWithHeaders(BufferedReader reader, String label) throws IOException
    {
        String begin = "-----BEGIN " + label + "-----";
        String end = "-----END " + label + "-----";
        String line;
        do
        {
            line = reader.readLine();
            if (line == null)
                return null;
        }
        while (!line.trim().equals(begin));

        PEMData pem = new PEMData();
        StringBuilder body = new StringBuilder();
        while ((line = reader.readLine()) != null && !line.trim().equals(end))
        {
            int colon = line.indexOf(':');
            if (colon > 0 && body.length() == 0)
                pem.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            else
                body.append(line.trim());
        }
        if (line == null)
            throw new IOException("No " + end + " line found");
        pem.data = Base64.decode(body.toString());
        return pem;
    }
}
