/*
 * Swipe-menu RecyclerView adapter that lists Project items as message rows, each showing the
 * description, the file path and a fixed notice icon. Tapping a row reports its adapter position
 * to a ValueListener. The delete button asks for confirmation, sends a GET with the item's name to
 * the server's message-delete path, and routes the outcome through a per-holder Handler. On
 * success that Handler signals two handlers in HandpaintUtils and shows a confirmation dialog; on
 * any failure it shows an error dialog.
 */
package com.garnofen.handpaint.ext;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garnofen.handpaint.HandpaintUtils;
import com.garnofen.handpaint.R;
import com.garnofen.handpaint.listener.ValueListener;
import com.garnofen.handpaint.model.Project;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuAdapter;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageListAdapter extends SwipeMenuAdapter {
    /**
     * Held by reference and read on every count and bind, so edits the caller makes to this list
     * appear after a notify call.
     */
    private List<Project> messages;
    private ValueListener listener;

    public MessageListAdapter(List<Project> messages) {
        this.messages = messages;
    }

    @Override
    public View onCreateContentView(ViewGroup parent, int viewType) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_item_msg, parent, false);
    }

    /**
     * The listener is copied into each holder when it is created, so setListener must run before
     * rows are built; holders made earlier keep the old value.
     */
    public MessageViewHolder createViewHolder(View realContentView, int viewType) {
        MessageViewHolder viewHolder = new MessageViewHolder(realContentView);
        viewHolder.listener = this.listener;
        return viewHolder;
    }

    public void setListener(ValueListener listener) {
        this.listener = listener;
    }

    /**
     * position indexes straight into messages; a position beyond its size throws
     * IndexOutOfBoundsException.
     */
    public void bindViewHolder(MessageViewHolder holder, int position) {
        holder.bind(messages.get(position));
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ValueListener listener;
        TextView titleView;
        TextView dateView;
        ImageView imageView;
        Button deleteButton;
        // 110: message deleted, 120: deletion failed
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Built with no Looper argument, the Handler runs on the thread that created the
                // holder, normally the main thread, which the dialogs need; the OkHttp callbacks
                // post here from their own thread.
                if (msg.what == 110) {
                    HandpaintUtils.messageListHandler.sendEmptyMessage(-1010);
                    HandpaintUtils.homeHandler.sendEmptyMessage(-1020);
                    // The dialog takes its context from titleView, so it opens over the screen
                    // that hosts the list.
                    new MaterialDialog.Builder(MessageViewHolder.this.titleView.getContext()).title(R.string.dialog_title_system_alert).content(R.string.dialog_content_del_msg_ok).positiveText(R.string.btn_ok).show();
                } else if (msg.what == 120) {
                    new MaterialDialog.Builder(MessageViewHolder.this.titleView.getContext()).title(R.string.dialog_title_system_alert).content(R.string.dialog_content_del_msg_fail).positiveText(R.string.btn_ok).show();
                }
            }
        };

        public MessageViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            titleView = view.findViewById(R.id.msg_item_title);
            dateView = view.findViewById(R.id.msg_item_date);
            imageView = view.findViewById(R.id.msg_item_img);
            deleteButton = view.findViewById(R.id.msg_item_btn_del);
        }

        public void bind(Project item) {
            titleView.setText(item.getDescription());
            // The date line shows the item's file path, not a formatted date.
            dateView.setText(item.getFilePath());
            imageView.setImageResource(R.mipmap.btn_item_notice);
            // The item name travels on the button's tag and is read back only when the user
            // confirms, so rebinding a recycled holder also changes the id that gets sent.
            deleteButton.setTag(item.getName());

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Button button = (Button) view;
                    new MaterialDialog.Builder(view.getContext()).title(R.string.dialog_title_system_alert)
                            .content(R.string.dialog_content_del_msg_confirm).positiveText(R.string.btn_yes).negativeText(R.string.btn_no)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    String messageId = button.getTag().toString();
                                    // The id is concatenated as is, e.g. name abc gives serverUrl
                                    // + /api/msg/del/abc/ followed by the last path segment.
                                    Request request = new Request.Builder()
                                            .url(HandpaintUtils.serverUrl + "/api/msg/del/" + messageId + "/PLATFORM_KEY_PLACEHOLDER")
                                            .get().build();
                                    // enqueue returns at once; OkHttp later calls onFailure or
                                    // onResponse on a background thread, which is why results go
                                    // through handler.
                                    Call call = HandpaintUtils.createHttpClient().newCall(request);
                                    call.enqueue(new okhttp3.Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            handler.sendEmptyMessage(120);
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {
                                            // Only a JSON body whose integer "Code" is 0 counts as
                                            // deleted. Any other code, a body that is not JSON or
                                            // one without Code sends 120.
                                            String responseStr = response.body().string();
                                            try {
                                                JSONObject jsonObject = new JSONObject(responseStr);
                                                // Only the body decides the outcome; the HTTP status
                                                // plays no part, so a 500 reply carrying {"Code":0}
                                                // still counts as deleted.
                                                int code = jsonObject.getInt("Code");
                                                if (code == 0)
                                                    handler.sendEmptyMessage(110);
                                                else
                                                    handler.sendEmptyMessage(120);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                handler.sendEmptyMessage(120);
                                            }
                                        }
                                    });
                                }
                            }).show();

                }
            });
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be NO_POSITION (-1) while the list is changing; the value is
            // passed on unfiltered.
            if (listener != null) listener.onValueChanged(getAdapterPosition());
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return messages == null ? 0 : messages.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCompatCreateViewHolder only ever builds MessageViewHolder.
        bindViewHolder((MessageViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCompatCreateViewHolder(View realContentView, int viewType) {
        // The holder is built from realContentView and picks up the current listener inside
        // createViewHolder.
        return createViewHolder(realContentView, viewType);
    }
}
