/*
 * Holds the table of MMC clusters: each name (PROD, DEV, QA) maps to a two-element array holding
 * an admin hostname and a download hostname, alongside a selected cluster name and a set of CA
 * fingerprints. The hostname lists are built one column at a time in the LinkedHashMap's insertion
 * order. setHostAddr overwrites PROD's admin entry in place. The fingerprints are kept as an array
 * and copied into a set on first use under the object lock; setting new fingerprints clears that
 * set.
 */
package com.velledex.common.config;

import com.velledex.apache.commons.StringUtils;
import com.velledex.utilities.exceptions.NotFoundException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MmcConfig implements MoboConfigBase {

	/**
	 * Positions within each cluster's array: 0 is the admin host and 1 is the download host.
	 */
	private static final int CLUSTER_ARRAY_INDEX_ADMIN = 0;
	private static final int CLUSTER_ARRAY_INDEX_DOWNLOAD = 1;
	public static enum MMC_CLUSTER { PROD,DEV,QA };
	
	private HashSet<String> caFingerprintsSet;
	private String[] caFingerprints = {
		"r/mIkG3eEpVdm+u/ko/cwxzOMo1bk4TyHIlByibiA5E=",
		"++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=",
		"f0KW/FtqTjs108NpYj42SrGvOB2PpxIVM8nWxjPqJGE=",
		"NqvDJlas/GRcYbcWE8S/IceH9cq77kg0jVhZeAPXq8k=",
		"9+ze1cZgR9KO1kZrVDxA4HQ6voHRCSVNz4RdTCx4U8U=",
		"KwccWaCgrnaw6tsrrSO61FgLacNgG2MMLq8GE6+oP5I="
		};
	
	private String mmcCluster = MMC_CLUSTER.PROD.name();
	private String hostAddr;
	private Map<String,String[]> clusters = new LinkedHashMap<String,String[]>() {{
			// hostAddr has no initializer and is still null here, so PROD's admin host always
			// starts as the literal name; only setHostAddr changes it.
			put(MMC_CLUSTER.PROD.name(), new String[] { hostAddr==null ? "admin.company.example" : hostAddr, "download.company.example" });
			put(MMC_CLUSTER.DEV.name(),  new String[] { "admin-dev.company.example", "download-dev.company.example" });
			put(MMC_CLUSTER.QA.name(),   new String[] { "admin-qa.company.example", "download-qa.company.example" });
		}};
	
	/**
	 * Example: index 1 gives the three download hosts in the order PROD, DEV, QA.
	 */
	private String[] getHostnames(int arrayIndex) {
		String[] hostnames = new String[clusters.size()];
		int i=0;
		for (Map.Entry<String,String[]> entry : getClusters().entrySet()) {
			hostnames[i] = entry.getValue()[arrayIndex];
			i++;
		}
		return hostnames;
	}

	public synchronized Set<String> getCaFingerprints() {
		//Lazy init caFingerprintsSet
		if (caFingerprintsSet == null) {
			caFingerprintsSet = new HashSet<String>(Arrays.asList(this.caFingerprints));
		}
		return caFingerprintsSet; 
	}	

	public Map<String,String[]> getClusters() {
		return clusters;
	}
	
	public String getHostAddr() {
		return hostAddr;
	}
	
	public String[] getHostnamesForCluster(String cluster) throws NotFoundException
	{
		// Uppercased before lookup, so dev finds DEV; a null name throws NullPointerException. The
		// live array is returned, so writing into it changes the table.
		if (clusters.get(cluster.toUpperCase())==null) {throw new NotFoundException("Cluster not found: "+cluster);}
		return clusters.get(cluster.toUpperCase());
	}
	
	public String getMmcCluster() {
		return this.mmcCluster;
	}
	
	public String[] getMmcDownloadHostnames() {
		return getHostnames(CLUSTER_ARRAY_INDEX_DOWNLOAD);
	}
	
	public String[] getMmcHostnames() {
		return getHostnames(CLUSTER_ARRAY_INDEX_ADMIN);
	}

	public String[] getMmcNames() {
		return clusters.keySet().toArray(new String[clusters.size()]);
	}

	public synchronized void setCaFingerprints(String fingerprints[]) {
		this.caFingerprints = fingerprints;
		this.caFingerprintsSet=null;
	}
	
	public void setHostAddr(String mmc) {
		this.hostAddr = StringUtils.defaultString(mmc);
		// Changes the shared array in place, so arrays returned earlier for PROD also see the new
		// admin host.
		clusters.get(MMC_CLUSTER.PROD.name())[CLUSTER_ARRAY_INDEX_ADMIN] = this.hostAddr;
	}
	
	public void setMmcCluster(String cluster) {
		// Not checked against the cluster names in the table.
		this.mmcCluster = StringUtils.defaultString(cluster);
	}
	
	@Override
	public void validate() throws IllegalArgumentException {
	}	
	
}
