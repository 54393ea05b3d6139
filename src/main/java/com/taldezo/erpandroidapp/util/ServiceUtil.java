package com.taldezo.erpandroidapp.util;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the requests of the school's services: the request object goes as a JSON POST to the
 * service's URL, with the user's token in the AuthToken header.
 */
public class ServiceUtil {
    private static final String SERVICE_URL = "https://service.example:8443/app/service/";
    private static final String ADMIN_SERVICE_URL = "https://service.example:8443/admin/service/";

    public static StringRequest getStringRequest(String service, Response.Listener<String> listener,
                                                 Response.ErrorListener errorListener, EdoServiceRequest request) {
        return jsonPost(SERVICE_URL + service, listener, errorListener, request);
    }

    public static StringRequest getAdminStringRequest(String service, Response.Listener<String> listener,
                                                      Response.ErrorListener errorListener, EdoServiceRequest request) {
        return jsonPost(ADMIN_SERVICE_URL + service, listener, errorListener, request);
    }

    private static StringRequest jsonPost(String url, Response.Listener<String> listener,
                                          Response.ErrorListener errorListener, final EdoServiceRequest request) {
        return new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                return Utils.convertToJson(request).getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                String token = request.getStudent() != null && request.getStudent().getToken() != null
                        ? request.getStudent().getToken() : request.getToken();
                if (token != null) {
                    headers.put("AuthToken", token);
                }
                return headers;
            }
        };
    }

    public static Response.ErrorListener createMyReqErrorListener(final ProgressBar progressBar, final Context context) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                Utils.createToast(context, "Could not reach the server. Please try again.");
            }
        };
    }

    public static boolean isResponseOk(EdoServiceResponse response) {
        return response != null && response.getStatus() != null && response.getStatus().getStatusCode() != null
                && response.getStatus().getStatusCode() == 200;
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return Utils.convertJson(type, json);
    }
}
