/*
 * Opens UTF-8 text files for line-based reading and writing. Writer passes each line through
 * Tool.writeStringToDisk before writing it, and Reader passes each line through
 * Tool.readStringToDisk after reading it. Both factories return null if the UTF-8 charset is
 * unsupported, and a file that cannot be opened surfaces as FileNotFoundException.
 */
package com.aliyun.nas.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class IOCenter {
    public static class Reader implements Closeable {
        BufferedReader br;

        Reader(BufferedReader br) {
            this.br = br;
        }

        public String readLine() throws IOException {
            String line = br.readLine();
            // End of file stays null, so callers can tell it from an empty line.
            if (line == null) return null;
            return Tool.readStringToDisk(line);
        }

        public void close() throws IOException {
            br.close();
        }
    }

    public static class Writer {
        BufferedWriter bw;

        Writer(BufferedWriter bw) {
            this.bw = bw;
        }

        public void writeLine(String str) throws IOException {
            // Each line ends with "\n"; BufferedWriter keeps the text until flush or close, so
            // callers must call one of them.
            bw.write(Tool.writeStringToDisk(str) + "\n");
        }

        public void flush() throws IOException {
            bw.flush();
        }

        public void close() throws IOException {
            bw.close();
        }
    }

    public static Writer getBufferedFileWriter(String filename) throws FileNotFoundException {
        // Without append the file is truncated on open, so this writer replaces the whole file.
        return getBufferedFileWriter(filename, false);
    }

    public static Writer getBufferedFileWriter(String filename, boolean append) throws FileNotFoundException {
        try {
            return new Writer(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename, append), "utf-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Reader getBufferedFileReader(String filename) throws FileNotFoundException {
        try {
            return new Reader(new BufferedReader(new InputStreamReader(new FileInputStream(filename), "utf-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }
}
