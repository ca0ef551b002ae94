/*
 * Supplies the detector code carried by the detection beans that extend it and makes them
 * Serializable through inheritance.
 */
package com.meltara.scsp.utils.kafka.bean.simpledetect;

import java.io.Serializable;

public class SimpleDetectBaseData implements Serializable {

	private int detectorCode;

	public int getDetectorCode() {
		return detectorCode;
	}

	public void setDetectorCode(int detectorCode) {
		this.detectorCode = detectorCode;
	}

}
