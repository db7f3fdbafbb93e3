/*
 * Lists the names from a DirectoryBean list in a RecyclerView and marks the checked entry by
 * colouring its divider. A click on a row other than the remembered one moves the checked flag to
 * that row and sends the row's name to the supplied Handler. The adapter remembers the last
 * selected index in preClickPositon. It uses the caller's list directly, so changes to the flags
 * are visible to the caller. getData and getLastItem read the same list, and getData creates an
 * empty list when none was supplied.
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

public class AlbumColumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<DirectoryBean> data;
    private Handler uiHandler;
    /**
     * Index of the row currently marked checked. It starts at 0, so a click on row 0 before any
     * other click sends nothing.
     */
    private int preClickPositon = 0;

    public AlbumColumAdapter(Context context, Handler uiHandler, List<DirectoryBean> data) {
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
        final DirectoryBean directoryBean = data.get(position);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-clicking the current row does nothing. For example, with preClickPositon 0
                // and a click on row 3, row 0 is unchecked, row 3 is checked, 3 is stored and row
                // 3's name is sent. The rows are not redrawn here, so the divider colours change
                // only when the rows are bound again.
                if(preClickPositon != position) {
                    data.get(preClickPositon).setChecked(false);
                    data.get(position).setChecked(true);
                    preClickPositon = position;
                    //传给主线程
                    Message msg = uiHandler.obtainMessage();
                    // The receiving Handler tells this event apart by what = 12; obj carries the
                    // directory name.
                    msg.what = 12;
                    msg.obj = directoryBean.getName();
                    uiHandler.sendMessage(msg);
                }
            }
        });

        // The divider is shown on every row, and its colour alone marks the checked one.
        temp.divider.setVisibility(View.VISIBLE);
        if(directoryBean.isChecked()) {
            temp.divider.setBackgroundColor(context.getResources().getColor(R.color.download_delete_title));
        } else {
            temp.divider.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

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
