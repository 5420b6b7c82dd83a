/*
 * Stream and byte-array helpers. They read a stream as text in a given charset or UTF-8, copy a
 * stream into a byte array, and wrap bytes as a stream. bytesToString chains the wrapper and the
 * UTF-8 reader.
 */
package com.ralsatec.global.net;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamUtils {

    /**
     * Reads line by line and appends "\n" after each line, so CRLF endings become LF and any
     * non-empty input ends with a newline. For example, "a\r\nb" becomes "a\nb\n". The reader is
     * closed only when no exception occurs.
     */
    public static String readToString(InputStream is, String charset) throws Exception
    {
        StringBuffer sbResult = new StringBuffer();
        String strReadLine = new String();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset));
        while ((strReadLine = reader.readLine()) != null) {
            sbResult.append(strReadLine);
            sbResult.append("\n");
        }
        reader.close();
        return sbResult.toString();
    }

    public static String readUtf8(InputStream is) throws Exception {
        return readToString(is, "UTF-8");
    }

    public static String bytesToString(byte[] bytes) throws Exception {
        InputStream is = toInputStream(bytes);
        return readUtf8(is);
    }

    /**
     * Copies in 4096-byte chunks until read returns -1 and leaves the input stream open for the
     * caller.
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
            baos.write(buffer, 0, bytesRead);
        }

        byte[] resultBytes = baos.toByteArray();

        return resultBytes;
    }

    public static InputStream toInputStream(byte[] data) throws Exception {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        return bais;
    }
}
