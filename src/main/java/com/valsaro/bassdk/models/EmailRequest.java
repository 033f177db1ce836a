/*
 * Mutable request bean whose string fields describe a process, client, platform, transaction,
 * language, biometry type and uuid. Equality and hashing treat it as a value over all of these
 * except language, and toString renders the whole bean as JSON through Gson.
 */
package com.valsaro.bassdk.models;

import java.util.Objects;

import com.google.gson.GsonBuilder;

public class EmailRequest {
    public String process;
    public String clientId;
    public String client;
    public String platform;
    public String transId;
    public String language;
    public String biometryType;
    public String uuid;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EmailRequest that = (EmailRequest) o;
        return  Objects.equals(process, that.process) &&
                Objects.equals(clientId, that.clientId) &&
                Objects.equals(client, that.client) &&
                Objects.equals(platform, that.platform) &&
                Objects.equals(transId, that.transId) &&
                Objects.equals(biometryType, that.biometryType) &&
                Objects.equals(uuid, that.uuid);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, in a different order, so equal
        // requests always get equal hashes; language is left out here too, which keeps hashCode
        // consistent with equals.
        return Objects.hash(process, clientId, client, platform, transId, uuid, biometryType);
    }

    public String getBiometryType() {
        return biometryType;
    }

    public String getClient() {
        return client;
    }

    public String getClientId() {
        return clientId;
    }

    public String getLanguage() {
        return language;
    }

    public String getPlatform() {
        return platform;
    }

    public String getProcess() {
        return process;
    }

    public String getTransId() {
        return transId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setBiometryType(String biometryType) {
        this.biometryType = biometryType;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Gson reads the public fields directly, so language appears in the JSON even though equality
     * ignores it; a default Gson leaves null fields out of the output.
     */
    @Override
    public String toString() {
        // serialize this request to JSON
        return new GsonBuilder().create().toJson(this);
    }
}
