/*
 * Shows every stored shape template in a vertical list, each row with its decoded preview picture
 * and title, and a tip when the store holds none. The templates are read once in onCreate into
 * shapes, and both the adapter and each row's click handler index that same list by position, so a
 * row and its click always refer to the same template. A tap returns the template's file data to
 * the caller only when the starting intent set chooseTemplate; otherwise taps do nothing and the
 * screen stays open.
 */
package com.garnofen.handpaint;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnofen.handpaint.db.ShapeInfo;

import java.util.List;

/**
 * Lists the shape templates. Started with "chooseTemplate" set, a tap answers resultCode 100 with
 * the template's path data as "DataKeyTemplateData" and closes the screen.
 */
public class ActChooseShape extends AppCompatActivity {
    /**
     * Loaded once in onCreate, so templates stored later do not appear until the screen is created
     * again.
     */
    private List<ShapeInfo> shapes;
    /**
     * False when the extra is missing, as when the list is opened from the home screen, and the
     * rows are then for viewing only.
     */
    private boolean chooseTemplate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_choose_shape);
        findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        chooseTemplate = getIntent().getBooleanExtra("chooseTemplate", false);
        shapes = ShapeInfo.listAll(ShapeInfo.class);
        // With a non-empty list the tip keeps the visibility the layout gives it; an empty list
        // still gets an adapter that reports zero rows.
        if (shapes.size() == 0) {
            findViewById(R.id.tip_no_list_result).setVisibility(View.VISIBLE);
        }
        RecyclerView recyclerView = findViewById(R.id.shape_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new RecyclerView.Adapter<ShapeViewHolder>() {
            @Override
            public ShapeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new ShapeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_shape_item, parent, false));
            }

            @Override
            public void onBindViewHolder(ShapeViewHolder holder, int position) {
                ShapeInfo shape = shapes.get(position);
                // The preview is kept as Base64 text and decoded on every bind; rows are reused,
                // so each bind must set both the image and the title.
                holder.imageView.setImageBitmap(HandpaintUtils.decodeBase64Bitmap(shape.getPicData()));
                holder.titleView.setText(shape.getTitle());
            }

            @Override
            public int getItemCount() {
                return shapes.size();
            }
        });
    }

    private class ShapeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageView;
        TextView titleView;

        ShapeViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.shape_item_img);
            titleView = itemView.findViewById(R.id.shape_item_title);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (chooseTemplate) {
                Intent data = new Intent();
                data.putExtra("DataKeyTemplateData", shapes.get(getAdapterPosition()).getFileData());
                // The caller checks for result code 100; when chooseTemplate is false no result is
                // set and the screen is not closed.
                setResult(100, data);
                finish();
            }
        }
    }
}
