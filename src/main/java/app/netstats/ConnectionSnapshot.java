/*
 * Mutable snapshot of one connection: network name, technology, timing, optional location, device
 * model, operator and country code. Values are stored exactly as set, with no checks and no
 * derived fields.
 */
package app.netstats;

public class ConnectionSnapshot
{
    public String getNetworkName()
    {
        return networkName;
    }
    public String getTechnology()
    {
        return technology;
    }
    public long getDurationMillis()
    {
        return durationMillis;
    }
    public Double getLatitude()
    {
        return latitude;
    }
    public Double getLongitude()
    {
        return longitude;
    }
    public String getDeviceModel()
    {
        return deviceModel;
    }

    public String getOperatorName()
    {
        return operatorName;
    }
    public String getCountryCode()
    {
        return countryCode;
    }

    public void setNetworkName(String networkName)
    {
        this.networkName = networkName;
    }
    /**
     * endTime and startTime have setters but no getters here; they are read through the public
     * fields.
     */
    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }

    public void setTechnology(String technology)
    {
        this.technology = technology;
    }

    /**
     * durationMillis is stored on its own and is not computed from startTime and endTime. A
     * snapshot with start 1000 and end 5000 keeps duration 0 until this setter runs.
     */
    public void setDurationMillis(long durationMillis)
    {
        this.durationMillis = durationMillis;
    }

    public void setLatitude(Double latitude)
    {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude)
    {
        this.longitude = longitude;
    }

    public void setDeviceModel(String deviceModel)
    {
        this.deviceModel = deviceModel;
    }

    public void setOperatorName(String operatorName)
    {
        this.operatorName = operatorName;
    }

    public void setCountryCode(String countryCode)
    {
        this.countryCode = countryCode;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public long endTime;
    public long startTime;
    public long durationMillis = 0;
    public String technology;
    /**
     * latitude and longitude are boxed Doubles that stay null until set, so unboxing either one
     * without a null check throws NullPointerException.
     */
    public Double latitude = null;
    public Double longitude = null;
    public String networkName;
    public String deviceModel;
    public String operatorName;
    public String countryCode;
}
