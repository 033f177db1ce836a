package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The class that stores information about the network access point.
 *
 */
@JsonTypeName("networkAccessPointFromClient")
@JsonDeserialize(as = NetworkAccessPointFromClient.class)
public class NetworkAccessPointFromClient {

    /**
     * The type of the access point.
     */
	private String apType;

    /**
     * This is the type of the cell network in text format like CDMA, EDGE, etc.
     */
	private String cellType;

    /**
     * The latitude of the location the access point is.
     */
	private Double latitude= null;

    /**
     * The longitude of the location the access point is.
     */
	private Double longitude= null;

    /**
     * Additional information about the network supplied by the client.
     */
	private String moreInfoClient;

    /**
     * The identifier of the access point the device is connected to - SSID, etc.
     */
	private String networkAccessPointId;

    /**
     * The network operator name - the term that identifies the name of the service provider.
     */
	private String networkId;


    /**
     * @return the apType
     */
	public String getApType() {
		return this.apType;
	}

    /**
     * @return the cell type
     */
    public String getCellType() {
        return this.cellType;
    }

    /**
     * @return the latitude
     */
	public Double getLatitude() {
		return this.latitude;
	}

    /**
     * @return the longitude
     */
	public Double getLongitude() {
		return this.longitude;
	}

    /**
     * @return the moreInfoClient
     */
	public String getMoreInfoClient() {
		return this.moreInfoClient;
	}

    /**
     * @return the networkAccessPointId
     */
	public String getNetworkAccessPointId() {
		return this.networkAccessPointId;
	}

    /**
     * @return the networkId
     */
	public String getNetworkId() {
		return this.networkId;
	}

    /**
     * @param apType the apType to set
     */
	public void setApType(String apType) {
		this.apType = apType;
	}

    /**
     * @param cellType the cell type to set
     */
    public void setCellType(final String cellType) {
        this.cellType= cellType;
    }

    /**
     * @param latitude the latitude to set
     */
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

    /**
     * @param longitude the longitude to set
     */
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

    /**
     * @param moreInfoClient the moreInfoClient to set
     */
	public void setMoreInfoClient(String moreInfoClient) {
		this.moreInfoClient = moreInfoClient;
	}

    /**
     * @param networkAccessPointId the networkAccessPointId to set, truncated to 255 characters
     */
	public void setNetworkAccessPointId(final String networkAccessPointId) {
	    // Null input is stored as null. Anything
	    // longer than 255 characters is cut to its first 255, so "a" repeated 300 times is stored
	    // as 255 of them.
	    if(networkAccessPointId != null && networkAccessPointId.length() > 255) {
	        this.networkAccessPointId= networkAccessPointId.substring(0, 255);
	    }else {
	        this.networkAccessPointId = networkAccessPointId;
	    }
	}

    /**
     * @param networkId the networkId to set, truncated to 255 characters
     */
	public void setNetworkId(String networkId) {
	    // Same rule as the access point id: null is stored as null and values past
	    // 255 characters are cut to 255.
	    if(networkId != null && networkId.length() > 255) {
	        this.networkId = networkId.substring(0, 255);
	    }else {
	        this.networkId = networkId;
	    }
	}

	/**
	 * Builds a one-line summary for logs. Null fields print as "null", and cellType is not
	 * included.
	 */
	@Override
	public String toString() {
		StringBuffer toString = new StringBuffer();
		toString.append("apType=").append((apType));
		toString.append(", ").append("networkAccessPointId=")
				.append(networkAccessPointId);
		toString.append(", ").append("networkId=").append(networkId);
		toString.append(", ").append("latitude=").append(latitude);
		toString.append(", ").append("longitude=").append(longitude);
		toString.append(", ").append("moreInfoClient=").append(moreInfoClient);
		return toString.toString();
	}

}
