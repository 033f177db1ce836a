/*
 * Mutable per-host traffic summary: host name, remote address, port, bytes in and out, packets and
 * a total. Bytes in and out can be either set or accumulated.
 */
package app.netstats;

public class UsageSummary {

        public String getHostName() {
            return hostName;
        }
        public String getRemoteAddress() {
            return remoteAddress;
        }


        public long getBytesIn() {
                return bytesIn;
        }
        public long getBytesOut() {
                return bytesOut;
        }
        public long getPackets() {
            return packets;
        }

        public int getPort() {
            return port;
        }
        public void addBytesIn(long delta) {
        	bytesIn = bytesIn + delta;
        }
        
        public void addBytesOut(long delta) {
        	bytesOut = bytesOut + delta;
        }
        
        /**
         * Adds delta to the stored port number, so 8000 plus 80 gives 8080; no range check is made
         * on the result.
         */
        public void addPort(int delta) {
        	port = port + delta;
        }
        
        public void setBytesIn(long bytesIn) {
            this.bytesIn = bytesIn;
        }
        public void setBytesOut(long bytesOut) {
            this.bytesOut = bytesOut;
        }
        public void setHostName(String hostName) {
            this.hostName = hostName;
        }
        /**
         * totalBytes is only ever set here and is not refreshed by addBytesIn or addBytesOut.
         * After adds of 300 in and 200 out, it keeps its old value, which is 0 on a new object.
         */
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
        public void setPackets(long packets) {
            this.packets = packets;
        }
        public void setPort(int port) {
            this.port = port;
        }
        public void setRemoteAddress(String remoteAddress) {
            this.remoteAddress = remoteAddress;
        }
        
        public String hostName;
        public String remoteAddress;
        public int port;
        public long bytesIn;
        public long bytesOut;
        public long packets;
        public long totalBytes = 0;
}
