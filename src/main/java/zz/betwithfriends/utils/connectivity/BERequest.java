/*
 * Wraps a Volley JSON request whose response is delivered as a raw String, not as parsed JSON. It
 * sends the given body, asks for JSON through the Accept header, and keeps a cache entry only for
 * GET responses.
 */
package zz.betwithfriends.utils.connectivity;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.util.HashMap;
import java.util.Map;

public class BERequest extends JsonRequest {
    int minutesUntilExpire;

    public BERequest(int method, String url, String requestBody, Response.Listener listener, Response.ErrorListener errorListener
            , int minutesUntilExpire) {
        super(method, url, requestBody, listener, errorListener);
        this.minutesUntilExpire = minutesUntilExpire;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Replaces any default headers, so Accept is the only header added here.
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        return headers;
    }

    @Override
    protected Response<?> parseNetworkResponse(NetworkResponse response) {
        if (response == null) {
            return null;
        }
        // Decoded with the platform's default charset, because no charset is passed.
        String parsed = new String(response.data);
        if (getMethod() != Method.GET) {
            Logger.e("--- BE Request ! DON'T CACHE !");
            // A null cache entry keeps Volley from storing the response.
            return Response.success(parsed, null);
        } else {
            Logger.w("--- BE Request ! Use Cache");
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        }
    }

    @Override
    public int compareTo(Object another) {
        // Delegates to Request's ordering, which ranks requests by priority and then by sequence
        // number.
        return super.compareTo((Request) another);
    }
}
