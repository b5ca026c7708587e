/*
 * Turns the chat's extras into the image_urls and image_index extras on the same intent before
 * super.onCreate runs.
 */
package com.qf.mayijingbang.activity;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Chat's image browser: the gallery of ShowImageViewActivity over the chat's images (pathList), opened at
 * the tapped one (msgId, found in the parallel idList).
 */
public class BrowserImageActivity extends ShowImageViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        ArrayList<String> idList = intent.getStringArrayListExtra("idList");
        intent.putStringArrayListExtra("image_urls", intent.getStringArrayListExtra("pathList"));
        // indexOf gives -1 when msgId is not in idList, which max turns into 0. For example, a
        // msgId that is third in idList gives index 2.
        intent.putExtra("image_index", idList == null ? 0 : Math.max(0, idList.indexOf(intent.getStringExtra("msgId"))));
        super.onCreate(savedInstanceState);
    }
}
