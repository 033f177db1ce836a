/*
 * Stand-in for the Nok Nok Labs FIDO UAF client SDK (com.noknok.android.client.*), which no public
 * registry serves. Only the members the app calls. This stand-in carries no authenticator: it answers
 * every registration or authentication as the real client does on a device without a suitable one.
 */
package com.noknok.android.client.appsdk;

/** The FIDO protocol a client instance speaks. */
public enum ProtocolType {
    UAF
}
