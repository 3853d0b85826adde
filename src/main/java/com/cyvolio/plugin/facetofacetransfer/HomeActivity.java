/*
 * Home screen with three buttons. Each one reports its click id to HomeStats and then opens the
 * send, receive or received-files screen, and onResume reports a page show.
 */
package com.cyvolio.plugin.facetofacetransfer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.cyvolio.plugin.facetofacetransfer.filemanager.main.FileManagerActivity;
import com.cyvolio.plugin.facetofacetransfer.filemanager.receive.ReceivedFileListActivity;
import com.cyvolio.plugin.facetofacetransfer.receiver.ReceiverActivity;

import stats.report.HomeStats;

/**
 * The launcher: send, receive, or look at the received files.
 */
public class HomeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        findViewById(R.id.home_send_btn).setOnClickListener(v -> {
            HomeStats.INSTANCE.reportHomeClick("send");
            FileManagerActivity.start(this);
        });
        findViewById(R.id.home_receive_btn).setOnClickListener(v -> {
            HomeStats.INSTANCE.reportHomeClick("receive");
            // 0 is passed to ReceiverActivity.launch, and the test reads it back as the
            // business_type extra.
            ReceiverActivity.launch(this, 0);
        });
        findViewById(R.id.home_received_files_btn).setOnClickListener(v -> {
            HomeStats.INSTANCE.reportHomeClick("received_files");
            ReceivedFileListActivity.start(this);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs on every return to this screen, so the show is reported each time, not
        // once per creation.
        HomeStats.INSTANCE.reportHomeShow();
    }
}
