/*
 * Holds the readings taken against a content source (an HTTP response time, a ping delay, a
 * response code and a video URL) as a mutable Serializable bean that also inherits the detector
 * code.
 */
package com.meltara.scsp.utils.kafka.bean.simpledetect;

public class SourceDetectData extends SimpleDetectBaseData {

	private int httpResponseTime;
	private int pingDelay;
	private int reponseCode;
	private String videoUrl;
	
	public String getVideoUrl() {
		return videoUrl;
	}
	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}
	public int getHttpResponseTime() {
		return httpResponseTime;
	}
	public void setHttpResponseTime(int httpResponseTime) {
		this.httpResponseTime = httpResponseTime;
	}
	public int getPingDelay() {
		return pingDelay;
	}
	public void setPingDelay(int pingDelay) {
		this.pingDelay = pingDelay;
	}
	public int getReponseCode() {
		return reponseCode;
	}
	public void setReponseCode(int reponseCode) {
		this.reponseCode = reponseCode;
	}
	
}
