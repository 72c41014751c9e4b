/*
 * Shows a media picker screen with a folder dropdown, a four-column grid of the chosen folder's
 * media and, in multi-select mode, a horizontal strip of picks. onCreate reads an AlbumConfig from
 * the intent, wires the listeners, then loads folders through
 * PhotoListActivityPermissionsDispatcher; loadData runs MediaLoader off the UI thread and hands
 * the folders back to the adapters on the UI thread. A pick ends either by returning a "medias"
 * list when forResult is set, or through empty protected hooks that a subclass can override.
 * Camera capture launches a system camera activity; on an OK return the new file is scanned and
 * the list reloaded, and the resumed and onResultBack flags keep onResume from reloading a second
 * time.
 */
package com.prilaren.album.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.album.R;
import com.prilaren.album.adapter.FoldersAdapter;
import com.prilaren.album.adapter.PhotosAdapter;
import com.prilaren.album.adapter.SelectedAdapter;
import com.prilaren.album.bean.AlbumConfig;
import com.prilaren.album.bean.GalleryMedia;
import com.prilaren.album.bean.MediaFolder;
import com.prilaren.album.bean.MediaType;
import com.prilaren.album.dialog.LoadingDialog;
import com.prilaren.album.util.AnimUtil;
import com.prilaren.album.util.FileUtil;
import com.prilaren.album.util.MediaLoader;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class PhotoListActivity extends AppCompatActivity {

    /**
     * Request code for camera capture; onActivityResult handles only this code.
     */
    private final static int CODE_REQUEST_CAMERA = 1;

    private AlbumConfig albumConfig;

    private TextView titleTv;
    private TextView doneTv;
    private LinearLayout folderPanelLl;
    private SmartRecyclerView foldersRv;
    private SmartRecyclerView photosRv;
    private SmartRecyclerView selectedRv;
    private LinearLayout cameraMenuLl;

    private FoldersAdapter foldersAdapter;
    private PhotosAdapter photosAdapter;
    private SelectedAdapter selectedAdapter;
    private LoadingDialog loadingDialog;

    /**
     * Name of the folder last picked; after each reload it goes to callSelectItem so the same
     * folder stays open. It is null before the first pick.
     */
    private String lastSelectFolder;
    /**
     * Set in onStop, so it is true once the activity has left the foreground; onResume then
     * reloads the list.
     */
    private boolean resumed = false;
    /**
     * Set when the camera returns OK; it makes loadData select the captured file and makes the
     * following onResume skip its own reload. onStop clears it.
     */
    private boolean onResultBack = false;
    private MediaLoader mediaLoader;

    /**
     * Blocks a second tap from finishing single-select twice; onSelectDealt resets it on each
     * onResume.
     */
    private boolean singleSelected = false;
    /**
     * Path of the file handed to the camera; it is scanned on return and then matched in the grid
     * by callSelectFirstItem.
     */
    private String cameraMediaPath;
    /**
     * Set on any OK camera return and exposed through isUsedCamera.
     */
    private boolean usedCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_list);
        getWindow().setBackgroundDrawable(null);

        // A missing extra falls back to the default config, so albumConfig is never null after
        // this.
        albumConfig = getIntent().getParcelableExtra("albumConfig");
        if (albumConfig == null) {
            albumConfig = AlbumConfig.getDefaultInstance();
        }

        // findViews must run first because initViews reads every view field it sets.
        findViews();
        initViews();
    }

    private void findViews(){
        titleTv = findViewById(R.id.tv_title);
        doneTv = findViewById(R.id.tv_done);
        folderPanelLl = findViewById(R.id.ll_folders_panel);
        foldersRv = findViewById(R.id.rv_folders);
        photosRv = findViewById(R.id.rv_photos);
        selectedRv = findViewById(R.id.rv_selected);
        cameraMenuLl = findViewById(R.id.ll_camera_menu);
    }

    private void initViews() {
        //初始化单选/多选模式
        doneTv.setVisibility(albumConfig.singleSelect ? View.GONE : View.VISIBLE);
        selectedRv.setVisibility(albumConfig.singleSelect ? View.GONE : View.VISIBLE);

        //初始化文件夹文件
        foldersAdapter = new FoldersAdapter();
        foldersRv.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        foldersRv.setHasFixedSize(true);
        ((DefaultItemAnimator) foldersRv.getItemAnimator()).setSupportsChangeAnimations(false);
        foldersRv.setAdapter(foldersAdapter);

        //初始化图片列表
        photosAdapter = new PhotosAdapter();
        // This is the starting camera cell setting; onSelectFolder later narrows it to the
        // adapter's first folder.
        photosAdapter.setShowCamera(albumConfig.useCamera);
        photosRv.setLayoutManager(new GridLayoutManager(this, 4));
        photosRv.setHasFixedSize(true);
        ((DefaultItemAnimator) photosRv.getItemAnimator()).setSupportsChangeAnimations(false);
        photosRv.setAdapter(photosAdapter);

        //初始化选择列表
        selectedAdapter = new SelectedAdapter();
        selectedRv.setLayoutManager(new SmoothLinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        selectedRv.setHasFixedSize(true);
        ((DefaultItemAnimator) selectedRv.getItemAnimator()).setSupportsChangeAnimations(false);
        selectedRv.setAdapter(selectedAdapter);

        //返回按钮
        findViewById(R.id.iv_back).setOnClickListener((v) -> finish());

        // Listeners are wired before the load starts, so the folder listener is in place when data
        // arrives.
        onClickFolderButton();
        onSelectFolder();

        onSelectPhoto();
        onDeleteSelectPhoto();

        onClickDone();

        onClickFoldersPanel();
        onClickCameraMenu();

        //权限检测,加载加载数据
        PhotoListActivityPermissionsDispatcher.loadDataWithPermissionCheck(this);
    }

    /**
     * Called from initViews, from onResume and after a camera scan. The MediaLoader is made once
     * and reused, and the dialog shown here is dismissed on the UI thread when the result is
     * posted.
     */
    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    void loadData() {
        showLoadingDialog();
        if (mediaLoader==null){
            mediaLoader = new MediaLoader();
            mediaLoader.setAllFolderName(getString(R.string.album_all));
        }

        // loaderRunOn runs the load on a background thread unless a subclass overrides it.
        // That is why the result is passed through runOnUiThread.
        loaderRunOn(() -> {
            // loadSyn blocks this thread until all folders of the configured media type are read.
            List<MediaFolder> folders = mediaLoader.loadSyn(this, albumConfig.mediaType);

            // If the activity is closing, nothing is posted; onDestroy then dismisses the dialog.
            if(isDestroyed() || isFinishing()){
                return;
            }

            runOnUiThread(() -> {
                if (foldersAdapter != null) {
                    // A selected title makes the next changeFolderListVisibility call take its
                    // hide branch, so a selection fired by callSelectItem closes the panel.
                    titleTv.setSelected(true);
                    foldersAdapter.setData(folders);
                    foldersAdapter.callSelectItem(lastSelectFolder);
                    if(onResultBack){
                        // post waits until the grid has laid out the new data, then selects the
                        // captured file by its path.
                        photosRv.post(() -> photosAdapter.callSelectFirstItem(cameraMediaPath));
                    }
                }
                dismissLoadingDialog();
            });
        });
    }

    /**
     * Hook for choosing where the load runs; by default it runs on a new background thread.
     */
    protected void loaderRunOn(Runnable runnable){
        // Each call starts its own thread, so a reload that begins while another is running runs
        // alongside it.
        new Thread(runnable).start();
    }

    private void onClickFolderButton() {
        titleTv.setOnClickListener(v -> changeFolderListVisibility(true));
    }

    /**
     * The title's selected state is the panel's open flag. Hiding slides the list up by its own
     * height and hides the panel when the animation ends; showing makes the panel visible first,
     * then slides the list from minus its height down to zero. With animate false, only the
     * visibility changes.
     */
    private void changeFolderListVisibility(boolean animate) {
        if (titleTv.isSelected()) {
            titleTv.setSelected(false);
            if (animate) {
                AnimUtil.move(foldersRv, 0, -foldersRv.getHeight(), new AnimUtil.AnimationListener() {
                    @Override
                    public void onEnd() {
                        foldersRv.clearAnimation();
                        folderPanelLl.setVisibility(View.GONE);
                    }
                });
            } else {
                folderPanelLl.setVisibility(View.GONE);
            }
        } else {
            titleTv.setSelected(true);
            folderPanelLl.setVisibility(View.VISIBLE);
            if (animate) {
                AnimUtil.move(foldersRv, -foldersRv.getHeight(), 0);
            }
        }
    }

    private void onSelectFolder() {
        // The adapter's dealt flag is passed on as the animate flag.
        foldersAdapter.setSelectListener((pos, folder, dealt) -> {
            changeFolderListVisibility(dealt);

            lastSelectFolder = folder.getName();
            titleTv.setText(folder.getName());
            // The camera cell appears only in the adapter's first folder, and only when the config
            // enables the camera.
            photosAdapter.setShowCamera(albumConfig.useCamera && foldersAdapter.isFirstItem(folder));
            photosAdapter.setData(folder.getImages());
        });
    }

    private void onClickFoldersPanel() {
        folderPanelLl.setOnClickListener(v -> changeFolderListVisibility(true));
    }

    private void onSelectPhoto() {
        photosAdapter.setSelectListener(new PhotosAdapter.PhotoSelectListener() {
            @Override
            public void onSelected(int pos, GalleryMedia photo) {
                // In single-select the first tap finishes; later taps fall through both checks and
                // do nothing until singleSelected is reset.
                if (albumConfig.singleSelect && !singleSelected) {
                    singleSelected = true;
                    singleSelectFinish(photo);
                    return;
                }

                if (!albumConfig.singleSelect) {
                    // For example, with maxSelectPhoto 9 and 9 picks, 9 <= 9 holds, so nothing is
                    // added and onMultiSelectBeyond runs.
                    if (albumConfig.maxSelectPhoto <= selectedAdapter.getItemCount()) {
                        onMultiSelectBeyond();
                    } else {
                        selectedAdapter.addData(photo);
                        // The new pick is appended, so its index is count minus one.
                        selectedRv.smoothScrollToPosition(selectedAdapter.getItemCount() - 1);
                    }
                }
            }

            @Override
            public void onClickCamera() {
                // Uses the configured media type; IMAGE_AND_VIDEO opens the camera menu instead of
                // a camera.
                PhotoListActivityPermissionsDispatcher.takePhotoWithPermissionCheck(PhotoListActivity.this, albumConfig.mediaType);
            }
        });
    }

    private void onDeleteSelectPhoto() {
        // Tapping a pick in the strip removes it at that position.
        selectedAdapter.setClickListener((pos, photo) -> selectedAdapter.removeData(pos));
    }

    private void onClickDone() {
        doneTv.setOnClickListener(v -> multiSelectFinish(selectedAdapter.getNotEmptyData()));
    }

    /**
     * With forResult the single pick goes back as a one-element list; otherwise the subclass hook
     * gets it.
     */
    private void singleSelectFinish(GalleryMedia media) {
        if (albumConfig.forResult) {
            ArrayList<GalleryMedia> medias = new ArrayList<>();
            medias.add(media);
            onResult(medias);
        } else {
            onSingleSelectFinish(media);
        }
    }

    private void multiSelectFinish(ArrayList<GalleryMedia> medias) {
        if (albumConfig.forResult) {
            onResult(medias);
        } else {
            onMultiSelectFinish(medias);
        }
    }

    /**
     * The caller reads the picks from the "medias" extra; finish closes the picker right after.
     */
    private void onResult(ArrayList<GalleryMedia> medias) {
        Intent data = new Intent();
        data.putParcelableArrayListExtra("medias", medias);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Empty by default; a subclass overrides it to react when the limit is reached.
     */
    protected void onMultiSelectBeyond() {
        //do nothing
    }

    protected void onSingleSelectFinish(GalleryMedia media) {
        //do nothing
    }

    protected void onMultiSelectFinish(ArrayList<GalleryMedia> medias) {
        //do nothing
    }

    /**
     * Runs on each onResume; a subclass can also call it to allow another single pick without
     * leaving the screen.
     */
    protected void onSelectDealt(){
        singleSelected = false;
    }

    public boolean isUsedCamera(){
        return usedCamera;
    }

    private void changeCameraMenuVisibility(boolean show) {
        cameraMenuLl.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void onClickCameraMenu(){
        findViewById(R.id.tv_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoListActivityPermissionsDispatcher.takePhotoWithPermissionCheck(PhotoListActivity.this, MediaType.IMAGE);
            }
        });
        findViewById(R.id.tv_record_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoListActivityPermissionsDispatcher.takePhotoWithPermissionCheck(PhotoListActivity.this, MediaType.VIDEO);
            }
        });
        findViewById(R.id.tv_menu_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCameraMenuVisibility(false);
            }
        });
        cameraMenuLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCameraMenuVisibility(false);
            }
        });
    }

    /**
     * A null type does nothing. IMAGE or VIDEO opens the camera and hides the menu;
     * IMAGE_AND_VIDEO shows the menu, whose buttons call back here with IMAGE or VIDEO.
     */
    @NeedsPermission(value = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    void takePhoto(MediaType mediaType) {
        if (mediaType==null){
            return;
        }

        switch (mediaType) {
            case IMAGE:
            case VIDEO:
                openCamera(mediaType);
                changeCameraMenuVisibility(false);
                break;
            case IMAGE_AND_VIDEO:
                changeCameraMenuVisibility(true);
                break;
        }
    }

    /**
     * Any type other than IMAGE uses the video capture action. It finds a system camera, creates
     * the target file, turns it into a Uri and launches with EXTRA_OUTPUT so the camera writes
     * into that file; each failed step shows a toast and returns before launching.
     */
    public void openCamera(MediaType type) {
        String actionType;
        if (type==MediaType.IMAGE){
            actionType = MediaStore.ACTION_IMAGE_CAPTURE;
        }else {
            actionType = MediaStore.ACTION_VIDEO_CAPTURE;
        }

        //选择系统相机
        ComponentName component=findSystemCamera(actionType);
        if (component == null) {
            Toast.makeText(this, getString(R.string.album_camera_not_found), Toast.LENGTH_SHORT).show();
            return;
        }

        File destFile = null;
        if (type==MediaType.IMAGE){
            destFile = FileUtil.createAlbumJPG();
        }else if (type==MediaType.VIDEO){
            destFile = FileUtil.createAlbumMP4();
        }

        Uri uri = FileUtil.parUri(this, destFile);
        if (uri == null) {
            Toast.makeText(this, getString(R.string.album_file_create_fail), Toast.LENGTH_SHORT).show();
            return;
        }


        Intent intent=new Intent(actionType);
        intent.setComponent(component);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
        startActivityForResult(intent, CODE_REQUEST_CAMERA);

        // onActivityResult reads this path when the camera returns.
        cameraMediaPath = destFile.getPath();
    }

    /**
     * Returns the first activity that handles the action and belongs to a FLAG_SYSTEM app, or null
     * when none does, so cameras from other installed apps are never chosen.
     */
    private ComponentName findSystemCamera(String actionType){
        //如果是intent,选择自带拍照
        Intent intent =new Intent(actionType);
        PackageManager packageManager=getPackageManager();
        List<ResolveInfo> resolveInfos=packageManager.queryIntentActivities(intent,0);
        if (resolveInfos!=null&&resolveInfos.size()>0){
            for (ResolveInfo resolveInfo:resolveInfos){
                if ((resolveInfo.activityInfo.applicationInfo.flags& ApplicationInfo.FLAG_SYSTEM)!=0){
                    /*指定包名 & 类名*/
                    String packageName=resolveInfo.activityInfo.packageName;
                    String className=resolveInfo.activityInfo.name;
                    Intent captureIntent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    captureIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    ComponentName component=new ComponentName(packageName,className);
                    return component;
                }
            }
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed capture leaves every flag unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case CODE_REQUEST_CAMERA:
                // onActivityResult runs before the following onResume, so setting this here makes
                // that onResume skip its reload; the load after the scan selects the new file
                // instead.
                onResultBack = true;
                usedCamera = true;
                //刷新拍摄的数据
                FileUtil.scanPath(this, cameraMediaPath, () -> {
                    if(isDestroyed() || isFinishing()){
                        return;
                    }

                    // The reload is posted to the UI thread, and it is skipped if the activity is
                    // closing.
                    runOnUiThread(() -> {
                        PhotoListActivityPermissionsDispatcher.loadDataWithPermissionCheck(this);
                    });
                });

                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Grants resume the pending load or capture through the dispatcher.
        PhotoListActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * The dialog is made once and reused for every load.
     */
    protected void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    protected void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }


    @Override
    protected  void onResume(){
        super.onResume();

        //重置单选状态
        onSelectDealt();

        //手机虚拟导航栏隐藏
        if (Build.VERSION.SDK_INT >= 19) {
            // Hides the navigation bar; sticky immersive mode lets a swipe bring it back only
            // briefly.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        //重新回到前台且不是拍照返回时,重新加载图片列表
        if (resumed && !onResultBack) {
            // The first onResume is skipped because resumed is still false and initViews has
            // already started a load.
            PhotoListActivityPermissionsDispatcher.loadDataWithPermissionCheck(this);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            release();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // For example, launching the camera stops this activity, so resumed becomes true and
        // onResultBack false; an OK return sets onResultBack again before onResume, while a cancel
        // lets onResume reload.
        resumed = true;
        onResultBack = false;
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy so its window does not outlive the
        // activity.
        dismissLoadingDialog();
        release();
        super.onDestroy();
    }

    private void release() {
    }






}
