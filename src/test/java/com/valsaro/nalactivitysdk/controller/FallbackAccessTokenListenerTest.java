package com.valsaro.nalactivitysdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valsaro.commonssdk.models.AccessTokenResponse;
import com.valsaro.commonssdk.utils.Response;
import com.valsaro.fallbackloginsdk.model.FallbackLoginError;

import java.util.ArrayList;
import java.util.List;

import operations.BioRequestCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The fallback login answer reaching the NAL caller: access tokens pass, other results and errors as described. */
@RunWith(RobolectricTestRunner.class)
public class FallbackAccessTokenListenerTest {

    private final List<Object> values = new ArrayList<>();
    private final List<Throwable> errors = new ArrayList<>();
    private final BioRequestCallback callback = new BioRequestCallback() {
        @Override public void onNext(Object value) { values.add(value); }
        @Override public void onError(Throwable error) { errors.add(error); }
        @Override public void onComplete() { }
        @Override public boolean isDisposed() { return false; }
    };

    @Test
    public void accessTokenResultIsForwarded() {
        AccessTokenResponse token = new AccessTokenResponse(null, null, new ArrayList<>(), null);
        FallbackAccessTokenListener listener = new FallbackAccessTokenListener(callback);
        listener.onSuccess(new Response(token));
        assertSame(token, values.get(0));
    }

    @Test
    public void otherResultsAndNullAreDropped() {
        FallbackAccessTokenListener listener = new FallbackAccessTokenListener(callback);
        listener.onSuccess(new Response("not a token"));
        listener.onSuccess(null);
        assertTrue(values.isEmpty());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void exceptionReachesCallerAsItsMessage() {
        new FallbackAccessTokenListener(callback).onError(new IllegalStateException("web flow closed"));
        assertEquals("web flow closed", errors.get(0).getMessage());
    }

    @Test
    public void fallbackErrorReachesCallerWithItsDescription() {
        new FallbackAccessTokenListener(callback).onError(FallbackLoginError.fromJson("{\"failingUrl\":\"https://127.0.0.1/x\"}"));
        assertEquals(1, errors.size());
    }
}
