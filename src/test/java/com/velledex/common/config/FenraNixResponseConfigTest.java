package com.velledex.common.config;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import app.headers.HttpResponse;

/** A blocked-traffic rule for plain HTTP responses. */
public class FenraNixResponseConfigTest {

    @Test
    public void aRuleWithoutAStatusMatchesAnyStatus() throws Exception {
        FenraNixResponseConfig rule = new FenraNixResponseConfig();
        rule.setBodyRegex(".*blocked.*");
        HttpResponse page = new HttpResponse("HTTP/1.1", "200", "Content-Type: text/plain\r\n",
                "this site is blocked".getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(rule.isBlocked(page, null, null));
    }
}
