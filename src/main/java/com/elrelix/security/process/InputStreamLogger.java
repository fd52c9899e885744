/*
 * A thread that reads a process stream line by line and logs each line at info level under the
 * given tag until end of stream. It then closes the stream.
 */
package com.elrelix.security.process;

import com.elrelix.security.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class InputStreamLogger extends Thread {
    private InputStream stream = null;
    private String tag = null;

    public InputStreamLogger(InputStream stream, String tag) {
        this.stream = stream;
        this.tag = tag;
    }

    @Override
    public void run() {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

        try {
            while (true) {
                String line = reader.readLine();
                // A null line means end of stream, for example when the process exits and its
                // output pipe closes.
                if (line == null) {
                    break;
                }

                Logger.info(tag, "input stream line: " + line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream even when readLine throws.
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
