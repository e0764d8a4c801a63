/*
 * Binds a list of UrlModel rows to a RecyclerView, one row_urllist layout per item showing its
 * title, and reports title taps by position to an ItemClick listener. onCreateViewHolder inflates
 * a binding and wraps it in a UrlListHolder. onBindViewHolder passes the position to the holder's
 * set method. set reads the title from the adapter's list and installs a click listener that holds
 * that position.
 */
package com.torritix;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torritix.databinding.RowUrllistBinding;

import java.util.List;

public class UrlAdapter extends RecyclerView.Adapter<UrlAdapter.UrlListHolder> {

    private final Context context;
    private List<UrlModel> urlModelList;
    /**
     * Replaced by each call to onCreateViewHolder. Each holder keeps its own binding in its own
     * field.
     */
    private RowUrllistBinding mBinding;
    private ItemClick itemClick;

    public UrlAdapter(ItemClick itemClick, Context context, List<UrlModel> urlModelList) {
        this.context = context;
        this.itemClick = itemClick;
        // Stores the caller's list reference, so getItemCount and set read whatever that list
        // holds.
        this.urlModelList = urlModelList;
    }

    @Override
    public UrlListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mBinding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.row_urllist, parent, false);
        return new UrlListHolder(mBinding);
    }

    @Override
    public void onBindViewHolder(UrlListHolder holder, int position) {
        // Tags the row view with the same position that the click listener reports.
        holder.itemView.setTag(position);
        holder.set(position);
    }

    @Override
    public int getItemCount() {
        return urlModelList.size();
    }

    public interface ItemClick {
        void onNameClick(int position);
    }

    public class UrlListHolder extends RecyclerView.ViewHolder {
        private RowUrllistBinding mBinding;

        public UrlListHolder(RowUrllistBinding mBinding) {
            super(mBinding.getRoot());
            this.mBinding = mBinding;
        }

        private void set(final int position) {
            mBinding.title.setText(urlModelList.get(position).title);
            mBinding.title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("Tag", "Pos=" + position);
                    // Reports the position captured when this holder was last bound.
                    itemClick.onNameClick(position);
                }
            });
        }
    }
}
