package com.melrinia.cashdesk.client;

import com.melrinia.cashdesk.client.bean.fiscal_processing.AuthorizationResponse;
import com.melrinia.cashdesk.client.bean.fiscal_processing.Document;
import com.melrinia.cashdesk.client.bean.fiscal_processing.Receipt;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Calls of the fiscal processing service, relative to its base URL. The token call is public;
 * receipt calls lie under "protected" and carry the bearer token.
 */
public interface FiscalProcessingApi {

    /**
     * Exchanges the connection token of the cash desk for an access token.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    Call<AuthorizationResponse> getToken(@Field("token") String token,
                                         @Field("client_id") String clientId,
                                         @Field("client_secret") String clientSecret,
                                         @Field("grant_type") String grantType);

    /**
     * Queues a receipt for registration; the answer is the id of the document created for it. The
     * external id makes a resent receipt land on the same document.
     */
    @POST("protected/receipts")
    Call<Long> addReceipt(@Query("externalId") String externalId, @Body Receipt receipt);

    /**
     * The document of a queued receipt with its registration status and fiscal data.
     */
    @GET("protected/receipts/{id}")
    Call<Document> getReceipt(@Path("id") Long id);
}
