/*
 * Shows the whitelisted apps as rows of icon, name and delete button, reusing row views through a
 * ViewHolder kept in each row's tag. The delete button's tag holds the index of the item its row
 * currently shows. A click removes that entry from the list handed to the constructor, deletes its
 * package through DatabaseHelper.deleteApp and refreshes the rows.
 */
package ru.quavinex.paranoiafree.Adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.quavinex.paranoiafree.Models.App;
import ru.quavinex.paranoiafree.R;
import ru.quavinex.paranoiafree.Utils.DatabaseHelper;

/**
 * Keeps the caller's list object, so a deletion here also edits the list the owning screen holds.
 */
public class AllowedApplicationsListAdapter extends ArrayAdapter<App> {

    private List<App> mApps;
    Context mContext;
    private PackageManager packageManager;

    public AllowedApplicationsListAdapter(Context context, int resource, List<App> items) {
        super(context, resource, items);
        mApps = items;
        mContext = context;
        packageManager = context.getPackageManager();
    }

    @Override
    public App getItem(int location) {
        // Returns null only when no list was given; otherwise an index outside the list throws
        // from List.get.
        return mApps != null ? mApps.get(location) : null;
    }

    class ViewHolder {
        ImageView imgIcon;
        TextView txtName;
        ImageButton delButton;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;
        // A helper is built on every bind, and the click listener below keeps this instance.
        final DatabaseHelper db = new DatabaseHelper(mContext);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Only a fresh row is inflated and given a holder; a recycled row already carries its
        // holder in its tag.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.item_allowed_application, null, true);
            holder = new ViewHolder();
            holder.imgIcon = (ImageView) rowView.findViewById(R.id.appIcon);
            holder.txtName = (TextView) rowView.findViewById(R.id.appName);
            holder.delButton = (ImageButton) rowView.findViewById(R.id.delButton);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        // recycled rows must carry the index of the item they currently show
        holder.delButton.setTag(position);

        final App mApp = mApps.get(position);

        holder.imgIcon.setImageDrawable(mApp.getIcon());
        holder.txtName.setText(mApp.getName());
        // The listener is replaced on every bind, so a recycled row never deletes the package it
        // showed before.
        holder.delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index comes from the tag set at bind time; with rows 0 to 2, a click on row
                // 1 removes index 1, and notifyDataSetChanged rebinds the remaining two rows with
                // indices 0 and 1.
                Integer index = (Integer) v.getTag();
                mApps.remove(index.intValue());
                db.deleteApp(mApp.getPackageName());
                notifyDataSetChanged();
            }
        });
        return rowView;
    }
}
