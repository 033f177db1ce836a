package otp;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class StatusTextFormatterTest {

    /** Each feature is listed with its state after the status sentence. */
    @Test
    public void detailsFollowTheSentence() {
        String details = StatusTextFormatter.buildDetails(Arrays.asList("optimize", "securewifi", "bonding", "ztna"),
                Collections.singletonList("optimize"), Collections.singletonList("securewifi"),
                Collections.singletonList("bonding"), true);
        assertEquals("optimize: on, securewifi: not protected, bonding: inactive, ztna: off", details);
        assertEquals("Protected\n" + details, StatusTextFormatter.appendDetails("Protected", details));
    }

    /** Without a network the details say so, and an empty detail adds nothing. */
    @Test
    public void noNetworkAndNoDetails() {
        assertEquals("no network", StatusTextFormatter.buildDetails(Collections.singletonList("optimize"),
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), false));
        assertEquals("Protected", StatusTextFormatter.appendDetails("Protected", ""));
    }
}
