/*
 * Base type for the SSMP result objects, making them Serializable and exposing clone publicly by
 * delegating to the superclass.
 */
package com.meltara.ssmp.data;

import com.meltara.scsp.data.SCSPData;

import java.io.Serializable;

public class SSMPBaseData extends SCSPData implements Serializable, Cloneable {

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
