/*
 * Retrofit declarations for the call log: one call lists the log entries, and the other asks the
 * server for a PBX call based on one entry.
 */
package com.renlelix.taxximodriverv2.networking;

import com.renlelix.taxximodriverv2.model.dto.CallLogDto;
import com.renlelix.taxximodriverv2.model.dto.MessageAwareSimpleResult;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/** Retrofit rozhraní pro calllog REST endpointy. */
public interface ICallLogService {

    @GET("/driver/calllog")
    Call<List<CallLogDto>> getCallLogs();

    /**
     * A GET, not a POST, triggers the call; the entry id goes into the path, and the reply carries
     * only a message with a Void payload.
     */
    @GET("/driver/calllog/{callLogId}/pbx")
    Call<MessageAwareSimpleResult<Void>> callPbxFromCallLog(@Path("callLogId") Long callLogId);
}
