/*
 * Declares one Retrofit GET call for the receipt report over a time range given as two
 * ZonedDateTime query parameters.
 */
package com.renlelix.taxximodriverv2.networking;

import com.renlelix.taxximodriverv2.model.dto.DriverReceiptReportDto;

import java.time.ZonedDateTime;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/** Retrofit interface for driver report REST endpoints. */
public interface IReportService {

    /**
     * Retrofit renders each ZonedDateTime into the query string through a registered string
     * converter, and falls back to toString() when no converter handles the type.
     */
    @GET("/driver/report/receipt")
    Call<DriverReceiptReportDto> getReceiptReport(@Query("from") ZonedDateTime from,
                                                  @Query("to") ZonedDateTime to);
}
