package app.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** An account's password as it is set and checked again. */
public class Account2Test {

    @Test
    public void theSamePasswordOnTwoAccountsIsKeptUnderDifferentHashes() {
        SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
        Account2 first = new Account2(1);
        Account2 second = new Account2(2);
        first.setPassword("secret", key);
        second.setPassword("secret", key);

        assertFalse(Arrays.equals(first.passwordHash, second.passwordHash));
        assertTrue(first.matchesPassword("secret"));
        assertTrue(second.matchesPassword("secret"));
        assertFalse(first.matchesPassword("other"));
    }
}
