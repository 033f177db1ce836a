package com.valsaro.pr.connectionsdk.debug.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valsaro.pr.eventcollector.utils.CsdkLog;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Field;

/**
 * This class provides structure to debug network transaction with regards to the ConnectionSdk library.
 */
public class Transaction {
  public static final Parcelable.Creator<Transaction> CREATOR = new Parcelable.Creator<Transaction>() {
    @Override
    public Transaction createFromParcel(Parcel parcel) {
      return new Transaction(parcel);
    }

    @Override
    public Transaction[] newArray(int size) {
      return new Transaction[size];
    }
  };

  public String requestType;
  public String requestPayload;
  public String request;
  public String response;
  public ContentType type;
  public int index;

  public long getTimeStamp() {
    return timeStamp;
  }

  public long timeStamp = 0;
  public long connectMillis = 0;
  public long reqTime = 0;
  public int statusCode = -1;

  private Transaction(Parcel parcel) {
    setRequest(parcel.readString());
    setResponse(parcel.readString());
    setStatusCode(parcel.readInt());
    setRequestType(parcel.readString());
    setRequestPayload(parcel.readString());
    timeStamp = parcel.readLong();
  }

  /**
   * Stores the response for display on the debug console.
   *
   * @param response JSON element or {@link String} response; null is stored as a placeholder text.
   */
  public void setResponse(Object response) {
    if (response != null) {
      if (response instanceof JsonElement) {
        JsonElement jsonObject = (JsonElement) response;
        this.response = new GsonBuilder().create().toJson(jsonObject);
        this.type = ContentType.JSON;
      } else if (response instanceof String) {
        this.response = (String) response;
        this.type = ContentType.HTML;
      } else {
        this.response = String.valueOf(response);
      }
    } else {
      this.response = "No valid response";
      this.type = ContentType.HTML;
    }
  }

  /**
   * Stores the request payload for display on the debug console.
   *
   * @param requestPayload JSON element or {@link String} request payload.
   */
  public void setRequestPayload(Object requestPayload) {
    if (requestPayload != null) {
      if (requestPayload instanceof JsonElement) {
        JsonElement jsonObject = (JsonElement) requestPayload;
        this.requestPayload = new GsonBuilder().create().toJson(jsonObject);
      } else {
        this.requestPayload = (String) requestPayload;
      }
    }
  }

  /**
   * Transforms this class into a JSON element.
   *
   * @return JSON representation of this class.
   */
  public JsonElement toJsonElement() {
    new GsonBuilder().create();
    JsonObject jsonObject = new JsonObject();

    for (Field field : getClass().getDeclaredFields()) {
      try {
        switch (field.getType().getName()) {
          case "java.lang.Integer":
            jsonObject.addProperty(field.getName(), field.getInt(this));
            break;
          case "int":
            jsonObject.addProperty(field.getName(), field.getInt(this));
            break;
          case "long":
            jsonObject.addProperty(field.getName(), field.getLong(this));
            break;
          case "java.lang.String":
            if (field.get(this) != null) {
              jsonObject.addProperty(field.getName(), field.get(this).toString());
            }
            break;
          case "boolean":
            Boolean primitiveBooleanValue = field.getBoolean(this);
            JsonElement booleanValue = primitiveBooleanValue == null ? JsonNull.INSTANCE : new JsonPrimitive(primitiveBooleanValue);
            jsonObject.add(field.getName(), booleanValue);
            break;
          default:
            break;
        }
      } catch (Exception e) {
        CsdkLog.e(e);
      }
    }

    return jsonObject;
  }

  public Transaction() {
    this.timeStamp = System.currentTimeMillis();
  }

  public Transaction(int statusCode, String requestType, String request, String response) {
    this.timeStamp = System.currentTimeMillis();
    this.statusCode = statusCode;
    this.requestType = requestType;
    this.request = request;
    this.response = response;
  }

  /**
   * Returns index value of completed network call.
   *
   * @return transaction summary list index as {@link int}
   */
  public int getIndex() {
    return index;
  }

  /**
   * Returns request time in milliseconds.
   *
   * @return request time as {@link long}
   */
  public long getReqTime() {
    return reqTime;
  }

  /**
   * Returns HTTP request string from completed network call.
   *
   * @return {@link String} HTTP request.
   */
  public String getRequest() {
    return request;
  }

  /**
   * Returns HTTP request payload from completed network call.
   *
   * @return {@link String} HTTP request payload.
   */
  public String getRequestPayload() {
    return requestPayload;
  }

  /**
   * Returns HTTP request type from completed network call.
   *
   * @return {@link String} HTTP request type.
   */
  public String getRequestType() {
    return requestType;
  }

  /**
   * Returns HTTP response string from completed network call.
   *
   * @return {@link String} HTTP response.
   */
  public String getResponse() {
    return response;
  }

  /**
   * Returns HTTP status code from completed network call.
   *
   * @return {@link int} HTTP status code.
   */
  public int getStatusCode() {
    return statusCode;
  }

  /**
   * Returns the content type of the response from completed network call.
   *
   * @return {@link ContentType} of the response.
   */
  public ContentType getType() {
    return type;
  }

  /**
   * Sets connect time in milliseconds.
   *
   * @param connectMillis {@link long} connect time in milliseconds.
   */
  public void setConnectMillis(long connectMillis) {
    this.connectMillis = connectMillis;
  }

  /**
   * Stores index of completed network call in the debug console list.
   *
   * @param index {@link int} list position of read completed transaction.
   */
  public void setIndex(int index) {
    this.index = index;
  }

  /**
   * Stores RTT (round trip time) on debug console.
   *
   * @param reqTime {@link long} round trip time of completed network call in milliseconds.
   */
  public void setReqTime(long reqTime) {
    this.reqTime = reqTime;
  }

  /**
   * Stores the request string.
   *
   * @param request {@link String} HTTP request URL in string form representation.
   */
  public void setRequest(String request) {
    this.request = request;
  }

  /**
   * Stores request type value parsed from intercepted {@link java.net.HttpURLConnection}
   *
   * @param requestType {@link String} HTTP request designation.
   */
  public void setRequestType(String requestType) {
    this.requestType = requestType;
  }

  /**
   * Stores status code parsed from HTTP response of intercepted {@link java.net.HttpURLConnection}
   *
   * @param statusCode {@link int} HTTP status code.
   */
  public void setStatusCode(int statusCode) {
    this.statusCode = statusCode;
  }

  /**
   * Returns this object as a {@link String} value.
   *
   * @return JSON representation of this object.
   */
  public String toJsonString() {
    JsonElement jsonObject = this.toJsonElement();
    return jsonObject.toString();
  }

  @Override
  public String toString() {
    return "{" +
      "\"timeStamp\"=" + timeStamp +
      ", \"connectMillis\"=" + connectMillis +
      ", \"reqTime\"=" + reqTime +
      ", \"mStatusCode=" + statusCode +
      ", \"mRequestType\"=\"" + requestType + '\"' +
      ", \"mRequest\"=\"" + request + '\"' +
      ", \"mRequestPayload\"=\"" + requestPayload + '\"' +
      ", \"mResponse\"=\"" + response + '\"' +
      '}';
  }

  /**
   * Content type of a stored response.
   */
  public enum ContentType {
    /**
     * Content type designation for a JSON response payload.
     */
    JSON,
    /**
     * Content type designation for response payload as represented by {@link String} (HTML).
     */
    HTML
  }

}
