/*
 * Retrofit interface whose two calls both POST to the server root, passing the JSON-RPC text as
 * the jsonrpc query parameter and returning the reply as KktResponse.
 */
package com.melrinia.cashdesk.mobile.kkt.protocol.salut;

import androidx.annotation.Keep;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

import protocol.KktResponse;

@Keep
public interface SalutApi {

	/**
	 * With encoded = true Retrofit puts the string into the URL as given, so the caller must
	 * already have URL-encoded it.
	 */
	@POST("/")
	@Headers( {"Content-Type: application/json"})
	Call<KktResponse> request(
			@Query(value = "jsonrpc", encoded = true) String jsonRpc);

	/**
	 * Same query as request, plus a form-encoded body whose check field carries a second text.
	 */
	@POST("/")
	@FormUrlEncoded()
	Call<KktResponse> requestWithBody(
			@Query(value = "jsonrpc", encoded = true) String jsonRpc,
			@Field("check") String jsonRpcFiscalize);
}
