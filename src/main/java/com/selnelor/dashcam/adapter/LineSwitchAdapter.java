/*
 * Lists the names from a DirectoryBean list in a RecyclerView, using the same row layout as
 * AlbumColumAdapter but always hiding the divider. Every click, including repeated clicks on the
 * same row, sends a message with what = LINE_CHANGE_CLICK and the row's name to the supplied
 * Handler. No selection state is kept. getData and getLastItem read the caller's list, and getData
 * creates an empty one if none was supplied.
 */
package com.selnelor.dashcam.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnelor.cameralib.struct.DirectoryBean;
import com.selnelor.dashcam.R;

import java.util.LinkedList;
import java.util.List;

public class LineSwitchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<DirectoryBean> data;
    private Handler uiHandler;
    /**
     * The receiving Handler tells this event apart by what = 28.
     */
    private final int LINE_CHANGE_CLICK = 28;

    public LineSwitchAdapter(Context context, Handler uiHandler, List<DirectoryBean> data) {
        /** 获取上下文Context */
        this.context = context;
        this.uiHandler = uiHandler;
        this.data = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_line_switch_list,null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ViewHolder temp = (ViewHolder) holder;
        View view = temp.itemView;
        view.setTag(temp);
        // The bean is captured for the click listener, so a click sends the name bound at that
        // time.
        final DirectoryBean directoryBean = data.get(position);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //传给主线程
                Message msg = uiHandler.obtainMessage();
                msg.what = LINE_CHANGE_CLICK;
                msg.obj = directoryBean.getName();
                uiHandler.sendMessage(msg);
            }
        });

        // Hidden on every row because this list shows no selection.
        temp.divider.setVisibility(View.GONE);
        temp.lineName.setText(directoryBean.getName());
    }

    @Override
    public int getItemCount() {
        // A null list counts as 0 rows.
        if(null != data) {
            return data.size();
        } else return 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView lineName, divider;

        public ViewHolder(View itemView) {
            super(itemView);
            lineName = itemView.findViewById(R.id.line_name);
            divider = itemView.findViewById(R.id.divider);
        }
    }

    public List<DirectoryBean> getData() {
        // Creates the list on first use so callers can add to it, and getItemCount then reads that
        // same list.
        if (null == data) {
            data = new LinkedList<DirectoryBean>();
        }
        return data;
    }

    public DirectoryBean getLastItem() {
        DirectoryBean lastItem = null;
        // Returns null for an empty list rather than throwing.
        if (getData().size() > 0) {
            lastItem = getData().get(getData().size() - 1);
        }
        return lastItem;
    }

}
