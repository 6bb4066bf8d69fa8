/*
 * Wraps a request body stream and its headers as a Spring HttpInputMessage, so a substituted body
 * stream can be passed on together with the original headers.
 */
package bap.plugins.encrypt.bean;

import java.io.InputStream;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;

public class DecryptHttpInputMessage implements HttpInputMessage {

    private final InputStream body;

    private final HttpHeaders headers;

    @Override
    public InputStream getBody() {
        return this.body;
    }

    @Override
    public HttpHeaders getHeaders() {
        return this.headers;
    }


    public DecryptHttpInputMessage(InputStream body, HttpHeaders headers) {
        this.body = body;
        this.headers = headers;
    }
}
