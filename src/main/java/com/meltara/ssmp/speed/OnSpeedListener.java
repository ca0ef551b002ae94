/*
 * Callbacks a speed test uses to report start, request-phase events, progress, stop, and a final
 * result or error along with the speed data list.
 */
package com.meltara.ssmp.speed;

import com.meltara.ssmp.data.SSMPBaseData;

import java.util.List;

public interface OnSpeedListener {

	public void onStart();

	public void onReqsStart();

	public void onProcess(long progress);

	public void onSuccess(SSMPBaseData speedResultData, List<Object[]> speedData);

	public void onReqsSuccess();

	public void onError(int errCode, String errMsg, List<Object[]> speedData);

	public void onStop();
}
