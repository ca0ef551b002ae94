/*
 * Groups the device, local-network, internet and source readings into one record that also carries
 * its own inherited detector code, so they travel together as a single object.
 */
package com.meltara.scsp.utils.kafka.bean.simpledetect;

public class SimpleDetectData extends SimpleDetectBaseData { 

	/**
	 * Each nested reading is null until its setter runs, so callers must check it before reading
	 * through it.
	 */
	private TerminalDetectData deviceInfo;
	private LocalNetDetectData localNetwork;
	private InterNetDetectData interNetwork;
	private SourceDetectData sourceInfo; 
	
	public TerminalDetectData getDeviceInfo() {
		return deviceInfo;
	}
	public void setDeviceInfo(TerminalDetectData deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
	public LocalNetDetectData getLocalNetwork() {
		return localNetwork;
	}
	public void setLocalNetwork(LocalNetDetectData localNetwork) {
		this.localNetwork = localNetwork;
	}
	public InterNetDetectData getInterNetwork() {
		return interNetwork;
	}
	public void setInterNetwork(InterNetDetectData interNetwork) {
		this.interNetwork = interNetwork;
	}
	public SourceDetectData getSourceInfo() {
		return sourceInfo;
	}
	public void setSourceInfo(SourceDetectData sourceInfo) {
		this.sourceInfo = sourceInfo;
	} 
	
}
