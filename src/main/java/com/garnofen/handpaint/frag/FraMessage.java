/*
 * Shows a paged list of server messages and marks one read once the user confirms it. onResume
 * calls reload, which resets the page to 1, empties the list and starts loadPage. The OkHttp
 * callback turns each row into a Project (Id as name, Title as description, CreateDate as file
 * path, Content as label, Read as selected). It then posts to the main thread, which appends the
 * rows and sends code 100 so the handler redraws and toggles the empty tip. Reaching the list end
 * loads more pages while fewer rows are held than the server's total. The handler is also
 * HandpaintUtils.messageListHandler, where -1010 triggers a reload.
 */
package com.garnofen.handpaint.frag;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garnofen.handpaint.ActHome;
import com.garnofen.handpaint.HandpaintUtils;
import com.garnofen.handpaint.R;
import com.garnofen.handpaint.ext.MessageListAdapter;
import com.garnofen.handpaint.listener.ValueListener;
import com.garnofen.handpaint.model.Project;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FraMessage extends Fragment {
    /**
     * The handler is bound to the looper of the thread that constructs the fragment, so runnables
     * posted from OkHttp callback threads run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == -1010) {
                FraMessage.this.reload();
            } else if (msg.what == 100) {
                // 根据数量显示或隐藏空白提示
                if (messages.size() == 0) {
                    rootView.findViewById(R.id.tip_no_list_result).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.tip_no_list_result).setVisibility(View.GONE);
                }
                // Redraws every row, both after a page is appended and after a message turns read.
                adapter.notifyDataSetChanged();
                // 统计未读消息数
                int count = 0;
                for (Project project : messages) {
                    if (!project.isSelected()) {
                        count++;
                    }
                }
            }
        }
    };
    private View rootView;
    private SwipeMenuRecyclerView recyclerView;
    private MessageListAdapter adapter;
    private List<Project> messages;

    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType) {
            // Adds one item to the right-side menu, with full row height and a fixed width from
            // resources. The left menu gets no items.
            int width = getResources().getDimensionPixelSize(R.dimen.list_msg_item_menu_width);
            SwipeMenuItem deleteItem = new SwipeMenuItem(getContext())
                    .setBackground(R.drawable.msg_item_menu_del)
                    .setImage(R.mipmap.btn_color)
                    .setWidth(width)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            swipeRightMenu.addMenuItem(deleteItem);
        }
    };

    private SwipeMenuItemClickListener swipeItemClickListener = new SwipeMenuItemClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge) {
            // Picking the menu item only closes the menu; no row is removed.
            menuBridge.closeMenu();
        }
    };

    private ValueListener msgItemClickListener = new ValueListener() {
        @Override
        public void onValueChanged(int arg) {
            // arg is used as an index into messages, the same list the adapter was given.
            final Project project = messages.get(arg);
            new MaterialDialog.Builder(getContext())
                    .title(project.getDescription())
                    .content(project.getLabel())
                    .positiveText(R.string.btn_ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Only unread messages send the read request. For a message already
                            // read, OK just closes the dialog.
                            if (!project.isSelected()) {
                                // 消息标记为已读
                                Request request = new Request.Builder()
                                        .url(HandpaintUtils.serverUrl + "/api/msg/read/"
                                                + project.getName() + "/" + "YOUR_APP_ID")
                                        .get().build();
                                // The path carries the message id, which is stored in the
                                // Project's name. A failed request is ignored, so the message
                                // stays unread and a later OK tries again.
                                HandpaintUtils.createHttpClient()
                                        .newCall(request)
                                        .enqueue(new Callback() {
                                            @Override
                                            public void onFailure(Call call, IOException e) {
                                                // pass, 啥也不干
                                            }

                                            @Override
                                            public void onResponse(Call call, Response response) throws IOException {
                                                String jsonString = response.body().string();
                                                try {
                                                    JSONObject jsonObject = new JSONObject(jsonString);
                                                    int code = jsonObject.getInt("Code");
                                                    // Any other Code leaves the message unread and tells
                                                    // the user nothing.
                                                    if (code == 0) {
                                                        // This runs on the OkHttp callback thread. The
                                                        // Project is flagged here, the redraw goes to the
                                                        // main-thread handler as code 100, and -1020 goes to
                                                        // HandpaintUtils.homeHandler.
                                                        project.setSelected(true);
                                                        handler.sendEmptyMessage(100);
                                                        HandpaintUtils.homeHandler.sendEmptyMessage(-1020);
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                            }
                        }
                    })
                    .show();
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new
            RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // canScrollVertically(1) turns false once the list cannot move further down.
                    // An empty list is skipped because reload already requests the first page.
                    if (!recyclerView.canScrollVertically(1)) {
                        if (messages.size() > 0) {
                            loadMoreIfNeeded();
                        }
                    }
                }
            };
    /**
     * pageIndex is the page sent with the next request: reload sets it to 1, and each successful
     * response replaces it with the server's PageIndex. totalCount holds the server's Total and
     * stays 0 until a first page arrives, which keeps loadMoreIfNeeded idle until then.
     */
    private int pageIndex;
    private int totalCount;
    /**
     * True while a page is under way, so the list end showing again asks for no page twice.
     */
    private volatile boolean loading;

    public FraMessage() {
        // Registers this fragment's handler as the shared messageListHandler, so the most recently
        // constructed instance receives those messages.
        HandpaintUtils.messageListHandler = handler;
    }

    private void loadMoreIfNeeded() {
        // Example: with a Total of 45, a request goes out while 20 or 40 rows are held, and none
        // once all 45 are.
        if (!loading && messages.size() < totalCount) {
            loadPage();
        }
    }

    private void loadPage() {
        // The flag is cleared in onFailure and in onResponse's finally block.
        loading = true;
        // Requests 20 rows of the page given by pageIndex.
        Request request = new Request.Builder()
                .url(HandpaintUtils.serverUrl + "/api/msg/list/"
                        + "YOUR_APP_ID?"
                        + "page=" + pageIndex + "&pageSize=20")
                .get().build();
        HandpaintUtils.createHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                loading = false;
                // 回调在后台线程，对话框需在主线程显示
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The user may have left the messages meanwhile.
                        if (getActivity() == null) {
                            return;
                        }
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.dialog_title_system_alert)
                                .content(R.string.dialog_content_get_msg_error)
                                .positiveText(R.string.btn_ok)
                                .show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonData = response.body().string();
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(jsonData);
                    // A Code other than 0 drops the response silently: no rows are added, no
                    // dialog appears, and only the finally block runs.
                    if (jsonObject.getInt("Code") == 0) {
                        JSONArray array = jsonObject.getJSONArray("Rows");
                        // These fields are written on the callback thread, before the posted
                        // runnable adds the rows.
                        pageIndex = jsonObject.getInt("PageIndex");
                        totalCount = jsonObject.getInt("Total");
                        final List<Project> rows = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject row = array.getJSONObject(i);
                            Project project = new Project();
                            project.setName(row.getString("Id"));
                            project.setDescription(row.getString("Title"));
                            project.setFilePath(row.getString("CreateDate"));
                            project.setLabel(row.getString("Content"));
                            project.setSelected(row.getBoolean("Read"));
                            rows.add(project);
                        }
                        // The rows join the adapter's list, and the redraw follows, on the main
                        // thread instead of this callback thread. Rows are appended, so a reload
                        // has to clear the list first or rows would repeat.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                messages.addAll(rows);
                                handler.sendEmptyMessage(100);
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A failing field drops the whole page, and the user is told as for a
                    // failed request.
                    e.printStackTrace();
                    onFailure(call, new IOException(e));
                } finally {
                    // Runs after both the success path and the JSON-error path.
                    loading = false;
                }
            }
        });
    }

    /**
     * The list and the adapter are cleared at once, so the list shows empty until the response
     * arrives. This needs messages and adapter, which onCreateView creates.
     */
    public void reload() {
        pageIndex = 1;
        messages.clear();
        adapter.notifyDataSetChanged();
        loadPage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.lay_fra_msg_list, container, false);
        rootView.findViewById(R.id.toolbar_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FraMessage.this.reload();
            }
        });
        rootView.findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            // Switches the home pager to page 0.
            @Override
            public void onClick(View v) {
                ((ActHome) getActivity()).getPager().setCurrentItem(0);
            }
        });
        recyclerView = rootView.findViewById(R.id.msg_recycler_view);
        // The list is created here and handed to the adapter, which shares it. reload, the scroll
        // listener and the handler all work on this one instance.
        messages = new ArrayList<>();
        LinearLayoutManager layoutManager = new LinearLayoutManager(container.getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setSwipeMenuCreator(swipeMenuCreator);
        recyclerView.setSwipeMenuItemClickListener(swipeItemClickListener);
        recyclerView.addOnScrollListener(scrollListener);
        adapter = new MessageListAdapter(messages);
        adapter.setListener(msgItemClickListener);
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so the list and adapter exist by now. Every return to
        // the fragment reloads from page 1.
        reload();
    }
}
