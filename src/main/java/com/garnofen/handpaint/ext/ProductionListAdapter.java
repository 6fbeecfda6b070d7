/*
 * Feeds a list of ProductionInfo records into a swipe-capable RecyclerView as cards whose height
 * follows the parent's width, and gives each card rename and delete dialogs. The adapter inflates
 * the card in onCreateContentView and wraps it in a ProductionViewHolder, which takes the click
 * listener held at that moment. bind then fills the views and tags both buttons with the record. A
 * card tap reports the adapter position to the ValueListener. A rename or delete writes the record
 * through update() and then sends a code to HandpaintUtils.productionListHandler, so the owning
 * list redraws (-1030) or reloads (-1000).
 */
package com.garnofen.handpaint.ext;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garnofen.handpaint.HandpaintUtils;
import com.garnofen.handpaint.R;
import com.garnofen.handpaint.db.ProductionInfo;
import com.garnofen.handpaint.listener.ValueListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuAdapter;

import java.util.List;

public class ProductionListAdapter extends SwipeMenuAdapter {
    /**
     * The caller's list is kept by reference, so items the caller adds or clears are what the
     * adapter shows after notifyDataSetChanged. A null list counts as empty in getItemCount.
     */
    private List<ProductionInfo> productions;

    /**
     * createViewHolder copies this into each holder, so setItemClickListener has to run before the
     * RecyclerView creates holders. Holders made earlier keep the old value. FraProductions calls
     * it before setAdapter.
     */
    private ValueListener itemClickListener;

    public ProductionListAdapter(List<ProductionInfo> productions) {
        this.productions = productions;
    }

    @Override
    public View onCreateContentView(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_prod_item, parent, false);
        // The height is 1.2 times half the parent width, with integer division first: a 1080-pixel
        // parent gives 540 * 1.2 = 648 pixels, and a 1081-pixel parent gives the same.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (((parent.getWidth() / 2) * 1.2f)));
        float dimen = parent.getContext().getResources().getDimension(R.dimen.prod_item_margin);
        // getDimension has already converted the dp value to pixels.
        int margin = Math.round(dimen);
        // Every side gets the same margin, so neighbouring cards end up twice the margin apart.
        params.setMargins(margin, margin, margin, margin);
        itemView.setLayoutParams(params);
        return itemView;
    }

    @Override
    public RecyclerView.ViewHolder onCompatCreateViewHolder(View view, int viewType) {
        // Delegates to createViewHolder so that the library's creation path also hands the click
        // listener to the holder.
        return createViewHolder(view, viewType);
    }

    @Override
    public int getItemCount() {
        return productions == null ? 0 : productions.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindProduction((ProductionViewHolder) holder, position);
    }

    public ProductionViewHolder createViewHolder(View view, int viewType) {
        ProductionViewHolder holder = new ProductionViewHolder(view);
        holder.itemClickListener = itemClickListener;
        return holder;
    }

    public void setItemClickListener(ValueListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * position must be a valid index into productions. Holders are reused, so bind overwrites
     * every view and both tags each time.
     */
    public void bindProduction(ProductionViewHolder holder, int position) {
        ProductionInfo current = productions.get(position);
        holder.bind(current);
    }

    /**
     * Holds the views of one card. Taps on the whole card go to onClick here, while bind gives the
     * rename and delete buttons listeners of their own.
     */
    static class ProductionViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        TextView titleView, dateView;
        ImageView imageView, renameButton, deleteButton;
        ValueListener itemClickListener;

        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };

        public ProductionViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            titleView = itemView.findViewById(R.id.prod_item_title);
            dateView = itemView.findViewById(R.id.prod_item_date);
            imageView = itemView.findViewById(R.id.prod_item_img);
            renameButton = itemView.findViewById(R.id.prod_item_btn_rename);
            deleteButton = itemView.findViewById(R.id.prod_item_btn_del);
        }

        /**
         * Fresh button listeners are created on every bind. They take the record from the button
         * tags when pressed, not from data.
         */
        public void bind(ProductionInfo data) {
            titleView.setText(data.getTitle());
            dateView.setText(data.getCreateDateStr());
            imageView.setImageBitmap(data.getImage());
            renameButton.setTag(data);
            deleteButton.setTag(data);
            renameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The record comes from the tag at press time, for the same reason as in the
                    // delete listener below, and the dialog callbacks capture it.
                    final ProductionInfo production =
                            (ProductionInfo) ProductionViewHolder.this.renameButton.getTag();
                    // With autoDismiss(false), no button closes the dialog by itself. The positive
                    // path closes it only after valid input, and the negative callback has to
                    // dismiss it explicitly.
                    new MaterialDialog.Builder(v.getContext())
                            .title(R.string.dialog_title_please_input_prod_name)
                            .customView(R.layout.lay_paint_input_title, true)
                            .autoDismiss(false)
                            .positiveText(R.string.btn_ok)
                            .showListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog) {
                                    // Each time the dialog appears, the field is prefilled with
                                    // the current title.
                                    EditText editText = ((MaterialDialog) dialog).getCustomView().findViewById(R.id.paint_input_title);
                                    editText.setText(production.getTitle());
                                }
                            })
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    View v = dialog.getCustomView();
                                    EditText editText = v.findViewById(R.id.paint_input_title);
                                    String input = editText.getText().toString();
                                    // Empty text leaves the input dialog open behind an alert so
                                    // the user can try again. Whitespace-only text has a length
                                    // above zero and is saved as the title.
                                    if (input.length() > 0) {
                                        // 修改标题
                                        production.setTitle(input);
                                        production.update();
                                        // On -1030, FraProductions refreshes its empty-list tip
                                        // and redraws. The new title shows because this is the
                                        // same object its list holds, as bind tags the button with
                                        // productions.get(position).
                                        HandpaintUtils.productionListHandler.sendEmptyMessage(-1030);
                                        // 提示成功
                                        new MaterialDialog.Builder(titleView.getContext())
                                                .title(R.string.dialog_title_system_alert)
                                                .content(R.string.dialog_content_rename_prod_ok)
                                                .positiveText(R.string.btn_ok)
                                                .show();
                                        // This is the only place the input dialog closes after a
                                        // save, and it happens after the title is stored.
                                        dialog.dismiss();
                                    } else {
                                        new MaterialDialog.Builder(titleView.getContext())
                                                .title(R.string.dialog_title_system_alert)
                                                .content(R.string.dialog_content_please_input_prod_name)
                                                .positiveText(R.string.btn_ok)
                                                .show();
                                    }
                                }
                            })
                            .negativeText(R.string.btn_cancel)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            });
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // v is the delete button itself, since this listener is set only on
                    // deleteButton.
                    final ImageView button = (ImageView) v;
                    // The tag is read when the button is pressed, so a rebind while the
                    // confirmation shows can't change the item that is deleted.
                    final ProductionInfo production =
                            (ProductionInfo) button.getTag();
                    // Nothing is written until the user confirms. The negative button only closes
                    // the dialog.
                    new MaterialDialog.Builder(v.getContext())
                            .title(R.string.dialog_title_system_alert)
                            .content(R.string.dialog_content_del_prod_confirm)
                            .positiveText(R.string.btn_yes)
                            .negativeText(R.string.btn_no)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // 更新
                                    production.setDelete(true);
                                    // The record is flagged and updated, not removed. The -1000
                                    // sent below makes FraProductions reload from the database,
                                    // and its query keeps only rows with Is_Delete=0.
                                    production.update();
                                    // 提示
                                    new MaterialDialog.Builder(titleView.getContext())
                                            .title(R.string.dialog_title_system_alert)
                                            .content(R.string.dialog_content_del_prod_ok)
                                            .positiveText(R.string.btn_ok)
                                            .show();
                                    // 通知作品列表重新加载
                                    HandpaintUtils.productionListHandler.sendEmptyMessage(-1000);
                                }
                            })
                            .show();
                }
            });
        }

        @Override
        public void onClick(View view) {
            // With a null listener, card taps do nothing. The position is the adapter's current
            // one for this holder, and FraProductions uses it as an index into its list.
            if (itemClickListener != null) {
                itemClickListener.onValueChanged(this.getAdapterPosition());
            }
        }
    }
}
