/*
 * Plain holder for interface settings (address, mask, gateway and topology strings), set one at a
 * time and printed together by toString, plus a callback type that receives an instance.
 */
package app.vpn;

public class IfconfigOptions {
    public String ip;
    public String mask;
    public String gateway;
    public String topology;

    public String getIp() {
        return ip;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }
    public void setTopology(String topology) {
        this.topology = topology;
    }

    @Override
    public String toString() {
        return "IfconfigOptions: ip=" + ip + " mask=" + mask + " gateway=" + gateway + " topology=" + topology;
    }

    public interface IfconfigOptionsListener {
        public void onConfigured(IfconfigOptions ifconfigOptions);
    }
}
