/*
 * Base for list screens that load data in the background and offer the shared queue actions.
 * onViewCreated calls initViews, creates items and starts a RefreshTask, which runs showLoading,
 * then loadData on a worker thread, then updateViews; refresh reruns that cycle. The shuffle,
 * playNext and addToQueue callbacks each start a ProgressLoadTask with an action code. That task's
 * runAction fills items off the main thread, and then handleAction either plays next or queues the
 * items through MediaStoreQuery, or for shuffle hands off to the subclass's onActionComplete.
 * Subclasses supply the six abstract steps and the other ActionListener callbacks.
 */
package com.brasazo.play.videoplayer.music.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brasazo.play.videoplayer.music.R;
import com.brasazo.play.videoplayer.music.media.MediaStoreQuery;
import com.brasazo.play.videoplayer.music.model.Song;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class ListBaseFragment extends Fragment
        implements ActionDialogFragment.ActionListener {

    /**
     * Songs an action works on: runAction fills it on a worker thread, and handleAction reads it
     * on the main thread once the task ends.
     */
    protected List<Song> items;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_base, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews must run first because executeOnExecutor calls onPreExecute, and so
        // showLoading, at once on this thread.
        initViews(view);
        items = new ArrayList<>();
        new RefreshTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Maps the code a task was started with back to an action; an unknown code does nothing.
     */
    private void handleAction(int actionType) {
        switch (actionType) {
            case 4097: // play next
                MediaStoreQuery.playNext(getActivity(), items);
                break;
            case 4098: // add to queue
                MediaStoreQuery.addToQueue(getActivity(), items);
                break;
            case 4105: // shuffle
                onActionComplete();
                break;
            default:
                break;
        }
    }

    @Override
    public void shuffle() {
        // Each callback only picks its code; all the work happens in ProgressLoadTask.
        new ProgressLoadTask(this, 4105).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void playNext() {
        new ProgressLoadTask(this, 4097).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void addToQueue() {
        new ProgressLoadTask(this, 4098).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Call order: initViews on the main thread; for a refresh, showLoading, then loadData on a
     * worker thread, then updateViews; for an action, runAction on a worker thread, then
     * onActionComplete for shuffle.
     */
    protected abstract void initViews(View root);
    protected abstract void onActionComplete();
    protected abstract void runAction();
    protected abstract void showLoading();
    protected abstract void loadData();
    protected abstract void updateViews();

    /**
     * Starts a fresh RefreshTask, which runs the same showLoading, loadData and updateViews cycle
     * as onViewCreated.
     */
    public void refresh() {
        new RefreshTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows a waiting dialog, runs runAction in the background, then calls handleAction with the
     * stored code. The weak reference lets the fragment be collected mid-task, and each step skips
     * its work once the fragment is gone; the last step also once it is no longer added.
     */
    private static class ProgressLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Code handed to handleAction when the task ends.
         */
        int actionCode;
        WeakReference<ListBaseFragment> fragmentRef;
        /**
         * Created in onPreExecute only if the fragment still exists at that point.
         */
        ProgressDialog progressDialog;

        ProgressLoadTask(ListBaseFragment fragment, int actionCode) {
            this.actionCode = actionCode;
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (fragmentRef.get() != null) {
                progressDialog = new ProgressDialog(fragmentRef.get().getActivity());
                progressDialog.setMessage(fragmentRef.get().getString(R.string.dialog_waiting));
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (fragmentRef.get() != null) {
                fragmentRef.get().runAction();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A fragment no longer added went with its activity (a rotation, say), and the dialog's
            // window with it; neither is touched then.
            boolean added = fragmentRef.get() != null && fragmentRef.get().isAdded();
            if (progressDialog.isShowing() && added) {
                progressDialog.dismiss();
            }
            if (added) {
                fragmentRef.get().handleAction(actionCode);
            }
        }
    }

    /**
     * Runs the refresh cycle behind the same kind of weak reference as ProgressLoadTask, but
     * onPostExecute checks only that the fragment still exists, not that it is added.
     */
    private static class RefreshTask extends AsyncTask<Void, Void, Void> {
        WeakReference<ListBaseFragment> fragmentRef;

        RefreshTask(ListBaseFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            if (fragmentRef.get() != null) {
                // Runs on the main thread before the background step.
                fragmentRef.get().showLoading();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (fragmentRef.get() != null) {
                fragmentRef.get().loadData();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (fragmentRef.get() != null) {
                fragmentRef.get().updateViews();
            }
        }
    }
}
