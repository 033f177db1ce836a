package com.valsaro.signupsdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A sign-up failure body parsed into SignUpError. */
public class SignUpErrorTest {

    @Test
    public void failureBodyIsParsed() {
        SignUpError error = SignUpError.fromJson("{\"failingUrl\":\"https://127.0.0.1/signup\",\"accessToken\":true}");
        assertEquals("https://127.0.0.1/signup", error.failingUrl);
        assertTrue(error.accessToken);
    }
}
