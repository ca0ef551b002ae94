package com.meltara.basis.function.strategy.data;

import com.meltara.scsp.data.ConfigData;

/**
 * The probe strategy: scsp's ConfigData (probe id, kafkaParam, location, update time) plus the
 * speed test type. Serializable through ConfigData, as SpUtil stores it.
 */
public class StrategyData extends ConfigData {
    /**
     * Fixed so that strategies SpUtil already stored still deserialize after this class changes;
     * changing it makes them unreadable.
     */
    private static final long serialVersionUID = 187676849L;

    private int speedType;

    public int getSpeedType() {
        return speedType;
    }

    public void setSpeedType(int speedType) {
        this.speedType = speedType;
    }
}
