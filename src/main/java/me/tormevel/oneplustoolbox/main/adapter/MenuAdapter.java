/*
 * Feeds a JSON array of tools into the home toolbar's RecyclerView, binding each object's "name"
 * to a label and to the icon looked up from that name. Each row's position is stored as its view
 * tag when it is bound. The shared click and long-click listeners read the tag back and pass it to
 * the MyItemOnClickListener given by setMyItemOnClickListener, so that setter must run before the
 * user can tap a row.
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

/**
 * 主页工具栏
 */
public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MyViewHolder> {
    /**
     * Only the "name" key of each element is read here.
     */
    JSONArray data = new JSONArray();//数据集
    MyItemOnClickListener myItemOnClickListener;
    /**
     * itemView的Onclick监听
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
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
            // False keeps the long press unconsumed, so lifting the finger may also fire the click
            // listener for the same row.
            return false;
        }
    };

    /**
     * 构造函数
     *
     * @param jsonArray 数据集
     */
    public MenuAdapter(JSONArray jsonArray) {
        this.data = jsonArray;
    }

    @Override
    public MenuAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = View.inflate(MyApplication.getContext(), R.layout.item_menu, null);
        return new MenuAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MenuAdapter.MyViewHolder holder, int position) {
        JSONObject jsonObject;
        try {
            // If the element is not an object or has no "name", the JSONException is logged and
            // the row keeps its previous text, icon and tag.
            jsonObject = data.getJSONObject(position);
            holder.tv_name.setText(jsonObject.getString("name"));
            holder.img_icon.setBackground(MyApplication.getContext().getDrawable(Utils.getIconId(jsonObject.getString("name"))));
            // The tag is reset on every bind because holders are recycled across positions, and
            // the listeners report whatever tag the view carries.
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
        ImageView img_icon;

        public MyViewHolder(View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_name);
            img_icon = itemView.findViewById(R.id.img_icon);
        }
    }
}
