package com.fenbemex.activities;

import app.util.ViewTinter;
import app.util.WorkerThread;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiListView;
import com.lordalor.transfer.FileUploadTask;
import com.lordalor.transfer.TransferTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Link sharing: receives the files a key stands for from the transfer server, and sends the
 * files shared to this screen so that they can be received with the key the server gives them.
 * Each step is written to the log list, where a tap copies a line.
 */
public class LordaLorActivity extends FenbemexActivity {

  /** A file shared to this screen, described for the upload. */
  static final class SharedFile implements FileUploadTask.UploadSource {
    private final Uri uri;
    private String name;
    private long size = -1;
    private long modifiedTime;

    SharedFile(Context context, Uri uri) {
      this.uri = uri;
      if ("file".equals(uri.getScheme())) {
        File file = new File(uri.getPath());
        name = file.getName();
        size = file.length();
        modifiedTime = file.lastModified() / 1000;
        return;
      }
      try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
        if (cursor != null && cursor.moveToFirst()) {
          int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
          int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
          name = nameColumn >= 0 ? cursor.getString(nameColumn) : null;
          size = sizeColumn >= 0 && !cursor.isNull(sizeColumn) ? cursor.getLong(sizeColumn) : -1;
        }
      }
      if (name == null) {
        name = uri.getLastPathSegment();
      }
    }

    @Override
    public Uri getUri() {
      return uri;
    }

    @Override
    public String getName2() {
      return name;
    }

    @Override
    public long getSize() {
      return size;
    }

    /** Seconds since the epoch, as the server counts file times. */
    @Override
    public long getModifiedTime() {
      return modifiedTime;
    }
  }

  EditText keyEditText;
  View receiveButton;
  private View sendButton;
  private ArrayAdapter<String> logAdapter;
  private final List<Uri> sharedUris = new ArrayList<>();

  final AdapterView.OnItemClickListener itemClickListener = new SendItemClickListener(this);
  private final View.OnClickListener overflowClickListener = new LinkOverflowClickListener(this);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    super.setContentView(R.layout.page_link_sharing);
    super.setTitle(ResourceHelper.getText(R.string.link_sharing));

    setupToggle(false, overflowClickListener, R.string.exit);

    ImageView overflow = (ImageView) findViewById(R.id.overflow);
    overflow.setTag(ResourceHelper.getText(R.string.menu));
    ViewTinter.tint(overflow, Theme.getMainBarButton());
    overflow.setImageDrawable(Theme.getDrawableOrError(R.drawable.button_overflow_main));
    overflow.setScaleType(ImageView.ScaleType.CENTER);
    overflow.setOnClickListener(overflowClickListener);
    overflow.setOnLongClickListener(longClickListener);

    TextView title = (TextView) findViewById(R.id.title);
    title.setTypeface(Theme.titleFont);
    title.setTextColor(Theme.getColorOrBlack("TEXT_BAR_MAIN_PRIMARY"));
    title.setText(getTitle());

    keyEditText = (EditText) findViewById(R.id.key_input);
    receiveButton = findViewById(R.id.receive_button);
    receiveButton.setOnClickListener(new KeySendClickListener(this));
    sendButton = findViewById(R.id.send_button);
    sendButton.setOnClickListener(new SendClickListener(this));

    MiListView logList = (MiListView) findViewById(R.id.list);
    logAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
    logList.setAdapter(logAdapter);
    logList.setOnItemClickListener(new CopyTextItemClickListener(this));

    handleIntent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleIntent(intent);
  }

  /** Files shared to this screen become the ones the send button sends. */
  private void handleIntent(Intent intent) {
    sharedUris.clear();
    if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
      List<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      if (streams != null) {
        sharedUris.addAll(streams);
      }
    } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
      Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (stream != null) {
        sharedUris.add(stream);
      }
    }
    sendButton.setVisibility(sharedUris.isEmpty() ? View.GONE : View.VISIBLE);
  }

  final void appendLog(String line) {
    logAdapter.add(line);
  }

  final void toggle() {
    finish();
  }

  /** Sends the shared files; the key they can be received with appears in the log. */
  final void sendFiles() {
    List<SharedFile> files = new ArrayList<>();
    for (Uri uri : sharedUris) {
      files.add(new SharedFile(this, uri));
    }
    sendButton.setEnabled(false);
    appendLog("...");
    FileUploadTask task = new FileUploadTask(getApplicationContext(), files, TransferTask.TransferStrategy.UPLOAD);
    task.setListener(new LordaLorActivity$2(this));
    new WorkerThread(task).start();
  }

  final void onTaskFinished() {
    receiveButton.setEnabled(true);
    sendButton.setEnabled(true);
  }
}
