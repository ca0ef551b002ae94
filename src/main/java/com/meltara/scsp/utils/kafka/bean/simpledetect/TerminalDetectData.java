package com.meltara.scsp.utils.kafka.bean.simpledetect;

/**
 * The device section of SimpleDetectData; it carries only the inherited detectorCode.
 */
public class TerminalDetectData extends SimpleDetectBaseData {
}
