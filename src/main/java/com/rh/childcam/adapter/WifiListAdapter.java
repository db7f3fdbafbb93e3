/*
 * Shows a scanned Wi-Fi list with one row per ScanResult, each row a TextView holding the
 * network's SSID. Rows are inflated once and reused through a ViewHolder kept in the view's tag.
 * The list is held by reference, so changes to the caller's list appear after
 * notifyDataSetChanged.
 */
package com.rh.childcam.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selnelor.dashcam.R;

import java.util.List;

public class WifiListAdapter extends BaseAdapter {
    private Context mContext;
    List<ScanResult> wifiList;

    public WifiListAdapter(Context mContext, List<ScanResult> listResult) {
        this.mContext = mContext;
        this.wifiList = listResult;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, which also keeps getView from being called with no list.
        if (wifiList == null) {
            return 0;
        } else {
            return wifiList.size();
        }

    }

    @Override
    public Object getItem(int position) {
        if (wifiList == null) {
            return null;
        } else {
            return wifiList.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are stable only while the list order is.
        return position;
    }

    class ViewHolder {
        TextView tvWifiName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder = null;
        // A recycled row already carries its ViewHolder, so findViewById runs once per inflated
        // row.
        if (convertView == null) {
            mHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_item_wifi, null);
            mHolder.tvWifiName = convertView.findViewById(R.id.tvWifiName);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        ScanResult result = wifiList.get(position);
        mHolder.tvWifiName.setText(result.SSID);
        return convertView;
    }
}
