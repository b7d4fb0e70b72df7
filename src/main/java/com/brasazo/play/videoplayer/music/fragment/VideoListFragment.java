/*
 * Loads a list of videos off the main thread with LoadVideosTask and shows it through
 * VideoAdapter, reapplying the current search text after each load. Tapping a video records it in
 * a comma-separated history preference, refreshes the affected list and starts VPlayerActivity
 * with the video's name and path. The more button opens VideoActionDialog, whose details, share,
 * rename and delete callbacks act on the stored position. Renames and deletes change the file on
 * disk before the library record and the adapter. They also keep the saved last-video preferences
 * in step and ask VideoTabsFragment, when it fills the content area, to refresh its tabs.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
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
 * Video list screen. listType picks the source: TAB_HISTORY is the history list, and TAB_VIDEO
 * is the only type whose scrolling clears the search focus. Every dialog action below works on
 * selectedPosition.
 */
public class VideoListFragment extends Fragment implements VideoActionDialog.VideoActionListener {

    private TextView emptyView;
    private RecyclerView recyclerView;
    private VideoAdapter videoAdapter;
    private int selectedPosition;  // The clicked position in video list
    private SwipeRefreshLayout swipeRefresh;

    private int listType = 0;  // Which video list is shown, TAB_HISTORY is the history list
    /**
     * Full loaded list owned by the fragment; it is refilled in LoadVideosTask.onPostExecute and
     * indexed by the dialog callbacks.
     */
    private List<VideoItem> videos;
    /**
     * Looked up once in onViewCreated; the scroll listener checks that it is a VideoTabsFragment
     * before each call.
     */
    private Fragment contentFragment;
    /**
     * Last text passed to filterVideos, empty until a search; every reload reapplies it.
     */
    private String filterText = "";

    /**
     * The type is stored under "list_type", which onCreate reads with requireArguments, so this
     * factory is the way to build the fragment.
     */
    public static VideoListFragment newInstance(int listType) {
        VideoListFragment fragment = new VideoListFragment();
        Bundle args = new Bundle();
        args.putInt("list_type", listType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listType = requireArguments().getInt("list_type");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_all_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyView = view.findViewById(R.id.text_no_item);
        if (listType == VideoTabsFragment.TAB_HISTORY) {
            // If the video list is history list, let user know there is no recent videos.
            emptyView.setText(R.string.msg_no_history);
        }

        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        // A pull-to-refresh starts a full reload.
        swipeRefresh.setOnRefreshListener(this::loadVideos);

        contentFragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.content_layout);

        recyclerView = view.findViewById(R.id.rv_videos);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (listType == VideoTabsFragment.TAB_VIDEO
                        && contentFragment instanceof VideoTabsFragment) {
                    ((VideoTabsFragment) contentFragment).clearSearchFocus();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Read on every scroll callback, so a change to play_last_video takes effect
                // without rebuilding the list.
                SharedPreferences preferences = AppUtils.getPreferences(requireContext());
                // The flag passed is true while the final video is off screen: with 10 videos and
                // item 6 last visible it passes true, and once item 9 shows it passes false.
                if (preferences.getBoolean("play_last_video", false)
                        && contentFragment instanceof VideoTabsFragment) {
                    ((VideoTabsFragment) contentFragment)
                            .updatePlayLastButton(layoutManager.findLastVisibleItemPosition() != videos.size() - 1);
                }
            }
        });

        videos = new ArrayList<>();
        videoAdapter = new VideoAdapter(getContext(), videos);
        videoAdapter.setActionListener(new VideoAdapter.VideoActionListener() {
            @Override
            public void onPlay(int position) {
                // Pauses playback unless PlaybackQueue reports it already paused, then saves
                // pref_playing_type as 0; both happen even when the position turns out to be out
                // of range.
                if (!PlaybackQueue.isPaused) {
                    PlaybackControls.pause(getContext());
                }

                AppUtils.getPreferences(getContext()).edit()
                        .putInt("pref_playing_type", 0)
                        .apply();

                // A position outside videos stops here, so no history entry is written and no
                // player starts.
                if (position >= videos.size() || position < 0) {
                    return;
                }

                // Clicked video data
                final VideoItem video = videos.get(position);
                // The trailing comma makes the id a whole entry that addToHistory can match.
                addToHistory(video.getId() + ",");  // Add this video to history list

                // The history tab reloads itself to show the new entry.
                if (listType == VideoTabsFragment.TAB_HISTORY) {
                    loadVideos();  // Reload history videos.
                } else {
                    // Let the tabs fragment refresh this list type.
                    Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.content_layout);
                    if (fragment instanceof VideoTabsFragment) {
                        ((VideoTabsFragment) fragment).refreshTab(listType);
                    }
                }

                Intent intent = new Intent(getActivity(), VPlayerActivity.class);
                intent.putExtra("video_name", video.getName());
                intent.putExtra("video_path", video.getPath());
                requireActivity().startActivity(intent);
            }

            @Override
            public void onMore(int position) {
                // Stored before the dialog opens, because the dialog callbacks carry no position.
                selectedPosition = position;
                VideoActionDialog.newInstance(VideoListFragment.this)
                        .show(requireActivity().getSupportFragmentManager(), null);
            }
        });
        recyclerView.setAdapter(videoAdapter);

        // Shows the spinner for the first load; LoadVideosTask.onPostExecute turns it off.
        swipeRefresh.setRefreshing(true);
        loadVideos();
    }

    /**
     * Keeps history as a comma-terminated id string, with the newest entry first and at most 20
     * entries. Example: stored "5,7,3," with entry "7," becomes ",5,7,3,", then ",7," is replaced
     * by ",", giving "5,3," after the leading comma is dropped, so the result is "7,5,3,".
     */
    private void addToHistory(String entry) {
        String newVideos = "";
        SharedPreferences preferences = AppUtils.getPreferences(requireContext());

        String oldVideos = preferences.getString(
                "pref_list_history_video", "");
        // With no history yet, the entry is stored alone, for example "7,".
        if (!"".equals(oldVideos)) {
            // Drop an earlier entry of this video, matching whole entries only
            entry += ("," + oldVideos).replace("," + entry, ",").substring(1);
        }

        // split drops the trailing empty piece, so "7,5,3," yields three ids. Beyond 20, only the
        // first 20 are kept, each rebuilt with its comma, which drops the oldest.
        String[] ids = entry.split(",");
        if (ids.length > 20) {
            for (int i = 0; i < 20; i++) {
                newVideos += ids[i] + ",";
            }
        } else {
            newVideos = entry;
        }
        preferences.edit().putString("pref_list_history_video",
                newVideos).apply();
    }

    /**
     * Each call starts a new task on the thread pool; if two run together, the one that finishes
     * last sets the list.
     */
    void loadVideos() {
        new LoadVideosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stores the text for later reloads, filters the adapter, then shows either the list scrolled
     * to the top or the empty view, depending on whether anything matched.
     */
    void filterVideos(String filter) {
        filterText = filter;
        videoAdapter.filter(filter);
        if (videoAdapter.getItemCount() > 0) {
            swipeRefresh.setVisibility(View.VISIBLE);
            recyclerView.scrollToPosition(0);
            emptyView.setVisibility(View.GONE);
        } else {
            // The whole swipe layout is hidden so only the empty message shows.
            swipeRefresh.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a three-line message: the title, the duration formatted by AppUtils.formatDuration,
     * and the full path.
     */
    @Override
    public void onDetailClicked() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                requireContext(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.action_details);
        final VideoItem video = videos.get(selectedPosition);
        builder.setMessage(getString(R.string.title) + ": " + video.getName() + "\n" +
                getString(R.string.duration) + ": " + AppUtils.formatDuration(video.getDuration()) + "\n" +
                getString(R.string.path) + ": " + video.getPath());
        builder.setPositiveButton(R.string.dialog_btn_ok, null);
        builder.show();
    }

    @Override
    public void onShareClicked() {
        VideoItem video = videos.get(selectedPosition);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("video/*");
        // The content Uri comes from FileUriUtil, and the read grant lets the app chosen in the
        // chooser open it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri contentUri = FileUriUtil.getUriForFile(getContext(), new File(video.getPath()));
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        startActivity(Intent.createChooser(intent, getString(R.string.share_to)));
    }

    @Override
    public void onRenameClicked() {
        String videoName = videos.get(selectedPosition).getName();
        // Strips the extension for the input field: "clip.final.mp4" shows as "clip.final". A name
        // whose only dot is at index 0, such as ".mp4", is kept whole, because the dot must be
        // past index 0.
        int dotPosition = videoName.lastIndexOf(".");
        if (dotPosition > 0) {
            videoName = videoName.substring(0, dotPosition);
        }
        // renameWithTitle receives the entered text; the empty-title message is also handed to the
        // dialog.
        DialogUtils.showInputDialog(getContext(), getString(R.string.rename), videoName,
                getString(R.string.msg_video_title_empty), this::renameWithTitle);
    }

    /**
     * Trims the input; a blank title shows a toast and renames nothing.
     */
    private void renameWithTitle(String newTitle) {
        newTitle = newTitle.trim();
        if (TextUtils.isEmpty(newTitle.trim())) {
            ToastUtils.showToast(getActivity(), R.string.msg_video_title_empty, Toast.LENGTH_SHORT);
            return;
        }
        performRename(newTitle);
    }

    private void performRename(String newTitle) {
        VideoItem video = videos.get(selectedPosition);
        String videoPath = video.getPath();
        // The folder and extension come from the old path. "/sdcard/Movies/clip.mp4" renamed to
        // "trip" becomes "/sdcard/Movies/trip.mp4".
        // A path whose file name has no dot has no extension.
        int dot = videoPath.lastIndexOf(".");
        String extension = dot > videoPath.lastIndexOf("/") ? videoPath.substring(dot) : "";
        String newPath = videoPath.substring(0, videoPath.lastIndexOf("/")) +
                "/" + newTitle + extension;
        // Any loaded video already at the new path, ignoring case, stops the rename. For example,
        // "/sdcard/Movies/Trip.MP4" blocks renaming clip.mp4 to "trip". The video itself is in the
        // list too, so keeping the same title is refused.
        for (VideoItem item : videos) {
            if (newPath.equalsIgnoreCase(item.getPath())) {
                ToastUtils.showToast(getActivity(), R.string.msg_file_path_exist, Toast.LENGTH_SHORT);
                return;
            }
        }

        File videoFile = new File(videoPath);
        // The file on disk is renamed first; the library record, the adapter and the preferences
        // change only if that succeeds.
        boolean renamed = videoFile.renameTo(new File(newPath));
        if (renamed) {
            // The stored name keeps the extension, for example "trip.mp4".
            video.setName(newTitle + extension);
            video.setPath(newPath);

            VideoLibrary.updateVideo(requireContext(), video.getName(), video.getPath(), video.getId());
            videoAdapter.replaceAt(selectedPosition, video);
            videoAdapter.notifyDataSetChanged();

            SharedPreferences preferences = AppUtils.getPreferences(requireContext());
            // If this was the last played video, its saved path follows the rename; the saved
            // title is the new title without the extension.
            if (videoPath.equals(preferences.getString("last_video_path", ""))) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("last_video_path", newPath);
                editor.putString("last_video_title", newTitle);
                editor.apply();
            }

            // Asks VideoTabsFragment, when it holds the content area, to refresh this list type.
            Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.content_layout);
            if (fragment instanceof VideoTabsFragment) {
                ((VideoTabsFragment) fragment).refreshTab(listType);
            }

            ToastUtils.showToast(getActivity(), R.string.rename_video_success, Toast.LENGTH_SHORT);

        } else {
            // On failure, nothing in the list or the library changes.
            ToastUtils.showToast(getActivity(), R.string.rename_video_fail, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onDeleteClicked() {
        // deleteVideo runs only on OK; Cancel just closes the dialog.
        new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.delete)
                .setMessage(R.string.msg_confirm_delete_video)
                .setPositiveButton(R.string.dialog_btn_ok, (dialog, which) -> deleteVideo(dialog, which))
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    private void deleteVideo(DialogInterface dialog, int which) {
        VideoItem video = videos.get(selectedPosition);
        boolean canDelete = true;
        File videoFile = new File(video.getPath());
        // A file already gone from disk counts as deletable, so only the library record is
        // removed. Failing to delete an existing file shows a toast and stops there.
        if (videoFile.exists()) {
            canDelete = videoFile.delete();
            if (!canDelete) {
                ToastUtils.showToast(getContext(), getString(R.string.msg_delete_video_failed),
                        Toast.LENGTH_SHORT);
            }
        }

        if (canDelete) {
            long result = VideoLibrary.deleteVideo(getContext(), video.getId());
            // The adapter and the tabs change only when VideoLibrary.deleteVideo returns a
            // positive value.
            if (result > 0) {
                videoAdapter.remove(video);
                videoAdapter.notifyItemRemoved(selectedPosition);

                // Reload relative videos
                Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.content_layout);
                boolean isTabsFragment = (fragment instanceof VideoTabsFragment);
                if (isTabsFragment) {
                    VideoTabsFragment tabsFragment = (VideoTabsFragment) fragment;
                    // Both the folders and this list type are refreshed.
                    tabsFragment.refreshFolders();
                    tabsFragment.refreshTab(listType);
                }

                SharedPreferences preferences = AppUtils.getPreferences(requireContext());
                String lastVideoPath = preferences.getString("last_video_path", "");
                // Deleting the last played video hides the play-last button and clears
                // play_last_video, so the scroll listener stops updating that button.
                if (video.getPath().equals(lastVideoPath)) {
                    if (isTabsFragment) {
                        ((VideoTabsFragment) fragment).hidePlayLastButton();
                    }
                    preferences.edit().putBoolean("play_last_video", false).apply();
                }

                ToastUtils.showToast(getContext(), getString(R.string.msg_delete_video_success),
                        Toast.LENGTH_SHORT);
            } else {
                ToastUtils.showToast(getContext(), getString(R.string.msg_delete_video_failed),
                        Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Non-static, so it reaches the fragment's views and fields. onPreExecute and onPostExecute
     * touch them on the main thread, while doInBackground only reads listType and the context.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadVideosTask extends AsyncTask<Void, Void, List<VideoItem>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The empty message is hidden during a load and shown again only if the result is
            // empty.
            emptyView.setVisibility(View.GONE);
        }

        @Override
        protected List<VideoItem> doInBackground(Void... params) {
            List<VideoItem> loadedVideos;
            // TAB_HISTORY loads history; every other type loads the full library.
            if (listType == VideoTabsFragment.TAB_HISTORY) {
                loadedVideos = VideoLibrary.listHistoryVideos(getContext());
            } else {
                loadedVideos = VideoLibrary.listVideos(getContext());
            }
            return loadedVideos;
        }

        @Override
        protected void onPostExecute(List<VideoItem> loadedVideos) {
            // The lists the adapter reads change here on the main thread, never during a load.
            videos.clear();
            videos.addAll(loadedVideos);
            // The adapter receives the loaded list and the saved search text is reapplied, so a
            // search stays in effect across reloads.
            videoAdapter.replaceVideos(loadedVideos);
            videoAdapter.filter(filterText);

            // Show message if there is no video
            if (videos.isEmpty()) {
                // Based on the full list, not on the filtered count.
                emptyView.setVisibility(View.VISIBLE);
            }

            // Reset view
            swipeRefresh.setRefreshing(false);
        }
    }
}
