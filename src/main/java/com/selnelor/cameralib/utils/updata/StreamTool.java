package com.selnelor.cameralib.utils.updata;

import java.io.IOException;
import java.io.PushbackInputStream;

/**
 * Reads the camera's HTTP reply during a firmware upload.
 */
public class StreamTool {

    /**
     * Reads one line ended by "\r\n", "\n" or "\r" and returns it without the ending; null at the
     * end of the stream.
     */
    public static String readLine(PushbackInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                return line.toString();
            }
            if (c == '\r') {
                int next = in.read();
                if (next != '\n' && next != -1) {
                    in.unread(next);
                }
                return line.toString();
            }
            line.append((char) c);
        }
        return line.length() == 0 ? null : line.toString();
    }
}
