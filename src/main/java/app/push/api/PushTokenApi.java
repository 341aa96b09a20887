/*
 * Sends a PushToken object to the /PushToken endpoint as a PUT request through ApiClient.
 * putPushToken and putPushTokenAsync go through prepareCall, which checks the five required
 * arguments and then hands off to buildPushTokenRequest. That method collects the non-null
 * arguments plus Accept and Content-Type into one parameter map, and the client builds the call
 * and executes it. buildPushTokenRequest is public and does no required-argument checks, so a
 * direct call sends only the parameters supplied.
 */
package app.push.api;

import com.obdator.engine.httplib.ApiClient;
import com.obdator.engine.httplib.ApiResponse;
import com.obdator.engine.httplib.HttpStatusException;
import com.obdator.engine.httplib.PinHeaders;
import com.obdator.engine.httplib.ProgressRequestBody;
import com.obdator.engine.httplib.ProgressResponseBody;
import com.obdator.generated.ar20.models.PushToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.Response;

public class PushTokenApi {
    /**
     * The client's HTTP client receives any response-progress interceptor added by
     * buildPushTokenRequest.
     */
    private ApiClient client;

    public PushTokenApi(ApiClient apiClient) {
        this.client = apiClient;
    }

    /**
     * sv, clientHost and os are optional. token, mid1, mid2, mid3 and pushToken must be non-null,
     * or an HttpStatusException naming the missing one is thrown before any request is built.
     */
    private Call prepareCall(String token, String mid1, String mid2, String mid3, PushToken pushToken, String sv, final String clientHost, String os, final ProgressResponseBody.ProgressListener callback, final ProgressRequestBody.ProgressListener progressListener) throws HttpStatusException {
        if (token == null) {
            throw new HttpStatusException("Missing the required parameter 'token' when calling pushTokenPut(Async)");
        }

        if (mid1 == null) {
            throw new HttpStatusException("Missing the required parameter 'mid1' when calling pushTokenPut(Async)");
        }

        if (mid2 == null) {
            throw new HttpStatusException("Missing the required parameter 'mid2' when calling pushTokenPut(Async)");
        }

        if (mid3 == null) {
            throw new HttpStatusException("Missing the required parameter 'mid3' when calling pushTokenPut(Async)");
        }

        if (pushToken == null) {
            throw new HttpStatusException("Missing the required parameter 'pushToken' when calling pushTokenPut(Async)");
        }

        return buildPushTokenRequest(token, mid1, mid2, mid3, pushToken, sv, clientHost, os, callback, progressListener);
    }

    public void putPushToken(String token, String mid1, String mid2, String mid3, PushToken pushToken, String sv, String clientHost, String os) throws HttpStatusException {
        // The ApiResponse from putPushTokenAsync is dropped, so the caller gets no response
        // object, only any thrown exception.
        putPushTokenAsync(token, mid1, mid2, mid3, pushToken, sv, clientHost, os);
    }

    public Call buildPushTokenRequest(String token, String mid1, String mid2, String mid3, PushToken pushToken, String sv, final String clientHost, String os, final ProgressResponseBody.ProgressListener callback, final ProgressRequestBody.ProgressListener progressListener) throws HttpStatusException {
        // Both pin-header lists stay empty here and are passed to buildCall as they are.
        List<PinHeaders> pinHeaders = new ArrayList<PinHeaders>();
        List<PinHeaders> reportPinHeaders = new ArrayList<PinHeaders>();
        // Values are keyed by their wire names, for example clientHost becomes "client_host". Each
        // value passes through parameterToString, and null optional arguments are left out
        // entirely.
        Map<String, String> params = new HashMap<String, String>();
        if (token != null) {
            params.put("token", client.parameterToString(token));
        }
        if (sv != null) {
            params.put("sv", client.parameterToString(sv));
        }

        if (mid1 != null) {
            params.put("mid1", client.parameterToString(mid1));
        }

        if (mid2 != null) {
            params.put("mid2", client.parameterToString(mid2));
        }

        if (mid3 != null) {
            params.put("mid3", client.parameterToString(mid3));
        }

        if (clientHost != null) {
            params.put("client_host", client.parameterToString(clientHost));
        }

        if (os != null) {
            params.put("os", client.parameterToString(os));
        }

        Map<String, Object> formParams = new HashMap<String, Object>();


        final String[] localVarAccepts = {"application/json"};
        final String localVarAccept = client.selectHeaderAccept(localVarAccepts);
        // If selectHeaderAccept returns null, no Accept entry is added. Content-Type is put
        // whatever selectHeaderContentType returns.
        if (localVarAccept != null) params.put("Accept", localVarAccept);

        final String[] localVarContentTypes = {
                "application/json"
        };
        final String localVarContentType = client.selectHeaderContentType(localVarContentTypes);
        params.put("Content-Type", localVarContentType);

        if (callback != null) {
            // Wraps each response body in ProgressResponseBody so the callback is told about
            // download progress.
            Interceptor responseInterceptor = new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Response originalResponse = chain.proceed(chain.request());
                    return originalResponse.newBuilder()
                            .body(new ProgressResponseBody(originalResponse.body(), callback))
                            .build();
                }
            };

            client.getHttpClient().networkInterceptors().add(responseInterceptor);
        }

        String[] localVarAuthNames = new String[]{};
        // pushToken is passed as the body argument, and progressListener is passed through to
        // buildCall.
        return client.buildCall("/PushToken", "PUT", pinHeaders, reportPinHeaders, pushToken, params, formParams, localVarAuthNames, progressListener);
    }

    public ApiResponse<Void> putPushTokenAsync(String token, String mid1, String mid2, String mid3, PushToken pushToken, String sv, final String clientHost, String os) throws HttpStatusException {

        // Both progress listeners are null on this path, so no response interceptor is added.
        Call call = prepareCall(token, mid1, mid2, mid3, pushToken, sv, clientHost, os, null, null);
        return client.execute(call);
    }
}
