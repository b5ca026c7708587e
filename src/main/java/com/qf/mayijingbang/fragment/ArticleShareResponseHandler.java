/*
 * Handles the reply to the article-save request sent from TitleClient's floating share button.
 * When the JSON reply has code "200", it loads the returned url into the fragment's web view.
 */
package com.qf.mayijingbang.fragment;

import com.qf.mayijingbang.network.ResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

class ArticleShareResponseHandler implements ResultCallback {
    final WebFragment.TitleClient client;

    ArticleShareResponseHandler(WebFragment.TitleClient titleClient) {
        client = titleClient;
    }

    @Override
    public void onSuccess(String result) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(result);
            // The code is compared as text. A missing key or a non-JSON reply throws
            // JSONException, which is only printed, so the page stays as it is.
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
