/*
 * Handles the reply to the article-save request sent from PageClient's floating share button. When
 * the JSON reply has code "200", it loads the returned url into the fragment's web view.
 */
package com.qf.mayijingbang.fragment;

import com.qf.mayijingbang.network.ResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

class ShareResponseHandler implements ResultCallback {
    final WebFragment.PageClient client;

    ShareResponseHandler(WebFragment.PageClient pageClient) {
        client = pageClient;
    }

    @Override
    public void onSuccess(String result) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(result);
            // A non-"200" code is ignored. A missing "code" or "url" key throws JSONException,
            // which is only printed, so no navigation happens.
            if (jsonObject.getString("code").equals("200")) {
                String url = jsonObject.getString("url");
                client.getFragment().webView.loadUrl(url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(String errorMsg) {
    }
}
