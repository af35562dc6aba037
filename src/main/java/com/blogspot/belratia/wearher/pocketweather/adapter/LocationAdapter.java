/*
 * Binds each saved-location row of ATable, in ascending _id order, to a card that shows its name
 * and coordinates, and lets a tap toggle an action panel under the card. The adapter owns a single
 * cursor that requery replaces, and both the item count and binding read from it, so it must be
 * reloaded after a row is deleted. The panel's edit and refresh buttons pass the row's _id to the
 * host fragment's view controller. Remove asks for confirmation in a dialog, deletes the row
 * through SavedLocation and notifies the list. Detaching the adapter dismisses the open dialog and
 * closes the cursor.
 */
package com.blogspot.belratia.wearher.pocketweather.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blogspot.belratia.wearher.pocketweather.R;
import com.blogspot.belratia.wearher.pocketweather.SavedLocation;
import com.blogspot.belratia.wearher.pocketweather.fragments.LocationListFragment;

import java.util.Locale;

public class LocationAdapter extends RecyclerView.Adapter {
    private static String TAG = "devCode" + LocationAdapter.class.getSimpleName();

    /**
     * Used when a dialog button is pressed, to find where the row now sits in the list.
     */
    private RecyclerView recyclerView;

    private Cursor cursor;
    private SQLiteDatabase database;

    /**
     * Supplies the view controller for edit and refresh, and the activity check before a refresh.
     */
    private LocationListFragment host;

    /**
     * Taken from the parent in onCreateViewHolder, which runs before any row exists to be clicked;
     * the removal dialog is built with it.
     */
    private Context context;

    /**
     * Holds the most recent removal dialog so that detach callbacks can dismiss it.
     */
    private android.support.v7.app.AlertDialog dialog;

    public LocationAdapter(SQLiteDatabase database, RecyclerView recyclerView, LocationListFragment host) {
        this.database = database;
        this.recyclerView = recyclerView;
        this.host = host;
        // Querying at once gives getItemCount a cursor before the first layout pass.
        requery();
    }


    /**
     * Closing the old cursor before replacing it keeps only one open. Sorting by _id ascending
     * ties positions to ids: ids 3, 7 and 9 sit at positions 0, 1 and 2.
     */
    private void requery() {
        if (cursor != null) {
            cursor.close();
        }
        cursor = database.query("ATable", null, null, null, null, null, "_id ASC");
    }

    @Override
    public int getItemCount() {
        // The count comes from the current cursor, so it matches the table only after requery has
        // run following a change.
        return cursor.getCount();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The panel handlers look the position up again from the row, because rows above it may
        // have moved since bind.
        final int p = holder.getAdapterPosition();
        // The cursor must be moved before reading columns. getColumnIndexOrThrow throws if nzw,
        // wys or szr is missing from ATable.
        cursor.moveToPosition(p);
        String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
        final String name = cursor.getString(cursor.getColumnIndexOrThrow("nzw"));
        final String latitude = cursor.getString(cursor.getColumnIndexOrThrow("wys"));
        final String longitude = cursor.getString(cursor.getColumnIndexOrThrow("szr"));
        final ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.nameView.setText(name);

        // coordinates are stored multiplied by 1e6
        try {
            // Example: a stored "52229676" becomes 52.229676 and is shown as "52.23", using the
            // default locale's decimal separator. A null or non-numeric value is logged, and the
            // details text is cleared.
            viewHolder.detailsView.setText(String.format(Locale.getDefault(), "(%.2f; %.2f)",
                    Float.parseFloat(latitude) / 1e6F, Float.parseFloat(longitude) / 1e6F)
            );
        } catch (Exception e) {
            e.printStackTrace();
            viewHolder.detailsView.setText("");
        }

        // Final copies let the anonymous listeners capture this row's values. The listener is
        // replaced on every bind, so a recycled card never acts on an earlier row's id.
        final String finalId, finalLatitude, finalLongitude;
        finalId = id;
        finalLatitude = latitude;
        finalLongitude = longitude;
        final ViewHolder fViewHolder = viewHolder;
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel's presence is the open or closed state: panel_items is found under the
                // card only while a panel is attached.
                LinearLayout panel = (LinearLayout) v.findViewById(R.id.panel_items);
                if (panel == null) {
                    // The panel is inflated with no parent and is added to addsLayout at the end
                    // of this branch, after its buttons are wired.
                    final View inflate = LayoutInflater.from(v.getContext()).inflate(R.layout.item_location_panel, null, false);
                    ((ImageView) v.findViewById(R.id.arrow)).setImageResource(R.drawable.ic_arrow_drop_up_black_24px);
                    Button editButton = (Button) inflate.findViewById(R.id.panel_button_edit);
                    Button refreshButton = (Button) inflate.findViewById(R.id.panel_button_refresh);
                    Button removeButton = (Button) inflate.findViewById(R.id.panel_button_remove);
                    editButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // After opening the location page for this _id, clicking the card
                            // again takes the closing branch and removes the panel.
                            // notifyItemChanged then rebinds the card at its current position.
                            host.getViewController().showLocationPage(true, true, finalId);
                            fViewHolder.itemView.callOnClick();

                            notifyItemChanged(fViewHolder.getAdapterPosition());
                        }
                    });

                    refreshButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With host.getActivity() null, the refresh is skipped and the panel
                            // stays open.
                            if (host.getActivity() == null) {
                                return;
                            }
                            // The forecast download for this _id starts first, and only then is
                            // the panel closed and the card rebound, as with edit.
                            host.getViewController().downloadForecast(host, finalId);
                            fViewHolder.itemView.callOnClick();
                            notifyItemChanged(fViewHolder.getAdapterPosition());
                        }
                    });

                    removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The builder relies on the context field set in onCreateViewHolder.
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                            builder.setTitle(context.getString(R.string.location_removal_title));
                            // The removal message string must accept a string and two floats, in
                            // that order: name, latitude, longitude. Without numeric coordinates
                            // the message is just the name.
                            try {
                                builder.setMessage(String.format(Locale.getDefault(), context.getString(R.string.location_removal_message),
                                        name, Float.parseFloat(finalLatitude) / 1e6F, Float.parseFloat(finalLongitude) / 1e6F
                                ));
                            } catch (Exception e) {
                                e.printStackTrace();
                                builder.setMessage(name);
                            }
                            builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The panel is closed first. The position is read from the
                                    // card afterwards, so it reflects any rows that moved since
                                    // bind. notifyItemRemoved comes before requery, and requery
                                    // then makes the cursor count drop by one to match.
                                    fViewHolder.itemView.callOnClick();
                                    SavedLocation.deleteById(context, finalId);
                                    int p = recyclerView.getChildAdapterPosition(fViewHolder.itemView);
                                    notifyItemRemoved(p);
                                    requery();
                                }
                            });
                            builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel only closes the panel and rebinds the card. The row
                                    // and the cursor are left as they are.
                                    fViewHolder.itemView.callOnClick();
                                    int p = recyclerView.getChildAdapterPosition(fViewHolder.itemView);
                                    notifyItemChanged(p);
                                }
                            });
                            // Keeping the shown dialog lets a detach dismiss it while it is still
                            // open.
                            dialog = builder.show();
                        }
                    });

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // A zero delay posts the change to a later turn of the message queue
                        // instead of applying it inside the click. Each open adds 2, so an
                        // elevation of 2 becomes 4.
                        fViewHolder.itemView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    Log.d(TAG, "Elevation " + fViewHolder.itemView.getElevation());
                                    fViewHolder.itemView.setElevation(fViewHolder.itemView.getElevation() + 2f);
                                }
                            }
                        }, 0);
                    }
                    // The panel is attached only after all three buttons are wired, so its first
                    // layout already has working handlers.
                    fViewHolder.addsLayout.addView(inflate);
                } else {
                    ((ViewManager) panel.getParent()).removeView(panel);
                    ((ImageView) v.findViewById(R.id.arrow)).setImageResource(R.drawable.ic_arrow_drop_down_black_24px);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The elevation drops by 2 again 600 ms after closing, so an open followed
                        // by a close leaves it where it started. For example, 4 returns to 2.
                        fViewHolder.itemView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    fViewHolder.itemView.setElevation(fViewHolder.itemView.getElevation() - 2f);
                                }
                            }
                        }, 600);
                    }
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_locations, parent, false);
        // This is the only place the context field is assigned.
        context = parent.getContext();
        return new ViewHolder(view);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Dismissing here keeps the dialog from outliving the list. The cursor is closed
        // afterwards, and only requery opens a new one.
        if (dialog != null) {
            dialog.dismiss();
        }
        cursor.close();
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // This runs for any card that leaves the window, not only the one whose removal dialog is
        // showing.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Looks up the card's child views once per inflation, so binding does not search the layout
     * again.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView nameView, detailsView;
        ImageView imageView;
        LinearLayout addsLayout;

        ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameView = itemView.findViewById(R.id.location_name);
            detailsView = itemView.findViewById(R.id.location_details);
            imageView = itemView.findViewById(R.id.image);
            addsLayout = itemView.findViewById(R.id.layout_adds);
        }
    }
}
