/*
 * Screen for the videos of one folder. onViewCreated builds the toolbar with a search view and the
 * list. loadVideos runs LoadVideosTask, which asks VideoLibrary for the folder's videos off the
 * main thread, keeps only direct children and hands them to the adapter on the main thread with
 * the current search applied again. A row tap pauses music, records history and opens
 * VPlayerActivity. The more button stores selectedIndex and opens VideoActionDialog, whose
 * callbacks show details, share, rename or delete that video. Rename and delete change the file
 * first, then the library, the adapter and the play-last preferences.
 */
package com.brasazo.play.videoplayer.music.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.adapter.VideoAdapter;
import com.brasazo.play.videoplayer.music.controls.PlaybackControls;
import com.brasazo.play.videoplayer.music.exoplayer.VPlayerActivity;
import com.brasazo.play.videoplayer.music.media.AppUtils;
import com.brasazo.play.videoplayer.music.media.DialogUtils;
import com.brasazo.play.videoplayer.music.media.FileUriUtil;
import com.brasazo.play.videoplayer.music.media.PlaybackQueue;
import com.brasazo.play.videoplayer.music.media.ToastUtils;
import com.brasazo.play.videoplayer.music.media.VideoLibrary;
import com.brasazo.play.videoplayer.music.model.VideoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the videos directly inside folderPath, without subfolders, and supports search, rename,
 * share and delete. selectedIndex is written by onMore and read by every VideoActionListener
 * callback, so those callbacks act on the row whose menu was opened last.
 */
public class FolderVideoListFragment extends Fragment implements VideoActionDialog.VideoActionListener {

    private VideoAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private View emptyView;
    /**
     * Position from the last onMore, used as an index into videos by the action callbacks after
     * the dialog closes.
     */
    private int selectedIndex;
    /**
     * Current search text, empty for none; it is applied again after every reload.
     */
    private String searchQuery = "";
    private SearchView searchView;

    /**
     * The list given to VideoAdapter; this fragment reads it by position and changes its contents
     * only through the adapter.
     */
    private List<VideoItem> videos;
    private String folderPath;
    private String folderName;

    /**
     * folderPath and folderName go in the arguments, so a recreated fragment has them too.
     */
    public static FolderVideoListFragment newInstance(String folderPath, String folderName) {
        FolderVideoListFragment fragment = new FolderVideoListFragment();
        Bundle args = new Bundle();
        args.putString("folder_path", folderPath);
        args.putString("folder_name", folderName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws when the fragment was made without newInstance's bundle.
        folderPath = requireArguments().getString("folder_path");
        folderName = requireArguments().getString("folder_name");
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set up the toolbar.
        setupToolbar(view);
        setupViews(view);
    }

    private void setupViews(View rootView) {

        FrameLayout frameLayout = rootView.findViewById(R.id.admob_banner);
        // Loads a banner ad into the banner frame with the banner_ad_id unit.
        com.bsoft.core.BannerAdLoader.create(requireContext(), frameLayout)
                .setAdUnitId(getString(R.string.banner_ad_id))
                .load();

        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        // Pulling to refresh starts a new load; onLoadFinished turns the spinner off.
        swipeRefresh.setOnRefreshListener(this::loadVideos);

        emptyView = rootView.findViewById(R.id.text_no_item);

        RecyclerView recyclerView = rootView.findViewById(R.id.rv_videos);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        videos = new ArrayList<>();
        adapter = new VideoAdapter(getContext(), videos);
        adapter.setActionListener(new VideoAdapter.VideoActionListener() {
            @Override
            public void onPlay(int position) {
                // The music service is paused unless it is already paused, so music and video do
                // not play at once.
                if (!PlaybackQueue.isPaused)
                    PlaybackControls.pause(getContext());

                // The playing type is written before the bounds check, so it changes even when no
                // video opens.
                AppUtils.getPreferences(getContext())
                        .edit().putInt("pref_playing_type", 0).apply();
                // A position outside videos opens nothing.
                if (position >= videos.size() || position < 0) return;
                VideoItem video = videos.get(position);
                // Records the played video's id in the history list.
                addToHistory(video.getId() + ",");
                // Only the name and path are passed, with no last_video_time, so the player starts
                // from the beginning.
                Intent intent = new Intent(requireActivity(), VPlayerActivity.class);
                intent.putExtra("video_name", video.getName());
                intent.putExtra("video_path", video.getPath());
                requireActivity().startActivity(intent);
            }

            @Override
            public void onMore(int position) {
                selectedIndex = position;
                // The dialog gets this fragment as its listener, and its choices come back as the
                // VideoActionListener callbacks below.
                VideoActionDialog.newInstance(FolderVideoListFragment.this)
                        .show(requireActivity().getSupportFragmentManager(), null);
            }
        });
        recyclerView.setAdapter(adapter);

        // The refresh spinner is shown before the first load, and onLoadFinished turns it off.
        swipeRefresh.setRefreshing(true);
        loadVideos();
    }

    /**
     * Keeps a comma-separated id list, newest first, with at most 20 entries. An id already
     * present is moved to the front: history "7,3,9," with "3," gives "3,7,9,".
     */
    private void addToHistory(String entry){
        SharedPreferences sharedPreferences = AppUtils.getPreferences(requireContext());
        String history = sharedPreferences.getString("pref_list_history_video", "");

        // With an empty history the new entry alone is stored.
        if (!"".equals(history)) {
            // The leading comma matches whole entries only, so "3," leaves "13," alone.
            entry += ("," + history).replace("," + entry, ",").substring(1);
        }
        // split drops the trailing empty piece, so the length counts ids. Past 20 entries, only
        // the first 20, which are the most recent, are kept.
        String[] ids = entry.split(",");
        // Trimming happens only at 21 or more ids, which is reached when a new id joins a full
        // list of 20.
        if (ids.length > 20) {
            entry = "";
            for (int i = 0; i < 20; i++) {
                entry += ids[i] + ",";
            }
        }

        // apply writes in the background, but later reads in this process already see the new
        // value.
        sharedPreferences.edit().putString("pref_list_history_video", entry).apply();
    }

    private void loadVideos() {
        // The thread pool executor lets this load run without waiting behind other AsyncTasks on
        // the default serial executor.
        new LoadVideosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setupToolbar(View rootView) {
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(folderName);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        toolbar.inflateMenu(R.menu.menu_list_video);
        MenuItem searchItem = toolbar.getMenu().findItem(R.id.action_search);
        // MenuItemCompat returns the item's action view, which is cast to the appcompat SearchView
        // the listeners below need.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting filters the same way as typing, so the list already follows the text
                // as it changes.
                filterVideos(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterVideos(newText);
                return true;
            }
        });
        searchView.setOnCloseListener(this::clearSearchQuery);
    }

    private void onNavigationClick(View view) {
        // Back first closes an open search; only when the search is closed does it pop this
        // fragment.
        if (!closeSearch())
            requireActivity().getSupportFragmentManager().popBackStack();
    }

    private boolean clearSearchQuery() {
        searchQuery = "";
        // Returning false lets SearchView carry out its default close after the stored query is
        // cleared.
        return false;
    }

    private void filterVideos(String query) {
        // The query is stored so onLoadFinished can reapply it after a reload.
        searchQuery = query;
        adapter.filter(query);
        // An empty result hides the list and shows the empty-state text instead.
        if (adapter.getItemCount() > 0) {
            swipeRefresh.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            swipeRefresh.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing focus when the screen comes back keeps the search field from holding focus.
        searchView.clearFocus();
    }

    @Override
    public void onDetailClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.action_details);

        VideoItem video = videos.get(selectedIndex);
        String detail = getString(R.string.title) + ": " + video.getName() + "\n";
        detail += getString(R.string.duration) + ": " + AppUtils.formatDuration(video.getDuration()) + "\n";
        detail += getString(R.string.path) + ": " + video.getPath();

        // Title, duration and path go on separate lines of one message.
        builder.setMessage(detail);
        builder.setPositiveButton(R.string.dialog_btn_ok, null);
        builder.show();
    }

    @Override
    public void onShareClicked() {
        VideoItem video = videos.get(selectedIndex);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        // The read grant lets the receiving app open the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The video is shared as the uri FileUriUtil builds for the file, and the read grant above
        // covers that uri.
        Uri uri = FileUriUtil.getUriForFile(getContext(), new File(video.getPath()));
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));
    }

    @Override
    public void onRenameClicked() {
        String name = videos.get(selectedIndex).getName();
        // The extension is stripped for editing, so "clip.mp4" becomes "clip". The index > 0 check
        // keeps a name whose only dot is its first character whole.
        int index = name.lastIndexOf(".");
        if (index > 0) {
            name = name.substring(0, index);
        }
        // The dialog opens with the name without its extension, and the entered text goes to
        // renameVideo.
        DialogUtils.showInputDialog(getContext(), getString(R.string.rename),
                name, getString(R.string.msg_video_title_empty),
                this::renameVideo);
    }

    private void renameVideo(String newName) {
        newName = newName.trim();
        // Because of the trim above, input made only of spaces is rejected too.
        if (TextUtils.isEmpty(newName)) {
            ToastUtils.showToast(getActivity(), R.string.msg_video_title_empty, Toast.LENGTH_SHORT);
            return;
        }
        renameFile(newName);
    }

    private void renameFile(String newName) {

        VideoItem video = videos.get(selectedIndex);
        String oldPath = video.getPath();

        // exts keeps the dot. For example, "/sdcard/Movies/a.mp4" renamed to "b" gives
        // "/sdcard/Movies/b.mp4".
        // A file name with no dot keeps no extension.
        int dot = oldPath.lastIndexOf(".");
        // The dot must come after the last slash, so a dot in a folder name, as in "/m/v.1/clip",
        // gives no extension.
        String exts = dot > oldPath.lastIndexOf("/") ? oldPath.substring(dot) : "";

        // The folder stays the same and only the file name changes.
        String renameFilePath = oldPath.substring(0, oldPath.lastIndexOf("/"))
                + "/" +newName + exts;

        // Check path exist
        for (VideoItem item : videos) {
            // The clash check is case-insensitive and covers only the videos listed in this
            // folder.
            if (renameFilePath.equalsIgnoreCase(item.getPath())) {
                ToastUtils.showToast(getActivity(), R.string.msg_file_path_exist, Toast.LENGTH_SHORT);
                return;
            }
        }

        File oldFile = new File(oldPath);
        File newFile = new File(renameFilePath);
        // Renaming
        if (oldFile.renameTo(newFile)) {
            // update video in library
            video.setName(newName + exts);
            video.setPath(renameFilePath);
            // The library is updated only after the file itself was renamed.
            VideoLibrary.updateVideo(requireContext(), video.getName(), video.getPath(), video.getId());
            // update video in ui and notify dataSet changed
            adapter.replaceAt(selectedIndex, video);
            adapter.notifyDataSetChanged();
            // update "Play last video" if it was the renamed video
            SharedPreferences sharedPreferences = AppUtils.getPreferences(requireContext());
            // Compared with the old path, because the stored path was saved before the rename.
            if (oldPath.equals(sharedPreferences.getString("last_video_path", ""))) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("last_video_path", renameFilePath);
                // The stored title has no extension, while the library name keeps it.
                editor.putString("last_video_title", newName);
                editor.apply();
            }

            ToastUtils.showToast(getActivity(), R.string.rename_video_success, Toast.LENGTH_SHORT);
        } else {
            ToastUtils.showToast(getActivity(), R.string.rename_video_fail, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onDeleteClicked() {
        new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.delete)
                .setMessage(R.string.msg_confirm_delete_video)
                .setPositiveButton(R.string.dialog_btn_ok, (dialog, which) -> confirmDelete(dialog, which))
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    private void confirmDelete(DialogInterface dialog, int which) {
        VideoItem video = videos.get(selectedIndex);
        boolean deleted = true;
        File file = new File(video.getPath());
        // Delete the file first, then remove it from the library
        if (file.exists()) {
            if (!file.delete()) {
                ToastUtils.showToast(getContext(), getString(R.string.msg_delete_video_failed), Toast.LENGTH_SHORT);
                deleted = false;
            }
        }
        if (deleted) {
            // The returned count is the number of library rows removed for this id.
            long rows = VideoLibrary.deleteVideo(getContext(), video.getId());
            // The list and the play-last flag change only when the library actually removed a row.
            if (rows > 0L) {
                adapter.remove(video);
                // Animates the removal of the row at the stored position.
                adapter.notifyItemRemoved(selectedIndex);

                SharedPreferences sharedPreferences = AppUtils.getPreferences(requireContext());
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (video.getPath().equals(sharedPreferences.getString("last_video_path", ""))) {
                    // Deleting the last played video turns off the play-last button.
                    editor.putBoolean("play_last_video", false);
                    editor.apply();
                }
                ToastUtils.showToast(getContext(), getString(R.string.msg_delete_video_success), Toast.LENGTH_SHORT);
            } else {
                ToastUtils.showToast(getContext(), getString(R.string.msg_delete_video_failed), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Returns true when an open search was closed, so the caller knows the back press has been
     * handled.
     */
    public boolean closeSearch() {
        if (searchView.isIconified()) {
            return false;
        }
        // Collapses the search view back to its icon.
        searchView.onActionViewCollapsed();
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * An inner class, so it can reach folderPath and the adapter, and it holds this fragment until
     * it finishes.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadVideosTask extends AsyncTask<Void, Void, List<VideoItem>> {
        @Override
        protected List<VideoItem> doInBackground(Void... params) {
            // Runs on a pool thread; the loop below keeps only the videos directly inside
            // folderPath.
            List<VideoItem> items = VideoLibrary.listVideosInFolder(getContext(), folderPath);
            List<VideoItem> children = new ArrayList<>();
            String childPath;
            for (VideoItem item : items) {
                // Only direct children are kept. With folderPath "/m/A", "/m/A/x.mp4" becomes
                // "x.mp4" and is added, while "/m/A/sub/y.mp4" becomes "sub/y.mp4" and is skipped.
                childPath = item.getPath().replace(folderPath + "/", "");
                if (!childPath.contains("/"))
                    children.add(item);
            }
            return children;
        }

        @Override
        protected void onPostExecute(List<VideoItem> result) {
            // onPostExecute runs on the main thread, so onLoadFinished can change the adapter and
            // the views.
            onLoadFinished(result);
        }

        protected void onLoadFinished(List<VideoItem> result) {
            // The adapter's lists change here on the main thread, never during a load.
            adapter.clearAll();
            for (VideoItem item : result) {
                adapter.add(item);
            }
            // Reapplying searchQuery keeps a running search in effect after a pull-to-refresh.
            adapter.filter(searchQuery);
            swipeRefresh.setRefreshing(false);
        }
    }
}
