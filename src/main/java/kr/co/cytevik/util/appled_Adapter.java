/*
 * Each row is built from the item_appled layout and filled from one JSON object of the list, and a
 * click on a row goes first to the constructor's view listener and then to the optional item
 * listener with the row's current position. The adapter keeps the caller's list itself, so changes
 * to that list need the usual notify calls before they show.
 */
package kr.co.cytevik.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import kr.co.cytevik.R;

import org.json.JSONObject;

/**
 * 응모 내역 목록(md.ApplyHistory)의 어댑터. 한 줄에 포토카드 이미지(imgUrl), 이름(name), 시리얼(serial)을 보이고,
 * 줄을 누르면 생성자의 클릭 리스너와 OnItemClickListener 에 차례로 알린다.
 */
public class appled_Adapter extends RecyclerView.Adapter<appled_Adapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position, ViewHolder holder);
    }

    private final Context mContext;
    private final ArrayList<JSONObject> mList;
    private final View.OnClickListener mClickListener;
    private OnItemClickListener mItemClickListener;

    public appled_Adapter(Context context, ArrayList<JSONObject> list, View.OnClickListener clickListener) {
        mContext = context;
        mList = list;
        mClickListener = clickListener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * Not static, so each holder can reach the adapter's two listeners.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView imgItem;
        public final TextView txtName;
        public final TextView txtSerial;

        ViewHolder(View itemView) {
            super(itemView);
            imgItem = itemView.findViewById(R.id.imgItem);
            txtName = itemView.findViewById(R.id.txtName);
            txtSerial = itemView.findViewById(R.id.txtSerial);
            // The click handler is attached once when the holder is created, not on every bind,
            // which is why the position is looked up at click time instead of captured.
            itemView.setOnClickListener(v -> {
                if (mClickListener != null) mClickListener.onClick(v);
                int position = getBindingAdapterPosition();
                // While an item is being removed or the layout is pending, the position is
                // NO_POSITION, and then only the view listener hears the click.
                if (mItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    mItemClickListener.onItemClick(position, this);
                }
            });
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent supplies layout parameters but attachToRoot is false, because RecyclerView
        // adds the row itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_appled, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        JSONObject item = mList.get(position);
        // optString with an empty fallback gives blank text for a missing key, so a recycled row
        // never keeps the previous item's name or serial.
        holder.txtName.setText(item.optString("name", ""));
        holder.txtSerial.setText(item.optString("serial", ""));
        // Glide binds the request to the context's lifecycle and replaces any earlier load into
        // this recycled ImageView.
        Glide.with(mContext).load(item.optString("imgUrl", "")).into(holder.imgItem);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
