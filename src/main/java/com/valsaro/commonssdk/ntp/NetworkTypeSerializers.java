package com.valsaro.commonssdk.ntp;

import kotlinx.serialization.KSerializer;

public final class NetworkTypeSerializers {
    // Serializer of NetworkUtils.NetworkType, created lazily by the enum itself
    public final KSerializer serializer() {
        // Returns the serializer the enum caches itself, so every call yields the same instance.
        return (KSerializer) NetworkUtils.NetworkType.Companion.serializer();
    }
}
