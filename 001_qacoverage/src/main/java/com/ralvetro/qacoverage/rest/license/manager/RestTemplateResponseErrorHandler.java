/*
 * Turns error answers from the licence server into Spring HTTP exceptions that carry a readable
 * message. RestTemplate first asks hasError, and only for a 4xx or 5xx status calls handleError.
 * handleError reads the whole body once, derives the message through extractMessage, logs it and
 * throws.
 */
package com.ralvetro.qacoverage.rest.license.manager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestClientException;

/**
 * Error handler for the RestTemplates that call the licence server. A 4xx or 5xx answer becomes an
 * HttpClientErrorException or HttpServerErrorException whose cause carries the server's message:
 * the statusMessage of its JSON body, else the raw body, else the status text. Callers answer with
 * {@code exception.getCause().getMessage()}.
 */
public class RestTemplateResponseErrorHandler implements ResponseErrorHandler {

    private static final Logger LOGGER = LogManager.getLogger(RestTemplateResponseErrorHandler.class);

    @Override
    public boolean hasError(ClientHttpResponse response) throws IOException {
        // Uses the raw code rather than HttpStatus, so non-standard codes such as 499 or 599 are
        // still treated as errors.
        int rawStatus = response.getRawStatusCode();
        return rawStatus >= 400 && rawStatus < 600;
    }

    @Override
    public void handleError(ClientHttpResponse response) throws IOException {
        int rawStatus = response.getRawStatusCode();
        String statusText = response.getStatusText();
        // The body stream can be read only once, so it is copied to bytes that feed both the
        // message and the exception.
        byte[] body = StreamUtils.copyToByteArray(response.getBody());
        String message = extractMessage(new String(body, StandardCharsets.UTF_8), statusText);
        LOGGER.error("Licence server answered {}: {}", rawStatus, message);

        // resolve gives null for codes HttpStatus does not list: 499 falls back to BAD_REQUEST and
        // 599 to INTERNAL_SERVER_ERROR, while the status text and body stay as received.
        HttpStatus status = HttpStatus.resolve(rawStatus);
        HttpStatusCodeException exception;
        // Statuses 400 to 499 become client errors and 500 to 599 server errors; hasError keeps
        // any other status from reaching here.
        if (rawStatus < 500) {
            exception = new HttpClientErrorException(status != null ? status : HttpStatus.BAD_REQUEST, statusText,
                    response.getHeaders(), body, StandardCharsets.UTF_8);
        } else {
            exception = new HttpServerErrorException(status != null ? status : HttpStatus.INTERNAL_SERVER_ERROR,
                    statusText, response.getHeaders(), body, StandardCharsets.UTF_8);
        }
        // initCause works only while an exception's cause is unset. These constructors set none,
        // so it succeeds, and the message is reachable through getCause.
        exception.initCause(new RestClientException(message));
        throw exception;
    }

    /**
     * The statusMessage of a JSON body, else the trimmed body, else the status text.
     */
    private String extractMessage(String body, String statusText) {
        if (body == null || body.isBlank()) {
            return statusText;
        }
        try {
            JSONObject json = new JSONObject(body);
            // A statusMessage that is present but JSON null falls through to the raw body. For
            // example, {"statusMessage":"Licence expired"} yields Licence expired, while
            // {"code":3} yields that whole text.
            if (json.has("statusMessage") && !json.isNull("statusMessage")) {
                return json.getString("statusMessage");
            }
        } catch (JSONException exception) {
            // not JSON: the body itself is the message
        }
        // Reached for non-JSON bodies and for JSON without a usable statusMessage; trimming drops
        // surrounding whitespace, so "Bad request\n" becomes "Bad request".
        return body.trim();
    }
}
