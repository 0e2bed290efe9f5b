/*
 * Sends a string as a complete 200 response, declared as UTF-8 XML, for the HTTP handlers.
 */
package com.aliyun.nas.distri.server;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

public class HandlerUtils {
    public static void sendString(HttpServletResponse response, String content) throws IOException {
        byte[] bytes = content.getBytes("utf-8");
        response.setHeader("Content-Type", "text/xml; charset=utf-8");
        response.setStatus(HttpServletResponse.SC_OK);
        response.setCharacterEncoding("utf-8");
        // The declared length is the UTF-8 byte count, not the character count, so "aé" declares 3
        // bytes.
        response.setContentLength(bytes.length);

        OutputStream responseOutputStream = response.getOutputStream();

        responseOutputStream.write(bytes);
    }
}
