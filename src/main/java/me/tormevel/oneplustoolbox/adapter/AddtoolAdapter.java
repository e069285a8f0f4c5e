/*
 * Shows a JSONArray of tool entries in a RecyclerView, each row inflated from item_add_tool_info
 * with a name, a description and an icon chosen by name. onBindViewHolder stores the row position
 * as the item view's tag. The shared click and long-click listeners read that tag back and pass it
 * to the MyItemOnClickListener. That listener must be set through setMyItemOnClickListener before
 * any row is tapped, because the handlers call it directly.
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

public class AddtoolAdapter extends RecyclerView.Adapter<AddtoolAdapter.MyViewHolder> {

    JSONArray data = new JSONArray();
    MyItemOnClickListener myItemOnClickListener;

    public AddtoolAdapter(JSONArray data) {
        this.data = data;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the application context and a null parent means the root's layout params
        // in the item layout are not applied against the RecyclerView.
        View view = View.inflate(MyApplication.getContext(), R.layout.item_add_tool_info, null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        try {
            JSONObject jsonObject = data.getJSONObject(position);
            holder.tv_name.setText(jsonObject.getString("name"));
            holder.tv_info.setText(jsonObject.getString("info"));
            // Only the one name listed in the switch gets its own drawable; every other name falls
            // back to the launcher mipmap.
            switch (jsonObject.getString("name")) {
                case "网速监控":
                    holder.img_icon.setBackground(MyApplication.getContext().getDrawable(R.drawable.ic_net_speed));
                    break;
                default:
                    holder.img_icon.setBackground(MyApplication.getContext().getDrawable(R.mipmap.ic_launcher));
                    break;
            }
            // The position is boxed into the tag here and cast back to int in the listeners;
            // binding a recycled holder overwrites it with the new position.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(onClickListener);
            holder.itemView.setOnLongClickListener(onLongClickListener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Throws NullPointerException if no listener has been set yet.
            myItemOnClickListener.onItemClickListener((int) v.getTag());
        }
    };
    View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            myItemOnClickListener.onItemLongClickListener((int) v.getTag());
            // Returning false leaves the long press unconsumed, so the view may go on to deliver a
            // normal click as well.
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
