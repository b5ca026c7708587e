// Stand-in for Matisse's picker screen (com.zhihu.matisse.ui.MatisseActivity), which is not served here:
// lists the device's media of the chosen types from MediaStore, draws thumbnails through the set
// ImageEngine, lets the user choose up to the limit (each item checked by the added Filters) or take a
// photo through the CaptureStrategy's FileProvider, and returns the chosen file paths.
package com.zhihu.matisse.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.qf.mayijingbang.R;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.SelectionCreator;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MatisseActivity extends Activity {

    private static final int REQUEST_CAPTURE = 24;

    private SelectionCreator spec;
    private final List<Item> items = new ArrayList<>();
    private final List<Item> selected = new ArrayList<>();
    private final ColorDrawable placeholder = new ColorDrawable(0xFFDDDDDD);
    private GridAdapter adapter;
    private TextView applyView;
    private File captureFile;
    private int cellSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        spec = SelectionCreator.current;
        if (spec == null) {
            finish();
            return;
        }
        if (spec.orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            setRequestedOrientation(spec.orientation);
        }
        setContentView(R.layout.matisse_activity);

        int width = getResources().getDisplayMetrics().widthPixels;
        int spanCount = spec.gridExpectedSize > 0 ? Math.max(1, width / spec.gridExpectedSize) : 3;
        cellSize = width / spanCount;
        GridView grid = findViewById(R.id.matisse_grid);
        grid.setNumColumns(spanCount);
        adapter = new GridAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> onItemClick(items.get(position)));

        applyView = findViewById(R.id.matisse_apply);
        applyView.setOnClickListener(v -> {
            ArrayList<String> paths = new ArrayList<>();
            for (Item item : selected) {
                paths.add(item.path);
            }
            finishWith(paths);
        });
        View captureView = findViewById(R.id.matisse_capture);
        if (spec.capture && spec.captureStrategy != null) {
            captureView.setVisibility(View.VISIBLE);
            captureView.setOnClickListener(v -> capture());
        }

        new Thread(() -> {
            List<Item> loaded = queryMedia();
            runOnUiThread(() -> {
                items.addAll(loaded);
                adapter.notifyDataSetChanged();
            });
        }).start();
    }

    private List<Item> queryMedia() {
        List<Item> result = new ArrayList<>();
        List<String> types = new ArrayList<>();
        StringBuilder in = new StringBuilder();
        for (MimeType type : spec.mimeTypes) {
            types.add(type.toString());
            in.append(in.length() == 0 ? "?" : ",?");
        }
        if (types.isEmpty()) {
            return result;
        }
        String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.DATA};
        // Matisse's loader also requires a size above zero, while this query has no such
        // condition, so empty files are listed too.
        try (Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"), projection,
                MediaStore.Files.FileColumns.MIME_TYPE + " IN (" + in + ")", types.toArray(new String[0]),
                MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String mimeType = cursor.getString(1);
                Uri base = mimeType.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                result.add(new Item(ContentUris.withAppendedId(base, id), mimeType, cursor.getLong(2),
                        cursor.getString(3)));
            }
        } catch (SecurityException e) {
            // Without the storage permission the grid stays empty; the camera still works.
        }
        return result;
    }

    private void onItemClick(Item item) {
        if (selected.remove(item)) {
            refresh();
            return;
        }
        boolean single = spec.maxSelectable == 1 && spec.maxImageSelectable == 0 && spec.maxVideoSelectable == 0;
        IncapableCause cause = single ? null : checkLimit(item);
        for (int i = 0; cause == null && i < spec.filters.size(); i++) {
            cause = spec.filters.get(i).filter(this, item);
        }
        if (cause != null) {
            IncapableCause.handleCause(this, cause);
            return;
        }
        if (single) {
            selected.clear();
        }
        selected.add(item);
        refresh();
    }

    private IncapableCause checkLimit(Item item) {
        if (spec.maxImageSelectable > 0 || spec.maxVideoSelectable > 0) {
            int max = item.isVideo() ? spec.maxVideoSelectable : spec.maxImageSelectable;
            int count = 0;
            for (Item chosen : selected) {
                if (chosen.isVideo() == item.isVideo()) {
                    count++;
                }
            }
            return count < max ? null : new IncapableCause(IncapableCause.TOAST,
                    "最多只能选择 " + max + (item.isVideo() ? " 个视频" : " 张图片"));
        }
        return selected.size() < spec.maxSelectable ? null
                : new IncapableCause(IncapableCause.TOAST, "最多只能选择 " + spec.maxSelectable + " 个文件");
    }

    private void refresh() {
        adapter.notifyDataSetChanged();
        applyView.setEnabled(!selected.isEmpty());
        applyView.setText(selected.isEmpty() ? "完成" : "完成(" + selected.size() + ")");
    }

    private void capture() {
        File dir = spec.captureStrategy.isPublic
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                : getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (dir == null || intent.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, "无法拍照", Toast.LENGTH_SHORT).show();
            return;
        }
        dir.mkdirs();
        captureFile = new File(dir, "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg");
        Uri uri = FileProvider.getUriForFile(this, spec.captureStrategy.authority, captureFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK && captureFile != null) {
            ArrayList<String> paths = new ArrayList<>();
            paths.add(captureFile.getAbsolutePath());
            finishWith(paths);
        }
    }

    private void finishWith(ArrayList<String> paths) {
        // Only the path list is returned, so Matisse.obtainResult finds no URI list here; Matisse
        // also puts the chosen content URIs under its selection extra.
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, paths));
        finish();
    }

    private class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Item getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.matisse_grid_item, parent, false);
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
            }
            Item item = items.get(position);
            ImageView thumb = view.findViewById(R.id.matisse_thumb);
            int resize = (int) (cellSize * spec.thumbnailScale);
            if (item.isGif()) {
                spec.imageEngine.loadGifThumbnail(MatisseActivity.this, resize, placeholder, thumb, item.getContentUri());
            } else {
                spec.imageEngine.loadThumbnail(MatisseActivity.this, resize, placeholder, thumb, item.getContentUri());
            }
            TextView check = view.findViewById(R.id.matisse_check);
            int index = selected.indexOf(item);
            check.setVisibility(index >= 0 ? View.VISIBLE : View.GONE);
            check.setText(spec.countable ? String.valueOf(index + 1) : "✓");
            return view;
        }
    }
}
