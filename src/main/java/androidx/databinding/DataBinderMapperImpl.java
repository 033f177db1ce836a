package androidx.databinding;

import android.util.SparseIntArray;
import android.view.View;

import app.auth.AuthConfirmationBindingImpl;
import app.auth.BindingKeys;
import app.auth.LogoProgressBinding;
import app.auth.PinLayoutBinding;
import app.auth.PushBioConfirmationBindingImpl;

import com.velledex.cacheengine.R;

import java.util.HashMap;

/**
 * The app's data-binder mapper, as the data-binding generator writes it: DataBindingUtil creates it
 * in its static initialiser and asks it, for each inflated layout, which checked-in binding class
 * binds it. A layout is bound only when its root carries the generator's tag
 * {@code layout/<name>_0}; any other layout gets no binding (null).
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    private static final int LAYOUT_ACTIVITYPUSHPIN = 1;
    private static final int LAYOUT_FRAGMENTPUSHBIOCONFIRMATION = 2;
    private static final int LAYOUT_PUSHBIOAUTHENTICATIONFRAGMENT = 3;
    private static final int LAYOUT_AUTHCONFIRMATIONFRAGMENT = 4;

    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(4);

    private static final HashMap<String, Integer> LAYOUT_ID_BY_TAG = new HashMap<>(4);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_push_pin, LAYOUT_ACTIVITYPUSHPIN);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_push_bio_confirmation, LAYOUT_FRAGMENTPUSHBIOCONFIRMATION);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.push_bio_authentication_fragment, LAYOUT_PUSHBIOAUTHENTICATIONFRAGMENT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.auth_confirmation_fragment, LAYOUT_AUTHCONFIRMATIONFRAGMENT);
        LAYOUT_ID_BY_TAG.put("layout/activity_push_pin_0", R.layout.activity_push_pin);
        LAYOUT_ID_BY_TAG.put("layout/fragment_push_bio_confirmation_0", R.layout.fragment_push_bio_confirmation);
        LAYOUT_ID_BY_TAG.put("layout/push_bio_authentication_fragment_0", R.layout.push_bio_authentication_fragment);
        LAYOUT_ID_BY_TAG.put("layout/auth_confirmation_fragment_0", R.layout.auth_confirmation_fragment);
    }

    DataBinderMapperImpl() {
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            final Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch (localizedLayoutId) {
                case LAYOUT_ACTIVITYPUSHPIN:
                    if ("layout/activity_push_pin_0".equals(tag)) {
                        return new PinLayoutBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_push_pin is invalid. Received: " + tag);
                case LAYOUT_FRAGMENTPUSHBIOCONFIRMATION:
                    if ("layout/fragment_push_bio_confirmation_0".equals(tag)) {
                        return new PushBioConfirmationBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_push_bio_confirmation is invalid. Received: " + tag);
                case LAYOUT_PUSHBIOAUTHENTICATIONFRAGMENT:
                    if ("layout/push_bio_authentication_fragment_0".equals(tag)) {
                        return new LogoProgressBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for push_bio_authentication_fragment is invalid. Received: " + tag);
                case LAYOUT_AUTHCONFIRMATIONFRAGMENT:
                    if ("layout/auth_confirmation_fragment_0".equals(tag)) {
                        return new AuthConfirmationBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for auth_confirmation_fragment is invalid. Received: " + tag);
                default:
                    break;
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // None of the bound layouts has a <merge> root, so no binding spans several views.
        if (views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            final Object tag = views[0].getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        Integer id = LAYOUT_ID_BY_TAG.get(tag);
        return id == null ? 0 : id;
    }

    @Override
    public String convertBrIdToString(int localId) {
        Object name = BindingKeys.keys.get(localId);
        return name == null ? null : name.toString();
    }
}
