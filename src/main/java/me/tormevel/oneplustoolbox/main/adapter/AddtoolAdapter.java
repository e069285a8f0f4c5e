/*
 * Shows a list of tools from a JSON array in a RecyclerView, each row giving the tool's name, its
 * description and an icon chosen from that name. Binding a row stores its position as the row
 * view's tag. Two shared listeners read that tag back and pass taps and long presses to the
 * MyItemOnClickListener given through setMyItemOnClickListener, so that setter must run before the
 * first tap.
 */
package me.tormevel.oneplustoolbox.main.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.tormevel.oneplustoolbox.R;
import me.tormevel.oneplustoolbox.main.MyApplication;
import me.tormevel.oneplustoolbox.main.Utils;
import me.tormevel.oneplustoolbox.main.listener.MyItemOnClickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddtoolAdapter extends RecyclerView.Adapter<AddtoolAdapter.MyViewHolder> {
    /**
     * Each element is read as an object with string keys "name" and "info"; the constructor
     * replaces this empty default.
     */
    JSONArray data = new JSONArray();//数据集
    MyItemOnClickListener myItemOnClickListener;

    /**
     * itemView的Onclick监听
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the adapter position stored in onBindViewHolder, boxed as an Integer.
            myItemOnClickListener.onItemClickListener((Integer) view.getTag());
        }
    };

    /**
     * itemView的OnLongClick监听
     */
    View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            myItemOnClickListener.onItemLongClickListener((Integer) view.getTag());
            // Returning false leaves the long press unconsumed, so the view can still deliver a
            // normal click when the finger lifts.
            return false;
        }
    };


    /**
     * 构造函数
     *
     * @param jsonArray 数据集
     */
    public AddtoolAdapter(JSONArray jsonArray) {
        this.data = jsonArray;
    }

    @Override
    public AddtoolAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = View.inflate(MyApplication.getContext(), R.layout.item_add_tool_info, null);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(AddtoolAdapter.MyViewHolder holder, int position) {
        JSONObject jsonObject;
        try {
            // A missing key throws JSONException, which is only logged; every setter after the
            // failing line is skipped, so a recycled holder keeps what it showed before.
            jsonObject = data.getJSONObject(position);
            holder.tv_name.setText(jsonObject.getString("name"));
            holder.tv_info.setText(jsonObject.getString("info"));
            // The icon resource comes from the same "name" value that is shown in tv_name.
            holder.img_icon.setBackground(MyApplication.getContext().getDrawable(Utils.getIconId(jsonObject.getString("name"))));
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(onClickListener);
            holder.itemView.setOnLongClickListener(onLongClickListener);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return data.length();
    }

    /**
     * 设置子项的Onclick 和 OnlongClick监听
     *
     * @param myItemOnClickListener 监听器
     */
    public void setMyItemOnClickListener(MyItemOnClickListener myItemOnClickListener) {
        this.myItemOnClickListener = myItemOnClickListener;
    }

    /**
     * VIewHolder类
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tv_name;
        TextView tv_info;
        ImageView img_icon;

        public MyViewHolder(View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_info = itemView.findViewById(R.id.tv_info);
            img_icon = itemView.findViewById(R.id.img_icon);
        }
    }


}
