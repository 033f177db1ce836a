package auth;

import com.valsaro.datsdk.dat.model.DatResponse;

import io.reactivex.functions.Predicate;

/**
 * Lets a DAT response through to the forgot-password request only when it carries a DAT token.
 */
public final class DatResultMapper implements Predicate {
    @Override
    public boolean test(Object obj) {
        return ((DatResponse) obj).getDatToken() != null;
    }
}
