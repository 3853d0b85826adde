/*
 * Lets the user pick files to send. onCreate builds the candidate list minus the files already
 * transferred, hands it to a FileChooseAdapter shown in a RecyclerView, wires the buttons, then
 * shows the list or an empty view with a selection summary. The adapter holds the same fileItems
 * list, so select-all and per-item selection change the same ChooseItem objects that refreshViews
 * counts. Send passes the adapter's selected files to one of two screens, chosen by the business
 * type in the launching intent, and closes this one. The steps in onCreate must run in order,
 * since each needs what the one before created.
 */
package com.cyvolio.plugin.facetofacetransfer.sender;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.plugin.facetofacetransfer.common.BaseCommonActivity;
import com.cyvolio.plugin.facetofacetransfer.transfer.FileTransfer;
import com.cyvolio.thunder.commonui.widget.ErrorBlankView;

import app.text.FileSizeFormatter;
import app.text.ListUtils;
import app.util.DensityUtils;
import app.transfer.send.ui.FileChooseAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SenderChooseFileActivity extends BaseCommonActivity {
    public View cancelButton, sendButton;
    public TextView selectedTitle, totalSize, selectAllButton;
    public FileChooseAdapter adapter;
    public ArrayList<FileChooseAdapter.ChooseItem> fileItems;
    public RecyclerView recyclerView;
    public int businessType;
    public ErrorBlankView emptyView;
    public final void loadFileList(){
         // The list is created before any early return, so initViews always hands the adapter a
         // non-null list; with no intent the screen just shows the empty view.
         fileItems = new ArrayList<>();
         Intent data = getIntent();
         if(data == null){
             return;
         }
        // The Send button acts only on types 1 and 2; 1 is used when the extra is missing.
        businessType = data.getIntExtra("key_business_type", 1);

         List<FileTransfer> allFile = new ArrayList<>();
        allFile.add(new FileTransfer("/sdcard/1.mp4"));
        allFile.add(new FileTransfer("/sdcard/1.msi"));

         if(ListUtils.isEmpty(allFile)){
             return;
         }

        // These are the paths already sent, as put by start; the extra may be absent, which
        // hasSelect covers.
        ArrayList<FileTransfer> hadSelected = data.getParcelableArrayListExtra("key_had_transfer_file_list");

        boolean hasSelect = !ListUtils.isEmpty(hadSelected);

        // skip files that have already been transferred
        for (FileTransfer transferFile : allFile) {
            // Files match by path only. For example, candidates 1.mp4 and 1.msi with 1.mp4 already
            // sent leave one item, 1.msi. Every item starts unselected.
            if (hasSelect) {
                boolean hasSame = false;
                for (FileTransfer t : hadSelected) {
                    // TextUtils.equals allows null, so a null path matches only another null path.
                    if (TextUtils.equals(t.getFilePath(),transferFile.getFilePath())) {
                        hasSame = true;
                        break;
                    }
                }
                if (!hasSame) {
                    fileItems.add(new FileChooseAdapter.ChooseItem(transferFile, false));
                }
            } else {
                fileItems.add(new FileChooseAdapter.ChooseItem(transferFile, false));
            }
        }


    }

    /**
     * Switches between the list and the empty view. The count and total cover the selected files
     * only, as the adapter's do; every file starts unselected, so the summary starts at zero files
     * with Send disabled.
     */
    public final void refreshViews(){
        int select = 0;
        long totalSizeLong = 0;
        if(ListUtils.size(fileItems) > 0){
            for(FileChooseAdapter.ChooseItem chooseItem: fileItems){
                if(chooseItem.selected){
                    select++;
                    totalSizeLong += chooseItem.transfer.getFileLength();
                }
            }

            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            selectAllButton.setVisibility(View.VISIBLE);
        }else{
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setErrorType(0);
            // The empty view gets no action button, and select-all is hidden because there is
            // nothing to select.
            emptyView.setActionButton(null, null);

            selectAllButton.setVisibility(View.GONE);
        }

        updateSummary(select,totalSizeLong);
    }

    public final void bindListeners(){
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both targets receive the adapter's current selection. Any other business type
                // sends nothing, but finish still closes the screen.
                if (businessType == 1) {
                    SenderActivity.start(SenderChooseFileActivity.this,
                            adapter.getSelectedFiles());
                } else if (businessType == 2) {
                    SendFileActivity.launch(SenderChooseFileActivity.this,
                            adapter.getSelectedFiles(),null);
                }
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button toggles. When every item is selected it clears them all; otherwise,
                // including when only some are selected, it selects all.
                if(adapter.isAllSelected()){
                    //全选情况,改成取消选择
                    adapter.selectAll(false);
                    adapter.notifySelectionChanged();
                }else{
                    adapter.selectAll(true);
                    adapter.notifySelectionChanged();
                }
            }
        });
    }

    public final void initViews(){
        totalSize = findViewById(R.id.total_size);
        sendButton = findViewById(R.id.send_btn);
        cancelButton = findViewById(R.id.cancel_btn);
        selectAllButton = findViewById(R.id.select_all_btn);
        selectedTitle = findViewById(R.id.selected_title);
        // The adapter is given the list that loadFileList built, so loadFileList must run first.
        adapter = new FileChooseAdapter(this, fileItems);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Every item, the first included, gets a 12dp gap above it.
                outRect.top = DensityUtils.dp2px(SenderChooseFileActivity.this, 12);
            }
        });

        // The status_bar_fix view is sized to the status bar height, so content laid out full
        // screen by onCreate starts below the bar.
        setStatusBarPadding(findViewById(R.id.status_bar_fix));

        // refreshViews uses emptyView, and onCreate calls it after this.
        emptyView = findViewById(R.id.empty_view);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sender_choose_file);
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = window.getDecorView();
            // From Lollipop on, the layout extends under a transparent status bar;
            // setStatusBarPadding then fills that strip with its own background.
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        // Order matters: the adapter needs fileItems, the listeners need the views, and
        // refreshViews needs both the views and the list.
        loadFileList();
        initViews();
        bindListeners();
        refreshViews();
    }

    // reads the framework's status_bar_height dimension via reflection
    public final int getStatusBarHeight() {
        // The result stays 0 if the lookup throws, which leaves the status bar spacer with no
        // height.
        int result = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            // The field holds a resource id, which is then resolved to a pixel size for the
            // current display.
            int x = Integer.parseInt(field.get(obj).toString());
            result = getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return result;
    }

    public final void setStatusBarPadding(View contentView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // View.findViewById checks the view itself first, so passing the spacer itself, as
            // initViews does, still finds it.
            View statusBarFixView = contentView.findViewById(R.id.status_bar_fix);
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight());
            statusBarFixView.setLayoutParams(lp);
            statusBarFixView.setBackgroundResource(R
                    .drawable.sender_choose_file_status_bar_bg);
        }
    }

    public static void start(Activity context, ArrayList<FileTransfer> hasTransferFiles,
                             int businessType) {
        Intent intent = new Intent(context, SenderChooseFileActivity.class);
        // The keys must match those loadFileList reads. A null list is left out, and then every
        // candidate file is offered.
        if (hasTransferFiles != null) {
            intent.putParcelableArrayListExtra("key_had_transfer_file_list", hasTransferFiles);
        }
        intent.putExtra("key_business_type", businessType);
        context.startActivity(intent);
    }

    public void updateSummary(int selectedItemNum,long fileTotalSize){
        // The label reads "deselect all" when the selected count equals the list size, and "select
        // all" otherwise. With an empty list 0 equals 0, but the button is hidden then.
        selectAllButton.setText(selectedItemNum == ListUtils.size(fileItems) ? "取消全选" : "全选");
        // Send can be used only while at least one file is selected.
        sendButton.setEnabled(selectedItemNum > 0);
        selectedTitle.setText("已选择了" + selectedItemNum + "个文件");
        // The total is formatted with two decimals in the default units.
        totalSize.setText(selectedItemNum + "个文件，共" + FileSizeFormatter.formatSizeWithUnits(fileTotalSize,2, FileSizeFormatter.SizeCalculator.DEFAULT_UNITS));
    }
}
