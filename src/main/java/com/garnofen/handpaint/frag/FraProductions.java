/*
 * Shows the productions stored in the local database that are not flagged deleted, newest
 * modification first, in a two-column staggered grid. reload queries rows with Is_Delete=0, sorts
 * them with the comparator and replaces the contents of the list it shares with
 * ProductionListAdapter. The handler is registered as HandpaintUtils.productionListHandler. On
 * -1000 (sent after a delete) it reloads, and on -1030 (sent after a rename and by reload itself)
 * it toggles the empty tip and redraws. Tapping a card opens ActPaint with that production's pid.
 */
package com.garnofen.handpaint.frag;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garnofen.handpaint.ActHome;
import com.garnofen.handpaint.ActPaint;
import com.garnofen.handpaint.HandpaintUtils;
import com.garnofen.handpaint.R;
import com.garnofen.handpaint.db.ProductionInfo;
import com.garnofen.handpaint.ext.ProductionListAdapter;
import com.garnofen.handpaint.listener.ValueListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class FraProductions extends Fragment {
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == -1000) {
                FraProductions.this.reload();
            } else if (msg.what == -1030) {
                // 根据数量显示或隐藏空白提示
                if (productions.size() == 0) {
                    rootView.findViewById(R.id.tip_no_list_result).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.tip_no_list_result).setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
            }
        }
    };
    private View rootView;
    private RecyclerView recyclerView;
    private ProductionListAdapter adapter;
    private List<ProductionInfo> productions;

    private ValueListener itemClickListener = new ValueListener() {
        @Override
        public void onValueChanged(int arg) {
            // arg is the card's adapter position. It matches the list index because the adapter
            // shows this same list.
            ProductionInfo production = productions.get(arg);
            Intent intent = new Intent(getActivity(), ActPaint.class);
            // The pid travels in the openProduction extra, whereas FragHome starts ActPaint
            // without it.
            intent.putExtra("openProduction", production.getPid());
            getActivity().startActivity(intent);
        }
    };

    private Comparator<ProductionInfo> comparator = new Comparator<ProductionInfo>() {
        @Override
        public int compare(ProductionInfo arg0, ProductionInfo arg1) {
            return compareByModifyDate(arg0, arg1);
        }

        // Sorts in descending order. With modify dates 200 and 100, f1 > f2 gives -1, so the newer
        // record comes first; equal dates give 0.
        public int compareByModifyDate(ProductionInfo f1, ProductionInfo f2) {
            int result = 0;
            if (f1.getModifyDate() < f2.getModifyDate()) {
                result = 1;
            } else if (f1.getModifyDate() > f2.getModifyDate()) {
                result = -1;
            }
            return result;
        }
    };

    public FraProductions() {
        // Makes this fragment the receiver of HandpaintUtils.productionListHandler messages, which
        // the list adapter sends after a rename or delete.
        HandpaintUtils.productionListHandler = handler;
    }

    private void reload() {
        productions.clear();
        List<ProductionInfo> list = ProductionInfo.find(ProductionInfo.class, "Is_Delete=?", "0");
        list.sort(comparator);
        productions.addAll(list);
        adapter.notifyDataSetChanged();
        // The empty-list tip is updated through the handler, so it changes on a later pass of the
        // main-thread message queue, not within this call.
        handler.sendEmptyMessage(-1030);
        if (HandpaintUtils.debugLogEnabled) {
            Log.d("FraProductions", "loadData: " + productions.size());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.lay_fra_production_list, container, false);
        rootView.findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActHome) getActivity()).getPager().setCurrentItem(0);
            }
        });
        rootView.findViewById(R.id.toolbar_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FraProductions.this.reload();
            }
        });
        recyclerView = rootView.findViewById(R.id.prod_recycler_view);
        productions = new ArrayList<>();
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ProductionListAdapter(productions);
        // This must come before setAdapter, because the adapter copies the listener into each
        // holder only when it creates that holder.
        adapter.setItemClickListener(itemClickListener);
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the fragment resumes, the list is read again from the database, so edits made
        // elsewhere show up.
        reload();
    }
}
