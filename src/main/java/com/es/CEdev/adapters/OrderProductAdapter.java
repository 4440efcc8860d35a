/*
 * RecyclerView adapter for the lines of one order. Each row shows the SKU, name, ordered and
 * shipped quantities, a back-ordered line, and one copyable row for each serial number. The
 * constructor's orderStatus string is stored as trackingNumber and used as status text: it picks
 * the filled wording for the shipped quantity and supplies the back-ordered label. Tapping an item
 * name fires a view intent with a product-search deep link built on AppConfig.scheme.
 */
package com.es.CEdev.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.models.list.OrderItem;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.ClipboardUtils;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.List;

public class OrderProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<OrderItem> orders;
    private String trackingNumber;
    private Context context;
    /**
     * flagF switches the shipped-quantity label to the filled wording, even when no status text is
     * present.
     */
    private boolean flagD, flagE, flagF;

    public OrderProductAdapter(Context context, List<OrderItem> items, String orderStatus, boolean flagD, boolean flagE, boolean flagF) {
        this.orders = items;
        this.trackingNumber = orderStatus;
        this.context = context;
        this.flagD = flagD;
        this.flagE = flagE;
        this.flagF = flagF;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching, so the row's layout params come from the
        // RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_product_item_row, parent, false);
        OrderItemViewHolder viewHolder = new OrderItemViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        // Holders are recycled between rows, so every field, listener and the serial list is set
        // again on each bind.
        OrderItemViewHolder orderItemViewHolder = (OrderItemViewHolder)holder;
        orderItemViewHolder.itemId.setText("Item: " + orders.get(position).itemSku);
        orderItemViewHolder.itemName.setText(orders.get(position).itemName);

        bindQuantities(holder, position);

        orderItemViewHolder.itemName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sku = orders.get(position).itemSku;
                Uri uri = Uri.parse(AppConfig.scheme + "://Search?type=ProductSearch&q=" + sku);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                // NEW_TASK lets the intent start from a Context that is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        bindSerialNumbers(holder, position);
    }

    private void bindQuantities(RecyclerView.ViewHolder holder, int position) {
        bindOrderedQuantity(holder, position);

        // show the filled quantity when flagF is set or a status text exists
        String formatter = context.getResources().getString(R.string.express_orders_available);
            // Example: status "Shipped" uses the filled wording; a null or empty status with flagF
            // false keeps the available wording.
            if (flagF || ( trackingNumber != null && !trackingNumber.isEmpty() )) {
                formatter = context.getResources().getString(R.string.express_orders_filled);
            }

        // when qtyShip is null resort to quantity 0
        int quantityShip = (orders.get(position).qtyShip != null) ?
                orders.get(position).qtyShip : 0;

        // The quantity is passed as a String, so the format resource must use a string
        // placeholder.
        String formatted = String.format(formatter, String.valueOf(quantityShip));
        ((OrderItemViewHolder) holder).quantityPlaceholder.setText(formatted);

        bindBackOrdered(holder, position);
    }

    private void bindOrderedQuantity(RecyclerView.ViewHolder holder, int position) {
        // Ordered Quantity will *always* display
        String formatter =context.getResources().getString(R.string.express_orders_ordered);

        // When qty is null resort to quantity 0
        int quantity = (orders.get(position).qty != null)
                ? orders.get(position).qty : 0;

        String formatted = String.format(formatter, String.valueOf(quantity));
        ((OrderItemViewHolder) holder).quantityOrdered.setText(formatted);
    }

    private void bindBackOrdered(@NonNull RecyclerView.ViewHolder holder, int position) {
        // the back-ordered line is only shown for a non-zero back-ordered quantity
        if (orders.get(position).qtyBackordered != null &&
                orders.get(position).qtyBackordered != 0
        ) {
            // The label comes from the status text ("Not Available" when null) whenever qtyBackordered
            // is non-zero. For example, "Partially Short Picked" becomes "Not Available", and a
            // count of 2 shows "2 Not Available". replaceAll treats its first argument as a regex;
            // these patterns contain no special characters.
            String formatter = trackingNumber != null ? trackingNumber : "Not Available";
            formatter = formatter.replaceAll("Partially ", "");
            formatter = formatter.replaceAll("Short Picked", "Not Available");

            // Example: qtyBackordered 2 with status "Backordered" shows "2 Backordered" in red.
            String backOrderedFormatted = orders.get(position).qtyBackordered + " " + formatter;
            ((OrderItemViewHolder)holder).backOrderedText.setText(backOrderedFormatted);
            ((OrderItemViewHolder)holder).backOrderedText.setTextColor(AppUtils.getColorCompat(context, R.color.red));
            ((OrderItemViewHolder)holder).backOrderedText.setVisibility(View.VISIBLE);
        } else {
            ((OrderItemViewHolder)holder).backOrderedText.setVisibility(View.GONE);
        }
    }

    private void bindSerialNumbers(RecyclerView.ViewHolder holder, int position) {
        LinearLayout linearLayout = ((OrderItemViewHolder) holder).itemView.findViewById(R.id.ll_serial_number_container);
        // Clearing is needed because the container belongs to a recycled row; without it, serial
        // rows from earlier items would pile up.
        linearLayout.removeAllViews();

        if ( orders.get(position).serialNumbers != null ) {
            for ( String tempSerialNumber : orders.get(position).serialNumbers ) {
                // Null and empty serial numbers are skipped, so a list holding only those shows no
                // serial rows.
                if (tempSerialNumber != null && !tempSerialNumber.isEmpty()) {
                    addSerialNumber(holder, position, linearLayout, tempSerialNumber);
                }
            }
        }
    }

    public void addSerialNumber(RecyclerView.ViewHolder holder, int position, LinearLayout linearLayout, String serialNumber) {
        // The label shows the prefix resource plus the number, but the copy button copies only the
        // raw serial number.
        final String serialNumberText = context.getResources().getString(R.string.express_orders_serial_number_prefix) + " " + serialNumber;

        LayoutInflater inflater = LayoutInflater.from(context);
        // With a null root the XML root's layout params are dropped, so addView gives the row the
        // container's default params.
        View row = inflater.inflate(R.layout.serial_number, null, false);
        ((TextView)row.findViewById(R.id.tv_serial_number)).setText(serialNumberText);

        Button copySerialNumberButton = ((Button)row.findViewById(R.id.bt_copy_serial_number));
        copySerialNumberButton.setTypeface(RobotoTypefaces.getRegular(context));
        copySerialNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardUtils.copyToClipboard(context, serialNumber);
                Toast.makeText(context, context.getResources().getString(R.string.express_order_serial_number_copied), Toast.LENGTH_LONG).show();
            }
        });

        linearLayout.addView(row);
    }

    @Override
    public int getItemCount()
    {
        return orders.size();
    }

    /**
     * Caches the row's text views once per holder so binds avoid repeated view lookups.
     */
    public class OrderItemViewHolder extends RecyclerView.ViewHolder {

        TextView itemId;
        TextView itemName;
        TextView quantityOrdered;
        TextView quantityPlaceholder;        
        TextView backOrderedText;

        public OrderItemViewHolder(@NonNull View itemView) {
            super(itemView);

            itemId = itemView.findViewById(R.id.tv_order_product_item_id);
            itemName = itemView.findViewById(R.id.tv_order_product_item_name);
            quantityOrdered = itemView.findViewById(R.id.tv_quantity_placeholder_one);
            quantityPlaceholder = itemView.findViewById(R.id.tv_quantity_placeholder_two);
            backOrderedText = itemView.findViewById(R.id.tv_back_ordered);

            backOrderedText = itemView.findViewById(R.id.tv_back_ordered);
        }
    }
}
