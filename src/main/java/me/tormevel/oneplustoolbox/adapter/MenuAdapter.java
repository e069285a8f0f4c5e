/*
 * Shows a JSONArray of menu entries in a RecyclerView, each row inflated from item_menu with only
 * a name and an icon chosen by that name. Binding tags each item view with its position. The
 * shared click and long-click listeners cast that tag back to int and forward it to the
 * MyItemOnClickListener, which has to be set through setMyItemOnClickListener before rows are
 * tapped.
 */
package me.tormevel.oneplustoolbox.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.tormevel.oneplustoolbox.main.MyApplication;
import me.tormevel.oneplustoolbox.R;
import me.tormevel.oneplustoolbox.listener.MyItemOnClickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MyViewHolder> {

    JSONArray data = new JSONArray();
    MyItemOnClickListener myItemOnClickListener;

    public MenuAdapter(JSONArray data) {
        this.data = data;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Using the application context with a null parent means the item layout's root layout
        // params are not applied against the RecyclerView.
        View view = View.inflate(MyApplication.getContext(), R.layout.item_menu, null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        try {
            JSONObject jsonObject = data.getJSONObject(position);
            holder.tv_name.setText(jsonObject.getString("name"));
            // Any name other than the single listed case gets the launcher mipmap as its icon.
            switch (jsonObject.getString("name")) {
                case "网速监控":
                    holder.img_icon.setBackground(MyApplication.getContext().getDrawable(R.drawable.ic_net_speed));
                    break;
                default:
                    holder.img_icon.setBackground(MyApplication.getContext().getDrawable(R.mipmap.ic_launcher));
                    break;
            }
            // Recycled holders get the new position written over the old tag on each bind.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(onClickListener);
            holder.itemView.setOnLongClickListener(onLongClickListener);
        } catch (JSONException e) {
            // A missing name key or non-object entry is only logged, leaving the row as it was
            // last bound.
            e.printStackTrace();
        }
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            myItemOnClickListener.onItemClickListener((int) v.getTag());
        }
    };
    View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            myItemOnClickListener.onItemLongClickListener((int) v.getTag());
            // Returning false does not consume the long press, so a normal click may follow it.
            return false;
        }
    };

    @Override
    public int getItemCount() {
        return data.length();
    }

    public void setMyItemOnClickListener(MyItemOnClickListener myItemOnClickListener) {
        this.myItemOnClickListener = myItemOnClickListener;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tv_name;
        ImageView img_icon;

        public MyViewHolder(View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_name);
            img_icon = itemView.findViewById(R.id.img_icon);
        }
    }
}
