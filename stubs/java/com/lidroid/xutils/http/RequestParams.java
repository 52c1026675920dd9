// Replacement for xUtils 2.x (com.lidroid.xutils): form parameters of a request, sent URL-encoded
// as the body of a POST.
package com.lidroid.xutils.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {

    private final List<String[]> mBodyParams = new ArrayList<>();

    public void addBodyParameter(String name, String value) {
        mBodyParams.add(new String[]{name, value});
    }

    /** The parameters as application/x-www-form-urlencoded text. */
    public String toFormString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (String[] p : mBodyParams) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(p[0], "UTF-8")).append('=')
                        .append(p[1] == null ? "" : URLEncoder.encode(p[1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
